/*
 * Stand-in for JavaSteam's AppItem (see README). The Steam folder holds one build of each app, so
 * the branch, platform, architecture and language choices are taken as given.
 */
package in.dragonbra.javasteam.depotdownloader.data;

public class AppItem extends DownloadItem {
    public AppItem(int appId, boolean manifestOnly, String installDirectory, String branch,
                   String branchPassword, boolean allPlatforms, String os, boolean allArchitectures,
                   String architecture, boolean allLanguages, String language) {
        super(appId, installDirectory);
    }
}
