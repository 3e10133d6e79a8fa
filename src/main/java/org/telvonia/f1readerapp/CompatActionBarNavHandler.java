/*
 * Relays item selections from an AdapterView to a CompatActionBarNavListener as category indexes,
 * skipping the first callback.
 */
package org.telvonia.f1readerapp;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class CompatActionBarNavHandler
        implements AdapterView.OnItemSelectedListener {

    CompatActionBarNavListener mNavListener;
    /**
     * True until the first onItemSelected call, which is swallowed; an initial selection reported
     * by the view never reaches the listener, while each later one passes its position.
     */
    private boolean synthetic = true;
    private boolean dbg = false;

    public CompatActionBarNavHandler(CompatActionBarNavListener listener) {
        this.mNavListener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        if (dbg) Log.d("F1Reader", "onNavigationItemSelected()");
        if (synthetic) synthetic = false;
        else mNavListener.onCategorySelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
