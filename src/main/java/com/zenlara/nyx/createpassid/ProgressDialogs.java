package com.zenlara.nyx.createpassid;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds the modal "please wait" dialog: a spinner beside a message. The caller shows and
 * dismisses it.
 */
public final class ProgressDialogs {
    private ProgressDialogs() {
    }

    public static AlertDialog create(Activity activity, String message) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(message);
        text.setPadding(48, 0, 0, 0);
        layout.addView(text);
        return new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
    }
}
