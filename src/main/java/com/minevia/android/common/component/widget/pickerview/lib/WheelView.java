/*
 * Draws a vertical picker from an ArrayWheelAdapter and turns touch input into changes of the
 * current item. doScroll, justify, the scroller, lastScrollY and the message helpers are
 * package-private, so the gesture listener and the handler built in the constructor can use them.
 * doScroll moves currentItem one step per full row of movement and keeps the remainder in
 * scrollingOffset; onDraw adds that remainder to the y position of every row. Listeners hear every
 * change of currentItem, whether it comes from a drag or from setCurrentItem.
 */
package com.minevia.android.common.component.widget.pickerview.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：当前项显示在中间，上下各显示两项。拖动时 scrollingOffset 记录不足一项的位移（向下为正），
 * 松手或惯性滚动结束后对齐到最近的一项（justify）。
 */
public class WheelView extends View
{
    /** 可见的项数 */
    private static final int VISIBLE_ITEMS = 5;
    /** 动画消息：滚动，结束后对齐 */
    private static final int MESSAGE_SCROLL = 0;
    /** 动画消息：对齐，结束后停止 */
    private static final int MESSAGE_JUSTIFY = 1;
    /**
     * Length in milliseconds of the snap animation that justify starts.
     */
    private static final int JUSTIFY_DURATION = 400;

    private static final int COLOR_ITEM = 0xFFAAAAAA;
    private static final int COLOR_CURRENT = 0xFF333333;
    private static final int COLOR_LINE = 0xFFDDDDDD;

    /** 文字大小（像素），行高是它的两倍 */
    public int textSize = 24;

    ArrayWheelAdapter<?> adapter;
    /**
     * Index of the item drawn in the centre row.
     */
    int currentItem;
    int scrollingOffset;
    boolean isCyclic;
    boolean isScrollingPerformed;
    /**
     * Last Scroller y value seen; justify resets it to 0 because its animation starts the Scroller
     * at y = 0.
     */
    int lastScrollY;
    Scroller scroller;
    Handler animationHandler;

