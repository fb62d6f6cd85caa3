package hai.lior.vocaltrainer.Interfaces;

public interface GameTimerListener {
    /**
     * Receives a timer event with the elapsed seconds and the same time as text.
     */
    public void onGameTimerMessage(String message, int time, String timeDisplay);
}
