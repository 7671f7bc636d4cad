/*
 * Stand-in for JavaSteam's DownloadItem (see README): an app to download into a folder.
 */
package in.dragonbra.javasteam.depotdownloader.data;

public class DownloadItem {
    public final int appId;
    public final String installDirectory;

    public DownloadItem(int appId, String installDirectory) {
        this.appId = appId;
        this.installDirectory = installDirectory;
    }
}
