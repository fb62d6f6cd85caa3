/*
 * Callback that passes dialog messages as strings to the implementing class.
 */
package hai.lior.vocaltrainer.Interfaces;

public interface InnerDialogListener {
    public void onInnerDialogMessage(String message);
}
