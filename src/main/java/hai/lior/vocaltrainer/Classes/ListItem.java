package hai.lior.vocaltrainer.Classes;

/**
 * Helper class for list item properties
 */
public class ListItem {
    public int index;                      // item index
    public String title;                   // item title
    public String subTitle;                // item sub title
    /**
     * The caller's array is stored as is, so later changes to it show through this item.
     */
    public int[] keysIndex;                // key indexes
    public boolean selected = false;       // selection state

    public ListItem(int index, String title, String subTitle, int[] keysIndex, boolean selected) {
        this.index = index;
        this.title = title;
        this.subTitle = subTitle;
        this.keysIndex = keysIndex;
        this.selected = selected;
    }
}
