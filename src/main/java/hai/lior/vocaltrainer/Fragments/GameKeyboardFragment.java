/*
 * Draws a piano keyboard, plays a note sequence on it and then marks the key the player must
 * press. onActivityCreated builds one TextView per entry in AppData.keys, in the same order, so
 * position i in keys_frames belongs to keys_data[i]. setSequence stores a sequence, and
 * startSequence posts notesRunnable on the handler; each tick plays one note and reports
 * EVENT_END_NOTE, and the last tick reports EVENT_END_SEQUENCE to the GameListener host.
 * startListening and nextListening then step through the same sequence and highlight the expected
 * key, while onKeyTouch plays and colors whatever keys the player touches. The state field decides
 * which calls are allowed at any moment.
 */
package hai.lior.vocaltrainer.Fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.Key;
import hai.lior.vocaltrainer.Classes.SoundManager;
import hai.lior.vocaltrainer.Interfaces.GameListener;
import hai.lior.vocaltrainer.MainActivity;
import hai.lior.vocaltrainer.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class GameKeyboardFragment extends Fragment {

    public static final String EVENT_END_SEQUENCE = "sequence_end";
    public static final String EVENT_END_NOTE = "note_end";

    protected GameListener gameCallback; // callback
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    public static final int STATE_PLAYING = 0;
    public static final int STATE_LISTENING = 1;
    public static final int STATE_IDLE = 2;

    protected TextView[] keys_frames;
    /**
     * Holds the notes that are played and then expected; noteListeningIndex points at the note the
     * player must hit next.
     */
    protected Key[] noteSequence;
    /**
     * Filled only by the two-argument startListening. It holds the note that was actually played,
     * shown with the hit look next to the expected note.
     */
    protected Key[] noteHitSequence;
    protected int numMinor;
    protected LinearLayout keyboard_layout_root;
    protected FrameLayout keyboard_layout;
    protected AppData appData;
    protected SoundManager soundManager;
    /**
     * The no-argument Handler binds to the thread that constructs the fragment, and the
     * notesRunnable ticks run on that thread.
     */
    protected Handler handler = new Handler();
    protected int noteListeningIndex = 0;
    protected int noteHitListeningIndex = 0;
    protected int noteIndex = 0;
    /**
     * Both values are in milliseconds. A three-note sequence takes 1000 + 3 × 1200 = 4600 ms from
     * startSequence to EVENT_END_SEQUENCE.
     */
    protected int noteInterval = 1200;
    protected int firstNoteDelay = 1000;
    public int state = STATE_IDLE;
    /**
     * Running x position just past the last "minor" key placed. createKey reads and advances it,
     * so the keys must be created left to right in a single pass.
     */
    protected int curX;

    /**
     * Each tick clears the previous note, sends EVENT_END_NOTE, plays the note at noteIndex and
     * reposts itself; the tick after the last note clears that note and calls onSequenceEnd
     * instead. As a result, EVENT_END_NOTE goes out once before each note, including the first.
     * Setting state to STATE_IDLE stops the chain, because a tick then does nothing and does not
     * repost.
     */
    protected Runnable notesRunnable = new Runnable() {
        @Override
        public void run() {
            if(state != STATE_IDLE){
                if(noteIndex == noteSequence.length){
                    endPreviewNote(noteSequence[noteIndex-1]);
                    onSequenceEnd();
                }else{
                    if(noteIndex > 0){
                        endPreviewNote(noteSequence[noteIndex-1]);
                    }
                    onNoteEnd();
                    previewNote(noteSequence[noteIndex]);
                    noteIndex++;
                    handler.postDelayed(this, noteInterval);
                }
            }
        }
    };

    /**
     * A press always sounds the key and shows the hit look. On release, the key stays marked only
     * while listening, and only if it is the expected note (it goes back to the preview look) or
     * the noteHitSequence note (it keeps the hit look). In every other case its resting color from
     * createKey is restored.
     */
    protected View.OnTouchListener onKeyTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Key key = (Key)v.getTag();
                setBackgroundDrawableAPI(v, R.drawable.key_hit);
                soundManager.playSound(key.index);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Key key = (Key)v.getTag();
                if(state == STATE_LISTENING &&
                        noteListeningIndex < noteSequence.length &&
                        noteSequence[noteListeningIndex].note.equals(key.note)){
                    highlightNote(noteSequence[noteListeningIndex]);
                }else if(state == STATE_LISTENING &&
                        noteHitSequence != null &&
                        noteHitListeningIndex < noteHitSequence.length &&
                        noteHitSequence[noteHitListeningIndex].note.equals(key.note)){
                    highlightHitNote(noteHitSequence[noteHitListeningIndex]);
                }else{
                    setBackgroundDrawableAPI(v, key.color);
                }
            }
            // Returning true consumes the down event, which this listener needs in order to
            // receive the matching ACTION_UP.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View keyboardRootView = inflater.inflate(R.layout.game_keyboard, container, false);
        keyboard_layout = keyboardRootView.findViewById(R.id.keyboard_layout);
        keyboard_layout_root = keyboardRootView.findViewById(R.id.keyboard_layout_root);
        return keyboardRootView;
    }

    @Override
    public void onDestroy() {
        // No tick may play or call back into a screen that is gone.
        handler.removeCallbacks(notesRunnable);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            gameCallback = (GameListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameListener");
        }
    }

    /**
     * Valid only after onActivityCreated has built keys_frames.
     */
    public TextView getKeyByIndex(int index){
        if(index >= keys_frames.length){
            throw new IllegalArgumentException("key is out of bounds");
        }
        return keys_frames[index];
    }

    public void setSequence(Key[] keys) {
        if(state == STATE_PLAYING){
            throw new ClassCastException("[GameKeyboardFragment] setSequence: cant set noteSequence if not in STATE_IDLE");
        }
        noteSequence = keys;
    }

    /**
     * First clears all highlights, then refuses if a sequence is already playing. Otherwise it
     * restarts from the first note after firstNoteDelay. noteSequence must already be set, because
     * the tick reads it.
     */
    public void startSequence(){
        unhitAllNotes();
        if(state == STATE_PLAYING){
            throw new ClassCastException("[GameKeyboardFragment] startSequence: cant start playing sequence if not in STATE_IDLE");
        }
        state = STATE_PLAYING;
        noteIndex = 0;
        startSequenceAction();
    }

    /**
     * A full reset used to abort playback. Unlike onSequenceEnd it also drops both sequences, so
     * startListening() without arguments cannot follow it.
     */
    public void stopSequence(){
        handler.removeCallbacks(notesRunnable);
        unhitAllNotes();
        noteListeningIndex = 0;
        noteHitListeningIndex = 0;
        noteSequence = null;
        noteHitSequence = null;
        state = STATE_IDLE;
    }

    /**
     * The natural end of playback. It keeps noteSequence so the listening phase can step through
     * the same notes, resets both listening indexes and notifies the host.
     */
    public void onSequenceEnd(){
        Log.i("LIOR", "[GameKeyboardFragment] onSequenceEnd");
        handler.removeCallbacks(notesRunnable);
        unhitAllNotes();
        noteListeningIndex = 0;
        noteHitListeningIndex = 0;
        state = STATE_IDLE;
        gameCallback.onGameMessage(EVENT_END_SEQUENCE);
    }

    public void onNoteEnd(){
        gameCallback.onGameMessage(EVENT_END_NOTE);
    }

    /**
     * Highlights the note at noteListeningIndex, and when coming from STATE_IDLE it also switches
     * to listening. noteSequence must be set and the index must be in range.
     */
    public void startListening(){
        if(state == STATE_IDLE){
            state = STATE_LISTENING;
            highlightNote(noteSequence[noteListeningIndex]);
        }else if(state == STATE_LISTENING){
            highlightNote(noteSequence[noteListeningIndex]);
        }else{
            throw new ClassCastException("[GameKeyboardFragment] startSequence: cant start listening if not in STATE_IDLE");
        }
    }

    // shared notes listening
    public void startListening(final Key note, final Key notePlayed){
        Log.i("LIOR", "[GameKeyboardFragment] startListening");
        // Replaces the sequence with a single expected note and a single played note, both at
        // index 0, so touch feedback and any later nextListening work on this one pair.
        noteSequence = new Key[1];
        noteHitSequence = new Key[1];
        noteSequence[0] = note;
        noteHitSequence[0] = notePlayed;
        noteHitListeningIndex = 0;
        noteListeningIndex = 0;
        if(state == STATE_IDLE){
            state = STATE_LISTENING;
            highlightNote(note);
            highlightHitNote(notePlayed);
        }else if(state == STATE_LISTENING){
            highlightNote(note);
            highlightHitNote(notePlayed);
        }else{
            throw new ClassCastException("[GameKeyboardFragment] startSequence: cant start listening if not in STATE_IDLE");
        }
    }

    /**
     * Clears the current expected key and moves on. With a length of 3, the call made at index 2
     * leaves the index at 3; nothing is highlighted after that, and released keys simply get their
     * resting color back.
     */
    public void nextListening(){
        endPreviewNote(noteSequence[noteListeningIndex]);
        noteListeningIndex++;
        if(noteListeningIndex < noteSequence.length){
            startListening();
        }
    }

    public void enterIdle() {
        // The length check skips the clearing step once listening has already passed the last
        // note.
        if(state == STATE_LISTENING && noteListeningIndex < noteSequence.length){
            endPreviewNote(noteSequence[noteListeningIndex]);
            noteListeningIndex = 0;
        }else if(state == STATE_PLAYING){
            stopSequence();
            noteListeningIndex = 0;
        }
        state = STATE_IDLE;
    }

    public void previewNote(final Key key){
        Log.i("LIOR", "[GameKeyboardFragment] previewNote: " + key.note);
        soundManager.playSound(key.index);
        // keys_frames is indexed by key.index here, so that index must match the key's position in
        // appData.keys, which is the order onActivityCreated used to build the array.
        setBackgroundDrawableAPI(keys_frames[key.index], R.drawable.key_hit);
    }

    public void highlightNote(final Key key){
        Log.i("LIOR", "[GameKeyboardFragment] highlightNote: " + key.note);
        setBackgroundDrawableAPI(keys_frames[key.index], R.drawable.key_preview);
    }

    public void highlightHitNote(final Key key){
        Log.i("LIOR", "[GameKeyboardFragment] highlightNote: " + key.note);
        setBackgroundDrawableAPI(keys_frames[key.index], R.drawable.key_hit);
    }

    public void endPreviewNote(final Key key){
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // key.color is the background chosen in createKey, so this call restores the
                    // key's resting look.
                    setBackgroundDrawableAPI(keys_frames[key.index], key.color);
                }
            });
        }
    }

    /**
     * Walks appData.keys and keys_frames by the same position and resets every key to its resting
     * background.
     */
    public void unhitAllNotes(){
        Key[] keys_data = appData.keys;
        int keys_num = keys_data.length;
        for(int i = 0; i < keys_num; i++){
            setBackgroundDrawableAPI(keys_frames[i], keys_data[i].color);
        }
    }

    protected void startSequenceAction(){
        Log.i("LIOR", "[GameKeyboardFragment] startSequenceAction");
        handler.postDelayed(notesRunnable, firstNoteDelay);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        soundManager = SoundManager.getInstance(getActivity());
        appData = AppData.getInstance(getActivity());

        int width = MainActivity.WIDTH;
        int height = MainActivity.HEIGHT;
        // Example for a 1080 × 1920 screen (MainActivity.WIDTH and HEIGHT): strip_height =
        // (int)(1920 × 0.015) = 28.
        int strip_height = (int)(height * 0.015f);

        // middle dark strip
        FrameLayout.LayoutParams params_dark = new FrameLayout.LayoutParams(width, strip_height);
        params_dark.setMargins(0, 0, 0, 0);
        TextView dark = new TextView(getActivity());
        dark.setLayoutParams(params_dark);
        dark.setBackgroundColor(getResources().getColor(R.color.key_dark));
        keyboard_layout.addView(dark);

        // middle light strip
        FrameLayout.LayoutParams params_light = new FrameLayout.LayoutParams(width, strip_height);
        TextView light = new TextView(getActivity());
        // A top margin of strip_height puts the light strip directly below the dark one, and the
        // keys start 2 × strip_height from the top.
        params_light.setMargins(0, strip_height, 0, 0);
        light.setLayoutParams(params_light);
        light.setBackgroundColor(getResources().getColor(R.color.key_light));
        keyboard_layout.addView(light);

        // keys
        Key key;
        Key[] keys_data = appData.keys;
        int keys_num = keys_data.length;
        int key_margin = 1, key_width, key_height;
        keys_frames = new TextView[keys_num];

        // dimensions
        numMinor = 0;
        for(int i = 0; i < keys_num; i++){
            if(keys_data[i].type.equals("minor")){
                numMinor++;
            }
        }
        // Only "minor" keys take horizontal space, so the width is divided by their count. For
        // example, 1080 wide with 7 of them gives ceil(1080/7) = 155, minus the 1-pixel margin,
        // for 154. The height is (int)(1920 × 0.48) = 921.
        key_width = (int)Math.ceil((float)width/numMinor) - key_margin;
        key_height = (int)(height * 0.48f);

        for(int i = 0; i < keys_num; i++) {
            key = keys_data[i];
            keys_frames[i] = createKey(key, key_width, key_height, key_margin, strip_height*2, i);
            keyboard_layout.addView(keys_frames[i]);
            keys_frames[i].setOnTouchListener(onKeyTouch);
        }

        // major keys in front
        for(int i = 0; i < keys_num; i++){
            if(keys_data[i].type.equals("major")){
                // The "major" keys are added in between the others, so bringToFront is what draws
                // them on top of the wider keys they overlap.
                keys_frames[i].bringToFront();
            }
        }
    }

    public TextView createKey(Key key, int width, int height, int margin, int margin_top, int index){
        FrameLayout.LayoutParams params;
        int bg;
        TextView v = new TextView(getActivity());
        if(appData.getDisplayNotesName()){
            v.setText(key.note);
        }else{
            v.setText("");
        }

        // margin negative fix
        if(index == 0){
            // Worked example with width 154: the first "minor" key is placed at x = 0 − 1 = −1,
            // and curX becomes 0 + 154 − 1 = 153. The next "minor" key then starts at 153 + 1 =
            // 154.
            margin = -margin;
        }

        if(key.type.equals("minor")) {
            params = new FrameLayout.LayoutParams(width, height);
            params.setMargins(curX + margin, margin_top, 0, 0);
            curX = curX + width + margin;
            bg = R.drawable.bg_key_light;
        }else{
            // A "major" key is 6 px narrower, 55% as tall, and centered on curX, which is the
            // boundary after the last "minor" key. With width 154 and curX 153, it gets width 148,
            // height (int)(921 × 0.55) = 506 and left 153 − 77 + 1 + 3 = 80.
            params = new FrameLayout.LayoutParams(width-6, (int)(height * 0.55f));
            params.setMargins(curX - (int)(width/2f) + margin + 3, margin_top, 0, 0);
            bg = R.drawable.bg_key_dark;
        }

        // key color
        key.color = bg;

        // general layout
        v.setPadding(0, 0, 0, 10);
        v.setLayoutParams(params);
        v.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // setBackground exists only from Jelly Bean (API 16), so older versions fall back to
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            v.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), bg));
        }else{
            v.setBackground(ContextCompat.getDrawable(getActivity(), bg));
        }

        // text settings
        v.setTextColor(getResources().getColor(R.color.text_color));
        v.setTextSize(12);

        v.setClickable(true);

        // data
        v.setTag(key);

        return v;
    }

    /**
     * Every background change is posted to the UI thread, so handler ticks and other threads can
     * call this method. It does nothing once the fragment has no activity.
     */
    protected void setBackgroundDrawableAPI(final View v, final int drawable){
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        //noinspection deprecation
                        v.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), drawable));
                    }else{
                        v.setBackground(ContextCompat.getDrawable(getActivity(), drawable));
                    }
                }
            });
        }
    }
}
