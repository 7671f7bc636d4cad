/*
 * Stand-in for JavaSteam's DepotDownloader (see README): on its own thread, copies each depot of an
 * app from the Steam folder's apps/<appId>/<depotId>/ into the install folder, in 1 MiB chunks. A
 * file already there is checked against the depot's manifest (kept in .DepotDownloader/) and
 * fetched again only when it differs. One thread does the work, so the thread counts are taken as
 * given.
 */
package in.dragonbra.javasteam.depotdownloader;

import in.dragonbra.javasteam.depotdownloader.data.DownloadItem;
import in.dragonbra.javasteam.steam.handlers.steamapps.License;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.DepotManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The debug and useLanCache arguments are ignored in this stub; JavaSteam uses them for logging
 * and for the LAN cache.
 */
public class DepotDownloader implements AutoCloseable {
    final SteamClient client;
    final List<License> licenses;
    final List<IDownloadListener> listeners = new CopyOnWriteArrayList<>();
    final List<DownloadItem> items = new ArrayList<>();
    final CountDownLatch completed = new CountDownLatch(1);
    volatile boolean closed;

    public DepotDownloader(SteamClient client, List<License> licenses, boolean debug, boolean useLanCache,
                           int maxDownloads, int maxDecompress, int maxFileWrites, boolean keepAlive) {
        this.client = client;
        this.licenses = licenses;
    }

    public void addListener(IDownloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IDownloadListener listener) {
        listeners.remove(listener);
    }

    public void add(DownloadItem item) {
        items.add(item);
    }

    public void finishAdding() {
        Thread worker = new Thread(() -> {
            for (DownloadItem item : items) {
                try {
                    if (!closed) download(item);
                } catch (Exception e) {
                    for (IDownloadListener l : listeners) l.onDownloadFailed(item, e);
                }
            }
            completed.countDown();
        }, "depot-downloader");
        worker.setDaemon(true);
        worker.start();
    }

    public void awaitCompletion() throws InterruptedException {
        completed.await();
    }

    /** Stops the work at the next chunk and releases awaitCompletion. */
    @Override
    public void close() {
        closed = true;
        completed.countDown();
    }

    void download(DownloadItem item) throws Exception {
        if (licenses.stream().noneMatch(license -> license.getAppId() == item.appId))
            throw new IOException("This Steam account has no licence for app " + item.appId + ".");
        File[] depots = new File(client.getFolder(), "apps/" + item.appId).listFiles(File::isDirectory);
        if (depots == null) throw new IOException("Steam has no depots for app " + item.appId + ".");
        Arrays.sort(depots);
        File install = new File(item.installDirectory);
        File kept = new File(install, ".DepotDownloader");
        kept.mkdirs();
        for (File depot : depots) {
            int id = Integer.parseInt(depot.getName());
            status("Downloading manifest for depot " + id);
            // The manifest is built here by hashing the local depot files, despite the status
            // message; JavaSteam downloads it from Steam.
            DepotManifest manifest = new DepotManifest(new ArrayList<>());
            list(depot, "", manifest.files);
            try (OutputStream out = new FileOutputStream(new File(kept, id + ".manifest"))) {
                manifest.serialize(out);
            }
            long total = 0, done = 0, fetched = 0;
            for (DepotManifest.FileData file : manifest.files) total += file.size;
            for (DepotManifest.FileData file : manifest.files) {
                if (closed) return;
                File target = new File(install, file.name.replace('\\', '/'));
                if (target.isFile()) {
                    status("Validating: " + file.name);
                    if (Arrays.equals(sha1(target), file.sha1)) {
                        done += file.size;
                        continue;
                    }
                }
                status("Allocating file: " + file.name);
                target.getParentFile().mkdirs();
                try (InputStream in = new FileInputStream(new File(depot, file.name.replace('\\', '/')));
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] chunk = new byte[1 << 20];
                    for (int n; !closed && (n = in.read(chunk)) > 0; ) {
                        out.write(chunk, 0, n);
                        fetched += n;
                        done += n;
                        // Both byte counts passed here are the copied bytes, since nothing is
                        // decompressed in this stub; JavaSteam reports compressed and uncompressed
                        // bytes separately.
                        for (IDownloadListener l : listeners)
                            l.onChunkCompleted(id, fraction(done, total), fetched, fetched);
                    }
                }
                if (closed) return;
                for (IDownloadListener l : listeners)
                    l.onFileCompleted(id, target.getPath(), fraction(done, total));
            }
            for (IDownloadListener l : listeners) l.onDepotCompleted(id, fetched, fetched);
        }
    }

    void status(String message) {
        for (IDownloadListener l : listeners) l.onStatusUpdate(message);
    }

    static float fraction(long done, long total) {
        return total == 0 ? 1f : (float) done / total;
    }

    /** Adds the files below dir to files, named by their path below the depot with backslashes. */
    static void list(File dir, String prefix, List<DepotManifest.FileData> files) throws Exception {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) list(child, prefix + child.getName() + "\\", files);
            else files.add(new DepotManifest.FileData(prefix + child.getName(), child.length(), sha1(child)));
        }
    }

    static byte[] sha1(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        return digest.digest();
    }
}
