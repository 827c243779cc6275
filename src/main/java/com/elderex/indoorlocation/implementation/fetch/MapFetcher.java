/*
 * Fills the cache folder with each map's configuration JSON, a beacon look-up table and optionally
 * an overlay PNG, taking them from the server or from an assets directory. The network path starts
 * one fetchMapConfiguration per map from a worker thread; the response goes through
 * MapConfigForwarder to MapFetchHandler and then to MapSaveRunnable, which may start
 * OverlayFetchTask. The assets path does the same work inline in processMapJson. Both paths report
 * per map through the shared FetchCallback. Both also read the descriptor that ApplicationFetcher
 * wrote under applicationFileName(namespace) before calling them.
 */
package com.elderex.indoorlocation.implementation.fetch;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntriesList;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.fetch.ApplicationFetcher.ApplicationFetchHandler;
import com.elderex.indoorlocation.implementation.loader.MapLoader;
import com.elderex.indoorlocation.implementation.map.ElderexMap;
import com.elderex.indoorlocation.implementation.network.ApiClient;
import com.elderex.indoorlocation.implementation.network.LocationQuery;
import com.elderex.indoorlocation.implementation.network.ResponseCallback;
import com.elderex.indoorlocation.implementation.util.FileUtils;
import com.elderex.indoorlocation.implementation.util.LooperThread;
import com.elderex.indoorlocation.implementation.util.ResourceReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads or copies map configurations, overlays and beacon tables into the
 * "elderex_indoor_location" folder. These file names are shared with
 * ApplicationFetcher.clearApplicationCache.
 */
public class MapFetcher {

	/**
	 * For uuid "m1" this gives "map-m1.json", written by MapSaveRunnable and processMapJson.
	 */
	public static String mapFileName(String uuid) {
		return "map-" + uuid + ".json";
	}

	/**
	 * For uuid "m1" this gives "overlay-m1.png", used both as the asset name read and as the
	 * cached file name written.
	 */
	public static String overlayFileName(String uuid) {
		return "overlay-" + uuid + ".png";
	}
	
	/**
	 * Returns true only when the network is reported available, MapLoader has an original url for
	 * the uuid and FileUtils.writeStream succeeds; every other outcome gives false, including a
	 * NullPointerException raised inside.
	 */
	private static boolean downloadOverlay(Context context, String mapUUID)
    {	
		try {
			ResourceReader resourceReader = new ResourceReader(context);
			if(resourceReader.isNetworkAvailable() && MapLoader.getMapOriginalUrl(mapUUID)!=null) {		
				resourceReader.connect(MapLoader.getMapOriginalUrl(mapUUID));
				final InputStream is = resourceReader.getResponse().inputStream;
				resourceReader.disconnect();
				if(FileUtils.writeStream(context, is, overlayFileName(mapUUID), "elderex_indoor_location")) {
					return true;
				}
			}
			
			return false;
		} catch (NullPointerException e) {
			return false;
		}
    }
	
	/**
	 * Downloads a single overlay on its own LooperThread and reports the result through the
	 * FetchCallback: onLoaded on success, onFailed otherwise. For ApplicationFetcher's callbacks,
	 * onFailed also marks the fetch inactive.
	 */
	static class OverlayFetchTask extends AsyncTask<String, Void, Void> {
		private Context context;
		private ApplicationFetchHandler.FetchCallback listener;
		
		public OverlayFetchTask(Context context, ApplicationFetchHandler.FetchCallback listener) {
			this.context = context;
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(final String ... mapUuids) {
			final LooperThread worker = new LooperThread("MapOverlayFetchWorker");
			
			worker.start();
			worker.createHandler();
			
			// doInBackground returns as soon as this is posted, so the AsyncTask finishing says
			// nothing about the overlay; only the listener calls carry the outcome. Only
			// mapUuids[0] is used.
			worker.post(new Runnable() {
				
				@Override
				public void run() {
					final String mapUuid = mapUuids[0];
					if(downloadOverlay(context, mapUuid)) {
						listener.onLoaded(mapUuid);
						worker.quitSafely();
					} else {
						String message = "Map overlay fetching error. URL is null or a NullPointerException has been catched.";
						Log.e("MapFetcher", message);
						listener.onFailed(mapUuid, message);
					}
				}
			});
			
			return null;
		}
	}

