/*
 * Tests SingleNoteActivity from its start button to the complete dialog. This covers the played
 * key lighting up, the listening state, success by singing, failure on time-out, and the dialog's
 * again, next and exit buttons. It also covers the first-visit tutorial, touches on screen keys,
 * and the order in which Back closes dialogs before leaving. openAndPlay is the shared setup: it
 * starts an exercise and returns once the keyboard is listening. Time passes through idleFor, and
 * time-outs are either waited for or sent straight to onGameTimerMessage.
 */
package hai.lior.vocaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.GameTimer;
import hai.lior.vocaltrainer.Classes.Key;
import hai.lior.vocaltrainer.Components.TutorialBgFrame;
import hai.lior.vocaltrainer.Fragments.GameKeyboardFragment;

import org.junit.Test;

public class SingleNoteTest extends AppTestCase {

    /**
     * The note is expected to sound with its key showing key_hit within 1 s of START, and
     * listening to begin about 1.3 s later; the other tests rely on these waits.
     */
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
        // The timer text read after 3 s is the time the dialog and the stored best time are
        // expected to show once the note is sung.
        idleFor(3000);
        String time = text(activity.gameInfoFragment.getView(), R.id.timer);
        sing(activity.keyPlayed);
        waitUntil("the complete dialog opens", () -> activity.completeDialogFrameOpen);
        assertEquals(100f, activity.keyProgress, 0);
        View dialog = activity.completeDialogFragment.getView();
        assertEquals(activity.getString(R.string.complete_title_success), text(dialog, R.id.completeDialogTitle));
        assertEquals("Success: 100%", text(dialog, R.id.successCompleteDialogText));
        assertEquals("Time: " + time, text(dialog, R.id.timeCompleteDialogText));
        assertEquals("Best time: " + time, text(dialog, R.id.bestCompleteDialogText));
        // The best time is stored as a number, and parseTime formats it back into the same text
        // the timer showed.
        assertEquals(time, GameTimer.parseTime(AppData.getInstance(activity).getHighScore(AppData.SINGLE_NOTE)));
    }

    @Test
    public void silenceUntilTimeOutFails() throws Exception {
        SingleNoteActivity activity = openAndPlay();
        // TASK_MAX_TIME is in seconds. The extra second makes sure the time-out has fired, and the
        // L suffix does the millisecond multiply in long.
        idleFor((BaseActivity.TASK_MAX_TIME + 1) * 1000L);
        assertTrue(activity.completeDialogFrameOpen);
        View dialog = activity.completeDialogFragment.getView();
        assertEquals(activity.getString(R.string.complete_title_fail), text(dialog, R.id.completeDialogTitle));
        assertEquals("Success: 0%", text(dialog, R.id.successCompleteDialogText));
        // After a failure the complete dialog stays open.
        assertFalse(activity.completeDialogFragment.isHidden());
    }

    @Test
    public void completeDialogAgainReplaysNextPlaysANewNoteAndExitCloses() throws Exception {
        SingleNoteActivity activity = openAndPlay();
        idleFor((BaseActivity.TASK_MAX_TIME + 1) * 1000L);
        View dialog = activity.completeDialogFragment.getView();
        // This array reference is kept to check by identity whether a button reuses or replaces
        // the notes.
        Key[] notes = activity.keysToPlay;

        // Clearing the sound log means played(notes[0]) below can only be true for the replay.
        shadowOf(soundPool()).clearPlayed();
        dialog.findViewById(R.id.againBtn).performClick();
        idleFor(1000);
        assertTrue(activity.completeDialogFragment.isHidden());
        // Again replays the same array, while Next further down must build a new one.
        assertTrue(notes == activity.keysToPlay);
        assertTrue(played(notes[0]));

        // A "time_out" message is sent straight to the activity so the test need not wait the full
        // task time again.
        activity.onGameTimerMessage("time_out", 0, "0:00");
        dialog.findViewById(R.id.nextBtn).performClick();
        assertFalse(notes == activity.keysToPlay);
        assertEquals(GameKeyboardFragment.STATE_PLAYING, activity.gameKeyboardFragment.state);

        // A time-out during the new round reopens the complete dialog, which exit then hides.
        activity.onGameTimerMessage("time_out", 0, "0:00");
        idle();
        assertTrue(activity.completeDialogFrameOpen);
        dialog.findViewById(R.id.exitBtn).performClick();
        idle();
        assertTrue(activity.completeDialogFragment.isHidden());
    }

    @Test
    public void leavingBeforeTheNoteIsDuePlaysNothing() throws Exception {
        SingleNoteActivity activity = openFromMenu(R.id.actionsSingleNoteActivity);
        activity.gameUIFragment.getViewByIndex(0).performClick();
        idleFor(500);
        // Leaving 500 ms after START, before the 1 s point where the note sounds, must cancel the
        // pending playback, so nothing plays during the next 3 s.
        exercise.pause().stop().destroy();
        idleFor(3000);
        assertFalse(played(activity.keyPlayed));
    }

    @Test
    public void theTutorialShowsOnTheFirstVisitStepsAndCloses() throws Exception {
        SingleNoteActivity activity = openFromMenu(R.id.actionsSingleNoteActivity);
        View tutorial = activity.tutorialDialogFragment.getView();
        // On the first visit the tutorial opens by itself at frame 1 of 5, with its background
        // aimed at a target and set to draw.
        assertTrue(activity.tutorialDialogFrameOpen);
        assertTrue(tutorial.isShown());
        assertEquals("1/5", text(tutorial, R.id.tutorialFrameCounter));
        assertEquals(activity.getString(R.string.tutorial_start_exercise_title), text(tutorial, R.id.exercise_tutorial_title_2));
        TutorialBgFrame bg = tutorial.findViewById(R.id.tutorialBg);
        assertTrue(bg.getTargetLocation() != null);
        assertFalse(bg.willNotDraw());
        for (int frame = 2; frame <= 5; frame++) {
            tutorial.findViewById(R.id.nextBtn).performClick();
            assertEquals(frame + "/5", text(tutorial, R.id.tutorialFrameCounter));
        }
        // Next on the last frame closes the tutorial instead of advancing.
        tutorial.findViewById(R.id.nextBtn).performClick();
        idle();
        assertFalse(activity.tutorialDialogFrameOpen);
        assertTrue(activity.tutorialDialogFragment.isHidden());

        // a second visit shows none; the info page's link shows it again, and skip closes it
        SingleNoteActivity again = openFromMenu(R.id.actionsSingleNoteActivity);
        assertFalse(again.findViewById(R.id.tutorialDialogFrame).isShown());
        again.gameUIFragment.getView().findViewById(R.id.uiInfoIcon).performClick();
        idle();
        again.infoDialogFragment.getView().findViewById(R.id.infoInsertTutorial).performClick();
        idle();
        assertTrue(again.tutorialDialogFrameOpen);
        assertEquals("1/5", text(again.tutorialDialogFragment.getView(), R.id.tutorialFrameCounter));
        // Opening the tutorial from the info page also hides the info dialog.
        assertTrue(again.infoDialogFragment.isHidden());
        again.tutorialDialogFragment.getView().findViewById(R.id.skipBtn).performClick();
        idle();
        assertTrue(again.tutorialDialogFragment.isHidden());
    }

    @Test
    public void pressingAKeyLightsItAndPlaysItsSoundAndReleaseRestoresIt() throws Exception {
        SingleNoteActivity activity = openFromMenu(R.id.actionsSingleNoteActivity);
        Key[] keys = AppData.getInstance(activity).keys;
        // Index 0 (E2) is a light key and index 2 (F#2) is a dark one, so releasing each must
        // restore a different background.
        int[] indexes = {0, 2};
        int[] colours = {R.drawable.bg_key_light, R.drawable.bg_key_dark};
        for (int i = 0; i < indexes.length; i++) {
            TextView key = activity.gameKeyboardFragment.getKeyByIndex(indexes[i]);
            // The touch at (2, 2) lands inside the key. ACTION_DOWN must light the key and play
            // its sound, and ACTION_UP must restore the background.
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
            idle();
            assertEquals(R.drawable.key_hit, resOf(key.getBackground()));
            assertTrue(played(keys[indexes[i]]));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 2, 2, 0));
            idle();
            assertEquals(colours[i], resOf(key.getBackground()));
        }
    }

    @Test
    public void backClosesOneDialogAPressThenStopsAndLeaves() throws Exception {
        // Three dialogs are stacked here: the complete dialog from the time-out, the info dialog
        // from its icon, and the tutorial left open since the first visit.
        SingleNoteActivity activity = openAndPlay();
        idleFor((BaseActivity.TASK_MAX_TIME + 1) * 1000L);
        activity.gameUIFragment.getView().findViewById(R.id.uiInfoIcon).performClick();
        idle();
        assertTrue(activity.infoDialogFrameOpen && activity.completeDialogFrameOpen && activity.tutorialDialogFrameOpen);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Each Back press is consumed and closes only the topmost dialog, in the order info,
        // complete, tutorial, without finishing the activity.
        assertTrue(activity.onKeyDown(back.getKeyCode(), back));
        idle();
        assertTrue(activity.infoDialogFragment.isHidden());
        assertFalse(activity.completeDialogFragment.isHidden());
        assertTrue(activity.onKeyDown(back.getKeyCode(), back));
        idle();
        assertTrue(activity.completeDialogFragment.isHidden());
        assertFalse(activity.tutorialDialogFragment.isHidden());
        assertTrue(activity.onKeyDown(back.getKeyCode(), back));
        idle();
        assertTrue(activity.tutorialDialogFragment.isHidden());
        assertFalse(activity.isFinishing());

        activity.gameUIFragment.getViewByIndex(0).performClick();
        idleFor(500);
        assertEquals(GameKeyboardFragment.STATE_PLAYING, activity.gameKeyboardFragment.state);
        // The recorder is kept now because leaving clears the field, and the test still has to
        // join it.
        Thread recorder = activity.thread_recorder;
        // With no dialog open, a full Back press sent through dispatchKeyEvent stops the exercise.
        // The recorder must end, the keyboard go idle and the timer reset, and then the activity
        // finishes.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(null, activity.thread_recorder);
        recorder.join(2000);
        assertFalse(recorder.isAlive());
        assertEquals(GameKeyboardFragment.STATE_IDLE, activity.gameKeyboardFragment.state);
        assertEquals("0:00", activity.gameTimer.getTimeDisplay());
        assertTrue(activity.isFinishing());
    }
}
