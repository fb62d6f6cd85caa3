package hai.lior.vocaltrainer.Interfaces;

/**
 * Each detected note arrives with its frequency, and errors arrive with an error id.
 */
public interface RecorderListener {
    public void onRecorderMessage(String note, double frequency);
    public void onRecordedError(int errorId);
}
