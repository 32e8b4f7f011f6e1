/*
 * Handles taps on the read range list by toasting the tapped label and setting the pending range
 * on ReadRangeDialog. Nothing is stored until OK is pressed. Index 0 (NFC) maps to getRangeMax, 1
 * to getRangeNear, 2 to getRangeMid and 3 to getRangeFar.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import app.credential.NyxSettings;

final class ReadRangeChoiceListener implements DialogInterface.OnClickListener
{
    final Activity activity;
    
    ReadRangeChoiceListener(final Activity activity) {
        this.activity = activity;
    }
    
    @Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
        // The index order must match the label array in ReadRangeDialog.show, and any other index
        // leaves the pending range unchanged.
        switch (n) {
            case 0: {
                Toast.makeText(this.activity, "Clicked on NFC", Toast.LENGTH_LONG).show();
                ReadRangeDialog.INSTANCE.setReadRange(NyxSettings.INSTANCE.getRangeMax());
                break;
            }
            case 1: {
                Toast.makeText(this.activity, "Clicked on BLE(Short)", Toast.LENGTH_LONG).show();
                ReadRangeDialog.INSTANCE.setReadRange(NyxSettings.INSTANCE.getRangeNear());
                break;
            }
            case 2: {
                Toast.makeText(this.activity, "Clicked on BLE(Medium)", Toast.LENGTH_LONG).show();
                ReadRangeDialog.INSTANCE.setReadRange(NyxSettings.INSTANCE.getRangeMid());
                break;
            }
            case 3: {
                Toast.makeText(this.activity, "Clicked on BLE(Long)", Toast.LENGTH_LONG).show();
                ReadRangeDialog.INSTANCE.setReadRange(NyxSettings.INSTANCE.getRangeFar());
                break;
            }
        }
    }
}
