/*
 * Holds the app's shared state in one instance: exercise and list constants, the singing note
 * range, the selected key, phrase and option lists, user settings and high scores. On first use it
 * reads saved values from the private preference file. It then parses keys.json into Key objects
 * and, only if that works, phrases.json into list items, and then builds the fixed
 * ascending/descending and difficulty lists. Saved selection indices are read before the lists are
 * built, so each list can mark its saved item as selected. Setters write through to preferences at
 * once with commit, so the values survive a restart.
 */
package hai.lior.vocaltrainer.Classes;

import android.content.Context;
import android.content.SharedPreferences;

import hai.lior.vocaltrainer.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppData {

    // ====================== FINAL ================

    // EXERCISES =====
    public static final int SINGLE_NOTE = 0;
    public static final int SING_PHRASE = 1;
    public static final int HOLD_NOTE = 2;
    public static final int FIND_INTERVAL = 3;
    public static final int FREE_SINGING = 4;
    public static final int SING_FULL_SONG = 5;
    // SCORE TYPES
    public static final int SCORE_MIN_BETTER = 0;
    public static final int SCORE_MAX_BETTER = 1;
    // EXERCISE LIST TYPES
    public static final String LIST_TYPE_PHRASE = "lost_type_phrase";
    public static final String LIST_TYPE_PHRASE_ASC_DESC = "lost_type_phrase_asc_desc";
    public static final String LIST_TYPE_DIFFICULTY = "lost_type_difficulty";
    // PITCH VALUES
    public static final String ASCENDING = "Ascending";
    public static final String DESCENDING = "Descending";


    // LINKS ========
    public static final String PRIVACY_POLICY_LINK = "http://privacy.example/privacy/privacy_policy_tuners.html";
    public static final String GOOGLE_PLAY_LINK = "https://play.google.com/store/search?q=example%20developer";

    // SHARED PREF KEY
    protected static final String SHARED_PREF_KEY = "vocal_trainer_pref";


    // =========================== Variables =========================

    // SingleNoteActivity
    public int minNoteIndex = 0;
    /**
     * Key indices, both inclusive, that getRandomNote draws from. initPrefData may replace both
     * with saved values.
     */
    public int maxNoteIndex = 44;
    public int noteInterval = 1000;
    public int difficulty = 0;

    // SingleNote Get All Keys
    public Key[] keys;
    /**
     * Set to the first key after loading; playing a selected note uses it.
     */
    public Key selectedKey;
    public int numKeys;

    // SingPhrase
    private ListItem[] listPharse;
    private ListItem[] listPharseAscDesc;
    private ListItem[] listDifficulty;
    private Context context;

    public int selectedPharse = 0;
    public int selectedPharseAscDesc = 0;
    public int selectedDifficulty = 0;

    // help / tutorials
    protected boolean[] tutorialsDismissed;
    /**
     * Length of tutorialsDismissed and the bound setHighScore checks for an exercise id, so
     * exercise ids 0 to 5 fit.
     */
    protected int numActivities = 6; // update on addition of activity

    // USER SETTINGS
    protected boolean octave_normalize_flag = false;
    protected boolean display_notes_name_flag = true;

    private static AppData appData;

    /**
     * initPrefData must run before loadKeys, because loadPhrases and createLists mark items using
     * the saved selection indices it reads.
     */
    private AppData(Context context){
        this.context = context;
        initPrefData();
        loadKeys();
    }

    public static AppData getInstance(Context context) {
        if(appData == null) {
            appData = new AppData(context);
        }
        return appData;
    }

    // =============== SHARED PREF SAVE/LOAD ===============================

    protected void initPrefData(){
        octave_normalize_flag = getPrefValueBool("octave_normalize_flag",octave_normalize_flag);
        display_notes_name_flag = getPrefValueBool("display_notes_name_flag",display_notes_name_flag);
        minNoteIndex =  getPrefValueInt("minNoteIndex",minNoteIndex);
        maxNoteIndex = getPrefValueInt("maxNoteIndex",maxNoteIndex);
        selectedPharseAscDesc = getPrefValueInt("selectedPharseAscDesc",selectedPharseAscDesc);
        selectedPharse = getPrefValueInt("selectedPharse",selectedPharse);
        selectedDifficulty = getPrefValueInt("selectedDifficulty",selectedDifficulty);
        // tutorial init
        tutorialsDismissed = new boolean[numActivities];
    }

    public boolean getTutorialDismissed(int activityId){
        // An id outside 0 to numActivities - 1 throws ArrayIndexOutOfBoundsException.
        return tutorialsDismissed[activityId];
    }

    public void setTutorialDismissed(int activityId, boolean dismissed){
        tutorialsDismissed[activityId] = dismissed;
    }

    protected String getPrefValueString(String key, String default_value){
        // The named file is looked up on each call, and a missing key yields default_value.
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREF_KEY, Context.MODE_PRIVATE);
        return prefs.getString(key, default_value);
    }

    protected int getPrefValueInt(String key, int default_value){
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREF_KEY, Context.MODE_PRIVATE);
        return prefs.getInt(key, default_value);
    }

    protected boolean getPrefValueBool(String key, boolean default_value){
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREF_KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, default_value);
    }

    protected void setPrefValueString(String key, String value){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(key,value);
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        editor.commit();
    }

    protected void setPrefValueInt(String key, int value){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    protected void setPrefValueBool(String key, boolean value){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    // ========================= Notes Range  =======================

    public void setNotesRange(int min, int max){
        // The fields keep the raw values for this session while the saved ones are clamped.
        // Example: with 30 keys, setNotesRange(-2, 50) leaves -2 and 50 in memory but saves 0 and
        // 29, which initPrefData reads on the next start.
        minNoteIndex = min;
        maxNoteIndex = max;

        // stored values are clamped to the valid key range
        setPrefValueInt("minNoteIndex", Math.max(minNoteIndex,0));
        setPrefValueInt("maxNoteIndex", Math.min(maxNoteIndex, numKeys-1));
    }

    public int getNotesRangeMin(){
        return minNoteIndex;
    }

    public int getNotesRangeMax(){
        return maxNoteIndex;
    }


    // ======================= Keys ==========================================

    public final Key getKeybyNote(String note){
        // Linear search by exact, case-sensitive note name. It returns the first match, or null if
        // none matches.
        for(int i = 0; i < keys.length; i++){
            if(keys[i].note.equals(note)){
                return keys[i];
            }
        }
        return null;
    }
    // random key index from minNoteIndex to maxNoteIndex, both inclusive
    public final Key getRandomNote(){
        // Equal bounds return minNoteIndex itself. Otherwise min 10 and max 14 yield 10 to 14. A
        // max below min makes Random.nextInt throw IllegalArgumentException.
        int r;
        if(maxNoteIndex == minNoteIndex){
            r = minNoteIndex;
        }else{
            r = new Random().nextInt(maxNoteIndex-minNoteIndex+1)+minNoteIndex;
        }
        // An index outside keys, which an unclamped range from setNotesRange can produce, throws
        // with the bounds in the message.
        if(r >= keys.length || r < 0) {
            throw new ClassCastException("[AppData] getRandomNote: random index generated - " + r + " - is out of bounds for values: min - " + minNoteIndex + " | max - " + maxNoteIndex);
        }
        return keys[r];
    }



    // ======================= High Score ==========================================

    public int getHighScore(int activity){
        // A stored -1 marks that no score exists yet, and it is reported as 0.
        return Math.max(getPrefValueInt("highscore_"+activity,-1),0);
    }

    /**
     * Ignored for an id outside 0 to numActivities - 1 or an unknown scoreType. A missing score,
     * read as -1, is always replaced. Example with SCORE_MIN_BETTER: stored 30 and new 25 saves
     * 25, while new 40 keeps 30.
     */
    public void setHighScore(int activity, int newScore, int scoreType){
        if(activity < numActivities && activity >= 0) {
            int currentScore = getPrefValueInt("highscore_" + activity, -1);
            if(scoreType == SCORE_MIN_BETTER) {
                if (currentScore > newScore || currentScore == -1) {
                    setPrefValueInt("highscore_" + activity, newScore);
                }
            }else if(scoreType == SCORE_MAX_BETTER) {
                if (currentScore < newScore || currentScore == -1) {
                    setPrefValueInt("highscore_" + activity, newScore);
                }
            }
        }
    }

    // ===========================   User Settings ==========================

    // Octave Normalize

    public boolean getOctaveNormalize(){
        return  octave_normalize_flag;
    }

    public void setOctaveNormalize(boolean flag){
        octave_normalize_flag = flag;
        setPrefValueBool("octave_normalize_flag",octave_normalize_flag);
    }

    // Display Notes Name

    public boolean getDisplayNotesName(){
        return  display_notes_name_flag;
    }

    public void setDisplayNotesName(boolean flag){
        display_notes_name_flag = flag;
        setPrefValueBool("display_notes_name_flag",display_notes_name_flag);
    }

    // ================================= ALL KEYS ================

    protected void loadKeys(){
        try {
            InputStream is = context.getAssets().open("keys.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.optJSONArray("keys");
            keys = new Key[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                JSONObject key = arr.getJSONObject(i);
                String note = key.optString("note");
                // frequency is read as a string and parsed to float.
                float frequency = Float.parseFloat(key.optString("frequency"));
                String type = key.optString("type");
                keys[i] = new Key(i,note,frequency,type);
            }
            // Index 0 becomes the default selected key, and numKeys is set only after every key
            // has parsed. Phrases load only past this point, so an IO or JSON error in keys.json
            // also leaves the phrase and option lists unbuilt.
            selectedKey = keys[0];
            numKeys = keys.length;

            // auto load phrases
            loadPhrases();
        }catch(IOException ex){
            ex.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    // ================================= SING PHRASE ================

    protected void loadPhrases(){
        try {
            InputStream is = context.getAssets().open("phrases.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.optJSONArray("phrases");
            listPharse = new ListItem[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                JSONObject phease = arr.getJSONObject(i);
                String title = phease.optString("title");
                String sub_title = phease.optString("sub_title");
                JSONArray intervals = phease.optJSONArray("intervals");
                int[] intervals_parsed = new int[intervals.length()];
                for (int j = 0; j < intervals.length(); j++) {
                    intervals_parsed[j] = intervals.optInt(j);
                }
                // Each phrase keeps its position as id and starts unselected, with its intervals
                // copied into an int array.
                listPharse[i] = new ListItem(i, title , sub_title , intervals_parsed, false);
            }
            // The saved selectedPharse index picks the one selected phrase; createLists then
            // builds the other two lists.
            listPharse[selectedPharse].selected = true;
            createLists();
        }catch(IOException ex){
            ex.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    protected void createLists(){
        listPharseAscDesc = new ListItem[2];
        // One empty interval array is shared by every option item.
        int[] k = {};
        // Index 0 is ascending and 1 descending, matching the saved selectedPharseAscDesc.
        listPharseAscDesc[0] = new ListItem(0,context.getString(R.string.ascending),"",k,false);
        listPharseAscDesc[1] = new ListItem(1,context.getString(R.string.descending),"",k,false);
        listPharseAscDesc[selectedPharseAscDesc].selected = true;

        listDifficulty = new ListItem[3];
        // Indices 0, 1 and 2 are beginner, normal and expert, matching the saved
        // selectedDifficulty.
        listDifficulty[0] = new ListItem(0,context.getString(R.string.beginner),"",k,false);
        listDifficulty[1] = new ListItem(1,context.getString(R.string.normal),"",k,false);
        listDifficulty[2] = new ListItem(2,context.getString(R.string.expert),"",k,false);
        listDifficulty[selectedDifficulty].selected = true;
    }

    public void setListSelected(String type, int index){
        // Each branch clears the old item's flag before setting the new one, which keeps one
        // selected item per list, then saves the index. An unknown type changes nothing.
        if(type.equals(LIST_TYPE_PHRASE)){
            listPharse[selectedPharse].selected = false;
            selectedPharse = index;
            listPharse[selectedPharse].selected = true;
            //save preference
            setPrefValueInt("selectedPharse", selectedPharse);
        }else if(type.equals(LIST_TYPE_PHRASE_ASC_DESC )){
            listPharseAscDesc[selectedPharseAscDesc].selected = false;
            selectedPharseAscDesc = index;
            listPharseAscDesc[selectedPharseAscDesc].selected = true;
            //save preference
            setPrefValueInt("selectedPharseAscDesc", selectedPharseAscDesc);
        }else if(type.equals(LIST_TYPE_DIFFICULTY)){
            listDifficulty[selectedDifficulty].selected = false;
            selectedDifficulty = index;
            listDifficulty[selectedDifficulty].selected = true;
            //save preference
            setPrefValueInt("selectedDifficulty", selectedDifficulty);
        }
    }

    public ListItem getListSelected(String type){
        // Returns null for an unknown type.
        return type.equals(LIST_TYPE_PHRASE) ? listPharse[selectedPharse]
            : type.equals(LIST_TYPE_PHRASE_ASC_DESC) ? listPharseAscDesc[selectedPharseAscDesc]
            : type.equals(LIST_TYPE_DIFFICULTY) ? listDifficulty[selectedDifficulty] : null;
    }

    // return ALL Available Lists for single menu
    public ListItem[] getList(String type){
        // Returns the stored arrays themselves, so changes made through them to an item's selected
        // flag show up in this class too.
        return type.equals(LIST_TYPE_PHRASE) ? listPharse
            : type.equals(LIST_TYPE_PHRASE_ASC_DESC) ? listPharseAscDesc
            : type.equals(LIST_TYPE_DIFFICULTY) ? listDifficulty : null;
    }

    // create list item string
    protected String createPhraseIntervalListStr(int[] intervals){
        String str = context.getString(R.string.intervals) + ": [";
        // The loop starts at 1, so the first interval is left out. Example: {0, 2, 4} gives the
        // intervals label then ": [2,4]", and a one-item array gives ": []".
        for(int i = 1; i < intervals.length; i++){
            str += intervals[i];
            if(i != intervals.length - 1){
                str += ",";
            }
        }
        str += "]";
        return str;
    }

}
