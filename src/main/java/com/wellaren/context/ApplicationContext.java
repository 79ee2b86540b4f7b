/*
 * Builds the app-wide managers once at process start and exposes them as public fields that
 * activities reach by casting getApplicationContext(). The theme, the modules and the per-module
 * configs all come from the bundled JSON. Any read or parse failure is rethrown as
 * IllegalStateException, so no screen runs with half-built managers.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.wellaren.helper.Analytics;
import com.wellaren.manager.ConfigManager;
import com.wellaren.manager.DataManager;
import com.wellaren.manager.FileManager;
import com.wellaren.manager.ForumManager;
import com.wellaren.manager.MediaManager;
import com.wellaren.manager.ThemeManager;
import com.yellowbee.craft.app.R;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * The app: reads the app data (assets/app.json) and holds the managers every screen uses.
 */
public class ApplicationContext extends Application {

    public ThemeManager themeManager;
    public ForumManager forumManager;
    public Preferences preferences;
    public DataManager dataManager;
    public ConfigManager configManager;
    public FileManager fileManager;
    public MediaManager mediaManager;
    public Analytics analytics;
    public String userAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        // try-with-resources closes the asset stream whether the parse succeeds or throws.
        try (InputStream in = getAssets().open("app.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            themeManager = new ThemeManager(data.getJSONObject("Theme"));
            dataManager = new DataManager(data.getJSONArray("Modules"));
            // Both managers read the same Modules array, so a module's id and its config share the
            // module's Guid.
            configManager = new ConfigManager(data.getJSONArray("Modules"));
        } catch (Exception ex) {
            throw new IllegalStateException("The app data can't be read", ex);
        }
        // Built after the try block because it needs the DataManager already filled from the
        // modules.
        forumManager = new ForumManager(dataManager);
        preferences = new Preferences(this);
        fileManager = new FileManager();
        mediaManager = new MediaManager();
        analytics = new Analytics();
        // Example: an app named "My App" on Android 13 gives "MyApp/1.0 (Android 13)".
        userAgent = getString(R.string.app_name).replace(" ", "") + "/1.0 (Android " + Build.VERSION.RELEASE + ")";
    }

    /** The screens start their activities from here too, outside an activity: in a new task. */
    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws
        // on Android.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
