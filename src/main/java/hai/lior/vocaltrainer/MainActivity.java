/*
 * Runs the launcher screen. On creation it stores the screen size with the short side first,
 * registers a receiver for screen on/off broadcasts, hides the embedded info fragment, and sets up
 * app data, sound and ads. View-click handlers either start one of five exercise activities or
 * load a title and page into the shared info fragment and slide it into view. The back key or an
 * "exit_dialog" message slides it away again, and infoDialogFrameOpen records which state it is
 * in. Lifecycle calls are passed to the ad manager, and an interstitial is shown on each resume
 * unless the screen was turned off since the last one.
 */
package hai.lior.vocaltrainer;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import hai.lior.vocaltrainer.Classes.AdManager;
import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.ScreenReceiver;
import hai.lior.vocaltrainer.Classes.Server;
import hai.lior.vocaltrainer.Classes.SoundManager;
import hai.lior.vocaltrainer.Fragments.InfoDialogFragment;
import hai.lior.vocaltrainer.Interfaces.DialogListener;

public class MainActivity extends FragmentActivity implements DialogListener  {

    /**
     * Static and shared with other screens: after any onCreate, HEIGHT holds the shorter screen
     * side and WIDTH the longer, whatever the orientation; both stay 0 until then.
     */
    public static int HEIGHT = 0;
    public static int WIDTH = 0;

    protected AppData appData;
    protected SoundManager soundManager;
    protected AdManager adManager;
    protected BroadcastReceiver screenReceiver;

    protected InfoDialogFragment infoDialogFragment;
    /**
     * False until openDialog first runs; that first call only sets this flag and leaves the
     * infoDialogFrame container's visibility alone, and later calls make the container visible.
     */
    protected boolean infoDialogFrameInited = false;
    /**
     * True while the info fragment is shown; onKeyDown reads it to decide whether Back closes the
     * dialog or goes to the default handling.
     */
    protected boolean infoDialogFrameOpen = false;

    protected Server server;

    /**
     * Set in onResume when the screen was turned off, then consumed by that same resume so that
     * only one interstitial is skipped.
     */
    protected boolean skipInterstitial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disable title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflate XML
        setContentView(R.layout.activity_main);

        // Save screen size - After activity_main inflated
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The metrics follow the current orientation, so a portrait 1080x1920 display reports
        // heightPixels 1920 and widthPixels 1080, which the swap below turns into HEIGHT 1080 and
        // WIDTH 1920.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        HEIGHT = displaymetrics.heightPixels;
        WIDTH = displaymetrics.widthPixels;
        if(HEIGHT > WIDTH){
            int temp = HEIGHT;
            HEIGHT = WIDTH;
            WIDTH = temp;
        }

        // On/Off screen receiver
        initScreenReceiver();

