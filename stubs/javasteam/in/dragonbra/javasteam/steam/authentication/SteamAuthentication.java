/*
 * Stand-in for JavaSteam's SteamAuthentication (see README): starts a password or QR sign-in
 * against the accounts in the Steam folder.
 */
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.concurrent.CompletableFuture;

public class SteamAuthentication {
    final SteamClient client;

    public SteamAuthentication(SteamClient client) {
        this.client = client;
    }

    /** Fails with EResult.InvalidPassword for an unknown name or a wrong password. */
    public CompletableFuture<CredentialsAuthSession> beginAuthSessionViaCredentials(AuthSessionDetails details) {
        try {
            String[] account = client.account(details.username);
            if (account == null || !account[1].equals(details.password))
                throw new IllegalArgumentException("Sign-in refused: " + EResult.InvalidPassword);
            return CompletableFuture.completedFuture(new CredentialsAuthSession(client, details, account));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public CompletableFuture<QrAuthSession> beginAuthSessionViaQR(AuthSessionDetails details) {
        return CompletableFuture.completedFuture(new QrAuthSession(client));
    }
}
