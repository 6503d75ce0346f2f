/*
 * LinearLayout that paints a scrim drawable over the system-window inset areas around its content.
 * initAttributes reads the drawable, using the same styleable as the frame variant, and turns
 * drawing off. fitSystemWindows records the insets, turns drawing on when a drawable exists and
 * posts a redraw. draw paints four edge bands after the children. The drawable's callback is set
 * on attach and cleared on detach.
 */
package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout
    extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The drawable is read from index 0; drawing stays off until fitSystemWindows supplies
        // insets.
        TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        setWillNotDraw(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            // The scroll offset is added so the bands stay fixed at the visible edges, and the
            // canvas is restored afterwards. Example: width 720, height 1280, insets top 48, right
            // 96, others 0 give a top band (0,0,720,48), an empty bottom band and a right band
            // (624,48,720,1280).
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // The left and right bands run from insets.top to height minus insets.bottom, so they
            // do not overlap the top and bottom bands.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds
                .set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy is kept so later changes to the argument do not reach draw; returning
        // true consumes the insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

    public static interface InsetsCallback {
    }
}
