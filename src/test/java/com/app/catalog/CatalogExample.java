/*
 * Walks through one catalog session by hand and prints what happens, driven by the system
 * properties url and campaign (campaign is "Example" when unset). It opens MainActivity through
 * CatalogHost.call, then calls the WebView client's start, intercept and finish hooks in that
 * order. After start and after finish it prints whether the spinner and the page show, and it
 * prints the bytes that the client served. It ends by pressing the page's close button through the
 * bridge, and prints whether the activity is finishing.
 */
package com.app.catalog;

import static com.app.catalog.CatalogHost.find;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): plays Unity's part, MainActivity.Call with -Durl and -Dcampaign, then the WebView's part:
 * the page's start, its request through the catalog's own client, its finish, and the page's close button.
 * Runs only when named: mvn test -Dtest=CatalogExample -Durl=...
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogExample {
    @Test
    public void openTheCatalog() throws Exception {
        // Sends Android log output, including every message logged under the UnityPlayer tag, to
        // the console.
        ShadowLog.stream = System.out;
        String url = System.getProperty("url");
        MainActivity catalog = CatalogHost.call(url, System.getProperty("campaign", "Example")).get();
        WebView webView = find(catalog, WebView.class);
        if (url == null) {
            // With no url the activity has evaluated JavaScript whose callback closes it; firing
            // that callback by hand, with null, completes the close.
            shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
            System.out.println("No catalog URL: the catalog closed itself: " + catalog.isFinishing());
            return;
        }
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        show(catalog, "page started");
        WebResourceResponse page = CatalogHost.request(webView, url);
        // Null means that the client did not take the request.
        if (page == null) {
            System.out.println("Not served from the cache: the WebView loads " + url + " itself");
        } else {
            // The data stream can be read only once, so its bytes are kept for both the count and
            // the text.
            byte[] bytes = page.getData().readAllBytes();
            System.out.println("Served " + bytes.length + " bytes (" + page.getMimeType() + "):");
            System.out.println(new String(bytes, StandardCharsets.UTF_8));
        }
        client.onPageFinished(webView, url);
        show(catalog, "page finished");
        ((MainActivity.JSMainNativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge")).closeAppCatalog();
        System.out.println("Page's close button: the catalog closed: " + catalog.isFinishing());
    }

    private static void show(MainActivity catalog, String when) {
        // Only VISIBLE counts as showing; both GONE and INVISIBLE print "hidden".
        boolean spinner = find(catalog, ProgressBar.class).getVisibility() == View.VISIBLE;
        boolean page = find(catalog, WebView.class).getVisibility() == View.VISIBLE;
        System.out.println(when + ": spinner " + (spinner ? "shows" : "hidden") + ", page " + (page ? "shows" : "hidden"));
    }
}
