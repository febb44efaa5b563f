/*
 * A RecyclerView that drops its adapter each time it is detached from the window.
 */
package com.mivorio.dev662530.app826005;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true asks RecyclerView to remove and recycle its current item views while
        // swapping in no adapter.
        swapAdapter(null, true);
    }
}
