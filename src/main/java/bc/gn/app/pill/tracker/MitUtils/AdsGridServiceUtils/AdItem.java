/*
 * Holds one grid ad's app name, package name and icon URL, each defaulting to an empty string,
 * plus a static ads list that the loaders repoint at their own list while parsing, so it reflects
 * the latest parse.
 */
package bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils;

import java.util.ArrayList;

public class AdItem {

    String appName="";
    String packageName="";
    String iconUrl = "";
    public static ArrayList<AdItem> ads = new ArrayList<>();

    public static void setAds(ArrayList<AdItem> adds){
        ads = adds;
    }



    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
