/*
 * A plain Serializable bean of two strings, the address and folder of one download, set and read
 * with no checks; savePath can be null, as ServiceTest expects for a download opened from another
 * app's link.
 */
package cx.ath.hmhr.mobvideo.download;

import java.io.Serializable;

/**
 * What dm.dat keeps of one Downloader: its URL and save directory.
 */
public class DownloaderSerializeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String urlString;
    private String savePath;

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
