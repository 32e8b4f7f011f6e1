/*
 * Singleton that shows a single-choice dialog of nine long range reader modes and keeps the
 * pending mode and timeout in static fields between taps. show maps the stored NyxSettings mode
 * and timeout to a preselected index and seeds the pending values from storage. It then attaches
 * LongRangeChoiceListener to change the pending values and LongRangePositiveListener to store them
 * on OK, so closing the dialog any other way leaves storage unchanged.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;
import android.app.AlertDialog;

import app.credential.NyxSettings;

import com.zenlara.nyx.R;

public final class LongRangeModeDialog
{
    /**
     * The pending timeout and reader mode are static, so every caller shares them. Each show call
     * resets them from storage.
     */
    private static int timeoutValue;
    private static int readerMode;
    /**
     * This index is set only when a stored value matches. If long range is off with an unknown
     * timeout, or the mode is neither off nor on, the index keeps the value from the previous
     * show, which starts at 0.
     */
    private static int selectedIndex;
    private static final String[] MODE_LABELS;
    public static final LongRangeModeDialog INSTANCE;
    
    private LongRangeModeDialog() {
    }
    
    public final int getReaderMode() {
        return LongRangeModeDialog.readerMode;
    }
    
    public final int getTimeoutValue() {
        return LongRangeModeDialog.timeoutValue;
    }
    
    public final void setReaderMode(final int readerMode) {
        LongRangeModeDialog.readerMode = readerMode;
    }
    
    public final void setTimeoutValue(final int timeoutValue) {
        LongRangeModeDialog.timeoutValue = timeoutValue;
    }
    
    public final void show(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Adjust Long Range Reader Mode");
        final NyxSettings instance = NyxSettings.INSTANCE;
        final int longRangeMode = instance.getLongRangeMode();
        // With long range off, the timeout picks the index: the previous timeout mode gives 0, 1
        // minute gives 1, and so on up to 60 minutes, which gives 7.
        if (longRangeMode == instance.getLongRangeOff()) {
            final int longRangeTimeoutMode = instance.getLongRangeTimeoutMode();
            if (longRangeTimeoutMode == instance.getPreviousTimeoutMode()) {
                LongRangeModeDialog.selectedIndex = 0;
            }
            else if (longRangeTimeoutMode == instance.getTimeout1Min()) {
                LongRangeModeDialog.selectedIndex = 1;
            }
            else if (longRangeTimeoutMode == instance.getTimeout3Min()) {
                LongRangeModeDialog.selectedIndex = 2;
            }
            else if (longRangeTimeoutMode == instance.getTimeout5Min()) {
                LongRangeModeDialog.selectedIndex = 3;
            }
            else if (longRangeTimeoutMode == instance.getTimeout10Min()) {
                LongRangeModeDialog.selectedIndex = 4;
            }
            else if (longRangeTimeoutMode == instance.getTimeout20Min()) {
                LongRangeModeDialog.selectedIndex = 5;
            }
            else if (longRangeTimeoutMode == instance.getTimeout30Min()) {
                LongRangeModeDialog.selectedIndex = 6;
            }
            else if (longRangeTimeoutMode == instance.getTimeout60Min()) {
                LongRangeModeDialog.selectedIndex = 7;
            }
        }
        else if (longRangeMode == instance.getLongRangeOn()) {
            // With long range on, index 8 (Manual) is chosen whatever the stored timeout is.
            LongRangeModeDialog.selectedIndex = 8;
        }
        // The pending choice starts as the stored one, so OK without a tap stores what is checked.
        LongRangeModeDialog.readerMode = longRangeMode;
        LongRangeModeDialog.timeoutValue = instance.getLongRangeTimeoutMode();
        // The preselected index, the MODE_LABELS positions and the listener's case labels must all
        // stay in the same order.
        builder.setSingleChoiceItems(LongRangeModeDialog.MODE_LABELS, LongRangeModeDialog.selectedIndex, new LongRangeChoiceListener(activity));
        builder.setPositiveButton(activity.getString(R.string.ok), new LongRangePositiveListener(activity));
        final AlertDialog create = builder.create();
        // Tapping outside cancels the dialog without running the positive listener, so nothing is
        // stored.
        create.setCanceledOnTouchOutside(true);
        create.show();
    }
    static {
        INSTANCE = new LongRangeModeDialog();
        // Each label's position is its index in show and in LongRangeChoiceListener; Manual must
        // stay last, at 8.
        MODE_LABELS = new String[] { "Automatic", "Time out 1 Minutes", "Time out 3 Minutes", "Time out 5 Minutes", "Time out 10 Minutes", "Time out 20 Minutes", "Time out 30 Minutes", "Time out 60 Minutes", "Manual" };
    }
}
