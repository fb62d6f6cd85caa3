/*
 * Sets up a free singing mode with no target note: each call to onNoteDetected clears the keyboard
 * highlight and lights the key matching the detected note name. initComponents fills in texts and
 * a title but adds no buttons, and the tutorial has a single frame pointing at the note circle.
 */
package hai.lior.vocaltrainer;

import android.os.Bundle;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.Key;
import hai.lior.vocaltrainer.Classes.TutorialFrameData;
import hai.lior.vocaltrainer.Interfaces.DialogListener;
import hai.lior.vocaltrainer.Interfaces.GameListener;
import hai.lior.vocaltrainer.Interfaces.GameTimerListener;
import hai.lior.vocaltrainer.Interfaces.RecorderListener;

public class FreeSingingActivity extends BaseActivity implements GameListener, DialogListener, RecorderListener, GameTimerListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        /*General configurations*/
        exerciseID = AppData.FREE_SINGING;

        /*Init the lesson*/
        init();
    }

    @Override
    protected void initComponents()
    {
        // Assigned before the base initialization, so anything read during super.initComponents
        // sees 100.
        difficulty_base = 100;

        super.initComponents();

        /*Generic Text*/
        preview_text            = getString(R.string.command_free_preview);
        // Listening reuses the preview text, as there is no separate listening phase with a
        // target.
        listening_text          = getString(R.string.command_free_preview);
        title_text              = getString(R.string.free_singing);

        /*Info dialog*/
        infoPreTitle    = getString(R.string.free_sing_i_pre_title);
        infoFlow        = getString(R.string.free_sing_i_flow);
        infoGoal        = getString(R.string.free_sing_i_goal);
        infoOptions     = getString(R.string.free_sing_i_options);

        typeOfStart         = "random";

        /*Init UI fragments*/
        gameUIFragment.setItemsPerRow(2);
        gameUIFragment.setTitle(R.string.free_singing,R.drawable.actions_free_singing);

        // Runs after super.initComponents, so this command and the empty timer text replace
        // whatever the base set.
        gameInfoFragment.setCommand(preview_text, "color_listening");
        gameInfoFragment.setTimerText("");
    }

    @Override
    protected void initTutorial()
    {
        tutorialFrames = new TutorialFrameData[1];

        tutorialFrames[0] = new TutorialFrameData(0, getString(R.string.tutorial_sing_title),
                getString(R.string.tutorial_free_singing_sing), true, gameInfoFragment.getNoteCircle(), false);

        super.initTutorial();
    }

    public void onNoteDetected(String note, double pitch)
    {
        // Clearing first means only the latest detected note stays lit as the pitch changes.
        gameKeyboardFragment.unhitAllNotes();
        Key tempKey = appData.getKeybyNote(note);

        // A note name with no matching key, for which getKeybyNote returns null, leaves the
        // keyboard blank.
        if(tempKey != null)
            gameKeyboardFragment.highlightNote(tempKey);
    }
}
