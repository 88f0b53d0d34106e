/*
 * Downloads the hunt layers archive from the REST URL and unzips it into the catalog directory.
 * Both locations are fixed at construction from the URL and catalog singletons. preDownload
 * creates the target directory and returns whether that succeeded to the base worker.
 */
package milator.huntlayers;

import milator.network.DownloadAndUnzipListener;
import milator.network.DownloadAndUnzipWorker;
import milator.storage.RestUrls;
import milator.util.FileUtil;

class HuntLayerCatalogDownloader extends DownloadAndUnzipWorker {

    public HuntLayerCatalogDownloader(DownloadAndUnzipListener listener) {
        super(listener);
        RestUrls rurls = RestUrls.getInstance();
        String httpUrl = rurls.getAvailableHuntLayersHttpUrl();
        HuntCatalog catInst = HuntCatalog.getInstance();
        String dirUrl = catInst.getDirUrl();
        setHttpAndUnzipUrls(httpUrl, dirUrl);
    }

    protected boolean preDownload() {
        HuntCatalog catInst = HuntCatalog.getInstance();
        String dirUrl = catInst.getDirUrl();
        return FileUtil.createDirectory(dirUrl);
    }
}
