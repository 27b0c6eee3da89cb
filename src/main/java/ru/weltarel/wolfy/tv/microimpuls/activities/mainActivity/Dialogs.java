/*
 * Keeps at most one dialog per screen in a single field, and every dialog goes through show().
 * Message dialogs are non-cancelable and have a single OK button whose listener may be null. The
 * wait dialog also ignores back, so callers must end it with dismissDialog.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.annotation.StringRes;

import ru.weltarel.wolfy.tv.microimpuls.R;

/**
 * The dialogs of a screen. Only one is shown at a time: showing one dismisses the last.
 */
public class Dialogs {
    private final Activity activity;
    /**
     * The dialog currently owned; it is replaced by each show and cleared by dismissDialog.
     */
    private Dialog dialog;

    public Dialogs(Activity activity) {
        this.activity = activity;
    }

    private void show(Dialog next) {
        // The previous dialog is dismissed before the new one is stored.
        dismissDialog();
        dialog = next;
        // While the activity is finishing, the dialog is stored but not shown.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public void showWaitDialog(@StringRes int messageId) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(messageId));
        // The wait dialog cannot be cancelled by the user.
        progressDialog.setCancelable(false);
        show(progressDialog);
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a second dismissDialog call do nothing.
            dialog = null;
        }
    }

    public void showConnectionErrorDialog(DialogInterface.OnClickListener onClickListener) {
        // Without a message, the generic connection-establishing error text is used.
        showConnectionErrorDialog(onClickListener, activity.getString(R.string.connectionEstablishingError));
    }

    public void showConnectionErrorDialog(DialogInterface.OnClickListener onClickListener, String message) {
        showMessageDialog(activity.getString(R.string.alert), message, onClickListener);
    }

    public void showMessageDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        show(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, onClickListener)
                .create());
    }

    /**
     * A null listener means OK only closes the dialog.
     */
    public void displayImpulsTvFirstRunAlert() {
        showMessageDialog(activity.getString(R.string.alert),
                activity.getString(R.string.registrationThisAccountAllowedForSTB), null);
    }
}
