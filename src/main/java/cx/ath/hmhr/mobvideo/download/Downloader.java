/*
 * Downloads one URL over HTTP into a file, resuming from the bytes already on disk. initialize
 * derives the file name from the URL and builds a FileWriter, and this must succeed before start,
 * stop or getSpeed are used. start hands execute to the executor behind a one-permit semaphore, so
 * at most one transfer runs per instance. execute sends a GET, adding a Range header when a
 * partial file exists. It then uses the response code and headers to decide whether the file is
 * complete, should be appended to or rewritten, and stores the expected total in fileFinalSize.
 * Other threads read progress, speed and the error flag through the getters.
 */
package cx.ath.hmhr.mobvideo.download;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

/**
 * Download execution class
 */
public class Downloader {
    /** Is error occurred in download */
    private boolean isErrorOccurred = false;

    /** Final file size */
    private long fileFinalSize;

    /** Write disk class */
    private FileWriter writer;

    /** Handler in download finish */
    private IDownloaderHandler handler;

    /** This class context */
    private Context context;

    /** Task pool executor */
    private Executor executor;

    /** Serialize information */
    private DownloaderSerializeInfo serializeInfo;

    /** Thread is Running Lock */
    private Semaphore threadRunning = new Semaphore(1);

    /**
     * Starts with an empty serialize info and no writer, so until an initialize call succeeds
     * getFileName returns an empty string and getFileNowSize returns 0.
     */
    public Downloader(Executor executor,
                      IDownloaderHandler  handler,
                      Context             context) {
        this.context  = context;
        this.executor = executor;
        this.handler  = handler;
        serializeInfo = new DownloaderSerializeInfo();
    }

    public DownloaderSerializeInfo getSerializeInfo() {
        return serializeInfo;
    }

    public String getFileName() {
        return writer == null ? "" : writer.getFileName();
    }

    public long getFileFinalSize() {
        return fileFinalSize;
    }

    public long getFileNowSize() {
        return (writer == null) ? 0 : writer.getNowSize();
    }

    public String getSpeed() {
        return writer.getSpeed();
    }

    /**
     * A zero final size means no response has set the total yet, so nothing counts as finished
     * before execute has run; a final size of 5000 with 5000 bytes counted by the writer counts as
     * finished.
     */
    public boolean isFinish() {
        return fileFinalSize != 0 && fileFinalSize == getFileNowSize();
    }

    public boolean isErrorOccurred() {
        return isErrorOccurred;
    }

    /**
     * Stores the url and save path, then returns whether a writer could be built from them; on
     * false any earlier writer stays in place.
     */
    public boolean initialize(String url, String savePath) {
        serializeInfo.setUrlString(url);
        serializeInfo.setSavePath(savePath);

        return createWriter();
    }

    /**
     * Keeps the caller's object itself rather than a copy, so getSerializeInfo later returns that
     * same instance.
     */
    public boolean initialize(DownloaderSerializeInfo serializeInfo) {
        this.serializeInfo = serializeInfo;

        return createWriter();
    }

    /**
     * Start file downloading
     */
    public void start() {
        // tryAcquire does not block, so a second start while a transfer runs only logs; execute
        // gives the permit back in its finally block.
        if (threadRunning.tryAcquire()) {
            executor.execute(createThread());
        } else {
            Log.v("yaslog", "Thread is running");
        }
    }

    /**
     * Stop downloading. This method do not immediate stop.
     */
    public void stop() {
        // Only sets the writer's flag; the write loop sees it after the chunk it is on, so the
        // transfer ends shortly after, not at once.
        writer.sendStopRequest();
    }

    private Runnable createThread() {
        return new Runnable() {
            @Override
            public void run() {
                execute();
            }
        };
    }

    /** 
     * URLからファイル名を抽出して、ファイルを書き込むクラスを生成する
     */
    private boolean createWriter() {
        boolean isSuccess = false;

        try {
            URL url              = new URL(serializeInfo.getUrlString());
            // The path is percent-decoded before the last segment is taken, so /v/a%20b.mp4 gives
            // the name a b.mp4; a path ending in / or an empty path gives an empty name and the
            // method returns false.
            String urlFilePath   = URLDecoder.decode(url.getPath(), "UTF-8");
            int pos              = urlFilePath.lastIndexOf("/");
            String fileName      = urlFilePath.substring(pos + 1);

            if (fileName.length() > 0) {
                writer = new FileWriter(fileName, serializeInfo.getSavePath(), context);
                isSuccess = true;
            }
        } catch (MalformedURLException e) {
            Log.e("yaslog", "URLが不正: " + serializeInfo.getUrlString());
        } catch (UnsupportedEncodingException e) {
            Log.e("yaslog", "UTF-8でURL decodeできない");
        }

        return isSuccess;
    }

