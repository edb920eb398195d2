/*
 * Sends JSON requests over HTTP through the shared Volley request queue and hands each outcome to
 * an ApiListener. makeAPICall picks the object or array path from isArray. Either path builds a
 * request from the given method, URL and body, sets a retry policy based on TIME_OUT, and enqueues
 * it, so the call returns at once and the result arrives later through the listener. A success
 * passes null for the JSON shape that was not requested, and a null listener drops the outcome.
 */
package com.zenmerel.blebrity;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenmerel.blebrity.network.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiService {
    // 30 seconds
    final int TIME_OUT = 30000;


    /**
     * Callback pair for one request: success gets either a JSONObject or a JSONArray, never both,
     * depending on which request path ran.
     */
    public interface ApiListener {
        void success(JSONObject object, JSONArray array);
        void failed(VolleyError error);
    }


    public ApiService(Context context) {
    }


    /**
     * Only the body that matches isArray is sent: jsonArrayBody is ignored when isArray is false,
     * and jsonBody is ignored when it is true.
     */
    public void makeAPICall(String urlString, boolean isArray, JSONObject jsonBody, JSONArray jsonArrayBody,
                            int method, Context context, final ApiListener listener ) {
        if(!isArray){
            makeApiCallJson(urlString, jsonBody, method, context, listener);
        } else {
            makeAPICallArray(urlString, jsonArrayBody, method, context, listener);
        }
    }


    public void makeApiCallJsonPatch(String urlString, JSONObject jsonBody, int method,
                                     Context context, final ApiListener listener ){

    }


    public void makeApiCallJson(String urlString, JSONObject jsonBody, int method,
                                Context context,
                                final ApiListener listener ) {

        // Takes the queue held by VolleySingleton instead of making one per call, so both request
        // paths here share one queue.
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(method, urlString, jsonBody,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null)
                            listener.success(response, null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null)
                    listener.failed(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns an empty map, so the request carries no extra headers.
                Map headers = new HashMap();

                return headers;
            }
        };

        // The first attempt waits TIME_OUT milliseconds. The library's default retry count and
        // backoff multiplier decide how many retries follow and how much each retry's timeout
        // grows.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        queue.add(jsObjRequest);
    }


    /**
     * Same flow as makeApiCallJson, except that the body and the reply are JSON arrays, so the
     * reply arrives as the second argument of success.
     */
    public void makeAPICallArray(String urlString, JSONArray jsonArrayBody, int method,
                                 Context context, final ApiListener listener ) {
        RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();


        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(method, urlString, jsonArrayBody,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        if (listener != null)
                            listener.success(null, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null)
                    listener.failed(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap();

                return headers;
            }
        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        queue.add(jsonArrayRequest);
    }

}
