/*
 * Saves one fetched map configuration, then either starts its overlay download or reports the map
 * loaded. The raw server JSON is cached first. The beacon look-up table and overlay are produced
 * only when that write succeeds. The FetchCallback gets onLoaded here when no overlay is wanted,
 * or from OverlayFetchTask when one is.
 */
package com.elderex.indoorlocation.implementation.fetch;

import android.os.AsyncTask;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntriesList;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.loader.MapLoader;
import com.elderex.indoorlocation.implementation.map.ElderexMap;
import com.elderex.indoorlocation.implementation.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class MapSaveRunnable implements Runnable {
	final MapFetchHandler handler;
	final JSONObject json;

	MapSaveRunnable(MapFetchHandler handler, JSONObject json) {
		this.handler = handler;
		this.json = json;
	}

	@Override
	public void run() {

		if(FileUtils.writeJson(handler.context, json, MapFetcher.mapFileName(handler.mapUuid),
				"elderex_indoor_location")) {
			try {
				// Parsing comes after the write, so the map file stays cached even if MapLoader or
				// serialization fails; those failures are only printed, and the overlay step below
				// still runs.
				ElderexMap map = MapLoader.parseMap(json, handler.mapUuid);
				List<BeaconLookUpTableEntry> lookUpTableEntryList = new ArrayList<BeaconLookUpTableEntry>();
				for(ILBeacon beacon : map.beacons){
					lookUpTableEntryList.add(new BeaconLookUpTableEntry(beacon.getMajor(), beacon.getMinor(), handler.mapUuid, map.isRectified()));
				}
				BeaconLookUpTableEntriesList entriesList = new BeaconLookUpTableEntriesList();
				entriesList.beaconLookUpTableEntriesList = new ArrayList<>();
				entriesList.beaconLookUpTableEntriesList.addAll(lookUpTableEntryList);
				String beaconsListString = LoganSquare.serialize(entriesList);
				// Any beacons file left from an earlier fetch is deleted before the new table is
				// written.
				FileUtils.deleteFile(handler.context, MapFetcher.beaconsFileName(handler.mapUuid), "elderex_indoor_location");
				FileUtils.writeString(handler.context, beaconsListString, MapFetcher.beaconsFileName(handler.mapUuid), "elderex_indoor_location");
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// map JSON is saved, fetch overlay if needed
			if (handler.fetchOverlay) {
				// With an overlay, onLoaded is left to OverlayFetchTask, so it fires only after
				// the PNG is saved.
				new MapFetcher.OverlayFetchTask(handler.context, handler.listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, handler.mapUuid);
			} else {
				handler.listener.onLoaded(handler.mapUuid);
			}

		} else {
			String message = "java.lang.OutOfMemoryError occured on saving the map json to file.";
			handler.listener.onFailed(handler.mapUuid, message);
		}
	}
}
