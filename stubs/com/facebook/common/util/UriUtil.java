/* Stand-in for the image library's Uri helper. */
package com.facebook.common.util;

import android.net.Uri;

public final class UriUtil {

    /** The Uri of a drawable resource of the app. */
    public static Uri getUriForResourceId(int resId) {
        return new Uri.Builder().scheme("res").path(String.valueOf(resId)).build();
    }
}