    /** Execute download */
    private void execute() {
        isErrorOccurred = false;

        URLConnection con = null;
        HttpURLConnection httpCon = null;

        try {
            URL url = new URL(serializeInfo.getUrlString());
            con = url.openConnection();
            if (con instanceof HttpURLConnection) {
                httpCon = (HttpURLConnection)con;
            } else {
                Log.e("yaslog", "con type is bad");
                // This unchecked exception is not caught below, but the finally block still runs
                // and releases the permit.
                throw new RuntimeException("Can't be HttpURLConnection");
            }
            httpCon.setAllowUserInteraction(false);
            httpCon.setInstanceFollowRedirects(true);
            httpCon.setRequestMethod("GET");

            long alreadySize = writer.getAlreadyFileSize();

            // If file is already exist, start downloading from the point which now.
            if (alreadySize > 0) {
                // Asks only for the bytes after those on disk: with 1000 bytes present it sends
                // bytes=1000-.
                httpCon.setRequestProperty("Range",
                                           String.format("bytes=%d-", alreadySize));
            }

            httpCon.connect();

            int responseCode = httpCon.getResponseCode();

            //
            // 416 means the file is already download finish.
            //
            // getAlreadyFileSize  Already download file size(bytes)
            // 416                 File exist and download finished
            // OK                  File exist but download not finished or not exist
            //
            if (responseCode == 416) {
                // A 416 reply is taken to mean the file on disk is already complete; on this path
                // the handler is not notified.
                fileFinalSize = alreadySize;
            } else if (isOkResponseCode(responseCode)) {
                downloadBody(httpCon, alreadySize);
            } else {
                Log.e("yaslog", "response code is " + responseCode);
                isErrorOccurred = true;
            }
        } catch (IOException io) {
            Log.e("yaslog", "io exception -> " + io.getLocalizedMessage());
            isErrorOccurred = true;
        } finally {
            if (httpCon != null) httpCon.disconnect();
            // Released on every path, errors included, so start can run again after a failure.
            threadRunning.release();
        }
    }

    private boolean isOkResponseCode(int responseCode) {
        return (responseCode == HttpURLConnection.HTTP_OK) ||
            (responseCode == HttpURLConnection.HTTP_PARTIAL);
    }

    private void downloadBody(HttpURLConnection con, long alreadySize) throws IOException {
        // getContentLength returns -1 both for an unknown length and for one above
        // Integer.MAX_VALUE, so parsing the header as a long keeps sizes such as 3000000000 bytes.
        long contentLength = con.getContentLength();

        // Fall back to the header field when the length is unknown
        if (contentLength == -1) {
            String lenValue = con.getHeaderField("Content-Length");
            if (lenValue != null) {
                contentLength = Long.parseLong(lenValue);
            }
        }

        boolean isAppendMode = true;
        // If
        // 1. File is already exist
        // 2. Content-Range header field is null
        if (alreadySize > 0) {
            String contentRange = con.getHeaderField("Content-Range");
            // Without Content-Range the server ignored the Range request and is sending the whole
            // file. If that length equals the local size the file is already complete; otherwise
            // the file is rewritten from the start.
            if (contentRange == null) {
                // Is file really downloaded or not?
                if (alreadySize == contentLength) {
                    fileFinalSize = alreadySize;
                    return;
                }

                isAppendMode = false;
            }
        }

        fileFinalSize = contentLength;
        if (isAppendMode) {
            // In a 206 reply Content-Length counts only the remaining bytes, so the local size is
            // added: 1000 bytes on disk plus 4000 sent gives a final size of 5000.
            fileFinalSize += writer.getAlreadyFileSize();
        }

        writer.write(con.getInputStream(), isAppendMode);

        // The handler is called only when every expected byte was counted, so a stopped or
        // cut-short transfer does not report completion.
        if (isFinish() && handler != null) {
            handler.finishDownload(this);
        }
    }
}
