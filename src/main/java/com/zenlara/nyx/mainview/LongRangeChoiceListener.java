/*
 * Handles taps on the long range mode list. Each tap shows a toast naming the choice and sets the
 * pending reader mode and timeout on LongRangeModeDialog; nothing is stored here.
 * LongRangePositiveListener stores the pending pair when OK is pressed. The tapped index follows
 * the order of MODE_LABELS: 0 is Automatic, 1 to 7 are timeouts of 1, 3, 5, 10, 20, 30 and 60
 * minutes, and 8 is Manual.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import app.credential.NyxSettings;

final class LongRangeChoiceListener implements DialogInterface.OnClickListener
{
    final Activity activity;
    
    LongRangeChoiceListener(final Activity activity) {
        this.activity = activity;
    }
    
    @Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
        // n is the tapped item's index, and an index outside 0 to 8 changes nothing. The case
        // labels, not their order in the switch, decide the mapping, so Manual is written second
        // here but is index 8.
        switch (n) {
            default: {
                break;
            }
            case 0: {
                Toast.makeText(this.activity, "Automatic", Toast.LENGTH_LONG).show();
                // Automatic keeps long range off and sets the timeout to the previous timeout mode
                // value. LongRangeModeDialog.show maps this same pair back to index 0.
                LongRangeModeDialog.INSTANCE.setReaderMode(NyxSettings.INSTANCE.getLongRangeOff());
                LongRangeModeDialog.INSTANCE.setTimeoutValue(NyxSettings.INSTANCE.getPreviousTimeoutMode());
                break;
            }
            case 8: {
                Toast.makeText(this.activity, "Manual", Toast.LENGTH_LONG).show();
                // Manual is the only choice that turns long range on; the timeout is set to the
                // previous mode value, as with Automatic.
                LongRangeModeDialog.INSTANCE.setReaderMode(NyxSettings.INSTANCE.getLongRangeOn());
                LongRangeModeDialog.INSTANCE.setTimeoutValue(NyxSettings.INSTANCE.getPreviousTimeoutMode());
                break;
            }
            case 1: {
                Toast.makeText(this.activity, "Time out 1 Minutes", Toast.LENGTH_LONG).show();
                LongRangeModeDialog.INSTANCE.setReaderMode(NyxSettings.INSTANCE.getLongRangeOff());
                // Each timeout choice keeps long range off and picks the matching NyxSettings
                // constant. For example, index 3 sets getTimeout5Min, and show maps that value
                // back to index 3.
                LongRangeModeDialog.INSTANCE.setTimeoutValue(NyxSettings.INSTANCE.getTimeout1Min());
                break;
            }
            case 2: {
                Toast.makeText(this.activity, "Time out 3 Minutes", Toast.LENGTH_LONG).show();
                LongRangeModeDialog.INSTANCE.setReaderMode(NyxSettings.INSTANCE.getLongRangeOff());
                LongRangeModeDialog.INSTANCE.setTimeoutValue(NyxSettings.INSTANCE.getTimeout3Min());
                break;
            }
            case 3: {
                Toast.makeText(this.activity, "Time out 5 Minutes", Toast.LENGTH_LONG).show();
                LongRangeModeDialog.INSTANCE.setReaderMode(NyxSettings.INSTANCE.getLongRangeOff());
                LongRangeModeDialog.INSTANCE.setTimeoutValue(NyxSettings.INSTANCE.getTimeout5Min());
                break;
            }
            case 4: {
                Toast.makeText(this.activity, "Time out 10 Minutes", Toast.LENGTH_LONG).show();
                LongRangeModeDialog.INSTANCE.setReaderMode(NyxSettings.INSTANCE.getLongRangeOff());
                LongRangeModeDialog.INSTANCE.setTimeoutValue(NyxSettings.INSTANCE.getTimeout10Min());
                break;
            }
            case 5: {
                Toast.makeText(this.activity, "Time out 20 Minutes", Toast.LENGTH_LONG).show();
                LongRangeModeDialog.INSTANCE.setReaderMode(NyxSettings.INSTANCE.getLongRangeOff());
                LongRangeModeDialog.INSTANCE.setTimeoutValue(NyxSettings.INSTANCE.getTimeout20Min());
                break;
            }
            case 6: {
                Toast.makeText(this.activity, "Time out 30 Minutes", Toast.LENGTH_LONG).show();
                LongRangeModeDialog.INSTANCE.setReaderMode(NyxSettings.INSTANCE.getLongRangeOff());
                LongRangeModeDialog.INSTANCE.setTimeoutValue(NyxSettings.INSTANCE.getTimeout30Min());
                break;
            }
            case 7: {
                Toast.makeText(this.activity, "Time out 60 Minutes", Toast.LENGTH_LONG).show();
                LongRangeModeDialog.INSTANCE.setReaderMode(NyxSettings.INSTANCE.getLongRangeOff());
                LongRangeModeDialog.INSTANCE.setTimeoutValue(NyxSettings.INSTANCE.getTimeout60Min());
                break;
            }
        }
    }
}
