/*
 * Shows the courier master page of the jalrozo.com web app in a WebView and decides where each
 * link it opens should go. onCreateView opens the shared preferences and starts LoginActivity when
 * no LOGGED value is stored. It then sets up the WebView and loads the address from buildUrl. The
 * WebViewClient sends phone, mail, WhatsApp, Waze, YouTube, map and store links to outside apps
 * and reloads or recreates on relogin and restart links. It stores kota_id or clears the login for
 * matching jalrozo.com links and blocks any other URL. The WebChromeClient drives
 * setLoadingVisible from load progress, and failed jalrozo.com page loads show a bundled notice
 * page.
 */
package com.jalrozo.amanah_kurir.ui.master;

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
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Hosts a WebView on the courier master page. App links are handed to outside apps, and only
 * jalrozo.com pages load inside it.
 */
public class MasterFragment extends Fragment {

    /**
     * Used as both the enter and exit animation for overridePendingTransition. Zero names no
     * animation resource, so the login screen appears without a transition.
     */
    public static final int NO_ANIMATION = 0;
    public RelativeLayout loadingContainer;
    public ProgressBar progressBar;
    /**
     * Root of the web app. buildUrl appends the page name and query directly, so it must end with
     * a slash.
     */
    public String baseUrl = "https://app.jalrozo.com/kurir_amanah/";
    /**
     * Null until onCreateView assigns it. It holds the LOGGED value read at startup and the KOTAID
     * and already_subscribed values written by the link handler.
     */
    public SharedPreferences prefs;

    /**
     * Walks the whole installed-application list and stops at the first exact package-name match.
     * If nothing matches, it returns false. The fragment must be attached, because the package
     * manager is reached through getActivity(). The link handler calls it before pinning an intent
     * to a preferred app.
     */
    public static boolean isPackageInstalled(MasterFragment fragment, String packageId) {
        PackageManager pm = fragment.getActivity().getPackageManager();
        boolean installed = false;
        List<ApplicationInfo> appinfo = pm.getInstalledApplications(0);
        for ( ApplicationInfo i : appinfo ) {
            if ( i.packageName.equals(packageId) ) {
                installed = true;
                break;
            }
        }
        return installed;
    }
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        prefs = getActivity().getSharedPreferences("com.jalrozo.amanah_kurir", Context.MODE_PRIVATE);

        /* HANDLE IF NOT LOGGED - LOGIN FIRST */
        if ( prefs.getString("LOGGED", null) == null ) {
            // A missing LOGGED value means no login has been stored, so the login screen is
            // opened. The view below is still built and returned, so this fragment keeps loading
            // behind LoginActivity.
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().overridePendingTransition(NO_ANIMATION, NO_ANIMATION);
        }
        /* HANDLE IF NOT LOGGED - LOGIN FIRST */

        View root = inflater.inflate(R.layout.fragment_master, container, false);

        // Both views are kept in fields because setLoadingVisible toggles them later from the
        // WebChromeClient callback.
        loadingContainer = root.findViewById(R.id.loading_progress_container);
        progressBar = root.findViewById(R.id.progress_bar);

