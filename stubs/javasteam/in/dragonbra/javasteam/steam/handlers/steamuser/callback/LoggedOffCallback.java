/*
 * Stand-in for JavaSteam's LoggedOffCallback (see README).
 */
package in.dragonbra.javasteam.steam.handlers.steamuser.callback;

import in.dragonbra.javasteam.enums.EResult;

public class LoggedOffCallback {
    final EResult result;

    public LoggedOffCallback(EResult result) {
        this.result = result;
    }

    public EResult getResult() {
        return result;
    }
}
