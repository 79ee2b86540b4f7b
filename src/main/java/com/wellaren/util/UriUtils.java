package com.wellaren.util;

import android.content.Context;
import android.net.Uri;

import com.wellaren.helper.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class UriUtils {

    /**
     * The path of a picked file: a file Uri's own, else a copy of the content in the cache folder;
     * null when it can't be read.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File copy = new File(context.getCacheDir(), String.valueOf(uri.getLastPathSegment()));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return copy.getPath();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }
}
