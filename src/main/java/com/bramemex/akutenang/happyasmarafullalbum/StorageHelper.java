package com.bramemex.akutenang.happyasmarafullalbum;

import android.os.Environment;

public final class StorageHelper {
    private StorageHelper() {
    }

    /** Whether external storage is mounted and writable. */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
