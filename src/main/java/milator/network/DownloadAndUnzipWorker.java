/*
 * run calls preDownload and then downloadAndUnzip, catching every exception from either, so the
 * listener is told exactly once on the thread that called run. The URLs must be set before run; a
 * null http URL makes new URL throw, and that is reported as the error. The archive is streamed
 * straight from the connection into files, with no temporary copy.
 */
package milator.network;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip archive from an http URL and unzips it into a directory, then tells the
 * listener on this worker's thread. Subclasses set the two URLs with setHttpAndUnzipUrls and may
 * prepare the directory in preDownload; a false preDownload ends the work with an error.
 */
public class DownloadAndUnzipWorker implements Runnable {

    /**
     * May be null, in which case the outcome is not reported.
     */
    private DownloadAndUnzipListener _listener;
    private String _httpUrl;
    private String _dirUrl;

    public DownloadAndUnzipWorker(DownloadAndUnzipListener listener) {
        _listener = listener;
    }

    protected void setHttpAndUnzipUrls(String httpUrl, String dirUrl) {
        _httpUrl = httpUrl;
        _dirUrl = dirUrl;
    }

    protected boolean preDownload() {
        return true;
    }

    public void run() {
        boolean err = false;
        String errStr = null;
        try {
            if (!preDownload()) {
                err = true;
                errStr = "Unable to prepare the folder " + _dirUrl;
            } else {
                downloadAndUnzip();
            }
        } catch (Exception ex) {
            err = true;
            // Exceptions from preDownload end up here too, under the same "Error downloading"
            // message.
            errStr = "Error downloading " + _httpUrl + ": " + ex.toString();
        }
        if (_listener != null) {
            _listener.downloadAndUnzipFinished(_httpUrl, err, errStr);
        }
    }

    private void downloadAndUnzip() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(_httpUrl).openConnection();
        try {
            // This call opens the connection; any status other than 200, even another 2xx, fails
            // the download.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + code);
            }
            File dir = new File(_dirUrl);
            int numEntries = 0;
            InputStream in = new BufferedInputStream(conn.getInputStream());
            try (ZipInputStream zin = new ZipInputStream(in)) {
                byte[] buf = new byte[8192];
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    numEntries++;
                    // Each entry's path is resolved relative to the target directory.
                    File out = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Parent folders are created because an archive may list files without listing
                    // their directories.
                    out.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        int n;
                        // read returns -1 at the end of the current entry, so only this entry's
                        // bytes are copied.
                        while ((n = zin.read(buf)) > 0) {
                            fos.write(buf, 0, n);
                        }
                    }
                }
            }
            // ZipInputStream returns no entries for data without a zip header instead of throwing,
            // so zero entries is how a bad download shows up.
            if (numEntries == 0) {
                throw new IOException("The archive is empty or not a zip archive");
            }
        } finally {
            // Runs on success and on every failure, after the zip stream has been closed.
            conn.disconnect();
        }
    }
}
