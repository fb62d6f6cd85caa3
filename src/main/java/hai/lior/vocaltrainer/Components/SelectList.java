/*
 * Renders an array of `ListItem` as tappable rows, each holding a title with a subtitle below it,
 * inside the `infoDialogListSelect` container. `insertList` replaces the rows and remembers the
 * list type. Tapping a row highlights it alone, stores its index in `AppData` under that type, and
 * sends "exit_and_play_selected" to the callback. `setInnerDialogMessageCallback` must be called
 * before any row is tapped.
 */
package hai.lior.vocaltrainer.Components;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.ListItem;
import hai.lior.vocaltrainer.Interfaces.InnerDialogListener;
import hai.lior.vocaltrainer.R;

public class SelectList extends LinearLayout {
    protected AppData appData;
    protected ListItem[] currentList;
    protected LinearLayout layout;
    protected InnerDialogListener innerDialogCallback;
    /**
     * Holds an item's own `index` field, not its position in the array. It is 0 after `insertList`
     * unless some item is flagged selected.
     */
    protected int selectedItem;
    protected String listType = "";

    public SelectList(Context _context) {
        super(_context);
        init(_context);
    }

    public SelectList(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        init(_context);
    }

    public SelectList(Context _context, AttributeSet attrs, int defStyle) {
        super(_context, attrs, defStyle);
        init(_context);
    }

    protected void init(Context _context) {
        appData = AppData.getInstance(_context);
        layout = this.findViewById(R.id.infoDialogListSelect);
    }

    public void setInnerDialogMessageCallback(InnerDialogListener callback) {
        this.innerDialogCallback = callback;
    }

    public void insertList(ListItem[] newList, String type) {
        // Clearing first keeps rows from a previous list from piling up. An empty array leaves the
        // container empty and `selectedItem` at 0.
        clearList();
        currentList = newList;
        listType = type;
        selectedItem = 0;

        for(int i=0; i<currentList.length; i++) {
            insertItem(currentList[i]);
        }
    }

    protected void clearList() {
        this.layout.removeAllViews();
        currentList = null;
    }

    protected void insertItem(final ListItem item) {
        RelativeLayout fm = new RelativeLayout(this.getContext());

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 10, 0, 0);

        fm.setPadding(0, 7, 0, 5);
        fm.setLayoutParams(params);
        fm.setClickable(true);

        int drawable = R.drawable.bg_list_item;

        if(item.selected){
            drawable = R.drawable.bg_list_item_selected;
            // If several items are flagged selected, the last one inserted wins and all of them
            // get the selected background.
            selectedItem = item.index;
        }

        setBackgroundAPI(fm, drawable);

        fm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets every row before highlighting the tapped one, so only one row ever looks
                // selected after a tap.
                clearListSelection(layout);
                setBackgroundAPI(v, R.drawable.bg_list_item_selected);
                selectedItem = item.index;
                // The selection is saved under the type given to `insertList`; before any list is
                // inserted that type is "".
                appData.setListSelected(listType, selectedItem);
                innerDialogCallback.onInnerDialogMessage("exit_and_play_selected");
            }
        });

        TextView tx = new TextView(this.getContext());
        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.setMargins(0, 5, 0, 5);

        tx.setLayoutParams(params2);
        tx.setTextSize(20f);
        tx.setPadding(20, 10, 20, 0);
        tx.setTextColor(getResources().getColor(R.color.text_color));
        tx.setText(item.title);
        // The id gives the subtitle an anchor for its BELOW rule. For example, index 2 becomes id
        // 1899912; ids stay distinct across rows as long as item indices differ.
        tx.setId(1899910 + item.index);
        tx.setClickable(false);

        TextView stx = new TextView(this.getContext());
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, 0, 0, 10);
        params3.addRule(RelativeLayout.BELOW, 1899910 + item.index);

        stx.setLayoutParams(params3);
        stx.setTextSize(16f);
        stx.setPadding(20, 5, 20, 10);
        stx.setTextColor(getResources().getColor(R.color.sub_text_color));
        stx.setText(item.subTitle);
        stx.setClickable(false);

        fm.addView(tx);
        fm.addView(stx);

        layout.addView(fm);
    }

    protected void setBackgroundAPI(View v, int drawableId) {
        if(Build.VERSION.SDK_INT < 16) {
            v.setBackgroundDrawable(ContextCompat.getDrawable(this.getContext(), drawableId));
        }else {
            v.setBackground(ContextCompat.getDrawable(this.getContext(), drawableId));
        }
    }

    /**
     * Only `ViewGroup` children, which are the row containers built by `insertItem`, get their
     * background reset; any other child is left alone.
     */
    protected void clearListSelection(ViewGroup parent) {
        final int count = parent.getChildCount();

        for ( int i = count - 1; i >= 0; i-- ) {
            final View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                setBackgroundAPI(child, R.drawable.bg_list_item);
            }
        }
    }
}
