/*
 * Image view that pans with one finger and pinch-zooms with two, over a picture that is first
 * fitted and centered in the view. Touch events update a zoom factor and a pan offset held in
 * fields. After every event, applyTransform rebuilds the image matrix from scratch: fit, then
 * scale about the view center, then translate, with the pan clamped to the zoomed overflow. Each
 * layout pass refits the image and drops any zoom or pan. Clicks come from the touch handler
 * itself, only for a tap that ends within 10 px of its start with no second finger.
 */
package com.minevia.android.common.component.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ScalableImageView extends ImageView {

	/**
	 * Zoom factor on top of the fitted size; pinching keeps it at 1.0 or more, and layout resets
	 * it to 1.0.
	 */
	private double scale = 1.0;

	/**
	 * Pan offset in pixels, applied after scaling and clamped by applyTransform; translateY
	 * follows the same rule.
	 */
	private double translateX;

	private double translateY;

	/**
	 * Set on ACTION_DOWN and cleared when a second finger lands, so a pinch never counts as a
	 * click.
	 */
	private boolean tapPending = false;

	private float downX, downY;

	/**
	 * Kept here instead of being given to the superclass, so the only click path is the tap test
	 * in onTouchEvent.
	 */
	private OnClickListener onClickListener;

	/**
	 * Scratch buffer for reading the nine entries of the fitted matrix.
	 */
	private float[] matrixValues = new float[9];

	private Matrix imageMatrix = new Matrix();

	private RectF drawableRect = new RectF();

	private RectF viewRect = new RectF();

	/**
	 * Ids of the first and second fingers; -1 marks none after a lift.
	 */
	private int primaryPointerId;

	private int secondaryPointerId;

	/**
	 * Finger distance at the last pinch step, used as the base for the next scale ratio; -1 after
	 * a finger lifts means it must be measured again before scaling.
	 */
	private double previousSpan;

	/**
	 * Midpoint of the first two pointers, compared from step to step to pan during a pinch.
	 */
	private float midX, midY;

	/**
	 * Position that one-finger pan deltas are measured from.
	 */
	private float lastTouchX;

	private float lastTouchY;

	public ScalableImageView(Context context) {
		this(context, null);
	}

	public ScalableImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The matrix scale type is required, and setScaleType below rejects any other.
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Straight-line distance between pointers 0 and 1; every caller reaches it with at least two
	 * pointers down.
	 */
	private double spacing(MotionEvent event) {
		float xSpacing = Math.abs(event.getX(0) - event.getX(1));
		float ySpacing = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(xSpacing * xSpacing + ySpacing * ySpacing);
	}

	private void midPoint(MotionEvent event) {
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		midX = (x0 + x1) / 2;
		midY = (y0 + y1) / 2;
	}

	/**
	 * Every layout refits the drawable to the current view size and discards the user's zoom and
	 * pan.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fitImageToView();
		setImageMatrix(imageMatrix);
		resetTransform();
	}

	private void resetTransform() {
		translateX = translateY = 0;
		scale = 1.0;
	}

	/**
	 * Throws RuntimeException for any type but MATRIX, because this view places the image only
	 * through its own matrix.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		if (!scaleType.equals(ScaleType.MATRIX)) {
			throw new RuntimeException("Only Support matrix scale type");
		}
		super.setScaleType(scaleType);
	}

	/**
	 * Makes imageMatrix scale the drawable uniformly to fit inside the view and center it, or
	 * makes it identity when there is no drawable. Example: a 100x50 drawable in a 400x400 view
	 * gets scale 4, the smaller of 4 and 8, and shows as 400x200 in the middle.
	 */
	private void fitImageToView() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			int drawableWidth = drawable.getIntrinsicWidth();
			int drawableHeight = drawable.getIntrinsicHeight();
			drawableRect.set(0, 0, drawableWidth, drawableHeight);
			viewRect.set(0, 0, viewWidth, viewHeight);
			imageMatrix.setRectToRect(drawableRect, viewRect,
					Matrix.ScaleToFit.CENTER);
		} else {
			imageMatrix.reset();
		}
	}

	/**
	 * Clicking is enabled only when a listener is given.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		setClickable(l != null);
		onClickListener = l;
	}

	/**
	 * Updates scale and translation for each action, then applies them after every event, and
	 * returns true so every event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = MotionEventCompat.getActionMasked(event);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			final int index = MotionEventCompat.getActionIndex(event);
			primaryPointerId = MotionEventCompat.getPointerId(event, index);
			// The tap origin and the pan base both start at the finger's position.
			lastTouchX = downX = MotionEventCompat.getX(event, index);
			lastTouchY = downY = MotionEventCompat.getY(event, index);
			tapPending = true;
			break;
		case MotionEvent.ACTION_MOVE: {
			if (getDrawable() != null) {
				if (event.getPointerCount() == 1) {
					// One finger: the image moves by how far the finger moved since the last
					// event.
					float currentX = event.getX();
					float currentY = event.getY();
					float deltaX = currentX - lastTouchX;
					float deltaY = currentY - lastTouchY;
					translateX += deltaX;
					translateY += deltaY;
					lastTouchX = currentX;
					lastTouchY = currentY;
				} else if (event.getPointerCount() == 2) {
					// After a finger lifted with two still down, a fresh baseline is taken instead
					// of scaling from an old span.
					if (previousSpan < 0) {
						previousSpan = spacing(event);
						midPoint(event);
					}
					float oldMidX = midX;
					float oldMidY = midY;
					midPoint(event);
					// Moving the midpoint pans the image along with the pinch.
					translateX += midX - oldMidX;
					translateY += midY - oldMidY;
					double span = spacing(event);
					// The new scale is the old one times the span ratio. Example: scale 1.0 with
					// the span going from 100 px to 150 px gives 1.5, and 150 becomes the base for
					// the next step.
					double deltaScale = span * scale / previousSpan;
					// never zoom out below the fitted size
					if (deltaScale < 1) {
						deltaScale = 1;
					}
					scale = deltaScale;
					previousSpan = span;
				}
				invalidate();
			}
		}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float currentX = event.getX();
			float currentY = event.getY();
			float disx = downX - currentX;
			float disy = downY - currentY;
			double distance = Math.sqrt(disx * disx + disy * disy);
			// A click fires only on UP, not CANCEL, within 10 px of the down point, and only if no
			// second finger ever landed.
			if (action == MotionEvent.ACTION_UP && distance < 10 && onClickListener != null
					&& tapPending) {
				onClickListener.onClick(this);
			}
			primaryPointerId = -1;
			lastTouchX = lastTouchY = -1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			tapPending = false;
			// A third or later finger is left out of pinch tracking.
			if (event.getPointerCount() < 3) {
				final int actionIndex = MotionEventCompat.getActionIndex(event);
				secondaryPointerId = MotionEventCompat.getPointerId(event, actionIndex);
				previousSpan = spacing(event);
				midPoint(event);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Forces the next two-finger move to measure span and midpoint again.
			previousSpan = -1;

			final int pointerIndex = MotionEventCompat.getActionIndex(event);
			final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

			int newPointerIndex = -1;
			// If the first finger lifted, the second takes its role. Either way the pan base moves
			// to the finger still down, so the next one-finger delta is measured from there.
			if (pointerId == primaryPointerId) {
				primaryPointerId = secondaryPointerId;
				newPointerIndex = MotionEventCompat.findPointerIndex(event,
						secondaryPointerId);
			} else if (pointerId == secondaryPointerId) {
				newPointerIndex = MotionEventCompat.findPointerIndex(event, primaryPointerId);
			}

			if (newPointerIndex != -1) {
				lastTouchX = MotionEventCompat.getX(event, newPointerIndex);
				lastTouchY = MotionEventCompat.getY(event, newPointerIndex);
				secondaryPointerId = -1;
			}
			break;
		}
		applyTransform();
		return true;
	}

	/**
	 * Starts again from the fitted matrix each time, so scale and translation are absolute values
	 * and don't build up across events.
	 */
	private void applyTransform() {
		fitImageToView();
		imageMatrix.getValues(matrixValues);
		int width = getWidth();
		int height = getHeight();
		// CENTER fitting scales X and Y by the same factor, so the X entry serves for both.
		float fitScale = matrixValues[Matrix.MSCALE_X];

		float maxTranslateX = 0, minTranslateX = 0;
		float maxTranslateY = 0, minTranslateY = 0;
		Drawable drawable = getDrawable();
		if (drawable != null) {
			int drawableWidth = drawable.getIntrinsicWidth();
			int drawableHeight = drawable.getIntrinsicHeight();

			// Displayed size after the user's zoom; for example, a 200 px wide drawable with fit
			// scale 2 and zoom 1.5 shows 600 px wide.
			int transformWidth = (int) (drawableWidth * (fitScale * scale));
			int transformHeight = (int) (drawableHeight * (fitScale * scale));

			if (transformWidth <= width) {
				maxTranslateX = minTranslateX = 0;
			} else {
				// The centered overflow splits evenly, so the pan may reach half of it each way: a
				// 600 px image in a 400 px view may move 100 px in either direction. Integer
				// division drops any half pixel.
				maxTranslateX = (transformWidth - width) / 2;
				minTranslateX = -maxTranslateX;
			}

			if (transformHeight <= height) {
				maxTranslateY = minTranslateY = 0;
			} else {
				maxTranslateY = (transformHeight - height) / 2;
				minTranslateY = -maxTranslateY;
			}

			// keep the scaled image from being dragged past the view edges
			if (translateX < minTranslateX) {
				translateX = minTranslateX;
			}
			if (translateX > maxTranslateX) {
				translateX = maxTranslateX;
			}
			if (translateY < minTranslateY) {
				translateY = minTranslateY;
			}
			if (translateY > maxTranslateY) {
				translateY = maxTranslateY;
			}
		}
		// Zoom pivots on the view center, where the fitted image sits, which keeps the symmetric
		// clamp above valid.
		float px = (float) (width * 1.0 / 2);
		float py = (float) (height * 1.0 / 2);
		imageMatrix.postScale((float) scale, (float) scale, px, py);
		imageMatrix.postTranslate((float) translateX, (float) translateY);
		setImageMatrix(imageMatrix);
	}
}
