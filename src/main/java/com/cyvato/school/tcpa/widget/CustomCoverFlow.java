package com.cyvato.school.tcpa.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Gallery whose items turn away, shrink, fade and lose colour the farther they are from its
 * middle. An item at actionDistance or more from the middle gets the full effect: maxRotation
 * degrees around its vertical axis, unselectedScale, unselectedAlpha and unselectedSaturation
 * (all 1 for none). A scaled item keeps its point at scaleDownGravity of its height (0 top,
 * 1 bottom) in place. setInfo keeps the rows the items were made from, for the click listener.
 */
@SuppressWarnings("deprecation")
public class CustomCoverFlow extends Gallery {

	/**
	 * As action distance, half the width of the view.
	 */
	public static final int ACTION_DISTANCE_AUTO = Integer.MAX_VALUE;

	private float unselectedAlpha = 1f;

	private float unselectedSaturation = 1f;

	private float unselectedScale = 1f;

	private int maxRotation = 0;

	private float scaleDownGravity = 0.5f;

	private int actionDistance = ACTION_DISTANCE_AUTO;

	private ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();

	private final Camera camera = new Camera();

	private final Paint paint = new Paint();

	private final ColorMatrix colorMatrix = new ColorMatrix();

	public CustomCoverFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public CustomCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public CustomCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	public void setInfo(ArrayList<HashMap<String, String>> info) {
		this.info = info;
	}

	public ArrayList<HashMap<String, String>> getInfo() {
		return info;
	}

	@Override
	public void setUnselectedAlpha(float unselectedAlpha) {
		super.setUnselectedAlpha(unselectedAlpha);
		this.unselectedAlpha = unselectedAlpha;
	}

	public void setUnselectedSaturation(float unselectedSaturation) {
		this.unselectedSaturation = unselectedSaturation;
	}

	public void setUnselectedScale(float unselectedScale) {
		this.unselectedScale = unselectedScale;
	}

	public void setMaxRotation(int maxRotation) {
		this.maxRotation = maxRotation;
	}

	public void setScaleDownGravity(float scaleDownGravity) {
		this.scaleDownGravity = scaleDownGravity;
	}

	public void setActionDistance(int actionDistance) {
		this.actionDistance = actionDistance;
	}

	/**
	 * How far the child's middle is from this view's middle, from -1 (left, at action distance
	 * or beyond) through 0 to 1 (right).
	 */
	private float effectOf(View child) {
		float middle = getWidth() / 2f;
		float distance = (actionDistance == ACTION_DISTANCE_AUTO) ? middle : actionDistance;
		if (distance <= 0) {
			return 0f;
		}
		float offset = (child.getLeft() + child.getWidth() / 2f - middle) / distance;
		return Math.max(-1f, Math.min(1f, offset));
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		float effect = effectOf(child);
		float amount = Math.abs(effect);
		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);
		t.setAlpha(1f - (1f - unselectedAlpha) * amount);

		float pivotX = child.getWidth() / 2f;
		float pivotY = child.getHeight() * scaleDownGravity;
		float scale = 1f - (1f - unselectedScale) * amount;
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(-maxRotation * effect);
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-pivotX, -pivotY);
		matrix.postScale(scale, scale);
		matrix.postTranslate(pivotX, pivotY);
		return true;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (unselectedSaturation >= 1f) {
			return super.drawChild(canvas, child, drawingTime);
		}
		colorMatrix.setSaturation(1f - (1f - unselectedSaturation) * Math.abs(effectOf(child)));
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		int save = canvas.saveLayer(null, paint, Canvas.ALL_SAVE_FLAG);
		boolean result = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(save);
		return result;
	}
}
