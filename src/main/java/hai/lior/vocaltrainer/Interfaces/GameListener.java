/*
 * Callback that passes game messages as strings to the implementing class.
 */
package hai.lior.vocaltrainer.Interfaces;

public interface GameListener {
    public void onGameMessage(String message);
}
