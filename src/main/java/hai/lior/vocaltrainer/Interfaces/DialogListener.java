/*
 * Callback through which a fragment sends string messages to its activity.
 */
package hai.lior.vocaltrainer.Interfaces;

public interface DialogListener {
    public void onDialogMessage(String message);
}
