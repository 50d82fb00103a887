/*
 * Receives a DownloadTask's throttled progress and its single finish call, cancelled or not.
 */
package net.evledex.ultinavi.classes;

public interface DownloadTaskResultListener {
    void downloadFinished(DownloadTask task, DownloadTaskResult result);

    void downloadProgress(DownloadTask task, DownloadTaskProgress progress);
}
