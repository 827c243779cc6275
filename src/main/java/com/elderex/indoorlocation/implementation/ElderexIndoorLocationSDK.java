/*
 * Runs the indoor location SDK's start-up and content life cycle, keeping the namespace, the
 * "allDataFetched" flag and update times in private shared preferences. A start call either
 * rebuilds from stored content when the namespace matches and data was fetched, or loads the
 * application and its maps through ApplicationFetcher, counting maps in mapDataListener until all
 * are in. After that, refreshContent hands remote updates to a ContentUpdater, which reports back
 * through the UpdateListener methods. A connectivity receiver retries loading or updating when the
 * network returns. The loaded Application and the last built instance are static, so every caller
 * shares them.
 */
package com.elderex.indoorlocation.implementation;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.elderex.indoorlocation.ElderexResultListener;
import com.elderex.indoorlocation.ElderexUser;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.fetch.ApplicationFetchListener;
import com.elderex.indoorlocation.implementation.fetch.ApplicationFetcher;
import com.elderex.indoorlocation.implementation.fetch.MapFetcher;
import com.elderex.indoorlocation.implementation.loader.ApplicationLoader;
import com.elderex.indoorlocation.implementation.loader.MapLoader;
import com.elderex.indoorlocation.implementation.updater.ContentUpdater;
import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;
import com.elderex.indoorlocation.implementation.util.ConnectivityReceiver;
import com.elderex.indoorlocation.implementation.util.FileUtils;
import com.elderex.indoorlocation.logger.ProblematicLogBroadcastReceiver;
import com.elderex.log.LogsManager;
import com.elderex.log.LogsService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *         Implementation for Elderex Indoor Location SDK
 */
public class ElderexIndoorLocationSDK implements ContentUpdater.UpdateListener {
    /**
     * Replaced by each start call; success and error are posted to the main looper, and success
     * can also come from onUpdateFinished.
     */
    private ElderexResultListener resultListener;

    public ElderexIndoorLocationSDK(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);

        // Overwritten by every construction, so the static accessors return the most recently
        // built SDK.
        instance = this;
        this.locationManager = getOrCreateLocationManager();

        Log.i("ElderexIndoorLocationSDK", "Using Elderex Indoor Location SDK " + com.elderex.indoorlocation.ElderexIndoorLocationSDK.getVersion());

