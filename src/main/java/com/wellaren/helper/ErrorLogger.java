/*
 * Writes an exception to the error log with its stack trace; String.valueOf keeps a null message
 * from reaching Log.e.
 */
package com.wellaren.helper;

import android.util.Log;

public final class ErrorLogger {

    public static void log(Exception ex) {
        Log.e("App", String.valueOf(ex.getMessage()), ex);
    }
}
