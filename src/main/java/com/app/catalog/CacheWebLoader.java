/*
 * Builds a WebViewClient that shows a progress bar and hides the web view while a page loads, then
 * swaps them back when the page finishes. It also serves HTML requests through a disk cache in the
 * app's cache directory. For URLs ending in ".html" or "/", the page body is stored in one file
 * and the server's Last-Modified header in a sibling ".meta" file. That date is sent as
 * If-Modified-Since on the next request. A 304 reply with a cached body serves the file, a 200
 * reply rewrites the cache and serves it, and any other code or exception falls back to the
 * WebView's default loading.
 */
package com.app.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CacheWebLoader {
    /**
     * The context supplies the cache directory. The progress bar and web view are captured by the
     * returned client and null-checked in each page callback, so either may be null.
     */
    public static WebViewClient getCachingWebViewClient(Context context, ProgressBar progressBar, WebView webView) {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (webView != null) webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                // Hiding the web view at each page start means a page is only shown once
                // onPageFinished fires, including on later in-page navigations.
                if (webView != null) webView.setVisibility(View.GONE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Any exception in the cached path, whether from a bad URL, the network or file
                // I/O, is logged and falls through to the default handling at the end instead of
                // failing the request.
                try {
                    String url = request.getUrl().toString();
                    Log.d("WebViewCache", "Request URL: " + url);
                    
                    // only cache HTML pages
                    if (url.endsWith(".html") || url.endsWith("/")) {
                        String fileName = makeFileNameFromUrl(url);
                        File cacheFile = new File(context.getCacheDir(), fileName);
                        
                        File lastModifiedFile = new File(context.getCacheDir(), fileName + ".meta");

                        // check if we have a cached version
                        String savedLastModified = null;
                        if (lastModifiedFile.exists()) {
                            FileInputStream metaInput = new FileInputStream(lastModifiedFile);
                            byte[] buffer = new byte[(int) lastModifiedFile.length()];
                            metaInput.read(buffer);
                            savedLastModified = new String(buffer);
                            metaInput.close();
                        }

                        // set up connection
                        URL urlObj = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setInstanceFollowRedirects(true);
                        // With no saved date the request is unconditional, so the server is
                        // expected to answer 200 with the full body.
                        if (savedLastModified != null) {
                            connection.setRequestProperty("If-Modified-Since", savedLastModified);
                        }
                        connection.connect();
                        int responseCode = connection.getResponseCode();

                        // case : file not modified in the server
                        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED && cacheFile.exists()) {
                            Log.d("WebViewCache", "Not modified, loading from cache: " + cacheFile.getAbsolutePath());
                            connection.disconnect();
                            FileInputStream fis = new FileInputStream(cacheFile);
                            // MIME type and charset are fixed to text/html and UTF-8 whatever the
                            // server sent.
                            return new WebResourceResponse("text/html", "UTF-8", fis);
                        }

                        // case : file modified on server or not accessed before
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // get content
                            InputStream responseInput = connection.getInputStream();
                            // The body is written to disk first, overwriting any earlier copy, and
                            // the browser is then given the saved file.
                            saveInputStreamToFile(responseInput, cacheFile);
                            Log.d("WebViewCache", "Saved to cache: " + cacheFile.getAbsolutePath());

                            // update the last modified date
                            String newLastModified = connection.getHeaderField("Last-Modified");
                            // If the server sends no Last-Modified, any earlier ".meta" file is
                            // left as it is, so the next request still sends the older date.
                            if (newLastModified != null) {
                                FileOutputStream fos = new FileOutputStream(lastModifiedFile);
                                fos.write(newLastModified.getBytes());
                                fos.close();
                            }

                            // the response stream was consumed while saving, so serve the cached file
                            FileInputStream fis = new FileInputStream(cacheFile);
                            return new WebResourceResponse("text/html", "UTF-8", fis);
                        }

                        // case : error loading file
                        connection.disconnect();
                        Log.w("WebViewCache", "Unexpected response code: " + responseCode);
                    }
                } catch (Exception e) {
                    Log.e("WebViewCache", "Error in shouldInterceptRequest", e);
                }

                // Returning the base class result lets the WebView fetch the resource itself.
                return super.shouldInterceptRequest(view, request);
            }
        };
    }

    /**
     * Characters other than letters, digits, dot, underscore and dash become underscores, so "a/b"
     * and "a?b" both give "a_b".
     */
    private static String makeFileNameFromUrl(String url) {
        // Replace everything except alphanumerics, dots, underscores and dashes with underscore
        return url.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. The output file is closed by
     * try-with-resources even when the copy throws, while the input is closed only after a
     * successful copy.
     */
    private static void saveInputStreamToFile(InputStream input, File outFile) throws IOException {
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        input.close();
    }
}
