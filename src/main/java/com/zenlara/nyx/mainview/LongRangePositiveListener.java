/*
 * OK handler for the long range dialog. It stores the pending reader mode and timeout from
 * LongRangeModeDialog, passes the current read range back in so it is kept, and then posts an
 * UPDATE_RANGE UI event on the default EventBus.
 */
package com.zenlara.nyx.mainview;

import android.app.Activity;
import android.content.DialogInterface;

import app.credential.NyxSettings;

import org.greenrobot.eventbus.EventBus;

final class LongRangePositiveListener implements DialogInterface.OnClickListener
{
    final Activity activity;
    
    LongRangePositiveListener(final Activity activity) {
        this.activity = activity;
    }
    
    @Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
        final NyxSettings instance = NyxSettings.INSTANCE;
        instance.storeSettings(this.activity, instance.getReadRange(), LongRangeModeDialog.INSTANCE.getReaderMode(), LongRangeModeDialog.INSTANCE.getTimeoutValue());
        // The event is posted only after storeSettings has been called.
        EventBus.getDefault().post(new UiEvent(UiState.UPDATE_RANGE));
    }
}
