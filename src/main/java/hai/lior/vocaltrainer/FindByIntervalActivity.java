/*
 * Runs an interval exercise: a random note is played and the user must then sing a different note
 * that lies within max_interval key positions of it. playRandomNote picks the pair, and
 * endSequence starts the countdown and listening once playback ends. onRecorderMessage checks each
 * detected pitch against keyToListen and adds to keyProgress on each match. A round ends either
 * when progress reaches 100 in matchWhileListening, which stores the elapsed time as a score, or
 * when the timer sends "time_out".
 */
package hai.lior.vocaltrainer;

import android.os.Bundle;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.GameTimer;
import hai.lior.vocaltrainer.Classes.Key;
import hai.lior.vocaltrainer.Classes.TutorialFrameData;
import hai.lior.vocaltrainer.Fragments.GameKeyboardFragment;
import hai.lior.vocaltrainer.Interfaces.DialogListener;
import hai.lior.vocaltrainer.Interfaces.GameListener;
import hai.lior.vocaltrainer.Interfaces.GameTimerListener;
import hai.lior.vocaltrainer.Interfaces.RecorderListener;

public class FindByIntervalActivity  extends BaseActivity implements GameListener, DialogListener, RecorderListener, GameTimerListener {

    /**
     * Largest allowed distance, in key index steps, between the played note and the target; starts
     * at 7 and is replaced by setDifficulty.
     */
    protected int max_interval = 7;
    /**
     * Target the singer must match; chosen in playRandomNote and read by onRecorderMessage,
     * endSequence and both end-of-round paths.
     */
    protected Key keyToListen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        /*General configurations*/
        exerciseID = AppData.FIND_INTERVAL;

