/*
 * Draws a translucent dark overlay with a transparent circle cut out around the view the tutorial
 * is pointing at. `moveHighlight` takes the circle from a `TutorialFrameData` and requests a
 * redraw; `onDraw` paints the overlay into an offscreen bitmap, punches the hole, and copies the
 * result onto the view.
 */
package hai.lior.vocaltrainer.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import hai.lior.vocaltrainer.Classes.TutorialFrameData;

public class TutorialBgFrame extends RelativeLayout {
    private Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Context context;
    private Bitmap workBitmap = null;
    private Canvas workCanvas = null;
    /**
     * Holds x, y and radius for the hole, or null when the current frame has no highlight and the
     * whole area stays dimmed.
     */
    private int[] targetLocation = null;
    private int width = 100;
    private int height = 100;

    public TutorialBgFrame(Context _context) {
        super(_context);
        this.context = _context;
        init();
    }

    public TutorialBgFrame(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        this.context = _context;
        init();
    }

    public TutorialBgFrame(Context _context, AttributeSet attrs, int defStyle) {
        super(_context, attrs, defStyle);
        this.context = _context;
        init();
    }

    protected void init() {
        // A layout group skips onDraw unless told otherwise; this overlay draws itself.
        setWillNotDraw(false);
        eraser = new Paint();
        eraser.setColor(0xFFFFFFFF);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        paint = new Paint();
        // An alpha of 0xaa over black gives the dim layer; `drawColor` uses only this colour.
        paint.setColor(0xaa000000);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    public void moveHighlight(TutorialFrameData frame) {
        if(frame.highlightView != null) {
            // The three slots are filled as center x, center y and radius, matching the
            // `drawCircle` call in `onDraw`.
            this.targetLocation = new int[3];
            frame.getHighlighLocation(this.targetLocation);
        }else {
            this.targetLocation = null;
        }

        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is created at the view's size on the first draw and reused after that, so its
        // size is fixed from then on.
        if(workBitmap == null) {
            width = this.getWidth();
            height = this.getHeight();

            workBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            workCanvas = new Canvas(workBitmap);
        }

        // Painting into a separate bitmap means the CLEAR-mode circle erases only overlay pixels,
        // not the content beneath this view. Clearing first stops the old hole position from
        // persisting.
        workBitmap.eraseColor(Color.TRANSPARENT);
        workCanvas.drawColor(paint.getColor());
        // cut a transparent circle out of the dimmed overlay around the highlighted view
        if(targetLocation != null) {
            workCanvas.drawCircle(targetLocation[0], targetLocation[1], targetLocation[2], eraser);
        }
        canvas.drawBitmap(workBitmap, 0, 0, null);
    }

    /**
     * Returns the live array, not a copy, or null when there is no highlight.
     */
    public int[] getTargetLocation() {
        return this.targetLocation;
    }
}
