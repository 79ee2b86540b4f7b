/*
 * Wraps the private "settings" shared preferences for per-forum session values and the wifi-only
 * download switch.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.data.forum.ForumAccountState;

/**
 * The app's stored settings: each forum's session cookie and token, and whether downloads wait
 * for wifi.
 */
public final class Preferences {

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String getForumCookie(ForumAccountState forum) {
        // Keys join a fixed prefix to the module id, so module 5 uses "ForumCookie5" and each
        // forum keeps its own value; null when nothing was stored.
        return prefs.getString("ForumCookie" + forum.moduleId, null);
    }

    public void setForumCookie(ForumAccountState forum, String cookie) {
        // apply writes in the background and returns at once; putString with null removes the key,
        // so a null cookie reads back as null.
        prefs.edit().putString("ForumCookie" + forum.moduleId, cookie).apply();
    }

    public String getForumToken(ForumAccountState forum) {
        return prefs.getString("ForumToken" + forum.moduleId, null);
    }

    public void setForumToken(ForumAccountState forum, String token) {
        prefs.edit().putString("ForumToken" + forum.moduleId, token).apply();
    }

    public boolean isWifiOnly() {
        // false until something stores "WifiOnly".
        return prefs.getBoolean("WifiOnly", false);
    }
}
