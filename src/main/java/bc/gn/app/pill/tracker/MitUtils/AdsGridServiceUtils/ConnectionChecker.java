/*
 * Reports whether the device has a usable network: it asks the connectivity service, reached
 * through AppController.getInstance(), for the active network, and no network at all yields false.
 */
package bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChecker {

    /**
     * True while the active network is connected or still connecting, as the activities check it.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppController.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
