/*
 * Base screen for a vocal exercise: it plays a key sequence on the keyboard fragment, then listens
 * through a recorder thread and compares each detected note with the key being played, while info,
 * completion and tutorial dialogs slide over the game. Setup runs through init, which reads
 * settings from AppData, creates the timer, acquires a wake lock, looks up the fragments and hides
 * two dialogs, while the tutorial waits for the first layout pass. Fragments, dialogs and the
 * timer report back with string messages handled in onGameMessage and onDialogMessage, and pitch
 * results arrive in onRecorderMessage. A round runs playKeys, then "sequence_end" from the
 * keyboard, then endSequence to start listening, then matchWhileListening for each matching note.
 * The recorder and wake lock follow the lifecycle: they are stopped on pause and restarted on
 * resume.
 */
package hai.lior.vocaltrainer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.GameTimer;
import hai.lior.vocaltrainer.Classes.Key;
import hai.lior.vocaltrainer.Classes.RecorderThread;
import hai.lior.vocaltrainer.Classes.TutorialFrameData;
import hai.lior.vocaltrainer.Fragments.CompleteDialogFragment;
import hai.lior.vocaltrainer.Fragments.GameInfoFragment;
import hai.lior.vocaltrainer.Fragments.GameKeyboardFragment;
import hai.lior.vocaltrainer.Fragments.GameUIFragment;
import hai.lior.vocaltrainer.Fragments.InfoDialogFragment;
import hai.lior.vocaltrainer.Fragments.TutorialDialogFragment;
import hai.lior.vocaltrainer.Interfaces.DialogListener;
import hai.lior.vocaltrainer.Interfaces.GameListener;
import hai.lior.vocaltrainer.Interfaces.GameTimerListener;
import hai.lior.vocaltrainer.Interfaces.RecorderListener;

/**
 * The timer and the recorder thread are both built with this activity as their listener, so their
 * callbacks land in the interface methods below; onNoteDetected, matchWhileListening and
 * onGameTimerMessage do nothing in this class.
 */
