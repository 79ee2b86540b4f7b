/*
 * Shows one module's web content in a WebView, loading either a remote link sent with an
 * Accept-Language header or inline HTML against a placeholder base URL, depending on the Web
 * record's type. The nested page client routes each navigation by scheme and prefix to custom
 * players, the dialer, mail, the store, system intents, a separate browser activity or the system
 * download manager. The chrome client drives the progress bar, the action bar title and file
 * picking. The fields firstLoad, redirected and lastUrl are shared by the page client callbacks
 * and the options menu, which uses them to choose between refresh and cancel. File picks started
 * by the chrome client return through onActivityResult under request code 1 and are handed to
 * whichever pending callback is set.
 */
package com.wellaren.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Web;
import com.wellaren.helper.AdHelper;
import com.wellaren.helper.LocaleHelper;
import com.wellaren.util.MimeTypeUtils;
import com.wellaren.util.UriUtils;
import com.yellowbee.craft.app.R;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public final class WebFragment extends Fragment {
    /**
     * This is exposed to page scripts under the name "WellaRen" and is called from page JavaScript,
     * not from Java code here.
     */
    public final class JsInterface {
        /**
         * Used only to show toasts; set once in the constructor.
         */
        Context context;

        JsInterface(Context context)
        {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String s)
        {
            // Shows the text passed in by page script as a short toast.
            Toast.makeText(this.context, s, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getDisplayTheme()
        {
            // Returns the current theme's primary background color to the page script, read
            // through the enclosing fragment's appContext field rather than the context held here.
            return appContext.themeManager.theme.PrimaryBgColor;
        }
    }

    /**
     * Reports load progress and page titles, and starts file picks; it writes the fragment's
     * pending file callbacks, which onActivityResult later answers.
     */
    final class ChromeClient extends WebChromeClient {
        private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        private AppCompatActivity activity;
        private ProgressBar progressView;
        /**
         * The application object is cast to ApplicationContext, so the constructor throws
         * ClassCastException under any other application class.
         */
        private ApplicationContext appContext;

        public ChromeClient(AppCompatActivity activity) {
            super();
            this.activity = activity;
            this.appContext = (ApplicationContext) this.activity.getApplicationContext();

        }

        /**
         * Stores the single-Uri callback in the fragment and opens a system chooser for any
         * openable file; the pick comes back in onActivityResult under request code 1.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i,"File Chooser"),1);
        }

        /**
         * acceptType is ignored, so the picker still asks for every type, exactly like the
         * one-argument form.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        /**
         * acceptType and capture are both ignored, so no camera capture is offered and the request
         * matches the other overloads.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        /**
         * Returning true tells the WebView that uploadMsg now belongs to the fragment, which must
         * call onReceiveValue on it; onActivityResult does that once, passing null on cancel.
         * fileChooserParams is not read.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {

            filePathCallbacks = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
            return true;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Created on first request and reused afterwards, so the WebView gets the same spinner
            // every time it asks.
            if (progressView == null) {
                progressView = new ProgressBar(appContext);
            }

            return progressView;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Values below 100 show the bar at that value, for example 40 of the max 100. Reaching
            // 100 hides the bar and resets it to 0, so the next load starts from empty.
            if (progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
            else {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }

 

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // getActivity() can be null after detach, and the support action bar can be missing;
            // either case throws here and is only logged.
            try {
                // Get title
                if (!TextUtils.isEmpty(title)) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }
	
 
    /**
     * Decides where each navigation goes and reloads the module content after comment-service
     * sign-in or sign-out pages. It reads and writes the fragment's firstLoad, redirected, lastUrl
     * and needsReload fields.
     */
    final class WebClient extends WebViewClient {
        /**
         * Set when a logout or login-success page triggers a content reload. The next finished
         * page matching neither prefix clears the WebView history and resets the flag.
         */
        private boolean clearHistory;

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Shows the WebView's error text, then marks the fragment so the next refresh loads
            // the module content from the start instead of reloading this error page.
            Toast.makeText(appContext, description, Toast.LENGTH_SHORT).show();
            needsReload = true;


            String mime = "text/html";
            String encoding = "UTF-8";
            // Inline error page built from localized strings; it replaces whatever failed to load.
            String pageNotFound = "<html>"
                    + "<head>"
                    + "<meta charset=\"utf-8\">"
                    + " <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">"
                    + " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                    + " <title>" + getString(R.string.page_not_found) + "</title>"
                    + " <style type=\"text/css\">"
                    + " body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif}"
                    + " .material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;}"
                    + " .container{width:95%;vertical-align:middle;}"
                    + " div.material404 h1{color:#FFFFFF;font-size:1.75em;}"
                    + " div.material404 p{color:#FFFFFF;font-size:1.4em;}"
                    + " @media only screen and (min-width : 990px) {"
                    + " .container{width:80%;}"
                    + "div.material404 h1{color:#FFFFFF;font-size:3em;}"
                    + "div.material404 p{color:#FFFFFF;font-size:2.0em;}"
                    + " }"
                    + " </style>"
                    + " </head>"
                    + " <body>"
                    + " <center>"
                    + " <div class=\"container\">"
                    + " <center><div class=\"material404\"><h1>" + getString(R.string.page_not_found) + "</h1>"
                    + " <br /> <p>" + getString(R.string.page_not_found_desc) + "<br></p></div></center>"
                    + " <br />"
                    + " </div>"
                    + " </center>"
                    + " </body>"
                    + " </html>";

            // Loaded against the same placeholder base URL as inline module HTML, with an empty
            // history URL.
            webView.loadDataWithBaseURL(baseUrl, pageNotFound, mime, encoding, "");
        }

        /**
         * Returns true when the navigation was handled here, usually by launching another
         * activity, and false to let the WebView load the URL itself. Checks run in a fixed order
         * and the first matching prefix wins; for example "tel:123" reaches the dialer only after
         * the custom schemes, the repeat check and the WTAI test have all passed it by.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // If firstLoad is already false, because onPageStarted has run or an earlier
            // navigation came through, this navigation counts as a redirect. onPageFinished clears
            // the flag again.
            if (firstLoad == false) redirected = true;
            firstLoad = false;

            // The loading placeholder page is swallowed; returning true keeps the current page.
            if (url.endsWith("simple-loading.html")) {
                return true;
            }

            // RSS feed links go to an external viewer instead of loading here.
            if (url.endsWith("/latest.rss")) {
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent1);
                return true;
            }

            // Open share and comment service links externally
            if (url.contains("//redirect.disqus.com") || url.startsWith("https://www.facebook.com/sharer.php") || url.startsWith("https://twitter.com/intent/tweet?url=") || url.equals("http://disqus.com/") || url.equals("http://disqus.com/account/") || url.startsWith("http://docs.disqus.com/kb")) {
                String externalUrl = url.startsWith("//") ? "http:" + url : url;
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                startActivity(intent1);
                return true;
            }

            if (url == null) return false;

            // A repeat of the last handled URL is ignored, so one link cannot launch a second
            // activity. onResume clears lastUrl so the same link works again after returning.
            if (lastUrl != null && lastUrl.equals(url)) {
                return true;
            }

            lastUrl = url;
            try {

                // handle market redirection
                if (url != null && url.startsWith("market://")) {
                    // Store links go straight to whichever app handles market URIs.
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent1);
                    return true;
                }

                try {

                    // Wellaren Youtube
                    if (url.startsWith("wellaren.youtube:")) {
                        // An id is required, so a bare "wellaren.youtube:" falls through to the
                        // later branches. For example, "wellaren.youtube:abc" opens
                        // "vnd.youtube:abc".
                        if (url.startsWith("wellaren.youtube:") && url.length() > "wellaren.youtube:".length()) {
                            String id = url.substring("wellaren.youtube:".length());
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
                            // The id is sent both in the vnd.youtube URI and as the VIDEO_ID
                            // extra.
                            intent1.putExtra("VIDEO_ID", id);
                            startActivity(intent1);
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                try {

                    // Wellaren Video
                    if (url.startsWith("wellaren.video:")) {
                        String videoUrl = url.replace("wellaren.video:", "");
                        try {
                            Intent intent1 = new Intent(appContext, ExoMediaPlayerActivity.class);
                            intent1.putExtra("URL", videoUrl);
                            appContext.startActivity(intent1);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                        // Returns true even when the player failed to start, so the WebView never
                        // tries to load the custom scheme itself.
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                try {
                    // Wellaren Audio
                    if (url.startsWith("wellaren.audio:")) {
                        String audioUrl = url.replace("wellaren.audio:", "");
                        try {
                            // The audio URL is passed as both setSource arguments, and video mode
                            // is switched off before the player opens. The player activity gets no
                            // URL extra, so it has to read the source from the shared media
                            // manager.
                            appContext.mediaManager.setSource(audioUrl, audioUrl);
                            appContext.mediaManager.setVideo(false);

                            Intent intent1 = new Intent(getActivity(), MediaPlayerActivity.class);
                            startActivity(intent1);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // WellaRen base url
                try {
                    if (url.startsWith("http://wellaren_base")) {
                        Intent intent1 = new Intent(getActivity(), WebBrowserActivity.class);
                        intent1.putExtra("URL", url.replace("http://wellaren_base", "http://"));
                        getActivity().startActivity(intent1);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                try {
                    // WTAI make call wtai://wp/mc;
                    if (url.startsWith("wtai://wp/")) {
                        if (url.startsWith("wtai://wp/mc;")) {
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring("wtai://wp/mc;".length())));
                            appContext.startActivity(intent1);
                            return true;
                        }
                    }

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    // A failure here returns false, so the WebView tries the URL itself and the
                    // later fallbacks are skipped.
                    return false;
                }

                try {

                    // handle URL call tel:
                    if (url.startsWith("tel:")) {
                        // ACTION_DIAL only fills in the dialer, and the user still places the
                        // call.
                        Intent intent1 = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent1);
                        return true;

                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    // As with the WTAI case, a launch failure hands the URL back to the WebView.
                    return false;
                }

                // about: URLs such as blank pages load inside the WebView.
                if (url.startsWith("about:")) {
                    return false;
                }

                // handle URL mailto:
                if (url.startsWith("mailto:")) {
                    // ACTION_SENDTO with the mailto URI keeps the chooser to apps that send to
                    // that address.
                    Intent intent1 = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent1);
                    return true;
                }

                // Try to retry again if we have done a redirect
                if (redirected) {
                    // A redirected navigation that reaches this point is loaded in place with the
                    // Accept-Language header, so redirects stay in this WebView and skip the
                    // routing below.
                    try {
                        // Reload with lang
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("Accept-Language", LocaleHelper.getAcceptLanguage(appContext));
                        view.loadUrl(url, extraHeaders);
                        return true;
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                // Not Http or Https
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    Intent intent;
                    try {
                        // A URI that cannot be parsed as an intent is logged and left to the
                        // WebView by returning false.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                        Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
                        return false;
                    }
                    try {
                        // If no activity resolves and the intent names a package, a store search
                        // for that package opens instead. Without a package, control falls through
                        // to the launch attempt below.
                        if (appContext.getPackageManager().resolveActivity(intent, 0) == null) {
                            // Offer the app in the market
                            String packagename = intent.getPackage();
                            if (packagename != null) {
                                intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://search?q=pname:" + packagename));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                appContext.startActivity(intent);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        return false;
                    }
                    // sanitize the Intent, ensuring web pages can not bypass browser
                    // security (only access to BROWSABLE activities).
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        // setSelector exists only from API 15, which is why the version check is
                        // needed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                    }
                    try {
                        // startActivityIfNeeded returns false when no new activity had to be
                        // started. In that case, and on ActivityNotFoundException, control falls
                        // through to the generic ACTION_VIEW attempt at the end of the method.
                        if (getActivity().startActivityIfNeeded(intent, -1)) {
                            return true;
                        }
                    } catch (ActivityNotFoundException ex) {
                        ErrorLogger.log(ex);
                        // No applications can handle it.
                    }

                }
                else {
                    // Http/Https
                    String mimeType = MimeTypeUtils.getMimeType(url);
                    // The MIME type is guessed from the URL alone. Video, audio and image types
                    // open in the media action activity, and a null type goes to the browser
                    // activity branch.
                    if (mimeType != null && (mimeType.contains("video") || mimeType.contains("audio") || mimeType.contains("image"))) {
                        Intent intent1 = new Intent(getActivity(), WebActionActivity.class);
                        intent1.putExtra("URL", url);
                        getActivity().startActivity(intent1);
                    }
                    else if (mimeType != null && mimeType.contains("application") && !mimeType.contains("xhtml") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        if (!EasyPermissions.hasPermissions(getActivity(), perms)) {
                            // Without storage permission, only the permission request is made and
                            // nothing is queued, so the link must be followed again after
                            // granting. Request code 123 is shared with the download listener.
                            EasyPermissions.requestPermissions(getActivity(), 123, perms);
                        }
                        else {
                            // The download directory is created before the destination URI is
                            // built, so the manager has a folder to write into.
                            appContext.fileManager.createDownloadDirectory();

                            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            // The name comes from the URL and MIME type, with null as the first
                            // argument, the same call the download listener makes.
                            String filename = appContext.fileManager.getFileName(null, url, mimeType);
                            request.setDestinationUri(appContext.fileManager.getFileUri(filename));
                            // Notification visibility needs API 11; older versions use the
                            // running-notification flag.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            } else {
                                request.setShowRunningNotification(true);
                            }

                            // The Wi-Fi-only preference limits downloads to Wi-Fi; otherwise
                            // mobile and Wi-Fi are both allowed. Roaming is always refused.
                            if (appContext.preferences.isWifiOnly() == true) {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                            }
                            request.setAllowedOverRoaming(false);
                            request.setTitle(filename);
                            request.setDescription(url);
                            request.setMimeType(mimeType);
                            dm.enqueue(request);
                            Toast.makeText(appContext, getString(R.string.downloading) + ": " + filename,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {                    
                        // Open it in our browser
                        Intent intent1 = new Intent(getActivity(), WebBrowserActivity.class);
                        intent1.putExtra("URL", url);
                        getActivity().startActivity(intent1);
                    }
                    // Every http or https URL ends here as handled, whichever branch ran, even
                    // when only a permission request was made, so the WebView never loads it
                    // itself.
                    return true;
                }

            } catch (Exception ex) {
                // Exceptions from any branch above land here and fall through to the ACTION_VIEW
                // attempt below.
                ErrorLogger.log(ex);
            }

            // Last resort: hand the URI to any app that can view it. If that throws, returning
            // false lets the WebView load the URL.
            try {
                // Get Intent
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(intent1);
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }

        }

        /**
         * Reloads the module's own content the same way as the first load; it is used after
         * comment-service pages, and any error is only logged.
         */
        private void loadContent(WebView view) {
            try {
                // Data or Link ?
                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LocaleHelper.getAcceptLanguage(appContext));
                    view.loadUrl(web.getData(), extraHeaders);
                }
                else {
                    view.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks a load as running, so onPrepareOptionsMenu shows cancel instead of refresh.
            firstLoad = false;

            // Rebuilds the menu so back, forward and cancel reflect the new load; this is skipped
            // when the fragment is detached.
            if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();

            // Skip base url
            if (url.equals("http://wellaren_base")) {
                // The placeholder base itself starts whenever inline HTML loads, and needs nothing
                // more.
                return;
            }
            else if (url.startsWith("http://comment")) {
                // Reload the content
                loadContent(view);
                return;
            }
            else if (url.startsWith("http://disqus.com/_ax/google/complete/") || url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
                // Sign-in completion pages get only the default handling.
                super.onPageStarted(view, url, favicon);
                return;
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A load that finished without a redirect is final, so onPrepareOptionsMenu will show
            // refresh.
            if (redirected == false) firstLoad = true;

            // For example, a start sets firstLoad false, one redirect sets redirected true, and on
            // finish firstLoad stays false while redirected resets. The menu is not rebuilt, so
            // cancel stays until a later page finishes without a redirect.
            if (firstLoad == false || redirected == true) {
                redirected = false;
            }
            else {
                if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
            }

            // Logging out drops every cookie in the app's WebViews. The history is cleared once the
            // reload has finished so back cannot return to the logout or login pages.
            if (url.startsWith("http://disqus.com/logout")) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                loadContent(view);
                clearHistory = true;
            }
            else if (url.startsWith("http://disqus.com/next/login-success/") || url.startsWith("http://disqus.com/_ax/twitter/complete/")) {
                loadContent(view);
                clearHistory = true;
            }
            else if (clearHistory) {
                clearHistory = false;
                // Runs on the first finished page after the reload, dropping the back entries for
                // the logout or login pages.
                webView.clearHistory();
            }

        }


    }
 
    /**
     * Application object that holds the managers used throughout; set in onCreate.
     */
    private ApplicationContext appContext;
    /**
     * Read from the ModuleId argument; Bundle.getLong returns 0 when the key is absent.
     */
    private Long moduleId;
    /**
     * Module content record: type "Link" means getData() holds a URL, and any other type means it
     * holds inline HTML.
     */
    private Web web;
    private com.wellaren.data.Module module;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set by a load error so refresh reloads the original content rather than the error page;
     * cleared by that reload and by a fresh first load.
     */
    private boolean needsReload;
    /**
     * Base URL for inline HTML and the error page; navigations with this prefix are rewritten and
     * sent to the browser activity.
     */
    private String baseUrl = "http://wellaren_base";
    private AdHelper adHelper;
    private ViewGroup adContainer;
    /**
     * Pending single-Uri upload callback from the older chooser hooks; onActivityResult answers
     * and clears it.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Pending multi-Uri upload callback from onShowFileChooser; also answered and cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri[]> filePathCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get Application Context
        appContext = (ApplicationContext) getActivity().getApplicationContext();

        // Get Module Id
        moduleId = getArguments().getLong("ModuleId");

        // Both records are looked up by the same id: web supplies the content, and module supplies
        // the GUID used for the ad config.
        web = appContext.dataManager.getWeb(moduleId);

        module = appContext.dataManager.getModule(moduleId);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        // Without this call, the fragment's refresh, cancel, back and forward menu is never
        // inflated.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        return inflater.inflate(R.layout.web_toolbar, null);
    }

    /**
     * True once a page has finished with no redirect, and false while a load is running.
     */
    boolean firstLoad = true;
    /**
     * Set when a navigation arrives during a load, and cleared by the next finished page.
     */
    boolean redirected = false;
    /**
     * Last URL handled by shouldOverrideUrlLoading, used to ignore an immediate repeat.
     */
    private String lastUrl;

    /**
     * Configures the WebView, attaches both clients, the download listener and the script bridge,
     * then restores or loads content and the ad. Any exception stops the rest of setup and is only
     * logged.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
            // A max of 100 matches the 0 to 100 progress values the chrome client passes in.
            progressBar.setMax(100);
            webView = (WebView) view.findViewById(R.id.web);

            // Set dom storage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                webView.getSettings().setDomStorageEnabled(true);
            }

            // Set save form data
            webView.getSettings().setSaveFormData(false);

            // Set save password
            webView.getSettings().setSavePassword(false);

            // Set javascript
            webView.getSettings().setJavaScriptEnabled(true);

            // Scripts may not open windows themselves, in line with multiple-window support being
            // off below.
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);            

            // Set User Agent
            webView.getSettings().setUserAgentString(appContext.userAgent);

            // Set zoom
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);

            // Disable plugin
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);

            // Disable multiple windows
            webView.getSettings().setSupportMultipleWindows(false);

            // Disable zoom overview
            webView.getSettings().setLoadWithOverviewMode(false);

            // Disable geolocation
            webView.getSettings().setGeolocationEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setDisplayZoomControls(false);
            }

            // Disable Use Wide view
            webView.getSettings().setUseWideViewPort(false);

            // Scroll bar style
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            //A WebChromeClient is used to handle things like javascript dialog boxes, favicons, captured html titles, progress information and more.
            //A WebViewClient is more concerned with handling the actual content inside the web view. 
            //This can be things like redirecting urls, handling key presses and more.
            webView.setWebChromeClient(new ChromeClient((AppCompatActivity) getActivity()));
            webView.setWebViewClient(new WebClient());

            // Give focus
            webView.setFocusableInTouchMode(true);
            webView.setFocusable(true);
            webView.setHorizontalScrollBarEnabled(false);

            // Requests focus on touch down and up so that fields in the page can take input.
            // Returning false leaves the event to the WebView for scrolling and clicks.
            webView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                case MotionEvent.ACTION_UP:
                                    if (!v.hasFocus()) {
                                        v.requestFocus();
                                    }
                                    break;
                            }
                            return false;
                        }
                    }
            );


            // Handles responses the WebView cannot display by queueing them with the system
            // download manager. It mirrors the application branch of shouldOverrideUrlLoading, but
            // uses the server-reported MIME type.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                            long contentLength) {

                    // Before API 9 there is no DownloadManager, so the URL is handed to an
                    // external viewer instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        if (!EasyPermissions.hasPermissions(getActivity(), perms)) {
                            EasyPermissions.requestPermissions(getActivity(), 123, perms);
                        }
                        else {
                            appContext.fileManager.createDownloadDirectory();

                            DownloadManager dm = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            // contentDisposition and contentLength are not read; the file name
                            // comes from the URL and MIME type only.
                            String filename = appContext.fileManager.getFileName(null, url, mimetype);
                            request.setDestinationUri(appContext.fileManager.getFileUri(filename));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            } else {
                                request.setShowRunningNotification(true);
                            }

                            if (appContext.preferences.isWifiOnly() == true) {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                            }
                            request.setAllowedOverRoaming(false);

                            request.setTitle(filename);
                            request.setDescription(url);
                            request.setMimeType(mimetype);
                            dm.enqueue(request);
                            Toast.makeText(appContext, getString(R.string.downloading) + ": " + filename,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }

                }
            });

            // Below API 17 every public method of the bridge, getClass() too, is open to page scripts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // On older versions, pages get no WellaRen object at all.
                webView.addJavascriptInterface(new JsInterface(getActivity()), "WellaRen");
            }

            // sync cookies
            try {
                // createInstance has to run before CookieSyncManager.getInstance() is called
                // below.
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop, third-party cookies are set per WebView, and this one accepts
                    // them.
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }

                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            
            // A saved state restores the WebView's back/forward list instead of loading the module
            // content again, and needsReload keeps its default of false.
            if (savedInstanceState != null) 
            	webView.restoreState(savedInstanceState);
        	else{
                // Data or Link ?
            	if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Accept-Language", LocaleHelper.getAcceptLanguage(appContext));
                    webView.loadUrl(web.getData(), extraHeaders);
            	}
            	else
            		webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                
                needsReload = false;
            }

            // Load admob
            if (appContext.configManager.getModuleConfig(module.getGuid()).IsShowAd) {
                adContainer = (ViewGroup) getView().findViewById(R.id.admob_web_toolbar);
                // The helper is created once per fragment instance and reused if the view is
                // created again.
                if (adHelper == null)
                    adHelper = new AdHelper(getActivity());
                adHelper.loadAd(adContainer);
                appContext.analytics.track("Web");
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }


    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // From API 11 the public onPause is called; before that the same method is found
            // through reflection, and failures are only printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webView.onPause();
            else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        // Clearing lastUrl lets a link followed before leaving work again after returning.
        lastUrl = null;

        if (webView != null) {
        	// Mirrors onPause: the public onResume from API 11, and reflection below that.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        		webView.onResume();
        	else {
       		 try {
       			Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);

       		  } catch(Exception e) {
       		    e.printStackTrace();
       		  } 
        }
        }        
    	
        // The host is cast to MainActivity, so any other host throws ClassCastException here.
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action works on the WebView and then rebuilds the menu, so visibility follows the
        // new state.
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // After an error, refresh loads the module content itself, because reload() would
                // repeat the error page. Otherwise link modules reload the current page, which may
                // differ from the start URL, and inline modules load their HTML again.
                if (needsReload) {
                    if (web.getType().equals("Link")) {
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("Accept-Language", LocaleHelper.getAcceptLanguage(appContext));
                        webView.loadUrl(web.getData(), extraHeaders);
                    }
                    else {
                        webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                    }
                    needsReload = false;
                } else {
                    if (web.getType().equals("Link"))
                        webView.reload();
                    else {
                        webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                    }
                }
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_cancel:
                webView.stopLoading();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_backward:
                webView.goBack();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_forward:
                webView.goForward();
                getActivity().supportInvalidateOptionsMenu();
                break;
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_fragment_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Back and forward show only when the WebView's history allows them.
        if (webView != null && webView.canGoBack()) {
            menu.findItem(R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_backward).setVisible(false);
        }
        if (webView != null && webView.canGoForward()) {
            menu.findItem(R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forward).setVisible(false);
        }

        // Refresh shows when the last load finished without a redirect; otherwise cancel shows.
        if (firstLoad == true && redirected == false) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
            menu.findItem(R.id.menu_refresh).setVisible(true);

        } else {
            menu.findItem(R.id.menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_refresh).setVisible(false);
        }

        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        MenuItem cancelItem = menu.findItem(R.id.menu_cancel);
        MenuItem forwardItem = menu.findItem(R.id.menu_forward);
        MenuItem backwardItem = menu.findItem(R.id.menu_backward);

        // Icons follow the theme style, so they stay visible on both dark and light bars.
        if (appContext.themeManager.getThemeStyle() == ColorUtils.ThemeStyle.Dark) {
            refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
            cancelItem.setIcon(R.drawable.holo_dark_navigation_cancel);
            forwardItem.setIcon(R.drawable.holo_dark_navigation_forward);
            backwardItem.setIcon(R.drawable.holo_dark_navigation_back);
        } else {
            refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
            cancelItem.setIcon(R.drawable.holo_light_navigation_cancel);
            forwardItem.setIcon(R.drawable.holo_light_navigation_forward);
            backwardItem.setIcon(R.drawable.holo_light_navigation_back);
        }

        // This overrides the choice above: inline modules never show refresh, and link modules
        // always do, even while cancel is visible.
        if (web.getType().equals("Link")) {
            refreshItem.setVisible(true);
        } else {
            refreshItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back/forward list in the fragment bundle for onViewCreated to
        // restore.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Answers whichever upload callback the chrome client stored, turning the chosen content
        // URI into a file URI through a path lookup. A cancel or missing data sends null, and both
        // fields are cleared afterwards so each callback is answered at most once.
        if (requestCode == 1){
            if (filePathCallback != null) {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (result != null) {
                    String path = UriUtils.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    filePathCallback.onReceiveValue(uri);
                } else {
                    filePathCallback.onReceiveValue(null);
                }
            }
            if (filePathCallbacks != null) {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (result != null) {
                    String path = UriUtils.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    // The multi-Uri callback always gets a one-element array, since the picker
                    // returns a single item.
                    filePathCallbacks.onReceiveValue(new Uri[]{uri});
                } else {
                    // null tells the WebView the pick was cancelled; the callback still has to be
                    // answered for the page to pick again.
                    filePathCallbacks.onReceiveValue(null);
                }
            }
            filePathCallback = null;
            filePathCallbacks = null;
        }
    }
}
