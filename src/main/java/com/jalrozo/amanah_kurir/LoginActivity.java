/*
 * Shows the courier portal's login page in a WebView and reacts to the URLs that page navigates
 * to. onCreate builds the login URL, which also creates and stores a device UUID. It then installs
 * a progress listener that toggles the loading views, and a LoginDialogs client. That client hands
 * special links to other apps, drops hosts outside the portal domain, and records the city choice,
 * login and logout in the preferences that MainActivity reads on start. SSL errors open an update
 * dialog, and failed portal page loads are replaced by a bundled notice page.
 */
package com.jalrozo.amanah_kurir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import app.dialog.CancelClickListener;
import app.dialog.UpdateWebViewListener;

import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends Activity {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Assigned in buildLoginUrl, which onCreate calls before the WebView can navigate, so
     * LoginDialogs can rely on it when it writes KOTAID and LOGGED.
     */
    public SharedPreferences prefs;
    /**
     * Prefix for every login URL; buildLoginUrl appends "login?uuid=..." directly, so the trailing
     * slash is needed.
     */
    public String baseUrl = "https://app.delivery-portal.example/courier/";
    public RelativeLayout loadingContainer;
    public ProgressBar progressBar;

    /**
     * Returns baseUrl + "login?uuid=" + stored UUID + "&" + current Unix time in seconds. For
     * example, at 1700000000123 ms the URL ends in "&1700000000". It is called on the first load
     * and again for relogin links, so each build carries a new time value.
     */
    public final String buildLoginUrl() {
    StringBuilder builder = new StringBuilder();
    builder.append(baseUrl).append("login?uuid=");

    // Same file and UUID key as MainActivity, so both screens share one device id; whichever runs
    // first with no id stores a new one.
    prefs = getSharedPreferences("com.jalrozo.amanah_kurir", Context.MODE_PRIVATE);
    String uuid = prefs.getString("UUID", null);

    if (uuid == null) {
        uuid = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UUID", uuid);
        // apply writes to disk in the background, but the in-memory preferences hold the new value
        // at once, so later reads in this process get the same UUID.
        editor.apply();
    }

    builder.append(uuid).append("&");

    // Integer division drops the milliseconds, giving whole seconds, the same value as the two
    // alternatives below.
    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
    String unixTimestamp2Str = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    String instantTimestamp;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        instantTimestamp = String.valueOf(Instant.now().getEpochSecond());
    } else {
        instantTimestamp = "";
    }

    // Fall back to the other timestamps, then to a random number
    if (timestamp.isEmpty()) {
        if (!unixTimestamp2Str.isEmpty()) {
            timestamp = unixTimestamp2Str;
        } else if (!instantTimestamp.isEmpty()) {
            timestamp = instantTimestamp;
        } else {
            // nextInt(888888) returns 0 to 888887, so this fallback lies between 999999 and
            // 1888886.
            timestamp = String.valueOf(new Random().nextInt(888888) + 999999);
        }
    }

    builder.append(timestamp);
    return builder.toString();
    }

    /**
     * Overlay and spinner always change together; GONE also removes their space from the layout,
     * unlike INVISIBLE.
     */
    public final void setLoadingVisible(boolean isVisible) {
        if (isVisible) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
        if (isVisible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Scans every application the package manager returns with no flags, comparing package names
     * exactly. Under the platform's package visibility rules only packages visible to this app can
     * match. Callers use the result to decide which app an intent is pinned to.
     */
    @SuppressLint("QueryPermissionsNeeded")
    public final boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(0);
        for (ApplicationInfo app : applications) {
            if (app.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loadingContainer = findViewById(R.id.loading_progress_container);
        progressBar = findViewById(R.id.progress_bar);
        
        WebView webView = findViewById(R.id.webview_login);
        webView.getSettings().setJavaScriptEnabled(true);
        
        // Building the URL here also sets prefs for the client's handlers.
        webView.loadUrl(buildLoginUrl());
        
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Cached resources are used only while fresh; expired ones are fetched again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(true);
        webView.canGoBack();
        webView.goBack();
        // Form data is neither saved from now on nor kept from earlier sessions.
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs 0 to 100, so the loading views stay up until the page reports
                // complete.
                setLoadingVisible(newProgress != 100);
                super.onProgressChanged(view, newProgress);
            }
        });
        
        // The client keeps this WebView so it can reload the login URL or the notice page itself.
        webView.setWebViewClient(new LoginDialogs(webView));
    }

    // Routes links of the login page to other apps and shows the WebView update dialog on SSL errors
    public class LoginDialogs extends WebViewClient {
            public static final int FLAG = 0;

            /**
             * Outer activity, read by UpdateWebViewListener to check installed packages and start
             * its intent.
             */
            public final LoginActivity activity = LoginActivity.this;
            private final WebView webView;

            LoginDialogs(WebView webView) {
                this.webView = webView;
            }

            /**
             * Matches the bare portal domain or any subdomain, ignoring case. For example,
             * "Api.Delivery-Portal.example" passes, "delivery-portal.example.org" fails, and a URI
             * without a host, such as a tel: link, returns false.
             */
            private boolean isPortalHost(Uri uri) {
                String host = uri.getHost();
                if (host == null) {
                    return false;
                }
                host = host.toLowerCase(java.util.Locale.ROOT);
                return host.equals("delivery-portal.example") || host.endsWith(".delivery-portal.example");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String str = url.toString();
                Intent intent;

                // Dialer links get no pinned package; the system chooses the handler.
                if (str.contains("tel:")) {
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(str));
                } else if (str.contains("mailto:")) {
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(str));
                    
                    // Each app branch pins a package only if it is installed; otherwise the intent
                    // is left for any matching app.
                    if (isPackageInstalled("com.google.android.gm")) {
                        intent.setPackage("com.google.android.gm");
                    }
                } else if (str.contains("wa.me")) {
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(str));
                    
                    if (isPackageInstalled("com.whatsapp")) {
                        intent.setPackage("com.whatsapp");
                    }
                } else if (str.contains("waze.com")) {
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(str));
                    
                    if (isPackageInstalled("com.waze")) {
                        intent.setPackage("com.waze");
                    }
                } else if (str.contains("youtube.com")) {
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(str));
                    
                    if (isPackageInstalled("com.google.android.youtube")) {
                        intent.setPackage("com.google.android.youtube");
                    } else {
                        if (isPackageInstalled("com.android.chrome")) {
                            intent.setPackage("com.android.chrome");
                        }
                    }
                } else if (str.contains("geo:") || str.contains("maps.google")) {
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(str));
                    if (isPackageInstalled("com.google.android.apps.maps")) {
                        intent.setPackage("com.google.android.apps.maps");
                    }
                } else if (str.contains("market:") || str.contains("play.google")) {
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(str));
                    
                    if (isPackageInstalled("com.android.vending")) {
                        intent.setPackage("com.android.vending");
                    } else {
                        if (isPackageInstalled("com.android.chrome")) {
                            intent.setPackage("com.android.chrome");
                        }
                    }
                } else {
                    // relogin and restart are tested before the host filter, so they act on links
                    // to any host.
                    if (str.contains("relogin")) {
                        webView.getSettings().setLoadWithOverviewMode(true);
                        webView.getSettings().setUseWideViewPort(true);
                        // Loads a freshly built login URL, with a new time value, in place of the
                        // tapped link.
                        webView.loadUrl(buildLoginUrl());
                        return true;
                    } 

                    if (str.contains("restart")) {
                        Intent intentMain = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intentMain);
                        // finishAffinity closes this activity and those below it in the task, so
                        // MainActivity starts alone and reads LOGGED anew.
                        finishAffinity();
                        return true;
                    } 
                    
                    // Any link whose host is outside the portal domain is dropped here, since true
                    // means the WebView never loads it.
                    if (!isPortalHost(url)) {
                        return true;
                    }

                    if (str.contains("kota_id")) {
                        String kotaId = url.getQueryParameter("kota_id");
                        
                        // Stores the kota_id query value and resets already_subscribed.
                        // getQueryParameter gives null when "kota_id" appears only outside the
                        // query, and putting null removes the key. The same editor is applied
                        // twice, and the second apply saves the boolean.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("KOTAID", kotaId);
                        editor.apply();
                        editor.putBoolean("already_subscribed", false);
                        editor.apply();

                        return false;
                    } 

                    if (str.contains("logout")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // Putting null removes LOGGED, which MainActivity treats as logged out on
                        // its next start.
                        editor.putString("LOGGED", null);
                        editor.apply();

                        return false;
                    } 

                    // Sets LOGGED to "true" and opens MainActivity. Returning false still lets the
                    // WebView load the page, and this activity stays in the back stack.
                    if (str.contains("login=1")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("LOGGED", "true");
                        editor.apply();

                        Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intentMain);
                    }

                    return false;
                }

                // Only the branches above that build an intent reach here.
                try {
                    // Only the intent built by one of the app branches reaches this point, with no
                    // extra flags.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app can open the link, so it is dropped.
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Offers a WebView update in Indonesian text.
                AlertDialog loginDialog = new AlertDialog.Builder(LoginActivity.this).create();
                // A new dialog is created and shown on each SSL error; OK goes to
                // UpdateWebViewListener and "Tidak" cancels the dialog.
                loginDialog.setTitle("Peringatan!");
                loginDialog.setMessage("Update : WebView Sistem Android");
                loginDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new UpdateWebViewListener(this));
                loginDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Tidak", CancelClickListener.INSTANCE);
                loginDialog.show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Uri url = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? request.getUrl() : Uri.parse(String.valueOf(request));
                
                // The bundled notice page replaces the view only for page loads whose URL contains
                // the portal domain anywhere in it. Other failed loads, such as an image, are left as
                // they are.
                if (request.isForMainFrame() && url.toString().contains("delivery-portal.example")) {
                    // Uses the same overview and wide-viewport settings as onCreate before loading
                    // the local notice page.
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.loadUrl("file:///android_asset/notif.html");
                }
            }
    }
}
