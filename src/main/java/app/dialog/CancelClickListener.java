package app.dialog;

import android.content.DialogInterface;

import com.jalrozo.amanah_kurir.LoginActivity;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    public static final CancelClickListener INSTANCE = new CancelClickListener();

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int i) {
        int flag = LoginActivity.LoginDialogs.FLAG;
        dialog.cancel();
    }
}
