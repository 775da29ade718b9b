package bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils;

import android.app.Application;

import com.android.volley.m;
import com.android.volley.toolbox.h;
import com.android.volley.toolbox.l;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    private m requestQueue;


    private static AppController instance;

    /**
     * Returns null until this application's onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public m getRequestQueue() {
        if (requestQueue == null) {
            // Created once from the application context, so it outlives any single activity.
            requestQueue = l.a(getApplicationContext());
        }
        return requestQueue;
    }

    public h getImageLoader() {
        // Called for its side effect: the loader below reads requestQueue directly, so the queue
        // must exist first.
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader = new h(requestQueue,
                    new BitmapLruCache());
        }
        return imageLoader;
    }

    public <T> void addToRequestQueue(com.android.volley.l<T> req) {
        // tag every request with the class tag
        req.a((Object) TAG);
        getRequestQueue().a(req);
    }

    private h imageLoader;

}
