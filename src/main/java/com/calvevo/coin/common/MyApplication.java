package com.calvevo.coin.common;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application class. It holds the one Volley request queue that every screen sends through.
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    /**
     * Creates the request queue on first use; later calls keep the same queue.
     */
    public void initialize() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
    }

    public <T> void addToRequestQueue(Request<T> request) {
        initialize();
        requestQueue.add(request);
    }
}
