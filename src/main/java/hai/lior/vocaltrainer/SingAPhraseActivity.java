/*
 * Runs the sing-a-phrase exercise on top of BaseActivity. A phrase of keys is built from the
 * selected interval pattern inside the chosen note range and played back, and then the user sings
 * its notes in order while the recorder reports detected notes. Each match raises the current
 * note's progress by keyProgressDelta; at 99 or more the exercise moves to the next note, and
 * finishing the last note stores a per-note time as the high score, where lower is better. The
 * timer allows taskMaxTimePerNote per phrase note, and on time-out the dialog reports progress
 * blended over the whole phrase. "Next" shifts the phrase window up by one key until the range can
 * no longer fit it.
 */
package hai.lior.vocaltrainer;

import android.os.Bundle;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.Key;
import hai.lior.vocaltrainer.Classes.ListItem;
import hai.lior.vocaltrainer.Classes.TutorialFrameData;
import hai.lior.vocaltrainer.Fragments.GameKeyboardFragment;
import hai.lior.vocaltrainer.Interfaces.DialogListener;
import hai.lior.vocaltrainer.Interfaces.GameListener;
import hai.lior.vocaltrainer.Interfaces.GameTimerListener;
import hai.lior.vocaltrainer.Interfaces.RecorderListener;

import java.util.Arrays;
import java.util.Collections;

public class SingAPhraseActivity extends BaseActivity implements GameListener, DialogListener, RecorderListener, GameTimerListener {


    /**
     * Only a starting value; playSelectedNote and playNext recompute it as phrase length times
     * taskMaxTimePerNote.
     */
    protected int taskMaxTime = 25;
    protected int taskMaxTimePerNote = 12;

    /**
     * Replaced by the length of each composed phrase; it is the divisor for per-note times and the
     * time-out blend.
     */
    protected int numKeysInPhrase = 3;

