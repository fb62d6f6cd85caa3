/*
 * Builds a game control panel at runtime: a title with an icon, plus rows of clickable text items
 * whose taps are forwarded as strings to the host activity's GameListener. Items are placed by
 * addButton, which fills the first row up to itemsPerRow items and puts every later item in the
 * second row. Each item gets the view id of its insertion order plus 100, and getViewByIndex uses
 * that id to find it again. The layout must already be inflated before setTitle, addButton or
 * getViewByIndex is called, since they all go through getView().
 */
package hai.lior.vocaltrainer.Fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hai.lior.vocaltrainer.Interfaces.GameListener;
import hai.lior.vocaltrainer.R;

public class GameUIFragment extends Fragment{

    /**
     * Set in onAttach from the host activity; every tap on the info icon or on a clickable item
     * reports through it.
     */
    GameListener gameCallback;
    /**
     * addButton compares its type argument to these with equals; any other string gets the
     * ordinary option background and stays clickable.
     */
    public static final String TYPE_BUTTON =  "button";
    public static final String TYPE_HIGHLIGHT_BUTTON =  "hightligh_button";
    public static final String TYPE_PLAIN_TEXT =  "plain_text";
    /**
     * Holds the most recently added plain-text item, so setPlainText only changes that one; it
     * stays null until one is added.
     */
    protected TextView plainTextView;

    /**
     * Cycled in order by getButtonBG, with bgIndex as the cursor.
     */
    protected int[] bgArray = { R.drawable.bg_single_note, R.drawable.bg_sing_a_phrase, R.drawable.bg_hold_the_note, R.drawable.bg_find_by_interval, R.drawable.bg_free_singing, R.drawable.bg_sing_full_song };
    protected int bgIndex = 0;
    /**
     * Count of items added so far; it picks the row for the next item and gives its id.
     */
    protected int numComponente = 0;
    protected int itemsPerRow = 4;
    protected String currentTitle = "";
    protected int currentIconId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.game_ui, container,false);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Fails at attach time if the host cannot receive game messages, instead of failing on
            // the first tap.
            gameCallback = (GameListener) activity;
        }
        catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement GameListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs after the view exists, so getView() is not null here.
        ImageView iv = getView().findViewById(R.id.uiInfoIcon);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameCallback.onGameMessage("info");
            }
        });
    }

    protected LinearLayout getContainerLayout(){
        // With itemsPerRow 4, items 0 to 3 go to uiRow1 and item 4 onward to uiRow2; there is no
        // third row.
        return (numComponente < itemsPerRow) ? getView().findViewById(R.id.uiRow1) : getView().findViewById(R.id.uiRow2);
    }
    protected LinearLayout getContainerLayoutByIndex(int index){
        LinearLayout row1 = getView().findViewById(R.id.uiRow1);
        // Looks for id index+100 in the first row and otherwise assumes the second, so the answer
        // does not depend on the current itemsPerRow.
        return (row1.findViewById(index+100) != null) ? row1 : getView().findViewById(R.id.uiRow2);
    }

    protected int getButtonBG(){
        // Returns the current entry and then advances, wrapping after the last: with six entries,
        // the call at bgIndex 5 returns the sixth and resets the cursor to 0.
        int bg = bgArray[bgIndex];
        bgIndex++;
        if (bgIndex >= bgArray.length) bgIndex = 0;
        return bg;
    }

    public void setTitle(int title,int icon_id){
        // Keeps the resolved string and the icon id so other code can read the current header.
        currentTitle = getActivity().getString(title);
        currentIconId = icon_id;
        TextView tv = getView().findViewById(R.id.uiTitle);
        ImageView iv = getView().findViewById(R.id.uiIcon);
        tv.setText(title);
        iv.setImageResource(icon_id);
    }

    public void setPlainText(String text){
        if (plainTextView != null){
            plainTextView.setText(text);
        }
    }

    public void setItemsPerRow(int numItems){
        itemsPerRow = numItems;
    }

    public void addButton(String title,final String callbackMessage,boolean isLast,String type){
        LinearLayout container = getContainerLayout();

        TextView v = new TextView(getActivity());
        v.setText(title);
        v.setTextAppearance(getActivity(),R.style.uiRowItem);
        v.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Id equals the insertion index plus 100, e.g. the third item added gets 102;
        // getViewByIndex and getContainerLayoutByIndex rely on this.
        v.setId(numComponente+100);

        int bg;
        if (type.equals(TYPE_HIGHLIGHT_BUTTON)) {
            bg = R.drawable.bg_start_exercise;
            v.setTextColor(getResources().getColor(R.color.dark_text_color));
        } else {
            if (type.equals(TYPE_PLAIN_TEXT))  {
                bg = R.drawable.transparent;
            } else {
                bg = R.drawable.options_bg_9;
            }
        }
        // setBackground exists only from API 16, so older devices use the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            v.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), bg));
        } else {
            v.setBackground(ContextCompat.getDrawable(getActivity(), bg));
        }



        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        // Width is 0 and the weight decides it, so with 4 per row each item takes a quarter of the
        // row.
        params.weight = 1.0f/itemsPerRow;
        v.setLayoutParams(params);
        v.setPadding(3,3,3,3);

        container.addView(v);

        // Plain-text items get no click listener and become the target of setPlainText.
        if (!type.equals(TYPE_PLAIN_TEXT)){
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gameCallback.onGameMessage(callbackMessage);
                }
            });
        } else {
            plainTextView = v;
        }


        numComponente++;
    }

    public View getViewByIndex(int index){
        // Indices run from 0 to numComponente - 1; anything higher has never been added.
        if (numComponente <= index) throw new IllegalArgumentException("view index not exists: " + index);
        // Searches the row the button was placed in, even after setItemsPerRow has changed.
        LinearLayout container = getContainerLayoutByIndex(index);
        return container.findViewById(index+100);
    }
}
