/*
 * Application subclass that holds the single Volley RequestQueue and ImageLoader used by the ad
 * loaders, the adapter and the activity. getInstance is set in onCreate, so it returns null until
 * the application has been created.
 */
package bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    private RequestQueue requestQueue;


    private static AppController instance;

    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Calls getRequestQueue first so the loader is built on an existing queue; its bitmap cache
     * takes BitmapLruCache's default size.
     */
    public ImageLoader getImageLoader() {
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue,
                    new BitmapLruCache());
        }
        return imageLoader;
    }

    public <T> void addToRequestQueue(com.android.volley.Request<T> req) {
        // tag every request with the class tag
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    private ImageLoader imageLoader;

}
