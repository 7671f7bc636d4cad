/*
 * Stand-in for JavaSteam's IAuthenticator (see README): the Steam Guard questions a password
 * sign-in puts to the caller.
 */
package in.dragonbra.javasteam.steam.authentication;

import java.util.concurrent.CompletableFuture;

public interface IAuthenticator {
    CompletableFuture<Boolean> acceptDeviceConfirmation();

    CompletableFuture<String> getDeviceCode(boolean previousCodeWasIncorrect);

    CompletableFuture<String> getEmailCode(String email, boolean previousCodeWasIncorrect);
}
