// Stand-in for the Facebook SDK's Graph API request. No Graph API can be reached here: it answers
// on the main looper with a JSON object built from the request itself (its path and parameters),
// or with an error (no JSON) when nobody is signed in.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, String path, Callback callback) {
        this.token = token;
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String path, Callback callback) {
        return new GraphRequest(token, path, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(answer())));
    }

    private JSONObject answer() {
        if (token == null || token.isExpired()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject().put("path", path);
            for (String key : parameters.keySet()) {
                json.put(key, parameters.get(key));
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
