/*
 * Spinner selection listener in which both callbacks do nothing. CreateActivity reads the chosen
 * card format from the spinner position instead.
 */
package com.zenlara.nyx.createpassid;

import android.view.View;
import android.widget.AdapterView;

public final class FormatSelectionListener implements AdapterView.OnItemSelectedListener
{
    FormatSelectionListener() {
    }

    @Override
	public void onNothingSelected(final AdapterView<?> adapterView) {
    }
    
    @Override
	public void onItemSelected(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
    }
}
