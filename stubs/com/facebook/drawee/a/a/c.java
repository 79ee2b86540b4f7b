/*
 * Stand-in for the image library's controller and its builder, under the obfuscated names the app
 * calls: a(request) sets the image Uri, a(oldController) the controller it replaces, c() builds.
 */
package com.facebook.drawee.a.a;

import android.net.Uri;

public class c extends com.facebook.drawee.c.b_2 {

    public Uri uri;
    public c oldController;

    public c a(Uri request) {
        uri = request;
        return this;
    }

    public c a(c oldController) {
        this.oldController = oldController;
        return this;
    }

    public c c() {
        return this;
    }
}
