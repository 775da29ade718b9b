/*
 * Starts a vibration that buzzes 1.5 s, pauses 1 s, looping from index 0, and returns the Vibrator
 * so stopVibration can cancel it; null is ignored.
 */
package bc.gn.app.pill.tracker.scheduling;

import android.content.Context;
import android.os.Vibrator;

/**
 * Helper class for vibration
 */

public class VibratorHelper {

    public static Vibrator startVibration(Context context)
    {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat the vibration pattern until cancelled
        v.vibrate(new long[]{0, 1500, 1000, 1500, 1000}, 0);
        return v;
    }

    public static void stopVibration(Vibrator v)
    {
        if (v != null)
            v.cancel();
    }
}
