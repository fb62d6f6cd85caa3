package hai.lior.vocaltrainer.Classes;

import android.content.Context;
import android.os.CountDownTimer;

import hai.lior.vocaltrainer.Interfaces.GameTimerListener;

public class GameTimer {
    public static final String TICK = "tick";
    public static final String TIME_OUT = "time_out";

    private CountDownTimer countTimer;
    private GameTimerListener gameTimerCallback;

    private int currentSec = 0;
    private String currentTime = "00:00";
    private int timeout = 30;
    private boolean isRunning = false;

    public GameTimer(Context context) {
        try {
            // The context must implement GameTimerListener; otherwise construction fails with a
            // ClassCastException.
            gameTimerCallback = (GameTimerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement GameTimerListener");
        }
    }

    // reset the timer
    public void resetTimer() {
        if(countTimer != null) {
            countTimer.cancel();
        }

        currentSec = 0;
        currentTime = parseTime(currentSec);
        isRunning = false;
    }

    // get the current time string - 0:00 format
    public String getTimeDisplay() {
        return currentTime;
    }

    // get the average time string per note - 0:00 format
    public String getTimeDisplayPerNote(int numberOfNotes) {
        // Float division truncated to whole seconds, so 95 s over 4 notes gives 23. With 0 notes
        // the result is Integer.MAX_VALUE, or 0 when currentSec is also 0.
        int avrSec = (int) ((float)currentSec/numberOfNotes);
        return parseTime(avrSec);
    }

    // get the time in seconds (int)
    public int getTimeSec() {
        return currentSec;
    }

    // gets the average time in seconds (int) per note
    public int getTimeSecPerNote(int numberOfNotes) {
        return (int) ((float)currentSec/numberOfNotes);
    }

    // init the game timer, and listens to ticks and time out
    public void initTimer(int sec) {
        // reset timer
        resetTimer();
        // The countdown runs one second longer than the timeout, so 30 gives 31000 ms with a tick
        // every 1000 ms.
        timeout = sec;

        // create timer listener for one second interval
        countTimer = new CountDownTimer(timeout * 1000 + 1000, 1000) {
            // tick
            @Override
            public void onTick(long millisUntilFinished) {
                // The elapsed time counts up from 0, even though CountDownTimer counts down.
                currentSec++;
                currentTime = parseTime(currentSec);

                // send the tick callback
                gameTimerCallback.onGameTimerMessage(TICK, currentSec, currentTime);
            }

            // finished
            @Override
            public void onFinish() {
                // send time out callback
                gameTimerCallback.onGameTimerMessage(TIME_OUT, currentSec, currentTime);
                // The reset runs after the callback, so currentSec is back to 0 once the listener
                // returns. Listeners should keep the values passed in.
                resetTimer();
            }
        };

        // start the timer
        countTimer.start();
        isRunning = true;
    }

    // Static helpers
    public static String parseTime(int newSeconds) {
        // Minutes wrap every hour and are not zero padded, so 3725 s shows "2:05".
        int minutes = newSeconds % 3600 / 60;
        int seconds = newSeconds % 60;

        return String.format("%01d:%02d", minutes, seconds);
    }
}
