/*
 * Singleton that shows a four-item read range dialog: NFC and three BLE distances. It preselects
 * the item that matches the stored range and keeps the pending choice in a static field.
 * ReadRangeChoiceListener changes that field when an item is tapped, and ReadRangePositiveListener
 * stores it on OK.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;
import android.app.AlertDialog;

import app.credential.NyxSettings;

import com.zenlara.nyx.R;

public final class ReadRangeDialog
{
    /**
     * The pending read range is static, so every caller shares it. Each show call overwrites it.
     */
    private static int readRange;
    public static final ReadRangeDialog INSTANCE;
    
    private ReadRangeDialog() {
    }
    
    public final int getReadRange() {
        return ReadRangeDialog.readRange;
    }
    
    public final void setReadRange(final int readRange) {
        ReadRangeDialog.readRange = readRange;
    }
    
    public final void show(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Adjust Read Range");
        final String[] array = { "NFC", "BLE(Short)", "BLE(Medium)", "BLE(Long)" };
        final NyxSettings instance = NyxSettings.INSTANCE;
        final int readRange = instance.getReadRange();
        int n;
        // Each stored constant maps to its list position, for example getRangeMid to 2
        // (BLE(Medium)).
        if (readRange == instance.getRangeMax()) {
            n = 0;
        }
        else if (readRange == instance.getRangeNear()) {
            n = 1;
        }
        else if (readRange == instance.getRangeMid()) {
            n = 2;
        }
        else if (readRange == instance.getRangeFar()) {
            n = 3;
        }
        else {
            // An unrecognized stored range falls back to NFC at index 0, and the line below then
            // makes the pending value getRangeMax to match.
            n = 0;
        }
        // The pending readRange starts as the preselected choice, so OK without a tap stores it.
        ReadRangeDialog.readRange = (n == 0) ? instance.getRangeMax() : readRange;
        builder.setSingleChoiceItems(array, n, new ReadRangeChoiceListener(activity));
        builder.setPositiveButton(activity.getString(R.string.ok), new ReadRangePositiveListener(activity));
        final AlertDialog create = builder.create();
        // Tapping outside cancels the dialog without storing, and the stored range stays as it
        // was.
        create.setCanceledOnTouchOutside(true);
        create.show();
    }
    static {
        INSTANCE = new ReadRangeDialog();
    }
}
