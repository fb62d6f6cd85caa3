/*
 * Draws a round progress ring: a full circle as the track and, over it, an arc from the top whose
 * sweep follows the stored progress. updateProgress clamps the value, stores it and asks for a
 * redraw. draw works out the stroke width and the oval from the current bounds on every call, so a
 * change of size needs no other step. Alpha and colour filter go to both paints alike.
 */
package hai.lior.vocaltrainer.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import hai.lior.vocaltrainer.R;

/**
 * Round progress of the note being sung: an empty ring at 0, a full one at 100, drawn in the
 * largest square centred in the bounds.
 */
public class NoteProgressDrawable extends Drawable {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Percent from 0 to 100, kept in range by updateProgress and read by draw.
     */
    private float progress = 0;

    public NoteProgressDrawable(Context context) {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.command_idle));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.command_listening));
    }

    /**
     * perc runs from 0 to 100; values outside are held at the nearest end.
     */
    public void updateProgress(float perc) {
        progress = Math.max(0, Math.min(100, perc));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        // The stroke is a tenth of the smaller side: bounds of 200 by 120 give size 120 and a
        // stroke of 12.
        float stroke = size / 10f;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        // The oval is inset by half the stroke because a stroke is centred on its path; without
        // the inset the outer half of the ring would fall outside the square. With size 120 and
        // stroke 12 the oval is 108 across.
        oval.set(bounds.centerX() - size / 2f + stroke / 2f, bounds.centerY() - size / 2f + stroke / 2f,
                bounds.centerX() + size / 2f - stroke / 2f, bounds.centerY() + size / 2f - stroke / 2f);
        canvas.drawOval(oval, trackPaint);
        if (progress > 0) {
            // -90 degrees is the top, and the sweep runs clockwise: progress 25 gives 90 degrees,
            // ending at the right.
            canvas.drawArc(oval, -90, 360f * progress / 100f, false, progressPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        trackPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        trackPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, since the ring leaves the corners and the centre undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
