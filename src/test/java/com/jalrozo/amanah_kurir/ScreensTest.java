/*
 * Parameterized Robolectric test run once for each bottom-bar screen. Each row gives the screen's
 * page name, nav id and WebView id, its base URL, URLs that must load in place, URLs that must be
 * blocked, and whether logout links are cancelled. Each test calls open() to start MainActivity
 * and navigate to the screen. It then drives that screen's WebViewClient and checks the loaded
 * URL, the preferences and the started intents.
 */
package com.jalrozo.amanah_kurir;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** The five bottom-bar screens, each with the base URL, host rule and logout handling of its own file. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    private static final String HUB = "https://app.courierhub.example/courier/";
    private static final String JALROZO = "https://app.jalrozo.com/kurir_amanah/";
    /**
     * Own-host lists mix the parent domain, case changes and other schemes; in JALROZO_OTHER an
     * upper-case host and a URL that only contains the domain in its path or query are blocked.
     */
    private static final String[] HUB_OWN = {"https://courierhub.example/a", "http://A.CourierHub.example/a"};
    private static final String[] HUB_OTHER = {"https://xcourierhub.example/a", "ftp://app.courierhub.example/a",
            "intent:courierhub.example"};
    private static final String[] JALROZO_OWN = {"https://app.jalrozo.com/a", "ftp://jalrozo.com/a"};
    private static final String[] JALROZO_OTHER = {"https://example.org/a", "https://APP.JALROZO.COM/a",
            "https://xjalrozo.com/a", "intent:jalrozo.com", "https://example.org/app.jalrozo.com?u=.jalrozo.com"};

    /**
     * {0} names each run after its page.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Only akun has false in the last column: its logout and expired-login links load in
        // place.
        return Arrays.asList(new Object[][]{
                {"home", R.id.navigation_home, R.id.webview_home, HUB, HUB_OWN, HUB_OTHER, true},
                {"orders", R.id.navigation_orders, R.id.webview_orders, JALROZO, JALROZO_OWN, JALROZO_OTHER, true},
                {"setoran", R.id.navigation_setoran, R.id.webview_setoran, "https://app.courier-app.example/kurir_amanah/",
                        new String[]{"https://courier-app.example/a", "ftp://A.Courier-App.example/a"},
                        new String[]{"https://xcourier-app.example/a", "intent:courier-app.example"}, true},
                {"master", R.id.navigation_master, R.id.webview_master, JALROZO, JALROZO_OWN, JALROZO_OTHER, true},
                {"akun", R.id.navigation_akun, R.id.webview_akun, HUB, HUB_OWN, HUB_OTHER, false},
        });
    }

    private final String page;
    private final int navId;
    private final int webViewId;
    private final String base;
    private final String[] own;
    private final String[] other;
    private final boolean logoutCancels;
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private WebViewClient client;

    public ScreensTest(String page, int navId, int webViewId, String base, String[] own, String[] other, boolean logoutCancels) {
        this.page = page;
        this.navId = navId;
        this.webViewId = webViewId;
        this.base = base;
        this.own = own;
        this.other = other;
        this.logoutCancels = logoutCancels;
    }

    /** Starts MainActivity and shows this screen through the activity's own NavHostFragment. */
    private Fragment open(boolean logged) {
        // LOGGED is stored before setup because MainActivity reads it during creation.
        if (logged) {
            Links.prefs().edit().putString("LOGGED", "true").commit();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Intents from start-up are discarded, so any login intent seen afterwards comes from
        // showing this screen.
        Links.clearStarted();
        Navigation.findNavController(controller.get(), R.id.nav_host_fragment).navigate(navId);
        Fragment screen = MainActivityTest.shown(controller.get());
        webView = screen.requireView().findViewById(webViewId);
        client = shadowOf(webView).getWebViewClient();
        return screen;
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void assertLoadedItsPage() {
        // The expected URL is the dot-escaped base, then the page name, then "?" and ten digits;
        // home on HUB gives app.courierhub.example/courier/home? followed by the digits.
        assertTrue(loaded(), loaded().matches(base.replace(".", "\\.") + page + "\\?\\d{10}"));
    }

    @Test
    public void loadsItsPageUntilProgress100() {
        Fragment screen = open(true);
        assertLoadedItsPage();
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertNull(Links.nextStarted());
        Links.assertOverlayUntil100(webView, screen.requireView());
    }

    @Test
    public void loggedOutOpensLoginAndStillBuildsTheView() {
        open(false);
        assertEquals(LoginActivity.class.getName(), Links.nextStarted().getComponent().getClassName());
        assertLoadedItsPage();
    }

    @Test
    public void routesLinksToOtherApps() {
        open(true);
        Links.assertRouting(client, webView, base + "page");
    }

    @Test
    public void loadsOnlyItsOwnHosts() {
        open(true);
        for (String url : own) {
            assertFalse(url, Links.tap(client, webView, url));
        }
        for (String url : other) {
            assertTrue(url, Links.tap(client, webView, url));
        }
        assertNull(Links.nextStarted());
    }

    @Test
    public void storesKotaId() {
        open(true);
        Links.prefs().edit().putBoolean("already_subscribed", true).commit();
        assertFalse(Links.tap(client, webView, base + "kota?kota_id=17"));
        assertEquals("17", Links.prefs().getString("KOTAID", null));
        assertFalse(Links.prefs().getBoolean("already_subscribed", true));
        assertFalse(Links.tap(client, webView, base + "kota_id/17"));
        assertFalse(Links.prefs().contains("KOTAID"));
    }

    @Test
    public void logoutAndExpiredLoginLinks() {
        open(true);
        // Logout always removes LOGGED and opens LoginActivity, and only whether the tap is
        // blocked depends on the row.
        assertEquals(logoutCancels, Links.tap(client, webView, base + "logout"));
        assertFalse(Links.prefs().contains("LOGGED"));
        assertEquals(LoginActivity.class.getName(), Links.nextStarted().getComponent().getClassName());

        Links.prefs().edit().putString("LOGGED", "true").commit();
        // An expired-login link with cancelling rows blocks the load, removes LOGGED and opens
        // login; with akun it loads in place, keeps LOGGED and starts nothing.
        assertEquals(logoutCancels, Links.tap(client, webView, base + "login?uuid=1"));
        assertEquals(logoutCancels, !Links.prefs().contains("LOGGED"));
        assertEquals(logoutCancels, Links.nextStarted() != null);
    }

    @Test
    public void reloginReloadsAndRestartRecreates() {
        open(true);
        MainActivity before = controller.get();
        // Blanking first makes the relogin reload detectable.
        webView.loadUrl("about:blank");
        assertTrue(Links.tap(client, webView, "https://elsewhere.example/relogin"));
        assertLoadedItsPage();
        assertTrue(Links.tap(client, webView, "https://elsewhere.example/restart"));
        // Idling lets the recreation requested by restart finish, after which the controller holds
        // a new activity and the old one is destroyed.
        shadowOf(getMainLooper()).idle();
        assertNotSame(before, controller.get());
        assertTrue(before.isDestroyed());
    }

    @Test
    public void ownDomainLoadErrorShowsTheNotice() {
        open(true);
        // Another host's error and an own-host subframe error leave the page; only a main-frame
        // own-host error, such as own[0] + "/x.js", shows the notice.
        client.onReceivedError(webView, Links.request("https://cdn.example/x.js"), null);
        assertLoadedItsPage();
        client.onReceivedError(webView, Links.request(own[0] + "/x.js", false), null);
        assertLoadedItsPage();
        client.onReceivedError(webView, Links.request(own[0] + "/x.js"), null);
        assertEquals("file:///android_asset/notif.html", loaded());
    }
}