    private GestureDetector gestureDetector;
    private String label;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    public WheelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new WheelGestureListener(this));
        // With long press off, a finger held still on the wheel is not reported as a long press.
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
        animationHandler = new WheelScrollHandler(this);
    }

    public ArrayWheelAdapter<?> getAdapter()
    {
        return adapter;
    }

    /**
     * 当前项不变，调用方按需再设置
     */
    public void setAdapter(ArrayWheelAdapter<?> adapter)
    {
        this.adapter = adapter;
        scrollingOffset = 0;
        invalidate();
    }

    public int getCurrentItem()
    {
        return currentItem;
    }

    /**
     * 超出范围时：循环滚轮取模，否则忽略
     */
    public void setCurrentItem(int index)
    {
        if (adapter == null || adapter.getItemsCount() == 0)
        {
            return;
        }
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count)
        {
            if (!isCyclic)
            {
                return;
            }
            // The double modulo also wraps negative indexes: with 10 items, -1 gives (-1 % 10 +
            // 10) % 10 = 9, and 23 gives 3.
            index = (index % count + count) % count;
        }
        // Clearing the offset makes the new item draw centred instead of shifted by an earlier
        // drag.
        scrollingOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    private void changeCurrentItem(int index)
    {
        // Listeners fire only on a real change, so setting the same index twice notifies nobody.
        if (index != currentItem)
        {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners)
            {
                listener.onChanged(this, old, index);
            }
        }
    }

    public void setLabel(String label)
    {
        this.label = label;
        invalidate();
    }

    public void setCyclic(boolean cyclic)
    {
        isCyclic = cyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener)
    {
        changingListeners.add(listener);
    }

    int getItemHeight()
    {
        // With the default textSize of 24, a row is 48 px and the five visible rows need 240 px
        // plus padding.
        return textSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Five rows plus vertical padding is the wanted height; resolveSize lets an exact or
        // at-most spec from the parent override it.
        int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        paint.setColor(COLOR_LINE);
        // These two lines frame the centre row, each half a row from the middle of the view.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
        if (adapter == null)
        {
            return;
        }
        paint.setTextSize(textSize);
        // ascent is negative, so negating half of descent + ascent gives the shift that centres
        // text vertically on a y position.
        float baseline = -(paint.descent() + paint.ascent()) / 2;
        int count = adapter.getItemsCount();
        // one more row each side, so rows slide in while dragging
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++)
        {
            // For i from -3 to 3, the row shows item currentItem + i; a non-cyclic wheel skips
            // indexes past either end and leaves those rows blank.
            int index = currentItem + i;
            if (isCyclic && count > 0)
            {
                index = (index % count + count) % count;
            }
            if (index < 0 || index >= count)
            {
                continue;
            }
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(i == 0 ? COLOR_CURRENT : COLOR_ITEM);
            String text = adapter.getItem(index).wheelItemText();
            // Row i sits i rows from the centre plus the drag offset; with 48 px rows and an
            // offset of 10, row -1 is drawn 38 px above centerY, plus the baseline shift.
            float y = centerY + i * itemHeight + scrollingOffset + baseline;
            canvas.drawText(text, centerX, y, paint);
            if (i == 0 && !TextUtils.isEmpty(label))
            {
                paint.setTextAlign(Paint.Align.LEFT);
                // The label sits a quarter of textSize to the right of the centred item text, and
                // it does not move with the drag offset.
                canvas.drawText(label, centerX + paint.measureText(text) / 2 + textSize / 4, centerY + baseline, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches are still consumed without an adapter, so the parent does not handle them
        // either.
        if (adapter == null)
        {
            return true;
        }
        // A drag that ends without a fling snaps to the nearest item.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP)
        {
            justify();
        }
        return true;
    }

    /**
     * 按位移滚动：向下为正。每满一行换到上一项，非循环滚轮在两端最多拉出半行。
     */
    void doScroll(int delta)
    {
        int itemsCount = adapter.getItemsCount();
        if (itemsCount == 0)
        {
            return;
        }
        int itemHeight = getItemHeight();
        scrollingOffset += delta;
        // Integer division truncates toward zero. Example with 48 px rows, currentItem 5 and 10
        // items: an offset of 20 plus a delta of 40 is 60, 60 / 48 = 1, so the wheel moves to item
        // 4 and keeps 60 - 48 = 12 px. An offset of -60 instead gives -1 and moves to item 6.
        int count = scrollingOffset / itemHeight;
        int pos = currentItem - count;
        if (isCyclic)
        {
            pos = (pos % itemsCount + itemsCount) % itemsCount;
        }
        else if (pos < 0)
        {
            // Past the first item, the step count is capped at currentItem, so the surplus stays
            // in the offset and is clamped below.
            count = currentItem;
            pos = 0;
        }
        else if (pos >= itemsCount)
        {
            // Past the last item, the count becomes the negative number of steps that reach the
            // last index, and the surplus likewise stays in the offset.
            count = currentItem - itemsCount + 1;
            pos = itemsCount - 1;
        }
        int offset = scrollingOffset - count * itemHeight;
        if (!isCyclic && (pos == 0 && offset > 0 || pos == itemsCount - 1 && offset < 0))
        {
            // At either end of a non-cyclic wheel, overscroll is held to half a row, which is ±24
            // px with 48 px rows.
            offset = Math.max(-itemHeight / 2, Math.min(itemHeight / 2, offset));
        }
        changeCurrentItem(pos);
        scrollingOffset = offset;
        invalidate();
    }

    /**
     * 对齐到最近的一项：超过半行时移到相邻项（如果有）
     */
    void justify()
    {
        if (adapter == null)
        {
            return;
        }
        // lastScrollY restarts at 0 to match the Scroller, which the snap animation below starts
        // from y = 0.
        lastScrollY = 0;
        int offset = scrollingOffset;
        int itemHeight = getItemHeight();
        // A move to a neighbour is allowed only if one exists in the offset's direction: a
        // positive offset needs an item before the current one, and a negative offset needs one
        // after it, unless the wheel is cyclic.
        boolean canMove = offset > 0 ? (isCyclic || currentItem > 0)
                : (isCyclic || currentItem < adapter.getItemsCount() - 1);
        if (canMove && Math.abs(offset) > itemHeight / 2)
        {
            // Example with 48 px rows: an offset of 30 is more than 24, so the animation distance
            // becomes 30 - 48 = -18; an offset of 20 stays 20.
            offset += offset > 0 ? -itemHeight : itemHeight;
        }
        // Offsets of one pixel or less are not animated; finishScrolling simply zeroes them.
        if (Math.abs(offset) > 1)
        {
            // The Scroller runs from y = 0 to y = offset over JUSTIFY_DURATION, and the queued
            // MESSAGE_JUSTIFY hands that animation to animationHandler.
            scroller.startScroll(0, 0, 0, offset, JUSTIFY_DURATION);
            setNextMessage(MESSAGE_JUSTIFY);
        }
        else
        {
            finishScrolling();
        }
    }

    void startScrolling()
    {
        isScrollingPerformed = true;
    }

    void finishScrolling()
    {
        isScrollingPerformed = false;
        scrollingOffset = 0;
        invalidate();
    }

    void clearMessages()
    {
        animationHandler.removeMessages(MESSAGE_SCROLL);
        animationHandler.removeMessages(MESSAGE_JUSTIFY);
    }

    void setNextMessage(int message)
    {
        // Pending scroll and justify messages are removed first, so a call here leaves only the
        // new message queued.
        clearMessages();
        animationHandler.sendEmptyMessage(message);
    }
}
