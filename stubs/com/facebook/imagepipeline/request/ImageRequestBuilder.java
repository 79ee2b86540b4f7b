/* Stand-in for the image library's request builder: the request it builds is the image's Uri. */
package com.facebook.imagepipeline.request;

import android.net.Uri;

public final class ImageRequestBuilder {

    private final Uri uri;

    private ImageRequestBuilder(Uri uri) {
        this.uri = uri;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public Uri build() {
        return uri;
    }
}
