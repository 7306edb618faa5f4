/*
 * Full-screen activity that runs a playable page, given as the "playableUrl" extra, in a WebView
 * with a spinner and a round back arrow in the top-left corner. It uses the same caching client
 * and system-bar padding as the catalog screen. Its "NativeBridge" object lets page script send
 * messages to the Unity game object and open the store URL passed in as "storeUrl", with campaign
 * and creative parameters appended. Back first walks the WebView's history and closes the screen,
 * after stopping media, only when there is none. clearWebView is shared by the back path, onPause
 * and onDestroy; it nulls the field, so a second teardown does nothing.
 */
package com.app.catalog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class PlayableActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;

    private void fixLayout(FrameLayout baseLayout) {
        // handle system bar insets for padding
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(baseLayout, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void generateProgressBar(FrameLayout baseLayout) {
        // define progressBar and add it to layout
        progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressParams);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        baseLayout.addView(progressBar);
    }

    /**
     * The button is a 96 by 96 pixel square with corner radius 90, which is more than half its
     * side, so it draws as a circle. The negative top padding shifts the arrow glyph upward inside
     * it.
     */
    private void generateBackButton(FrameLayout baseLayout) {
        // define button and add it to layout
        Button backButton = new Button(this);
        backButton.setText("\u2190");
        backButton.setTextSize(32);
        backButton.setTextColor(Color.WHITE);
        backButton.setGravity(Gravity.CENTER);               
        backButton.setBackground(null);

        GradientDrawable circleShape = new GradientDrawable();
        // Semi-transparent black in ARGB, so the page shows through behind the arrow.
        circleShape.setColor(0x44000000);
        circleShape.setCornerRadius(90);
        backButton.setBackground(circleShape);
        backButton.setPadding(0, -20, 0, 0);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(96, 96);
        buttonParams.gravity = Gravity.START | Gravity.TOP;
        buttonParams.topMargin = 30;
        buttonParams.leftMargin = 30;

        backButton.setLayoutParams(buttonParams);
        // Clicking does the same as the system back key: step back in page history, or close the
        // screen.
        backButton.setOnClickListener(v -> onBackPressed());
        baseLayout.addView(backButton);
    }

    private void generateWebView(FrameLayout baseLayout) {
        // define webview and add it to layout
        webView = new WebView(this);
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webParams);
        // Unlike the catalog screen, the web view is not hidden at creation and no file-access
        // settings are changed; the caching client hides it when the first page starts.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        baseLayout.addView(webView);

        JSPlayableNativeBridge nativeBridge = new JSPlayableNativeBridge(this, "[AppCatalogPlatformManager]");
        webView.addJavascriptInterface(nativeBridge, "NativeBridge");
    }

    private void showWebView() {
        Intent intent = getIntent();
        String playableUrl = intent.getStringExtra("playableUrl");

        // The same caching client as the catalog screen, so playable HTML pages are also served
        // from disk when unchanged.
        webView.setWebViewClient(CacheWebLoader.getCachingWebViewClient(this, progressBar, webView));
        webView.loadUrl(playableUrl);
    }

    /**
     * The null check makes repeated calls harmless; the back path, onPause and onDestroy can each
     * run it in turn.
     */
    private void clearWebView() {
         if (webView != null) {
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    private void stopMediaAndFinish() {
        String js = "document.querySelectorAll('video, audio').forEach(function(media) {" +
                "  media.pause();" +
                "  media.currentTime = 0;" +
                "  media.removeAttribute('src');" + // Remove source if needed
                "  media.load();" + // This force-unloads the resource
                "});";

        // clearWebView inside the callback tolerates the field already being null, for example
        // when onPause cleared it while the script was running.
        webView.evaluateJavascript(js, result -> {
            clearWebView();
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        if (webView == null) return; // already cleared by an earlier back press
        // Navigates back through pages the playable opened before closing the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            stopMediaAndFinish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // base layout
        FrameLayout baseLayout = new FrameLayout(this);

        // custom
        generateProgressBar(baseLayout);
        generateBackButton(baseLayout);
        generateWebView(baseLayout);

        // finalize
        fixLayout(baseLayout);
        setContentView(baseLayout);
        showWebView();
    }

    @Override
    protected void onDestroy() {
        clearWebView();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving this screen, for example by opening the store in a browser, tears down the
        // WebView and finishes, so the playable never resumes.
        clearWebView();
        finish();
    }

    // logs the launch and ignores a null intent
    public static void safedk_PlayableActivity_startActivity(PlayableActivity activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/app/catalog/PlayableActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    ///////////////////////////// START JAVASCRIPT INTERFACE ///////////////////////////// 

    public void openGameInStoreWithUrl(String store)
    {
    	// The creative value here is the playable's file name: ".../playable/abc123/cage.html"
    	// gives "cage.html", and a URL with no path gives "null".
    	final String url = getIntent().getStringExtra("playableUrl");
        store += "&adj_campaign=AppCatalog_" +  getIntent().getStringExtra("campaignName") +
        "&adj_creative=" + Utils.extractFileName(url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(store));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        safedk_PlayableActivity_startActivity(this, browserIntent);
    }

    public class JSPlayableNativeBridge {
        private PlayableActivity mActivity;
        private String mGameObject;

        public JSPlayableNativeBridge(PlayableActivity activity, String gameObjectName) {
            mActivity = activity;
            mGameObject = gameObjectName;
        }

        @JavascriptInterface
        public void call(String method, String message)
        {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the catalog bridge, the message is passed through unchanged,
                    // including null.
                    UnityPlayer.UnitySendMessage(mGameObject, method, message);
                }
            });
        }

        @JavascriptInterface
        public void openGameInStore() {
            mActivity.runOnUiThread(() -> {
                Intent intent = mActivity.getIntent();
                // The store URL comes from the launching intent, not from page script; the same
                // value goes to Unity and then to the store launcher.
                String store = intent.getStringExtra("storeUrl");  
                call("openGameInStore",store);
                mActivity.openGameInStoreWithUrl(store);
            });
        }
    }

    ///////////////////////////// END JAVASCRIPT INTERFACE /////////////////////////////
}
