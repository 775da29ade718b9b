package bc.gn.app.pill.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bc.gn.app.pill.tracker.activities.HomeActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** How the home and form tests follow a user from screen to screen. */
final class Screens {

    private Screens() {
    }

    /** Starts the launcher, taps "start" and opens the home screen it asks for (with any extras). */
    static Activity openHome(Intent extras) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_start).performClick();
        Intent intent = nextStarted(main);
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        if (extras != null) intent.putExtras(extras);
        Activity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle(home);
        return home;
    }

    /** The texts a user sees in the given part of the screen. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Builds the activity that the given one asked for, as Android would. */
    static Activity open(Activity from, Class<? extends Activity> expected) {
        Intent intent = nextStarted(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(expected, intent).setup().get();
        settle(next);
        return next;
    }

    static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Runs posted work and animations, then lays the screen out so spinner callbacks and list rows happen. */
    static void settle(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        }
    }
}
