/*
 * Coordinates indoor positioning by handing most settings to a PositionEngine and managing the
 * start, stop and restart lifecycle around it. start() polls the SDK's readiness every 5 seconds
 * on a Handler, then activateMonitoring() reloads the map and begins scanning, reporting through
 * the stored ElderexStartCallback. loadMaps() fills the shared maps list on a background thread
 * and raises allMapsReady when done, while buildLookUpTable() groups beacon entries by map UUID
 * for findEntry() to search. When content for the map in use changes, onMapsUpdated() stops the
 * manager, waits on a helper thread until it has stopped, then starts it again with the same
 * callback.
 */
package com.elderex.indoorlocation.implementation;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elderex.indoorlocation.Configuration;
import com.elderex.indoorlocation.ModeAttractorConfiguration;
import com.elderex.indoorlocation.ModeBleCorrectiveConfiguration;
import com.elderex.indoorlocation.ModeStableConfiguration;
import com.elderex.indoorlocation.ElderexCompassListener;
import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.ElderexMotionMonitorListener;
import com.elderex.indoorlocation.ElderexParticleFilterListener;
import com.elderex.indoorlocation.ElderexPositionUpdate;
import com.elderex.indoorlocation.ElderexRangedBeaconsNotifier;
import com.elderex.indoorlocation.ElderexStartCallback;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.map.ElderexMap;
import com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService;
import com.elderex.indoorlocation.implementation.loader.MapLoader;
import com.elderex.indoorlocation.implementation.util.LooperThread;
import com.elderex.indoorlocation.logger.Logger;
import com.elderex.iot.ConnectionListener;
import com.elderex.uwb.twr.model.Device;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altbeacon.beacon.BeaconManager;

public class ElderexIndoorLocationManager implements com.elderex.indoorlocation.ElderexIndoorLocationManager {

    private Context context;
    private PositionEngine engine;
    /**
     * Volatile because loadMaps() replaces it from a worker thread while callers read it from
     * other threads; null until a load begins or after reset().
     */
    private volatile CopyOnWriteArrayList<ElderexMap> maps;
    /**
     * Keyed by map UUID; stays null until buildLookUpTable() first runs, which countEntries()
     * reports as -1.
     */
    private ConcurrentHashMap<String, List<BeaconLookUpTableEntry>> lookUpTable;
    private ElderexStartCallback startCallback;
    /**
     * started is true only after scanning has begun; starting is true from readiness until
     * startScanning() returns; restarting marks a stop/start cycle caused by a content update.
     */
    private boolean started = false;
    private boolean starting = false;
    private boolean restarting = false;
    private Handler handler;
    private boolean useRectifiedMaps = true;
    /**
     * Written by the loader thread and read by start(), so start() can fire onAllMapsReady at once
     * for a caller that arrives after loading has finished.
     */
    private volatile boolean allMapsReady = false;

    ElderexIndoorLocationDelegate indoorLocationDelegate = null;

    public ElderexIndoorLocationManager(Context context) {
        this.context = context;
        // Starts in the stable mode, the same configuration that setModeOfOperation(0) selects.
        engine = new PositionEngine(this, new ModeStableConfiguration());
    }

    @Override
    public void setLogger(Logger logger) {
        engine.setPositionLogger(logger);
    }