	/**
	 * For uuid "m1" this gives "beacons-m1.json", the serialized BeaconLookUpTableEntriesList for
	 * that map.
	 */
	public static String beaconsFileName(String mapUuid) {
		return "beacons-"+mapUuid+".json";
	}

	/**
	 * Reads the cached descriptor on a LooperThread and starts one fetchMapConfiguration per map
	 * without waiting for any of them, so each map later reports on its own through listener.
	 */
	protected static void fetchAndSaveMaps(final Context context, final String namespace,
										   final boolean fetchOverlay,
										   final ApplicationFetchHandler.FetchCallback listener){
		final LooperThread worker = new LooperThread("fetchAndSaveMaps");

		worker.start();
		worker.createHandler();

		worker.post(new Runnable() {
			@Override
			public void run() {
				Application application = null;
				try {
					// Parses the file that ApplicationFetcher.cacheApplication wrote just before
					// calling here, not an in-memory Application.
					application = LoganSquare.parse(FileUtils.openFile(context, ApplicationFetcher.applicationFileName(namespace), "elderex_indoor_location"), Application.class);
				} catch (IOException e) {
					e.printStackTrace();
					// Without the descriptor there is nothing to fetch; the failure carries the namespace.
					listener.onFailed(namespace, "Application descriptor cannot be read: " + e.getMessage());
					worker.quitSafely();
					return;
				}

				if(application.u_venues != null) {

					// Venues whose map lists are null or empty leave hasMap false, so the
					// namespace-level onFailed is sent once, after the loop.
					boolean hasMap = false;
					for (Venue venue : application.u_venues) {
						if(venue.u_maps != null){
							for (Map map : venue.u_maps) {
								// Each call starts its own thread and request, so the
								// configurations may arrive concurrently and in any order.
								fetchMapConfiguration(context, fetchOverlay, map.uuid, listener);
								hasMap = true;
							}
						}
					}
					if (!hasMap)
						listener.onFailed(namespace, "No maps available");
					// This ends only this worker; the request threads it started carry on.
					worker.quitSafely();
				}else{
					// With no venue list, the same runnable is posted again 1000 ms later and the
					// file is re-read. The worker keeps running until a pass finds venues or the
					// read fails.
					worker.postDelayed(this, 1000);
				}
			}
		});
	}

    // Maps and overlay resources are read from the given assets directory
    public static void fetchAndSaveMapsFromAssets(final Context context, final String directory,
                                                  final String namespace, final boolean fetchOverlay,
                                                  final ApplicationFetchHandler.FetchCallback listener){
        // Handles the descriptor the same way as fetchAndSaveMaps, including the 1000 ms retry.
        // Here, though, each map is processed synchronously by processMapJson on this worker, one
        // after another, and there is no check for a descriptor without maps.
        final LooperThread worker = new LooperThread("fetchAndSaveMapsFromAssetsDirectory");

        worker.start();
        worker.createHandler();

        worker.post(new Runnable() {
            @Override
            public void run() {
                Application application = null;
                try {
                    application = LoganSquare.parse(FileUtils.openFile(context, ApplicationFetcher.applicationFileName(namespace), "elderex_indoor_location"), Application.class);
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onFailed(namespace, "Application descriptor cannot be read: " + e.getMessage());
                    worker.quitSafely();
                    return;
                }

                if(application.u_venues != null) {

                    for (Venue venue : application.u_venues) {
                        if(venue.u_maps != null){
                            for (Map map : venue.u_maps) {
                                processMapJson(context, directory, fetchOverlay, map.uuid, listener);
                            }
                        }
                    }
                    // Because processMapJson runs inline, the worker quits only after the loop has
                    // gone through the maps.
                    worker.quitSafely();
                }else{
                    worker.postDelayed(this, 1000);
                }
            }
        });
    }

