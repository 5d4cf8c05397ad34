/*
 * Shows the courier site's setoran page in a WebView and decides what happens to each link the
 * page opens. onCreateView reads the LOGGED preference, builds the view, and loads a URL from
 * buildSetoranUrl. It then attaches a chrome client that drives setLoading from page progress, and
 * a view client that routes each link. A link goes either to an external app through an Intent, to
 * an action on the preferences or the login screen, or back to the WebView. The prefs field and
 * the layout views are set in onCreateView, and the callbacks read them later.
 */
package com.jalrozo.amanah_kurir.ui.setoran;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.jalrozo.amanah_kurir.LoginActivity;
import com.jalrozo.amanah_kurir.R;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class SetoranFragment extends Fragment {

    /**
     * Passed as both resource ids to overridePendingTransition; an id of 0 means no enter or exit
     * animation.
     */
    public static final int NO_ANIMATION = 0;
    /**
     * Prefix for every setoran URL; it must end with "/" because buildSetoranUrl appends
     * "setoran?" directly after it.
     */
    public String baseUrl = "https://app.courier-app.example/kurir_amanah/";

    public RelativeLayout loadingContainer;
    public ProgressBar progressBar;
    /**
     * Assigned in onCreateView and read later by the link handler, so it is null until the view
     * has been created.
     */
    public SharedPreferences prefs;

    /**
     * Scans the full installed-application list for an exact package-name match, with no caching,
     * so each link check repeats the scan. The fragment must be attached, because getActivity is
     * dereferenced without a null check.
     */
    public static boolean isPackageInstalled(SetoranFragment fragment, String packageName) {
        PackageManager packageManager = fragment.getActivity().getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);

        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle bundle) {

        prefs = getActivity().getSharedPreferences("com.jalrozo.amanah_kurir",
                Context.MODE_PRIVATE);
        // A missing LOGGED value, the null default, counts as logged out.
        String logged = prefs.getString("LOGGED", null);

        if( logged == null )
        {
            // The login screen is started, but this method still inflates the view and loads the
            // page below, so the fragment stays built behind it.
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            startActivity(loginIntent);
            getActivity().overridePendingTransition(NO_ANIMATION, NO_ANIMATION);
        }

        View root = layoutInflater.inflate(
                R.layout.fragment_setoran, viewGroup, false);

        loadingContainer = root.findViewById(R.id.loading_progress_container);
        progressBar = root.findViewById(R.id.progress_bar);

        final WebView webView = root.findViewById(R.id.webview_setoran);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(buildSetoranUrl());
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(true);
        if(webView.canGoBack()) {
            webView.goBack();
        }
        // Form autofill data is neither saved nor kept from earlier sessions in this WebView.
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Any value below 100 shows the overlay; for example, 40 shows it and 100 hides
                // it.
                setLoading(progress != 100);
                super.onProgressChanged(view, progress);
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String clickedUrl = request.getUrl().toString();
                Intent intent;
                if(clickedUrl.contains("tel:")){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(clickedUrl));
                } else if(clickedUrl.contains("mailto:")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(clickedUrl));
                    // setPackage is only applied when the target app exists; otherwise the Intent
                    // stays unbound and the system picks a handler.
                    if(isPackageInstalled(SetoranFragment.this, "com.google.android.gm"))
                        intent.setPackage("com.google.android.gm");
                } else if(clickedUrl.contains("wa.me")){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(clickedUrl));
                    if(isPackageInstalled(SetoranFragment.this, "com.whatsapp"))
                        intent.setPackage("com.whatsapp");
                } else if(clickedUrl.contains("waze.com")){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(clickedUrl));
                    if(isPackageInstalled(SetoranFragment.this, "com.waze"))
                        intent.setPackage("com.waze");
                } else if(clickedUrl.contains("youtube.com")){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(clickedUrl));
                    // Prefers the video app, then the browser package, and otherwise leaves the
                    // choice to the system.
                    if(isPackageInstalled(SetoranFragment.this, "com.google.android.youtube"))
                        intent.setPackage("com.google.android.youtube");
                    else if(isPackageInstalled(SetoranFragment.this, "com.android.chrome"))
                        intent.setPackage("com.android.chrome");
                } else if(clickedUrl.contains("geo:") || clickedUrl.contains("maps.google")){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(clickedUrl));
                    if(isPackageInstalled(SetoranFragment.this, "com.google.android.apps.maps"))
                        intent.setPackage("com.google.android.apps.maps");
                } else if(clickedUrl.contains("market:") || clickedUrl.contains("play.google")){
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(clickedUrl));
                    if(isPackageInstalled(SetoranFragment.this, "com.android.vending"))
                        intent.setPackage("com.android.vending");
                    else if(isPackageInstalled(SetoranFragment.this, "com.android.chrome"))
                        intent.setPackage("com.android.chrome");
                } else {
                    // These three checks run before the host check, so a URL containing "relogin"
                    // or "restart" acts on any host.
                    if(clickedUrl.contains("relogin")) {
                        webView.getSettings().setLoadWithOverviewMode(true);
                        webView.getSettings().setUseWideViewPort(true);
                        // Loads a new timestamped setoran URL instead of the clicked one;
                        // returning true stops the WebView loading the link itself.
                        webView.loadUrl(buildSetoranUrl());
                        return true;
                    } else if(clickedUrl.contains("restart") ) {
                        getActivity().recreate();
                        return true;
                    } else if(!isAppHost(clickedUrl)) {
                        // links outside the app's own site are swallowed
                        return true;
                    }
                    // Stores the kota_id query value under KOTAID and sets already_subscribed to
                    // false in the same preferences file.
                    if(clickedUrl.contains("kota_id") ) {
                        String kota_id = Uri.parse(clickedUrl).getQueryParameter("kota_id");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("KOTAID", kota_id);
                        editor.apply();
                        editor.putBoolean("already_subscribed", false);
                        editor.apply();
                    } else if( clickedUrl.contains("logout") || clickedUrl.contains("login?uuid") || clickedUrl.contains("relogin") ) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // Writing null removes the LOGGED value, which is the logged-out state
                        // onCreateView checks for.
                        editor.putString("LOGGED", null);
                        editor.apply();
                        Intent launchNextActivity = new Intent(getActivity(), LoginActivity.class);
                        startActivity(launchNextActivity);
                        getActivity().overridePendingTransition(NO_ANIMATION, NO_ANIMATION);
                        return true;
                    }
                    // False hands the URL back to the WebView, which loads it itself; this covers
                    // every in-app link that matched no action.
                    return false;
                }
                // Reached only from the Intent branches above, so intent is always assigned here.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app can open the link, so it is dropped.
                }
                // The WebView never loads an external link itself, whether or not an app opened
                // it.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Uri url = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl();
                } else {
                    url = Uri.parse(String.valueOf(request));
                }
                // A failed page load whose URL contains the app domain replaces the whole page
                // with the bundled notice. A failed subresource, such as an image, does not.
                if(request.isForMainFrame() && url.toString().contains("courier-app.example")) {
                    // Applies the same scaling settings as the main page before the bundled notice
                    // is shown in place of the failed page.
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.loadUrl("file:///android_asset/notif.html");
                }
            }
        });
        return root;
    }

    /**
     * Parses the URL's host, lowercases it, and accepts the domain itself or any subdomain. For
     * example, "Api.Courier-App.example" passes and "xcourier-app.example" fails, because endsWith
     * needs the leading dot. A URL with no host returns false.
     */
    private static boolean isAppHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("courier-app.example") || host.endsWith(".courier-app.example");
    }

    /**
     * Appends epoch seconds straight after "?" with no parameter name. For example, 1234567890123
     * ms becomes "setoran?1234567890". The URL changes every second, so the
     * WebView cache has no stored copy for a new load.
     */
    public final String buildSetoranUrl() {
        // With the default baseUrl, a call at 1234567890123 ms yields baseUrl +
        // "setoran?1234567890".
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("setoran?");
        String time1 = String.valueOf(System.currentTimeMillis() / 1000L);
        String time2 = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        String time3 = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            time3 = String.valueOf(Instant.now().getEpochSecond());
        }
        if(!time1.isEmpty()) {
            url.append(time1);
        } else if(!time2.isEmpty()) {
            url.append(time2);
        } else if(!time3.isEmpty()) {
            url.append(time3);
        } else {
            Random random = new Random();
            int timeStamp = random.nextInt(888888) + 999999;
            url.append(timeStamp);
        }
        return url.toString();
    }

    /**
     * Called from the chrome client for each progress update, so both views must already be found
     * in onCreateView. The overlay container and the progress bar are always shown or hidden
     * together.
     */
    public final void setLoading(boolean isLoading) {
        if(isLoading) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
        if(isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Only defers to the Fragment lifecycle; the WebView is neither paused nor resumed here.
        super.onPause();
    }

    @Override
    public void onStop() {
        // Only defers to the Fragment lifecycle, with no extra cleanup.
        super.onStop();
    }
}