    /**
     * Window of key indices copied from AppData when a phrase is started; playNext raises only
     * currentMin, so the window narrows with each step.
     */
    private int currentMin = 0;
    private int currentMax = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        exerciseID = AppData.SING_PHRASE;
        init();
    }

    @Override
    protected void initComponents() {
        difficulty_base = 25;
        super.initComponents();

        // The order of these calls fixes the indices that initTutorial passes to getViewByIndex: 0
        // phrase, 1 asc/desc, 2 range, 3 difficulty, 4 start, and 5 the plain-text item that shows
        // phrase notes or errors.
        gameUIFragment.setItemsPerRow(4);
        gameUIFragment.addButton(getResources().getString(R.string.ui_select_phrase), "select_phrase", false, "button");
        gameUIFragment.addButton(getResources().getString(R.string.ui_select_asc_desc), "select_asc_desc", false, "button");
        gameUIFragment.addButton(getResources().getString(R.string.ui_notes_range), "select_notes_range", false, "button");
        gameUIFragment.addButton(getResources().getString(R.string.ui_select_difficulty), "select_difficulty", true, "button");
        gameUIFragment.addButton(getResources().getString(R.string.ui_start_exercise), "start_exercise", false, "hightligh_button");
        gameUIFragment.addButton("", "", true, "plain_text");
        gameUIFragment.setTitle(R.string.sing_a_phrase, R.drawable.actions_sing_a_phrase);

        preview_text = getString(R.string.command_sing_a_phrase_preview);
        listening_text = getString(R.string.command_sing_a_phrase_listening);
        title_text = getString(R.string.sing_a_phrase);
        infoPreTitle = getString(R.string.sing_a_phrase_i_pre_title);
        infoFlow = getString(R.string.sing_a_phrase_i_flow);
        infoGoal = getString(R.string.sing_a_phrase_i_goal);
        infoOptions = getString(R.string.sing_a_phrase_i_options);
        typeOfStart = "selected";
    }


    @Override
    protected void initTutorial() {
        // 7 frames:
        // 0 start
        // 1 listen
        // 2 sing
        // 3 phrases
        // 4 asc/desc
        // 5 note range
        // 6 Difficulty

        // 0 start exercise
        tutorialFrames = new TutorialFrameData[7];
        // Each frame's first argument repeats its array slot; frame 1 points at keyboard key 12,
        // and frame 2 points at the note circle rather than a UI button.
        tutorialFrames[0] = new TutorialFrameData(0, getString(R.string.tutorial_start_exercise_title),
                                                     getString(R.string.tutorial_start_exercise_content),
                                                     true, gameUIFragment.getViewByIndex(4), true);

        // 1 listen
        tutorialFrames[1] = new TutorialFrameData(1, getString(R.string.tutorial_listen_title),
                                                     getString(R.string.tutorial_sing_a_phrase_listen),
                                                     false, gameKeyboardFragment.getKeyByIndex(12), false);

        // 2 sing
        tutorialFrames[2] = new TutorialFrameData(2, getString(R.string.tutorial_sing_title),
                                                     getString(R.string.tutorial_sing_a_phrase_sing),
                                                     true, gameInfoFragment.getNoteCircle(), false);

        // 3 phrase
        tutorialFrames[3] = new TutorialFrameData(3, getString(R.string.tutorial_phrases_title),
                                                     getString(R.string.tutorial_sing_a_phrase_phrases),
                                                     true, gameUIFragment.getViewByIndex(0), true);
        // 4 ASC/DESC
        tutorialFrames[4] = new TutorialFrameData(4, getString(R.string.tutorial_asc_desc_title),
                                                     getString(R.string.tutorial_sing_a_phrase_asc_desc),
                                                     true, gameUIFragment.getViewByIndex(1), true);
        // 5 Note range
        tutorialFrames[5] = new TutorialFrameData(5, getString(R.string.tutorial_note_range_title),
                                                     getString(R.string.tutorial_note_range_content),
                                                     true, gameUIFragment.getViewByIndex(2), true);
        // 6 difficulty
        tutorialFrames[6] = new TutorialFrameData(6, getString(R.string.tutorial_difficulty_title),
                                                     getString(R.string.tutorial_sing_a_phrase_difficulty),
                                                     true, gameUIFragment.getViewByIndex(3), true);

        // Called after the array is filled, because the base tutorial setup works on
        // tutorialFrames.
        super.initTutorial();
    }

    @Override
    public void onRecorderMessage(String note, double frequency) {

        // The frequency and note text update on every recorder message, whatever the state; only
        // matching waits for listening.
        gameInfoFragment.setFrequencyText(frequency);
        gameInfoFragment.setNoteText(note);

        // Informed only when state == listening
        if (gameKeyboardFragment.state == GameKeyboardFragment.STATE_LISTENING){

            // Compares the sung note with the phrase key at keyPlayedInt, which advances only in
            // matchWhileListening and is reset to 0 whenever a phrase is played.
            boolean matched = matchedNoted(keysToPlay[keyPlayedInt].note, note);

            if (matched){
                gameInfoFragment.setNoteState("match");
                matchWhileListening();
            }else{
                gameInfoFragment.setNoteState("reg");
            }

        }

    }

    @Override
    public void matchWhileListening() {

        // Progress belongs to the current note only; for example, with a delta of 20 the fifth
        // consecutive match reaches 100 and passes the 99 threshold.
        keyProgress = keyProgress + keyProgressDelta;
        if (keyProgress >= 99){

            // Not the last note yet: move on to the next one
            if (keyPlayedInt < numKeysInPhrase-1){
                // For a three-key phrase the indices are 0, 1 and 2, so the code advances from 0
                // to 1 and from 1 to 2, and a completed index 2 ends the task.
                keyPlayedInt++;
                gameKeyboardFragment.nextListening();
                // Reset progress
                keyProgress = 0;
                gameInfoFragment.updateProgress(keyProgress);
                gameInfoFragment.setCommand(getResources().getString(R.string.command_sing_a_phrase_listening)+" "+keysToPlay[keyPlayedInt].note, "color_listening");

            }else{
                // Made it to last note, task completed

                keyProgress = 100;

                // SCORE_MIN_BETTER keeps the smaller value, and the score stored is elapsed time
                // divided across numKeysInPhrase notes, not the whole time.
                appData.setHighScore(AppData.SING_PHRASE, gameTimer.getTimeSecPerNote(numKeysInPhrase), AppData.SCORE_MIN_BETTER);

                final String timeDisplay = gameTimer.getTimeDisplayPerNote(numKeysInPhrase) + "/" +getString(R.string.per_note);
                final String bestTimeDisplay = gameTimer.parseTime(appData.getHighScore(AppData.SING_PHRASE)) + "/" +getString(R.string.per_note);

                gameInfoFragment.updateProgress(keyProgress);
                gameInfoFragment.setCommand(getResources().getString(R.string.command_init), "color_idle");
                gameKeyboardFragment.enterIdle();

                // Show the complete dialog on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        insertCompleteDialog(true, 100, timeDisplay, bestTimeDisplay);
                        gameTimer.resetTimer();
                        gameInfoFragment.setNoteState("reg");
                    }
                });

            }

        } else{
            gameInfoFragment.updateProgress(keyProgress);
        }

    }

    @Override
    protected void playSelectedNote() {
        super.playSelectedNote();

        // Get min-max from AppData
        currentMin = appData.minNoteIndex;
        currentMax = appData.maxNoteIndex;

        // The empty type string is passed through unchanged; the phrase shape comes from the
        // AppData selection read inside composeKeysList.
        Key[] keys = composeKeysList("", currentMin, currentMax);
        if (keys == null){
            onListNotValid();
        }else{
            // All is fine
            keysToPlay = keys;
            // Example: a four-key phrase gives a time limit of 4 * 12 = 48.
            numKeysInPhrase = keysToPlay.length;
            taskMaxTime = numKeysInPhrase * taskMaxTimePerNote;

            // Display notes in the list
            gameUIFragment.setPlainText(getPlayedNotesString(keysToPlay));

            keyPlayedInt = 0;
            playKeys(keysToPlay);
        }
    }

    /**
     * Moves the phrase start one key higher while keeping the same top index; once composeKeysList
     * can no longer fit the pattern it returns null and the exercise ends instead of showing a
     * range error.
     */
    @Override
    protected void playNext() {
        super.playNext();

        currentMin++;
        Key[] keys = composeKeysList("", currentMin, currentMax);

        if (keys == null){
            exerciseEnded();
        }else{
            // All is fine
            keysToPlay = keys;
            numKeysInPhrase = keysToPlay.length;
            taskMaxTime = numKeysInPhrase * taskMaxTimePerNote;

            // Display notes in the list
            gameUIFragment.setPlainText(getPlayedNotesString(keysToPlay));

            keyPlayedInt = 0;
            playKeys(keysToPlay);
        }
    }

    /**
     * Replays the current phrase unchanged from its first note; taskMaxTime and numKeysInPhrase
     * keep their values.
     */
    @Override
    protected void replayNote() {
        super.replayNote();

        // Display notes in the list
        gameUIFragment.setPlainText(getPlayedNotesString(keysToPlay));

        keyPlayedInt = 0;
        playKeys(keysToPlay);
    }

    /**
     * Called once the phrase finishes playing, so the timer counts only singing time; the command
     * shows the note at keyPlayedInt, which is 0 for a fresh phrase.
     */
    @Override
    protected void endSequence() {
        // Run after finished playing the phrase
        gameTimer.initTimer(taskMaxTime);
        gameKeyboardFragment.startListening();
        gameInfoFragment.setCommand(getResources().getString(R.string.command_sing_a_phrase_listening)+" "+keysToPlay[keyPlayedInt].note, "color_listening");
    }

    /**
     * Joins note names with commas and no spaces, for example "C4,E4,G4"; an empty array gives an
     * empty string.
     */
    protected String getPlayedNotesString(Key[] keys){
        String str = "";
        for (int i=0; i<keys.length; i++){
            str = str + keys[i].note;

            if (i != keys.length - 1){
                str = str + ",";
            }
        }
        return str;
    }

    /**
     * Each interval is added to a running index that starts at min, so the first entry is the
     * offset of the first key and each later entry is the step to the next key. Example: intervals
     * {0,2,2}, min 10, max 20 gives rangeNeeded 1+2+2 = 5, which fits, so the keys are at indices
     * 10, 12 and 14.
     */
    protected Key[] composeKeysList(String type, int min, int max){
        // Check in [min, max] there are enough key to compose list
        Key[] keys = null;

        // Get "structure" of keys to list from AppData
        ListItem selectedItem = appData.getListSelected("lost_type_phrase");

        int[] intervals = selectedItem.keysIndex;

        // Calculated the needed range for selectedItem
        int rangeNeeded = 1;
        for (int i=1; i<intervals.length; i++){
            rangeNeeded += intervals[i];
        }

        // Returns null when the pattern is wider than the window [min, max] or when its top index
        // would run past the end of appData.keys.
        if (rangeNeeded > max - min + 1 || (min+rangeNeeded-1 >= appData.keys.length)){
            // No range
            keys = null;

        }else{
            // There is range
            keys = new Key[intervals.length];
            int index = min;

            for (int i=0; i<intervals.length; i++){
                index = index + intervals[i];
                keys[i] = appData.keys[index];
            }

            // Determine ASC/DESC
            if (appData.getListSelected("lost_type_phrase_asc_desc").index == 1){
                Collections.reverse(Arrays.asList(keys));
            }

        }

        return keys;

    }

    /**
     * Stops playback, shows the range error body in the plain-text item and its title as the
     * command, and clears the timer, leaving keysToPlay as it was.
     */
    protected void onListNotValid(){
        gameKeyboardFragment.stopSequence();
        gameUIFragment.setPlainText(getString(R.string.error_range_body));
        gameInfoFragment.setCommand(getResources().getString(R.string.error_range_title), "color_idle");
        gameTimer.resetTimer();
    }


    /**
     * Reached from playNext when the window can no longer fit the phrase; it ends playback and
     * returns the command to its idle text.
     */
    protected void exerciseEnded(){
        gameKeyboardFragment.stopSequence();
        gameUIFragment.setPlainText(getString(R.string.exercise_ended));
        gameInfoFragment.setCommand(getResources().getString(R.string.command_init), "color_idle");
        gameTimer.resetTimer();
    }

    @Override
    public void onGameTimerMessage(String message, int time, String timeDisplay) {
        // "tick" only refreshes the timer text; "time_out" closes the attempt and shows the
        // completion dialog even when the phrase was not finished.
        if (message == "tick"){
            gameInfoFragment.setTimerText(timeDisplay);
        }else if (message == "time_out"){

            // Time = 0
            // Calculate Progress, end List

            // Overall progress over the whole phrase
            keyProgress = keyPlayedInt * (100.0f / numKeysInPhrase) + keyProgress * (1.0f / numKeysInPhrase);

            gameInfoFragment.setCommand(getResources().getString(R.string.command_init), "color_idle");
            gameKeyboardFragment.enterIdle();

            boolean complete = true;
            // The attempt counts as complete, and a high score is recorded, only when the blended
            // progress exceeds 99.
            if (keyProgress > 99){
                keyProgress = 100;
                appData.setHighScore(AppData.SING_PHRASE, gameTimer.getTimeSecPerNote(numKeysInPhrase), AppData.SCORE_MIN_BETTER);
            }else{
                complete = false;
            }

            final String perNoteTimeDisplay = gameTimer.getTimeDisplayPerNote(numKeysInPhrase) + "/" +getString(R.string.per_note);
            final String bestTimeDisplay = gameTimer.parseTime(appData.getHighScore(AppData.SING_PHRASE)) + "/" +getString(R.string.per_note);
            // The percentage is truncated to an int, so 66.9 shows as 66.
            insertCompleteDialog(complete, (int)keyProgress, perNoteTimeDisplay, bestTimeDisplay);
            gameInfoFragment.setNoteState("reg");
        }
    }
}
