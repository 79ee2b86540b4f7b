/*
 * Stand-in for the image library's view: an ImageView that shows the image of its controller's
 * Uri, a drawable resource ("res:") at once, a web image once it has been fetched.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;

import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {

    private PipelineDraweeControllerBuilder controller;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PipelineDraweeControllerBuilder getController() {
        return controller;
    }

    public void setController(final PipelineDraweeControllerBuilder controller) {
        this.controller = controller;
        if ("res".equals(controller.uri.getScheme())) {
            setImageResource(Integer.parseInt(controller.uri.getLastPathSegment()));
            return;
        }
        new Thread(() -> {
            try (InputStream in = new URL(controller.uri.toString()).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                post(() -> {
                    if (getController() == controller) setImageBitmap(bitmap);
                });
            } catch (Exception ex) {
                android.util.Log.w("SimpleDraweeView", ex);
            }
        }).start();
    }
}
