/*
 * Lets the user pick one note with a single-thumb seek bar over the app's key indices. Each thumb
 * move sets `AppData.selectedKey` to the matching key and shows that key's note.
 */
package hai.lior.vocaltrainer.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.R;

public class SelectNote extends LinearLayout {
    protected AppData appData;

    protected TextView noteDisplay;

    public SelectNote(Context _context) {
        super(_context);
        init(_context);
    }

    public SelectNote(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        init(_context);
    }

    public SelectNote(Context _context, AttributeSet attrs, int defStyle) {
        super(_context, attrs, defStyle);
        init(_context);
    }

    @SuppressWarnings("unchecked")
    protected void init(Context _context) {
        this.appData = AppData.getInstance(_context);

        RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(0, appData.numKeys - 1, _context);
        seekBar.setNotifyWhileDragging(true);
        // In single mode only the max thumb is used, so the start position and the listener both
        // work with the max value and ignore the min.
        seekBar.setIsSingle(true);
        // The thumb starts at the currently selected key's index.
        seekBar.setSelectedMaxValue(appData.selectedKey.index);
        // set listener
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // handle changed range values
                updateNotesRange(maxValue);
            }
        });

        LinearLayout layout = this.findViewById(R.id.infoDialogNoteSelectContainer);

        layout.addView(seekBar);


        noteDisplay = new TextView(_context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(0, 10, 0, 0);

        noteDisplay.setLayoutParams(params);
        noteDisplay.setTextSize(20f);
        noteDisplay.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        noteDisplay.setTextColor(getResources().getColor(R.color.text_color));
        // The label shows "-" until the thumb first moves; it does not show the current key at
        // startup.
        noteDisplay.setText("-");

        layout.addView(noteDisplay);
    }

    public void updateNotesRange(int newMax) {
        // `newMax` comes straight from the bar, whose range is 0 to `numKeys - 1`, so it is a
        // valid index into `keys`.
        appData.selectedKey = appData.keys[newMax];

        noteDisplay.setText(appData.selectedKey.note);
    }
}
