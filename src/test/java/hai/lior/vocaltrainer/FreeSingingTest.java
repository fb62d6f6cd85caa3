/*
 * Sings into the free-singing and full-song screens and checks key backgrounds. In free singing
 * the lit key follows the sung note and the one before goes back to its plain background. In the
 * full song the selected key is played, other notes are lit and cleared while the keyboard keeps
 * listening, and only the selected note completes the song, storing its own best time.
 */
package hai.lior.vocaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.Key;
import hai.lior.vocaltrainer.Fragments.GameKeyboardFragment;

import org.junit.Test;

public class FreeSingingTest extends AppTestCase {

    /**
     * The resource id the key's background was made from.
     */
    private static int background(BaseActivity activity, Key key) {
        return resOf(activity.gameKeyboardFragment.getKeyByIndex(key.index).getBackground());
    }

    @Test
    public void theSungNotesKeyIsLitAndThePreviousCleared() throws Exception {
        grantMicrophone();
        final FreeSingingActivity activity = openFromMenu(R.id.actionsFreeSingingActivity);
        AppData appData = AppData.getInstance(activity);
        final Key c4 = appData.getKeybyNote("C4");
        final Key g4 = appData.getKeybyNote("G4");
        sing(c4);
        waitUntil("C4 is lit", () -> background(activity, c4) == R.drawable.key_preview);
        sing(g4);
        waitUntil("G4 is lit", () -> background(activity, g4) == R.drawable.key_preview);
        // A short pause of real time, then idle, so the recorder's latest result reaches the
        // keyboard before C4 is checked.
        Thread.sleep(100);
        idle();
        assertEquals(R.drawable.bg_key_light, background(activity, c4));
    }

    @Test
    public void singFullSongPlaysTheSelectedKeyAndSingingItCompletes() throws Exception {
        grantMicrophone();
        launchMain();
        final SingFullSongActivity activity = start(SingFullSongActivity.class, new Intent(main.get(), SingFullSongActivity.class));
        AppData appData = AppData.getInstance(activity);
        final Key selected = appData.getKeybyNote("A3");
        final Key other = appData.getKeybyNote("D4");
        // The selected key is set before the start click so the song plays it, and a Single Note
        // best of 500 is stored to show it stays untouched.
        appData.selectedKey = selected;
        appData.setHighScore(AppData.SINGLE_NOTE, 500, AppData.SCORE_MIN_BETTER);
        activity.gameUIFragment.getViewByIndex(0).performClick();
        // The same timing as the other exercises: the note sounds within one second and listening
        // starts 1.3 seconds later.
        idleFor(1000);
        assertTrue(played(selected));
        idleFor(1300);
        assertEquals(GameKeyboardFragment.STATE_LISTENING, activity.gameKeyboardFragment.state);

        sing(other);
        waitUntil("D4 is lit", () -> background(activity, other) == R.drawable.key_preview);
        // E4 is neither the selected key nor D4; singing it clears D4 while the selected key stays
        // previewed and the state stays listening.
        sing(appData.getKeybyNote("E4"));
        waitUntil("D4 is cleared", () -> background(activity, other) == R.drawable.bg_key_light);
        assertEquals(R.drawable.key_preview, background(activity, selected));
        assertEquals(GameKeyboardFragment.STATE_LISTENING, activity.gameKeyboardFragment.state);

        sing(selected);
        waitUntil("the song completes", () -> activity.completeDialogFrameOpen);
        assertEquals(activity.getString(R.string.complete_title_success), text(activity.completeDialogFragment.getView(), R.id.completeDialogTitle));
        // the song keeps its own best time and leaves Single Note's
        assertTrue(appData.getHighScore(AppData.SING_FULL_SONG) > 0);
        assertEquals(500, appData.getHighScore(AppData.SINGLE_NOTE));
    }
}
