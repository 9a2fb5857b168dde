package cx.ath.hmhr.mobvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class ExternalSDCardManager {
    /**
     * Static, so once set it is shared by all instances and init returns early.
     */
    static String path = null;    //SDカードパス

    public ExternalSDCardManager() {
        init();
    }

    // SD カードパスを取得する
    @SuppressLint("NewApi")
    public static String GetSDPath(String type, Context context) {
        // Needs API 19, hence the lint suppression on this method.
        File[] dirs = context.getExternalFilesDirs(type);

        // With one entry that entry is used; with more, the second one is taken unless it is
        // unmounted; an empty array gives "".
        int index = 0;
        if (dirs.length == 1) {
            index = 0;
        } else if (dirs.length < 1) {
            return "";
        } else {
            // An unmounted second volume is listed as null; the first one is used then.
            index = (dirs[1] == null) ? 0 : 1;
        }

        return dirs[index].getAbsolutePath();
    }

    //  SDカードパスを初期化する
    private synchronized void init() {
        if(path != null) {
            return;
        }

        //getExternalStorageDirectoryをSDカードパスと仮定する
        if(Environment.isExternalStorageRemovable()) {
            //リムーバブル
            path = Environment.getExternalStorageDirectory().getPath();

            Log.v("yaslog", "Use getExternalStrageDirectory info");

        } else {
            //  vold.fstabからよみとってみる

            Log.v("yaslog", Environment.getExternalStorageDirectory().getPath());
            File file = new File("/system/etc/vold.fstab");
            Scanner scanner = null;
            try {
                scanner = new Scanner(new FileInputStream(file));
                while(scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    Log.v("yaslog", line);
                }
            } catch (FileNotFoundException e) {
                Log.e("yaslog", e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                if(scanner != null) {
                    scanner.close();
                }
            }
        }
    }
}
