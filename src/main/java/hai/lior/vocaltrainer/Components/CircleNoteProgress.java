/*
 * Shows a square text label whose background is a `NoteProgressDrawable`. `updateProgress` and
 * `resetProgress` forward the fill level to that drawable. `init` must run first, because it
 * creates the drawable through `setNoteBackground`.
 */
package hai.lior.vocaltrainer.Components;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CircleNoteProgress extends LinearLayout {
    NoteProgressDrawable noteProgressDrawable;
    LinearLayout layout;
    TextView noteText;
    Context context;


    public CircleNoteProgress(Context _context) {
        super(_context);
        this.context = _context;
        init();
    }

    public CircleNoteProgress(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        this.context = _context;
        init();
    }

    public CircleNoteProgress(Context _context, AttributeSet attrs, int defStyle) {
        super(_context, attrs, defStyle);
        this.context = _context;
        init();
    }

    protected void init() {
        this.layout = new LinearLayout(this.getContext());

        this.noteText = new TextView(this.getContext());
        noteText.setText("");

        setNoteBackground();

        this.addView(noteText);
    }

    public void updateProgress(float perc) {
        // Delegates to the background drawable, which exists only after `setNoteBackground` has
        // run during construction.
        noteProgressDrawable.updateProgress(perc);
    }

    public void resetProgress() {
        // Resetting is just a progress of 0.
        updateProgress(0f);
    }

    protected void setNoteBackground() {
        noteProgressDrawable = new NoteProgressDrawable(this.getContext());

        // API levels below 16 lack `setBackground`, so the older call is used there.
        if(Build.VERSION.SDK_INT < 16) {
            noteText.setBackgroundDrawable(noteProgressDrawable);
        }else {
            noteText.setBackground(noteProgressDrawable);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int xNew = MeasureSpec.getSize(widthMeasureSpec);
        int yNew = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension( xNew, yNew);

        //calculate dimensions
        yNew = yNew - 10;
        // The same square-centering math as the circle badge: for a 300x110 spec the side is 100
        // and the left margin is 100. No top-alignment rule is needed because a `LinearLayout`
        // stacks its children from the top.
        int left = (int)(xNew/2f - yNew/2f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(yNew, yNew);
        params.setMargins(left, 10, 0, 0);
        noteText.setLayoutParams(params);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
