/*
 * Decorates a linear RecyclerView by drawing a divider at the leading edge of items whose view
 * holder reports itself selected, and by adding padding at the list's ends. getItemOffsets
 * reserves the space and onDraw paints the divider, and both ask isSelectable so spacing and
 * drawing agree. The orientation is fixed in the constructor and picks which edge, top or left, is
 * used throughout.
 */
package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * The divider drawable comes from the theme's listDivider attribute.
	 */
	private final static int[] ATTRS = new int[] {
		android.R.attr.listDivider
	};

	private Drawable divider;

	private int orientation;

	private int defaultPadding;

	private int padding;

	/**
	 * When true, the leading padding goes to position 1 instead of 0; the constructor sets it to
	 * true.
	 */
	private boolean firstItemSpaced;

	private boolean showDividerByDefault;

	/**
	 * Holders implementing Selectable decide for themselves; any other holder gets
	 * showDividerByDefault, which the constructor leaves at false.
	 */
	private boolean isSelectable(View v, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(v);

		if (viewHolder instanceof Selectable) {
			return ((Selectable)viewHolder).isSelected();
		}

		return showDividerByDefault;
	}

	public SelectiveDividerItemDecoration(Context c, AttributeSet attrs, int orientation) {
		TypedArray a = c.obtainStyledAttributes(attrs, ATTRS);
		divider = a.getDrawable(0);
		a.recycle();

		// Only the two LinearLayoutManager constants are accepted, because the drawing code
		// handles just these two cases.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}

		this.orientation = orientation;
		this.firstItemSpaced = true;

		defaultPadding = c.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		padding = defaultPadding;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int pos = parent.getChildLayoutPosition(view);
		int count = parent.getAdapter().getItemCount();

		int nearOffset = 0; int farOffset = 0;

		// With firstItemSpaced true, position 1 gets the leading padding. The last position gets
		// the trailing padding only when it is not that first spaced position, so in a two-item
		// list position 1 takes the leading padding.
		if (pos == (firstItemSpaced ? 1 : 0)) {
			// First element in list
			nearOffset = padding;
		} else if (pos == parent.getAdapter().getItemCount() - 1) {
			// Last element in list
			farOffset = padding;
		}

		// Position 0 never gets divider space. Example, vertical, padding 16, divider height 1,
		// position 1 selected: top = 16 + 16 + 1 = 33, bottom = 0.
		if (pos > 0 && isSelectable(view, parent)) {
			// Add offset for divider

			nearOffset += defaultPadding;

			if (orientation == LinearLayoutManager.VERTICAL) {
				// Top margin
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, nearOffset + divider.getIntrinsicHeight(), 0, farOffset);
			} else {
				// Left Margin
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(nearOffset + divider.getIntrinsicWidth(), 0, farOffset, 0);
			}
		} else {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, nearOffset, 0, farOffset);
			} else {
				outRect.set(nearOffset, 0, farOffset, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();
			final int count = parent.getChildCount();
			final int height = divider.getIntrinsicHeight();

			// The loop starts at child index 1, so the first attached child never gets a divider,
			// whichever adapter position it shows.
			for (int i = 1; i < count; i++) {
				View child = parent.getChildAt(i);
				if (isSelectable(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					final float translationY = child.getTranslationY();
					// Adding 0.5 before the int cast rounds the translation to the nearest pixel,
					// so the divider moves with a child that is being animated.
					final int top = child.getTop() - params.topMargin + (int) (translationY + 0.5f);
					divider.setBounds(left, top, right, top + height);
					divider.draw(c);
				}
			}
		} else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int count = parent.getChildCount();
			final int width = divider.getIntrinsicWidth();

			for (int i = 1; i < count; i++) {
				View child = parent.getChildAt(i);
				if (isSelectable(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					final float translationX = child.getTranslationX();
					final int left = child.getLeft() - params.leftMargin + (int) (translationX + 0.5f);
					divider.setBounds(left, top, left + width, bottom);
					divider.draw(c);
				}
			}
		}
	}

	/**
	 * Implemented by view holders that choose per item whether a divider is drawn before them.
	 */
	public interface Selectable {
		boolean isSelected();
	}
}
