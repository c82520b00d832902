/*
 * Shrinks its text until it fits on one line, then draws each line spread across the full inner
 * width. init registers a pre-draw listener that lowers the size one sp per frame while the layout
 * has more than one line and the size is still at least 10sp. Until the listener finishes,
 * isAdjusting stays true and onDraw uses the standard TextView drawing. After that, onDraw works
 * out a start baseline from the vertical gravity and hands each line to drawScaledText, which
 * places characters one at a time with an equal gap between them.
 */
package im.dayi.app.android.module.teacher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class FillHorizontalTextView extends TextView {

    /**
     * Does not call init, so isAdjusting stays true and every draw uses the standard TextView
     * drawing.
     */
    public FillHorizontalTextView(Context context) {
        super(context);
    }

    public FillHorizontalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FillHorizontalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private TextPaint mPaint;
    private int measureWith;
    boolean isAdjusting = true;

    private void init() {
        float fontSize = getResources().getDisplayMetrics().scaledDensity;
        // Converts the pixel text size to whole sp, rounded to nearest, e.g. 42px at scaledDensity
        // 3 gives 14sp.
        final int sp = (int) (this.getTextSize() / fontSize + 0.5f);
        final ViewTreeObserver vto = this.getViewTreeObserver();
        // 逐步缩小字号, 直到文本只占一行或字号小于 10sp
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            int sp1 = sp;

            @Override
            public boolean onPreDraw() {
                int lineCount = getLineCount();
                // setTextSize triggers a new layout, so the next pre-draw sees the new line count;
                // starting at 14sp on two lines it can step down to 9sp at most, since 9 fails the
                // check.
                if (lineCount > 1 && this.sp1 >= 10) {
                    FillHorizontalTextView.this.setTextSize(--this.sp1);
                } else {
                    isAdjusting = false;
                    FillHorizontalTextView.this.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                // Returning true lets each frame draw, so the shrinking steps can be seen.
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isAdjusting) {
            super.onDraw(canvas);
            return;
        }
        mPaint = getPaint();
        mPaint.setColor(getCurrentTextColor());
        mPaint.drawableState = getDrawableState();
        // Cached for drawScaledText, which needs the full width to work out the gap between
        // characters.
        measureWith = getMeasuredWidth();
        String content = getText().toString();
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        Layout layout = getLayout();
        int align = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        int alignVertical = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        // With no layout yet, or centered text, the standard drawing is kept because spreading the
        // characters would undo the centering.
        if (layout == null || align == Gravity.CENTER_HORIZONTAL) {
            super.onDraw(canvas);
        } else {
            float everyLineInterval =
                    layout.getSpacingMultiplier() * (fm.descent - fm.ascent) + layout.getSpacingAdd();
            float whole_height = everyLineInterval * layout.getLineCount();
            int height = getMeasuredHeight();
            // Starts the first baseline roughly one text size below the top padding.
            float start_Y = getPaddingTop() + getTextSize();
            if (alignVertical == Gravity.CENTER_VERTICAL) {
                // 判断是否可以垂直居中
                if (height > whole_height) {
                    // Adds half the spare height, e.g. height 100 and text block 60 moves the
                    // baseline down 20.
                    start_Y += (height - whole_height) / 2;
                }
            } else if (alignVertical == Gravity.BOTTOM) {
                if (height > whole_height) {
                    start_Y += height - whole_height;
                }
            }
            for (int i = 0; i < layout.getLineCount(); i++) {
                // Each line's characters come from the layout's line offsets, so lines break where
                // TextView broke them.
                String line = content.substring(layout.getLineStart(i), layout.getLineEnd(i));
                drawScaledText(canvas, line, getPaddingLeft(), start_Y);
                // 换行
                start_Y += everyLineInterval;
            }
        }
    }

    /**
     * 绘制指定字符串
     */
    private void drawScaledText(Canvas canvas, String line, float x, float y) {
        if (line == null || line.length() < 1) {
            return;
        }

        // 计算文本宽度
        float textWidth = StaticLayout.getDesiredWidth(line, mPaint);
        // 计算字符间的间距
        float d = 0.0f;
        if (line.length() > 1) {
            // Spreads the spare width over the gaps between characters, e.g. width 300, padding 10
            // on each side, text 200 and 6 characters gives (300-200-20)/5 = 16; text wider than
            // the space makes this negative.
            d = (measureWith - textWidth - getPaddingLeft() - getPaddingRight()) / (line.length() - 1);
        }
        // 逐字绘制

        float baseX = x;
        for (int i = 0; i < line.length(); i++) {

            // 绘制当前字符

            String strChar = String.valueOf(line.charAt(i));
            float cw = mPaint.measureText(strChar);

            canvas.drawText(strChar, baseX, y, mPaint);
            // 绘制下个字符的开始X坐标
            baseX += cw + d;
        }
    }

}
