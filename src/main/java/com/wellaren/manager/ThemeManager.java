package com.wellaren.manager;

import com.wellaren.helper.ColorUtils;

import org.json.JSONObject;

/**
 * The app data's theme: PrimaryBgColor "DARK" for the dark screens (anything else is light) and the
 * action bar's colour as "#rrggbb".
 */
public final class ThemeManager {

    public static final class Theme {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
    }

    public final Theme theme = new Theme();

    public ThemeManager(JSONObject data) {
        theme.PrimaryBgColor = data.optString("PrimaryBgColor");
        theme.ActionBarBgColor = data.optString("ActionBarBgColor");
    }

    public ColorUtils.ThemeStyle getThemeStyle() {
        return "DARK".equals(theme.PrimaryBgColor) ? ColorUtils.ThemeStyle.Dark : ColorUtils.ThemeStyle.Light;
    }
}
