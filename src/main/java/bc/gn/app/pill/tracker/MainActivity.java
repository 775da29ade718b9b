/*
 * Fullscreen start screen whose clicks open the home screen, settings, a share chooser or a
 * trending-apps screen, or show an exit dialog. onCreate builds the ad and dialog helpers that the
 * other callbacks rely on. Pressing back shows the same exit dialog instead of closing the
 * activity. When onAdsLoaded delivers a list, the ad grid and its label are shown, and tapping an
 * item records a click for that package and launches it.
 */
package bc.gn.app.pill.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import bc.gn.app.pill.tracker.MitUtils.AdLauncher;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.AdItem;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.AdItemAdapter;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.ActivityWrapper;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.AdTypeOneLoader;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.AdsGridDialog;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.TrendingAppActivity;
import bc.gn.app.pill.tracker.activities.HomeActivity;
import bc.gn.app.pill.tracker.activities.SettingsActivity;
import bc.gn.app.pill.tracker.scheduling.AppConstants;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements View.OnClickListener , AdTypeOneLoader.OnAdsLoadedListener

{
    Activity activity;
    GridView adsGridView;
    LinearLayout adsTextLayout;
    ActivityWrapper activityWrapper;
    AdTypeOneLoader adsHandler;
    AdsGridDialog exitHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, because features must be set
        // before content is added.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        adsGridView = findViewById(R.id.ads_gridview);
        adsTextLayout = findViewById(R.id.layout_adstext);
        activity = this;
        activityWrapper = new ActivityWrapper(activity);
        adsHandler = new AdTypeOneLoader(activity);

        // The exit helper is created here so that onClick and onBackPressed find it non-null once
        // onCreate has run.
        exitHandler = new AdsGridDialog(activity);


    }

    public void onClick(View v)
    {
        Intent intent;

        // Views with any other id fall through, and the click does nothing.
        switch (v.getId()) {
            case R.id.btn_start:
                startActivity(new Intent(this, HomeActivity.class));
                break;
            case R.id.btn_setting:
                intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_share:
                // Sends the credit text as plain text through a chooser titled "Share App".
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TEXT, AppConstants.creditText);
                // If the chooser cannot start, the exception is only printed and the screen stays
                // as it is.
                try {
                    startActivity(Intent.createChooser(intent, "Share App"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_trending:
                intent = new Intent(getApplicationContext(), TrendingAppActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_exit:
                if (exitHandler != null)
                    exitHandler.showAdsDialog();
                break;
        }
    }


    @Override
    public void onBackPressed()
    {
        // super is never called, so back never finishes the activity here; leaving goes through
        // the dialog.
        if(exitHandler != null)
            exitHandler.showAdsDialog();
    }

    @Override
    public void onAdsLoaded(final ArrayList<AdItem> ads)
    {
        // A null list leaves both views in whatever visibility the layout gave them.
        if (ads != null)
        {
            adsGridView.setVisibility(View.VISIBLE);
            adsTextLayout.setVisibility(View.VISIBLE);
            AdItemAdapter adsAdapter = new AdItemAdapter(activity, R.layout.ads_griditem, ads);
            adsGridView.setAdapter(adsAdapter);
            adsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    // The position indexes the same list the adapter was built from. The click is
                    // counted before the package is launched.
                    String pName = ads.get(position).getPackageName();
                    adsHandler.updateClickCount(pName);
                    AdLauncher.launch(activity, pName);
                }
            });
        }
    }

}
