/*
 * Tests SingAPhraseActivity. The phrase, direction and difficulty list pages must store their
 * choice in shared preferences and restart the phrase. The phrase is sung note by note and scored
 * as a time per note, and Next slides the phrase up through the stored note range until it no
 * longer fits. The choose helper opens a list page and taps one row. startInRange stores a range
 * through the main activity before the exercise opens and then presses START.
 */
package hai.lior.vocaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.GameTimer;
import hai.lior.vocaltrainer.Fragments.GameKeyboardFragment;

import org.junit.Test;

public class SingAPhraseTest extends AppTestCase {

    /**
     * These are indexes for gameUIFragment.getViewByIndex: the four controls, then NOTES, the text
     * view showing the current phrase or a message.
     */
    private static final int PHRASE = 0, ASC_DESC = 1, RANGE = 2, DIFFICULTY = 3, START = 4, NOTES = 5;

    private String shownNotes(SingAPhraseActivity activity) {
        return ((TextView) activity.gameUIFragment.getViewByIndex(NOTES)).getText().toString();
    }

    private String command(BaseActivity activity) {
        return text(activity.gameInfoFragment.getView(), R.id.command);
    }

    /** Opens a list page from its button, checks its size and taps one row. */
    private void choose(SingAPhraseActivity activity, int button, int items, int row) {
        activity.gameUIFragment.getViewByIndex(button).performClick();
        idle();
        ViewGroup list = activity.infoDialogFragment.getView().findViewById(R.id.infoDialogListSelect);
        assertTrue(list.isShown());
        assertEquals(items, list.getChildCount());
        list.getChildAt(row).performClick();
        idle();
        // Tapping a row is expected to close the dialog as well as apply the choice.
        assertTrue(activity.infoDialogFragment.isHidden());
    }

    private SingAPhraseActivity startInRange(int min, int max) throws Exception {
        launchMain();
        // The range is stored before the exercise opens, so the first phrase is placed inside it.
        AppData.getInstance(main.get()).setNotesRange(min, max);
        SingAPhraseActivity activity = openFromMenu(R.id.actionsSingAPhraseActivity);
        activity.gameUIFragment.getViewByIndex(START).performClick();
        return activity;
    }

    @Test
    public void listPagesStoreTheChoiceAndStartThePhrase() throws Exception {
        SingAPhraseActivity activity = openFromMenu(R.id.actionsSingAPhraseActivity);
        SharedPreferences prefs = activity.getSharedPreferences("vocal_trainer_pref", Context.MODE_PRIVATE);
        AppData appData = AppData.getInstance(activity);

        // There are six phrases. Row 3 in the default range gives E2, G#2 and B2, and choosing it
        // starts playing at once.
        choose(activity, PHRASE, 6, 3);
        assertEquals(3, appData.getListSelected(AppData.LIST_TYPE_PHRASE).index);
        assertEquals(3, prefs.getInt("selectedPharse", -1));
        assertEquals("E2,G#2,B2", shownNotes(activity));
        assertEquals(GameKeyboardFragment.STATE_PLAYING, activity.gameKeyboardFragment.state);

        // Direction row 1 reverses the same phrase.
        choose(activity, ASC_DESC, 2, 1);
        assertEquals(1, prefs.getInt("selectedPharseAscDesc", -1));
        assertEquals("B2,G#2,E2", shownNotes(activity));

        // The default step is HEIGHT / 25 / 0.6, and difficulty row 2 divides by 25 × 1.8 instead.
        // If HEIGHT were 1500, the step would fall from 100 to about 33.3.
        float normalStep = MainActivity.HEIGHT / 25f / 0.6f;
        assertEquals(normalStep, activity.keyProgressDelta, 0.01);
        choose(activity, DIFFICULTY, 3, 2);
        assertEquals(2, prefs.getInt("selectedDifficulty", -1));
        assertEquals(MainActivity.HEIGHT / (25 * 1.8f), activity.keyProgressDelta, 0.01);
    }

    @Test
    public void thePhraseIsSungNoteByNoteAndTimedPerNote() throws Exception {
        grantMicrophone();
        final SingAPhraseActivity activity = openFromMenu(R.id.actionsSingAPhraseActivity);
        AppData appData = AppData.getInstance(activity);
        activity.gameUIFragment.getViewByIndex(START).performClick();
        idleFor(1000);
        // The default phrase is keys[0] (E2) and then keys[2] (F#2), played about 1 s and 2.2 s
        // after START.
        assertTrue(played(appData.keys[0]));
        idleFor(1200);
        assertTrue(played(appData.keys[2]));
        idleFor(1300);
        // Once playback ends, the command asks for the first note by name.
        assertEquals(activity.getString(R.string.command_sing_a_phrase_listening) + " E2", command(activity));
        // The extra idle time counts toward the elapsed time, so the per-note score later is at
        // least 2.
        idleFor(4000);

        sing(appData.keys[0]);
        String second = activity.getString(R.string.command_sing_a_phrase_listening) + " F#2";
        waitUntil("the second note is asked", () -> command(activity).equals(second));
        // Singing the first note moves keyPlayedInt to the second note.
        assertEquals(1, activity.keyPlayedInt);
        sing(appData.keys[2]);
        waitUntil("the phrase completes", () -> activity.completeDialogFrameOpen);
        // This is the first completed run, so the stored best per-note score equals this run's
        // score, and both dialog lines show the same text.
        int perNote = AppData.getInstance(activity).getHighScore(AppData.SING_PHRASE);
        String perNoteText = GameTimer.parseTime(perNote) + "/" + activity.getString(R.string.per_note);
        View dialog = activity.completeDialogFragment.getView();
        assertEquals("Time: " + perNoteText, text(dialog, R.id.timeCompleteDialogText));
        assertEquals("Best time: " + perNoteText, text(dialog, R.id.bestCompleteDialogText));
        assertTrue(perNote >= 2);
    }

    @Test
    public void nextMovesTheWindowUpUntilThePhraseNoLongerFits() throws Exception {
        // In the range 40 to 44 the phrase shows as indexes 40 and 42. Each Next moves it up one
        // semitone, to 41 and 43, then 42 and 44. The third Next would need index 45, beyond 44,
        // so the exercise ends.
        SingAPhraseActivity activity = startInRange(40, 44);
        assertEquals("G#5,A#5", shownNotes(activity));
        View next = activity.completeDialogFragment.getView().findViewById(R.id.nextBtn);
        next.performClick();
        assertEquals("A5,B5", shownNotes(activity));
        next.performClick();
        assertEquals("A#5,C6", shownNotes(activity));
        next.performClick();
        idle();
        assertEquals(activity.getString(R.string.exercise_ended), shownNotes(activity));
        assertEquals(activity.getString(R.string.command_init), command(activity));
        // When the exercise ends, the command returns to its initial text and the keyboard goes
        // idle.
        assertEquals(GameKeyboardFragment.STATE_IDLE, activity.gameKeyboardFragment.state);
    }

    @Test
    public void aRangeTooSmallForThePhraseShowsTheRangeError() throws Exception {
        // The phrase spans two semitones, but the range 10 to 11 holds only one, so the range
        // error is shown instead of a phrase.
        SingAPhraseActivity activity = startInRange(10, 11);
        idle();
        assertEquals(activity.getString(R.string.error_range_title), command(activity));
        assertEquals(activity.getString(R.string.error_range_body), shownNotes(activity));
        assertEquals(GameKeyboardFragment.STATE_IDLE, activity.gameKeyboardFragment.state);
    }
}
