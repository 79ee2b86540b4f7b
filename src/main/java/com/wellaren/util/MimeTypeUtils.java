package com.wellaren.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class MimeTypeUtils {

    /** The MIME type of the URL's file extension, or null when it has none or it is unknown. */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return extension.isEmpty() ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
