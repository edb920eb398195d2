package com.zenmerel.blebrity.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue that every API call shares.
 */
public class VolleySingleton {
    private static VolleySingleton instance;

    private final Context context;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * The queue is bound to the application context. A new application in the same process (as
     * in tests) gets a new queue, and the old one is stopped.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();

        if (instance == null || instance.context != applicationContext) {
            if (instance != null) {
                instance.requestQueue.stop();
            }

            instance = new VolleySingleton(applicationContext);
        }

        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
