/*
 * Helpers shared by the activity and screen tests: they read the app's private preferences, drain
 * and inspect the activity intents Robolectric recorded as started, register fake installed
 * packages and feed synthetic link requests to a WebViewClient. assertRouting combines tap,
 * install and assertOpens to check where each kind of link is sent in three stages: with no target
 * apps installed, with only a browser, and with every target package. Installed packages
 * accumulate across those stages, and each stage reads intents from a queue that assertRouting
 * drains first. assertOverlayUntil100 drives the WebChromeClient progress callback on both sides
 * of completion.
 */
package com.jalrozo.amanah_kurir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Map;

/** Test helper: taps links in a WebViewClient and reads what the app did. */
final class Links {
    /**
     * The file name equals the package name, so tests read and seed the same store the app code
     * uses.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.jalrozo.amanah_kurir", Context.MODE_PRIVATE);
    }

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Each call removes the oldest recorded intent and returns it, or null when none remain, so an
     * intent can be read only once.
     */
    static Intent nextStarted() {
        return app().getNextStartedActivity();
    }

    /**
     * The empty loop body is deliberate: it discards intents until the queue reports null, so
     * later reads see only activities started after this point.
     */
    static void clearStarted() {
        while (nextStarted() != null) { }
    }

    /**
     * Only package and application info are registered, with no activities, so the package merely
     * appears installed; installs last for the rest of the test.
     */
    static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /**
     * True means the client kept the WebView from loading the URL itself; false means the page
     * loads in place.
     */
    static boolean tap(WebViewClient client, WebView view, String url) {
        return client.shouldOverrideUrlLoading(view, request(url));
    }

    static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * Only the URL and the main-frame flag vary; every request reports no redirect, a user
     * gesture, GET and no headers, and the URL is parsed again on each getUrl call.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The loading overlay and its spinner stay up until the page reports 100. */
    static void assertOverlayUntil100(WebView webView, View root) {
        // Lookups go through the given root, so the same check works on an activity decor view and
        // on a fragment view.
        View overlay = root.findViewById(R.id.loading_progress_container);
        View spinner = root.findViewById(R.id.progress_bar);
        // 99 is the last value below completion, so the overlay must still be up here.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 99);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
    }

    /** The link branches in order (first match wins) and the app each intent is pinned to. */
    static void assertRouting(WebViewClient client, WebView view, String ownUrl) {
        // Clears intents started during setup, such as a login redirect, so they are not read as
        // link results.
        clearStarted();
        // Each case pairs a URL with its expected package, where null means the intent is not
        // pinned; with nothing installed all seven kinds still open as plain views.
        String[][] bare = {{"tel:0812", null}, {"mailto:a@b.example", null}, {"https://wa.me/62", null},
                {"https://waze.com/ul", null}, {"https://m.youtube.com/v", null}, {"geo:0,0", null},
                {"market://details?id=x", null}};
        assertOpens(client, view, bare);
        // With only the browser installed, the two web links that would otherwise go to dedicated
        // apps are pinned to it.
        install("com.android.chrome");
        assertOpens(client, view, new String[][]{{"https://youtube.com/v", "com.android.chrome"},
                {"https://play.google.com/store", "com.android.chrome"}});
        // A link that no installed app can open is dropped: the browser takes no market: link.
        app().checkActivities(true);
        assertTrue(tap(client, view, "market://details?id=x"));
        app().checkActivities(false);
        // Once every target is installed, each link is pinned to its own package, and the URLs
        // probe the first-match order: a mailto containing wa.me stays with mailto, an own-site
        // URL with a share parameter and restart goes to the messaging package, and a video link
        // containing play.google is not sent to the store.
        install("com.google.android.gm", "com.whatsapp", "com.waze", "com.google.android.youtube",
                "com.google.android.apps.maps", "com.android.vending");
        assertOpens(client, view, new String[][]{{"tel:0812", null},
                {"mailto:a@b.example?body=wa.me", "com.google.android.gm"},
                {ownUrl + "?share=wa.me/1&restart", "com.whatsapp"}, {"https://waze.com/ul", "com.waze"},
                {"https://youtube.com/v?play.google", "com.google.android.youtube"},
                {"https://maps.google.com/?q=1", "com.google.android.apps.maps"},
                {"market://details?id=x", "com.android.vending"}});
    }

    /**
     * For each case the tap must return true and start exactly one ACTION_VIEW intent carrying the
     * URL unchanged; if nothing was started the null intent fails on getAction, and the URL is the
     * failure message.
     */
    private static void assertOpens(WebViewClient client, WebView view, String[][] cases) {
        for (String[] c : cases) {
            assertTrue(c[0], tap(client, view, c[0]));
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(c[0], intent.getDataString());
            assertEquals(c[0], c[1], intent.getPackage());
        }
    }
}