        // Init components
        initComponents();
    }

    /**
     * The receiver registered here is unregistered in onDestroy; both calls use the same
     * screenReceiver field, so it must not be replaced in between.
     */
    protected void initScreenReceiver(){
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Needs setContentView to have run, because both the fragment and the ad views are looked up
     * in activity_main.
     */
    protected void initComponents(){

        // Find the dialog fragment
        infoDialogFragment = (InfoDialogFragment) getSupportFragmentManager().findFragmentById(R.id.infoDialogFragment);
        // Hide the dialog
        if (!infoDialogFrameInited){
            // On creation infoDialogFrameInited is still false, so this call marks the frame as
            // initialised and hides the fragment without touching the container's visibility.
            openDialog(false);
        }

        // Initialize AppData & SoundManager
        appData = AppData.getInstance(this);
        soundManager = SoundManager.getInstance(this);

        // Initialize AdManager
        adManager = AdManager.getInstance(this);
        // The banner gets both the ad view and a fallback image view from the layout; the
        // interstitial is prepared here and shown later from onResume.
        AdView adView = this.findViewById(R.id.adView);
        ImageView fallbackAdView = this.findViewById(R.id.fallbackAdView);
        adManager.initBanner(adView, fallbackAdView);
        adManager.initInterstitial();

    }

    /**
     * Builds an explicit intent from the application context and starts it from this activity, so
     * each exercise opens on top of the launcher.
     */
    public void executeActivity(Class<?> activityClass) {
        Intent myIntent = new Intent(getApplicationContext(), activityClass);
        startActivity(myIntent);
    }

    /**
     * Click handler shared by the five exercise buttons; it dispatches on view id, and a view with
     * any other id does nothing.
     */
    public void openActivity(View v) {
        if (v.getId() == R.id.actionsSingleNoteActivity) {
            executeActivity(SingleNoteActivity.class);
        }
        else if (v.getId() == R.id.actionsSingAPhraseActivity) {
            executeActivity(SingAPhraseActivity.class);
        }
        else if (v.getId() == R.id.actionsHoldTheNoteActivity) {
            executeActivity(HoldTheNoteActivity.class);
        }
        else if (v.getId() == R.id.actionsFindByIntervalActivity) {
            executeActivity(FindByIntervalActivity.class);
        }
        else if (v.getId() == R.id.actionsFreeSingingActivity) {
            executeActivity(FreeSingingActivity.class);
        }
    }

    /**
     * Shows or hides the info fragment in a single transaction and keeps infoDialogFrameOpen in
     * step; the enter_top/leave_top animations are set before show or hide so that they apply to
     * it.
     */
    protected void openDialog(boolean open){
        if (!infoDialogFrameInited){
            infoDialogFrameInited = true;
        }else{
            findViewById(R.id.infoDialogFrame).setVisibility(View.VISIBLE);
        }

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.enter_top, R.anim.leave_top);

        if (open){
            ft.show(infoDialogFragment);
            infoDialogFrameOpen = true;
        }else{
            ft.hide(infoDialogFragment);
            infoDialogFrameOpen = false;
        }

        ft.commit();
    }

    /**
     * Loads the title plus the pre-title, flow, goal and options strings for the clicked exercise,
     * always passing false as the last flag, then opens the dialog. An unmatched id still opens it
     * with whatever content it already held.
     */
    public void openActionInfo(View v){
        if (v.getId() == R.id.actionsSingleNoteInfo){
            infoDialogFragment.insertTitle(getString(R.string.single_note));
            infoDialogFragment.insertExerciseInfoPage(getString(R.string.single_note_i_pre_title), getString(R.string.single_note_i_flow),
                                                       getString(R.string.single_note_i_goal), getString(R.string.single_note_i_options),
                                                       false);
        }
        else if (v.getId() == R.id.actionsSingAPhraseInfo){
            infoDialogFragment.insertTitle(getString(R.string.sing_a_phrase));
            infoDialogFragment.insertExerciseInfoPage(getString(R.string.sing_a_phrase_i_pre_title), getString(R.string.sing_a_phrase_i_flow),
                                                        getString(R.string.sing_a_phrase_i_goal), getString(R.string.sing_a_phrase_i_options),
                                                        false);

        }
        else if (v.getId() == R.id.actionsHoldTheNoteInfo){
            infoDialogFragment.insertTitle(getString(R.string.hold_the_note));
            infoDialogFragment.insertExerciseInfoPage(getString(R.string.hold_the_note_i_pre_title), getString(R.string.hold_the_note_i_flow),
                                                       getString(R.string.hold_the_note_i_goal), getString(R.string.hold_the_note_i_options),
                                                       false);

        }
        else if (v.getId() == R.id.actionsFindByIntervalInfo){
            infoDialogFragment.insertTitle(getString(R.string.find_by_interval));
            infoDialogFragment.insertExerciseInfoPage(getString(R.string.find_by_interval_i_pre_title), getString(R.string.find_by_interval_i_flow),
                                                       getString(R.string.find_by_interval_i_goal), getString(R.string.find_by_interval_i_options),
                                                       false);
        }
        else if (v.getId() == R.id.actionsFreeSingingInfo){
            infoDialogFragment.insertTitle(getString(R.string.free_singing));
            infoDialogFragment.insertExerciseInfoPage(getString(R.string.free_sing_i_pre_title), getString(R.string.free_sing_i_flow),
                                                       getString(R.string.free_sing_i_goal), getString(R.string.free_sing_i_options),
                                                       false);
        }
        openDialog(true);
    }

    public void onPrivacyPolicyClick(View v){
        // Hands a fixed privacy policy address to whichever app handles ACTION_VIEW for web links.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vocal-app.example/privacy/privacy_policy_tuners.html"));
        startActivity(browserIntent);
    }

    /**
     * The info, scores, tips and settings handlers differ only in the title resource and the page
     * key ("info", "scores", "tips", "settings") passed to insertPage.
     */
    public void openInfoDialog(View v){
        infoDialogFragment.insertTitle(getString(R.string.info));
        infoDialogFragment.insertPage("info");
        openDialog(true);
    }
    public void openScoresDialog(View v){
        infoDialogFragment.insertTitle(getString(R.string.scores));
        infoDialogFragment.insertPage("scores");
        openDialog(true);
    }
    public void openTipsDialog(View v){
        infoDialogFragment.insertTitle(getString(R.string.tips));
        infoDialogFragment.insertPage("tips");
        openDialog(true);
    }
    public void openSettingsDialog(View v){
        infoDialogFragment.insertTitle(getString(R.string.settings));
        infoDialogFragment.insertPage("settings");
        openDialog(true);
    }

    /**
     * Callback from the dialog fragment; only the "exit_dialog" message is acted on, and it hides
     * the fragment through openDialog(false).
     */
    @Override
    public void onDialogMessage(String message) {
        if (message == "exit_dialog"){
            openDialog(false);
        }
    }

    /**
     * Back while the dialog is open hides the fragment directly with the same animations and
     * consumes the key; every other key, and Back with the dialog closed, goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && infoDialogFrameOpen) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.enter_top, R.anim.leave_top);

            ft.hide(infoDialogFragment);
            infoDialogFrameOpen = false;
            ft.commit();
            isHandled = true;
        }

        else {
            isHandled = super.onKeyDown(keyCode, event);
        }

        return isHandled;
    }

    @Override
    protected void onDestroy () {
        // Releases the ad manager and the screen receiver before the superclass call tears down
        // the activity.
        adManager.onDestroy();
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume(){
        // Screen turned off/on: skip the interstitial on this resume
        if(ScreenReceiver.wasScreenOff){
            skipInterstitial = true;
            ScreenReceiver.wasScreenOff = false;
        }

        super.onResume();
        // The ad manager is resumed after the superclass, mirroring onPause, where it is paused
        // after the superclass.
        adManager.onResume();

        // Every other resume shows an interstitial. That includes the first resume after creation,
        // since skipInterstitial starts false.
        if (skipInterstitial) {
            skipInterstitial = false;
        }else{
            // Reached on the first resume after creation and on any resume not preceded by a
            // screen-off, so returning from an exercise activity shows an interstitial.
            adManager.showInterstitial();
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        adManager.onPause();
    }
}
