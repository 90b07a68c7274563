/*
 * Backs a list view with MainActivity.entries: each position maps to the entry at that index, its
 * id is the index itself, and its view is the entry's own icon view, so convertView is never
 * reused.
 */
package com.renredor.cloudav;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

final class AppAdapter extends BaseAdapter {
    /**
     * Number of scanned apps
     */
    @Override
    public final int getCount() {
        return activity.entries.size();
    }
    @Override
    public final Object getItem( final int position ) {
        return activity.entries.get( position );
    }
    @Override
    public final long getItemId( final int position ) {
        return position;
    }
    /**
     * The app's icon is the item's view
     */
    @Override
    public final View getView( final int position, final View convertView, final ViewGroup parent ) {
        return activity.entries.get( position ).icon;
    }
    /**
     * Constructor
     * @param activity
     */
    AppAdapter( final MainActivity activity ) {
        this.activity = activity;
    }
    /**
     * Holds the activity, not its list, so every call reads whatever entries refers to at that
     * moment.
     */
    private MainActivity activity;
}
