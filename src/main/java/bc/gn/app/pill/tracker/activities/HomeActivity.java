/*
 * Main screen: a ViewPager with two tabs (the reminder list and the skipped list), a floating add
 * button that opens AddReminderActivity, a settings icon and a banner ad shown when a network is
 * present. The add button follows the selected page through grow and shrink animations, and their
 * listener applies the final visibility when each animation ends. Every onResume re-syncs the
 * background notification with the run_in_bg preference and checks the launch extras for a newer
 * version number, offering a store dialog when it finds one. The fragments list is shared by the
 * pager adapter and refreshHomeList, and the adapter keeps it pointing at the fragments actually
 * on screen.
 */
package bc.gn.app.pill.tracker.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import bc.gn.app.pill.tracker.MitUtils.AdLauncher;
import bc.gn.app.pill.tracker.R;
import bc.gn.app.pill.tracker.fragments.HomeFragment;
import bc.gn.app.pill.tracker.fragments.SkippedMedsFragment;
import bc.gn.app.pill.tracker.scheduling.NotificationHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    private SharedPreferences preferences;
    /**
     * Holds the pages in tab order, with HomeFragment at index 0 and SkippedMedsFragment at index
     * 1; its size is the page count the adapter reports.
     */
    private List<Fragment> fragments;
    private ImageButton addButton;
    private Animation growAnimation;
    private Animation shrinkAnimation;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        addButton = findViewById(R.id.add_medicine_fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, AddReminderActivity.class));
            }
        });


        adView = findViewById(R.id.adsview);
        // Same rule as the settings screen: the ad is loaded and shown only with an active or
        // connecting network.
        if (isNetworkAvailable()) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        fragments = new ArrayList<>();
        fragments.add(HomeFragment.newInstance());
        fragments.add(SkippedMedsFragment.newInstance());

        ViewPager pager = findViewById(R.id.home_pager);
        // The adapter reads the fragments list, which is why the list is filled before this line.
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.home_tab);
        // The tabs are built from the adapter's pages and titles, so this call has to follow
        // setAdapter.
        tabLayout.setupWithViewPager(pager);


        findViewById(R.id.iv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, AppSettingsActivity.class));
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Gives each tab created by setupWithViewPager a custom TextView inflated from
        // tablayout_txtview, so this loop must come after that call.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.tablayout_txtview, null);
            tabLayout.getTabAt(i).setCustomView(tv);
        }
        growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow);
        // The listener applies the visibility only when the animation ends, so the button stays
        // visible after growing and is gone after shrinking.
        growAnimation.setAnimationListener(new VisibilityAnimationListener(View.VISIBLE));

        shrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink);
        shrinkAnimation.setAnimationListener(new VisibilityAnimationListener(View.GONE));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            // The add button is shown only on the first tab
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    addButton.startAnimation(growAnimation);
                } else {
                    addButton.startAnimation(shrinkAnimation);
                }
            }
        });

        // An optional TAB_NO extra selects the starting tab. The page listener is already
        // attached, so opening on tab 1 plays the shrink animation and hides the add button.
        if (getIntent().hasExtra("TAB_NO")) {
            int tabNumber = getIntent().getIntExtra("TAB_NO", 0);
            pager.setCurrentItem(tabNumber, true);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every return to this screen, so a change made in AppSettingsActivity takes
        // effect here as well; 9351510 is the same id the settings screen cancels.
        if (preferences.getBoolean("run_in_bg", false)) {
            NotificationHelper.showServiceNotification(HomeActivity.this);
        } else {
            NotificationHelper.cancelNotification(HomeActivity.this, 9351510);
        }
        checkForUpdate();
    }

    private void checkForUpdate() {
        // Runs on every onResume, so with the same launch intent the dialog can appear again each
        // time the screen resumes.
        if (getIntent().getExtras() != null) {
            try {
                // The extras may hold only TAB_NO; then versionNo is null, parseInt throws, and
                // the catch below just logs it. A null whatsNew reaching replaceAll is caught the
                // same way. Example: versionNo "12" against an installed versionCode of 10 shows
                // the dialog, and "10" does not.
                int version = Integer.parseInt(getIntent().getExtras().getString("versionNo"));
                String txtNew = getIntent().getExtras().getString("whatsNew");
                int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                if (version > versionCode) {
                    showUpdateDialog(txtNew);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showUpdateDialog(String whatsNew) {
        // Each >> marker starts a new bullet, so "Fixes>>New tone" becomes "Fixes", a blank line,
        // then " - New tone". The dialog can't be cancelled, so it only closes through one of its
        // two buttons.
        new AlertDialog.Builder(this).setTitle("New Update Available").setMessage(whatsNew.replaceAll(">>", "\n\n - "))
                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // This screen closes after the store page opens; with no store app it stays.
                        if (AdLauncher.launch(HomeActivity.this, getPackageName())) {
                            finish();
                        }
                    }
                }).setNegativeButton("Update Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).setCancelable(false).show();
    }


    /**
     * Index 0 is the HomeFragment that the pager shows, also when it was restored after a
     * recreation (see TabPagerAdapter.instantiateItem).
     */
    public void refreshHomeList() {
        HomeFragment homeFragment = (HomeFragment) fragments.get(0);
        homeFragment.refresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * FragmentPagerAdapter keeps the fragments it created in the fragment manager, so getItem is
     * called only for a position that has no fragment held yet.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        String[] pageTitles = {"All", "Skipped"};

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        // A recreated screen gets its restored fragments back from the fragment manager instead of
        // getItem, so the list is pointed at the ones the pager really shows.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the list order, and this array has exactly one title for each of the
            // two pages.
            return pageTitles[position];
        }

    }

    private class VisibilityAnimationListener implements Animation.AnimationListener {
        int visibility;

        VisibilityAnimationListener(int visibility) {
            this.visibility = visibility;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Acts on the outer activity's addButton, so both animation listeners only ever change
            // that button.
            addButton.setVisibility(visibility);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