        // Declared final so the anonymous clients below can reload it on relogin links and after
        // load errors.
        final WebView webView = root.findViewById(R.id.webview_master);
        // The web app gets JavaScript, DOM storage and the database API. Wide viewport with
        // overview mode fits the page width to the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(buildUrl());
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Cached pages are served only while fresh. The per-second query added by buildUrl gives
        // each load a new cache key.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(true);
        webView.canGoBack();
        webView.goBack();
        // Form entries are not remembered, and any already saved are cleared.
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView w, int progress) {
                // Progress runs from 0 to 100, so the loading views stay up for every value below
                // 100. For example, 40 shows them and 100 hides them.
                setLoadingVisible( progress != 100 );
                super.onProgressChanged(w, progress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Returning true keeps the WebView from loading the URL, and false lets it load.
            // Branches are tested in order on plain substrings anywhere in the URL, and the first
            // match wins. For example, a jalrozo.com link whose query holds "wa.me" goes to
            // the WhatsApp branch.
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView w, @NonNull WebResourceRequest request) {
                String theNewUrl = request.getUrl().toString();
                String host = request.getUrl().getHost();
                Intent activityInt;
                // Each outside-app branch builds an ACTION_VIEW intent for the same URL. When the
                // preferred app is installed, setPackage pins it; otherwise Android picks any app
                // that can view it. tel links are never pinned.
                if ( theNewUrl.contains("tel:") ) {
                    activityInt = new Intent(Intent.ACTION_VIEW);
                    activityInt.setData(Uri.parse(theNewUrl));
                } else if ( theNewUrl.contains("mailto:") ) {
                    activityInt = new Intent(Intent.ACTION_VIEW);
                    activityInt.setData(Uri.parse(theNewUrl));
                    if ( isPackageInstalled(MasterFragment.this, "com.google.android.gm") ) activityInt.setPackage("com.google.android.gm");
                } else if ( theNewUrl.contains("wa.me") ) {
                    activityInt = new Intent(Intent.ACTION_VIEW);
                    activityInt.setData(Uri.parse(theNewUrl));
                    if ( isPackageInstalled(MasterFragment.this, "com.whatsapp") ) activityInt.setPackage("com.whatsapp");
                } else if ( theNewUrl.contains("waze.com") ) {
                    activityInt = new Intent(Intent.ACTION_VIEW);
                    activityInt.setData(Uri.parse(theNewUrl));
                    if ( isPackageInstalled(MasterFragment.this, "com.waze") ) activityInt.setPackage("com.waze");
                } else if ( theNewUrl.contains("youtube.com") ) {
                    activityInt = new Intent(Intent.ACTION_VIEW);
                    activityInt.setData(Uri.parse(theNewUrl));
                    // YouTube links fall back to Chrome when the YouTube app is missing, and stay
                    // unpinned when neither is installed.
                    if ( isPackageInstalled(MasterFragment.this, "com.google.android.youtube") ) activityInt.setPackage("com.google.android.youtube");
                    else {
                        if ( isPackageInstalled(MasterFragment.this, "com.android.chrome") ) activityInt.setPackage("com.android.chrome");
                    }
                } else if ( theNewUrl.contains("geo:") || theNewUrl.contains("maps.google") ) {
                    activityInt = new Intent(Intent.ACTION_VIEW);
                    activityInt.setData(Uri.parse(theNewUrl));
                    if ( isPackageInstalled(MasterFragment.this, "com.google.android.apps.maps") ) activityInt.setPackage("com.google.android.apps.maps");
                } else if ( theNewUrl.contains("market:") || theNewUrl.contains("play.google") ) {
                    activityInt = new Intent(Intent.ACTION_VIEW);
                    activityInt.setData(Uri.parse(theNewUrl));
                    // Store links try the Play Store app first, then Chrome, and otherwise stay
                    // unpinned.
                    if ( isPackageInstalled(MasterFragment.this, "com.android.vending") ) activityInt.setPackage("com.android.vending");
                    else {
                        if ( isPackageInstalled(MasterFragment.this, "com.android.chrome") ) activityInt.setPackage("com.android.chrome");
                    }
                } else if ( theNewUrl.contains("relogin") ) {
                    // This is matched before the jalrozo.com branch, so a "relogin" URL
                    // reloads the master page instead of clearing the login.
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.loadUrl(buildUrl());
                    return true;
                } else if ( theNewUrl.contains("restart") ) {
                    // Recreating the activity rebuilds this fragment's view, so onCreateView runs
                    // again, rechecks the login and loads a fresh buildUrl address.
                    getActivity().recreate(); //recreate the activity
                    return true;
                } else if ( host != null && (host.equals("jalrozo.com") || host.endsWith(".jalrozo.com")) ) {
                    if ( theNewUrl.contains("kota_id") ) {
                        // getQueryParameter gives null when kota_id appears only outside the
                        // query, such as in the path. Putting null then removes KOTAID.
                        String kotaid = Uri.parse(theNewUrl).getQueryParameter("kota_id");
                        SharedPreferences.Editor spEdit = prefs.edit();
                        spEdit.putString("KOTAID", kotaid);
                        spEdit.apply();
                        // already_subscribed is reset whenever a kota_id link arrives. The link
                        // itself still loads through the return false after this chain.
                        spEdit.putBoolean("already_subscribed", false);
                        spEdit.apply();
                    } else if ( theNewUrl.contains("logout") || theNewUrl.contains("login?uuid") || theNewUrl.contains("relogin") ) {
                        /* HANDLE IF LOGOUT OR TOKEN NOT VALID - LOGIN FIRST */
                        SharedPreferences.Editor spEdit = prefs.edit();
                        // Putting null removes LOGGED, so the next onCreateView check sends the
                        // user to LoginActivity again. Returning true stops the logout URL from
                        // loading.
                        spEdit.putString("LOGGED", null);
                        spEdit.apply();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(NO_ANIMATION, NO_ANIMATION);
                        return true;
                    } else {
                        return false; //let the WebView load it
                    }

                    /* HANDLE IF LOGOUT OR TOKEN NOT VALID - LOGIN FIRST */

                    return false; //let the WebView load it
                }
                else {
                    return true; //other sites are not loaded
                }
                // Only the outside-app branches reach this point, and each of them assigns
                // activityInt. The relogin, restart, jalrozo.com and blocked cases return earlier.
                try {
                    startActivity(activityInt);
                } catch (ActivityNotFoundException e) {
                    // No installed app can open the link, so it is dropped.
                }
                // True even when no app took the intent, so these links never open inside the
                // WebView.
                return true;
            }
            @Override
            public void onReceivedError( WebView w, WebResourceRequest request, WebResourceError error ) {
                // Only failed page loads on jalrozo.com URLs swap in the bundled notice page.
                // Other failed requests, such as an image, are left as they are.
                final Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? request.getUrl() : Uri.parse(String.valueOf(request));
                if ( request.isForMainFrame() && uri.toString().contains("jalrozo.com") ) {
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
     * Builds baseUrl plus "master?" plus a number that changes every second, such as the current
     * epoch seconds. The first non-empty stamp wins. The random branch appends 999999 to 1888886,
     * because nextInt(888888) yields 0 to 888887.
     */
    public final String buildUrl() {

        String timeStamp1 = String.valueOf(System.currentTimeMillis() / 1000);
        String timeStamp2 = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        String timeStamp3 = "";
        // java.time.Instant needs API 26, so on older devices timeStamp3 stays empty.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            timeStamp3 = String.valueOf(Instant.now().getEpochSecond());
        }

        String full_url = baseUrl + "master?";
        if ( !timeStamp1.isEmpty() ) {
            full_url += timeStamp1;
        } else if ( !timeStamp2.isEmpty() ) {
            full_url += timeStamp2;
        } else if ( !timeStamp3.isEmpty() ) {
            full_url += timeStamp3;
        } else {
            Random rand = new Random();
            int timeRand = rand.nextInt(888888) + 999999;
            full_url += timeRand;
        }
        return full_url;
    }

    /**
     * Shows or hides the overlay container and the progress bar together, and GONE also frees
     * their layout space. onCreateView must have assigned both fields before progress callbacks
     * arrive.
     */
    public final void setLoadingVisible(boolean visible) {
        if (visible)
            loadingContainer.setVisibility(View.VISIBLE);
        else
            loadingContainer.setVisibility(View.GONE);

        if ( visible ) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }
}
