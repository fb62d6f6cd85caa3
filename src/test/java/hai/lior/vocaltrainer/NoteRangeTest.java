/*
 * Checks the note-range page and the single-note select page of the info dialog by sending
 * simulated touch drags to a RangeSeekBar, then reading the stored AppData range, the label and
 * the note the exercise picks. xOf turns a key index from 0 to 44 into an x position on the bar,
 * and drag sends one down, move and up sequence between two such positions. The bar has to be laid
 * out before xOf is called, because the position depends on its width.
 */
package hai.lior.vocaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Components.RangeSeekBar;

import org.junit.Test;

public class NoteRangeTest extends AppTestCase {

    @Test
    public void draggingTheRangeStoresItAndStartSendsTheExerciseOn() throws Exception {
        SingleNoteActivity activity = openFromMenu(R.id.actionsSingleNoteActivity);
        AppData appData = AppData.getInstance(activity);
        // View index 1 of the game UI opens the range page.
        activity.gameUIFragment.getViewByIndex(1).performClick();
        idleFor(100);
        ViewGroup page = activity.infoDialogFragment.getView().findViewById(R.id.infoDialogNoteRangeContainer);
        assertTrue(page.isShown());
        View bar = page.getChildAt(0);
        TextView label = (TextView) page.getChildAt(1);
        // The default range spans every key: index 0 is E2 and index 44 is C6.
        assertEquals("E2 - C6", label.getText().toString());

        // The low thumb is dragged first, from index 0 to index 12 (E3), and then the high thumb
        // from index 44 to index 32 (C5).
        drag(bar, xOf(bar, 0), xOf(bar, 12));
        drag(bar, xOf(bar, 44), xOf(bar, 32));
        assertEquals(12, appData.getNotesRangeMin());
        assertEquals(32, appData.getNotesRangeMax());
        assertEquals("E3 - C5", label.getText().toString());

        // the low thumb stops at the high one
        drag(bar, xOf(bar, 12), xOf(bar, 44));
        assertEquals("C5 - C5", label.getText().toString());
        // Both thumbs now sit on index 32, and a drag to the left is expected to move the low one
        // down to 20.
        drag(bar, xOf(bar, 32), xOf(bar, 20));
        assertEquals(20, appData.getNotesRangeMin());

        // Child 2 of the page is its start button.
        page.getChildAt(2).performClick();
        idle();
        assertTrue(activity.infoDialogFragment.isHidden());
        // The key played on start must lie inside the stored range of 20 to 32, and its note is
        // shown in view 3.
        assertTrue(activity.keyPlayed.index >= 20 && activity.keyPlayed.index <= 32);
        assertEquals(activity.keyPlayed.note, ((TextView) activity.gameUIFragment.getViewByIndex(3)).getText().toString());
    }

    @Test
    public void selectNotePageMovesOneThumbToTheKeyThatIsPlayed() throws Exception {
        launchMain();
        SingFullSongActivity activity = start(SingFullSongActivity.class, new Intent(main.get(), SingFullSongActivity.class));
        activity.onGameMessage(BaseActivity.UI_SELECT_NOTE);
        idleFor(100);
        ViewGroup page = activity.infoDialogFragment.getView().findViewById(R.id.infoDialogNoteSelectContainer);
        assertTrue(page.isShown());
        View bar = page.getChildAt(0);
        drag(bar, xOf(bar, 0), xOf(bar, 24));
        assertEquals("E4", ((TextView) page.getChildAt(1)).getText().toString());
        assertEquals("E4", AppData.getInstance(activity).selectedKey.note);

        activity.infoDialogFragment.getView().findViewById(R.id.exitBtn).performClick();
        activity.gameUIFragment.getViewByIndex(0).performClick();
        idleFor(1000);
        assertTrue(played(AppData.getInstance(activity).getKeybyNote("E4")));
    }

    /**
     * Treats the track as inset by 12 dp at each end and scales value/44 across the rest. For
     * example, at density 1 and a width of 264, value 22 gives 12 + 0.5 × 240 = 132.
     */
    private static float xOf(View bar, int value) {
        float radius = 12 * bar.getResources().getDisplayMetrics().density;
        return radius + value / 44f * (bar.getWidth() - 2 * radius);
    }

    /**
     * Every event is at the bar's vertical centre, with the move at the midpoint, so the bar sees
     * one continuous drag over 100 ms.
     */
    private static void drag(View bar, float fromX, float toX) {
        assertTrue(bar instanceof RangeSeekBar);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
