/*
 * Tests that the catalog's WebView client caches the catalog page on disk and revalidates it with
 * If-Modified-Since, using a local HTTP server that records every request it gets. Each test opens
 * a MainActivity through CatalogHost.call, then drives the client's hooks in a WebView's order:
 * onPageStarted, then shouldInterceptRequest through CatalogHost.request, then onPageFinished. The
 * cache is checked as two files in the activity's cache directory: the page body, and a ".meta"
 * file holding the Last-Modified value.
 */
package com.app.catalog;

import static com.app.catalog.CatalogHost.find;
import static com.app.catalog.CatalogHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheWebLoaderTest {
    private static final String PAGE = "<html><body>Catalog</body></html>";
    private static final String LAST_MODIFIED = "Tue, 01 Dec 2026 10:00:00 GMT";

    private HttpServer server;
    /**
     * One entry per request the server gets, as path plus " since " plus the header; a missing
     * header reads as "null", as in "/catalog.html since null".
     */
    private final List<String> requests = new ArrayList<>();
    private String base;

    /** A page server on 127.0.0.1: /catalog.html answers Last-Modified and 304, anything else 404. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash; the real port is read
        // back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            requests.add(exchange.getRequestURI().getPath() + " since " + since);
            if (!exchange.getRequestURI().getPath().equals("/catalog.html")) {
                // A length of -1 sends no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else if (LAST_MODIFIED.equals(since)) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Each exchange is closed on every branch; without it the client would wait for the
            // response to end.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(WebResourceResponse response) throws Exception {
        // Every response served by the client must be typed text/html; the body is decoded as
        // UTF-8.
        assertEquals("text/html", response.getMimeType());
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void theCatalogPageIsCachedThenRevalidatedWithIfModifiedSince() throws Exception {
        String url = base + "/catalog.html";
        MainActivity catalog = CatalogHost.call(url, "Summer").get();
        WebView webView = find(catalog, WebView.class);
        ProgressBar spinner = find(catalog, ProgressBar.class);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onPageStarted(webView, url, null);
        assertEquals(PAGE, read(request(webView, url)));
        String fileName = url.replaceAll("[^a-zA-Z0-9._-]", "_");
        File cached = new File(catalog.getCacheDir(), fileName);
        assertEquals(PAGE, new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
        assertEquals(LAST_MODIFIED, new String(Files.readAllBytes(new File(catalog.getCacheDir(), fileName + ".meta").toPath())));
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Starting the page again shows the spinner and hides the page until the next finish.
        client.onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // This fetch gets a 304 with no body, so the page text can only come from the cached file.
        assertEquals(PAGE, read(request(webView, url)));
        assertEquals(List.of("/catalog.html since null", "/catalog.html since " + LAST_MODIFIED), requests);
    }

    @Test
    public void otherCodesErrorsAndOtherFilesAreLeftToTheWebView() {
        MainActivity catalog = CatalogHost.call(base + "/", "Summer").get();
        WebView webView = find(catalog, WebView.class);

        // The server answers "/" with 404, and the client then returns null so that the WebView
        // loads it itself.
        assertNull(request(webView, base + "/"));
        // Nothing is served on port 1, so the fetch fails and also yields null.
        assertNull(request(webView, "http://127.0.0.1:1/catalog.html"));
        assertNull(request(webView, base + "/catalog.js"));
        // Only "/" reached the server; no request for catalog.js or for port 1 shows up here.
        assertEquals(List.of("/ since null"), requests);
        // Neither a 404 nor a failed fetch writes anything to the cache directory.
        assertEquals(0, catalog.getCacheDir().list().length);
    }
}
