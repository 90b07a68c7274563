/*
 * A Gallery that ignores touch input, so its selection moves only through code such as
 * setSelection.
 */
package com.renredor.cloudav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class GalleryView extends Gallery {
    /* (non-Javadoc)
     * @see android.widget.Gallery#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent( final MotionEvent e ) {
        // Returning false without calling the superclass skips Gallery's scrolling and fling
        // handling and reports the touch as not consumed.
        return false;
    }
    /**
     * Constructor
     * @param context
     */
    public GalleryView(Context context) {
        super(context);
    }
    /**
     * Constructor
     * @param context
     * @param attributeSet
     */
    public GalleryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    /**
     * Constructor
     * @param context
     * @param attributeSet
     * @param defStyle
     */
    public GalleryView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }
}
