/*
 * Keeps a selected range as doubles inside fixed absolute bounds and hands it to a listener in the
 * bounds' own number type. A touch is turned into a whole step by valueAt, and onTouchEvent passes
 * it to moveThumb, which moves one selected value, redraws and may notify. onDraw turns values
 * back into x with xOf, over the same track, which is inset by the thumb radius at each end so
 * thumbs are drawn whole. In single mode a touch always moves the max value and the range is drawn
 * from the track's left end.
 */
package hai.lior.vocaltrainer.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import hai.lior.vocaltrainer.R;

/**
 * Bar with two thumbs over whole steps from absoluteMin to absoluteMax, or one thumb (the max
 * value) in single mode. A drag moves the nearest thumb, and the min thumb never passes the max.
 * The listener hears the values on release, and while dragging when notifyWhileDragging is set.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMin;
    private final T absoluteMax;
    /**
     * Whole-step values between absoluteMin and absoluteMax; the setters keep selectedMin no
     * greater than selectedMax.
     */
    private double selectedMin;
    private double selectedMax;
    private boolean notifyWhileDragging = false;
    private boolean isSingle = false;
    /**
     * Chosen on touch down and kept for the rest of the gesture, so the same thumb follows the
     * finger even when it passes the other one's position.
     */
    private boolean draggingMin = false;
    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Twelve density-independent pixels in pixels; it sets the track inset at both ends and,
     * through onMeasure, the view's height.
     */
    private final float thumbRadius;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        selectedMin = absoluteMin.doubleValue();
        selectedMax = absoluteMax.doubleValue();
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
        linePaint.setColor(ContextCompat.getColor(context, R.color.sub_text_color));
        rangePaint.setColor(ContextCompat.getColor(context, R.color.command_listening));
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.text_color));
    }

    public void setSelectedMinValue(T value) {
        // The value is first held at or below selectedMax, then raised to absoluteMin: with bounds
        // 0..10 and max 6, setSelectedMinValue(8) gives 6.
        selectedMin = Math.max(absoluteMin.doubleValue(), Math.min(value.doubleValue(), selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // The mirror of the min setter: with min 4, setSelectedMaxValue(2) gives 4, and anything
        // above absoluteMax gives absoluteMax.
        selectedMax = Math.min(absoluteMax.doubleValue(), Math.max(value.doubleValue(), selectedMin));
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setIsSingle(boolean isSingle) {
        this.isSingle = isSingle;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        double value = valueAt(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie the strict comparison picks the max one.
                // With min 2 and max 6 a touch at 4 moves max.
                draggingMin = !isSingle && Math.abs(value - selectedMin) < Math.abs(value - selectedMax);
                moveThumb(value, notifyWhileDragging);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(value, notifyWhileDragging);
                return true;
            case MotionEvent.ACTION_UP:
                // Release always notifies, so the listener hears the final values even when
                // notifyWhileDragging is off.
                moveThumb(value, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(double value, boolean notify) {
        // thumbs that stand together part the way the drag goes
        if (!isSingle && selectedMin == selectedMax && value != selectedMin) {
            // When both thumbs sit on one value the touch-down test ties and picks max, which
            // could not then move left past min; choosing by direction lets a leftward drag move
            // min instead.
            draggingMin = value < selectedMin;
        }
        if (draggingMin) {
            selectedMin = Math.min(value, selectedMax);
        } else {
            // In single mode the floor is absoluteMin rather than selectedMin, so the one thumb
            // can cover the whole bar.
            selectedMax = Math.max(value, isSingle ? absoluteMin.doubleValue() : selectedMin);
        }
        invalidate();
        if (notify && listener != null) {
            listener.onRangeSeekBarValuesChanged(this, toValue(selectedMin), toValue(selectedMax));
        }
    }

    /** The whole step nearest to x, held within the absolute bounds. */
    private double valueAt(float x) {
        double span = absoluteMax.doubleValue() - absoluteMin.doubleValue();
        double usable = getWidth() - 2 * thumbRadius;
        // norm is the position along the track from 0 to 1, clamped, with the track starting
        // thumbRadius in from the left. A view too narrow or not yet laid out maps every touch to
        // absoluteMin. Example: width 248, radius 24, span 10, x 124 gives (124 - 24) / 200 = 0.5
        // and so absoluteMin + 5.
        double norm = usable <= 0 ? 0 : Math.max(0, Math.min(1, (x - thumbRadius) / usable));
        return absoluteMin.doubleValue() + Math.round(norm * span);
    }

    private float xOf(double value) {
        double span = absoluteMax.doubleValue() - absoluteMin.doubleValue();
        // A span of zero puts every value at the left end instead of dividing by zero.
        double norm = span == 0 ? 0 : (value - absoluteMin.doubleValue()) / span;
        return (float) (thumbRadius + norm * (getWidth() - 2 * thumbRadius));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        // Integer and Long bounds get their own type back; any other Number type gets a Double
        // holding the rounded step.
        long step = Math.round(value);
        if (absoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) step);
        } else if (absoluteMin instanceof Long) {
            return (T) Long.valueOf(step);
        }
        return (T) Double.valueOf(step);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes whatever size the spec gives; height is four thumb radii, room for a thumb
        // with space above and below.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (thumbRadius * 4));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float lineHalf = thumbRadius / 4f;
        canvas.drawRect(thumbRadius, centerY - lineHalf, getWidth() - thumbRadius, centerY + lineHalf, linePaint);
        // In single mode the highlighted range runs from the track's left end to the one thumb.
        float minX = isSingle ? thumbRadius : xOf(selectedMin);
        float maxX = xOf(selectedMax);
        // Track, then range, then thumbs, so the thumbs cover the ends of the coloured bars.
        canvas.drawRect(minX, centerY - lineHalf, maxX, centerY + lineHalf, rangePaint);
        if (!isSingle) {
            canvas.drawCircle(minX, centerY, thumbRadius, thumbPaint);
        }
        canvas.drawCircle(maxX, centerY, thumbRadius, thumbPaint);
    }
}
