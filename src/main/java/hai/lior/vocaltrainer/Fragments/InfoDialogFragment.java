/*
 * Drives the info panel that overlays a game: it shows exactly one page at a time (info, scores,
 * tips, settings, note range, note select, list select, a general text page or an exercise
 * description) by first hiding them all in removeAll and then making one visible and filling it.
 * The two settings checkboxes and the score reset read and write the shared AppData instance, and
 * the checkbox images follow the values kept in local fields. User actions are sent upward as
 * string messages to the host activity's DialogListener. The embedded list and note-range
 * components send their own messages back through onInnerDialogMessage. Every page method uses
 * views found in onCreateView, so they can only be called after the view exists.
 */
package hai.lior.vocaltrainer.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.GameTimer;
import hai.lior.vocaltrainer.Components.NoteRange;
import hai.lior.vocaltrainer.Components.SelectList;
import hai.lior.vocaltrainer.Components.SelectNote;
import hai.lior.vocaltrainer.Interfaces.DialogListener;
import hai.lior.vocaltrainer.Interfaces.InnerDialogListener;
import hai.lior.vocaltrainer.R;

public class InfoDialogFragment extends Fragment implements InnerDialogListener  {

    /**
     * Assigned in onAttach; the exit, tutorial and play messages all go through it.
     */
    protected DialogListener dialogCallback;
    /**
     * Shared store for settings, note range, selected key, lists and high scores, fetched in
     * onCreateView.
     */
    protected AppData appData;

    public static final String PAGE_INFO = "info";
    public static final String PAGE_SCORES = "scores";
    public static final String PAGE_TIPS = "tips";
    public static final String PAGE_SETTINGS = "settings";
    public static final String PAGE_NOTE_RANGE = "note_range";
    public static final String PAGE_SELECT_NOTE = "select_note";
    public static final String PAGE_SELECT_LIST = "select_list";
    /**
     * LIST_PHARSE is declared but not handled by insertPage; list pages are shown through
     * insertListPage instead.
     */
    public static final String LIST_PHARSE = "list_pharse";
    /**
     * Message strings sent to the host; EXIT_AND_PLAY_SELECTED is only received from the inner
     * list and is turned into two outgoing messages.
     */
    public static final String EXIT_DIALOG = "exit_dialog";
    public static final String PLAY_SELECTED = "play_selected";
    public static final String EXIT_AND_PLAY_SELECTED = "exit_and_play_selected";
    public static final String INSERT_TUTORIAL = "insert_tutorial";

    ImageView exitBtn;
    ImageView settingsOctaveNormalizeCheckbox;
    ImageView settingsDisplayNotesNamesCheckbox;
    TextView settingsSuggestFeatures;

    TextView infoDialogScoresSingleNote;
    TextView infoDialogScoresSingPhrase;
    TextView infoDialogScoresHoldTheNote;
    TextView infoDialogScoresFindByInterval;
    TextView infoDialogScoresReset;

    TextView infoDialogTitle;
    ScrollView infoDialogInfo;
    ScrollView infoDialogSettings;
    ScrollView infoDialogScores;
    ScrollView infoDialogTips;
    ScrollView infoDialogGeneral;
    TextView infoDialogGeneralText;
    ScrollView infoDialogExerciseInfo;
    NoteRange infoDialogNoteRangeContainer;
    SelectNote infoDialogNoteSelectContainer;
    ScrollView infoDialogListSelectContainer;
    TextView infoDialogExerciseInfoPreTitle;
    TextView infoDialogExerciseInfoFlow;
    TextView infoDialogExerciseInfoGoal;
    TextView infoDialogExerciseInfoOptions;
    TextView infoDialogExerciseInfoTutorial;
    SelectList infoDialogListSelect;

