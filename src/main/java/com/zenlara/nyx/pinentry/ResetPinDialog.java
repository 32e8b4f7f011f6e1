/*
 * Singleton that builds and shows a yes/no AlertDialog offering a PIN reset. Yes clears the secure
 * store and opens PIN entry; no just closes the dialog.
 */
package com.zenlara.nyx.pinentry;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenlara.nyx.R;

import kotlin.jvm.internal.Intrinsics;

public final class ResetPinDialog {
    public static final ResetPinDialog instance = new ResetPinDialog();

    private ResetPinDialog() {
    }

    public final void showResetPinDialog(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(activity.getString(R.string.reset_pin_title));
        alertDialog.setMessage(activity.getString(R.string.reset_pin_body));
        AlertDialog dialog = alertDialog;
        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE, so yes goes to the
        // confirm listener and no to the cancel one.
        alertDialog.setButton(-1, activity.getString(R.string.yes), new ResetPinConfirmListener(activity));
        alertDialog.setButton(-2, activity.getString(R.string.no), new ResetPinCancelListener(dialog));
        dialog.show();
    }
}
