/*
 * Stand-in for JavaSteam's QrAuthSession (see README): a challenge URL, renewed every 30 seconds
 * while it waits, that the phone's approval (the file "approved") completes.
 */
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class QrAuthSession {
    final SteamClient client;
    volatile String challengeUrl;
    volatile Consumer<QrAuthSession> challengeUrlChanged;
    long issued;

    QrAuthSession(SteamClient client) {
        this.client = client;
        renew();
    }

    void renew() {
        challengeUrl = client.getFolder().toURI() + "approved?challenge=" + UUID.randomUUID();
        issued = System.currentTimeMillis();
    }

    public String getChallengeUrl() {
        return challengeUrl;
    }

    public void setChallengeUrlChanged(Consumer<QrAuthSession> changed) {
        challengeUrlChanged = changed;
    }

    /**
     * Blocks until approval or disconnect and returns an already finished future, unlike
     * JavaSteam, whose future completes later while it polls Steam.
     */
    public CompletableFuture<AuthPollResult> pollingWaitForResult() {
        try {
            String name = client.awaitApproval(null, () -> {
                Consumer<QrAuthSession> changed = challengeUrlChanged;
                if (System.currentTimeMillis() - issued < 30_000) return;
                renew();
                if (changed != null) changed.accept(this);
            });
            return CompletableFuture.completedFuture(new AuthPollResult(name, client.issueToken(name)));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
