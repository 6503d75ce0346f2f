/*
 * Image view that tints its drawable with a color state list read from the TintableImageView
 * styleable, applied as a color filter in SRC_IN mode by default. The color is re-picked for the
 * current drawable state whenever that state changes and the list is stateful.
 */
package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tint;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	private void loadTint(Context c, AttributeSet attrs, int defStyle) {
		if (c == null) return;

		// A Resources.NotFoundException is swallowed, leaving the view untinted.
		try {
			final TintTypedArray a = TintTypedArray.obtainStyledAttributes(c, attrs, R.styleable.TintableImageView, defStyle, 0);
			// Attribute 0 is first read as a resource id and resolved through AppCompatResources;
			// without an id it is read as a color state list value directly.
			final int id = a.getResourceId(0, 0);
			tint = (id != 0 ? AppCompatResources.getColorStateList(c, id) : a.getColorStateList(0));
			a.recycle();

			applyTint();
		} catch (Resources.NotFoundException e) {}
	}

	public TintableImageView(Context c, AttributeSet attrs) {
		super(c, attrs);
		loadTint(c, attrs, 0);
	}

	public TintableImageView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		loadTint(c, attrs, defStyle);
	}

	private void applyTint() {
		// Picks the color for the current drawable state, with 0 as the fallback when no state
		// matches.
		if (tint != null) setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
	}

	/**
	 * Passing a null tint clears the color filter and stores the null, so later state changes
	 * apply nothing.
	 */
	public final void setImageTint(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tint = tint;
		this.tintMode = tintMode;
		if (tint != null) {
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Non-stateful lists yield one color, so there is nothing to re-apply.
		if (tint != null && tint.isStateful()) applyTint();
	}
}
