/*
 * A Volley GET request that does not parse the body itself: it decodes the bytes to a string and
 * hands it to a RequestLogger, along with the RequestType and tag given at construction. Volley
 * first calls parseNetworkResponse, then exactly one of deliverResponse or deliverError. So each
 * request produces one logger call: success, parse failure or error response.
 */
package com.obralix.musicforsoundcloud.network2;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class JsonRequest<T> extends Request<T> {
    private final RequestLogger logger;
    private RequestType requestType;
    private String tag;
    private Map<String, String> headers = new HashMap<>();

    public JsonRequest(String url, RequestLogger logger, RequestType requestType, String tag) {
        // No error listener is passed because deliverError is overridden and sends every error to
        // the logger instead.
        super(Method.GET, url, null);
        this.logger = logger;
        this.requestType = requestType;
        this.tag = tag;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        Response res;
        try {
            // The body is decoded as UTF-8 whatever charset the response headers declare.
            String json = new String(response.data, "UTF-8");
            res = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Returned as an error, which Volley later passes to deliverError on the main thread.
            res = Response.error(new ParseError(e));
        }
        return res;
    }

    @Override
    public void deliverError(VolleyError error) {
        // A parse failure is reported as one, and only once.
        if (error instanceof ParseError) logger.logParseFailure(requestType, tag, "" + error);
        else logger.logErrorResponse(requestType, tag, error.getMessage());
    }

    @Override
    protected void deliverResponse(T response) {
        // The cast holds because parseNetworkResponse only ever builds a success whose value is a
        // String.
        logger.logSuccess(requestType, tag, (String) response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The same map is reused on every call, so these puts overwrite the two keys rather than
        // adding duplicates.
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
    }
}
