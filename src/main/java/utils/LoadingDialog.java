package utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal progress dialog with a message. It is built from the context given to show, since the
 * screen that owns it creates it before its own onCreate.
 */
public class LoadingDialog {
    private final Context context;
    private ProgressDialog dialog;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public void show(Context context, String message) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
