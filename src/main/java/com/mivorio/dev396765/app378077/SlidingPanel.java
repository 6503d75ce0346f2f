/*
 * Linear layout that reads an animation duration from its styleable attributes, falling back to
 * 300, and loads a fade animation. Its listener hides the panel once an animation ends. SavedState
 * writes a visibility value to the parcel after the superclass state.
 */
package com.mivorio.dev396765.app378077;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}
		public void onAnimationEnd(Animation animation) {
			// GONE also removes the panel from layout, not only from view.
			setVisibility(GONE);
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

		duration = a.getInt(0, 300);
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState {
		int visibility;
		SavedState(Parcel in) {
			super(in);
			// The read order must match writeToParcel: superclass state first, then visibility.
			this.visibility = in.readInt();
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.visibility);
		}

		/**
		 * Parcelable requires this static CREATOR to rebuild SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) { return new SavedState(in);}
			public SavedState[] newArray(int size) { return new SavedState[size];}
		};
	}
}
