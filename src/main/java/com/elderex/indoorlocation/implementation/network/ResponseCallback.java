/*
 * onSuccess may throw; ApiClient passes whatever it throws to onError.
 */
package com.elderex.indoorlocation.implementation.network;

import org.json.JSONObject;

/**
 * The outcome of one query: the JSON answer, or the failure with the URL asked.
 */
public interface ResponseCallback {
    void onSuccess(JSONObject json) throws Exception;

    void onError(Exception exception, String url);
}
