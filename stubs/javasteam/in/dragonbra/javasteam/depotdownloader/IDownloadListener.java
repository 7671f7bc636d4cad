/*
 * Stand-in for JavaSteam's IDownloadListener (see README): what DepotDownloader reports.
 */
package in.dragonbra.javasteam.depotdownloader;

import in.dragonbra.javasteam.depotdownloader.data.DownloadItem;

public interface IDownloadListener {
    void onDownloadFailed(DownloadItem item, Throwable error);

    void onStatusUpdate(String message);

    void onFileCompleted(int depotId, String file, float progress);

    void onChunkCompleted(int depotId, float progress, long compressedBytes, long uncompressedBytes);

    void onDepotCompleted(int depotId, long compressedBytes, long uncompressedBytes);
}
