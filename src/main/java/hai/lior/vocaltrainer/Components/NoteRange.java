/*
 * Lets the user pick a low and high note from the app's key list with a two-thumb seek bar. Every
 * thumb move is written to the shared `AppData` and shown as a "low - high" note label. A start
 * button sends "exit_and_play_selected" to the registered `InnerDialogListener`. All three views
 * are added to the `infoDialogNoteRangeContainer` found under this view.
 */
package hai.lior.vocaltrainer.Components;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Interfaces.InnerDialogListener;
import hai.lior.vocaltrainer.R;

public class NoteRange extends LinearLayout {
    protected TextView notesRangeDisplay;
    protected TextView playBtn;
    /**
     * Must be set through `setInnerDialogMessageCallback` before the start button is tapped,
     * because the click handler calls it without a null check.
     */
    protected InnerDialogListener innerDialogListener;
    protected AppData appData;

    public NoteRange(Context _context) {
        super(_context);
        init(_context);
    }

    public NoteRange(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        init(_context);
    }

    public NoteRange(Context _context, AttributeSet attrs, int defStyle) {
        super(_context, attrs, defStyle);
        init(_context);
    }

    public void setInnerDialogMessageCallback(InnerDialogListener callback) {
        this.innerDialogListener = callback;
    }

    @SuppressWarnings("unchecked")
    protected void init(Context _context) {
        this.appData = AppData.getInstance(_context);

        // Bar values are key indices from 0 to `numKeys - 1`, and the thumbs start at the range
        // already stored in `AppData`.
        RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(0, appData.numKeys - 1, _context);
        // With notify-while-dragging on, `updateNotesRange` runs on every drag step, not just on
        // release, so `AppData` follows the thumbs live.
        seekBar.setNotifyWhileDragging(true);
        seekBar.setSelectedMinValue(appData.getNotesRangeMin());
        seekBar.setSelectedMaxValue(appData.getNotesRangeMax());
        // set listener
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // handle changed range values
                updateNotesRange(minValue, maxValue);
            }
        });

        LinearLayout layout = this.findViewById(R.id.infoDialogNoteRangeContainer);

        layout.addView(seekBar);


        notesRangeDisplay = new TextView(_context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 10, 0, 0);

        notesRangeDisplay.setLayoutParams(params);
        notesRangeDisplay.setTextSize(20f);
        notesRangeDisplay.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        notesRangeDisplay.setTextColor(getResources().getColor(R.color.text_color));
        // The label shows "-" until the first thumb change; the stored range is not displayed at
        // startup.
        notesRangeDisplay.setText("-");
        notesRangeDisplay.setClickable(false);

        layout.addView(notesRangeDisplay);

        playBtn = new TextView(_context);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.setMargins(0, 80, 0, 0);
        params2.gravity = Gravity.BOTTOM | Gravity.CENTER;

        playBtn.setLayoutParams(params2);
        playBtn.setPadding(80, 40, 80, 40);
        playBtn.setTextSize(18f);
        playBtn.setClickable(true);
        playBtn.setGravity(Gravity.CENTER);
        playBtn.setTextColor(getResources().getColor(R.color.dark_text_color));

        if(Build.VERSION.SDK_INT < 16) {
            playBtn.setBackgroundDrawable(ContextCompat.getDrawable(_context, R.drawable.bg_start_exercise));
        }else {
            playBtn.setBackground(ContextCompat.getDrawable(_context, R.drawable.bg_start_exercise));
        }

        playBtn.setText(getResources().getString(R.string.ui_start_exercise));

        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the same message that `SelectList` sends when a row is picked, so the
                // dialog owner handles both the same way.
                innerDialogListener.onInnerDialogMessage("exit_and_play_selected");
            }
        });

        layout.addView(playBtn);
    }

    public void updateNotesRange(int newMin, int newMax) {
        // The label reads the range back from `AppData` rather than using the arguments, so it
        // shows whatever was stored. For example, min 3 and max 10 display as `keys[3].note` + " -
        // " + `keys[10].note`.
        appData.setNotesRange(newMin, newMax);

        notesRangeDisplay.setText(appData.keys[appData.getNotesRangeMin()].note + " - " + appData.keys[appData.getNotesRangeMax()].note);
    }
}
