/*
 * Holds the text and placement flags for one tutorial step and computes a circle, in screen
 * coordinates, around the step's highlighted view.
 */
package hai.lior.vocaltrainer.Classes;

import android.view.View;

/**
 * Class for tutorial frame properties and getters
 */
public class TutorialFrameData {
    public int index = 0;
    public String title = "";
    public String content = "";
    public View highlightView = null;
    public boolean isBottom = false;
    public boolean isUiElement = false;

    public TutorialFrameData(int index, String title, String content,
                             boolean isBottom, View highlightView, boolean isUiElement) {
        this.index = index;
        this.title = title;
        this.content = content;
        this.isBottom = isBottom;
        this.highlightView = highlightView;
        this.isUiElement = isUiElement;
    }

    // get the position of the highlight object, returns the location and size of circle
    public int[] getHighlighLocation(int[] location) {
        if(location == null || location.length < 3) {
            throw new IllegalArgumentException("location must be an array of three integers");
        }

        // Fills location[0] and location[1] with the view's top-left on screen, then turns them
        // into a circle: x moves to the horizontal center, y drops a quarter of the height unless
        // isUiElement, and location[2] is half the larger side; for example, 200x100 at (10,50)
        // gives (110,75,100).
        highlightView.getLocationOnScreen(location);
        int w = highlightView.getWidth();
        int h = highlightView.getHeight();

        location[0] += (int)(w * 0.5);
        if(!isUiElement) {
            location[1] += (int)(h * 0.25);
        }
        location[2] = (int)(Math.max(w, h)*0.5);

        return location;
    }
}
