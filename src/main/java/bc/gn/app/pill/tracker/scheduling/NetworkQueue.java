/*
 * Holds one Volley request queue built from the given context; cancelAll drops the queued requests
 * tagged with that same context.
 */
package bc.gn.app.pill.tracker.scheduling;

import android.content.Context;

import bc.gn.app.pill.tracker.interfaces.Marker;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Class which provides methods to manage requests via a requestQueue
 */

public class NetworkQueue {
    private Context context;
    private RequestQueue requestQueue;
    public Marker callback = null;

    public NetworkQueue(Context context)
    {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    public void cancelAll()
    {
        // Volley matches by tag, so requests tagged with any other object stay queued.
        requestQueue.cancelAll(context);
    }
}
