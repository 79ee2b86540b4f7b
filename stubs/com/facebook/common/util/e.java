/* Stand-in for the image library's Uri helper, under the obfuscated name the app calls. */
package com.facebook.common.util;

import android.net.Uri;

public final class e {

    /** The Uri of a drawable resource of the app. */
    public static Uri a(int resId) {
        return new Uri.Builder().scheme("res").path(String.valueOf(resId)).build();
    }
}
