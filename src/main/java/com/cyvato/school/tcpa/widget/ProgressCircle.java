/*
 * Draws a progress ring. The setters store or clamp state and call invalidate, and onDraw
 * recomputes stroke, text size and arc box from the current view size on every pass, so the ring
 * scales with its layout.
 */
package com.cyvato.school.tcpa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top, with a text in its middle. The progress is in
 * degrees, 0 to 360; incrementProgress adds one degree and shows the filled part in percent.
 */
public class ProgressCircle extends View {

	private static final int MAX = 360;

	private int progress = 0;

	private String text = "";

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF bounds = new RectF();

	public ProgressCircle(Context context) {
		this(context, null);
	}

	public ProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setColor(Color.LTGRAY);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setColor(Color.BLUE);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(int progress) {
		// Clamps into 0..360, so -5 becomes 0 and 400 becomes 360; the value is the sweep angle
		// onDraw uses.
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	public void incrementProgress() {
		setProgress(progress + 1);
		// Uses the clamped value, so 180 reads 50%, one degree rounds 0.28 down to 0%, and
		// repeated calls stop at 100%.
		setText(Math.round(progress * 100f / MAX) + "%");
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		invalidate();
	}

	public void setBarColor(int color) {
		barPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10f;
		rimPaint.setStrokeWidth(stroke);
		barPaint.setStrokeWidth(stroke);
		textPaint.setTextSize(size / 5f);
		// Insets by half the stroke so the thick line stays inside the square: a 200x100 view
		// gives size 100, stroke 10, left 55, top 5 and a 90-pixel box.
		float left = (getWidth() - size) / 2f + stroke / 2f;
		float top = (getHeight() - size) / 2f + stroke / 2f;
		bounds.set(left, top, left + size - stroke, top + size - stroke);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		canvas.drawArc(bounds, -90, progress, false, barPaint);
		// Ascent is negative, so subtracting half of descent plus ascent centres the text
		// vertically.
		canvas.drawText(text, getWidth() / 2f,
				getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
	}
}
