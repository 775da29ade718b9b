/*
 * Launches the package's launcher activity the way the system would, with AdsService started first
 * and always stopped in the finally block, even when startup throws. After setup, a loop runs for
 * five seconds of wall-clock time, advancing the main looper and laying out the decor view again,
 * so late work such as filling the ads grid shows up. It then prints the launcher's name, the
 * grid's item count and every visible text, and draws the decor view into a PNG under target.
 */
package bc.gn.app.pill.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import adsstub.AdsService;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine, where Robolectric plays Android's part: it launches the
 * manifest's launcher activity with the ads stand-in service running, prints the texts on screen
 * and saves a screenshot to target/start-screenshot.png. Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AdsService ads = AdsService.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The activity class comes from the launch intent's component, so whatever the
            // manifest marks as launcher is what gets built.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            GridView grid = (GridView) activity.findViewById(R.id.ads_gridview);
            View screen = activity.getWindow().getDecorView();
            // Each pass advances the looper's clock by 20 ms and sleeps 20 ms of real time, so
            // both posted tasks and work on other threads can progress. Measure and layout are
            // repeated so views added late get a size before drawing.
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
                screen.layout(0, 0, screen.getWidth(), screen.getHeight());
                Thread.sleep(20);
            }

            System.out.println("Started " + launcher.getName() + "; promoted apps: "
                    + (grid.getAdapter() == null ? 0 : grid.getAdapter().getCount()));
            printTexts(screen);
            // The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero
            // width or height.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-screenshot.png");
        } finally {
            ads.stop();
        }
    }

    /**
     * Depth-first walk. A view that is not VISIBLE is skipped along with all its children, and
     * TextViews with empty text are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
