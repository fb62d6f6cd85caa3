/*
 * Builds a square note badge: a centered text label with a circle image stacked over it. The
 * caller updates the label through `setNoteText`, which hands the change to the UI thread. Each
 * measure pass sizes both children to one square taken from the available height and centers it
 * horizontally.
 */
package hai.lior.vocaltrainer.Components;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hai.lior.vocaltrainer.R;

public class CircleNoteLayout  extends RelativeLayout {
    ImageView circOver;
    TextView noteText;
    Context context;

    public static final String STATE_REG = "reg";
    public static final String STATE_MATCH = "match";
    /**
     * Starts as `STATE_REG`; `setNoteState` only records the latest value passed in.
     */
    protected String curState = STATE_REG;

    public CircleNoteLayout(Context _context) {
        super(_context);
        this.context = _context;
        init();
    }

    public CircleNoteLayout(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        this.context = _context;
        init();
    }

    public CircleNoteLayout(Context _context, AttributeSet attrs, int defStyle) {
        super(_context, attrs, defStyle);
        this.context = _context;
        init();
    }

    public TextView getNoteCircle() {
        return noteText;
    }

    protected void init() {
        // The text view is added before the circle image, so the image is drawn on top of the
        // label.
        this.noteText = new TextView(this.getContext());
        noteText.setText("-");
        noteText.setGravity(Gravity.CENTER);
        noteText.setTextSize(20);

        this.addView(noteText);

        this.circOver = new ImageView(this.getContext());
        setImage(circOver, R.drawable.circle_over);
        circOver.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.addView(circOver);
    }

    protected void setImage(ImageView v, int drawableId) {
        v.setImageDrawable(ContextCompat.getDrawable(this.getContext(), drawableId));
    }

    /**
     * API levels below 16 lack `setBackground`, so the older `setBackgroundDrawable` is used
     * there.
     */
    protected void setNoteBackground(View v, int drawableId) {
        if(Build.VERSION.SDK_INT < 16) {
            v.setBackgroundDrawable(ContextCompat.getDrawable(this.getContext(), drawableId));
        }else {
            v.setBackground(ContextCompat.getDrawable(this.getContext(), drawableId));
        }
    }

    public void setNoteState(String state) {
        if(state == STATE_MATCH && curState != STATE_MATCH) {

        }else if (state == STATE_REG) {

        }

        curState = state;
    }

    public void setNoteText(final String note) {
        ((Activity)this.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                noteText.setText(note);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int xNew = MeasureSpec.getSize(widthMeasureSpec);
        int yNew = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension( xNew, yNew);

        //calculate dimensions
        yNew = yNew - 10;
        int left = (int)(xNew/2f - yNew/2f);

        // One params object is shared by both children, so the circle image covers the label
        // exactly.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(yNew, yNew);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(left, 10, 0, 0);

        noteText.setLayoutParams(params);
        circOver.setLayoutParams(params);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
