/*
 * RecyclerView that removes its adapter whenever it is detached from a window; the constructors
 * only pass through to the base class.
 */
package com.mivorio.dev378700.app447192;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views now shown, so no item views stay attached
        // once the adapter is gone.
        swapAdapter(null, true);
    }
}
