package hai.lior.vocaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.GameTimer;
import hai.lior.vocaltrainer.Fragments.GameKeyboardFragment;

import org.junit.Test;

public class SingleNoteTest extends AppTestCase {

    private SingleNoteActivity openAndPlay() throws Exception {
        grantMicrophone();
        SingleNoteActivity activity = openFromMenu(R.id.actionsSingleNoteActivity);
        activity.gameUIFragment.getViewByIndex(0).performClick();
        idleFor(1000);
        assertTrue(played(activity.keyPlayed));
        assertEquals(R.drawable.key_hit, resOf(activity.gameKeyboardFragment.getKeyByIndex(activity.keyPlayed.index).getBackground()));
        idleFor(1300);
        assertEquals(GameKeyboardFragment.STATE_LISTENING, activity.gameKeyboardFragment.state);
        assertEquals(activity.getString(R.string.command_single_note_listening), text(activity.gameInfoFragment.getView(), R.id.command));
        return activity;
    }

    @Test
    public void singingThePlayedNoteCompletesWithTheBestTime() throws Exception {
        final SingleNoteActivity activity = openAndPlay();
        idleFor(3000);
        String time = text(activity.gameInfoFragment.getView(), R.id.timer);
        sing(activity.keyPlayed);
        waitUntil("the complete dialog opens", () -> activity.completeDialogFrameOpen);
        assertEquals(100f, activity.keyProgress, 0);
        android.view.View dialog = activity.completeDialogFragment.getView();
        assertEquals(activity.getString(R.string.complete_title_success), text(dialog, R.id.completeDialogTitle));
        assertEquals("Success: 100%", text(dialog, R.id.successCompleteDialogText));
        assertEquals("Time: " + time, text(dialog, R.id.timeCompleteDialogText));
        assertEquals("Best time: " + time, text(dialog, R.id.bestCompleteDialogText));
        assertEquals(time, GameTimer.parseTime(AppData.getInstance(activity).getHighScore(AppData.SINGLE_NOTE)));
    }

    @Test
    public void silenceUntilTimeOutFails() throws Exception {
        SingleNoteActivity activity = openAndPlay();
        idleFor((BaseActivity.TASK_MAX_TIME + 1) * 1000L);
        assertTrue(activity.completeDialogFrameOpen);
        android.view.View dialog = activity.completeDialogFragment.getView();
        assertEquals(activity.getString(R.string.complete_title_fail), text(dialog, R.id.completeDialogTitle));
        assertEquals("Success: 0%", text(dialog, R.id.successCompleteDialogText));
        assertFalse(activity.completeDialogFragment.isHidden());
    }
}
