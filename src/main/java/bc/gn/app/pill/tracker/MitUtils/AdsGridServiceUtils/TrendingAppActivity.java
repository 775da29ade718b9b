/*
 * Runs the same first-run check and getad.php request as the loader classes, but renders the reply
 * itself instead of notifying a listener. onCreate reads the base URL from LoadMakSekure, wires
 * the views and, only when ConnectionChecker.isConnected() is true, calls loadAds; otherwise it
 * shows the no-internet layout and sends nothing. Volley delivers the reply to parseAds, which
 * fills ads and AdItem.ads and then calls showAds to attach an AdItemAdapter over that same list.
 * The back button only finishes the activity.
 */
package bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import bc.gn.app.pill.tracker.MitUtils.AdLauncher;
import bc.gn.app.pill.tracker.MitUtils.LoadMakSekure;
import bc.gn.app.pill.tracker.R;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that fetches type 4 ads and shows them in a grid. Tapping an ad reports the click and
 * hands the package to AdLauncher.launch.
 */
public class TrendingAppActivity extends AppCompatActivity {

    /**
     * Looked up in onCreate; showAds skips all grid work when it is null.
     */
    private GridView adsGrid;
    /**
     * Backs both the adapter and the click handler, so a tapped position indexes this list; it
     * starts empty in each onCreate and is only appended to.
     */
    private ArrayList<AdItem> ads;
    /**
     * Same key and preference file as AdTypeOneLoader and AdTypeFiveLoader, so the install flag
     * set by any of them holds for all.
     */
    private static String installPrefKey="install_pref";
    private Activity activity;
    /**
     * Set from each parsed reply; showAds requires it to be 1.
     */
    private int successCode = 0;
    private String downloadResponse="";
    private String clickedPackage="";
    private LoadMakSekure adsLoader;
    private String serverUrl = "";
    /**
     * Made visible together with the grid, and only when ads are shown.
     */
    LinearLayout adsTextLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trendind_app);
        activity = this;

        adsLoader = new LoadMakSekure(activity);
        serverUrl = adsLoader.MitAdsService();

        ImageView exitBtn = findViewById(R.id.btn_Adsback);
        RelativeLayout no_internet_layout = findViewById(R.id.no_internet_layout);

        adsTextLayout = findViewById(R.id.layout_adstext);

        adsGrid = findViewById(R.id.ads_gridview);
        ads = new ArrayList<AdItem>();

        // Connectivity is checked only here; nothing retries, so an offline start keeps the
        // no-internet layout until onCreate runs again.
        if(ConnectionChecker.isConnected()){
            no_internet_layout.setVisibility(View.GONE);
            loadAds();
        }else {
            no_internet_layout.setVisibility(View.VISIBLE);
        }

        //Exit button action
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



    /**
     * Reports the download before asking for ads only when checkFirstRun returns false, which
     * happens the first time the shared flag is read and never after.
     */
    private void loadAds(){
        if (!checkFirstRun()) {
            updateDownloadCount();
        }
        requestAds();
    }

    private boolean checkFirstRun() {
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
        boolean isFirstRun = prefs.getBoolean(installPrefKey, false);
        if (!isFirstRun) {
            prefs.edit().putBoolean(installPrefKey, true).apply();
        }
        return isFirstRun;
    }


    private void requestAds(){
        try {
            String URL = serverUrl + "getad.php";
            StringRequest postRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseAds(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only logged, so the grid and its text stay as the layout left
                    // them.
                    Log.e("Error Grid Ads", "==>" + error.getMessage());
                }
            }) {
                // Volley reads this when building the form body; adtype 4 is the one value that
                // differs from the loader classes.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("packagename", activity.getPackageName());
                    params.put("adtype","4");
                    return params;
                }
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };
            // volley request queue
            AppController.getInstance().addToRequestQueue(postRequest);
        } catch (Exception e) {
            // A null AppController instance or any other failure while queueing is printed, and no
            // ads are requested.
            e.printStackTrace();
        }
    }

    private void parseAds(String response){
        try {
            // A non-JSON body throws here and goes on to showAds with successCode unchanged.
            JSONObject jsonObject = new JSONObject(response);
            successCode = jsonObject.getInt("success");
            //fetching ads json objects
            if (successCode == 1) {
                // A missing data array, or a row lacking app_name, package_name or app_icon,
                // throws and ends the loop; rows already added remain and are shown.
                JSONArray data = jsonObject.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject row = data.getJSONObject(i);
                    String appName = row.getString("app_name");
                    String packageName = row.getString("package_name");
                    String iconUrl = row.getString("app_icon");
                    //adding the ad to ad array
                    AdItem ad = new AdItem();
                    ad.setAppName(appName);
                    ad.setPackageName(packageName);
                    ad.setIconUrl(iconUrl);
                    ads.add(ad);
                    AdItem.setAds(ads);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after every reply, including failed parses, so showAds makes its own checks.
        showAds();
    }

    //display the ads inside the grid
    private void showAds(){
        // Example: success 1 with an empty data array leaves the grid untouched, while success 1
        // where the third row lacks a key shows the first two.
        if((successCode == 1) && (ads.size() > 0)) {
            if (adsGrid != null) {
                adsGrid.setVisibility(View.VISIBLE);
                adsTextLayout.setVisibility(View.VISIBLE);
                // The adapter keeps this same ads list, so grid positions and list indexes line
                // up.
                AdItemAdapter adapter = new AdItemAdapter(activity, R.layout.ads_griditem, ads);
                adsGrid.setAdapter(adapter);
                adsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // position comes from the adapter over ads, so it indexes the same list
                        // the cell was drawn from.
                        String packageName = ads.get(position).getPackageName();
                        // The click report is queued before launching so it still goes out if the
                        // launch leaves this screen; the queue belongs to AppController, not to
                        // the activity.
                        updateClickCount(packageName);
                        AdLauncher.launch(activity,packageName);
                    }
                });
            }
        }
    }
    //update how many times the application has been downloaded
    private void updateDownloadCount(){
        try{
            // Sends only this app's package name; the reply goes into downloadResponse and
            // failures are dropped.
            String URL = serverUrl + "updatedownloadcount.php";
            StringRequest postRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    downloadResponse=response;
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("packagename", activity.getPackageName());
                    return params;
                }
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };
            // volley request queue
            AppController.getInstance().addToRequestQueue(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //update how many times the package has been clicked
    public void updateClickCount(final String packageName){
        // The request params read the argument, so each click reports its own package.
        clickedPackage=packageName;
        try{
            // Each tap sends one request with no retry; a lost click report is not resent.
            String URL = serverUrl + "updatecount.php";
            StringRequest postRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    downloadResponse=response;
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("frompackagename", activity.getPackageName());
                    params.put("clickedpackagename", packageName);
                    return params;
                }
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };
            // volley request queue
            AppController.getInstance().addToRequestQueue(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
