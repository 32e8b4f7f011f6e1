/*
 * Singleton that shows a "Credential Result" alert with a caller-supplied message and records in a
 * static flag whether the result was a success. CredentialResultListener reads that flag when OK
 * is pressed to decide whether to finish the activity.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenlara.nyx.R;

public final class CredentialResultDialog
{
    /**
     * This flag is static and shared, so it holds the value from the most recent show call,
     * whichever dialog that was.
     */
    private static boolean success;
    public static final CredentialResultDialog INSTANCE;
    
    private CredentialResultDialog() {
    }
    
    public final boolean getSuccess() {
        return CredentialResultDialog.success;
    }
    
    public final void show(final Activity activity, final String s, final boolean b) {
        final AlertDialog create = new AlertDialog.Builder(activity).create();
        CredentialResultDialog.success = b;
        create.setTitle("Credential Result");
        create.setMessage(s);
        create.setButton(-1, activity.getString(R.string.ok), new CredentialResultListener(activity, create));
        create.show();
    }
    
    static {
        INSTANCE = new CredentialResultDialog();
    }
}
