/*
 * Stand-in for JavaSteam's CredentialsAuthSession (see README): puts the account's Steam Guard
 * (accounts.txt: none, approve, app:CODE or email:ADDRESS:CODE) to the details' IAuthenticator,
 * then issues a refresh token.
 */
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.concurrent.CompletableFuture;

public class CredentialsAuthSession {
    final SteamClient client;
    final AuthSessionDetails details;
    final String[] account;

    CredentialsAuthSession(SteamClient client, AuthSessionDetails details, String[] account) {
        this.client = client;
        this.details = details;
        this.account = account;
    }

    /**
     * Blocks the caller through the Steam Guard prompts and any approval wait, then returns an
     * already finished future; JavaSteam's future instead completes later while it polls Steam.
     */
    public CompletableFuture<AuthPollResult> pollingWaitForResult() {
        try {
            String[] guard = account[2].split(":");
            IAuthenticator authenticator = details.authenticator;
            if (guard[0].equals("approve")) {
                authenticator.acceptDeviceConfirmation().get();
                client.awaitApproval(account[0], () -> { });
            } else if (guard[0].equals("app") || guard[0].equals("email")) {
                String code = guard[guard.length - 1];
                boolean wrong = false;
                while (!code.equalsIgnoreCase(guard[0].equals("app")
                        ? authenticator.getDeviceCode(wrong).get()
                        : authenticator.getEmailCode(guard[1], wrong).get()))
                    wrong = true;
            }
            return CompletableFuture.completedFuture(
                    new AuthPollResult(account[0], client.issueToken(account[0])));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
