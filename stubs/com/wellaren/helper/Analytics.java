/* Stand-in for the analytics service, not rebuilt: track logs the event. */
package com.wellaren.helper;

import android.util.Log;

public final class Analytics {

    public void track(String name) {
        Log.i("Analytics", name);
    }
}
