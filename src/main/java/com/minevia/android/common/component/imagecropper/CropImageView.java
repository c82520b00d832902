/*
 * The crop window mCropRect is kept in view coordinates and rebuilt by resetCropRect whenever the
 * image, the ratio settings or the view's frame change, using getImageRect to find where the
 * drawable was drawn. onTouchEvent classifies a press with findTouchTarget; each move then either
 * shifts the window through moveWindow or drags a corner through moveCorner, both clamped to the
 * image rectangle. getCroppedImage maps the window back through the inverse image matrix into
 * bitmap pixels. Before layout or without an image the window is empty, which turns off the
 * overlay, touch handling and cropping.
 */
package com.minevia.android.common.component.imagecropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.anchorer.lib.util.BaseViewUtils;

/**
 * Shows a bitmap fitted to the view with a crop window over it. Dragging inside the window moves
 * it; dragging a corner resizes it (keeping the aspect ratio when it is fixed). The window never
 * leaves the image. getCroppedImage() cuts the window's part out of the original bitmap.
 */
public class CropImageView extends ImageView {

    /**
     * ARGB colour with partial alpha, so the image still shows through the dimmed area.
     */
    private static final int DIM_COLOR = 0x88000000;

    private Bitmap mBitmap;
    private boolean mFixedAspectRatio;
    /**
     * Width-to-height ratio, used only while mFixedAspectRatio is set; both parts act as divisors
     * in that mode, so neither may then be zero.
     */
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private RectF mCropRect = new RectF();
    private Paint mDimPaint = new Paint();
    private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Half the side of the square hit box around each corner.
     */
    private float mTouchRadius;
    /**
     * Smallest width and height a corner drag can leave, before any fixed-ratio adjustment.
     */
    private float mMinSize;
    // -1 none, 0..3 corners (left-top, right-top, right-bottom, left-bottom), 4 moving the window
    private int mTouchTarget = -1;
    /**
     * Finger position from the previous event, so window moves apply deltas.
     */
    private float mLastX, mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mDimPaint.setColor(DIM_COLOR);
        mBorderPaint.setColor(0xFFFFFFFF);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(BaseViewUtils.dp2px(context, 2));
        mTouchRadius = BaseViewUtils.dp2px(context, 24);
        mMinSize = BaseViewUtils.dp2px(context, 40);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        mFixedAspectRatio = fixedAspectRatio;
        // Every ratio change discards the user's selection and starts again from the default
        // window.
        resetCropRect();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        resetCropRect();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // mBitmap is the bitmap getCroppedImage cuts from, rather than the drawable.
        super.setImageBitmap(bitmap);
        // Before the first layout getWidth() is 0, so this leaves the window empty and onLayout
        // builds it later.
        resetCropRect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a changed frame resets the window, so a relayout at the same size keeps the user's
        // selection.
        if (changed) {
            resetCropRect();
        }
    }

    /**
     * Where the image is drawn, in view coordinates; empty before layout or without an image.
     */
    private RectF getImageRect() {
        RectF rect = new RectF();
        Drawable drawable = getDrawable();
        // With zero width the view has not been laid out, so the image matrix has not yet been
        // configured for the view size.
        if (drawable == null || getWidth() == 0) {
            return rect;
        }
        // Starts from the drawable's intrinsic size; the image matrix then scales and offsets it
        // to where it is drawn.
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        // The image matrix works in the content area, so adding the padding gives view
        // coordinates.
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }

    /**
     * The window starts centred over 80% of the image, at the fixed ratio when there is one.
     */
    private void resetCropRect() {
        RectF image = getImageRect();
        if (image.isEmpty()) {
            mCropRect.setEmpty();
            return;
        }
        // Example: a 1000x500 image gives an 800x400 box; at ratio 1:1, 800 exceeds 400, so the
        // width becomes 400 and the window is 400x400, centred.
        float width = image.width() * 0.8f;
        float height = image.height() * 0.8f;
        if (mFixedAspectRatio) {
            // The ratio is fitted to whichever 80% side is limiting, so the window stays inside
            // the 80% box.
            if (width * mAspectRatioY / mAspectRatioX <= height) {
                height = width * mAspectRatioY / mAspectRatioX;
            } else {
                width = height * mAspectRatioX / mAspectRatioY;
            }
        }
        mCropRect.set(image.centerX() - width / 2, image.centerY() - height / 2,
                image.centerX() + width / 2, image.centerY() + height / 2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCropRect.isEmpty()) {
            return;
        }
        // dims everything outside the window
        canvas.drawRect(0, 0, getWidth(), mCropRect.top, mDimPaint);
        canvas.drawRect(0, mCropRect.bottom, getWidth(), getHeight(), mDimPaint);
        canvas.drawRect(0, mCropRect.top, mCropRect.left, mCropRect.bottom, mDimPaint);
        canvas.drawRect(mCropRect.right, mCropRect.top, getWidth(), mCropRect.bottom, mDimPaint);
        canvas.drawRect(mCropRect, mBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no window, touches are declined so the view does not consume them.
        if (mCropRect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Corners are tested before the interior, so a press near a corner resizes rather
                // than moves.
                mTouchTarget = findTouchTarget(x, y);
                mLastX = x;
                mLastY = y;
                // A press on neither returns false, so the rest of that gesture is not delivered
                // to this view.
                return mTouchTarget >= 0;
            case MotionEvent.ACTION_MOVE:
                // Moving the window uses the delta since the last event, while a corner goes to
                // the absolute finger position.
                if (mTouchTarget == 4) {
                    moveWindow(x - mLastX, y - mLastY);
                } else if (mTouchTarget >= 0) {
                    moveCorner(mTouchTarget, x, y);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the drag.
                mTouchTarget = -1;
                return true;
        }
    }

    private int findTouchTarget(float x, float y) {
        float[] cornersX = {mCropRect.left, mCropRect.right, mCropRect.right, mCropRect.left};
        float[] cornersY = {mCropRect.top, mCropRect.top, mCropRect.bottom, mCropRect.bottom};
        for (int i = 0; i < 4; i++) {
            // The hit box is a square of side 2 × mTouchRadius around each corner, and the index
            // order matches the mTouchTarget codes.
            if (Math.abs(x - cornersX[i]) <= mTouchRadius && Math.abs(y - cornersY[i]) <= mTouchRadius) {
                return i;
            }
        }
        return mCropRect.contains(x, y) ? 4 : -1;
    }

    private void moveWindow(float dx, float dy) {
        RectF image = getImageRect();
        // Clamps the move so the window's edges stay within the image: with 10 px to spare on the
        // right, a drag of +30 moves only 10.
        dx = Math.max(image.left - mCropRect.left, Math.min(image.right - mCropRect.right, dx));
        dy = Math.max(image.top - mCropRect.top, Math.min(image.bottom - mCropRect.bottom, dy));
        mCropRect.offset(dx, dy);
    }

    /**
     * Moves one corner to (x, y); the opposite corner stays. With a fixed ratio the height follows
     * the width.
     */
    private void moveCorner(int corner, float x, float y) {
        RectF image = getImageRect();
        boolean left = corner == 0 || corner == 3;
        boolean top = corner == 0 || corner == 1;
        // The corner opposite the dragged one is the anchor that stays put.
        float anchorX = left ? mCropRect.right : mCropRect.left;
        float anchorY = top ? mCropRect.bottom : mCropRect.top;
        // The room from the anchor to the image edge on the dragged side.
        float maxWidth = left ? anchorX - image.left : image.right - anchorX;
        float maxHeight = top ? anchorY - image.top : image.bottom - anchorY;
        // The size is clamped to [mMinSize, maxWidth], and the max is applied last, so mMinSize
        // wins when the room is smaller; dragging past the anchor gives a negative raw width,
        // which becomes mMinSize instead of flipping the window.
        float width = Math.max(mMinSize, Math.min(maxWidth, left ? anchorX - x : x - anchorX));
        float height = Math.max(mMinSize, Math.min(maxHeight, top ? anchorY - y : y - anchorY));
        if (mFixedAspectRatio) {
            // Example at ratio 4:3: width 200 gives height 150; if only 120 px of room remain, the
            // height becomes 120 and the width 160.
            height = width * mAspectRatioY / mAspectRatioX;
            if (height > maxHeight) {
                height = maxHeight;
                width = height * mAspectRatioX / mAspectRatioY;
            }
        }
        mCropRect.set(left ? anchorX - width : anchorX, top ? anchorY - height : anchorY,
                left ? anchorX : anchorX + width, top ? anchorY : anchorY + height);
    }

    /**
     * The part of the original bitmap under the window, or null without an image.
     */
    public Bitmap getCroppedImage() {
        Drawable drawable = getDrawable();
        if (mBitmap == null || drawable == null || mCropRect.isEmpty()) {
            return null;
        }
        RectF rect = new RectF(mCropRect);
        // Removes the padding offset that getImageRect added, returning to the content coordinates
        // the image matrix maps from.
        rect.offset(-getPaddingLeft(), -getPaddingTop());
        Matrix inverse = new Matrix();
        // The inverse matrix takes content coordinates back to drawable units.
        getImageMatrix().invert(inverse);
        inverse.mapRect(rect);
        // drawable units to bitmap pixels (they differ when the densities differ)
        float scaleX = (float) mBitmap.getWidth() / drawable.getIntrinsicWidth();
        float scaleY = (float) mBitmap.getHeight() / drawable.getIntrinsicHeight();
        // Rounding and clamping keep the rectangle inside the bitmap: a left of -0.4 becomes 0,
        // and a right edge past the width is capped at the width.
        int left = Math.max(0, Math.round(rect.left * scaleX));
        int top = Math.max(0, Math.round(rect.top * scaleY));
        int right = Math.min(mBitmap.getWidth(), Math.round(rect.right * scaleX));
        int bottom = Math.min(mBitmap.getHeight(), Math.round(rect.bottom * scaleY));
        // At least one pixel each way, since createBitmap needs positive sizes.
        return Bitmap.createBitmap(mBitmap, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }
}
