/*
 * Stand-in for JavaSteam's SteamUser (see README): logs on with a refresh token that tokens.txt
 * holds for the account, then sends a licence for each app the account owns in accounts.txt.
 */
package in.dragonbra.javasteam.steam.handlers.steamuser;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.handlers.steamapps.License;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.LicenseListCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOffCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SteamUser {
    final SteamClient client;

    public SteamUser(SteamClient client) {
        this.client = client;
    }

    public void logOn(LogOnDetails details) {
        String[] account;
        try {
            account = client.tokenValid(details.username, details.accessToken)
                    ? client.account(details.username) : null;
        } catch (IOException e) {
            account = null;
        }
        client.post(new LoggedOnCallback(account != null ? EResult.OK : EResult.AccessDenied));
        if (account == null) return;
        List<License> licenses = new ArrayList<>();
        for (int i = 3; i < account.length; i++) licenses.add(new License(Integer.parseInt(account[i])));
        client.post(new LicenseListCallback(EResult.OK, licenses));
    }

    public void logOff() {
        client.post(new LoggedOffCallback(EResult.OK));
    }
}
