package com.elderex.indoorlocation.implementation.fetch;

import android.content.Context;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.network.ApiClient;
import com.elderex.indoorlocation.implementation.network.LocationQuery;
import com.elderex.indoorlocation.implementation.network.ResponseCallback;
import com.elderex.indoorlocation.implementation.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Loads an application descriptor from the server or from assets, caches it in the
 * "elderex_indoor_location" folder and starts the per-map downloads. Progress is reported through
 * ApplicationFetchListener.
 */
public class ApplicationFetcher {

	/**
	 * The manager's base address; the system property "elderex.manager.url" points it elsewhere,
	 * such as at a server on this machine.
	 */
	private static String baseUrl = "https://manager.example";
	/**
	 * Shared by every caller and read each time buildInitPath runs, so a change applies to the
	 * next fetch.
	 */
	public static boolean onlyRectified = true;

	public static String getBaseUrl() {
		return System.getProperty("elderex.manager.url", baseUrl);
	}

	/**
	 * A parse failure is printed and reported through listener.error.
	 */
	private static void handleApplicationJson(Context context, JSONObject json,
			ApplicationFetchListener listener, boolean fetchMaps) {
		
			
		try {
			cacheApplication(context, LoganSquare.parse(json.toString(),Application.class), listener, fetchMaps);
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.error("Application parsing error: " + e.getMessage());
			}
		}
	}

	/**
	 * Fetch indoor-related resources (maps, ibeacon look-up tables) available in the given namespace.
	 * This fetch will create a thread to do the download job and store files to the application files folder.
	 * Applications can register a ApplicationFetchListener in order to handle the process progress and
	 * be notified when the fetch has ended or encountered an error.
	 * When the fetch has ended successfully, the resources are on the application files folder and
	 * are ready to be loaded.
	 * An Internet connection is needed in order to fetch the files.
	 * @param context the application context
	 * @param namespace the namespace to fetch
	 * @param fetchMaps True to also fetch corresponding map overlays. False to fetch only maps information (no bitmap overlay downloading).
	 * @param listener Callback listener to monitor the fetch progress
	 */
	public static void fetchApplication(final Context context, final String namespace, final boolean fetchMaps, final ApplicationFetchListener listener) {
		// Returns at once; the request and every later callback run on other threads.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The namespace travels on the query itself, not in the path.
				LocationQuery request = new LocationQuery(
						getBaseUrl() + buildInitPath(),
						new ApplicationFetchHandler(context, fetchMaps, listener)).setNamespace(namespace);
				new ApiClient(context).sendRequest(request);
			}
		}, "Application fetching thread").start();
	}

	/**
	 * Sums the maps over all venues; two venues with 3 and 1 maps give 4. Both the venue list and
	 * each venue's map list must be non-null.
	 */
	private static int countMaps(Application application) {
		int n = 0;
		for (Venue v : application.u_venues) {
			n += v.u_maps.size();
		}
		return n;
	}

	/**
	 * For namespace "abc" this gives "application-abc.json". The write, the read-back in
	 * MapFetcher and the delete all use this name, so they must keep matching.
	 */
	public static String applicationFileName(String namespace) {
		return "application-" + namespace + ".json";
	}

	/**
	 * With onlyRectified true this yields
	 * "/u_applications/init_indoor_location.json?only_rectified=true&"; otherwise the path ends in
	 * a bare "?".
	 */
	public static String buildInitPath(){
		if(onlyRectified){
			return "/u_applications/init_indoor_location.json?only_rectified="+onlyRectified+"&";
		}else{
			return "/u_applications/init_indoor_location.json?";
		}
	}

	/**
	 * Callback for the init request. It hands the JSON to cacheApplication.
	 */
	public static class ApplicationFetchHandler implements ResponseCallback {
		private ApplicationFetchListener listener;
		private Context context;
		private boolean fetchMaps;

		public ApplicationFetchHandler(Context context, boolean fetchMaps,
				ApplicationFetchListener listener) {
			this.listener = listener;
			this.context = context;
			this.fetchMaps = fetchMaps;
		}

		@Override
		public void onSuccess(final JSONObject json) throws Exception {
			// Parsing and file writing run on a fresh thread, not on the thread that delivered the
			// response.
			new Thread(new Runnable() {
				@Override
				public void run() {
					handleApplicationJson(context, json, listener, fetchMaps);
				}
			}).start();
		}

		@Override
		public void onError(Exception exception, String url) {
			String message = "Application fetching error. Cannot fetch url: "
					+ url;
			Log.e("ApplicationFetcher", message, exception);
			// The listener may be null; the error is then only logged.
			if (listener != null) {
				listener.error(message);
			}
		}

		/**
		 * Per-map progress callback. isActive lets queued map work stop after an earlier failure.
		 */
		public interface FetchCallback {
			void onLoaded(String uuid);

			void onFailed(String uuid, String message);

			boolean isActive();
		}
	}

	/**
	 * Cache application configuration and maps files, and optionally the overlay files (1 for each corresponding map)
	 * 
	 * @param context The context
	 * @param application Application resource
	 * @param listener Callback listener to monitor the progress
	 * @param fetchMaps If true, will fetch Bitmap(s) corresponding to maps; if false only maps configuration will be fetched.
	 */
	public static void cacheApplication(Context context,
			Application application, final ApplicationFetchListener listener, boolean fetchMaps) {
		// With a null listener nothing happens: no file is written and no maps are fetched.
		if (listener != null) {
			// save the application json to a file
			FileUtils.writeString(context, application.toString(),
					applicationFileName(application.namespace_uid),
					"elderex_indoor_location");
			// The count is reported before any onMapLoaded, so the listener can track progress.
			listener.onMapCount(countMaps(application));
			listener.onApplicationLoaded(application);
			// The descriptor file must already be written here, because fetchAndSaveMaps reads it
			// back from storage by namespace.
			MapFetcher.fetchAndSaveMaps(context, application.namespace_uid, fetchMaps,
					new ApplicationFetchHandler.FetchCallback() {
						// The first failure turns this off and later onLoaded calls are dropped.
						// Every onFailed still reaches listener.error, so error can be called more
						// than once.
						private boolean active = true;

						@Override
						public boolean isActive() {
							return active;
						}

						@Override
						public void onLoaded(String uuid) {
							if (active) {
								listener.onMapLoaded(uuid);
							}
						}

						@Override
						public void onFailed(String uuid, String message) {
							active = false;
							listener.error(message);
						}
					});
		}
	}

	/**
	 * Deletes all cached files for a given application (applications json descriptor file, maps json descriptor files and overlay bitmaps) 
	 * 
	 * @param context The context
	 * @param application The Application object reference
	 */
	public static void clearApplicationCache(Context context,
			Application application) {
		// A null application is ignored, and null venues or maps are skipped. Each map's json,
		// overlay and beacons files are deleted before the descriptor itself.
		if (application != null) {
			for (Venue venue : application.u_venues) {
				if (venue != null) {
					for (Map map : venue.u_maps) {
						if (map != null) {
							FileUtils.deleteFile(context,
									MapFetcher.mapFileName(map.uuid),
									"elderex_indoor_location");
							FileUtils.deleteFile(context,
									MapFetcher.overlayFileName(map.uuid),
									"elderex_indoor_location");
							FileUtils.deleteFile(context,
									MapFetcher.beaconsFileName(map.uuid),
									"elderex_indoor_location");
						}
					}
				}
			}
			FileUtils.deleteFile(context,
					applicationFileName(application.namespace_uid),
					"elderex_indoor_location");
		}
	}

    /**
     * Fetch applications resources in the given assets directory and namespace.
     * This fetch will create a thread to do the job and store files to the application files folder.
     * Applications can register a ApplicationFetchListener in order to handle the process progress and
     * be notified when the fetch has ended or encountered an error.
     * When the fetch has ended successfully, the resources are on the application files folder and are ready to be loaded.
     * @param context The context
     * @param assetsDirectory The assets directory to fetch from
     * @param namespace The Application namespace
     * @param fetchMaps If true, will fetch Bitmap(s) corresponding to maps; if false only maps configuration will be fetched.
     * @param listener Callback listener to monitor the progress
     */
    public static void fetchApplicationFromAssets(final Context context, final String assetsDirectory, final String namespace,
												  final boolean fetchMaps, final ApplicationFetchListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
				InputStream is = FileUtils.openAsset(context, applicationFileName(namespace), assetsDirectory);

				Application app = LoganSquare.parse(is, Application.class);
				// A null parse result is reported through listener.error. Here the listener must
				// be non-null.
				if(app == null){
					String errorMessage = "Application object is null. Application data files that should be in the assets folder are corrupted or missing.";
					Log.e("ApplicationFetcher", errorMessage);
					listener.error(errorMessage);
					return;
				}
				// save the application json to a file
				FileUtils.writeString(context, app.toString(),
						applicationFileName(app.namespace_uid),
						"elderex_indoor_location");
				// The descriptor is already saved under app.namespace_uid, which the asset step
				// reads back. The asset itself was found by the namespace argument.
				listener.onMapCount(countMaps(app));
				listener.onApplicationLoaded(app);
				MapFetcher.fetchAndSaveMapsFromAssets(context, assetsDirectory, app.namespace_uid, fetchMaps, new ApplicationFetchHandler.FetchCallback() {
					private boolean active = true;

					@Override
					public boolean isActive() {
						return active;
					}

					@Override
					public void onLoaded(String uuid) {
						if (active) {
							listener.onMapLoaded(uuid);
						}
					}

					@Override
					public void onFailed(String uuid, String message) {
						active = false;
						listener.error(message);
					}
				});
				} catch (IOException e) {
					// An asset open or parse failure is printed and reported through listener.error.
					e.printStackTrace();
					listener.error("Application data files in the assets folder cannot be read: " + e.getMessage());
				}
			}
		}, "Application fetching thread").start();
    }
}
