package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * A spinning wait dialog with a message, and a plain message that closes itself after a delay.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Shows a wait dialog that back does not close.
     */
    public static LoadingDialog show(Context context, String message) {
        return show(context, message, false);
    }

    public static LoadingDialog show(Context context, String message, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    public static void showMessage(Context context, String message, int millis) {
        showMessage(context, message, millis, null);
    }

    /**
     * Shows message for millis, then closes it; listener (may be null) runs once it is closed.
     */
    public static void showMessage(Context context, String message, int millis,
                                   DialogInterface.OnDismissListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).create();
        dialog.setOnDismissListener(listener);
        dialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(dialog::dismiss, millis);
    }
}
