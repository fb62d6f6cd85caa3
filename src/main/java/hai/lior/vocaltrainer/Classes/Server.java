/*
 * Lazily creates a single shared Server from the first Context given and checks for an active,
 * connected network, keeping the latest result in lastNetworkTest for later reads.
 */
package hai.lior.vocaltrainer.Classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Server {
    private Context context;
    public boolean lastNetworkTest = false;
    private static Server server;


    private Server(Context context) {
        this.context = context;
    }

    // get the server instance
    public static Server getInstance(Context context) {
        // Only the first call builds the instance; any Context passed in later calls is ignored.
        if(server == null) {
            server = new Server(context);
        }

        return server;
    }

    // check if the device got internet connection - online
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        lastNetworkTest = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        return lastNetworkTest;
    }
}
