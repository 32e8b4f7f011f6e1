/*
 * OK handler for the read range dialog. It stores the pending range from ReadRangeDialog, passes
 * the current long range mode and timeout back in so they are kept, and then posts an UPDATE_RANGE
 * UI event on the default EventBus.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;
import android.content.DialogInterface;

import app.credential.NyxSettings;

import org.greenrobot.eventbus.EventBus;

final class ReadRangePositiveListener implements DialogInterface.OnClickListener
{
    final Activity activity;
    
    ReadRangePositiveListener(final Activity activity) {
        this.activity = activity;
    }
    
    @Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
        final NyxSettings instance = NyxSettings.INSTANCE;
        instance.storeSettings(this.activity, ReadRangeDialog.INSTANCE.getReadRange(), instance.getLongRangeMode(), instance.getLongRangeTimeoutMode());
        EventBus.getDefault().post(new UiEvent(UiState.UPDATE_RANGE));
    }
}
