/*
 * A TextView that always reports itself focused, so TextView behaviour that checks focus, such as
 * marquee text, acts as though focused. Focus-loss events are not passed to the base class, so it
 * never sees the view lose focus.
 */
package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context ctx) {
        super(ctx);
    }

    public ScrollingTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public ScrollingTextView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
    }

    public boolean isFocused() {
        return true;
    }

    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
