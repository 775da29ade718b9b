/*
 * Keeps one Activity reference, stored by its only constructor.
 */
package bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils;

import android.app.Activity;

public class ActivityWrapper {
    private Activity activity;

    public ActivityWrapper(Activity activity) {
        this.activity = activity;
    }
}
