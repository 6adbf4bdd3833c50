package de.lanbera.airid.howto.egk.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * A class containing methods for creating dialogs.
 * Constructor takes a Context as parameter, which will be used throughout.
 */
public class DialogManager {

    private final Context activity;

    private ProgressDialog progressDialog = null;
    private AlertDialog alertDialog = null;
    private Toast infoToast;

    public DialogManager(Context activity) {
        this.activity = activity;

        // The empty placeholder toast lets updateInfoToast cancel without a null check.
        infoToast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
    }

    /**
     * Creates a progress dialog and shows it.
     *
     * @param title will be set as title for dialog
     * @param message will be set as message for dialog
     */
    public void showProgressDialog(String title, String message) {
        // Dismisses any earlier dialog first, so at most one is tracked and none is left on
        // screen.
        hideProgressDialog();

        progressDialog = new ProgressDialog(activity);

        // Back cannot close it; only hideProgressDialog or hide dismisses it.
        progressDialog.setCancelable(false);

        progressDialog.setTitle(title);
        progressDialog.setMessage(message);

        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();

            // Clearing the field turns repeated hide calls into no-ops.
            progressDialog = null;
        }
    }

    /**
     * Update the info toast to display new message.
     *
     * @param message will be set as message for toast.
     */
    public void updateInfoToast(String message) {
        // Cancelling first makes a new message replace the old one instead of queueing behind it.
        infoToast.cancel();
        infoToast = Toast.makeText(activity, message, Toast.LENGTH_LONG);

        infoToast.show();
    }

    /**
     * Creates an alert dialog and shows it.
     *
     * @param title will be set as title for dialog
     * @param message will be set as message for dialog
     * @param positiveButtonText will be set as positive button text
     * @param positive positive button runnable
     * @param negativeButtonText will be set as negative button text
     */
    public void showAlertDialog(int title, int message, int positiveButtonText, final Runnable positive,
                                int negativeButtonText) {
        // A no-op negative action lets the cancel and negative paths call run() without null
        // checks.
        showAlertDialog(title, message, positiveButtonText, positive, negativeButtonText, new Runnable() {
            @Override
            public void run() {
                // do nothing
            }
        });
    }

    private void showAlertDialog(int title, int message, int positiveButtonText, final Runnable positive,
                                 int negativeButtonText, final Runnable negative) {
        hideAlertDialog();

        alertDialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setTitle(title)

                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissing before the callback runs means a dialog opened by the
                        // callback is not dismissed right afterwards.
                        hideAlertDialog();
                        positive.run();
                    }
                })

                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hideAlertDialog();
                        negative.run();
                    }
                })

                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hideAlertDialog();
                        negative.run();
                    }
                })

                .create();

        alertDialog.show();
    }

    private void hideAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();

            alertDialog = null;
        }
    }

    /**
     * Dismisses both dialogs; the info toast is left running.
     */
    public void hide() {
        hideProgressDialog();
        hideAlertDialog();
    }

}
