/*
 * Singleton that shows an alert with the stored card format and pass ID from CredentialStore. Its
 * OK button dismisses the alert.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.credential.CredentialStore;

import com.zenlara.nyx.R;

public final class DeviceInfoDialog {
    public static final DeviceInfoDialog INSTANCE;

    private DeviceInfoDialog() {
    }

    static {
        INSTANCE = new DeviceInfoDialog();
    }

    public final void show(final Activity activity) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(activity.getString(R.string.device_id_title));
        final CredentialStore instance = CredentialStore.INSTANCE;
        // Builds two lines, for example "Format = W36-9" followed by "Pass ID = " and the stored
        // device id.
        final String s = "Format = " + instance.getCardFormat() + "\n" + "Pass ID = " + instance.getDeviceId();
        dialog.setMessage(s == null ? "0" : s);
        dialog.setButton(-1, activity.getString(R.string.ok), new DeviceInfoDismissListener(dialog));
        dialog.show();
    }
}
