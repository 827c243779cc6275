/*
 * Receives a fetched JSON object, or the exception and url of a failed fetch.
 */
package com.elderex.indoorlocation.implementation.fetch;

import org.json.JSONObject;

public interface JsonFetchListener {
    public void onFetchError(Exception e, String url);

    public void onJsonFetched(JSONObject json);
}
