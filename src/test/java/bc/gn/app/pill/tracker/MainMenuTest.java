/*
 * Tests the launcher menu and the screens it opens under Robolectric, against an AdsService that
 * is started before each test and stopped after it. Each test builds an activity and clicks a
 * button. open then takes the Intent the shadow recorded and builds the target screen from it. Ad
 * grids fill asynchronously, so names, tapAndExpectStore and the download checks poll through
 * waitFor, which idles the main looper until a condition holds or 3 seconds pass. setOnline
 * switches connectivity through the shadow ConnectivityManager, and one test points the app at its
 * own HttpServer through a system property.
 */
package bc.gn.app.pill.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import adsstub.AdsService;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.AdItem;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.AdTypeOneLoader;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.AppController;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.TrendingAppActivity;
import bc.gn.app.pill.tracker.activities.HomeActivity;
import bc.gn.app.pill.tracker.activities.SettingsActivity;
import bc.gn.app.pill.tracker.scheduling.AppConstants;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Main menu, settings menu, trending apps, exit dialog, share, promoted apps. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Key for the download count read from the service, and the id in the rate-now store URL.
     */
    private static final String APP = "bc.gn.app.pill.tracker";
    /**
     * Set before every test by startAds; the download and click counts are read back from it.
     */
    private AdsService ads;

    @Before
    public void startAds() {
        ads = AdsService.start();
    }

    @After
    public void stopAds() {
        // @After runs even when a test fails, so the service is always stopped before the next
        // test starts its own.
        ads.stop();
    }

    // The launcher shows the menu and the type 1 grid; a tap counts and opens the store.
    @Test
    public void startShowsMenuAndPromotedApps() {
        // setup() drives the activity through create, start and resume, so the views exist and the
        // ad request has been made.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[] {R.id.btn_start, R.id.btn_setting, R.id.btn_share, R.id.btn_trending, R.id.btn_exit}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        GridView grid = (GridView) main.findViewById(R.id.ads_gridview);
        assertEquals(Arrays.asList("Stub Notes", "Stub Weather"), names(grid));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_adstext).getVisibility());
        // Position 1 is the second name asserted above. The tap must start a VIEW intent to that
        // package's store page and raise its click count to 1.
        tapAndExpectStore(grid, 1, main, "com.example.stub.weather");
        // The download report arrives asynchronously, so the test polls for it instead of reading
        // the count once.
        assertTrue(waitFor(() -> ads.downloads(APP) == 1));

        // The shadow records the started intent instead of launching it, so the next screen is
        // checked by class name only.
        main.findViewById(R.id.btn_start).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // A screen that takes no type 1 ads drops their reply.
    @Test
    public void typeOneAdsReplyWithNoListenerIsDropped() {
        // HomeActivity has no type 1 grid, so this reply has no listener to go to. The test passes
        // if the download report arrives and the reply is then dropped without an exception.
        new AdTypeOneLoader(Robolectric.buildActivity(HomeActivity.class).setup().get());
        assertTrue(waitFor(() -> ads.downloads(APP) == 1));
        // settle keeps the looper running long enough for the reply to be delivered; an exception
        // thrown there would fail the test.
        settle();
    }

    // Settings menu: type 5 grid, rate, more apps, privacy, back.
    @Test
    public void settingsMenu() {
        // This open overload builds a fresh MainActivity first, then builds SettingsActivity from
        // the intent its button recorded.
        SettingsActivity settings = open(R.id.btn_setting, SettingsActivity.class);
        GridView grid = (GridView) settings.findViewById(R.id.ads_gridview);
        assertEquals(Arrays.asList("Stub Sleep Timer", "Stub Journal"), names(grid));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_adsview_setting).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_adstext).getVisibility());
        tapAndExpectStore(grid, 0, settings, "com.example.stub.sleep");

        // assertView consumes the next recorded intent, so each click must be followed by its own
        // check, in the same order.
        settings.findViewById(R.id.btn_ratenowST).performClick();
        assertView(settings, "market://details?id=" + APP);
        settings.findViewById(R.id.btn_moreappsST).performClick();
        assertView(settings, AppConstants.developerUrl);
        settings.findViewById(R.id.btn_privacyST).performClick();
        assertView(settings, settings.getString(R.string.privacy_url));
        settings.findViewById(R.id.btn_Back).performClick();
        assertTrue(settings.isFinishing());
    }

    // Trending apps: type 4 grid, no "no internet" view, back.
    @Test
    public void trendingApps() {
        TrendingAppActivity trending = open(R.id.btn_trending, TrendingAppActivity.class);
        // The device counts as online by default, so the no-internet layout must be gone and the
        // grid filled.
        assertEquals(View.GONE, trending.findViewById(R.id.no_internet_layout).getVisibility());
        GridView grid = (GridView) trending.findViewById(R.id.ads_gridview);
        assertEquals(Arrays.asList("Stub Step Counter", "Stub Water Log"), names(grid));
        assertEquals(View.VISIBLE, trending.findViewById(R.id.layout_adstext).getVisibility());
        tapAndExpectStore(grid, 1, trending, "com.example.stub.water");
        trending.findViewById(R.id.btn_Adsback).performClick();
        assertTrue(trending.isFinishing());
    }

    // The exit button shows the dialog with the type 3 grid; a tap counts and opens the store.
    @Test
    public void exitDialogShowsPromotedApps() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_exit).performClick();
        // getLatestDialog returns the last dialog shown, which here is the one the exit button
        // just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        GridView grid = (GridView) dialog.findViewById(R.id.ads_gridview);
        assertEquals(Arrays.asList("Stub Calculator", "Stub Flashlight", "Stub Recipes"), names(grid));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_adstext).getVisibility());
        // The store intent is recorded on the activity, not the dialog, so main is passed as the
        // host.
        tapAndExpectStore(grid, 2, main, "com.example.stub.recipes");
    }

    // Back key shows the dialog, it does not cancel, no closes it, yes closes the app.
    @Test
    public void backKeyAndExitDialogAnswers() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both a down and an up event are sent, as for a real key press; Activity handles Back on
        // the up event after tracking the down.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertFalse(main.isFinishing());
        // The dialog must ignore Back, so it is still showing afterwards.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_no_backadsdialog).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        // A second dialog is opened, so it is fetched again before yes is clicked. Yes must close
        // it and finish the activity.
        main.findViewById(R.id.btn_exit).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_yes_backadsdialog).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(main.isFinishing());
    }

    // Share opens a chooser around a plain-text send of the credit text.
    @Test
    public void shareOpensChooserWithCreditText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/*", send.getType());
        assertEquals(AppConstants.creditText, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Offline: no screen asks the service; trending shows "no internet", privacy does nothing.
    @Test
    public void offlineShowsNoInternetAndMakesNoRequest() {
        // Must run before any activity is built, so every screen's connectivity check sees no
        // active network.
        setOnline(false);
        AtomicInteger queued = new AtomicInteger();
        // Counts every request added to the shared Volley queue; any count above zero means a
        // screen asked the service while offline.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.incrementAndGet();
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_exit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TrendingAppActivity trending = open(main, R.id.btn_trending, TrendingAppActivity.class);
        SettingsActivity settings = open(main, R.id.btn_setting, SettingsActivity.class);
        settings.findViewById(R.id.btn_privacyST).performClick();
        // Offline, privacy starts nothing, so no intent is recorded.
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Gives any late request half a second to be queued before the count is checked.
        settle();
        assertEquals(0, queued.get());
        assertEquals(View.VISIBLE, trending.findViewById(R.id.no_internet_layout).getVisibility());
        assertEquals(View.GONE, trending.findViewById(R.id.ads_gridview).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ads_gridview).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ads_gridview).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.layout_adsview_setting).getVisibility());
    }

    // An ad type the service has no entries for (success 0) leaves every grid hidden.
    @Test
    public void noAdsLeaveGridsHidden() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 makes the system pick a free loopback port; a backlog of 0 uses the system
        // default.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            // Every path gets the same body, success 0, so every ad type comes back with no
            // entries.
            byte[] body = "{\"success\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // The counter is raised only after the reply is sent and closed, so a count of 5 means
            // all replies are out.
            asked.incrementAndGet();
        });
        empty.start();
        // Set before the activities below are built. The wait for five hits on this server
        // confirms their requests came here.
        System.setProperty("maksekure.url", "http://127.0.0.1:" + empty.getAddress().getPort() + "/");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.btn_exit).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TrendingAppActivity trending = open(main, R.id.btn_trending, TrendingAppActivity.class);
            SettingsActivity settings = open(main, R.id.btn_setting, SettingsActivity.class);
            // one download report and four ad requests
            assertTrue(waitFor(() -> asked.get() == 5));
            // Lets the replies be handled on the main looper before the grid visibility is
            // checked.
            settle();
            for (View grid : new View[] {main.findViewById(R.id.ads_gridview), dialog.findViewById(R.id.ads_gridview),
                    trending.findViewById(R.id.ads_gridview), settings.findViewById(R.id.layout_adsview_setting)}) {
                assertEquals(View.GONE, grid.getVisibility());
            }
        } finally {
            // stop(0) shuts the server at once, without waiting for open exchanges.
            empty.stop(0);
        }
    }

    // The first screen to reach the service reports the download, and only it.
    @Test
    public void firstRunDownloadReportedOnce() {
        // This MainActivity is built offline and cannot report. Trending, opened after going
        // online, is the first screen to reach the service.
        setOnline(false);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        setOnline(true);
        TrendingAppActivity trending = open(offline, R.id.btn_trending, TrendingAppActivity.class);
        // Called only to wait until the trending grid has filled.
        names((GridView) trending.findViewById(R.id.ads_gridview));
        assertTrue(waitFor(() -> ads.downloads(APP) == 1));

        // Every later screen loads its grid online. After settle the count must still be 1.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        names((GridView) main.findViewById(R.id.ads_gridview));
        names((GridView) open(main, R.id.btn_setting, SettingsActivity.class).findViewById(R.id.ads_gridview));
        main.findViewById(R.id.btn_exit).performClick();
        names((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.ads_gridview));
        settle();
        assertEquals(1, ads.downloads(APP));
    }

    /**
     * Shortcut that starts from a freshly built MainActivity.
     */
    private static <T extends Activity> T open(int button, Class<T> screen) {
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(), button, screen);
    }

    /**
     * Clicks the button, takes the recorded intent, checks its target class, and builds that
     * screen with the same intent so its extras carry over.
     */
    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Waits for the grid's ads and returns their names. */
    private static List<String> names(GridView grid) {
        // Fails with "no ads shown" if the adapter is still missing or empty after 3 seconds. The
        // grid must also be visible.
        assertTrue("no ads shown", waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
        assertEquals(View.VISIBLE, grid.getVisibility());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Every adapter item is expected to be an AdItem; any other type throws
            // ClassCastException.
            names.add(((AdItem) grid.getAdapter().getItem(i)).getAppName());
        }
        return names;
    }

    private void tapAndExpectStore(GridView grid, int position, Activity host, String pkg) {
        // No layout pass runs, so the item view is built straight from the adapter. The position
        // is also passed as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        assertView(host, "market://details?id=" + pkg);
        // The count must be exactly 1, so each package may be tapped only once per test.
        assertTrue("click not counted", waitFor(() -> ads.clicks(pkg) == 1));
    }

    private static void assertView(Activity host, String url) {
        // Consumes the next recorded intent; if none was started this is null and the next line
        // throws.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi NetworkInfo; offline sets the active network info to
        // null.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Gives late answers half a second to arrive. */
    private static void settle() {
        // The condition stays false until the 500 ms pass, so waitFor keeps idling the looper for
        // the whole time.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds or 3 s pass. */
    private static boolean waitFor(BooleanSupplier condition) {
        // Each round idles the main looper, then sleeps 20 ms so other threads can post work. The
        // condition is checked once more at the end, so a result that came true at the deadline
        // still counts.
        long deadline = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }
}
