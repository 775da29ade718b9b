/*
 * Loads the MakSekure native library at class init; MitAdsService returns the base callers prefix
 * to endpoints.
 */
package bc.gn.app.pill.tracker.MitUtils;

import android.content.Context;

public class LoadMakSekure {

    Context context;
    static{
        System.loadLibrary("MakSekure");
    }

    public LoadMakSekure(Context context){
        this.context = context;
    }

    public native String MitAdsService();

}
