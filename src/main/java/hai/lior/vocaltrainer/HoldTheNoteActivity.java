/*
 * Runs a hold-the-note exercise: a random note is played, listening starts one second after
 * playback ends, and the user must keep singing that note. The first matching pitch starts a
 * 120-second countdown. After that, each mismatch uses up a strike and each match refills the
 * strikes, and a mismatch with no strikes left ends the round and records the time held. The
 * delayed start of listening runs on a single-thread scheduled executor, and playKeys, the back
 * key and onDestroy cancel that pending task. timerStarted and strikes are reset whenever a note
 * is played or replayed.
 */
package hai.lior.vocaltrainer;

import android.os.Bundle;
import android.view.KeyEvent;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.GameTimer;
import hai.lior.vocaltrainer.Classes.Key;
import hai.lior.vocaltrainer.Classes.TutorialFrameData;
import hai.lior.vocaltrainer.Fragments.GameKeyboardFragment;
import hai.lior.vocaltrainer.Interfaces.DialogListener;
import hai.lior.vocaltrainer.Interfaces.GameListener;
import hai.lior.vocaltrainer.Interfaces.GameTimerListener;
import hai.lior.vocaltrainer.Interfaces.RecorderListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HoldTheNoteActivity extends BaseActivity implements GameListener, DialogListener, RecorderListener, GameTimerListener {

    /**
     * False until the first matching pitch of a round; it gates both the countdown start and
     * strike counting, so misses before the singer finds the note cost nothing.
     */
    private boolean timerStarted = false;
    /**
     * Number of consecutive misses allowed after the timer starts; 2 until setDifficulty replaces
     * it.
     */
    private int MAX_STRIKES = 2;
    private int strikes = MAX_STRIKES;
    /**
     * Single background thread that runs delaySeq, so delaySeq's fragment calls run off the UI
     * thread.
     */
    private ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle for the pending delayed start; it is null until endSequence first runs, and the empty
     * catch blocks around cancel absorb the resulting exception.
     */
    ScheduledFuture scheduleFuture;
    private Runnable delaySeq = new Runnable(){
        public void run(){
            gameInfoFragment.setCommand(getResources().getString(R.string.command_hold_the_note_listening), "color_listening");
            gameKeyboardFragment.startListening();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        /*General configurations*/
        exerciseID = AppData.HOLD_NOTE;

        /*Init the lesson*/
        init();
        // Assigned after init(), so any read of TASK_MAX_TIME during init sees the earlier value;
        // rounds started later use 120 seconds.
        TASK_MAX_TIME = 120;
    }

    @Override
    protected void initComponents()
    {
        difficulty_base = 125;

        super.initComponents();

        /*Init UI fragments*/
        gameUIFragment.setItemsPerRow(3);

        gameUIFragment.addButton(getResources().getString(R.string.ui_start_exercise),"start_exercise",false,"hightligh_button");
        gameUIFragment.addButton(getResources().getString(R.string.ui_notes_range),"select_notes_range",false,"button");
        gameUIFragment.addButton(getResources().getString(R.string.ui_select_difficulty),"select_difficulty",true,"button");
        gameUIFragment.addButton("","",true,"plain_text");
        gameUIFragment.setTitle(R.string.hold_the_note,R.drawable.actions_hold_the_note);

        /*Generic Text*/
        preview_text            = getString(R.string.command_hold_the_note_preview);
        listening_text          = getString(R.string.command_hold_the_note_listening);
        title_text              = getString(R.string.hold_the_note);

        /*Info dialog*/
        infoPreTitle    = getString(R.string.hold_the_note_i_pre_title);
        infoFlow        = getString(R.string.hold_the_note_i_flow);
        infoGoal        = getString(R.string.hold_the_note_i_goal);
        infoOptions     = getString(R.string.hold_the_note_i_options);

        typeOfStart         = "random";
    }

    @Override
    protected void initTutorial()
    {
        tutorialFrames = new TutorialFrameData[5];

        tutorialFrames[0] = new TutorialFrameData(0, getString(R.string.tutorial_start_exercise_title),
                getString(R.string.tutorial_start_exercise_content), true, gameUIFragment.getViewByIndex(0), true);

        tutorialFrames[1] = new TutorialFrameData(1, getString(R.string.tutorial_listen_title),
                getString(R.string.tutorial_hold_the_note_listen), false, gameKeyboardFragment.getKeyByIndex(12), false);

        tutorialFrames[2] = new TutorialFrameData(2, getString(R.string.tutorial_sing_title),
                getString(R.string.tutorial_hold_the_note_sing), true, gameInfoFragment.getNoteCircle(), false);

        tutorialFrames[3] = new TutorialFrameData(3, getString(R.string.tutorial_note_range_title),
                getString(R.string.tutorial_note_range_content), true, gameUIFragment.getViewByIndex(1), true);

        tutorialFrames[4] = new TutorialFrameData(4, getString(R.string.tutorial_difficulty_title),
                getString(R.string.tutorial_hold_the_note_difficulty), true, gameUIFragment.getViewByIndex(2), true);

        super.initTutorial();
    }

    protected void setDifficulty()
    {
        super.setDifficulty();

        // Levels 0, 1 and 2 give 5, 3 and 1 strikes; the new count takes effect at the next
        // playRandomNote or replayNote, which copy it into strikes.
        if(difficulty_level == 0)
            MAX_STRIKES = 5;
        if(difficulty_level == 1)
            MAX_STRIKES = 3;
        if(difficulty_level == 2)
            MAX_STRIKES = 1;

    }

    /*Recorder gets triggered*/
    public void onRecorderMessage(String note, double frequency)
    {
        /*Display some info*/
        gameInfoFragment.setFrequencyText(frequency);
        gameInfoFragment.setNoteText(note);

        /*If the app is now listening*/
        if(gameKeyboardFragment.state == GameKeyboardFragment.STATE_LISTENING)
        {
            boolean matched = matchedNoted(keyPlayed.note,note);

            if (matched)
            {
                /*First match after start*/
                if(!timerStarted) {
                    timerStarted = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gameTimer.initTimer(TASK_MAX_TIME);
                        }
                    });
                }

                // Any match refills the strikes, so only consecutive misses count; with 3 strikes,
                // misses take it to 2, 1 and 0, and the fourth miss in a row ends the round.
                strikes = MAX_STRIKES;

                /*Display some info*/
                gameInfoFragment.setNoteState("match");

                matchWhileListening();
            }
            else
            {
                // A miss that arrives with no strikes left ends the round, and the time held so
                // far becomes the score.
                if(timerStarted && strikes==0)
                {
                    /*Display some info*/
                    gameInfoFragment.setNoteState("reg");

                    final String timeDisplay = gameTimer.getTimeDisplay();

                    gameInfoFragment.updateProgress(keyProgress);
                    gameInfoFragment.setCommand(getResources().getString(R.string.command_init), "color_idle");
                    gameKeyboardFragment.enterIdle();
                    // SCORE_MAX_BETTER keeps the longer hold time as the best score.
                    appData.setHighScore(exerciseID, gameTimer.getTimeSec(), AppData.SCORE_MAX_BETTER);

                    final String bestTimeDisplay = GameTimer.parseTime(appData.getHighScore(exerciseID));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            insertCompleteDialog(true,100,timeDisplay,bestTimeDisplay);
                            gameTimer.resetTimer();
                            gameInfoFragment.setNoteState("reg");
                        }
                    });
                }
                else
                {
                    /*Missed the note, use up a strike*/
                    if(timerStarted)
                        strikes--;
                }
            }
        }
    }

    public void matchWhileListening()
    {
        /*If the note is keyplayed*/
        keyProgress+=keyProgressDelta;

        // Progress wraps back to 0 instead of stopping, so the bar cycles while the note is held
        // and never ends the round by itself.
        if(keyProgress>=100)
            keyProgress = 0;

        gameInfoFragment.updateProgress(keyProgress);
    }

    @Override
    protected void playKeys(Key[] keysToPlay)
    {
        super.playKeys(keysToPlay);

        try
        {
            // Cancels a listen start still pending from an earlier playback so it cannot fire
            // during this one; before the first schedule the field is null, and the exception that
            // causes is caught.
            scheduleFuture.cancel(true);
        }
        catch (Exception e)
        {

        }

    }

    @Override
    protected void playRandomNote()
    {
        super.playRandomNote();

        // New round: the timer has not started and all strikes are available again.
        timerStarted = false;
        strikes = MAX_STRIKES;
        keyPlayed = appData.getRandomNote();

        keysToPlay = new Key[1];
        keysToPlay[0] = keyPlayed;

        gameUIFragment.setPlainText(getString(R.string.hold)+": "+keyPlayed.note);
        playKeys(keysToPlay);
    }

    @Override
    protected void replayNote()
    {
        super.replayNote();

        gameUIFragment.setPlainText(getString(R.string.hold)+": "+keyPlayed.note);
        // Replay resets the round the same way, so the next match starts the countdown afresh.
        timerStarted = false;
        strikes = MAX_STRIKES;
        playKeys(keysToPlay);
    }

    @Override
    protected void endSequence()
    {
        /*Start listening after a short delay*/
        scheduleFuture = worker.schedule(delaySeq, 1000, TimeUnit.MILLISECONDS);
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
            gameKeyboardFragment.enterIdle();

            // A time is recorded only if keyProgress is above zero at time-out.
            if(keyProgress > 0)
            {
                appData.setHighScore(exerciseID, time, AppData.SCORE_MAX_BETTER);
            }

            /*Display results*/
            String bestTimeDisplay = GameTimer.parseTime(appData.getHighScore(exerciseID));
            // Success depends only on whether the countdown had started, and is shown as 100
            // percent or 0.
            insertCompleteDialog(timerStarted,timerStarted?100:0,timeDisplay,bestTimeDisplay);

            /*Reset Note State*/
            gameInfoFragment.setNoteState("reg");
            gameTimer.resetTimer();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Pressing back with neither dialog open cancels a pending listen start before the base
        // activity handles the key.
        if(keyCode == KeyEvent.KEYCODE_BACK && !infoDialogFrameOpen && !completeDialogFrameOpen)
        {
            try
            {
                scheduleFuture.cancel(true);
            }
            catch (Exception e)
            {

            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        try
        {
            // The pending task is cancelled and the worker is shut down before the base teardown,
            // so no new delayed start is run afterwards.
            scheduleFuture.cancel(true);
        }
        catch (Exception e)
        {

        }
        worker.shutdownNow();

        super.onDestroy();
    }
}
