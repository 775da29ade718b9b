/*
 * Sends the user to a store page through an ACTION_VIEW intent: a market details page for any
 * package, this app's own page for rating, or the developer link from AppConstants. Every path
 * goes through open, which reports a failure as false instead of throwing.
 */
package bc.gn.app.pill.tracker.MitUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import bc.gn.app.pill.tracker.scheduling.AppConstants;

/**
 * Opens store pages: a promoted app's, this app's own for rating or updating, and the developer's list.
 */
public class AdLauncher {

    /**
     * Returns false when no app opens the store page.
     */
    public static boolean launch(Activity activity, String packageName) {
        return open(activity, "market://details?id=" + packageName);
    }

    public static void rateApp(Activity activity) {
        // Rating reuses launch with this app's own package, so it opens the same details page as
        // for any other app.
        launch(activity, activity.getPackageName());
    }

    public static void openMoreApps(Activity activity) {
        open(activity, AppConstants.developerUrl);
    }

    private static boolean open(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            // No app opens the link: the screen stays as it is.
            e.printStackTrace();
            return false;
        }
    }
}
