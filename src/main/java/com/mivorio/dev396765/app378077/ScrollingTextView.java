/*
 * TextView that always reports itself as focused, so focus-dependent TextView behaviour such as
 * marquee scrolling runs without real focus.
 */
package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView
    extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * A loss of focus is never passed to TextView, so its focus-driven state stays as if focused;
     * gains are handled normally.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        /* Don't handle if not focusing */
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * A loss of window focus is dropped the same way, and only gains reach TextView.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        /* Don't handle it if the window doesn't have focus */
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
