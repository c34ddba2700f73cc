// Stand-in for com.appyvet.materialrangebar.RangeBar (Material RangeBar), which Maven Central does not
// serve at any version: a small View with two thumbs over the ticks 0, 1, ..., 5 (a rating range). A drag
// moves the thumb nearest the touch to the nearest tick (never past the other thumb);
// setRangePinsByValue places both thumbs (snapped to ticks, clamped to the range). Whenever a thumb
// lands on a new tick the listener is told both indices and both values as text ("0".."5").
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private static final float TICK_START = 0f;
    private static final float TICK_END = 5f;
    private static final float TICK_INTERVAL = 1f;
    private static final int TICK_COUNT = Math.round((TICK_END - TICK_START) / TICK_INTERVAL) + 1;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int leftIndex = 0;
    private int rightIndex = TICK_COUNT - 1;
    private boolean draggingLeft;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout attributes are not read here, so the ticks stay fixed at 0 to 5, one apart. The
     * real RangeBar reads its tick start, end and interval, among other attributes, from the
     * layout.
     */
    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbRadius = dp(10);
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(dp(2));
        rangePaint.setColor(0xFF00796B);
        rangePaint.setStrokeWidth(dp(4));
        thumbPaint.setColor(0xFF00796B);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /** Puts the thumbs on the ticks nearest the two values (in either order). */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int a = indexOf(leftPinValue);
        int b = indexOf(rightPinValue);
        setIndices(Math.min(a, b), Math.max(a, b));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = Math.round(thumbRadius * 2 + dp(16));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(xOf(0), y, xOf(TICK_COUNT - 1), y, barPaint);
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, rangePaint);
        for (int i = 0; i < TICK_COUNT; i++) {
            canvas.drawCircle(xOf(i), y, dp(2), barPaint);
        }
        canvas.drawCircle(xOf(leftIndex), y, thumbRadius, thumbPaint);
        canvas.drawCircle(xOf(rightIndex), y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = nearestIndex(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                float toLeft = Math.abs(event.getX() - xOf(leftIndex));
                float toRight = Math.abs(event.getX() - xOf(rightIndex));
                // equal distances (thumbs on one tick): the side the touch is on decides
                draggingLeft = toLeft < toRight || (toLeft == toRight && event.getX() < xOf(leftIndex));
                moveThumb(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(index);
                return true;
            case MotionEvent.ACTION_UP:
                moveThumb(index);
                performClick();
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveThumb(int index) {
        if (draggingLeft) {
            setIndices(Math.min(index, rightIndex), rightIndex);
        } else {
            setIndices(leftIndex, Math.max(index, leftIndex));
        }
    }

    private void setIndices(int left, int right) {
        if (left == leftIndex && right == rightIndex) {
            return;
        }
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, valueText(leftIndex), valueText(rightIndex));
        }
    }

    private static int indexOf(float value) {
        int index = Math.round((value - TICK_START) / TICK_INTERVAL);
        return Math.max(0, Math.min(TICK_COUNT - 1, index));
    }

    private static String valueText(int index) {
        float value = TICK_START + index * TICK_INTERVAL;
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private float xOf(int index) {
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        return left + (right - left) * index / (TICK_COUNT - 1);
    }

    private int nearestIndex(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        if (right <= left) {
            return 0;
        }
        int index = Math.round((x - left) / (right - left) * (TICK_COUNT - 1));
        return Math.max(0, Math.min(TICK_COUNT - 1, index));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
