/*
 * Holds one Volley RequestQueue behind a lazily created singleton. Requests go in through add,
 * which gives each one a tag and a retry policy before queuing it. The Context passed to the first
 * getInstance call is the one kept; later calls ignore their argument.
 */
package com.obralix.musicforsoundcloud.network2;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public final class RequestManager {
    private static final String TAG = RequestManager.class.getSimpleName();
    private static final Integer TIMEOUT_MS = 2500;
    private static final Integer MAX_RETRIES = 1;

    private static RequestManager instance;
    private RequestQueue requestQueue;
    private Context context;

    private RequestManager(Context context) {
        this.context = context;
        requestQueue = getRequestQueue();
    }

    public static RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    private <T> void addRequest(Request<T> request, String tag) {
        // A null or empty tag falls back to the class's simple name, and add always passes null,
        // so every request gets that tag.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // Each request waits 2500 ms and is retried once, with the retry's timeout grown by
        // Volley's default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public <T> void add(Request<T> req) {
        addRequest(req, null);
    }

    // Clears the request queue's cache.
    public void cancelAll() {
        // Requests already queued or in flight keep running.
        requestQueue.getCache().clear();
    }
}
