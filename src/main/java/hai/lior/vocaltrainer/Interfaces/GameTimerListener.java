package hai.lior.vocaltrainer.Interfaces;

public interface GameTimerListener {
    /**
     * Receives a timer event with its count and an HTML string.
     */
    public void onGameTimerMessage(String event, int timerCount, String coverHTML);
}
