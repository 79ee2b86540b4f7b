/*
 * Resolves download file names and their places in the public Downloads folder.
 */
package com.wellaren.manager;

import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Where downloads go: the device's download folder.
 */
public final class FileManager {

    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    public void createDownloadDirectory() {
        // mkdirs returns false, which is ignored here, when the folder already exists or can't be
        // made.
        downloads.mkdirs();
    }

    public String getFileName(String contentDisposition, String url, String mimeType) {
        // guessFileName takes the URL first and the content disposition second, the reverse of
        // this method's parameters.
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public Uri getFileUri(String name) {
        return Uri.fromFile(new File(downloads, name));
    }
}
