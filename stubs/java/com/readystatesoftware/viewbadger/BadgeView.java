/*
 * Stand-in for android-viewbadger's BadgeView, which no registry serves: a small text badge laid
 * over a target view. On first show the target is wrapped in a FrameLayout that also holds the
 * badge, placed in the corner that setBadgePosition names.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private final View target;
	private int position = POSITION_TOP_RIGHT;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.RED);
		setPadding(6, 0, 6, 0);
		setVisibility(View.GONE);
	}

	public void setBadgePosition(int position) {
		this.position = position;
	}

	public void show() {
		if (getParent() == null && target != null && target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(getContext());
			parent.addView(frame, index, lp);
			frame.addView(target);
			frame.addView(this);
		}
		// Here the badge sits flush in its corner on a plain red fill, while android-viewbadger
		// offsets it by default margins and draws it on a rounded, translucent red shape.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity());
		setLayoutParams(lp);
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private int gravity() {
		switch (position) {
		case POSITION_TOP_LEFT: return Gravity.LEFT | Gravity.TOP;
		case POSITION_BOTTOM_LEFT: return Gravity.LEFT | Gravity.BOTTOM;
		case POSITION_BOTTOM_RIGHT: return Gravity.RIGHT | Gravity.BOTTOM;
		case POSITION_CENTER: return Gravity.CENTER;
		default: return Gravity.RIGHT | Gravity.TOP;
		}
	}
}
