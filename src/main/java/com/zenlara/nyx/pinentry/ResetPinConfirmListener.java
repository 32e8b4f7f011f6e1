/*
 * Confirm listener for the PIN reset dialog: it clears SecureStore for the activity, then opens
 * PinActivity.
 */
package com.zenlara.nyx.pinentry;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.securestore.SecureStore;

final class ResetPinConfirmListener implements DialogInterface.OnClickListener {
    final Activity activity;

    ResetPinConfirmListener(Activity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        // Clearing runs before the launch, so the store is already cleared when PinActivity
        // starts.
        SecureStore.INSTANCE.clear(this.activity);
        Activity current = this.activity;
        current.startActivity(new Intent(current, PinActivity.class));
    }
}
