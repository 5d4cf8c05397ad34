/*
 * Shows the courier home page in a WebView and routes the links it opens. onCreateView opens
 * LoginActivity when the LOGGED preference is missing, then inflates fragment_home, loads the
 * timestamped URL from buildUrl and sets up two clients. The chrome client toggles the loading
 * overlay through setLoadingVisible. The view client sends known external links to other apps,
 * reloads the page, recreates the activity, or lets app-domain pages load after updating the
 * shared prefs.
 */
package com.jalrozo.amanah_kurir.ui.home;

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

public class HomeFragment extends Fragment {

    /**
     * Base of the home URL; buildUrl adds "home?" and the current time in seconds.
     */
    public String baseUrl = "https://app.courierhub.example/courier/";
    /**
     * Filled in from the inflated layout in onCreateView and read by setLoadingVisible, which does
     * not check for null.
     */
    public RelativeLayout loadingContainer;
    public ProgressBar progressBar;
    /**
     * Resource value 0 given to overridePendingTransition for both directions, which disables the
     * transition animation.
     */
    public static final int NO_ANIMATION=0;

    /**
     * Returns true only if some installed application's package name equals the argument exactly,
     * scanning the whole list from the attached activity's PackageManager. Branches that try two
     * packages can scan the list twice.
     */
    public static boolean isAppInstalled(HomeFragment fragment, String packageName) {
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
     * True only for an http or https URI whose lowercased host equals the app's domain or ends
     * with a dot followed by it. A URI with no scheme or no host, such as geo: or mailto:, returns
     * false.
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
     * App-private preferences shared between onCreateView and the link handler; keys used are
     * LOGGED, KOTAID and already_subscribed.
     */
    public SharedPreferences prefs;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences("com.jalrozo.amanah_kurir", Context.MODE_PRIVATE);

        String logged = prefs.getString("LOGGED", null);

        // With no stored login, LoginActivity is started without animation, but view setup
        // continues and the home page still loads underneath.
        if(logged == null){
            Intent it = new Intent(getActivity(),LoginActivity.class);
            startActivity(it);
            getActivity().overridePendingTransition(NO_ANIMATION, NO_ANIMATION);
        }

        View root = inflater.inflate(R.layout.fragment_home, container, false);

        loadingContainer = root.findViewById(R.id.loading_progress_container);
        progressBar = root.findViewById(R.id.progress_bar);

        final WebView webView = root.findViewById(R.id.webview_home);
        webView.getSettings().setJavaScriptEnabled(true);

        // Loads before the remaining WebView settings are applied.
        webView.loadUrl(buildUrl());

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Cached copies are served only while fresh. The seconds appended by buildUrl make each
        // start request a URL not yet cached.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.getSettings().setAppCacheEnabled(true);
        webView.canGoBack();
        webView.goBack();

        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        // The overlay stays visible for every progress value under 100 and is hidden exactly at
        // 100.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The progress meter will automatically disappear when we reach 100%
                setLoadingVisible(newProgress != 100);

                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Conditions are tested in order on substrings anywhere in the URL, and the first
            // match decides. True means the WebView skips the URL; false lets it load. Only the
            // external-app branches reach the startActivity at the end; all others return inside
            // the chain. For example, a "tel:" link builds a view intent and leaves the page where
            // it is.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                Intent it = null;

                if (url.contains("tel:")) {
                    it = new Intent(Intent.ACTION_VIEW);
                    // Each external branch opens the link with ACTION_VIEW and pins the intent to
                    // the preferred package only when it is installed; otherwise the system
                    // resolves a handler.
                    it.setData(android.net.Uri.parse(url));
                } else if (url.contains("mailto:")) {
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    //cek dulu apakah ada GMAIL apps
                    if(isAppInstalled(HomeFragment.this, "com.google.android.gm")){
                        it.setPackage("com.google.android.gm");
                    }
                    //kalo ga ada ya belakangan

                } else if (url.contains("wa.me")) {
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    //cek dulu apakah ada WA apps
                    if(isAppInstalled(HomeFragment.this, "com.whatsapp")){
                        it.setPackage("com.whatsapp");
                    }
                    //kalo ga ada ya belakangan
                } else if(url.contains("waze.com")){
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    if(isAppInstalled(HomeFragment.this, "com.waze")){
                        it.setPackage("com.waze");
                    }
                } else if(url.contains("youtube.com")){
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    // Falls back to a second package, and leaves the intent unpinned when neither
                    // is present.
                    if(isAppInstalled(HomeFragment.this, "com.google.android.youtube")){
                        it.setPackage("com.google.android.youtube");
                    } else if(isAppInstalled(HomeFragment.this, "com.android.chrome")){
                        it.setPackage("com.android.chrome");
                    }
                } else if(url.contains("geo:") || url.contains("maps.google")){
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    if(isAppInstalled(HomeFragment.this, "com.google.android.apps.maps")){
                        it.setPackage("com.google.android.apps.maps");
                    }
                } else if(url.contains("market:") || url.contains("play.google")){
                    it = new Intent(Intent.ACTION_VIEW);
                    it.setData(android.net.Uri.parse(url));

                    if(isAppInstalled(HomeFragment.this, "com.android.vending")){
                        it.setPackage("com.android.vending");
                    } else if(isAppInstalled(HomeFragment.this, "com.android.chrome")){
                        it.setPackage("com.android.chrome");
                    }
                } else if(url.contains("relogin")){

                    // Instead of following the relogin link, the home page is reloaded with a
                    // newly timestamped URL.
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.loadUrl(buildUrl());

                    return true;
                } else if(url.contains("restart")){
                    // Recreating the activity rebuilds the fragment, so onCreateView runs again
                    // with its login check.
                    getActivity().recreate();
                    return true;
                } else if(isCourierHubUrl(request.getUrl())){
                    // Saves the query value as KOTAID and sets already_subscribed to false, then
                    // reaches the return false below so the page still loads. A URL that contains
                    // the text without that query parameter stores null.
                    if(url.contains("kota_id")){
                        Uri uri = Uri.parse(url);
                        String value = uri.getQueryParameter("kota_id");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("KOTAID", value); //write to shared preferences
                        editor.apply();

                        editor.putBoolean("already_subscribed", false);
                        editor.apply();
                    } else if(url.contains("logout") || url.contains("login?uuid") || url.contains("relogin")) {

                        // Clears LOGGED, opens LoginActivity and returns true, so unlike the other
                        // app-domain URLs this one is not loaded.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("LOGGED", null);
                        editor.apply();

                        Intent it2 = new Intent(getActivity(),LoginActivity.class);
                        startActivity(it2);
                        getActivity().overridePendingTransition(NO_ANIMATION, NO_ANIMATION);

                        return true;
                    }
                    return false;
                } else {
                    // URLs outside the app's domain that match no keyword are silently blocked.
                    return true;
                }

                try {
                    // The intent here always comes from one of the external branches, so it is
                    // non-null.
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
                    // From API 21 the failing URL is taken straight from the request.
                    uri = request.getUrl();
                } else {
                    uri = Uri.parse(String.valueOf(request));
                }
                String failedUrl = uri.toString();
                // Only failed page loads on the app's own domain are replaced by the bundled
                // notice page, not a failed image or script.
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
     * Returns baseUrl + "home?" + the current Unix time in seconds. For example, with
     * currentTimeMillis at 12,999 the result ends in "home?12", so the URL changes once per
     * second.
     */
    public final String buildUrl() {
        StringBuilder url = new StringBuilder(baseUrl);

        url.append("home?");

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
            // nextInt(888888) yields 0 to 888887, and adding 999999 gives a value from 999999 to
            // 1888886.
            int timeRand = r.nextInt(888888) + 999999;
            url.append(timeRand);
        }

        return url.toString();
    }

    /**
     * Toggles the loading container and the progress bar as a pair; hidden views use GONE so the
     * WebView takes their space.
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