        /*Init the lesson*/
        init();
    }

    @Override
    protected void initComponents()
    {
        // Assigned before the base initialization, so anything read during super.initComponents
        // sees 70.
        difficulty_base = 70;

        super.initComponents();

        // Set after the super call, so it overrides any value the base initialization gave; each
        // round allows 40 seconds.
        TASK_MAX_TIME = 40;

        /*Init UI fragments*/
        gameUIFragment.setItemsPerRow(3);

        // Button order matters: initTutorial points at views 0, 1 and 2 by index, and the fourth,
        // empty plain-text entry is where setPlainText shows the note pair.
        gameUIFragment.addButton(getResources().getString(R.string.ui_start_exercise),"start_exercise",false,"hightligh_button");
        gameUIFragment.addButton(getResources().getString(R.string.ui_notes_range),"select_notes_range",false,"button");
        gameUIFragment.addButton(getResources().getString(R.string.ui_select_difficulty),"select_difficulty",true,"button");
        gameUIFragment.addButton("","",true,"plain_text");
        gameUIFragment.setTitle(R.string.find_by_interval,R.drawable.actions_find_by_interval);

        /*Generic Text*/
        preview_text            = getString(R.string.command_find_interval_preview);
        listening_text          = getString(R.string.command_find_interval_listening);
        title_text              = getString(R.string.find_by_interval);

        /*Info dialog*/
        infoPreTitle    = getString(R.string.find_by_interval_i_pre_title);
        infoFlow        = getString(R.string.find_by_interval_i_flow);
        infoGoal        = getString(R.string.find_by_interval_i_goal);
        infoOptions     = getString(R.string.find_by_interval_i_options);

        typeOfStart         = "random";
    }

    @Override
    protected void initTutorial()
    {
        tutorialFrames = new TutorialFrameData[5];

        tutorialFrames[0] = new TutorialFrameData(0, getString(R.string.tutorial_start_exercise_title),
                getString(R.string.tutorial_start_exercise_content), true, gameUIFragment.getViewByIndex(0), true);

        tutorialFrames[1] = new TutorialFrameData(1, getString(R.string.tutorial_listen_title),
                getString(R.string.tutorial_find_by_interval_listen), false, gameKeyboardFragment.getKeyByIndex(12), false);

        tutorialFrames[2] = new TutorialFrameData(2, getString(R.string.tutorial_sing_title),
                getString(R.string.tutorial_find_by_interval_sing), true, gameInfoFragment.getNoteCircle(), false);

        tutorialFrames[3] = new TutorialFrameData(3, getString(R.string.tutorial_note_range_title),
                getString(R.string.tutorial_note_range_content), true, gameUIFragment.getViewByIndex(1), true);

        tutorialFrames[4] = new TutorialFrameData(4, getString(R.string.tutorial_difficulty_title),
                getString(R.string.tutorial_find_by_interval_difficulty), true, gameUIFragment.getViewByIndex(2), true);

        super.initTutorial();
    }

    public void setDifficulty()
    {
        super.setDifficulty();

        // Levels 0, 1 and 2 map to maximum intervals of 4, 7 and 10; any other level leaves the
        // previous value.
        if(difficulty_level == 0)
            max_interval = 4;
        if(difficulty_level == 1)
            max_interval = 7;
        if(difficulty_level == 2)
            max_interval = 10;

    }

    @Override
    public void onRecorderMessage(String note, double frequency) {
        /*Display some info*/
        gameInfoFragment.setFrequencyText(frequency);
        gameInfoFragment.setNoteText(note);

        /*If the app is now listening*/
        if (gameKeyboardFragment.state == GameKeyboardFragment.STATE_LISTENING) {

            // Compares the detected note name against the target's, not against the note that was
            // played.
            boolean matched = matchedNoted(keyToListen.note, note);

            if (matched) {

                gameInfoFragment.setNoteState("match");

                matchWhileListening();
            }
            else
                gameInfoFragment.setNoteState("reg");
        }
    }

    @Override
    public void matchWhileListening()
    {
        // Each matching pitch reading adds keyProgressDelta, so a round needs 100 divided by that
        // delta matching readings, rounded up.
        keyProgress+=keyProgressDelta;

        if(keyProgress>=100) {

            // Clamped so the progress display and the time-out check never see more than 100.
            keyProgress = 100;

            final String timeDisplay = gameTimer.getTimeDisplay();

            gameInfoFragment.updateProgress(keyProgress);
            gameInfoFragment.setCommand(getResources().getString(R.string.command_init), "color_idle");
            gameKeyboardFragment.endPreviewNote(keyToListen);
            gameKeyboardFragment.endPreviewNote(keyPlayed);
            gameKeyboardFragment.enterIdle();
            // Passes the elapsed seconds with SCORE_MIN_BETTER, so the shorter completion time is
            // the one kept.
            appData.setHighScore(exerciseID, gameTimer.getTimeSec(), AppData.SCORE_MIN_BETTER);

            final String bestTimeDisplay = GameTimer.parseTime(appData.getHighScore(exerciseID));
            // The dialog, timer reset and note state reset are posted to the UI thread rather than
            // run directly here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    insertCompleteDialog(true,100, timeDisplay,bestTimeDisplay);
                    gameTimer.resetTimer();
                    gameInfoFragment.setNoteState("reg");
                }
            });
        }
        else
        {
            gameInfoFragment.updateProgress(keyProgress);
        }
    }

    @Override
    protected void playRandomNote()
    {
        super.playRandomNote();

        keyPlayed = appData.getRandomNote();
        // Starts equal to the played key so the loop below always runs at least once, since the
        // note names are equal.
        keyToListen = keyPlayed;

        // With the minimum and maximum note index equal, no other note can be drawn, so the round
        // is abandoned instead of entering the search.
        if(appData.maxNoteIndex != appData.minNoteIndex){
            // Redraws until the target differs in name and lies within max_interval; for example,
            // at max_interval 4 and a played index of 10, only indices 6 to 14 with another note
            // name are accepted.
            while (keyPlayed.note.equals(keyToListen.note) || (Math.abs(keyToListen.index-keyPlayed.index) > max_interval)) {
                keyToListen = appData.getRandomNote();
            }
        }
        else {
            //Note range is not valid
            onRangeNotValid();
            return;
        }

        // Only the played note is sounded; the target is shown as text but never played.
        keysToPlay = new Key[1];
        keysToPlay[0] = keyPlayed;

        gameUIFragment.setPlainText(getString(R.string.command_hold_the_note_played)+": "+keyPlayed.note + " | "+getString(R.string.command_hold_the_note_target)+": "+keyToListen.note);
        playKeys(keysToPlay);
    }

    @Override
    protected void replayNote()
    {
        super.replayNote();

        playKeys(keysToPlay);
    }

    @Override
    protected void endSequence()
    {
        //start listening
        gameInfoFragment.setCommand(listening_text, "color_listening");
        // The countdown starts only after playback has finished, so listening time does not
        // include the preview.
        gameTimer.initTimer(TASK_MAX_TIME);
        gameKeyboardFragment.startListening(keyToListen, keyPlayed);
    }

    protected void onRangeNotValid()
    {
        gameKeyboardFragment.stopSequence();

        gameUIFragment.setPlainText(getString(R.string.error_range_body));
        gameInfoFragment.setCommand(getResources().getString(R.string.error_range_title), "color_idle");
        gameTimer.resetTimer();
    }

    @Override
    public void onGameTimerMessage(String message, int time, String timeDisplay){
        if(message == "tick")
        {
            /*Set timer text*/
            gameInfoFragment.setTimerText(timeDisplay);
        }
        if(message == "time_out"){

            /*Let the user know the task is completed*/
            gameInfoFragment.setCommand(getResources().getString(R.string.command_init), "color_idle");
            gameKeyboardFragment.endPreviewNote(keyToListen);
            gameKeyboardFragment.endPreviewNote(keyPlayed);
            gameKeyboardFragment.enterIdle();

            // Reaching time-out with progress above 99 counts as completion, and the time at that
            // point is recorded.
            if(keyProgress > 99)
            {
                keyProgress = 100;
                appData.setHighScore(exerciseID, time, AppData.SCORE_MIN_BETTER);
            }

            /*Display results*/
            String bestTimeDisplay = GameTimer.parseTime(appData.getHighScore(exerciseID));
            // Success is reported only when progress is exactly 100; otherwise the reached
            // percentage is shown.
            insertCompleteDialog(keyProgress == 100,(int)keyProgress,timeDisplay,bestTimeDisplay);

            /*Reset Note State*/
            gameInfoFragment.setNoteState("reg");
        }
    }
}
