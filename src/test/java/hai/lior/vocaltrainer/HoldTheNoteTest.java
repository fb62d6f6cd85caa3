/*
 * Plays hold the note on the expert level. The timer must stay at zero while nothing is sung,
 * start on the first match, and stop when the note is lost. Wrong notes are then fed straight into
 * onRecorderMessage: the first is forgiven, the second ends the round, shows the held time and
 * stores it as the best.
 */
package hai.lior.vocaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.GameTimer;
import hai.lior.vocaltrainer.Fragments.GameKeyboardFragment;

import org.junit.Test;

public class HoldTheNoteTest extends AppTestCase {

    @Test
    public void theTimerStartsOnTheFirstMatchAndLosingTheNotePastTheStrikesScoresTheHeldTime() throws Exception {
        grantMicrophone();
        final HoldTheNoteActivity activity = openFromMenu(R.id.actionsHoldTheNoteActivity);
        AppData appData = AppData.getInstance(activity);
        // expert forgives one miss
        activity.gameUIFragment.getViewByIndex(2).performClick();
        idle();
        ViewGroup list = activity.infoDialogFragment.getView().findViewById(R.id.infoDialogListSelect);
        // The third entry of the level list.
        list.getChildAt(2).performClick();
        // 2.3 seconds of looper time, the sum written out; waitUntil then covers any rest.
        idleFor(1000 + 1200 + 100);
        waitUntil("it listens", () -> activity.gameKeyboardFragment.state == GameKeyboardFragment.STATE_LISTENING);
        assertEquals(activity.getString(R.string.command_hold_the_note_listening), text(activity.gameInfoFragment.getView(), R.id.command));
        // Five seconds of silence leave the timer at 0:00, since it starts only on a match.
        idleFor(5000);
        assertEquals("0:00", text(activity.gameInfoFragment.getView(), R.id.timer));

        sing(activity.keyPlayed);
        waitUntil("the timer runs", () -> !text(activity.gameInfoFragment.getView(), R.id.timer).equals("0:00"));
        idleFor(3000);
        // Silence gives the recorder no pitch and so no callback; the held time is read before any
        // miss arrives.
        sing(null);
        Thread.sleep(100);
        idle();
        String held = GameTimer.parseTime(activity.gameTimer.getTimeSec());
        // Six keys above the played one, wrapping around the keyboard through the modulo.
        String wrong = appData.keys[(activity.keyPlayed.index + 6) % appData.numKeys].note;
        // Called directly, so the miss count does not hang on the recorder's timing.
        activity.onRecorderMessage(wrong, 100);
        idle();
        assertFalse(activity.completeDialogFrameOpen);
        activity.onRecorderMessage(wrong, 100);
        idle();
        assertTrue(activity.completeDialogFrameOpen);
        assertEquals("Time: " + held, text(activity.completeDialogFragment.getView(), R.id.timeCompleteDialogText));
        assertEquals(held, GameTimer.parseTime(appData.getHighScore(AppData.HOLD_NOTE)));

        // a shorter hold keeps the longer best
        appData.setHighScore(AppData.HOLD_NOTE, 1, AppData.SCORE_MAX_BETTER);
        // The stored best is unchanged after a smaller score is offered.
        assertEquals(held, GameTimer.parseTime(appData.getHighScore(AppData.HOLD_NOTE)));
    }
}
