package milator.network;

/**
 * Told on the worker's thread when a DownloadAndUnzipWorker has finished; err is set, with a
 * message, when any step failed.
 */
public interface DownloadAndUnzipListener {
    void downloadAndUnzipFinished(String httpUrl, boolean err, String errStr);
}
