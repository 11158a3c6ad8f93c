package com.altevo.konterdigital.app;

import android.app.Application;
import android.text.TextUtils;

import c.a.a.k;
import c.a.a.l;
import c.a.a.t.j;

public class AppController extends Application {
    public static final String TAG = AppController.class.getSimpleName();
    private l requestQueue;
    private static AppController instance;

    public static synchronized AppController getInstance() {return instance;}

    public <T> void addToRequestQueue(k<T> req, String tag) {
        req.I(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().a(req);
    }

    public l getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = j.a(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
