package com.wellaren.helper;

import android.graphics.Color;

public final class ColorUtils {

    public enum ThemeStyle { Dark, Light }

    /** White on dark colours, black on light ones, by perceived luminance. */
    public static int getContrastColor(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 127.5 ? Color.BLACK : Color.WHITE;
    }
}
