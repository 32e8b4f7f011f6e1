/*
 * OK handler for the credential result dialog. When the last result shown was a success it
 * finishes the activity, and in every case it then dismisses this dialog.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

final class CredentialResultListener implements DialogInterface.OnClickListener
{
    final Activity activity;
    final AlertDialog dialog;
    
    CredentialResultListener(final Activity activity, final AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    
    @Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Reads the shared static flag rather than a value captured for this dialog, so a result
        // dialog shown later decides the outcome.
        if (true == CredentialResultDialog.INSTANCE.getSuccess()) {
            this.activity.finish();
        }
        this.dialog.dismiss();
    }
}