    /**
     * Local copies of the two persisted settings; initSettingsData loads them so each toggle
     * starts from the stored value.
     */
    protected boolean display_notes_names = true;
    protected boolean octave_normalize = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.info_dialog, container,false);
        appData = AppData.getInstance(getActivity());

        infoDialogTitle = view.findViewById(R.id.infoDialogTitle);
        infoDialogInfo = view.findViewById(R.id.infoDialogInfo);
        infoDialogScores = view.findViewById(R.id.infoDialogScores);
        infoDialogTips = view.findViewById(R.id.infoDialogTips);
        infoDialogSettings = view.findViewById(R.id.infoDialogSettings);
        infoDialogExerciseInfo = view.findViewById(R.id.infoDialogExerciseInfo);
        infoDialogGeneral = view.findViewById(R.id.infoDialogGeneral);
        infoDialogGeneralText = view.findViewById(R.id.infoDialogGeneralText);
        infoDialogNoteRangeContainer = view.findViewById(R.id.infoDialogNoteRangeContainer);
        infoDialogNoteSelectContainer = view.findViewById(R.id.infoDialogNoteSelectContainer);
        infoDialogListSelectContainer = view.findViewById(R.id.infoDialogListSelectContainer);
        // The list view is looked up inside its scroll container, and it and the note range
        // component report back to this fragment.
        infoDialogListSelect = infoDialogListSelectContainer.findViewById(R.id.infoDialogListSelect);
        infoDialogListSelect.setInnerDialogMessageCallback(this);
        infoDialogNoteRangeContainer.setInnerDialogMessageCallback(this);

        exitBtn = view.findViewById(R.id.exitBtn);

        settingsOctaveNormalizeCheckbox = infoDialogSettings.findViewById(R.id.settingsOctaveNormalizeCheckbox);
        settingsDisplayNotesNamesCheckbox = infoDialogSettings.findViewById(R.id.settingsDisplayNotesNamesCheckbox);
        settingsSuggestFeatures = infoDialogSettings.findViewById(R.id.settingsSuggestFeatures);

        infoDialogScoresSingleNote = infoDialogScores.findViewById(R.id.infoDialogScoresSingleNote);
        infoDialogScoresSingPhrase = infoDialogScores.findViewById(R.id.infoDialogScoresSingPhrase);
        infoDialogScoresHoldTheNote = infoDialogScores.findViewById(R.id.infoDialogScoresHoldTheNote);
        infoDialogScoresFindByInterval = infoDialogScores.findViewById(R.id.infoDialogScoresFindByInterval);
        infoDialogScoresReset = infoDialogScores.findViewById(R.id.infoDialogScoresReset);

        infoDialogExerciseInfoPreTitle = infoDialogExerciseInfo.findViewById(R.id.infoDialogExerciseInfoPreTitle);
        infoDialogExerciseInfoFlow = infoDialogExerciseInfo.findViewById(R.id.infoDialogExerciseInfoFlow);
        infoDialogExerciseInfoGoal = infoDialogExerciseInfo.findViewById(R.id.infoDialogExerciseInfoGoal);
        infoDialogExerciseInfoOptions = infoDialogExerciseInfo.findViewById(R.id.infoDialogExerciseInfoOptions);
        infoDialogExerciseInfoTutorial = infoDialogExerciseInfo.findViewById(R.id.infoInsertTutorial);


        // The handlers are stored in fields so the same listener objects are reused.
        exitBtn.setOnClickListener(onExitClick);
        settingsOctaveNormalizeCheckbox.setOnClickListener(toggleOctaveNormalize);
        settingsDisplayNotesNamesCheckbox.setOnClickListener(toggleDisplayNotesName);
        settingsSuggestFeatures.setOnClickListener(redirectToGooglePlay);
        infoDialogScoresReset.setOnClickListener(resetScores);
        infoDialogExerciseInfoTutorial.setOnClickListener(insertTutorial);

        // Called last, after both checkbox views have been found.
        initSettingsData();
        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Fails at attach time if the host cannot receive dialog messages.
            dialogCallback = (DialogListener) activity;
        }
        catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement DialogListener");
        }
    }
    public View.OnClickListener onExitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogCallback.onDialogMessage(EXIT_DIALOG);
        }
    };

    public void insertTitle(String title) {
        infoDialogTitle.setText(title);
    }

    /**
     * Hides every page first, then shows only the requested one and scrolls it to the top. Scores
     * are reloaded on each visit, and the note pages take their current values from appData.
     */
    public void insertPage(String page){
        removeAll();
        if (page == PAGE_INFO) {
            infoDialogInfo.setVisibility(View.VISIBLE);
            infoDialogInfo.fullScroll(View.FOCUS_UP);
        } else {
            if (page == PAGE_SCORES) {
                populateScores();
                infoDialogScores.setVisibility(View.VISIBLE);
                infoDialogScores.fullScroll(View.FOCUS_UP);
            } else {

                if (page == PAGE_TIPS) {
                    infoDialogTips.setVisibility(View.VISIBLE);
                    infoDialogTips.fullScroll(View.FOCUS_UP);
                }

                else {

                    if (page == PAGE_SETTINGS) {
                        infoDialogSettings.setVisibility(View.VISIBLE);
                        infoDialogSettings.fullScroll(View.FOCUS_UP);
                    }

                    else {

                        if (page == PAGE_NOTE_RANGE) {

                            infoDialogNoteRangeContainer.setVisibility(View.VISIBLE);
                            // Loads the stored min and max each time the page opens, so the
                            // component shows the saved range rather than old edits.
                            infoDialogNoteRangeContainer.updateNotesRange(appData.getNotesRangeMin(),appData.getNotesRangeMax());
                        } else {

                            if (page == PAGE_SELECT_NOTE) {
                                infoDialogNoteSelectContainer.setVisibility(View.VISIBLE);
                                // Marks the currently selected key by its index.
                                infoDialogNoteSelectContainer.updateNotesRange(appData.selectedKey.index);
                            } else {
                                // Any value that matches none of the branches above throws,
                                // including PAGE_SELECT_LIST.
                                throw new ClassCastException("[InfoDialogFragment] insertPage: cannot recognize page - "+page);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Free-text page that reuses one container for any message.
     */
    public void insertGeneralPage(String text) {
        removeAll();
        infoDialogGeneral.setVisibility(View.VISIBLE);
        infoDialogGeneralText.setText(text);
    }

    /**
     * Fills the four exercise text fields; the tutorial link is shown only when asked for and
     * hidden otherwise, so an earlier call cannot leave it visible.
     */
    public void insertExerciseInfoPage(String preTitle,String flow,String goal, String options,boolean displayTutorialOption) {
        removeAll();
        infoDialogExerciseInfo.setVisibility(View.VISIBLE);
        infoDialogExerciseInfoPreTitle.setText(preTitle);
        infoDialogExerciseInfoFlow.setText(flow);
        infoDialogExerciseInfoGoal.setText(goal);
        infoDialogExerciseInfoOptions.setText(options);
        // Scrolls back to the top so a fresh description does not open at the last scroll
        // position.
        infoDialogExerciseInfo.fullScroll(View.FOCUS_UP);
        if (displayTutorialOption) {
            infoDialogExerciseInfoTutorial.setVisibility(View.VISIBLE);
        } else {
            infoDialogExerciseInfoTutorial.setVisibility(View.GONE);
        }
    }

    public void insertListPage(String type) {
        removeAll();
        infoDialogListSelectContainer.setVisibility(View.VISIBLE);
        // The type both picks the list from appData and is passed on so the component knows which
        // list it holds.
        infoDialogListSelect.insertList(appData.getList(type),type);
    }

    /**
     * Hides all nine page containers; each insert method calls it first so only one page is ever
     * visible.
     */
    public void removeAll(){
        infoDialogScores.setVisibility(View.GONE);
        infoDialogInfo.setVisibility(View.GONE);
        infoDialogTips.setVisibility(View.GONE);
        infoDialogSettings.setVisibility(View.GONE);
        infoDialogGeneral.setVisibility(View.GONE);
        infoDialogNoteRangeContainer.setVisibility(View.GONE);
        infoDialogNoteSelectContainer.setVisibility(View.GONE);
        infoDialogListSelectContainer.setVisibility(View.GONE);
        infoDialogExerciseInfo.setVisibility(View.GONE);
    }

    @Override
    public void onInnerDialogMessage(String message) {
        // Sends EXIT_DIALOG before PLAY_SELECTED, so the dialog closes before the selection starts
        // playing; all other inner messages are ignored.
        if (message == EXIT_AND_PLAY_SELECTED) {
            dialogCallback.onDialogMessage(EXIT_DIALOG);
            dialogCallback.onDialogMessage(PLAY_SELECTED);
        }
    }

    /**
     * Brings the local flags and the checkbox images in line with the stored settings.
     */
    protected void initSettingsData() {
        octave_normalize = appData.getOctaveNormalize();
        if (octave_normalize) {
            setImageDrawableAPI(settingsOctaveNormalizeCheckbox,R.drawable.checkbox_true);
        } else {
            setImageDrawableAPI(settingsOctaveNormalizeCheckbox,R.drawable.checkbox_false);
        }

        display_notes_names = appData.getDisplayNotesName();
        if (display_notes_names) {
            setImageDrawableAPI(settingsDisplayNotesNamesCheckbox,R.drawable.checkbox_true);
        } else {
            setImageDrawableAPI(settingsDisplayNotesNamesCheckbox,R.drawable.checkbox_false);
        }

    }

    protected View.OnClickListener toggleOctaveNormalize = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the local flag, saves it to appData, then redraws the checkbox to match.
            octave_normalize = !octave_normalize;
            appData.setOctaveNormalize(octave_normalize);

            if (octave_normalize) {
                setImageDrawableAPI(settingsOctaveNormalizeCheckbox,R.drawable.checkbox_true);
            } else {
                setImageDrawableAPI(settingsOctaveNormalizeCheckbox,R.drawable.checkbox_false);
            }
        }
    };
    protected View.OnClickListener toggleDisplayNotesName = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same flip, save and redraw sequence as the octave setting.
            display_notes_names = !display_notes_names;
            appData.setDisplayNotesName(display_notes_names);

            if (display_notes_names) {
                setImageDrawableAPI(settingsDisplayNotesNamesCheckbox,R.drawable.checkbox_true);
            } else {
                setImageDrawableAPI(settingsDisplayNotesNamesCheckbox,R.drawable.checkbox_false);
            }
        }
    };

    /**
     * Posts the image change to the UI thread; if the fragment is detached, getActivity() is null
     * and nothing happens.
     */
    protected void setImageDrawableAPI(final ImageView v,final int drawable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                        v.setImageDrawable(ContextCompat.getDrawable(getActivity(), drawable));
                }
            });
        }

    }

    protected View.OnClickListener redirectToGooglePlay =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse("https://play.google.com/store/search?q=dana%20levi");
            // ACTION_VIEW lets the system choose an app that can open the search address.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(browserIntent);
        }
    };

    // exercises 0..3: single note, sing a phrase, hold the note, find by interval
    protected  View.OnClickListener resetScores = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // -1 with SCORE_MIN_BETTER is stored for each of the four exercises; since
            // populateScores treats any value of 0 or less as unset, all four then show the
            // not-set text.
            appData.setHighScore(AppData.SINGLE_NOTE,-1,AppData.SCORE_MIN_BETTER);
            appData.setHighScore(AppData.SING_PHRASE,-1,AppData.SCORE_MIN_BETTER);
            appData.setHighScore(AppData.HOLD_NOTE,-1,AppData.SCORE_MIN_BETTER);
            appData.setHighScore(AppData.FIND_INTERVAL,-1,AppData.SCORE_MIN_BETTER);
            populateScores();
        }
    };

    protected  View.OnClickListener insertTutorial = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The host decides what to do with the tutorial request.
            dialogCallback.onDialogMessage(INSERT_TUTORIAL);
        }
    };


    /**
     * Each stored score above 0 is shown as a time from GameTimer.parseTime, and 0 or a negative
     * value shows the score_not_set string.
     */
    protected void populateScores(){

        int n = 0;
        String t;
        n = appData.getHighScore(AppData.SINGLE_NOTE);
        if (n > 0) t = GameTimer.parseTime(n);
        else t = getString(R.string.score_not_set);
        infoDialogScoresSingleNote.setText(t);

        n = appData.getHighScore(AppData.SING_PHRASE);
        // The phrase score adds "/" and the notes string after the time, e.g. the formatted time
        // followed by "/notes".
        if (n > 0) t = GameTimer.parseTime(n) + "/" + getString(R.string.notes_no_caps);
        else t = getString(R.string.score_not_set);
        infoDialogScoresSingPhrase.setText(t);

        n = appData.getHighScore(AppData.HOLD_NOTE);
        if (n > 0) t = GameTimer.parseTime(n);
        else t = getString(R.string.score_not_set);
        infoDialogScoresHoldTheNote.setText(t);

        n = appData.getHighScore(AppData.FIND_INTERVAL);
        if (n > 0) t = GameTimer.parseTime(n);
        else t = getString(R.string.score_not_set);
        infoDialogScoresFindByInterval.setText(t);

    }



}
