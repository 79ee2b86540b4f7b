/*
 * Tests WebFragment as shown by MainActivity for an inline-HTML module and a link module, through
 * the WebView's shadow. It covers what is loaded with which settings and headers, and how the
 * toolbar menu tracks history, loading and theme. It also covers how tapped links are routed,
 * downloads, load errors, the file chooser, the JavaScript bridge, the ad slot and state restore.
 * open stores the activity, WebView, shadow and WebViewClient in fields, so every helper works on
 * the most recently opened screen. Callbacks are driven by calling the clients directly instead of
 * loading real pages.
 */
package com.wellaren.web;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.yellowbee.craft.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static com.wellaren.TestSupport.INLINE_WEB;
import static com.wellaren.TestSupport.LINK_WEB;
import static com.wellaren.TestSupport.app;
import static com.wellaren.TestSupport.main;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

    private MainActivity activity;
    private WebView web;
    private ShadowWebView shadow;
    private WebViewClient client;

    /**
     * Must run before route or menu, which read these fields; calling it again replaces them all
     * with a new activity.
     */
    private void open(long moduleId) {
        activity = main(moduleId).get();
        web = activity.findViewById(R.id.web);
        shadow = shadowOf(web);
        client = shadow.getWebViewClient();
    }

    /** A link tapped on a page that has finished loading. */
    private Intent route(String url) {
        // Each call reports the base page finished, requires shouldOverrideUrlLoading to return
        // true, and returns the next intent the app started, or null if none.
        client.onPageFinished(web, "http://wellaren_base");
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        return shadowOf(app()).getNextStartedActivity();
    }

    private Menu menu() {
        // Invalidating and idling the main looper makes the activity rebuild its menu, so
        // visibility and icons match the current state.
        activity.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static int icon(Menu menu, int id) {
        // Icons are compared by the drawable resource they were created from.
        return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
    }

    @Test
    public void inlineAndLinkModulesLoadWithTheAppsAgentTitleAndProgress() {
        open(INLINE_WEB);
        assertEquals("http://wellaren_base", shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("<h1>Welcome</h1>"));
        assertEquals(app().userAgent, web.getSettings().getUserAgentString());

        open(LINK_WEB);
        assertEquals(app().dataManager.getWeb(LINK_WEB).getData(), shadow.getLastLoadedUrl());
        // Link modules load their URL with an Accept-Language header.
        assertEquals("en-US,en;q=0.8", shadow.getLastAdditionalHttpHeaders().get("Accept-Language"));
        shadow.getWebChromeClient().onReceivedTitle(web, "Forum config");
        assertEquals("Forum config", activity.getSupportActionBar().getTitle());
        ProgressBar progress = activity.findViewById(R.id.web_progress);
        // Progress below 100 shows the bar with that value; 100 hides it.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void menuFollowsHistoryLoadStateAndTheme() {
        open(LINK_WEB);
        Menu menu = menu();
        // On a fresh link page there is no history, and refresh shows instead of cancel while
        // nothing is loading.
        assertFalse(menu.findItem(R.id.menu_backward).isVisible());
        assertFalse(menu.findItem(R.id.menu_forward).isVisible());
        assertTrue(menu.findItem(R.id.menu_refresh).isVisible());
        assertFalse(menu.findItem(R.id.menu_cancel).isVisible());
        assertEquals(R.drawable.ic_refresh_black_24dp, icon(menu, R.id.menu_refresh));

        shadow.setCanGoBack(true);
        // With history available and a load started, back and cancel show. The DARK PrimaryBgColor
        // swaps in the white refresh and dark back icons on the next rebuild.
        client.onPageStarted(web, "http://127.0.0.1:8765/page", null);
        app().themeManager.theme.PrimaryBgColor = "DARK";
        menu = menu();
        assertTrue(menu.findItem(R.id.menu_backward).isVisible());
        assertTrue(menu.findItem(R.id.menu_cancel).isVisible());
        assertEquals(R.drawable.ic_refresh_white_24dp, icon(menu, R.id.menu_refresh));
        assertEquals(R.drawable.holo_dark_navigation_back, icon(menu, R.id.menu_backward));

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, shadow.getReloadInvocations());
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://127.0.0.1:8765/page");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh reloads once. After a load error, refresh loads the module's URL again instead
        // of calling reload, so the reload count stays 1.
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals(app().dataManager.getWeb(LINK_WEB).getData(), shadow.getLastLoadedUrl());

        open(INLINE_WEB);
        // Inline modules have no refresh item.
        assertFalse(menu().findItem(R.id.menu_refresh).isVisible());
    }

    @Test
    public void linksAreRoutedByTheirKind() {
        open(INLINE_WEB);
        // Feed and market links pass their URL as data. wellaren.youtube: becomes a vnd.youtube:
        // URI plus a VIDEO_ID extra. wellaren.video: opens ExoMediaPlayerActivity, and
        // wellaren.audio: sets the media manager's source and opens MediaPlayerActivity.
        assertEquals("http://h/latest.rss", route("http://h/latest.rss").getDataString());
        assertEquals("market://details?id=a.b", route("market://details?id=a.b").getDataString());
        Intent youtube = route("wellaren.youtube:abc");
        assertEquals("vnd.youtube:abc", youtube.getDataString());
        assertEquals("abc", youtube.getStringExtra("VIDEO_ID"));
        Intent video = route("wellaren.video:http://h/v.mp4");
        assertEquals(ExoMediaPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://h/v.mp4", video.getStringExtra("URL"));
        assertEquals(MediaPlayerActivity.class.getName(), route("wellaren.audio:http://h/a.mp3").getComponent().getClassName());
        assertEquals("http://h/a.mp3", app().mediaManager.source);
        assertFalse(app().mediaManager.video);
        Intent base = route("http://wellaren_baseh/page");
        assertEquals(WebBrowserActivity.class.getName(), base.getComponent().getClassName());
        assertEquals("http://h/page", base.getStringExtra("URL"));
        assertEquals("tel:123", route("wtai://wp/mc;123").getDataString());
        assertEquals(Intent.ACTION_DIAL, route("tel:456").getAction());
        assertEquals(Intent.ACTION_SENDTO, route("mailto:a@h").getAction());
        // An intent: URI naming a package gives a market search for that package.
        assertEquals("market://search?q=pname:com.example.player",
                route("intent://play#Intent;scheme=player;package=com.example.player;end").getDataString());
        // A media file URL goes to WebActionActivity, while an ordinary https page opens
        // WebBrowserActivity with its URL.
        assertEquals(WebActionActivity.class.getName(), route("http://h/clip.mp4").getComponent().getClassName());
        Intent page = route("https://h/page.html");
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://h/page.html", page.getStringExtra("URL"));

        client.onPageFinished(web, "http://wellaren_base");
        assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"));
        // about:blank is left to the WebView. The https link after it ends up loaded in this
        // WebView, where the routed https page above went to WebBrowserActivity. Both calls still
        // return true.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://h/redirected"));
        assertEquals("https://h/redirected", shadow.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://h/redirected"));
    }

    @Test
    public void downloadsAskForStorageThenQueueToTheDownloadFolder() {
        open(INLINE_WEB);
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        route("http://h/files/guide.pdf");
        // A download link first asks for storage permission with request code 123 and queues
        // nothing.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("WifiOnly", true).commit();
        // With the permission granted and WifiOnly on, one request is queued. It is toasted and
        // saved as map.zip in an existing folder, and Wi-Fi is its only allowed network.
        shadow.getDownloadListener().onDownloadStart("http://h/files/map.zip", "agent", null, "application/zip", 10);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Downloading: map.zip", ShadowToast.getTextOfLatestToast());
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("map.zip", new File(request.getDestination().getPath()).getName());
        assertTrue(new File(request.getDestination().getPath()).getParentFile().isDirectory());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
    }

    @Test
    public void loadErrorToastsAndShowsThePageNotFound() {
        open(LINK_WEB);
        // A load error toasts its description and replaces the page with the not-found HTML, which
        // includes the page_not_found_desc string.
        client.onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", "http://127.0.0.1:8765/config");
        assertEquals("net::ERR_CONNECTION_REFUSED", ShadowToast.getTextOfLatestToast());
        String page = shadow.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h1>Page not found</h1>"));
        assertTrue(page.contains(activity.getString(R.string.page_not_found_desc)));
    }

    @Test
    public void fileChooserHandsThePickedPathOrNullOnce() {
        open(INLINE_WEB);
        Uri[][] picked = new Uri[2][];
        // calls counts deliveries to the callback; the repeated result below must not reach it, so
        // calls stays 1.
        int[] calls = {0};
        shadow.getWebChromeClient().onShowFileChooser(web, value -> {
            picked[calls[0]++] = value;
        }, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        File file = new File(app().getCacheDir(), "photo.png");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertArrayEquals(new Uri[]{Uri.fromFile(file)}, picked[0]);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(1, calls[0]);

        // single starts as Uri.EMPTY, so reading null after the cancelled pick shows the
        // single-URI callback ran with null.
        Uri[] single = {Uri.EMPTY};
        ((WebFragment.ChromeClient) shadow.getWebChromeClient()).openFileChooser((ValueCallback<Uri>) value -> single[0] = value);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(single[0]);
    }

    @Test
    public void pageScriptsToastAndReadTheTheme() {
        open(INLINE_WEB);
        // The bridge is registered as WellaRen; showToast toasts its argument and getDisplayTheme
        // reports the current theme, here LIGHT.
        WebFragment.JsInterface bridge = (WebFragment.JsInterface) shadow.getJavascriptInterface("WellaRen");
        bridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("LIGHT", bridge.getDisplayTheme());
    }

    @Test
    public void adShowsOnlyWhereTheModuleSaysAndIsTracked() {
        open(LINK_WEB);
        // The link module's ad container stays empty, while the inline module's gets one child and
        // logs Web under the Analytics tag.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.admob_web_toolbar)).getChildCount());
        open(INLINE_WEB);
        ViewGroup ad = activity.findViewById(R.id.admob_web_toolbar);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("Web")));
    }

    @Test
    public void pageStateIsRestoredInsteadOfReloaded() {
        ActivityController<MainActivity> controller = main(LINK_WEB);
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.web);
        // After recreate the WebView has no newly loaded URL, showing its state was restored
        // rather than loaded again.
        assertTrue(restored != null && shadowOf(restored).getLastLoadedUrl() == null);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WebFragment);
    }
}