public class BaseActivity extends FragmentActivity implements GameListener, DialogListener, RecorderListener, GameTimerListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * find the audio permission answer.
     */
    public static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 11;

    /* define data */
    public static int TASK_MAX_TIME = 25;

    /* define components */
    protected GameKeyboardFragment gameKeyboardFragment;
    protected GameInfoFragment gameInfoFragment;
    protected GameUIFragment gameUIFragment;
    protected InfoDialogFragment infoDialogFragment;
    protected TutorialDialogFragment tutorialDialogFragment;
    protected CompleteDialogFragment completeDialogFragment;
    /**
     * Null whenever no recorder is running; onResume and initRecorder use that null to decide
     * whether to start a new thread.
     */
    protected RecorderThread thread_recorder;
    protected GameTimer gameTimer;
    /**
     * Partial wake lock created in init and acquired or released around the activity lifecycle.
     */
    protected PowerManager.WakeLock wl;

    /* define states */
    protected boolean infoDialogFrameInited = false;
    protected boolean infoDialogFrameOpen = false;
    protected boolean completeDialogFrameInited = false;
    protected boolean completeDialogFrameOpen = false;
    protected boolean tutorialDialogFrameOpen = false;

    /* define exercise variables */
    protected int exerciseID = 0;
    /**
     * Reset to 0 in playKeys and pushed to the info fragment as the current progress.
     */
    protected float keyProgress = 0;
    /**
     * Step size derived in setDifficulty from the screen height and the difficulty rate.
     */
    protected float keyProgressDelta = 1;
    protected int keyPlayedInt;
    /**
     * The key the sung note is compared against in onRecorderMessage; it must be set before
     * listening starts, because its note is read there.
     */
    protected Key keyPlayed;
    protected Key[] keysToPlay;
    protected TutorialFrameData[] tutorialFrames;

    /* difficulty */
    protected int difficulty_level = 1;
    /**
     * Multiplier picked from difficulty_level: 0.6, 1 or 1.8; any other level keeps the previous
     * value.
     */
    protected double difficulty_mult = 1;
    /**
     * Base rate that difficulty_mult scales before it divides the screen height.
     */
    protected double difficulty_base = 70;

    /* ui variables */
    protected String preview_text = "";
    /**
     * Command text shown while the sequence plays and while the activity listens for the voice,
     * respectively.
     */
    protected String listening_text = "";
    protected String title_text = "";
    /**
     * Pieces of the exercise info page, passed together to insertExerciseInfoPage.
     */
    protected String infoPreTitle = "";
    protected String infoFlow = "";
    protected String infoGoal = "";
    protected String infoOptions = "";

    /* types */
    protected boolean normalizeOctave = true;
    /**
     * Read from AppData per exerciseID; once true, the tutorial is not shown again on its own.
     */
    protected boolean tutorialDismissed = true;

    /**
     * Message strings sent by the UI fragments and dispatched in onGameMessage.
     */
    public static final String UI_START_EXERCISE = "start_exercise";
    public static final String UI_PLAY_RANDOM = "play_random";
    public static final String UI_PLAY_SELECTED = "play_selected";
    public static final String UI_SELECT_NOTE_RANGE = "select_notes_range";
    public static final String UI_SELECT_NOTE = "select_note";
    public static final String UI_SELECT_PHRASE = "select_phrase";
    public static final String UI_SELECT_ASC_DESC = "select_asc_desc";
    public static final String UI_SELECT_DIFFICULTY = "select_difficulty";

    /**
     * Chooses whether starting or moving on plays a random note or the selected one.
     */
    public static final String START_TYPE_SELECTED = "selected";
    public static final String START_TYPE_RANDOM = "random";
    /**
     * Defaults to the selected-note flow.
     */
    protected String typeOfStart = START_TYPE_SELECTED;

    protected AppData appData;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Subclasses must call this after setting their layout and exerciseID, since it looks up views
     * by id and reads the tutorial flag for that id. It must also run before onResume, which uses
     * the wake lock created here.
     */
    protected void init() {

        //for no screen sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //get app data
        appData = AppData.getInstance(this);

        //initialize data
        normalizeOctave = appData.getOctaveNormalize();
        // Read now for the field's initial value; initTutorial reads it again after layout.
        tutorialDismissed = appData.getTutorialDismissed(exerciseID);

        //initialize game timer
        gameTimer = new GameTimer(this);

        //add layout listener
        findViewById(R.id.rootContainer).getViewTreeObserver().addOnGlobalLayoutListener(layoutReadyListener);

        //wakelock and components
        wakeLock();
        // Registering the layout listener first defers the tutorial until views are measured,
        // while the fragments are fetched right away.
        initComponents();

    }

    /**
     * Derives keyProgressDelta from the difficulty list choice. Example: level 2 gives 70 * 1.8 =
     * 126, so a screen height of 1260 yields a step of 10, while level 0 gives 70 * 0.6 = 42 and a
     * step of 30.
     */
    protected void setDifficulty(){

        //read level
        difficulty_level = appData.getListSelected("lost_type_difficulty").index;

        //check which level
        if(difficulty_level == 0)
            difficulty_mult = 0.6;
        if(difficulty_level == 1)
            difficulty_mult = 1;
        if(difficulty_level == 2)
            difficulty_mult = 1.8;

        //math
        double fill_rate_mult = difficulty_base * difficulty_mult;
        // A higher multiplier means a larger divisor and thus a smaller step per update.
        keyProgressDelta = (float)(MainActivity.HEIGHT / fill_rate_mult);

    }

    /**
     * Must run after the layout is set, because findFragmentById resolves the fragments declared
     * in it.
     */
    protected void initComponents(){

        //initialize difficulty
        setDifficulty();

        //reference ui components
        infoDialogFragment = (InfoDialogFragment) getSupportFragmentManager().findFragmentById(R.id.infoDialogFragment);
        // The casts assume the layout declares fragments of these exact types under these ids.
        completeDialogFragment = (CompleteDialogFragment) getSupportFragmentManager().findFragmentById(R.id.completeDialogFragment);
        gameKeyboardFragment = (GameKeyboardFragment) getSupportFragmentManager().findFragmentById(R.id.gameKeyboardFragment);
        gameUIFragment = (GameUIFragment) getSupportFragmentManager().findFragmentById(R.id.gameUiFragment);
        gameInfoFragment = (GameInfoFragment) getSupportFragmentManager().findFragmentById(R.id.gameInfoFragment);
        tutorialDialogFragment = (TutorialDialogFragment) getSupportFragmentManager().findFragmentById(R.id.tutorialDialogFragment);

        //init components
        if(!infoDialogFrameInited)
            openDialog(false);
        // The first open call only sets the inited flag and hides the fragment without making its
        // frame visible, so both dialogs start hidden.
        if(!completeDialogFrameInited)
            openCompleteDialog(false);

    }

    /**
     * Shows the tutorial once per exercise when frames exist and the stored flag is not set;
     * otherwise it removes the frame from layout with GONE.
     */
    protected void initTutorial() {

        // Read again so a flag cleared by the "insert_tutorial" message takes effect.
        tutorialDismissed = appData.getTutorialDismissed(exerciseID);

        //add tutorial page if needed
        if(tutorialFrames != null && tutorialFrames.length > 0 && !tutorialDismissed) {

            //initialize tutorial page
            findViewById(R.id.tutorialDialogFrame).setVisibility(View.VISIBLE);
            tutorialDialogFragment.populateTutorial(tutorialFrames);
            // Marked dismissed as soon as it is shown, so a later visit skips it even if the user
            // never finishes it.
            appData.setTutorialDismissed(exerciseID, true);

            //open tutorial dialog
            openTutorialDialog(true);

        } else {
            //hide tutorial page
            findViewById(R.id.tutorialDialogFrame).setVisibility(View.GONE);
        }


    }

    /**
     * Set when the user refuses the audio permission; it blocks one further request and is then
     * cleared by the next initRecorder call.
     */
    public boolean permissionDeclained = false;
    /**
     * True while a permission request is pending, so resume calls during the system prompt don't
     * issue a second request.
     */
    public boolean askingPermission = false;

    /**
     * With permission and no thread it starts recording. Otherwise it asks once, or, after a
     * refusal, clears the refusal flag so the call after that asks again.
     */
    protected void initRecorder() {

        //check if permitted!
        boolean hasPermission = checkRecordingPermission();

        if(hasPermission && thread_recorder == null)
            initRecorderWithPermission();
        else {

            //ask for recording permission if not declained
            if(!permissionDeclained && !askingPermission) {
                // The answer arrives asynchronously in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);
                askingPermission = true;
            } else if(!askingPermission) {
                //reset value to recheck permission on next try
                permissionDeclained = false;
            }

        }

    }

    /**
     * Starts a new recorder thread with its recording flag set before start, so the thread begins
     * in recording mode.
     */
    protected void initRecorderWithPermission() {

        thread_recorder = new RecorderThread(this);
        thread_recorder.recording = true;
        thread_recorder.start();

    }

    /**
     * Only the audio request code is handled; other codes fall through the switch with no effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // On a grant, recording starts at once without waiting for the next resume.
                    initRecorderWithPermission();
                } else {
                    displayAlert("Your recorder is needed","Permission RECORD_AUDIO must be granted to this app in order for it to function properly.");
                    // The refusal flag stops initRecorder from asking again on the next resume.
                    permissionDeclained = true;
                }

                //reset check
                askingPermission = false;

                break;
            }
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is currently granted to this app.
     */
    public boolean checkRecordingPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Clears the thread's recording flag and drops the reference, so onResume can start a fresh
     * thread later, then resets the frequency and note display.
     */
    protected void endRecorder() {

        //endupdate
        if(thread_recorder != null) {
            thread_recorder.recording = false;
            thread_recorder = null;
            gameInfoFragment.setFrequencyText(0.0);
            gameInfoFragment.setNoteText("-");
        }

    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    // Note Callback
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onRecorderMessage(final String note, final double frequency) {

        //update ui text
        gameInfoFragment.setFrequencyText(frequency);
        // The display is updated for every reading, whatever the game state.
        gameInfoFragment.setNoteText(note);

        //event for detected note
        onNoteDetected(note, frequency);

        //if listening
        if(gameKeyboardFragment.state == GameKeyboardFragment.STATE_LISTENING) {

            //check if note match the key
            boolean matched = matchedNoted(keyPlayed.note, note);

            //check if matched
            if(matched) {
                // A match is only judged while the keyboard fragment is in STATE_LISTENING; during
                // playback or idle the reading only updates the display.
                gameInfoFragment.setNoteState("match");
                // Called once for each matching reading, so a note held across several readings
                // triggers it repeatedly.
                matchWhileListening();
            } else {
                gameInfoFragment.setNoteState("reg");
            }

        }

    }

    /**
     * Only error id -1 shows an alert; other ids are ignored.
     */
    @Override
    public void onRecordedError(final int errorId) {

        //no matching recording configuration
        if(errorId == -1) {
            displayAlert("Hardware not supported", "We apologize, we couldn't find recording configuration to match your hardware.");
        }

    }

    /**
     * Builds and shows the dialog through runOnUiThread, so it can be called from the recorder
     * thread as well as from the UI thread.
     */
    public void displayAlert(final String title, final String message) {

        final Context context = this;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message).setTitle(title);
                AlertDialog dialog = builder.create();

                dialog.show();

            }

        });

    }

    /**
     * Compares the played key with the sung note. With normalizeOctave each string loses its last
     * character, so "A4" and "A3" both become "A" and match. An empty string would make substring
     * throw StringIndexOutOfBoundsException.
     */
    protected boolean matchedNoted(String key_note, String note) {

        //normalized note
        String normNote = note;
        String normKeyNote = key_note;

        if(normalizeOctave) {
            normNote = note.substring(0, note.length() - 1);
            normKeyNote = key_note.substring(0, key_note.length() - 1);
        }

        // Without normalization the full names must match, so "A4" against "A3" is false.
        return normNote.equals(normKeyNote);

    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    // Playing Note Callback
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    public void onNoteDetected(String note, double frequency) {
    }

    /**
     * Hook run for each matching reading while listening; empty here.
     */
    public void matchWhileListening() {
    }

    /**
     * Starts playing the given keys, shows the preview command, resets the timer and its display,
     * and zeroes the progress bar; listening begins only after the keyboard sends "sequence_end".
     */
    protected void playKeys(Key[] keys) {

        //play keys
        gameKeyboardFragment.setSequence(keys);
        gameKeyboardFragment.startSequence();

        //display preview command
        gameInfoFragment.setCommand(preview_text, "color_playing");

        //reset timer and display
        gameTimer.resetTimer();
        // The display is read after the reset, so it shows the reset time.
        gameInfoFragment.setTimerText(gameTimer.getTimeDisplay());

        //reset progress
        keyProgress = 0;
        // The zeroed value is pushed to the UI right away, so the bar does not keep the last
        // round's fill.
        gameInfoFragment.updateProgress(keyProgress);

    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    // Game Message
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onGameMessage(String message) {

        // Dispatches UI and keyboard messages to the matching action; unknown messages are
        // ignored.
        if(message == "info") {
            insertInfoPage();
        }else if(message == UI_START_EXERCISE) {
            // Start follows typeOfStart; a value that is neither constant does nothing.
            if(typeOfStart == START_TYPE_RANDOM)
                playRandomNote();
            else if(typeOfStart == START_TYPE_SELECTED)
                playSelectedNote();
        } else if(message == UI_PLAY_RANDOM) {
            playRandomNote();
        } else if(message == UI_PLAY_SELECTED) {
            playSelectedNote();
        } else if(message == UI_SELECT_NOTE_RANGE) {
            selectNoteRange();
        } else if(message == UI_SELECT_NOTE) {
            selectNote();
        } else if(message == UI_SELECT_PHRASE) {
            selectPhrase();
        } else if(message == UI_SELECT_ASC_DESC) {
            selectAscDesc();
        } else if(message == UI_SELECT_DIFFICULTY) {
            selectDifficulty();
        } else if(message == "sequence_end") { //board fragment message
            endSequence();
        }

    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    // User Action
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    protected void playRandomNote() {

        // Here it only stops a sequence that is still playing.
        if(gameKeyboardFragment.state == GameKeyboardFragment.STATE_PLAYING) {
            gameKeyboardFragment.stopSequence();
        }

    }

    /**
     * Here it only stops a sequence that is still playing; it is the action for the "again" button
     * of the complete dialog.
     */
    protected void replayNote() {

        if(gameKeyboardFragment.state == GameKeyboardFragment.STATE_PLAYING) {
            gameKeyboardFragment.stopSequence();
        }

    }

    /**
     * Here it only stops a sequence that is still playing.
     */
    protected void playSelectedNote() {

        if(gameKeyboardFragment.state == GameKeyboardFragment.STATE_PLAYING) {
            gameKeyboardFragment.stopSequence();
        }

    }

    /**
     * Here it only stops a sequence that is still playing; it runs for "next" when typeOfStart is
     * selected.
     */
    protected void playNext() {

        if(gameKeyboardFragment.state == GameKeyboardFragment.STATE_PLAYING) {
            gameKeyboardFragment.stopSequence();
        }

    }

    /**
     * Each select method fills the info dialog with a title and a page key, then slides the dialog
     * in.
     */
    protected void selectNoteRange(){

        infoDialogFragment.insertTitle(getResources().getString(R.string.ui_notes_range));
        infoDialogFragment.insertPage("note_range");
        openDialog(true);

    }

    protected void selectNote(){

        infoDialogFragment.insertTitle(getResources().getString(R.string.ui_select_note));
        infoDialogFragment.insertPage("select_note");
        openDialog(true);

    }

    protected void selectPhrase(){

        infoDialogFragment.insertTitle(getResources().getString(R.string.ui_select_phrase));
        // List pages use keys such as "lost_type_difficulty", the same key setDifficulty reads
        // back.
        infoDialogFragment.insertListPage("lost_type_phrase");
        openDialog(true);

    }

    protected void selectAscDesc(){

        infoDialogFragment.insertTitle(getResources().getString(R.string.ui_select_asc_desc));
        infoDialogFragment.insertListPage("lost_type_phrase_asc_desc");
        openDialog(true);

    }

    protected void selectDifficulty(){

        infoDialogFragment.insertTitle(getResources().getString(R.string.ui_select_difficulty));
        infoDialogFragment.insertListPage("lost_type_difficulty");
        openDialog(true);

    }

    /**
     * Runs when the keyboard finishes playing: it switches the command to listening, starts the
     * timer with TASK_MAX_TIME and puts the keyboard into listening state, where onRecorderMessage
     * starts judging notes.
     */
    protected void endSequence() {

        gameInfoFragment.setCommand(listening_text, "color_listening");
        gameTimer.initTimer(TASK_MAX_TIME);
        gameKeyboardFragment.startListening();

    }

    /**
     * Fills the info dialog with this exercise's title and description texts and opens it.
     */
    protected void insertInfoPage() {

        infoDialogFragment.insertTitle(title_text);
        infoDialogFragment.insertExerciseInfoPage(infoPreTitle, infoFlow, infoGoal, infoOptions, true);
        openDialog(true);

    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    // GameTimer Message
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onGameTimerMessage(String message, int time, String timeDisplay) {
    }

    /**
     * Clears the UI text, fills the completion dialog with the result, best time and completed
     * count, and shows it.
     */
    protected void insertCompleteDialog(boolean correct, int completed, String time, String bestTime){

        //reset ui text
        gameUIFragment.setPlainText("");

        //init and open complete dialog
        completeDialogFragment.insertData(correct, completed, time, bestTime);
        openCompleteDialog(true);

    }

    /**
     * On the first call it only marks the dialog as inited, leaving the frame's visibility alone;
     * each later call makes the frame visible before the fragment is shown or hidden.
     */
    protected void openCompleteDialog(boolean on) {

        //initialize animation
        if(!completeDialogFrameInited) {
            completeDialogFrameInited = true;
        } else
            findViewById(R.id.completeDialogFrame).setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The enter and leave animations apply to the show or hide added below.
        ft.setCustomAnimations(R.anim.enter_top, R.anim.leave_top);

        if(on) {
            ft.show(completeDialogFragment);
            completeDialogFrameOpen = true;
        } else {
            ft.hide(completeDialogFragment);
            completeDialogFrameOpen = false;
        }

        // Commit schedules the transaction, so the fragment changes state after this method
        // returns while the open flag is already updated.
        ft.commit();

    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    // UI Event Messages
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    protected void openDialog(boolean on) {

        //initialize animation
        if(!infoDialogFrameInited) {
            // Like openCompleteDialog, the first call marks init only; later calls make the frame
            // visible so the animation can play.
            infoDialogFrameInited = true;
        } else
            findViewById(R.id.infoDialogFrame).setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.enter_top, R.anim.leave_top);

        if(on) {
            ft.show(infoDialogFragment);
            infoDialogFrameOpen = true;
        } else {
            ft.hide(infoDialogFragment);
            infoDialogFrameOpen = false;
        }

        ft.commit();

    }

    /**
     * Unlike the other two dialogs, this one never changes frame visibility; initTutorial sets
     * that.
     */
    protected void openTutorialDialog(boolean on) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.enter_top, R.anim.leave_top);

        if(on) {
            ft.show(tutorialDialogFragment);
            tutorialDialogFrameOpen = true;
        } else {
            ft.hide(tutorialDialogFragment);
            tutorialDialogFrameOpen = false;
        }

        ft.commit();

    }

    /**
     * Dispatches messages from the dialogs; unknown messages are ignored.
     */
    @Override
    public void onDialogMessage(String message) {

        // Closing the info dialog re-reads the difficulty, in case the list choice changed.
        if(message == "exit_dialog") {
            setDifficulty();
            openDialog(false);
        } else if(message == "play_selected") {
            // Re-reading difficulty before starting makes a new choice apply to this round.
            setDifficulty(); //reset difficulty level
            if(typeOfStart == START_TYPE_RANDOM)
                playRandomNote();
            else if(typeOfStart == START_TYPE_SELECTED)
                playSelectedNote();
        } else if(message == "exit_complete_dialog") {
            openCompleteDialog(false);
        } else if(message == "again_complete_dialog") {
            // The complete dialog is hidden first, then the same round is replayed.
            openCompleteDialog(false);
            replayNote();
        } else if(message == "next_complete_dialog") {
            // After hiding the dialog, moves on by typeOfStart: a random note, or playNext for the
            // selected flow.
            openCompleteDialog(false);
            if(typeOfStart == START_TYPE_RANDOM)
                playRandomNote();
            else if(typeOfStart == START_TYPE_SELECTED)
                playNext();
        } else if(message == "exit_tutorial_dialog") {
            openTutorialDialog(false);
        } else if(message == "insert_tutorial") {
            // Clearing the flag before initTutorial lets the tutorial be shown again on request.
            appData.setTutorialDismissed(exerciseID, false);
            openDialog(false);
            initTutorial();
        }

    }

    /**
     * Back closes the first open dialog in the order info, complete, tutorial and consumes the
     * key; only with no dialog open does it stop recording, playback and the timer before the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Stays true when back only closed a dialog, which keeps the activity open.
        boolean ret = true;

        // These branches hide the fragment directly, without the frame visibility changes made by
        // openDialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && infoDialogFrameOpen) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter_top, R.anim.leave_top);
            ft.hide(infoDialogFragment);
            infoDialogFrameOpen = false;
            ft.commit();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && completeDialogFrameOpen) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter_top, R.anim.leave_top);
            ft.hide(completeDialogFragment);
            completeDialogFrameOpen = false;
            ft.commit();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && tutorialDialogFrameOpen) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter_top, R.anim.leave_top);
            ft.hide(tutorialDialogFragment);
            tutorialDialogFrameOpen = false;
            ft.commit();
        } else {

            //stop sequence
            if(keyCode == KeyEvent.KEYCODE_BACK) {

                //endupdate
                endRecorder();

                //if sequence is on
                if(gameKeyboardFragment.state == GameKeyboardFragment.STATE_PLAYING) {
                    gameKeyboardFragment.stopSequence();
                }

                //reset timer
                gameTimer.resetTimer();

            }

            // Non-back keys skip the cleanup and go straight to the default handling.
            ret = super.onKeyDown(keyCode,event);

        }

        // Returns whatever the default handler returned, or true when a dialog was closed.
        return ret;
    }

    /**
     * Layout listener
     */

    protected ViewTreeObserver.OnGlobalLayoutListener layoutReadyListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // The listener removes itself first, so initTutorial runs only on the first layout pass
        // and not on every later one.
        @Override
        public void onGlobalLayout() {
            // gets called once after layout has been done

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                // Before Jelly Bean only the older removal method name exists.
                findViewById(R.id.rootContainer).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else{
                findViewById(R.id.rootContainer).getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            // Runs after layout, when the tutorial fragment and frame have been measured and can
            // be shown.
            initTutorial();

        }

    };

    /**
     * Wake lock
     */

    protected void wakeLock() {

        // A partial lock keeps the CPU running; the screen is kept on separately by
        // FLAG_KEEP_SCREEN_ON in init.
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoSpeep");
        // Acquired with no timeout, so it is held until one of the release calls in the lifecycle
        // methods.
        wl.acquire();

    }

    @Override
    protected void onUserLeaveHint() {
        // Any exception while releasing is swallowed, so leaving the app always reaches the super
        // call.
        try {
            if (wl.isHeld()) {
                wl.release();
            }
        } catch (Exception e) {
        }
        super.onUserLeaveHint();
    }

    /**
     * Releases the lock only if held, since pause or leave hint may have released it already.
     */
    @Override
    protected void onDestroy() {
        if (wl.isHeld()) {
            wl.release();
        }
        super.onDestroy();
    }

    /**
     * Re-acquires the lock released on pause and restarts the recorder that onPause stopped.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (!wl.isHeld()) {
            wl.acquire();
        }

        // Only when no recorder exists, so a resume never starts a second thread.
        if(thread_recorder == null)
            initRecorder();

    }

    /**
     * Releases the lock and stops the recorder before the superclass pause, so no recording
     * continues in the background.
     */
    @Override
    public void onPause() {
        if (wl.isHeld()) {
            wl.release();
        }

        if(thread_recorder != null) {
            //endupdate
            endRecorder();
        }

        super.onPause();
    }

}
