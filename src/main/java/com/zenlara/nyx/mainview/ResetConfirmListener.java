/*
 * Handler for confirming a data reset. It clears CredentialStore and SecureStore, reloads
 * CredentialStore, dismisses the dialog, and initializes SecureStore again with the UTF-8 bytes of
 * a fixed string. Last, it posts a CONTACTING_SERVER UI event on the default EventBus.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.credential.CredentialStore;
import app.securestore.SecureStore;

import org.greenrobot.eventbus.EventBus;

final class ResetConfirmListener implements DialogInterface.OnClickListener
{
    final Activity activity;
    final AlertDialog dialog;
    
    ResetConfirmListener(final Activity activity, final AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    
    @Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
        final CredentialStore instance = CredentialStore.INSTANCE;
        instance.clear(this.activity);
        final SecureStore instance2 = SecureStore.INSTANCE;
        instance2.clear(this.activity);
        // The reload comes after both clears, so the in-memory credential values match the emptied
        // storage.
        instance.load(this.activity);
        this.dialog.dismiss();
        final Activity activity = this.activity;
        // The fixed string is encoded with UTF-8 from the Kotlin standard library, so the bytes do
        // not depend on the device's default charset.
        final byte[] bytes = "examplecorp".getBytes(kotlin.text.Charsets.UTF_8);
        instance2.initialize(activity, bytes);
        // The event is posted only after SecureStore has been initialized again.
        EventBus.getDefault().post(new UiEvent(UiState.CONTACTING_SERVER));
    }
}
