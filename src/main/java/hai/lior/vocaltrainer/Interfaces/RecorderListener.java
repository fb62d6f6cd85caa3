package hai.lior.vocaltrainer.Interfaces;

/**
 * Recorder events arrive with a pitch value, and errors arrive with a status code.
 */
public interface RecorderListener {
    public void onRecorderMessage(String event, double pitch);
    public void onRecordedError(int statusCode);
}