    /**
     * Scans every map's entries and returns the first one whose rectified flag equals
     * useRectifiedMaps and whose identifiers match; null if the table is unbuilt or nothing
     * matches. For major 5 and minor 7, an entry with major 5 and minor 3 matches in major-only
     * mode but not in full mode.
     */
    BeaconLookUpTableEntry findEntry(int major, int minor) {
        if (lookUpTable != null) {
            for (String mapUuid : lookUpTable.keySet()) {
                List<BeaconLookUpTableEntry> entries = lookUpTable.get(mapUuid);
                if (entries != null) {
                    for (BeaconLookUpTableEntry entry : entries) {
                        if (ElderexIndoorLocationSDK.isMajorOnlyMatching()) {
                            if (entry.major == major && entry.isRectified == useRectifiedMaps) {
                                return entry;
                            }
                        } else {
                            if (entry.major == major && entry.minor == minor && entry.isRectified == useRectifiedMaps) {
                                return entry;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return The map that is currently being used by the position engine, or null if there is none.
     */
    @Override
    public com.elderex.indoorlocation.ElderexMap getMap() {
        return engine != null ? engine.getMap() : null;
    }

    /**
     * This implementation sets the map in the position engine.
     *
     * @see com.elderex.indoorlocation.ElderexIndoorLocationManager#setMap(String)
     */
    @Override
    public void setMap(String mapUuid) {
        engine.setPreferredMapUuid(mapUuid);
    }

    @Override
    public ElderexPositionUpdate getLastPositionUpdate() {
        return engine.getLastUpdate();
    }

    @Override
    public List<com.elderex.indoorlocation.ElderexMap> getMaps() {
        // Returns a copy, so callers can hold or change the list without touching the manager's
        // list; before any load it is an empty list rather than null.
        return (maps != null) ? new ArrayList<com.elderex.indoorlocation.ElderexMap>(maps) : new ArrayList<com.elderex.indoorlocation.ElderexMap>(0);
    }

    @Override
    public void start(ElderexStartCallback callback) {
        // The callback is replaced on every call, even when the manager is already started or
        // starting, so later events go to the newest caller.
        this.startCallback = callback;
        if (!started && !starting) {
            if (handler == null) {
                // The handler is tied to the Looper of the thread that first calls start(), and
                // every later readiness poll runs on that thread, including polls posted from a
                // restart.
                handler = new Handler(Looper.myLooper());
            } else {
                // Removing any pending poll first keeps a second call from leaving two pollers
                // running.
                handler.removeCallbacks(readinessChecker);
            }
            handler.post(readinessChecker);
            Intent intent = new Intent(context, ElderexIndoorLocationService.class);
            intent.setAction(ElderexIndoorLocationService.ACTION_POST_LOGS);
            try {
                // startService can throw IllegalStateException when the app is not allowed to
                // start a service, for example from the background on newer Android versions; the
                // failure is printed and the start goes on.
                context.startService(intent);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // Covers callers that arrive after loading has finished; if loading is still running, the
        // loader thread delivers onAllMapsReady instead.
        if (maps != null && !maps.isEmpty() && allMapsReady) {
            startCallback.onAllMapsReady();
        }
    }

    // Polls every 5 seconds until the SDK is ready, then activates monitoring
    private Runnable readinessChecker = new Runnable() {
        @Override
        public void run() {
            // Sets starting before activation. If engine.startScanning() returns false, starting is
            // cleared again, so a later start() polls again.
            if (ElderexIndoorLocationSDK.getInstance(context).isReady()) {
                starting = true;
                if (engine != null) {
                    engine.reloadMap();
                }
                activateMonitoring();
            } else {
                // Re-posts itself with a 5000 ms delay, so polling goes on until the SDK is ready
                // or stop() removes it.
                handler.postDelayed(this, 5000);
            }
        }
    };

    /**
     * On success it marks the manager started and picks the callback from the restarting flag:
     * onSuccess for a normal start, onRestartedAfterContentAutoUpdated after a content update,
     * after which restarting is cleared.
     */
    private void activateMonitoring() {
        engine.reloadMap();
        if (engine.startScanning()) {
            started = true;
            starting = false;
            if (!restarting) {
                Log.i("ElderexILManager", "Indoor Location beacon monitoring activated.");
                if (startCallback != null) {
                    startCallback.onSuccess();
                }
            } else {
                restarting = false;
                if (startCallback != null) {
                    startCallback.onRestartedAfterContentAutoUpdated();
                }
            }
        } else {
            starting = false;
        }
    }

    /**
     * @see com.elderex.indoorlocation.ElderexIndoorLocationManager#stop()
     */
    @Override
    public void stop() {
        if (handler != null) {
            // Cancels a pending readiness poll, so stop() also ends a start that is still waiting
            // for the SDK.
            handler.removeCallbacks(readinessChecker);
        }
        // Scanning is only stopped when it was actually started; the shutdown log is left out
        // during a content-driven restart.
        if (started) {
            engine.stopScanning();
            started = false;
            if (!restarting) {
                Log.i("ElderexILManager", "Indoor Location shut down.");
            }
        }
    }

    @Override
    public void bind() {
        if (engine != null) {
            engine.bindScanner();
        }
    }

    @Override
    public void unbind() {
        if (engine != null) {
            engine.unbindScanner();
        }
    }

    @Override
    public void setAccuracyThreshold(int newAccuracyThreshold) {
        engine.setMinAcceptableAccuracy(newAccuracyThreshold);
    }

    @Override
    public void setRssiThreshold(int newRssiThreshold) {
        engine.setMinAcceptableRssi(newRssiThreshold);
    }

    @Override
    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        BeaconManager.getInstanceForApplication(context).setBackgroundBetweenScanPeriod(backgroundBetweenScanPeriod);
    }

    @Override
    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        BeaconManager.getInstanceForApplication(context).setBackgroundScanPeriod(backgroundScanPeriod);
    }

    @Override
    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        BeaconManager.getInstanceForApplication(context).setForegroundBetweenScanPeriod(foregroundBetweenScanPeriod);
    }

    @Override
    public void setForegroundScanPeriod(long foregroundScanPeriod) {
        BeaconManager.getInstanceForApplication(context).setForegroundScanPeriod(foregroundScanPeriod);
    }

    @Override
    public void setAttractorChecks(int numberOfChecksPerSecond) {
        engine.setVerifyThreshold(numberOfChecksPerSecond);
    }

    @Override
    public void setAttractorRssiDifferenceThreshold(int threshold) {
        engine.setAttractorRssiMargin(threshold);
    }

    @Override
    public void setBackgroundOperationEnabled(boolean enabled, Notification notification) {
        engine.setForegroundServiceEnabled(enabled);
        engine.setNotification(notification);
    }

    @Override
    public void setModeOfOperation(int mode) {
        Configuration newConfig = null;
        // Mode 0 is stable, 1 is BLE corrective and 2 is attractor; any other value leaves the
        // current configuration unchanged.
        if (mode == 0) {
            newConfig = new ModeStableConfiguration();

        } else if (mode == 1) {
            newConfig = new ModeBleCorrectiveConfiguration();

        } else if (mode == 2) {
            newConfig = new ModeAttractorConfiguration();
        }

        if (newConfig != null) {
            engine.setConfiguration(newConfig);
        }
    }

    @Override
    public void setParticleFilteringEnabled(boolean enabled) {
        if (engine != null) {
            engine.setParticleFilterEnabled(enabled);
        }
    }

    @Override
    public void setPedestrianDeadReckoningEnabled(boolean enabled) {
        if (engine != null) {
            engine.setDeadReckoningEnabled(enabled);
        }
    }

    @Override
    public void setLoggingPositionsForAnalyticsEnabled(boolean enabled) {
        engine.setLoggingEnabled(enabled);
    }

    @Override
    public void setParticleFilterListener(ElderexParticleFilterListener listener) {
        if (engine != null) {
            engine.setParticleFilterListener(listener);
        }
    }

    @Override
    public void setMotionListener(ElderexMotionMonitorListener listener) {
        if (engine != null) {
            engine.setMotionListener(listener);
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isMoving() {
        return engine != null && engine.isMoving();
    }

    @Override
    public void setTransitionZonesFloorSwitchingEnabled(boolean enabled) {
        if (engine != null) {
            engine.setTransitionZonesFloorSwitchingEnabled(enabled);
        }
    }

    @Override
    public void setCompassListener(ElderexCompassListener listener) {
        if (engine != null) {
            engine.setCompassListener(listener);
        }
    }

    @Override
    public void setIndoorLocationDelegate(ElderexIndoorLocationDelegate indoorLocationDelegate) {
        this.indoorLocationDelegate = indoorLocationDelegate;
    }

    @Override
    public void connectUwbTag(Device device, ConnectionListener listener) {
        engine.connectUwb(device, listener);
    }

    @Override
    public void disconnectTag() {
        engine.disconnectUwb();
    }

    @Override
    public boolean removeRangedBeaconsNotifier(ElderexRangedBeaconsNotifier rangedBeaconsNotifier) {
        return engine.removeRangedNotifier(rangedBeaconsNotifier);
    }

    @Override
    public boolean isUwbTagConnected() {
        return engine.isUwbConnected();
    }

    @Override
    public com.elderex.indoorlocation.ElderexMap getMapWithUuid(String uuid) {
        if (maps == null) {
            return null;
        }
        // Linear search by UUID; a null uuid matches nothing, so the result is null.
        for (ElderexMap map : maps) {
            if (map.getUuid().equals(uuid)) {
                return map;
            }
        }
        return null;
    }

    @Override
    public void setRangedBeaconsNotifier(ElderexRangedBeaconsNotifier rangedBeaconsNotifier) {
        engine.addRangedNotifier(rangedBeaconsNotifier);
    }

    @Override
    public void disableForegroundServiceScanning() {
        engine.stopForegroundScanner();
    }

    protected boolean getPreference(String key) {
        // Keys are prefixed with "ElderexIndoorLocationManager" so they stay separate from other
        // preferences in the same store.
        return ElderexIndoorLocationSDK.getPreferences().getBooleanOrFalse("ElderexIndoorLocationManager" + key);
    }

    protected void setPreference(String key, boolean value) {
        // Uses the same prefix as getPreference(), so a value written here is read back under the
        // same key.
        ElderexIndoorLocationSDK.getPreferences().putBooleanPreference("ElderexIndoorLocationManager" + key, value);
    }

    /**
     * Returns -1 when the table has not been built, and 0 for a map with no entries.
     */
    protected int countEntries(String mapUuid) {
        // getOrDefault with an empty list turns an unknown map into 0 rather than a null list.
        return lookUpTable != null ? lookUpTable.getOrDefault(mapUuid, new ArrayList<>()).size() : -1;
    }

    protected Context getContext() {
        return context;
    }

    protected void setUserProfile(String gender, double height) {
        if (engine != null) {
            engine.setUserProfile(gender, height);
        }
    }

    /**
     * Acts only when the manager is started and the map in use is among the changed UUIDs; other
     * updates are ignored.
     */
    protected void onMapsUpdated(List<String> changedMapsUuids) {
        if (started && engine.getMap() != null && changedMapsUuids.contains(engine.getMap().getUuid())) {
            // Must be set before stop() so the shutdown log is skipped and activateMonitoring()
            // later reports a restart instead of onSuccess.
            restarting = true;
            stop();
            final LooperThread stopper = new LooperThread("waitManagerStopper");
            stopper.start();
            stopper.createHandler();
            // Checks started every 1000 ms on the helper thread; once it is false, the map is
            // reloaded and start() is called with the saved callback, and the thread ends with
            // quitSafely().
            stopper.post(new Runnable() {
                @Override
                public void run() {
                    if (started) {
                        // Wait for manager to stop.
                        stopper.postDelayed(this, 1000);
                    } else {
                        // Manager stop confirmed
                        if (engine != null) {
                            engine.reloadMap();
                        }
                        // The handler already exists from the first start(), so start() posts the
                        // readiness poll to the original thread rather than to this helper thread.
                        start(startCallback);
                        stopper.quitSafely();

                    }
                }
            });
        }
    }

    public void buildLookUpTable() {
        // The entries are loaded before the table is cleared, so the table is empty only while it
        // is refilled.
        List<BeaconLookUpTableEntry> entries = MapLoader.loadBeaconLookUpTable(context);
        if (lookUpTable != null) {
            // The same map instance is cleared and reused rather than replaced.
            lookUpTable.clear();
        } else {
            lookUpTable = new ConcurrentHashMap<>();
        }
        // Groups entries by map_uuid and keeps their load order inside each group, and findEntry()
        // returns the first match in that order.
        for (BeaconLookUpTableEntry entry : entries) {
            if (lookUpTable.containsKey(entry.map_uuid)) {
                List<BeaconLookUpTableEntry> mapEntries = lookUpTable.get(entry.map_uuid);
                if (mapEntries == null) {
                    mapEntries = new ArrayList<>();
                }
                mapEntries.add(entry);
            } else {
                List<BeaconLookUpTableEntry> list = new ArrayList<>();
                list.add(entry);
                lookUpTable.put(entry.map_uuid, list);
            }
        }
    }

    public void reset() {
        if (maps != null) {
            // Nulling maps lets the next loadMaps(false) reload, since it only loads when maps is
            // null or force is set.
            maps.clear();
            maps = null;
        }
        if (lookUpTable != null) {
            // The table is cleared but kept, so after reset() countEntries() returns 0 rather than
            // -1.
            lookUpTable.clear();
        }
        engine.resetState();
        engine.reloadMap();
    }

    /**
     * Once removed, countEntries() reports 0 for that map and findEntry() no longer returns its
     * beacons.
     */
    protected void removeMapEntries(String mapUUID) {
        if (lookUpTable != null) {
            lookUpTable.remove(mapUUID);
        }
    }

    /**
     * Loads only when there are no maps yet or force is set; allMapsReady is cleared at once so
     * start() cannot report ready during the load.
     */
    void loadMaps(boolean force) {
        if (maps == null || force) {
            allMapsReady = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Application application = ElderexIndoorLocationSDK.getApplication();
                    // When no application content is present, maps is left as it was and
                    // allMapsReady stays false.
                    if (application != null) {
                        // Filled through its own reference, so a reset meanwhile cannot null it.
                        CopyOnWriteArrayList<ElderexMap> loaded = maps = new CopyOnWriteArrayList<>();
                        for (Venue venue : application.u_venues) {
                            for (Map map : venue.u_maps) {
                                ElderexMap elderexMap = MapLoader.loadMap(context, map.uuid);
                                // A map that fails to load is skipped, so the list may hold fewer
                                // maps than the venues list.
                                if (elderexMap != null) {
                                    loaded.add(elderexMap);
                                }
                            }
                        }
                        allMapsReady = true;
                        if (startCallback != null) {
                            // Runs on the loader thread, not on the thread that called start().
                            startCallback.onAllMapsReady();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the live list, which may be null or still filling, unlike getMaps() which returns a
     * copy.
     */
    List<ElderexMap> getLoadedMaps() {
        return maps;
    }

    @Override
    public void setUseRectifiedMaps(boolean rectified) {
        // Only affects later findEntry() lookups; entries whose rectified flag differs are
        // skipped.
        useRectifiedMaps = rectified;
    }

    @Override
    public void setParticleFilterSpread(double xSpreadMetres, double ySpreadMetres) {
        engine.setSpeedWeights(xSpreadMetres, ySpreadMetres);
    }

    @Override
    public InputStream getCurrentMapOverlayInputStream() {
        // Returns null when there is no engine or no current map, so the engine is asked for a
        // stream only when a map is set.
        return (engine != null && engine.getMap() != null) ? engine.openMapStream() : null;
    }

    @Override
    public void setTwrInterval(long milliseconds) {
        engine.setUwbRetryDelay(milliseconds);
    }

    @Override
    public void setTwrDistanceAvgCoefficient(int coefficient) {
        engine.setRangeSmoothing(coefficient);
    }

    @Override
    public void setCanUseGPSLocationProvider(boolean canUseGPS) {
        engine.setGpsEnabled(canUseGPS);
    }
}
