/*
 * Shows a non-cancelable exit dialog whose Yes button finishes the host activity, and fills a grid
 * in it with app ads fetched over HTTP. showAdsDialog builds the dialog and, when
 * ConnectionChecker reports a connection, starts the network work through checkAndLoadAds. The
 * fetch response goes to parseAds, which fills adItems and then calls showAdGrid to bind the grid.
 * All three POST requests share baseUrl, go through the AppController request queue and post the
 * app's own package name. adItems, successFlag and the view fields are shared between
 * showAdsDialog and the asynchronous Volley callbacks, so showAdsDialog has to run before any
 * response can be handled.
 */
package bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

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

public class AdsGridDialog{

    private Activity activity;
    /**
     * Holds the "success" field of the last parsed response; showAdGrid binds ads only when it
     * equals 1.
     */
    private int successFlag = 0;
    private LoadMakSekure adsLoader;
    private String updateResponse = "";
    private String clickedPackage = "";
    /**
     * Each endpoint name is appended directly to this prefix, so any separator it needs must
     * already be at its end.
     */
    private String baseUrl = "";
    /**
     * Boolean key in the preferences file named after the package; isFirstRun writes it as true
     * the first time it finds it unset.
     */
    private static String installPrefKey = "install_pref";
    private ArrayList<AdItem> adItems;

    private GridView adsGridView;
    /**
     * Label that is made visible together with the grid once ads are bound.
     */
    LinearLayout layoutAdsText;

    /**
     * The service base URL is resolved once here, and every request made by this instance reuses
     * it.
     */
    public AdsGridDialog(Activity activity) {
        this.activity = activity;
        adsLoader = new LoadMakSekure(this.activity);
        baseUrl = adsLoader.MitAdsService();
    }

    public void showAdsDialog(){

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.layout_onbackdialog,null);

        ImageView btnNo = layout.findViewById(R.id.btn_no_backadsdialog);
        ImageView btnYes = layout.findViewById(R.id.btn_yes_backadsdialog);
        layoutAdsText = layout.findViewById(R.id.layout_adstext);
        adsGridView = layout.findViewById(R.id.ads_gridview);

        dialog.setContentView(layout);
        // With both flags off, back presses and outside taps do nothing, so only the two buttons
        // close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Width is forced to full screen and height to the content after the dialog has been
        // shown.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        Window window = dialog.getWindow();
        assert window != null;
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        // Reset on every show, so a second dialog does not add to the first one's ads; the
        // asynchronous response fills this list later.
        adItems = new ArrayList<>();

        // Without a connection no request is sent, and the grid and label keep the visibility the
        // layout gives them.
        if(ConnectionChecker.isConnected()){
            checkAndLoadAds();
        }

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Yes dismisses the dialog and then finishes the activity, which makes this dialog
                // an exit confirmation.
                activity.finish();
            }
        });
    }

    /**
     * The download count request is queued before the ad fetch, but the two are independent and
     * their responses can arrive in either order.
     */
    private void checkAndLoadAds(){
        if(!isFirstRun()){
            updateDownloadCount();
        }
        fetchAds();
    }

    /**
     * Returns the stored flag and stores true when it was false, so the first call in an install
     * returns false and every later call returns true. With the negation in checkAndLoadAds,
     * updateDownloadCount is therefore sent only on the first connected showing.
     */
    private boolean isFirstRun(){
        SharedPreferences sharedPreferences =
                activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        boolean isFirstRun = sharedPreferences.getBoolean(installPrefKey, false);

        if(!isFirstRun){
            sharedPreferences.edit()
                    .putBoolean(installPrefKey, true).apply();
        }
        return isFirstRun;
    }

    // Fetching list of ads
    private void fetchAds(){

        try {

            String url = baseUrl + "getad.php";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseAds(response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP error only a log line is written; showAdGrid is not
                    // called, so the grid stays as the layout left it.
                    Log.e("Error Grid Ads","==>" + error.getMessage());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to the ads service
                    Map<String, String> params = new HashMap<>();
                    params.put("packagename", activity.getPackageName());
                    params.put("adtype","3");
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    // Volley encodes the map from getParams as a form body, which matches this
                    // content type.
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };

            // The listeners above run later, when the queue delivers the response, so parseAds
            // never runs inside this method.
            AppController.getInstance().addToRequestQueue(stringRequest);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void parseAds(String response){

        try{
            JSONObject mainObject = new JSONObject(response);

            // getInt throws JSONException when "success" is missing, which jumps straight to
            // showAdGrid with successFlag unchanged.
            successFlag=mainObject.getInt("success");
            if(successFlag==1){

                JSONArray jsonArray = mainObject.getJSONArray("data");
                // Items are appended as they parse: if the third entry lacks "app_icon", the first
                // two stay in adItems and are still shown when success was 1.
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject singleObject = jsonArray.getJSONObject(i);

                    String appName = singleObject.getString("app_name");
                    String packName = singleObject.getString("package_name");
                    String icon = singleObject.getString("app_icon");

                    AdItem item = new AdItem();
                    item.setAppName(appName);
                    item.setPackageName(packName);
                    item.setIconUrl(icon);

                    adItems.add(item);
                    // The growing list is handed to AdItem again after every append.
                    AdItem.setAds(adItems);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Called whether parsing succeeded or not; showAdGrid decides what to show.
        showAdGrid();
    }

    private void showAdGrid(){
        boolean hasAds;
        // For example, success 1 with an empty "data" array gives hasAds false, and nothing is
        // bound.
        if (successFlag == 1 && adItems.size() > 0) {
            hasAds = true;
        } else {
            hasAds = false;
        }

        if (hasAds && adsGridView != null) {

            adsGridView.setVisibility(View.VISIBLE);
            layoutAdsText.setVisibility(View.VISIBLE);

            AdItemAdapter itemAdapter =
                    new AdItemAdapter(activity,R.layout.ads_griditem, adItems);
            adsGridView.setAdapter(itemAdapter);

            adsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes adItems directly because the adapter was built from
                    // that same list.
                    String packName = adItems.get(position).getPackageName();
                    recordClick(packName);
                    // The click is reported before the launch; the report is queued
                    // asynchronously, so it does not hold up AdLauncher.
                    AdLauncher.launch(activity, packName);
                }
            });
        }
    }

    private void updateDownloadCount(){

        try {

            String url = baseUrl + "updatedownloadcount.php";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            updateResponse = response;
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    // Only the package name is posted here; the response text goes into
                    // updateResponse and errors are ignored.
                    params.put("packagename", activity.getPackageName());
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };

            AppController.getInstance().addToRequestQueue(stringRequest);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void recordClick(String clickedPackageName){
        // getParams reads the argument, so each click reports its own package when Volley builds
        // the request body.
        clickedPackage = clickedPackageName;

        try {

            String url = baseUrl + "updatecount.php";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            updateResponse = response;
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to the ads service
                    Map<String, String> params = new HashMap<>();
                    params.put("frompackagename", activity.getPackageName());
                    params.put("clickedpackagename", clickedPackageName);
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };

            AppController.getInstance().addToRequestQueue(stringRequest);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
