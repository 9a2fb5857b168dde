/*
 * Writes an HTTP body stream to a file in the chosen directory, keeping a running byte count and
 * feeding a speed meter. The count starts at the length of any file already there, so progress
 * carries on from an earlier run. write runs on the download thread while the getters and
 * sendStopRequest are called from others, which is why the stop flag is volatile.
 */
package cx.ath.hmhr.mobvideo.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Write input stream to file
 */
public class FileWriter {
    /** Stop writing if true */
    private volatile boolean isStopRequest;

    /** Write directory full path */
    private String writeDir = "videos";

    /** File name */
    private String fileName;

    /** Write file full path */
    private String outputPath;

    /** File size now writing */
    private long nowSize;

    /** Download bytes counter */
    private DownloadSpeedMeasure measure;

    /**
     * 2つのパラメータで、どこにどのファイルを保存するのかを決める
     * @param fileName   保存するファイル名
     * @param saveDir    ダウンロードしたファイルを保存するディレクトリ
     * @param context    保存するディレクトリが見つからない場合、外部ストレージを取得するのに使われる
     */
    public FileWriter(String fileName, String saveDir, Context context) {
        // If saveDir does not exist, the file goes to the root of external storage instead; no
        // directory is created here.
        writeDir = saveDir + File.separator;
        this.fileName = fileName;

        File writeDirFile = new File(writeDir);
        if (! writeDirFile.exists()) {
            writeDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            writeDir = writeDir + File.separator;
        }

        outputPath = writeDir + fileName;

        // The count starts at the existing file length, for example 1000, so appended bytes add on
        // from there.
        nowSize = getAlreadyFileSize();

        measure = new DownloadSpeedMeasure();
    }

    public String getFileName() {
        return fileName;
    }

    public long getNowSize() {
        return nowSize;
    }

    /**
     * @return 保存先のフォルダにファイルがあればそのサイズを返す。
     *         ファイルが無ければ0を返す
     */
    public long getAlreadyFileSize() {
        long alreadyFileSize = 0;

        File file = new File(outputPath);
        // A missing file gives 0, which Downloader takes as nothing to resume.
        if(file.exists() ) {
            alreadyFileSize = file.length();
        }

        return alreadyFileSize;
    }

    public String getSpeed() {
        return measure.getByteApt() + "Bps";
    }

    public void sendStopRequest() {
        isStopRequest = true;
    }

    /** 読み込んだ入力ストリームをファイルに保存する */
    public void write(InputStream in, boolean isAppendMode) throws IOException {
        BufferedInputStream bufferedIn = new BufferedInputStream(in);
        byte[] readBuff = new byte[4 * 1024];
        int size = 0;
        
        FileOutputStream fileOut = null;
        
        // Any stop request made before this write began is dropped here.
        isStopRequest = false;
        try {
            fileOut = new FileOutputStream(outputPath, isAppendMode);
            measure.init();

            // In overwrite mode the stream truncates the file, so the count restarts at zero.
            if (! isAppendMode) nowSize = 0;
            // read returns -1 only at the end of the stream. The stop flag is checked after each
            // chunk is written, so a stop always leaves whole chunks on disk.
            while((size = bufferedIn.read(readBuff)) >= 0) {
                fileOut.write(readBuff, 0, size);
                nowSize += size;
                measure.addSize(size);
                if(isStopRequest ) {
                    isStopRequest = false;
                    break;
                }
            }
        }catch(IOException e) {
            Log.v("yaslog", "IOException " + e.getLocalizedMessage());
            throw e;
        }finally {
            // The meter is finished and the file closed even when reading fails; a close failure
            // is only logged, so the read exception is the one rethrown.
            measure.finish();
            if(fileOut != null ) {
                try {
                    fileOut.close();
                }catch(IOException e2) {
                    Log.v("yaslog", "close error. " + e2.getLocalizedMessage());
                }
            }
        }
    }
}
