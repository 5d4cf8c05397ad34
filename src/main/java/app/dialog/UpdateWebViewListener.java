/*
 * Handles the positive button of the SSL warning dialog that LoginActivity shows. It opens the
 * store listing of the com.google.android.webview package through a VIEW intent. The intent is
 * pinned to com.android.vending when that package is installed, else to com.android.chrome. With
 * neither, the system picks any app that handles the https link.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalrozo.amanah_kurir.LoginActivity;

public final class UpdateWebViewListener implements DialogInterface.OnClickListener {
    public final LoginActivity.LoginDialogs parent;

    public UpdateWebViewListener(LoginActivity.LoginDialogs parent) {
        this.parent = parent;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        LoginActivity loginActivity = parent.activity;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
        // Package checks go through the outer LoginActivity held by the client, since this
        // listener has no context of its own.
        if (loginActivity.isPackageInstalled("com.android.vending")) {
            intent.setPackage("com.android.vending");
        } else if (loginActivity.isPackageInstalled("com.android.chrome")) {
            intent.setPackage("com.android.chrome");
        }
        loginActivity.startActivity(intent);
    }
}
