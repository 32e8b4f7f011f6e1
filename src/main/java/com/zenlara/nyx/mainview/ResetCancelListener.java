/*
 * Handler for the reset dialog's No button. It only dismisses the dialog and leaves all stored
 * data as it was.
 */
package com.zenlara.nyx.mainview;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ResetCancelListener implements DialogInterface.OnClickListener
{
    final AlertDialog dialog;
    
    ResetCancelListener(final AlertDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
        this.dialog.dismiss();
    }
}
