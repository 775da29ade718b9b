/*
 * Fetches type 5 ads from a server whose base URL comes from the native LoadMakSekure call, and
 * hands them to an OnAdsLoadedListener. The constructor reads that URL, takes the activity as
 * listener when it implements the interface, and calls load when ConnectionChecker.isConnected()
 * is true. load reports a download only when the shared install flag is first set, then posts to
 * getad.php. Volley passes the reply to parseAds, which fills ads, mirrors it into AdItem.ads and
 * calls notifyListener.
 */
package bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import bc.gn.app.pill.tracker.MitUtils.LoadMakSekure;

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

public class AdTypeFiveLoader {

    public interface OnAdsLoadedListener {
        void onAdsLoaded(ArrayList<AdItem> ads);
    }

    public OnAdsLoadedListener listener;

    /**
     * Grows with every parsed reply and is never cleared, so a second load appends its rows after
     * the first ones.
     */
    private ArrayList<AdItem> ads;
    /**
     * Same key and preference file as AdTypeOneLoader and TrendingAppActivity, so the install flag
     * is shared by all three within one package.
     */
    private static String installPrefKey="install_pref";
    Activity activity;
    /**
     * Stays 0 until a reply is parsed; a reply that fails before its success field is read keeps
     * the previous value.
     */
    private int successCode = 0;
    private String downloadResponse="";
    private String clickedPackage="";
    private LoadMakSekure adsLoader;
    private String serverUrl = "";

    public AdTypeFiveLoader(Activity activity){
        this.activity = activity;
        adsLoader = new LoadMakSekure(this.activity);
        serverUrl = adsLoader.MitAdsService();
        ads = new ArrayList<AdItem>();
        setListener(listener);
        // An activity implementing OnAdsLoadedListener becomes the listener here; any other caller
        // has to use setListener before the reply arrives.
        if (this.activity instanceof OnAdsLoadedListener) {
            this.listener = (OnAdsLoadedListener) this.activity;
        }
        if(ConnectionChecker.isConnected()){
            load();
        }
    }



    public void setListener(OnAdsLoadedListener listener){
        this.listener = listener;
    }

    public void load(){
        if (!checkFirstRun()) {
            updateDownloadCount();
        }
        requestAds();
    }

    /**
     * Returns the flag as it was before this call: on a fresh install the read gives false, true
     * is stored and false is returned, so load reports the download; later calls, here or in any
     * class using the same key, return true.
     */
    private boolean checkFirstRun() {
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        boolean isFirstRun = prefs.getBoolean(installPrefKey, false);
        if (!isFirstRun) {
            prefs.edit().putBoolean(installPrefKey, true).apply();
        }
        return isFirstRun;
    }

    /**
     * Passes ads on only when the last success was 1 and at least one row was added; if parsing
     * throws midway, the rows read before the failure are still passed.
     */
    private void notifyListener(){
        if((successCode == 1) && (ads.size() > 0)&&(ads != null)){
            listener.onAdsLoaded(ads);
        }
    }

    private void requestAds(){
        try {
            String URL = serverUrl+"getad.php";
            StringRequest postRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseAds(response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error is only logged, so parseAds and the listener are
                    // never reached.
                    Log.e("Error Grid Ads", "==>" + error.getMessage());
                }
            }) {
                // Volley calls this when it builds the POST body and form-encodes the map;
                // packagename names this app and adtype asks for type 5.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("packagename", activity.getPackageName());
                    params.put("adtype","5");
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
            // Anything thrown while building or queueing the request, such as a null AppController
            // instance, ends here and nothing is sent.
            e.printStackTrace();
        }
    }

    private void parseAds(String response){
        try {
            // A body that is not a JSON object throws here, before successCode changes.
            JSONObject jsonObject = new JSONObject(response);
            successCode = jsonObject.getInt("success");
            //fetching ads json objects
            if (successCode == 1) {
                // Each entry of data needs app_name, package_name and app_icon; a missing key
                // throws and stops the loop, keeping the rows added so far.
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
                    // Points AdItem.ads at this loader's list on every row, so both names refer to
                    // one list; after three rows both report size 3.
                    AdItem.setAds(ads);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyListener();
    }



    //update how many times the application has been downloaded
    private void updateDownloadCount(){
        // Sends this app's package name, gated by checkFirstRun to the first run; the reply is
        // only stored and errors are dropped.
        try{
            String URL = serverUrl+"updatedownloadcount.php";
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
            String URL = serverUrl+"updatecount.php";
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
