/*
 * Static helpers for files: the app's private files path, existence checks, recursive deletion,
 * reading an asset as text, and free space in megabytes on the data partition, with a 100 MB
 * threshold.
 */
package br.com.belvizo.bigquestions.oxford.helpers;

import android.os.Environment;
import android.os.StatFs;

import br.com.belvizo.bigquestions.oxford.MyApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {

    private static final int MEGABYTES = 1024 * 1024;
    public static String getBlundesPath() {
        return MyApplication.getContext().getFilesDir().getAbsolutePath();
    }

    public static boolean fileExistsAtPath(String path) {
        return new File(path).exists();
    }

    /**
     * Children are removed first, because a directory must be empty before it can be deleted. The
     * result reflects only the final delete, and a missing path returns false.
     */
    public static boolean removeItemAtPath(String path) {
        File fileOrDirectory = new File(path);

        if (fileOrDirectory.isDirectory()){
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++)
            {
                removeItemAtPath(new File(fileOrDirectory, children[i]).getPath());
            }
            return fileOrDirectory.delete();
        } else if (fileOrDirectory.exists()) {
            return fileOrDirectory.delete();
        }

        return false;
    }

    public static String loadJSONFromAssets(String jsonName) {
        String json = null;
        try {
            InputStream is = MyApplication.getContext().getAssets().open(jsonName);
            // Reads with a single buffer sized by available(), and returns null on IOException.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public static long getFreeStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The cast to long happens before the multiplication to avoid int overflow. With 4096-byte
        // blocks and 50000 free blocks, that is 204,800,000 bytes, which integer-divides to 195
        // MB.
        long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return bytesAvailable / MEGABYTES;
    }

    public static boolean isTheresEnoughSpace () {
        long freeStorage = getFreeStorage();
        // True when at least 100 MB are free.
        return freeStorage >= 100;
    }
}
