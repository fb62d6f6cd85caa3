package hai.lior.vocaltrainer.Classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the screen turning off, so MainActivity can skip the interstitial on the one resume that
 * follows. MainActivity clears the flag.
 */
public class ScreenReceiver extends BroadcastReceiver {

    public static boolean wasScreenOff = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            wasScreenOff = true;
        }
    }
}