	/**
	 * For uuid "m1" the request goes to "floor_map_configuration/m1.json" on
	 * ApplicationFetcher.getBaseUrl.
	 */
	public static void fetchMapConfiguration(final Context context, final boolean fetchOverlay,
											 final String mapUuid,
											 final ApplicationFetchHandler.FetchCallback listener){

		// The handler keeps the uuid and the overlay flag, because the response carries only JSON
		// and still has to be saved under the right file names.
		final JsonFetchListener handler = new MapFetchHandler(listener, context, mapUuid, fetchOverlay);
		String url = ApplicationFetcher.getBaseUrl() + "/floor_map_configuration/" + mapUuid + ".json";
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				// MapConfigForwarder converts ApiClient's ResponseCallback calls into the
				// JsonFetchListener calls that MapFetchHandler implements.
				LocationQuery request = new LocationQuery(url, new MapConfigForwarder(handler));
				new ApiClient(context).sendRequest(request);
			}
		});
		thread.start();
	}

    // Reads the map json (and optionally its overlay) from the given assets directory
    private static void processMapJson(Context context, String directory, boolean fetchOverlay, String mapUuid,
                                       ApplicationFetchHandler.FetchCallback listener){
        JSONObject json = null;
        try {
            //read maps from assets
            InputStream is = FileUtils.openAsset(context, mapFileName(mapUuid), directory);
            // A missing asset or malformed JSON leaves through the catch clauses at the end,
            // before anything is written.
            json = new JSONObject(FileUtils.readString(is));

            ElderexMap map = MapLoader.parseMap(json, mapUuid);

            // The stored file is the ElderexMap's own string form read back as JSON, not the asset
            // text.
            JSONObject mapJsonObject = new JSONObject(map.toString());
            // The beacon table and overlay are produced only after the map file is written; a
            // false return from writeJson goes to onFailed instead.
            if (FileUtils.writeJson(context, mapJsonObject,
                    mapFileName(mapUuid), "elderex_indoor_location")) {

                try {
                    // One entry per beacon, holding its major, its minor, the map uuid and the
                    // map's rectified flag; a map with three beacons gives a three-entry list,
                    // which LoganSquare serializes.
                    List<BeaconLookUpTableEntry> lookUpTableEntryList = new ArrayList<BeaconLookUpTableEntry>();
                    for(ILBeacon beacon : map.beacons){
                        lookUpTableEntryList.add(new BeaconLookUpTableEntry(beacon.getMajor(), beacon.getMinor(), mapUuid, map.isRectified()));
                    }
                    BeaconLookUpTableEntriesList entriesList = new BeaconLookUpTableEntriesList();
                    entriesList.beaconLookUpTableEntriesList = new ArrayList<>();
                    entriesList.beaconLookUpTableEntriesList.addAll(lookUpTableEntryList);
                    String beaconsListString = LoganSquare.serialize(entriesList);
                    FileUtils.writeString(context, beaconsListString, beaconsFileName(mapUuid), "elderex_indoor_location");
                } catch (IOException e) {
                    // A serialization failure is only printed; the overlay copy and onLoaded below
                    // still run.
                    e.printStackTrace();
                }

                // Unlike the network path, the overlay is copied inline here, so onLoaded comes
                // after the overlay write attempt.
                if(fetchOverlay){
                    //fetch map overlays from assets
                    InputStream isAsset = FileUtils.openAsset(context, overlayFileName(mapUuid), directory);
                    FileUtils.writeStream(context, isAsset, overlayFileName(mapUuid), "elderex_indoor_location");
                }
                listener.onLoaded(mapUuid);

            } else {
                String message = "java.lang.OutOfMemoryError occured on saving the map json to file.";
                listener.onFailed(mapUuid, message);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Adapts ApiClient's ResponseCallback to JsonFetchListener: success passes the JSON on
	 * unchanged, and an error is printed before it is forwarded with its url.
	 */
	private static class MapConfigForwarder implements ResponseCallback{
		JsonFetchListener listener;

		public MapConfigForwarder(JsonFetchListener listener) {
			this.listener = listener;
		}

		@Override
		public void onSuccess(JSONObject json) throws Exception {
			listener.onJsonFetched(json);
		}

		@Override
		public void onError(Exception exception, String url) {
			exception.printStackTrace();
			listener.onFetchError(exception, url);
		}
	}

}
