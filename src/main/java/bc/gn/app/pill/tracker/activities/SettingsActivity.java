/*
 * Screen with rate-the-app, more-apps, privacy-policy and back buttons, plus a grid of promoted
 * apps that onAdsLoaded fills. The rate and more-apps taps go through the activity-wide onClick to
 * AdLauncher, while privacy and back have their own listeners. When a non-null list of AdItem
 * arrives, the grid and its surrounding containers become visible. Tapping an entry records a
 * click for its package through the loader and then launches that package.
 */
package bc.gn.app.pill.tracker.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import bc.gn.app.pill.tracker.MitUtils.AdLauncher;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.ActivityWrapper;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.AdItem;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.AdItemAdapter;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.ConnectionChecker;
import bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils.AdTypeFiveLoader;
import bc.gn.app.pill.tracker.R;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, AdTypeFiveLoader.OnAdsLoadedListener {
    Activity activity;
    LinearLayout rateNowButton, moreAppsButton, privacyButton,adsContainer,adsTextContainer;
    ImageView backButton;

    AdTypeFiveLoader adsGridLoader;
    ActivityWrapper activityWrapper;
    GridView adsGridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();

        adsGridView=findViewById(R.id.ads_gridview);
        adsTextContainer=findViewById(R.id.layout_adstext);
        activity=this;
        activityWrapper=new ActivityWrapper(activity);
        adsGridLoader=new AdTypeFiveLoader(activity);
    }

    private void initViews()
    {
        rateNowButton=findViewById(R.id.btn_ratenowST);
        moreAppsButton=findViewById(R.id.btn_moreappsST);
        privacyButton=findViewById(R.id.btn_privacyST);
        backButton=findViewById(R.id.btn_Back);
        adsContainer=findViewById(R.id.layout_adsview_setting);
        adsGridView=findViewById(R.id.ads_gridview);

        rateNowButton.setOnClickListener(this);
        moreAppsButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection the tap does nothing; with one, the URL from privacy_url
                // opens in whatever app handles ACTION_VIEW.
                if(ConnectionChecker.isConnected())
                {
                    String privacyUrl=getString(R.string.privacy_url);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                    startActivity(browserIntent);
                }
            }
        });
        // Replaces the activity-wide listener set on this button just above, so back is handled
        // here by finishing and never reaches onClick.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the rate and more-apps ids are handled; any other view id falls through without
        // action.
        switch (v.getId())
        {
            case R.id.btn_ratenowST:
                AdLauncher.rateApp(this);

                break;
            case R.id.btn_moreappsST:
                AdLauncher.openMoreApps(this);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onAdsLoaded( final ArrayList<AdItem> ads) {

        // A null list leaves all three containers in the visibility the layout gives them.
        if(ads!=null){
            adsContainer.setVisibility(View.VISIBLE);
            adsGridView.setVisibility(View.VISIBLE);
            adsTextContainer.setVisibility(View.VISIBLE);
            AdItemAdapter adapter=new AdItemAdapter(activity,R.layout.ads_griditem,ads);
            adsGridView.setAdapter(adapter);
            adsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the same final list the adapter was built from, so it maps
                    // to the tapped tile's package.
                    String pkgName=ads.get(position).getPackageName();
                    adsGridLoader.updateClickCount(pkgName);
                    AdLauncher.launch(activity,pkgName);
                }
            });
        }
    }
}
