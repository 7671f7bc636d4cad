/*
 * Stand-in for JavaSteam's License (see README): the app it lets the account download.
 */
package in.dragonbra.javasteam.steam.handlers.steamapps;

public class License {
    final int appId;

    public License(int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }
}
