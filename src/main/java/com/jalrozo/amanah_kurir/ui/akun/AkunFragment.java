/*
 * Shows the courier account page in a WebView and routes the links it opens. onCreateView checks
 * the stored LOGGED preference and opens LoginActivity when it is missing, then inflates the
 * layout, loads the URL from buildUrl and sets up two clients. The chrome client drives
 * setLoadingVisible from load progress. The view client decides for each link whether to hand it
 * to another app, reload the page, recreate the activity, let the WebView load it, or drop it. The
 * prefs field is assigned in onCreateView and shared with that link handler, which writes the
 * chosen city and the login state back to it.
 */
package com.jalrozo.amanah_kurir.ui.akun;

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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalrozo.amanah_kurir.LoginActivity;
import com.jalrozo.amanah_kurir.R;

import java.time.Instant;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AkunFragment extends Fragment {

    /**
     * Root of every page URL; buildUrl appends the page path and a seconds timestamp to it.
     */
    public String baseUrl = "https://app.courierhub.example/courier/";
    /**
     * Assigned from the inflated layout in onCreateView; setLoadingVisible reads this and
     * progressBar without a null check, so it must only run after the view exists.
     */
    public RelativeLayout loadingContainer;
    public ProgressBar progressBar;
    /**
     * Passed as both the enter and exit resource to overridePendingTransition, where 0 means no
     * animation.
     */
    public static final int NO_ANIMATION=0;

    /**
     * Scans the full list of installed applications from the activity's PackageManager and stops
     * at the first exact package-name match. The fragment must be attached, because the manager is
     * reached through getActivity(). Each call rescans, so a branch that tries two packages may
     * scan twice.
     */
    public static boolean isAppInstalled(AkunFragment fragment, String packageName) {
        PackageManager packageManager = fragment.getActivity().getPackageManager();
        boolean installed = false;
        for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            if(app.packageName.equals(packageName)) {
                installed = true;
                break;
            }
        }
        return installed;
    }

    /**
     * Accepts only http or https URIs whose host is the app's domain or a subdomain of it,
     * compared case-insensitively. A URI without a scheme or host, such as tel:, yields false. The
     * leading dot in the suffix test means a host that only ends in the same letters, with no dot
     * before them, does not match.
     */
    private static boolean isCourierHubUrl(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        host = host.toLowerCase(Locale.ROOT);
        return (scheme.equals("https") || scheme.equals("http"))
                && (host.equals("courierhub.example") || host.endsWith(".courierhub.example"));
    }

    /**
     * Private app preferences that hold LOGGED, KOTAID and already_subscribed, read here and
     * written by the link handler.
     */
    public SharedPreferences prefs;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences("com.jalrozo.amanah_kurir", Context.MODE_PRIVATE);

        String logged = prefs.getString("LOGGED", null);

        // A missing LOGGED value starts LoginActivity on top without animation; the fragment still
        // builds its view, so the page loads behind the login screen.
        if(logged == null){
            Intent it = new Intent(getActivity(),LoginActivity.class);
            startActivity(it);

            getActivity().overridePendingTransition(NO_ANIMATION, NO_ANIMATION);
        }
        View root = inflater.inflate(R.layout.fragment_akun, container, false);

        loadingContainer = root.findViewById(R.id.loading_progress_container);
        progressBar = root.findViewById(R.id.progress_bar);

        final WebView webView = root.findViewById(R.id.webview_akun);
        webView.getSettings().setJavaScriptEnabled(true);

        // The first load is requested before the settings below are applied.
        webView.loadUrl(buildUrl());

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A cached copy is used only while fresh. The timestamp from buildUrl gives each start a
        // new URL, so the page is not served from an old entry.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.getSettings().setAppCacheEnabled(true);
        webView.canGoBack();
        webView.goBack();

        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        // Progress below 100 shows the overlay and 100 hides it, so the overlay appears again
        // whenever a new load starts reporting progress.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The progress meter will automatically disappear when we reach 100%
                setLoadingVisible(newProgress != 100);

                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // The checks run top to bottom on substrings anywhere in the URL, and the first match
            // wins. Returning true keeps the WebView from loading the URL; false lets it load. The
            // external-app branches only build an intent and fall through to startActivity after
            // the chain; every other branch returns directly. For example, an app-domain URL with
            // kota_id=5 matches no earlier keyword, so "5" is stored as KOTAID and the page loads.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                Intent it = null;

                if (url.contains("tel:")) {
                    it = new Intent(Intent.ACTION_VIEW);
                    // Each external branch opens the link with ACTION_VIEW; when the preferred
                    // package is installed the intent is pinned to it, otherwise the system
                    // chooses a handler.
                    it.setData(android.net.Uri.parse(url));
                } else if (url.contains("mailto:")) {
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    //cek dulu apakah ada GMAIL apps
                    if(isAppInstalled(AkunFragment.this, "com.google.android.gm")){
                        it.setPackage("com.google.android.gm");
                    }
                    //kalo ga ada ya belakangan

                } else if (url.contains("wa.me")) {
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    //cek dulu apakah ada WA apps
                    if(isAppInstalled(AkunFragment.this, "com.whatsapp")){
                        it.setPackage("com.whatsapp");
                    }
                    //kalo ga ada ya belakangan
                } else if(url.contains("waze.com")){
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    if(isAppInstalled(AkunFragment.this, "com.waze")){
                        it.setPackage("com.waze");
                    }
                } else if(url.contains("youtube.com")){
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    // Tries a first package, then a second, and leaves the intent unpinned if
                    // neither is installed.
                    if(isAppInstalled(AkunFragment.this, "com.google.android.youtube")){
                        it.setPackage("com.google.android.youtube");
                    } else if(isAppInstalled(AkunFragment.this, "com.android.chrome")){
                        it.setPackage("com.android.chrome");
                    }
                } else if(url.contains("geo:") || url.contains("maps.google")){
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    if(isAppInstalled(AkunFragment.this, "com.google.android.apps.maps")){
                        it.setPackage("com.google.android.apps.maps");
                    }
                } else if(url.contains("market:") || url.contains("play.google")){
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    if(isAppInstalled(AkunFragment.this, "com.android.vending")){
                        it.setPackage("com.android.vending");
                    } else if(isAppInstalled(AkunFragment.this, "com.android.chrome")){
                        it.setPackage("com.android.chrome");
                    }
                } else if(url.contains("relogin")){

                    // The relogin target is not followed; the account page is loaded again with a
                    // fresh timestamped URL.
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.loadUrl(buildUrl());

                    return true;
                } else if(url.contains("restart")){
                    // Recreating the activity rebuilds this fragment, which repeats the login
                    // check and the first load.
                    getActivity().recreate();
                    return true;
                } else if(isCourierHubUrl(request.getUrl())){
                    // Stores the query value as KOTAID and resets already_subscribed to false,
                    // then returns false so the link still loads. If the text appears but the
                    // query has no such parameter, getQueryParameter gives null and null is
                    // stored.
                    if(url.contains("kota_id")){
                        Uri uri = Uri.parse(url);
                        String value = uri.getQueryParameter("kota_id");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("KOTAID", value); //write to shared preferences
                        editor.apply();

                        editor.putBoolean("already_subscribed", false);
                        editor.apply();

                        return false;
                    } else if(url.contains("logout")) {

                        // Clears LOGGED and opens LoginActivity, then falls through to the return
                        // false below, so the WebView also loads the logout URL.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("LOGGED", null);
                        editor.apply();

                        Intent it2 = new Intent(getActivity(),LoginActivity.class);
                        startActivity(it2);
                        getActivity().overridePendingTransition(NO_ANIMATION, NO_ANIMATION);

                    }
                    return false;
                } else {
                    // A URL that matches no keyword and is outside the app's domain is neither
                    // loaded nor handed to an app.
                    return true;
                }

                try {
                    // Reached only from the external-app branches, so the intent is non-null here.
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    // No installed app can open the link, so it is dropped.
                }
                return true;

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and later the failed URL is read directly from the request.
                    uri = request.getUrl();
                } else {
                    uri = Uri.parse(String.valueOf(request));
                }
                String failedUrl = uri.toString();
                // Only failed page loads on the app's own domain swap in the bundled notice page;
                // other failed loads, such as an image, are left as they are.
                if (request.isForMainFrame() && failedUrl.contains("courierhub.example")) {
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.loadUrl("file:///android_asset/notif.html");
                }
            }

        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Builds baseUrl + "akun?" + the current Unix time in whole seconds. For example, with
     * currentTimeMillis at 5,500 the result ends in "akun?5". The URL therefore changes once per
     * second.
     */
    public final String buildUrl() {
        StringBuilder url = new StringBuilder(baseUrl);

        url.append("akun?");

        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String time2 = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        String time3 = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            time3 = String.valueOf(Instant.now().getEpochSecond());
        }
        if (!time.isEmpty()) {
            url.append(time);
        } else if (!time2.isEmpty()) {
            url.append(time2);
        } else if (!time3.isEmpty()) {
            url.append(time3);
        } else {
            Random r = new Random();
            // nextInt(888888) gives 0 to 888887, so the appended number lies between 999999 and
            // 1888886.
            int timeRand = r.nextInt(888888) + 999999;
            url.append(timeRand);
        }

        return url.toString();
    }

    /**
     * Shows or hides the loading container and the progress bar together; GONE is used when hiding
     * so they take no layout space.
     */
    public final void setLoadingVisible(boolean visible) {

        if (visible) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }

        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

}
