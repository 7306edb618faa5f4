/*
 * Full-screen activity that shows a catalog page, given as the "catalogUrl" extra, in a WebView
 * built in code. A centered spinner covers the load until the caching client reports the page
 * finished. Page script reaches native code through an object registered as "NativeBridge". Its
 * methods forward events to a Unity game object with UnitySendMessage and open store links or the
 * playable screen. Callers launch it through Call, which packs the URL and campaign name into the
 * intent; showWebView and the store and playable launchers read these back. A back press or
 * onDestroy tears down the WebView and sets the field to null, and later callbacks test that field
 * before touching it.
 */
package com.app.catalog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * The campaign name travels in the intent so the store link and playable launch can read it
     * later.
     */
    public static void Call(Activity activity, String url, String campaignName) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("catalogUrl", url);
        intent.putExtra("campaignName", campaignName);
        // Goes through the logging wrapper below, which skips a null intent.
        safedk_Activity_startActivity(activity, intent);
    }

    /**
     * With the window drawn edge to edge, content would sit under the status and navigation bars.
     * Padding the base layout by the system-bar insets keeps it clear, and returning CONSUMED
     * stops the insets reaching child views.
     */
    private void fixLayout(FrameLayout baseLayout) {
        // handle system bar insets for padding
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(baseLayout, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void generateProgressBar (FrameLayout baseLayout)
    {
        // define progressBar and add to layout
        progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressParams);
        progressBar.setIndeterminate(true);
        // The spinner starts visible because the web view starts hidden until the first page
        // finishes.
        progressBar.setVisibility(View.VISIBLE);
        baseLayout.addView(progressBar);
    }

    private void generateWebView(FrameLayout baseLayout) {
        // define webview and add to layout
        webView = new WebView(this);
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webParams);
        // Stays hidden until the caching client's onPageFinished makes it visible.
        webView.setVisibility(View.GONE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Pages may load file URLs, but a file URL may not read other file URLs or content from
        // any other origin.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        baseLayout.addView(webView);

        // The bracketed string is used as the Unity game object name for every message this bridge
        // sends.
        JSMainNativeBridge nativeBridge = new JSMainNativeBridge(this, "[AppCatalogPlatformManager]");
        // Page script sees this object as window.NativeBridge and can call only its
        // @JavascriptInterface methods.
        webView.addJavascriptInterface(nativeBridge, "NativeBridge");
    }

    // logs the launch and ignores a null intent
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    // logs the launch and ignores a null intent
    public static void safedk_MainActivity_startActivity(MainActivity activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/app/catalog/MainActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    private void showWebView() {
        Intent intent = getIntent();
        String catalogUrl = intent.getStringExtra("catalogUrl");
        // Without a URL the activity closes through the same media-stopping path as a back press.
        if (catalogUrl != null) {
            webView.setWebViewClient(CacheWebLoader.getCachingWebViewClient(this, progressBar, webView));
            webView.loadUrl(catalogUrl);
        } else {
            onBackPressed();
        }
    }

    private void stopMediaAndFinish() {
        if (webView == null) return; // already stopped by an earlier back press
        // Pausing, rewinding, removing the source and reloading each media element releases what
        // it was playing before the WebView is destroyed.
        String js = "document.querySelectorAll('video, audio').forEach(function(media) {" +
                "  media.pause();" +
                "  media.currentTime = 0;" +
                "  media.removeAttribute('src');" + // Remove source if needed
                "  media.load();" + // This force-unloads the resource
                "});";

        // Teardown and finish happen only in the callback, after the script has run, so the
        // activity stays open until the page has stopped its media.
        webView.evaluateJavascript(js, result -> {
            if (webView == null) return; // already cleared by an earlier back press or onDestroy
            // Force WebView to stop anything else
            webView.loadUrl("about:blank");
            // Loading a blank page, clearing history and removing child views before destroy
            // empties the view; nulling the field afterwards makes later back presses and
            // onDestroy skip it.
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
            finish();
        });
    }

    /**
     * A back press never navigates back through the WebView's history here; it always closes the
     * catalog.
     */
    @Override
    public void onBackPressed() {
        stopMediaAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // base layout
        FrameLayout baseLayout = new FrameLayout(this);

        // custom
        generateProgressBar(baseLayout);
        generateWebView(baseLayout);

        // finalize
        fixLayout(baseLayout);
        setContentView(baseLayout);
        // Must follow generateProgressBar and generateWebView, since it hands both fields to the
        // caching client.
        showWebView();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    ///////////////////////////// START JAVASCRIPT INTERFACE ///////////////////////////// 

    public void openGameInStoreWithUrl(String store)
    {
        store += "&adj_campaign=AppCatalog_" +  getIntent().getStringExtra("campaignName")
        + "&adj_creative=" + Utils.extractSubdomain(store);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(store));
        // The BROWSABLE category limits the target to activities that can open a link from a
        // browser.
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        safedk_MainActivity_startActivity(this, browserIntent);
    }

    public void openPlayable(final String url, String store)
    {
        String campaignName = getIntent().getStringExtra("campaignName");
        // The playable screen gets the playable URL, the store URL and this screen's campaign
        // name, so it can build its own store link.
        Intent intent = new Intent(MainActivity.this, PlayableActivity.class);
        intent.putExtra("playableUrl", url);
        intent.putExtra("storeUrl", store);
        intent.putExtra("campaignName", campaignName);
        safedk_MainActivity_startActivity(this, intent);
    }

    /**
     * Page script calls these methods on a WebView background thread. Each method therefore posts
     * its work to the UI thread before touching Unity or the activity.
     */
    public class JSMainNativeBridge {
        private MainActivity mActivity;
        private String mGameObject;

        public JSMainNativeBridge(MainActivity activity, String gameObjectName) {
            mActivity = activity;
            mGameObject = gameObjectName;
        }

        @JavascriptInterface
        public void call(String method, String message)
        {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or blank message is sent as an empty string, so Unity never receives
                    // null from this bridge.
                    if ( message != null && !message.trim().isEmpty() )
                    {
                        UnityPlayer.UnitySendMessage(mGameObject, method, message);
                    }
                    else 
                    {
                        UnityPlayer.UnitySendMessage(mGameObject, method, "");
                    }
                }
            });
        }

        @JavascriptInterface
        public String getBundleId()
        {
            // Returns to page script synchronously, without switching threads.
            return mActivity.getPackageName();
        }

        @JavascriptInterface
        public void openAppCatalog()
        {
            mActivity.runOnUiThread(() -> {
                // call posts again, so the Unity message is delivered in a later UI-thread pass
                // than this one.
                call("openAppCatalog",null);
            });
        }

        @JavascriptInterface
        public void closeAppCatalog()
        {
            mActivity.runOnUiThread(() -> {
                call("closeAppCatalog",null);
                // Finishes without running the media-stopping script; the WebView is cleared in
                // onDestroy instead.
                mActivity.finish();
            });
        }

        @JavascriptInterface
        public void openGameInStoreWithUrl(String url) {
            mActivity.runOnUiThread(() -> {
                // Unity is told about the raw store URL before the activity appends its parameters
                // and opens the browser.
                call("openGameInStore",url);
                mActivity.openGameInStoreWithUrl(url);
            });
        }

        @JavascriptInterface
        public void openPlayable(String url,  String store) {
            mActivity.runOnUiThread(() -> {
                // Only the playable URL is sent to Unity; the store URL goes just to the playable
                // screen.
                call("openPlayable",url);
                mActivity.openPlayable(url,store);
            });
        }
    }
    ///////////////////////////// END JAVASCRIPT INTERFACE /////////////////////////////
}
