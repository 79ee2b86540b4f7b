/*
 * Stand-in for the image library's controller and its builder: setImageRequest sets the image Uri,
 * setOldController the controller it replaces, build() builds.
 */
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

public class PipelineDraweeControllerBuilder extends AbstractDraweeControllerBuilder {

    public Uri uri;
    public PipelineDraweeControllerBuilder oldController;

    public PipelineDraweeControllerBuilder setImageRequest(Uri request) {
        uri = request;
        return this;
    }

    public PipelineDraweeControllerBuilder setOldController(PipelineDraweeControllerBuilder oldController) {
        this.oldController = oldController;
        return this;
    }

    public PipelineDraweeControllerBuilder build() {
        return this;
    }
}
