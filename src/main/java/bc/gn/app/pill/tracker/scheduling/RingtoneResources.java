/*
 * Maps a selection position to one of four raw sound resources.
 */
package bc.gn.app.pill.tracker.scheduling;

import bc.gn.app.pill.tracker.R;

public class RingtoneResources {
    public static int getRingtoneResource(int position) {
        // Positions 0 to 3 select a sound; any other position returns -1, which callers must check
        // before using the result as a resource id.
        int resource = -1;
        switch (position) {
            case 0:
                resource = R.raw.pleasant;
                break;
            case 1:
                resource = R.raw.beep_beep;
                break;
            case 2:
                resource = R.raw.ringing;
                break;
            case 3:
                resource = R.raw.wake_up;
                break;
        }
        return resource;
    }
}
