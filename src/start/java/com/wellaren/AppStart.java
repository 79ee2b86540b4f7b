/*
 * Drives the app once and reports its first screen as text. The launch intent carries a module id
 * only when the property is set. After the activity is set up, main-thread messages run so that
 * the results of background tasks reach the screen. The content view is then walked depth-first,
 * and the visible action bar items are listed.
 */
package com.wellaren;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here; not a test, it asserts nothing. It launches
 * MainActivity on the module of -Dmodule (else the app data's first), lets the background work
 * finish, prints what the screen shows and, where native graphics loads, saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // An empty property means no extra, so MainActivity falls back to the first module; a
        // value that isn't a number throws NumberFormatException.
        String module = System.getProperty("module", "");
        if (!module.isEmpty()) {
            intent.putExtra("ModuleId", Long.parseLong(module));
        }
        // setup runs create, start and resume and makes the window visible, so MainActivity's
        // fragment transaction has been committed by now.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.settle();
        // Runs the main-thread messages due within the next second, such as the results that
        // BackgroundTask posts back to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();

        System.out.println("== Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("== Texts:");
        print(decor.findViewById(android.R.id.content));
        System.out.println("== Menu:");
        // Items a screen hid with setVisible(false) are skipped below, so only what a user would
        // see is printed.
        Toolbar bar = decor.findViewById(android.support.v7.appcompat.R.id.action_bar);
        for (int n = 0; n < bar.getMenu().size(); n++) {
            MenuItem item = bar.getMenu().getItem(n);
            if (item.isVisible()) {
                System.out.println("  " + item.getTitle());
            }
        }
        // Only the native graphics mode renders real pixels; in other modes the screenshot is
        // skipped.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Example: -Dmodule=5 gives target/screen-5.png, no property gives
            // target/screen-first.png; FileOutputStream needs the target folder to exist.
            String file = "target/screen-" + (module.isEmpty() ? "first" : module) + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screenshot: " + file);
        }
    }

    private static void print(View view) {
        // isShown is false if the view or any ancestor isn't visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews print nothing; buttons and edit fields print here too, since they extend
        // TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            // A page loaded by URL prints the URL; otherwise the shadow's last loadDataWithBaseURL
            // call supplies the inline HTML, and a page loaded neither way throws
            // NullPointerException.
            System.out.println("  [web page] " + (web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
                    : web.getLastLoadDataWithBaseURL().data));
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, so texts print in the layout's order.
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                print(((ViewGroup) view).getChildAt(n));
            }
        }
    }
}
