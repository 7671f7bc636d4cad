/*
 * Stand-in for JavaSteam's LogOnDetails (see README): what SteamUser.logOn is given.
 */
package in.dragonbra.javasteam.steam.handlers.steamuser;

/**
 * Setters only; JavaSteam's LogOnDetails also has getters and more fields.
 */
public class LogOnDetails {
    String username;
    String accessToken;
    boolean shouldRememberPassword;
    int loginID;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setShouldRememberPassword(boolean shouldRememberPassword) {
        this.shouldRememberPassword = shouldRememberPassword;
    }

    public void setLoginID(int loginID) {
        this.loginID = loginID;
    }
}
