/*
 * Plays the find-by-interval exercise: a started round must show the played and target notes,
 * sound the played key, and light both keys; singing the played note gives no progress, while
 * singing the target finishes with the success dialog. A second test narrows the note range to two
 * keys and then to one.
 */
package hai.lior.vocaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AppData;

import org.junit.Test;

public class FindByIntervalTest extends AppTestCase {

    @Test
    public void singingTheTargetWithinTheIntervalCompletes() throws Exception {
        grantMicrophone();
        final FindByIntervalActivity activity = openFromMenu(R.id.actionsFindByIntervalActivity);
        // Clicking the view at index 0 starts a round and picks keyPlayed and keyToListen.
        activity.gameUIFragment.getViewByIndex(0).performClick();
        String shown = ((TextView) activity.gameUIFragment.getViewByIndex(3)).getText().toString();
        assertEquals(activity.getString(R.string.command_hold_the_note_played) + ": " + activity.keyPlayed.note + " | "
                + activity.getString(R.string.command_hold_the_note_target) + ": " + activity.keyToListen.note, shown);
        assertNotEquals(activity.keyPlayed.note, activity.keyToListen.note);
        // The target lies at most four keys from the played note.
        assertTrue(Math.abs(activity.keyToListen.index - activity.keyPlayed.index) <= 4);
        // One second of looper time, by which the played key has sounded; 1.3 seconds more and the
        // keyboard shows target and played key.
        idleFor(1000);
        assertTrue(played(activity.keyPlayed));
        idleFor(1300);
        assertEquals(R.drawable.key_preview, resOf(activity.gameKeyboardFragment.getKeyByIndex(activity.keyToListen.index).getBackground()));
        assertEquals(R.drawable.key_hit, resOf(activity.gameKeyboardFragment.getKeyByIndex(activity.keyPlayed.index).getBackground()));

        // 300 ms of the played note must leave progress at zero: only the target counts.
        sing(activity.keyPlayed);
        Thread.sleep(300);
        idle();
        assertEquals(0f, activity.keyProgress, 0);
        sing(activity.keyToListen);
        waitUntil("the target completes", () -> activity.completeDialogFrameOpen);
        assertEquals(activity.getString(R.string.complete_title_success), text(activity.completeDialogFragment.getView(), R.id.completeDialogTitle));
    }

    @Test
    public void aRangeOfTwoKeysTargetsTheOtherKeyAndOfOneKeyShowsTheRangeError() throws Exception {
        launchMain();
        AppData appData = AppData.getInstance(main.get());
        appData.setNotesRange(20, 21);
        FindByIntervalActivity activity = openFromMenu(R.id.actionsFindByIntervalActivity);
        activity.gameUIFragment.getViewByIndex(0).performClick();
        // With only keys 20 and 21 in range one is played and the other targeted, so their indices
        // sum to 41.
        assertEquals(20 + 21, activity.keyPlayed.index + activity.keyToListen.index);

        // A range of a single key leaves no other key to aim for, and the range error is shown
        // instead.
        appData.setNotesRange(20, 20);
        activity = openFromMenu(R.id.actionsFindByIntervalActivity);
        activity.gameUIFragment.getViewByIndex(0).performClick();
        idle();
        assertEquals(activity.getString(R.string.error_range_title), text(activity.gameInfoFragment.getView(), R.id.command));
        assertEquals(activity.getString(R.string.error_range_body), ((TextView) activity.gameUIFragment.getViewByIndex(3)).getText().toString());
    }
}
