/*
 * Robolectric tests of LoginActivity: each test builds a fresh activity, takes its WebView and the
 * WebViewClient installed on it, then calls the client callbacks directly. The checks read the URL
 * last loaded, the shared preferences and the intents started, with link routing and the progress
 * overlay checked through Links. PORTAL is the prefix that every page the activity loads must
 * start with.
 */
package com.jalrozo.amanah_kurir;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String PORTAL = "https://app.delivery-portal.example/courier/";
    private LoginActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * setup() runs create, start and resume, so by now the client is installed and the first page
     * requested.
     */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview_login);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Reloads and the error notice replace this value, so it always reflects the most recent
     * loadUrl.
     */
    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void loadsTheLoginPageWithTheStoredUuidUntilProgress100() {
        String uuid = Links.prefs().getString("UUID", null);
        // The expected prefix is the stored UUID followed by "&" and then ten digits. Only "?" is
        // escaped; the unescaped dots still match literal dots.
        String page = PORTAL + "login?uuid=" + uuid + "&";
        assertTrue(loaded(), loaded().matches(page.replace("?", "\\?") + "\\d{10}"));
        // The suffix must lie within 60 seconds of the test clock, so it has to be Unix time in
        // seconds rather than milliseconds.
        long seconds = Long.parseLong(loaded().substring(page.length()));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        // A second launch must load the same prefix, so the UUID is reused rather than made again.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(shadowOf((WebView) again.findViewById(R.id.webview_login)).getLastLoadedUrl().startsWith(page));

        Links.assertOverlayUntil100(webView, activity.getWindow().getDecorView());
    }

    @Test
    public void routesLinksToOtherApps() {
        Links.assertRouting(client, webView, PORTAL + "page");
    }

    @Test
    public void reloginReloadsAndRestartOpensMainClosingTheTask() {
        // Loading a blank page first makes the relogin reload visible as a change of the last URL.
        webView.loadUrl("about:blank");
        // The relogin path is honoured on any host: the tap is blocked, the login page reloads and
        // the activity stays open.
        assertTrue(Links.tap(client, webView, "https://elsewhere.example/relogin"));
        assertTrue(loaded().startsWith(PORTAL + "login?uuid="));
        assertFalse(activity.isFinishing());
        // Restart starts MainActivity and finishes this activity.
        assertTrue(Links.tap(client, webView, "https://elsewhere.example/restart"));
        assertEquals(MainActivity.class.getName(), Links.nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyThePortalHostLoads() {
        Links.clearStarted();
        // The parent domain and a mixed-case host load in place, while a lookalike prefix, the
        // domain followed by another suffix, and an intent: URL are blocked; the final null shows
        // that the blocked links start nothing.
        for (String url : new String[]{"https://delivery-portal.example/a", "https://APP.Delivery-Portal.example/a"}) {
            assertFalse(url, Links.tap(client, webView, url));
        }
        for (String url : new String[]{"https://xdelivery-portal.example/a", "https://delivery-portal.example.evil/a",
                "intent:delivery-portal.example"}) {
            assertTrue(url, Links.tap(client, webView, url));
        }
        assertNull(Links.nextStarted());
    }

    @Test
    public void storesKotaIdAndLoginState() {
        // Both flags are seeded so the test can see the kota link clear the subscription flag and
        // logout remove LOGGED.
        Links.prefs().edit().putBoolean("already_subscribed", true).putString("LOGGED", "x").commit();
        assertFalse(Links.tap(client, webView, PORTAL + "kota?kota_id=17"));
        assertEquals("17", Links.prefs().getString("KOTAID", null));
        assertFalse(Links.prefs().getBoolean("already_subscribed", true));
        // A URL that mentions kota_id without a query value removes KOTAID instead of keeping 17.
        assertFalse(Links.tap(client, webView, PORTAL + "kota_id/17"));
        assertFalse(Links.prefs().contains("KOTAID"));

        // Logout loads in place, removes LOGGED and starts nothing.
        assertFalse(Links.tap(client, webView, PORTAL + "logout"));
        assertFalse(Links.prefs().contains("LOGGED"));
        assertNull(Links.nextStarted());
        // The auth link stores the string "true" rather than a boolean and opens MainActivity.
        assertFalse(Links.tap(client, webView, PORTAL + "auth?login=1"));
        assertEquals("true", Links.prefs().getString("LOGGED", null));
        assertEquals(MainActivity.class.getName(), Links.nextStarted().getComponent().getClassName());
    }

    /**
     * The null handler and error are enough to show the dialog; every call shows a new one, and
     * getLatestDialog returns the newest.
     */
    private AlertDialog sslDialog() {
        client.onReceivedSslError(webView, null, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void sslErrorOffersTheWebViewUpdate() {
        AlertDialog dialog = sslDialog();
        assertEquals("Peringatan!", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Update : WebView Sistem Android", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        String store = "https://play.google.com/store/apps/details?id=com.google.android.webview";
        // The three rounds go from nothing installed (unpinned) to the browser to the store
        // package, and because installs accumulate, the store wins over the browser in the last
        // round.
        String[] installs = {null, "com.android.chrome", "com.android.vending"};
        for (String app : installs) {
            if (app != null) {
                Links.install(app);
            }
            sslDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs the work the click posts before the started intent is read.
            shadowOf(getMainLooper()).idle();
            Intent intent = Links.nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(store, intent.getDataString());
            assertEquals(app, intent.getPackage());
        }

        // The one-element array lets the lambda record the call; the negative button must cancel
        // the dialog, not only dismiss it, and start nothing.
        boolean[] cancelled = {false};
        dialog = sslDialog();
        dialog.setOnCancelListener(d -> cancelled[0] = true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(cancelled[0]);
        assertFalse(dialog.isShowing());
        assertNull(Links.nextStarted());
    }

    @Test
    public void portalLoadErrorShowsTheBundledNotice() throws Exception {
        // Errors on another host, and on a portal subframe, leave the page as it was; only a
        // main-frame portal error loads the bundled notice.
        client.onReceivedError(webView, Links.request("https://cdn.example/x.js"), null);
        assertTrue(loaded().startsWith(PORTAL));
        client.onReceivedError(webView, Links.request(PORTAL + "x.js", false), null);
        assertTrue(loaded().startsWith(PORTAL));
        client.onReceivedError(webView, Links.request(PORTAL + "home"), null);
        assertEquals("file:///android_asset/notif.html", loaded());
        String notice = new String(activity.getAssets().open("notif.html").readAllBytes(), StandardCharsets.UTF_8);
        // The notice has to contain the relogin link handled in the test above.
        assertTrue(notice.contains("relogin"));
    }
}
