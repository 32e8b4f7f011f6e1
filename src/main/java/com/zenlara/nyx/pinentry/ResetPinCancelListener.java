/*
 * Dialog button listener that only dismisses the AlertDialog it was built with.
 */
package com.zenlara.nyx.pinentry;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ResetPinCancelListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;

    ResetPinCancelListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.dismiss();
    }
}
