/*
 * Stand-in for JavaSteam's SteamClient (see README). Steam is a local folder named by the system
 * property steam.folder: accounts.txt ("name password guard owned-app-ids..." a line), tokens.txt
 * (the refresh tokens issued, "name token" a line), the file "approved" (the phone's approval,
 * holding the approving account's name) and apps/<appId>/<depotId>/ (the depots' files). Without
 * the folder, connect fails the way a connection with no network does.
 */
package in.dragonbra.javasteam.steam.steamclient;

import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SteamClient {
    /** Callbacks waiting for the CallbackManager. */
    public final BlockingQueue<Object> callbacks = new LinkedBlockingQueue<>();
    final SteamUser user = new SteamUser(this);
    File folder;
    volatile boolean connected;

    public SteamClient(SteamConfiguration configuration) {
    }

    public <T> T getHandler(Class<T> type) {
        return type.isInstance(user) ? type.cast(user) : null;
    }

    public void connect() {
        String path = System.getProperty("steam.folder");
        folder = path != null ? new File(path) : null;
        connected = folder != null && folder.isDirectory();
        post(connected ? new ConnectedCallback() : new DisconnectedCallback());
    }

    public void disconnect() {
        connected = false;
        post(new DisconnectedCallback());
    }

    public void post(Object callback) {
        callbacks.add(callback);
    }

    public File getFolder() {
        return folder;
    }

    /** The account's line of accounts.txt split at white space, or null when there is none. */
    public String[] account(String name) throws IOException {
        for (String line : lines("accounts.txt")) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 3 && fields[0].equals(name)) return fields;
        }
        return null;
    }

    /** Issues a new refresh token for the account and records it in tokens.txt. */
    public String issueToken(String name) throws IOException {
        String token = UUID.randomUUID().toString().replace("-", "");
        try (FileOutputStream out = new FileOutputStream(new File(folder, "tokens.txt"), true)) {
            out.write((name + " " + token + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return token;
    }

    public boolean tokenValid(String name, String token) throws IOException {
        return lines("tokens.txt").stream().anyMatch(line -> line.trim().equals(name + " " + token));
    }

    /**
     * Waits for the phone's approval and takes it: the name in the file "approved", when it is
     * account's (or any, for a null account). waiting runs between looks. Ends with an exception
     * once the client is disconnected.
     */
    public String awaitApproval(String account, Runnable waiting) throws IOException, InterruptedException {
        File approved = new File(folder, "approved");
        while (connected) {
            if (approved.isFile()) {
                String name = new String(Files.readAllBytes(approved.toPath()), StandardCharsets.UTF_8).trim();
                if (account == null || account.equals(name)) {
                    approved.delete();
                    return name;
                }
            }
            waiting.run();
            Thread.sleep(100);
        }
        throw new IOException("Disconnected from Steam");
    }

    List<String> lines(String name) throws IOException {
        File file = new File(folder, name);
        return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
    }
}
