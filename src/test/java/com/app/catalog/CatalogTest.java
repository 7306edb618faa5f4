/*
 * Tests MainActivity and PlayableActivity through CatalogHost, with a fresh catalog opened before
 * each test. Each test uses the catalog's WebView and the object it registered under
 * "NativeBridge". Bridge calls are checked two ways: by the last line in the UnityPlayer log,
 * shaped "[AppCatalogPlatformManager] method \"payload\"", and by the intent the activity started,
 * which getNextStartedActivity takes off the queue. Closing paths first evaluate JavaScript that
 * pauses media, and they finish only once that script's callback runs, so the tests fire the
 * callback by hand. A PlayableActivity is built from the intent that the bridge's openPlayable
 * started, so it gets that intent's extras.
 */
package com.app.catalog;

import static com.app.catalog.CatalogHost.find;
import static com.app.catalog.CatalogHost.lastUnityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Nothing has to listen on these URLs: the shadow WebView only records loadUrl.
     */
    private static final String CATALOG = "http://127.0.0.1:8000/catalog.html";
    private static final String PLAYABLE = "http://127.0.0.1:8000/playable/abc123/cage.html";
    private static final String STORE = "https://summer.go.link/game?id=7";

    private ActivityController<MainActivity> controller;
    private MainActivity catalog;
    private WebView webView;
    /**
     * Null if nothing was registered under "NativeBridge", which the first test checks.
     */
    private MainActivity.JSMainNativeBridge bridge;

    @Before
    public void openCatalog() {
        // The campaign "Summer" shows up later as an intent extra and as "AppCatalog_Summer" in
        // store URLs.
        controller = CatalogHost.call(CATALOG, "Summer");
        catalog = controller.get();
        webView = find(catalog, WebView.class);
        bridge = (MainActivity.JSMainNativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
    }

    @Test
    public void callOpensTheCatalogWithASpinnerAndAHiddenWebView() {
        assertEquals(CATALOG, catalog.getIntent().getStringExtra("catalogUrl"));
        assertEquals("Summer", catalog.getIntent().getStringExtra("campaignName"));
        // Call's start of the activity is logged first under that tag, with the startActivity
        // signature in the message.
        assertTrue(ShadowLog.getLogsForTag("SafeDK").get(0).msg.contains("Activity;->startActivity"));

        ProgressBar spinner = find(catalog, ProgressBar.class);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(spinner.isIndeterminate());
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) spinner.getLayoutParams()).gravity);

        // The WebView stays GONE until the page finishes, with the spinner shown in its place.
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        assertEquals(CATALOG, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getWebViewClient());

        View base = (View) webView.getParent();
        // The base layout takes the system bar insets as its padding, so left, top, right and
        // bottom map directly to 1, 2, 3 and 4.
        ViewCompat.dispatchApplyWindowInsets(base, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(1, base.getPaddingLeft());
        assertEquals(2, base.getPaddingTop());
        assertEquals(3, base.getPaddingRight());
        assertEquals(4, base.getPaddingBottom());
    }

    @Test
    public void theStartHelperLogsAndIgnoresANullIntent() {
        MainActivity.safedk_Activity_startActivity(catalog, null);
        // Two lines: one from Call in openCatalog, and one for the null intent; nothing is
        // started.
        assertEquals(2, ShadowLog.getLogsForTag("SafeDK").size());
        assertNull(shadowOf(catalog).getNextStartedActivity());
    }

    @Test
    public void withoutCatalogUrlTheCatalogClosesItself() {
        // Built without an intent, so there is no catalogUrl extra.
        MainActivity closing = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView shadow = shadowOf(find(closing, WebView.class));
        // Even a null script result completes the close: the activity finishes and the WebView is
        // destroyed.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(closing.isFinishing());
        assertTrue(shadow.wasDestroyCalled());
    }

    @Test
    public void callTellsUnityWithAnEmptyMessageForANullOrBlankOne() {
        // A payload is passed on in quotes; null or a blank payload such as "  " becomes an empty
        // string.
        bridge.call("showOffer", "{\"id\":1}");
        assertEquals("[AppCatalogPlatformManager] showOffer \"{\"id\":1}\"", lastUnityMessage());
        bridge.call("showOffer", null);
        assertEquals("[AppCatalogPlatformManager] showOffer \"\"", lastUnityMessage());
        bridge.call("showOffer", "  ");
        assertEquals("[AppCatalogPlatformManager] showOffer \"\"", lastUnityMessage());
    }

    @Test
    public void getBundleIdIsThePackageName() {
        // The bundle id is the package name of the running application.
        assertEquals("com.app.catalog", bridge.getBundleId());
    }

    @Test
    public void openAppCatalogTellsUnity() {
        bridge.openAppCatalog();
        assertEquals("[AppCatalogPlatformManager] openAppCatalog \"\"", lastUnityMessage());
        // Opening only reports to the log; the catalog stays open.
        assertFalse(catalog.isFinishing());
    }

    @Test
    public void closeAppCatalogTellsUnityClosesAndFreesTheWebView() {
        bridge.closeAppCatalog();
        assertEquals("[AppCatalogPlatformManager] closeAppCatalog \"\"", lastUnityMessage());
        assertTrue(catalog.isFinishing());
        // The lifecycle is run through to destroy before the WebView's destroy is checked.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void openGameInStoreWithUrlTellsUnityAndOpensTheStore() {
        bridge.openGameInStoreWithUrl(STORE);
        assertEquals("[AppCatalogPlatformManager] openGameInStore \"" + STORE + "\"", lastUnityMessage());
        // For this URL the campaign is added as "&adj_campaign=AppCatalog_Summer", and the
        // creative is the store URL's host, "summer.go.link".
        assertOpensStore(catalog, STORE + "&adj_campaign=AppCatalog_Summer&adj_creative=summer.go.link");
    }

    private static void assertOpensStore(Activity from, String url) {
        // Takes the next started intent and expects a browsable VIEW of exactly that URL.
        Intent store = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(url, store.getDataString());
    }

    @Test
    public void aStoreUrlOutsideGoLinkHasNoCreative() {
        String store = "https://play.example.com/details?id=7";
        bridge.openGameInStoreWithUrl(store);
        // This host is not under go.link, so the creative is the literal text "null".
        assertOpensStore(catalog, store + "&adj_campaign=AppCatalog_Summer&adj_creative=null");
    }

    @Test
    public void openPlayableTellsUnityAndStartsThePlayable() {
        bridge.openPlayable(PLAYABLE, STORE);
        // Only the playable URL is in the log line; the store URL and the campaign go in the
        // intent's extras.
        assertEquals("[AppCatalogPlatformManager] openPlayable \"" + PLAYABLE + "\"", lastUnityMessage());
        Intent playable = shadowOf(catalog).getNextStartedActivity();
        assertEquals(PlayableActivity.class.getName(), playable.getComponent().getClassName());
        assertEquals(PLAYABLE, playable.getStringExtra("playableUrl"));
        assertEquals(STORE, playable.getStringExtra("storeUrl"));
        assertEquals("Summer", playable.getStringExtra("campaignName"));
    }

    @Test
    public void backKeyStopsTheMediaBlanksAndClosesTheCatalog() {
        catalog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        catalog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowWebView shadow = shadowOf(webView);
        // The back key first evaluates script that pauses media; the activity is not finishing
        // until that script's callback fires.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("media.pause()"));
        assertFalse(catalog.isFinishing());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        // Once the callback fires, the WebView is blanked, its history cleared, the view destroyed
        // and the activity finished.
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        assertTrue(shadow.wasClearHistoryCalled());
        assertTrue(shadow.wasDestroyCalled());
        assertTrue(catalog.isFinishing());
    }

    private ActivityController<PlayableActivity> openPlayable() {
        bridge.openPlayable(PLAYABLE, STORE);
        return Robolectric.buildActivity(PlayableActivity.class, shadowOf(catalog).getNextStartedActivity()).setup();
    }

    @Test
    public void thePlayableShowsABackButtonAndLoadsThePlayable() {
        PlayableActivity playable = openPlayable().get();
        assertEquals(View.VISIBLE, find(playable, ProgressBar.class).getVisibility());
        // The back button's text is a left arrow (U+2190).
        assertEquals("\u2190", find(playable, Button.class).getText().toString());
        WebView playableView = find(playable, WebView.class);
        assertTrue(playableView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(playableView).getJavascriptInterface("NativeBridge") instanceof PlayableActivity.JSPlayableNativeBridge);
        assertEquals(PLAYABLE, shadowOf(playableView).getLastLoadedUrl());
        assertNotNull(shadowOf(playableView).getWebViewClient());
    }

    @Test
    public void openGameInStoreInAPlayableTellsUnityAndOpensTheStore() {
        PlayableActivity playable = openPlayable().get();
        WebView playableView = find(playable, WebView.class);
        ((PlayableActivity.JSPlayableNativeBridge) shadowOf(playableView).getJavascriptInterface("NativeBridge")).openGameInStore();
        assertEquals("[AppCatalogPlatformManager] openGameInStore \"" + STORE + "\"", lastUnityMessage());
        // From a playable, the creative is "cage.html", the playable URL's final path segment, and
        // the store URL comes from the intent.
        assertOpensStore(playable, STORE + "&adj_campaign=AppCatalog_Summer&adj_creative=cage.html");
    }

    @Test
    public void backInAPlayableGoesBackInItsHistoryElseClosesIt() {
        PlayableActivity playable = openPlayable().get();
        ShadowWebView shadow = shadowOf(find(playable, WebView.class));
        // Two entries give the button one step to go back, so the click calls goBack instead of
        // closing.
        shadow.pushEntryToHistory(PLAYABLE);
        shadow.pushEntryToHistory(PLAYABLE + "#level2");
        find(playable, Button.class).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(playable.isFinishing());

        playable.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        playable.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // By now the first entry is current, so the back key adds no goBack and closes through the
        // media-pause script instead.
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(shadow.getLastEvaluatedJavascript().contains("media.pause()"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(shadow.wasDestroyCalled());
        assertTrue(playable.isFinishing());
    }

    @Test
    public void pausingAPlayableClearsItsWebViewAndClosesIt() {
        ActivityController<PlayableActivity> playable = openPlayable();
        ShadowWebView shadow = shadowOf(find(playable.get(), WebView.class));
        // Pausing alone blanks, destroys and finishes the playable, with no script callback to
        // wait for.
        playable.pause();
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        assertTrue(shadow.wasDestroyCalled());
        assertTrue(playable.get().isFinishing());
    }
}
