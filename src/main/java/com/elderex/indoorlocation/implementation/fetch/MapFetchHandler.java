/*
 * Carries one map's uuid, overlay flag and FetchCallback from the configuration request to
 * MapSaveRunnable, and turns a request failure into onFailed for that uuid.
 */
package com.elderex.indoorlocation.implementation.fetch;

import android.content.Context;
import android.util.Log;

import com.elderex.indoorlocation.implementation.fetch.ApplicationFetcher.ApplicationFetchHandler;

import org.json.JSONObject;

final class MapFetchHandler implements JsonFetchListener {

	final ApplicationFetchHandler.FetchCallback listener;
	final Context context;
	final String mapUuid;
	final boolean fetchOverlay;

	MapFetchHandler(ApplicationFetchHandler.FetchCallback listener, Context context, String mapUuid, boolean fetchOverlay) {
		this.listener = listener;
		this.context = context;
		this.mapUuid = mapUuid;
		this.fetchOverlay = fetchOverlay;
	}

	@Override
	public void onJsonFetched(JSONObject json) {
		// Once any map has failed, ApplicationFetcher's callbacks report inactive, so later
		// responses are dropped without being saved.
		if (listener.isActive()) {
			Thread thread = new Thread(new MapSaveRunnable(this, json));
			thread.start();
		}
	}


	@Override
	public void onFetchError(Exception exception, String url) {
		String message = "Map fetching error. Cannot fetch url: " + url;
		Log.e("MapFetcher", message, exception);
		listener.onFailed(mapUuid, message);
	}
}
