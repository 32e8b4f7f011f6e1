/*
 * Singleton that asks for confirmation before resetting badge data. Yes, in the positive slot -1,
 * runs ResetConfirmListener to clear and rebuild the stores. No, in the negative slot -2, runs
 * ResetCancelListener, which only closes the dialog.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenlara.nyx.R;

public final class ResetDataDialog {
    public static final ResetDataDialog INSTANCE;

    private ResetDataDialog() {
    }

    static {
        INSTANCE = new ResetDataDialog();
    }

    public final void show(final Activity activity) {
        final AlertDialog create = new AlertDialog.Builder(activity).create();
        create.setTitle("Reset Data?");
        create.setMessage("Are you sure you want to reset your badge data? Your saved PIN will be deleted and a new badge will be generated.");
        create.setButton(-1, activity.getString(R.string.yes), new ResetConfirmListener(activity, create));
        create.setButton(-2, activity.getString(R.string.no), new ResetCancelListener(create));
        create.show();
    }
}
