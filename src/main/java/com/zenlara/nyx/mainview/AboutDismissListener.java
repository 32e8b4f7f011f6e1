/*
 * Click handler for the About dialog's OK button. It dismisses the dialog given to its constructor
 * and ignores the DialogInterface and button index it receives.
 */
package com.zenlara.nyx.mainview;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class AboutDismissListener implements DialogInterface.OnClickListener {
    final AlertDialog dialog;
    AboutDismissListener(final AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        this.dialog.dismiss();
    }
}
