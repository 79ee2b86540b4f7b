/*
 * Stand-in for the ad service, not rebuilt: loadAd shows a plain placeholder banner in the
 * container instead of an ad.
 */
package com.wellaren.helper;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdHelper {

    private final Activity activity;

    public AdHelper(Activity activity) {
        this.activity = activity;
    }

    public void loadAd(ViewGroup container) {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.rgb(255, 213, 79));
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        container.removeAllViews();
        container.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setVisibility(ViewGroup.VISIBLE);
    }
}
