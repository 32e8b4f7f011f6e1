/*
 * A screen for entering a device number, user number, user key and card format, which stores them
 * in CredentialStore and sends them through a CredentialClient connection. onCreate fills the
 * fields from the store when a device number is saved, and onCreatePressed shows a progress
 * dialog, saves the fields and starts the connect thread. The client reports back through
 * onResult, which sets the success flag, closes the progress dialog and posts a result dialog.
 * onPause writes a registered or unregistered status into the store from that flag, saves it and
 * finishes the activity, so leaving the screen always ends it.
 */
package com.zenlara.nyx.createpassid;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.credential.CredentialStore;
import app.securestore.CredentialClient;

import com.zenlara.nyx.R;
import com.zenlara.nyx.mainview.CredentialResultDialog;

import java.util.HashMap;

public final class CreateActivity 
	extends AppCompatActivity
	implements CredentialClient.ResultListener
{
    /**
     * Created and shown in onCreatePressed and set back to null in onResult; onPause dismisses it
     * only while it is non-null.
     */
    private AlertDialog progressDialog;
    /**
     * Only a successful onResult sets this to true, and either back path clears it. onPause reads
     * it to choose which status byte it stores.
     */
    private boolean registrationSucceeded;
    /**
     * Maps a boxed view id to its View. It is created on first use.
     */
    private HashMap viewCache;
    
    /**
     * Calls findViewById once per id and reuses the result. A null lookup is also stored, but
     * because get then returns null, a missing id is looked up again on every call.
     */
    public View findCachedView(final int n) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view;
        if ((view = (View)this.viewCache.get(n)) == null) {
            view = this.findViewById(n);
            this.viewCache.put(n, view);
        }
        return view;
    }
    
    @Override
	public void onResult(final boolean b, final String s) {
        // b marks success: success shows fixed text, and failure shows the message s from the
        // client.
        if (b) {
            this.registrationSucceeded = true;
            // Posting to the main looper puts the result dialog on the UI thread whichever thread
            // delivers the result; it appears 500 ms later, unless the screen has been left.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public final void run() {
                    if (!CreateActivity.this.isFinishing()) {
                        CredentialResultDialog.INSTANCE.show(CreateActivity.this, "Registration success", true);
                    }
                }
            }, 500L);
        }
        else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public final void run() {
                    if (!CreateActivity.this.isFinishing()) {
                        CredentialResultDialog.INSTANCE.show(CreateActivity.this, s, false);
                    }
                }
            }, 500L);
        }
        // The progress dialog closes right away, so it is gone before the delayed result dialog
        // appears 500 ms later.
        final AlertDialog progressDialog = this.progressDialog;
        progressDialog.dismiss();
        this.progressDialog = null;
    }
    
    @Override
    public void onBackPressed() {
        // Going back clears the flag, so the onPause that follows stores the unregistered status
        // even if a success came first.
        this.registrationSucceeded = false;
        super.onBackPressed();
    }
    
    /**
     * Takes a View so it can serve as a click handler. It has the same effect as the system back
     * override.
     */
    public final void onBackPressed(final View view) {
        this.registrationSucceeded = false;
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_create);
        final Window window = this.getWindow();
        // Colors the status bar with colorPrimaryDark before any stored values are filled in.
        window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        final CredentialStore instance = CredentialStore.INSTANCE;
        // An empty stored device number leaves the text fields as the layout set them and selects
        // only spinner item 0.
        if (instance.getDeviceNo().length() > 0) {
            ((EditText)this.findCachedView(R.id.edit_device_no)).setText(instance.getDeviceNo().toString());
            ((EditText)this.findCachedView(R.id.edit_user_no)).setText(instance.getUserNo().toString());
            ((EditText)this.findCachedView(R.id.edit_user_key)).setText(instance.getUserKey().toString());
            // Spinner item 1 stands for "W26-3" and item 0 for any other stored format. This must
            // agree with the mapping in onCreatePressed.
            if (instance.getCardFormat().toString().compareTo("W26-3") == 0) {
                ((Spinner)this.findCachedView(R.id.spinner_format)).setSelection(1);
            }
            else {
                ((Spinner)this.findCachedView(R.id.spinner_format)).setSelection(0);
            }
        }
        else {
            ((Spinner)this.findCachedView(R.id.spinner_format)).setSelection(0);
        }
        final Spinner spinner = (Spinner)this.findCachedView(R.id.spinner_format);
        // The listener ignores selections; onCreatePressed reads the spinner position itself.
        spinner.setOnItemSelectedListener(new FormatSelectionListener());
    }
    
    public final void onCreatePressed(final View view) {
        (this.progressDialog = ProgressDialogs.create(this, "Loading...")).show();
        final CredentialStore instance = CredentialStore.INSTANCE;
        final EditText text = (EditText)this.findCachedView(R.id.edit_device_no);
        instance.setDeviceNo(text.getText().toString());
        final EditText text2 = (EditText)this.findCachedView(R.id.edit_user_no);
        instance.setUserNo(text2.getText().toString());
        final EditText text3 = (EditText)this.findCachedView(R.id.edit_user_key);
        instance.setUserKey(text3.getText().toString());
        final Spinner spinner = (Spinner)this.findCachedView(R.id.spinner_format);
        String cardFormat;
        // Position 0 gives "W36-9", and every other position gives "W26-3".
        if (spinner.getSelectedItemPosition() == 0) {
            cardFormat = "W36-9";
        }
        else {
            cardFormat = "W26-3";
        }
        instance.setCardFormat(cardFormat);
        // The store is saved before the connection starts, so the entered values persist even when
        // the request fails.
        instance.save(this);
        // Sends the values just stored, plus the stored device id, and passes this activity as the
        // listener that receives onResult.
        new CredentialClient("access-server.example", 9500, instance.getDeviceNo().toString(), instance.getUserNo().toString(), instance.getUserKey().toString(), instance.getCardFormat(), instance.getDeviceId(), this).startConnectThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.registrationSucceeded) {
            CredentialStore credentialStore = CredentialStore.INSTANCE;
            // Only the first byte of the credential result array is written, with the registered
            // status as a byte.
            credentialStore.getCredentialResult()[0] = (byte)credentialStore.getStatusRegistered();
        }
        else {
            CredentialStore credentialStore = CredentialStore.INSTANCE;
            credentialStore.getCredentialResult()[0] = (byte)credentialStore.getStatusUnregistered();
        }
        CredentialStore credentialStore2 = CredentialStore.INSTANCE;
        credentialStore2.save(this);
        if (this.progressDialog != null) {
            // a result that comes after leaving finds its progress dialog already closed
            this.progressDialog.dismiss();
        }
        // Finishing on every pause means the screen never stays in the back stack once left.
        this.finish();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
}