        LogsManager.start(context);
        // Position batches that the manager refused come back through this receiver to be posted again.
        context.registerReceiver(new ProblematicLogBroadcastReceiver(), new IntentFilter(LogsService.ACTION_PROBLEMATIC_LOG));
    }

    private SharedPreferences preferences;
    private Context context;
    private ConnectivityReceiver connectivityReceiver;
    private ApplicationFetchListener mapLoadListener;

    private static ElderexIndoorLocationSDK instance;

    /**
     * Static, so a new SDK instance keeps the application loaded by an earlier one until it is
     * replaced or cleared by an error.
     */
    private static Application application;
    private ElderexIndoorLocationManager locationManager;
    private boolean bound = false;
    private ElderexIndoorLocationService locationService;
    /**
     * Counts maps reported by mapDataListener in the current load; reset to 0 at the start of each
     * load and on error.
     */
    private int loadedMapCount = 0;
    private boolean cacheEnabled = false;
    /**
     * Guards against overlapping loads: set by both load methods and cleared when all maps arrive,
     * on a load error, or when a map download fails.
     */
    private boolean loading = false;
    /**
     * Set only by startWithNamespaceAndPath and passed to refreshContent once the embedded maps
     * have all loaded.
     */
    private boolean forceUpdate = false;
    private ContentUpdater mapUpdater;

    /**
     * Result of the last content update; while false, regained connectivity triggers another
     * update even within 24 hours.
     */
    private boolean mapsUpdated = false;

    /**
     * Keeps locationService and bound in step with the bound service; bound becomes true only once
     * the system calls onServiceConnected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            locationService = ((ElderexIndoorLocationService.LocalBinder) service).getService();
            bound = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
            bound = false;
        }
    };

    /**
     * The SDK's preference store: the most recently constructed SDK, through its preference
     * accessors.
     */
    static ElderexIndoorLocationSDK getPreferences() {
        return instance;
    }

    /**
     * With rotating advertisements the beacon's minor carries part of its CRC, so beacons are
     * matched by major only. The application must be loaded.
     */
    static boolean isMajorOnlyMatching() {
        return isRotatingAdvertisement();
    }

    /**
     * Ready to position once the application and all of its maps are loaded.
     */
    boolean isReady() {
        return application != null && isAllDataFetched();
    }

    protected static ElderexIndoorLocationSDK getCurrentInstance(){
        return instance;
    }

    private void registerConnectivityReceiver() {
        // A later start replaces the receiver of an earlier one.
        if (connectivityReceiver != null) {
            try { context.unregisterReceiver(connectivityReceiver); } catch (IllegalArgumentException e) { Log.e("ElderexIndoorLocationSDK", e.getMessage()); }
        }
        connectivityReceiver = new ConnectivityReceiver(new ConnectivityReceiver.Listener() {
            @Override
            public void onConnectivityChanged(boolean isConnected) {
                // An update runs only after a first one has stored a time (0 means never) and when
                // it is older than 86,400,000 ms or the last update failed; for example, a time 25
                // hours old with data fetched leads to fetchContent(true), while missing data
                // leads to a fresh load.
                if (isConnected && isAllDataFetched() && getLongPreference("last_content_update_time") != 0 &&
                        (getLongPreference("last_content_update_time") < System.currentTimeMillis() - 24 * 60 * 60 * 1000
                                || !mapsUpdated)) {
                    fetchContent(true);
                } else if (isConnected && !isAllDataFetched()) loadOfflineMaps();
            }
        });

        context.registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Reads the stored application for the current namespace; returns false when the loader gives
     * null.
     */
    private boolean loadApplication() {
        application = ApplicationLoader.loadApplication(context, getNamespace());
        return application != null;
    }

    public static boolean isRotatingAdvertisement() {
        // Reads the protocol from the static application.
        String algorithm = getApplication().anti_hacking_protocol;
        return algorithm != null && algorithm.equals("rotating_advertisement");
    }

    /**
     * Prefers an existing UUID file, then an OpenUDID id, and only then writes and reads back a
     * new random UUID; any I/O failure becomes a RuntimeException.
     */
    String getDeviceUuid() {
        File f = new File(context.getFilesDir(), "UUID_FILE_NAME");
        try {
            if (f.exists()) return readUuidFile(f);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Initialised lazily on first use with this SDK's context.
        if (!OpenUDID.Manager.isInitialized()) OpenUDID.Manager.initialize(this.context);
        String result = OpenUDID.Manager.getId();
        if (result != null && !result.equals("")) return result;

        try {
            // Reached only when OpenUDID gives null or an empty string.
            if (!f.exists()) writeNewUuid(f);
            result = readUuidFile(f);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    public boolean isAllDataFetched() {
        return getBooleanPreference("allDataFetched", false);
    }

    public String getNamespace() {
        return getStringPreference("namespace", "");
    }

    /**
     * Unbinds first, then unregisters the connectivity receiver; an IllegalArgumentException from
     * either is logged rather than thrown.
     */
    public void release() {
        try {
            this.unbindLocationService(context);
            context.unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) { Log.e("ElderexIndoorLocationSDK", e.getMessage()); }
    }

    /**
     * Missing keys read as 0, which the connectivity check treats as "never updated".
     */
    public long getLongPreference(String key) {
        return preferences.getLong(key, 0);
    }

    public String getStringOrEmpty(String key) {
        return getStringPreference(key, "");
    }

    public com.elderex.indoorlocation.ElderexIndoorLocationManager getLocationManager(){
        return this.locationManager;
    }

    /**
     * If this instance does not have location manager instantiated yet, creates a new one
     * @return  {@link ElderexIndoorLocationManager}
     */
    public ElderexIndoorLocationManager getOrCreateLocationManager(){
        if(this.locationManager == null) this.locationManager = new ElderexIndoorLocationManager(this.context);

        return this.locationManager;
    }

    public static String getProximityUuid() {
        // Rotating advertisement applications use the secure UUID, all others the normal one.
        if (isRotatingAdvertisement()) return getApplication().secure_proximity_uuid;
        return getApplication().normal_proximity_uuid;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Loads the application and maps from the given asset path; while a load is running, further
     * calls return at once.
     */
    private void loadEmbeddedMaps(String path) {
        if (this.loading) {
            return;
        }
        this.loading = true;
        // Cleared so isReady and the connectivity check treat data as incomplete until every map
        // has loaded.
        putBooleanPreference("allDataFetched", false);

        Log.i("ElderexIndoorLocationSDK", "Loading of the embeded map files has started...");

        if (ElderexIndoorLocationSDK.application != null) {
            ApplicationFetcher.clearApplicationCache(this.context, ElderexIndoorLocationSDK.application);
        }

        this.loadedMapCount = 0;

        this.mapLoadListener = mapDataListener;
        // Progress and the final result arrive through mapDataListener.
        ApplicationFetcher.fetchApplicationFromAssets(this.context, path, getNamespace(), this.cacheEnabled, this.mapLoadListener);
    }

    public void exportData() {
        // Copies the current content to external storage under "elderex_indoor_location" when the
        // write permission is granted.
        if (this.context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Application application = this.getApplication();
            // Nothing is exported before an application has been loaded.
            if (application == null) return;
            for (Venue venue : application.u_venues) {
                if (venue != null) {
                    for (Map map : venue.u_maps) {
                        if (map != null) {
                            FileUtils.writeStringToExternal(MapLoader.loadMap(this.context, map.uuid).toString(), MapFetcher.mapFileName(map.uuid), "elderex_indoor_location");
                            if (this.cacheEnabled) {
                                // Overlay streams are exported only when caching is on.
                                FileUtils.writeStreamToExternal(MapLoader.openMapStream(this.context, map.uuid), MapFetcher.overlayFileName(map.uuid), "elderex_indoor_location");
                            }
                        }
                    }
                }
            }
            // The application file is written after all map files.
            FileUtils.writeStringToExternal(application.toString(), ApplicationFetcher.applicationFileName(this.getNamespace()), "elderex_indoor_location");
        } else {
            Log.e("ElderexIndoorLocationSDK", "Cannot export data. android.permission.WRITE_EXTERNAL_STORAGE not granted.");
        }
    }

    public boolean getBooleanOrFalse(String key) {
        return getBooleanPreference(key, false);
    }

    /**
     * Fetches the application for the stored namespace; unlike the embedded load, it also resets
     * the location manager when an old application exists.
     */
    private void loadOfflineMaps() {
        if (this.loading) {
            return;
        }
        this.loading = true;
        putBooleanPreference("allDataFetched", false);

        if (ElderexIndoorLocationSDK.application != null) {
            ApplicationFetcher.clearApplicationCache(this.context, ElderexIndoorLocationSDK.application);
            this.getOrCreateLocationManager().reset();
        }

        this.loadedMapCount = 0;

        this.mapLoadListener = mapDataListener;
        ApplicationFetcher.fetchApplication(this.context, getNamespace(), this.cacheEnabled, this.mapLoadListener);
    }

    public void putStringPreference(String key, String value) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        edit.apply();
    }

    /**
     * Same flow as startWithNamespace, except a new namespace is loaded from the asset path with
     * forceUpdate set.
     */
    public void startWithNamespaceAndPath(String namespace, String path, ElderexResultListener listener) {
        this.resultListener = listener;
        if (namespace.equalsIgnoreCase(getStringOrEmpty("namespace")) && getBooleanPreference("allDataFetched", false)) {
            refreshContent(true);
            registerConnectivityReceiver();
            // Posted to the main looper so the listener is called there even when the start call
            // came from another thread.
            new Handler(Looper.getMainLooper()).post(() -> { if (resultListener != null) resultListener.success(); });
        } else {
            putStringPreference("namespace", namespace);
            // An empty namespace is stored but nothing is loaded and the listener is not called.
            if (!namespace.equalsIgnoreCase("")) {
                forceUpdate = true;
                loadEmbeddedMaps(path);
                registerConnectivityReceiver();
            }
        }
    }

    public void putBooleanPreference(String key, boolean value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    private void unbindLocationService(Context context) {
        if (this.bound) {
            // Guarded by bound because unbinding a connection that is not bound throws
            // IllegalArgumentException.
            context.unbindService(this.serviceConnection);
            this.bound = false;
        }
    }

    @Override
    public void onMapDownloadRequested(String uuid) {
        // Called by the ContentUpdater for each map it needs; the result goes back to the same
        // updater.
        MapFetcher.fetchMapConfiguration(this.context, this.cacheEnabled, uuid, new ApplicationFetcher.ApplicationFetchHandler.FetchCallback() {
            @Override
            public void onLoaded(String uuid) {
                ElderexIndoorLocationSDK.this.mapUpdater.onMapFetched(uuid);
            }

            @Override
            public void onFailed(String uuid, String message) {
                // Clears loading so a later connectivity change or start call can load again.
                loading = false;
                mapUpdater.onMapDownloadFailed(uuid, message);
            }

            @Override
            public boolean isActive() {
                // Always active, so the fetch is never abandoned because of the caller's state.
                return true;
            }
        });
    }

    private void fetchContent(boolean forceUpdate) {
        if (this.mapUpdater == null) {
            // Created lazily on the first update, with this SDK as its listener, and reused
            // afterwards.
            this.mapUpdater = new ContentUpdater(this.context, this);
        }
        this.mapUpdater.startUpdates(forceUpdate, ElderexIndoorLocationSDK.application);
    }

    public void setFetchRectifiedMapsOnly(boolean onlyRectified) {
        // Static on ApplicationFetcher, so the setting applies to every fetch, whichever SDK
        // instance set it.
        ApplicationFetcher.onlyRectified = onlyRectified;
    }

    /**
     * When the namespace matches the stored one (case-insensitive) and data was fetched, stored
     * content is reused and success posted; otherwise the namespace is saved and a non-empty one
     * is fetched, with the result coming from mapDataListener.
     */
    public void startWithNamespace(String namespace, ElderexResultListener listener) {
        this.resultListener = listener;
        if (namespace.equalsIgnoreCase(getStringOrEmpty("namespace")) && getBooleanPreference("allDataFetched", false)) {
            refreshContent(true);
            registerConnectivityReceiver();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (resultListener != null) resultListener.success();
                }
            });
        } else {
            putStringPreference("namespace", namespace);
            if (!namespace.equalsIgnoreCase("")) {
                loadOfflineMaps();
                registerConnectivityReceiver();
            }
        }
    }

    public static ElderexIndoorLocationSDK getInstance(Context context) {
        // Returns the static instance only when the public SDK's shared instance exists for this
        // context.
        com.elderex.indoorlocation.ElderexIndoorLocationSDK sharedInstance = com.elderex.indoorlocation.ElderexIndoorLocationSDK.getSharedInstance(context);
        if (sharedInstance == null) return null;
        return ElderexIndoorLocationSDK.instance;
    }

    private static void writeNewUuid(File f) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        // Writes the 36-character UUID string in the platform's default charset.
        out.write(UUID.randomUUID().toString().getBytes());
        out.close();
    }

    private void deleteMapAssets(String mapUuid) {
        FileUtils.deleteFile(this.context, MapFetcher.mapFileName(mapUuid), "elderex_indoor_location");
        FileUtils.deleteFile(this.context, MapFetcher.overlayFileName(mapUuid), "elderex_indoor_location");
        FileUtils.deleteFile(this.context, MapFetcher.beaconsFileName(mapUuid), "elderex_indoor_location");
        // Removes the map's entries from the location manager as well as its map, overlay and
        // beacon files.
        this.getOrCreateLocationManager().removeMapEntries(mapUuid);
    }

    /**
     * Rebuilds the location manager from the stored application; if none can be loaded, falls back
     * to a full offline load.
     */
    private void refreshContent(boolean forceUpdate) {
        if (this.loadApplication()) {
            this.getOrCreateLocationManager().buildLookUpTable();

            this.getOrCreateLocationManager().loadMaps(false);
            // With no stored time the value is 0, so the difference far exceeds 2000 ms and an
            // update always runs.
            long lastUpdate = this.preferences.getLong("last_content_update_time", 0);
            // Skip the remote update when content was refreshed less than two seconds ago
            if (System.currentTimeMillis() - lastUpdate > 2000) {
                this.fetchContent(forceUpdate);
            }
        } else {
            this.loadOfflineMaps();
        }
    }

    public String getStringPreference(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void bindLocationService(Context context) {
        if (!this.bound) {
            Intent intent = new Intent(context, ElderexIndoorLocationService.class);
            // BIND_AUTO_CREATE creates the service if it is not running.
            context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    @Override
    public void onApplicationUpdated(Application app) {
        // Replaces the shared application and persists it under its namespace's file name.
        ElderexIndoorLocationSDK.application = app;
        FileUtils.writeString(this.context, app.toString(), ApplicationFetcher.applicationFileName(app.namespace_uid), "elderex_indoor_location");
    }

    @Override
    public void onMapRemoved(String mapUuid) {
        this.deleteMapAssets(mapUuid);
    }

    @Override
    public void onVenueMapsRemoved(int venueId, List<Map> maps) {
        for (Map map : maps) {
            this.deleteMapAssets(map.uuid);
        }
    }

    @Override
    public void onUpdateFinished(boolean success, List<String> updatedMapUuids, String message) {
        // Success notifies the result listener again; the location manager is rebuilt only when at
        // least one map changed, even if the update failed overall.
        this.mapsUpdated = success;
        if (success) {
            Log.i("ElderexIndoorLocationSDK", "Indoor Location maps update finished.");
            if (resultListener != null) resultListener.success();
        } else
            Log.i("ElderexIndoorLocationSDK", "Indoor Location maps update failed.");
        if (updatedMapUuids != null && updatedMapUuids.size() > 0) {
            this.getOrCreateLocationManager().buildLookUpTable();
            this.getOrCreateLocationManager().loadMaps(true);
            this.getOrCreateLocationManager().onMapsUpdated(updatedMapUuids);
        }
    }

    public void setUser(ElderexUser user) {
        String userJson;
        // A null user, or any failure while building the JSON, stores "{}"; only a successful
        // build also passes gender and height to the location manager.
        if (user == null) {
            userJson = emptyUserData();
            this.putStringPreference("user.data", userJson);
        } else {
            try {
                JSONObject userJsonObj = new JSONObject();
                // The device UUID is read or created here, so it is fixed on the first setUser
                // with a user.
                userJsonObj.put("uuid", this.getDeviceUuid());
                userJsonObj.put("ext_id", user.getId());
                userJsonObj.put("user_height", user.getHeight());
                userJsonObj.put("user_gender", user.getGender());

                Collection<String> tags = user.getTags();
                // Empty or null tags and properties are omitted from the JSON.
                if (tags != null && tags.size() > 0) {
                    JSONArray tagsArray = new JSONArray(tags);
                    userJsonObj.put("tags", tagsArray);
                }

                java.util.Map<String, String> properties = user.getProperties();
                if (properties != null && properties.size() > 0) {
                    JSONObject propsObject = new JSONObject(properties);
                    userJsonObj.put("properties", propsObject);
                }

                userJson = userJsonObj.toString();
                this.putStringPreference("user.data", userJson);
                this.getOrCreateLocationManager().setUserProfile(user.getGender(), user.getHeight());
            } catch (Exception e) {
                userJson = emptyUserData();
                this.putStringPreference("user.data", userJson);
            }
        }
    }

    /**
     * Inner user whose height is always 0.0 and gender always null; only id, tags and properties
     * come from its fields.
     */
    public class User implements ElderexUser {
        protected String userId;
        protected Collection<String> tags;
        protected java.util.Map<String, String> properties;

        @Override
        public String getId() {
            return this.userId;
        }

        @Override
        public double getHeight() {
            return 0.0;
        }

        @Override
        public String getGender() {
            return null;
        }

        @Override
        public java.util.Map<String, String> getProperties() {
            return this.properties;
        }

        @Override
        public Collection<String> getTags() {
            return this.tags;
        }
    }

    private static String readUuidFile(File f) throws IOException {
        RandomAccessFile readUuidRaf = new RandomAccessFile(f, "r");
        // Reads the whole file in one go, so its length must fit in an int.
        byte[] uuidBytes = new byte[(int) readUuidRaf.length()];
        readUuidRaf.readFully(uuidBytes);
        readUuidRaf.close();
        return new String(uuidBytes);
    }

    private static String emptyUserData(){
        return "{}";
    }

    /**
     * Tracks one load: onMapCount sets the expected number, each onMapLoaded counts one map, and
     * error resets everything and reports the message.
     */
    private ApplicationFetchListener mapDataListener = new ApplicationFetchListener() {

        // 0 until onMapCount runs, and reset to 0 on error.
        private int mapCount = 0;

        @Override
        public synchronized void onMapLoaded(String result) {
            // A map arriving before onMapCount, or after an error reset the count, is treated as
            // an error.
            if (this.mapCount != 0) {
                ElderexIndoorLocationSDK.this.loadedMapCount++;
                Log.i("ElderexIndoorLocationSDK", "Maps loaded: " + ElderexIndoorLocationSDK.this.loadedMapCount + "/" + mapCount);
                // For example, with mapCount 3 the third onMapLoaded call completes the load.
                if (ElderexIndoorLocationSDK.this.loadedMapCount == mapCount) {
                    Log.i("ElderexIndoorLocationSDK", "Indoor Location application data ready.");
                    // loading is still true here, so if refreshContent falls back to
                    // loadOfflineMaps, that call returns at once.
                    refreshContent(forceUpdate);
                    putBooleanPreference("allDataFetched", true);
                    loading = false;

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(resultListener != null) resultListener.success();
                        }
                    });
                }
            } else {
                this.error("Internal error. Indoor maps number became 0 at the time of receiving `mapDataSavedAndReady` callback.");
            }
        }

        @Override
        public void error(final String message) {
            // Drops any partly cached content so the next load starts clean.
            ApplicationFetcher.clearApplicationCache(ElderexIndoorLocationSDK.this.context, ElderexIndoorLocationSDK.application);
            ElderexIndoorLocationSDK.application = null;
            ElderexIndoorLocationSDK.this.loadedMapCount = 0;
            this.mapCount = 0;
            ElderexIndoorLocationSDK.this.loading = false;
            // Cleared so no further callbacks are routed through this listener until the next load
            // sets it again.
            ElderexIndoorLocationSDK.this.mapLoadListener = null;

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(resultListener != null) resultListener.error(message);
                }
            });
        }

        @Override
        public void onApplicationLoaded(Application application) {
            ElderexIndoorLocationSDK.application = application;
        }

        @Override
        public void onMapCount(int mapCount) {
            // Must arrive before the first onMapLoaded; a count of 0 makes every later map report
            // an error.
            this.mapCount = mapCount;
        }
    };
}
