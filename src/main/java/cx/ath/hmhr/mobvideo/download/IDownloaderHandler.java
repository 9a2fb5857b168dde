/*
 * Callback that Downloader invokes after every expected byte is written.
 */
package cx.ath.hmhr.mobvideo.download;

public interface IDownloaderHandler {
    /**
     * Execute this method when download finish.
     * @param downloader  The finished downloader.
     */
    public void finishDownload(Downloader downloader);
}
