/*
 * Singleton that shows an About alert. Its message is the localized version label followed by a
 * fixed version string, and its OK button dismisses the dialog.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.zenlara.nyx.R;

public final class AboutDialog {
    public static final AboutDialog INSTANCE;

    private AboutDialog() {
    }

    static {
        INSTANCE = new AboutDialog();
    }

    public final void show(final Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(activity.getString(R.string.about));
        dialog.setMessage(activity.getString(R.string.version) + " " + "2.5");
        // -1 is the positive button slot, DialogInterface.BUTTON_POSITIVE.
        dialog.setButton(-1, activity.getString(R.string.ok), new AboutDismissListener(dialog));
        dialog.show();
    }
}
