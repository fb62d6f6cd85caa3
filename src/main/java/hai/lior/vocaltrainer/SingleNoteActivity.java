/*
 * Sets up the shared exercise screen for single-note practice and supplies its note choice,
 * progress and end-of-round handling. initComponents fills the button row and texts. initTutorial
 * points five tutorial frames at those buttons and at keyboard and info views, and the play
 * methods take one key from AppData and play it. Each match adds keyProgressDelta to keyProgress.
 * The round ends either at 100 there or on the timer's time_out message, and both paths save the
 * time and open the complete dialog.
 */
package hai.lior.vocaltrainer;

import android.os.Bundle;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.GameTimer;
import hai.lior.vocaltrainer.Classes.Key;
import hai.lior.vocaltrainer.Classes.TutorialFrameData;
import hai.lior.vocaltrainer.Interfaces.DialogListener;
import hai.lior.vocaltrainer.Interfaces.GameListener;
import hai.lior.vocaltrainer.Interfaces.GameTimerListener;
import hai.lior.vocaltrainer.Interfaces.RecorderListener;

/**
 * Single-note exercise. One key is played, progress rises while the singer matches it, and
 * reaching 100 saves the elapsed time as its high score, where the shorter time is kept.
 */
public class SingleNoteActivity extends BaseActivity implements GameListener, DialogListener, RecorderListener, GameTimerListener {

    //============================  !!! OVERRIDE METHODS =================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        exerciseID = AppData.SINGLE_NOTE;
        init();
    }

    @Override
    protected void initComponents() {
        // difficulty_base is assigned before the base setup runs. The buttons come after it, in
        // the order initTutorial relies on: index 0 start, 1 notes range, 2 difficulty.
        difficulty_base = 70;
        super.initComponents();
        gameUIFragment.setItemsPerRow(3);
        gameUIFragment.addButton(getResources().getString(R.string.ui_start_exercise),"start_exercise",false, "hightligh_button");
        gameUIFragment.addButton(getResources().getString(R.string.ui_notes_range),"select_notes_range",false, "button");
        gameUIFragment.addButton(getResources().getString(R.string.ui_select_difficulty),"select_difficulty",true, "button");
        gameUIFragment.addButton("","",true, "plain_text"); //filler
        gameUIFragment.setTitle(R.string.single_note,R.drawable.actions_single_note);
        preview_text = getString(R.string.command_single_note_preview);
        listening_text = getString(R.string.command_single_note_listening);
        title_text = getString(R.string.single_note);
        infoPreTitle = getString(R.string.single_note_i_pre_title);
        infoFlow = getString(R.string.single_note_i_flow);
        infoGoal = getString(R.string.single_note_i_goal);
        infoOptions =getString(R.string.single_note_i_options);
        typeOfStart = "random";
    }

    @Override
    protected void initTutorial(){
        tutorialFrames = new TutorialFrameData[5];
        // Frames 0, 3 and 4 point at the buttons by the indices they were added with, frame 1 at
        // keyboard key 12, and frame 2 at the note circle. The array is filled before
        // super.initTutorial is called.
        tutorialFrames[0] = new TutorialFrameData(0, getString(R.string.tutorial_start_exercise_title),getString(R.string.tutorial_start_exercise_content),true,gameUIFragment.getViewByIndex(0),true);
        tutorialFrames[1] = new TutorialFrameData(1, getString(R.string.tutorial_listen_title),getString(R.string.tutorial_single_note_listen),false,gameKeyboardFragment.getKeyByIndex(12), false);
        tutorialFrames[2] = new TutorialFrameData(2, getString(R.string.tutorial_sing_title),getString(R.string.tutorial_single_note_sing),true,gameInfoFragment.getNoteCircle(), false);
        tutorialFrames[3] = new TutorialFrameData(3, getString(R.string.tutorial_note_range_title),getString(R.string.tutorial_note_range_content),true,gameUIFragment.getViewByIndex(1),true);
        tutorialFrames[4] = new TutorialFrameData(4, getString(R.string.tutorial_difficulty_title),getString(R.string.tutorial_difficulty_content),true,gameUIFragment.getViewByIndex(2),true);

        super.initTutorial();
    }


    @Override
    public void matchWhileListening(){
        // Progress is capped at 100. Example: at 96 with a delta of 5, the next match sets 100 and
        // ends the round.
        keyProgress += keyProgressDelta;
        if(keyProgress >= 100){
            keyProgress = 100;
            // Read before the UI task resets the timer, so the dialog shows this round's time.
            final String timeDisplay = gameTimer.getTimeDisplay();
            gameInfoFragment.updateProgress(keyProgress);
            gameInfoFragment.setCommand(getResources().getString(R.string.command_init),"color_idle");
            gameKeyboardFragment.enterIdle();
            //HIGH SCORE
            appData.setHighScore(AppData.SINGLE_NOTE,gameTimer.getTimeSec(),AppData.SCORE_MIN_BETTER);
            final String bestTimeDisplay = GameTimer.parseTime(appData.getHighScore(AppData.SINGLE_NOTE));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    insertCompleteDialog(true, 100, timeDisplay, bestTimeDisplay);
                    gameTimer.resetTimer();
                    gameInfoFragment.setNoteState("reg");
                }
            });
        }else{
            gameInfoFragment.updateProgress(keyProgress);
        }
    }

    @Override
    protected void playRandomNote(){
        super.playRandomNote();
        // get the note / notes that the player should play
        //======================== SINGLE NOTE =================
        keyPlayed = appData.getRandomNote();
        // Kept in a field so replayNote plays the same key again.
        keysToPlay = new Key[]{keyPlayed};
        gameUIFragment.setPlainText(keyPlayed.note);
        playKeys(keysToPlay);
    }

    @Override
    protected void replayNote(){
        super.replayNote();
        playKeys(keysToPlay);
    }

    @Override
    protected void playSelectedNote(){
        super.playSelectedNote();
        // Uses AppData's selected key, which loading sets to the first key.
        keyPlayed = appData.selectedKey;
        keysToPlay = new Key[]{keyPlayed};
        gameUIFragment.setPlainText(keyPlayed.note);
        playKeys(keysToPlay);
    }

    @Override
    public void onGameTimerMessage(String message, int time, String timeDisplay){
        // TIME TICK EVENTS FROM GAME TIMER
        if(message ==  "tick"){
            // Tick messages only refresh the clock text.
            gameInfoFragment.setTimerText(timeDisplay);
        } else if(message == "time_out"){
            gameInfoFragment.setCommand(getResources().getString(R.string.command_init),"color_idle");
            gameKeyboardFragment.enterIdle();
            String bestTimeDisplay;
            // A round can also be at full progress when time_out arrives, and only then is the
            // time saved. The dialog reports success only when progress is exactly 100, and the
            // progress it shows is cut to an int.
            if(keyProgress > 99){
                keyProgress = 100;
                //HIGH SCORE
                appData.setHighScore(AppData.SINGLE_NOTE,time,AppData.SCORE_MIN_BETTER);
                bestTimeDisplay = GameTimer.parseTime(appData.getHighScore(AppData.SINGLE_NOTE));
            }else{
                // dont update high score
                bestTimeDisplay = GameTimer.parseTime(appData.getHighScore(AppData.SINGLE_NOTE));
            }
            insertCompleteDialog(keyProgress == 100, (int)keyProgress, timeDisplay, bestTimeDisplay);
            gameInfoFragment.setNoteState("reg");
        }
    }
}
