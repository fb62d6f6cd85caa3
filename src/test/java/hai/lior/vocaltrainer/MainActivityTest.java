/*
 * Checks the menu screen. Its five exercise buttons carry their names and start their screens, and
 * its info buttons fill the shared info dialog with each exercise's texts. Menu pages open in the
 * dialog and close with the back key or the exit button, and links open view intents. The scores
 * page shows best times and resets them, and settings flip their checkboxes, persist to shared
 * preferences and reach the next exercise screen opened. The fallback banner changes image and
 * opens the link of the one shown, a recreated menu leaves one screen-off receiver, and a resume
 * consumes the screen-off flag.
 */
package hai.lior.vocaltrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.ScreenReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class MainActivityTest extends AppTestCase {

    /**
     * The same order as the names and screens listed in the tests below.
     */
    private static final int[] EXERCISE_BUTTONS = {R.id.actionsSingleNoteActivity, R.id.actionsSingAPhraseActivity,
            R.id.actionsHoldTheNoteActivity, R.id.actionsFindByIntervalActivity, R.id.actionsFreeSingingActivity};

    @Test
    public void launchShowsTheMenuWithTheDialogHidden() {
        MainActivity activity = launchMain();
        int[] names = {R.string.single_note, R.string.sing_a_phrase, R.string.hold_the_note, R.string.find_by_interval, R.string.free_singing};
        for (int i = 0; i < EXERCISE_BUTTONS.length; i++) {
            View button = activity.findViewById(EXERCISE_BUTTONS[i]);
            assertTrue(button.isShown());
            assertEquals(activity.getString(names[i]), text(activity.getWindow().getDecorView(), EXERCISE_BUTTONS[i]));
        }
        assertTrue(activity.infoDialogFragment.isHidden());
        assertFalse(activity.infoDialogFragment.getView().isShown());
    }

    @Test
    public void eachExerciseButtonStartsItsScreen() {
        MainActivity activity = launchMain();
        Class<?>[] screens = {SingleNoteActivity.class, SingAPhraseActivity.class, HoldTheNoteActivity.class,
                FindByIntervalActivity.class, FreeSingingActivity.class};
        for (int i = 0; i < EXERCISE_BUTTONS.length; i++) {
            activity.findViewById(EXERCISE_BUTTONS[i]).performClick();
            // getNextStartedActivity pops the intent, so each round sees only its own click's
            // screen.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eachInfoButtonOpensItsExerciseTexts() {
        MainActivity activity = launchMain();
        // Each row is an info button, then the title, pre-title and options strings it should
        // show.
        int[][] entries = {
                {R.id.actionsSingleNoteInfo, R.string.single_note, R.string.single_note_i_pre_title, R.string.single_note_i_options},
                {R.id.actionsSingAPhraseInfo, R.string.sing_a_phrase, R.string.sing_a_phrase_i_pre_title, R.string.sing_a_phrase_i_options},
                {R.id.actionsHoldTheNoteInfo, R.string.hold_the_note, R.string.hold_the_note_i_pre_title, R.string.hold_the_note_i_options},
                {R.id.actionsFindByIntervalInfo, R.string.find_by_interval, R.string.find_by_interval_i_pre_title, R.string.find_by_interval_i_options},
                {R.id.actionsFreeSingingInfo, R.string.free_singing, R.string.free_sing_i_pre_title, R.string.free_sing_i_options}};
        View dialog = activity.infoDialogFragment.getView();
        for (int[] entry : entries) {
            activity.findViewById(entry[0]).performClick();
            idle();
            assertFalse(activity.infoDialogFragment.isHidden());
            assertEquals(activity.getString(entry[1]), text(dialog, R.id.infoDialogTitle));
            assertEquals(activity.getString(entry[2]), text(dialog, R.id.infoDialogExerciseInfoPreTitle));
            assertEquals(activity.getString(entry[3]), text(dialog, R.id.infoDialogExerciseInfoOptions));
            assertTrue(dialog.findViewById(R.id.infoDialogExerciseInfo).isShown());
            // The exercise part of the dialog is shown and the tutorial part hidden.
            assertFalse(dialog.findViewById(R.id.infoInsertTutorial).isShown());
        }
    }

    @Test
    public void menuPagesOpenAndBackOrExitClosesTheDialog() {
        MainActivity activity = launchMain();
        View dialog = activity.infoDialogFragment.getView();
        int[][] pages = {{R.string.info, R.id.infoDialogInfo}, {R.string.tips, R.id.infoDialogTips},
                {R.string.scores, R.id.infoDialogScores}, {R.string.settings, R.id.infoDialogSettings}};
        for (int[] page : pages) {
            clickMenuLink(activity, page[0]);
            assertEquals(activity.getString(page[0]), text(dialog, R.id.infoDialogTitle));
            assertTrue(dialog.findViewById(page[1]).isShown());
            // The back key is consumed, closes the dialog and leaves the activity running.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            idle();
            assertTrue(activity.infoDialogFragment.isHidden());
            assertFalse(activity.isFinishing());
        }
        clickMenuLink(activity, R.string.info);
        dialog.findViewById(R.id.exitBtn).performClick();
        idle();
        assertTrue(activity.infoDialogFragment.isHidden());
    }

    @Test
    public void privacyAndSuggestFeaturesOpenTheirLinks() {
        MainActivity activity = launchMain();
        clickMenuLink(activity, R.string.privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().contains("privacy_policy"));

        clickMenuLink(activity, R.string.settings);
        activity.infoDialogFragment.getView().findViewById(R.id.settingsSuggestFeatures).performClick();
        Intent suggest = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, suggest.getAction());
        assertTrue(suggest.getDataString().startsWith("https://play.google.com/store/search"));
    }

    @Test
    public void scoresPageShowsBestTimesAndResetClearsThem() {
        MainActivity activity = launchMain();
        AppData appData = AppData.getInstance(activity);
        // Single Note's 65 seconds show as 1:05, the phrase's 7 as 0:07 per note and the hold's 12
        // as 0:12, while Find by Interval, never set, shows the not-set text.
        appData.setHighScore(AppData.SINGLE_NOTE, 65, AppData.SCORE_MIN_BETTER);
        appData.setHighScore(AppData.SING_PHRASE, 7, AppData.SCORE_MIN_BETTER);
        appData.setHighScore(AppData.HOLD_NOTE, 12, AppData.SCORE_MAX_BETTER);
        clickMenuLink(activity, R.string.scores);
        View dialog = activity.infoDialogFragment.getView();
        assertEquals("1:05", text(dialog, R.id.infoDialogScoresSingleNote));
        assertEquals("0:07/" + activity.getString(R.string.notes_no_caps), text(dialog, R.id.infoDialogScoresSingPhrase));
        assertEquals("0:12", text(dialog, R.id.infoDialogScoresHoldTheNote));
        assertEquals(activity.getString(R.string.score_not_set), text(dialog, R.id.infoDialogScoresFindByInterval));

        dialog.findViewById(R.id.infoDialogScoresReset).performClick();
        int[] rows = {R.id.infoDialogScoresSingleNote, R.id.infoDialogScoresSingPhrase, R.id.infoDialogScoresHoldTheNote, R.id.infoDialogScoresFindByInterval};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(activity.getString(R.string.score_not_set), text(dialog, rows[i]));
            // getHighScore(i) reads slots 0 to 3, the same order as the rows.
            assertEquals(0, appData.getHighScore(i));
        }
        // a cleared slot takes the next score whatever it is
        appData.setHighScore(AppData.HOLD_NOTE, 3, AppData.SCORE_MAX_BETTER);
        assertEquals(3, appData.getHighScore(AppData.HOLD_NOTE));
    }

    @Test
    public void settingsTogglesFlipTheirCheckboxPersistAndReachTheExercises() throws Exception {
        MainActivity activity = launchMain();
        SingleNoteActivity before = openFromMenu(R.id.actionsSingleNoteActivity);
        // Before any change: octave folding is off, so A4 and A3 differ, and names are shown, so
        // the first key reads E2.
        assertFalse(before.matchedNoted("A4", "A3"));
        assertEquals("E2", before.gameKeyboardFragment.getKeyByIndex(0).getText().toString());
        clickMenuLink(activity, R.string.settings);
        View dialog = activity.infoDialogFragment.getView();
        ImageView octave = dialog.findViewById(R.id.settingsOctaveNormalizeCheckbox);
        ImageView names = dialog.findViewById(R.id.settingsDisplayNotesNamesCheckbox);
        assertEquals(R.drawable.checkbox_false, resOf(octave.getDrawable()));
        assertEquals(R.drawable.checkbox_true, resOf(names.getDrawable()));

        // One click flips each checkbox.
        octave.performClick();
        names.performClick();
        idle();
        assertEquals(R.drawable.checkbox_true, resOf(octave.getDrawable()));
        assertEquals(R.drawable.checkbox_false, resOf(names.getDrawable()));
        SharedPreferences prefs = activity.getSharedPreferences("vocal_trainer_pref", Context.MODE_PRIVATE);
        // The defaults given here are the opposite of the expected values, so a missing key would
        // fail the check.
        assertTrue(prefs.getBoolean("octave_normalize_flag", false));
        assertFalse(prefs.getBoolean("display_notes_name_flag", true));

        // A screen opened after the change reads the new settings: octaves match, other notes
        // still differ, and keys lose their names.
        SingleNoteActivity after = openFromMenu(R.id.actionsSingleNoteActivity);
        assertTrue(after.matchedNoted("A4", "A3"));
        assertFalse(after.matchedNoted("A4", "G#4"));
        assertEquals("", after.gameKeyboardFragment.getKeyByIndex(0).getText().toString());
    }

    @Test
    public void fallbackBannerRotatesAndOpensTheShownImagesLink() throws Exception {
        final MainActivity activity = launchMain();
        assertFalse(activity.findViewById(R.id.adView).isShown());
        final ImageView fallback = activity.findViewById(R.id.fallbackAdView);
        assertTrue(fallback.isShown());
        // Waits in real time until the banner swaps images through a cross-fade, from the guitar
        // image to the ukulele one.
        waitUntil("the first change of image", () -> fallback.getDrawable() instanceof TransitionDrawable);
        TransitionDrawable change = (TransitionDrawable) fallback.getDrawable();
        assertEquals(R.drawable.ad_guitar_tuner, resOf(change.getDrawable(0)));
        assertEquals(R.drawable.ad_ukulele_tuner, resOf(change.getDrawable(1)));

        // The click opens the link of the image shown now.
        fallback.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith("ukuleletuner"));
    }

    @Test
    public void aRecreatedMenuShowsItsOwnBannerAndHoldsTheOnlyScreenReceiver() throws Exception {
        launchMain();
        // The first menu is destroyed before a second is launched.
        main.pause().stop().destroy();
        final MainActivity activity = launchMain();
        final ImageView fallback = activity.findViewById(R.id.fallbackAdView);
        waitUntil("the new banner changes image", () -> fallback.getDrawable() instanceof TransitionDrawable);
        fallback.performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
        // A single receiver for screen-off means the destroyed menu gave up its own.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
    }

    @Test
    public void screenOffIsConsumedByTheNextResume() {
        launchMain();
        // Screen on is ignored by ScreenReceiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertFalse(ScreenReceiver.wasScreenOff);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(ScreenReceiver.wasScreenOff);
        // The resume clears the flag, and skipInterstitial reads false afterwards.
        main.pause().resume();
        assertFalse(ScreenReceiver.wasScreenOff);
        assertFalse(main.get().skipInterstitial);
    }

    private static void clickMenuLink(MainActivity activity, int label) {
        ArrayList<View> found = new ArrayList<>();
        // Matching by text is a case-insensitive contains, so every button whose text holds the
        // label is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button) {
                v.performClick();
            }
        }
        idle();
    }
}
