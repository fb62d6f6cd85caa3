/*
 * Runs a one-key exercise. It plays the key selected in AppData and, while listening, raises
 * progress by keyProgressDelta on each match until it reaches 100; it then records the whole
 * elapsed time, where lower is better, and shows the completion dialog. Every detected note also
 * lights its matching key on the keyboard, and the previous one is cleared when the note changes.
 * On time-out the dialog is shown as well, and the time is recorded only if progress is above 99.
 */
package hai.lior.vocaltrainer;

import android.os.Bundle;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.Key;
import hai.lior.vocaltrainer.Fragments.GameKeyboardFragment;
import hai.lior.vocaltrainer.Interfaces.DialogListener;
import hai.lior.vocaltrainer.Interfaces.GameListener;
import hai.lior.vocaltrainer.Interfaces.GameTimerListener;
import hai.lior.vocaltrainer.Interfaces.RecorderListener;

/**
 * Single-key exercise that scores the whole elapsed time in its own high score slot,
 * AppData.SING_FULL_SONG.
 */
public class SingFullSongActivity extends BaseActivity implements GameListener, DialogListener, RecorderListener, GameTimerListener {


    /**
     * The key for the last detected note, used to clear its highlight when a different note
     * arrives; it is null before the first detection or when getKeybyNote returned null.
     */
    protected Key currentKey = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        exerciseID = AppData.SING_FULL_SONG;
        init();
    }

    @Override
    protected void initComponents() {
        difficulty_base = 50;
        super.initComponents();

        // Two items, two per row: the start button at index 0 and the plain-text item at index 1,
        // which shows the note being practised.
        gameUIFragment.setItemsPerRow(2);
        gameUIFragment.addButton(getResources().getString(R.string.ui_start_exercise), "start_exercise", false, "hightligh_button");
        gameUIFragment.addButton("", "", true, "plain_text");
        gameUIFragment.setTitle(R.string.sing_full_song, R.drawable.actions_sing_full_song);

        // The preview and listening commands use the single-note strings; only the title and info
        // texts are specific to this exercise.
        preview_text = getString(R.string.command_single_note_preview);
        listening_text = getString(R.string.command_single_note_listening);
        title_text = getString(R.string.sing_full_song);
        infoPreTitle = getString(R.string.sing_full_song_i_pre_title);
        infoFlow = getString(R.string.sing_full_song_i_flow);
        infoGoal = getString(R.string.sing_full_song_i_goal);
        infoOptions = getString(R.string.sing_full_song_i_options);
        typeOfStart = "selected";

    }

    @Override
    public void matchWhileListening() {
        // The threshold is exactly 100 here; for example, with a delta of 25 the fourth match
        // completes the exercise.
        keyProgress = keyProgress + keyProgressDelta;

        if (keyProgress >= 100){
            keyProgress = 100;

            final String timeDisplay = gameTimer.getTimeDisplay();

            gameInfoFragment.updateProgress(keyProgress);
            gameInfoFragment.setCommand(getResources().getString(R.string.command_init), "color_idle");
            gameKeyboardFragment.enterIdle();

            // The slot holds the whole time for this exercise, not a time per note.
            appData.setHighScore(exerciseID, gameTimer.getTimeSec(), AppData.SCORE_MIN_BETTER);
            // The best time is shown without any per-note suffix, matching the whole-time value
            // stored in the slot.
            final String bestTimeDisplay = gameTimer.parseTime(appData.getHighScore(exerciseID));


            // Show the complete dialog on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    insertCompleteDialog(true, 100, timeDisplay, bestTimeDisplay);
                    gameTimer.resetTimer();
                    gameInfoFragment.setNoteState("reg");
                }
            });

        } else {
            gameInfoFragment.updateProgress(keyProgress);
        }

    }

    @Override
    public void onNoteDetected(String note, double frequency) {
        // A note with no matching key sets currentKey to null, which skips the highlight and means
        // the next detection clears nothing.
        Key key = appData.getKeybyNote(note);

        // When the sung note differs from the previous key, that key's highlight is cleared and,
        // while listening, the selected key is lit again. The first detection only highlights.
        if (currentKey != null && !note.equals(currentKey.note)) {
            gameKeyboardFragment.endPreviewNote(currentKey);
            if (gameKeyboardFragment.state == GameKeyboardFragment.STATE_LISTENING)
                gameKeyboardFragment.startListening();
        }

        currentKey = key;

        if (currentKey != null) {
            gameKeyboardFragment.highlightNote(key);
        }

    }

    @Override
    protected void playSelectedNote() {
        super.playSelectedNote();

        // The exercise always uses the key currently selected in AppData, wrapped in a one-element
        // array for playKeys.
        keyPlayed = appData.selectedKey;
        keysToPlay = new Key[1];
        keysToPlay[0] = keyPlayed;

        // Set note on display
        gameUIFragment.setPlainText(keyPlayed.note);

        playKeys(keysToPlay);

    }


    @Override
    public void onGameTimerMessage(String message, int time, String timeDisplay) {
        // "tick" only refreshes the timer text shown in the info fragment.
        if (message == "tick"){
            gameInfoFragment.setTimerText(timeDisplay);
        }else if (message == "time_out"){
            // Get the time. Put in highScore if complete
            gameInfoFragment.setCommand(getResources().getString(R.string.command_init), "color_idle");
            gameKeyboardFragment.enterIdle();

            boolean complete = false;
            // Stores the time value delivered with the timeout message, not
            // gameTimer.getTimeSec(), and the dialog shows the timeout's timeDisplay as the user's
            // time.
            if (keyProgress > 99){
                keyProgress = 100;
                appData.setHighScore(exerciseID, time, AppData.SCORE_MIN_BETTER);
                complete = true;
            }

            final String bestTimeDisplay = gameTimer.parseTime(appData.getHighScore(exerciseID));

            insertCompleteDialog(complete, (int)keyProgress, timeDisplay, bestTimeDisplay);
            gameInfoFragment.setNoteState("reg");
        }
    }
}
