/*
 * Shows the selected app's label and how far through the list it sits as the gallery selection
 * moves.
 */
package com.renredor.cloudav;

import android.view.View;
import android.widget.AdapterView;

final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Percentage uses integer math on the 1-based position: index 4 of 10 gives 5 * 100 / 10 =
        // 50%, index 0 of 3 gives 33%, and the last item always 100%.
        activity.statusText.setText( activity.entries.get( position ).label.toString() + '\n' + ( position + 1 ) * 100 / activity.entries.size() + '%' );
    }
    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
    /**
     * Constructor
     * @param activity
     */
    ItemSelectedListener( final MainActivity activity ) {
        this.activity = activity;
    }
    private MainActivity activity;
}
