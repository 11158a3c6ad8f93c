/*
 * Application subclass that keeps a static handle to itself and a lazily built Volley queue, so
 * screens can queue requests through getInstance().addToRequestQueue.
 */
package com.altevo.konterdigital.app;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {
    public static final String TAG = AppController.class.getSimpleName();
    private RequestQueue requestQueue;
    private static AppController instance;

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized AppController getInstance() {return instance;}

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // TextUtils.isEmpty treats both null and "" as empty, and either falls back to TAG.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        // The queue is created on first use with the application context and reused afterwards.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
