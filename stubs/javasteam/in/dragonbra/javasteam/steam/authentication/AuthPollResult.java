/*
 * Stand-in for JavaSteam's AuthPollResult (see README): the signed-in account and its new refresh
 * token.
 */
package in.dragonbra.javasteam.steam.authentication;

public class AuthPollResult {
    final String accountName;
    final String refreshToken;

    AuthPollResult(String accountName, String refreshToken) {
        this.accountName = accountName;
        this.refreshToken = refreshToken;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
