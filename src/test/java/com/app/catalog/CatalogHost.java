package com.app.catalog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays the parts of Unity's activity and of the WebView that Robolectric lacks, for the tests and the example. */
final class CatalogHost {
    /** Unity's activity calls the plug-in, and Android starts the MainActivity that was asked for. */
    static ActivityController<MainActivity> call(String url, String campaignName) {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.Call(unity, url, campaignName);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
    }

    /** The first view of that type in the activity's base layout. */
    static <T extends View> T find(Activity activity, Class<T> type) {
        ViewGroup base = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < base.getChildCount(); i++) {
            if (type.isInstance(base.getChildAt(i))) return type.cast(base.getChildAt(i));
        }
        return null;
    }

    /** The page's request for url, handed to the WebView's client as the WebView would. */
    static WebResourceResponse request(WebView webView, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(CatalogHost.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    /** The last message that the Unity stand-in received. */
    static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }
}
