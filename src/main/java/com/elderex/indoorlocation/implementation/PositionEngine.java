/*
 * Runs indoor positioning: beacons from each scan cycle are merged into a shared beacon list on a
 * single background executor, matched to a map, and turned into a position by one of three solvers
 * (centroid with smoothing, strongest-beacon attractor, or UWB two-way ranging with
 * multilateration). Solver output goes through publishPosition, which snaps it to the map's
 * navigation graph, optionally fusing it with a step-driven particle filter, and posts the update
 * to the delegate through the handler. Platform location fixes take over when they stay accurate
 * or when beacons are weak, and detected steps advance the estimate between beacon fixes. The map,
 * the estimate, the beacon list and several counters are shared between the executor thread, the
 * handler and sensor callbacks, and map switches clear the map, so many methods catch
 * NullPointerException around map access.
 */
package com.elderex.indoorlocation.implementation;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.elderex.beacon.BufferedBeacon;
import com.elderex.beacon.BufferedScanner;
import com.elderex.beacon.BufferedScannerEventListener;
import com.elderex.beacon.UBeacon;
import com.elderex.beacon.UBeaconParser;
import com.elderex.beacon.UBeaconSecurityManager;
import com.elderex.indoorlocation.Configuration;
import com.elderex.indoorlocation.ElderexCompassListener;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexMotionMonitorListener;
import com.elderex.indoorlocation.ElderexParticleFilterListener;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.ElderexPosition;
import com.elderex.indoorlocation.ElderexPositionUpdate;
import com.elderex.indoorlocation.ElderexRangedBeaconsNotifier;
import com.elderex.indoorlocation.ElderexStep;
import com.elderex.indoorlocation.implementation.centroid.ElderexCentroidPositionCalculator;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.fetch.ApplicationFetcher;
import com.elderex.indoorlocation.implementation.fuzzy.RssiFuzzyWeighter;
import com.elderex.indoorlocation.implementation.map.ElderexMap;
import com.elderex.indoorlocation.implementation.motion.MotionMonitor;
import com.elderex.indoorlocation.implementation.particle.ParticleFilter;
import com.elderex.indoorlocation.implementation.particle.ElderexParticle;
import com.elderex.indoorlocation.implementation.loader.MapLoader;
import com.elderex.indoorlocation.implementation.scanning.BufferedBeaconScanner;
import com.elderex.indoorlocation.implementation.scanning.ForegroundBeaconScanner;
import com.elderex.indoorlocation.implementation.util.ForegroundBackgroundStateMonitor;
import com.elderex.indoorlocation.implementation.util.BeaconSorter;
import com.elderex.indoorlocation.implementation.util.GeoMath;
import com.elderex.indoorlocation.logger.BatchingPositionLogger;
import com.elderex.indoorlocation.logger.Logger;
import com.elderex.indoorlocation.logger.PositionLog;
import com.elderex.iot.ConnectionListener;
import com.elderex.location.AnchorTopology;
import com.elderex.location.Multilateration;
import com.elderex.location.Range;
import com.elderex.uwb.twr.TwrManager;
import com.elderex.uwb.twr.model.Device;
import com.elderex.uwb.twr.util.MathUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core of the indoor location runtime. It connects together the components responsible for beacon scanning,
 * map loading, position calculation with particle filtering, GPS fallback, UWB ranging and firing up the callbacks.
 */
class PositionEngine implements ElderexMotionMonitorListener, LocationTracker.LocationUpdateCallback, BufferedScannerEventListener {

    private static final String LOG_TAG = "PositionEngine";
    /**
     * Used only to format fix timestamps in the platform location log line.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");

    /**
     * Counts consecutive snapped updates whose walking path from the previous snapped point
     * exceeds the improbable-jump length; below the configured maximum the position only advances
     * one path node, and at the maximum it resets to 0 and the position jumps.
     */
    private int holdOffCounter = 0;
    private int stuckCounter = 0;  //counts position updates with no steps from motion detector. If it stucks too long then there must be error and we reset particle filter to bleposition
    /**
     * Hysteresis for switching to GPS: each accurate fix not yet used adds one, each inaccurate
     * fix takes one away, and fixes are used once it reaches 4, so with an estimate present the
     * fifth accurate fix in a row is the first one used.
     */
    private int gpsAccuracyCounter = 0;
    /**
     * Counts consecutive solver rounds whose strongest usable beacon is below -75 dBm; any
     * stronger round resets it, and above 5 it lets the solvers hand over to platform location on
     * maps switchable to outdoor.
     */
    private int noisyBeaconCount = 0;
    private float speed = 0.0f;  //current user's speed
    private boolean beaconsUnusable = false; //if there are no beacons or they are too noisy so we cannot rely on them in position calculation
    private boolean particleFilterEnabled = true;
    private boolean deadReckoningEnabled = true;
    private boolean gpsEnabled = true;
    private boolean usingGps = false;
    private boolean transitionZonesFloorSwitchingEnabled = false;
    private boolean loggingEnabled = false;
    private boolean moving = false;
    private boolean foregroundServiceEnabled = false;
    /**
     * Wall-clock millis of the last beacon or UWB fix; 0 means none yet, which several checks
     * treat as its own case (GPS accepted regardless of accuracy, last known location requested).
     */
    private long lastBeaconFixTime = 0;
    /**
     * Set when a GPS fix is forwarded; drives dropping GPS after 10 s without fixes while moving,
     * and letting beacons override GPS after 15 s.
     */
    private long lastGpsFixTime = 0;
    /**
     * Fix time of the newest accepted platform fix, used to discard cached or repeated fixes.
     */
    private long lastLocationTime = 0;

    private ElderexIndoorLocationManager locationManager;
    /**
     * Picks the map to switch to from the distance-sorted beacons; reset on every map switch.
     */
    private final BeaconMapResolver mapMatcher = new BeaconMapResolver();
    private Context context;
    private Configuration configuration;
    /**
     * Shared beacon list written on the executor thread and read elsewhere; whole-list copies and
     * clears synchronize on the list itself.
     */
    private final List<ILBeacon> beacons = new ArrayList<>();
    private ParticleFilter particleFilter;
    private ElderexParticleFilterListener particleFilterListener;
    private List<ElderexRangedBeaconsNotifier> rangedNotifiers;
    private Handler handler;
    private MotionMonitor motionDetector;
    private ElderexMotionMonitorListener motionListener;
    private ElderexCompassListener compassListener;
    private String preferredMapUuid;
    private LocationTracker gpsController;
    private Logger positionLogger;
    private BufferedScanner scanner;
    private RssiFuzzyWeighter rssiWeighter;
    /**
     * Current map; set through loadMap and nulled by resetState or clearMap, so readers on other
     * threads can see it disappear between two calls.
     */
    private ElderexMap map;
    /**
     * Last update handed to notifyDelegate, used to suppress repeated callbacks and by
     * onStepDetected to skip dead reckoning after a GPS update.
     */
    private ElderexPositionUpdate lastUpdate;
    private Multilateration multilateration;
    /**
     * Last smoothed UWB range per anchor, keyed by beacon minor; blended into the next reading for
     * that anchor and removed when the beacon is pruned.
     */
    private HashMap<Integer, Double> lastRanges = new HashMap<Integer, Double>();
    /**
     * Guards against overlapping UWB ranging rounds; true from the start of a round until its last
     * anchor result or an early exit.
     */
    private boolean uwbRanging = false;

    /**
     * Latest raw estimate in map cartesian coordinates before snapping; null until the first fix
     * and after resetState.
     */
    private ElderexPoint estimatedPoint;
    /**
     * Previous snapped point, the start of the path checked for improbable jumps; null lets the
     * next snapped point through without that check.
     */
    private ElderexPoint lastNavigablePoint;
    private BatchingPositionLogger remoteLogger;
    /**
     * Up to three most recent snapped positions, oldest first; averaged for the update's average
     * position, and its first entry is tested for a transition zone.
     */
    private ArrayList<ElderexPosition> recentPositions = new ArrayList<>();
    /**
     * Created lazily with one thread, so beacon processing, solver and UWB tasks run one at a time
     * in submission order.
     */
    private Executor executor;

    private Notification notification;
    private TwrManager twrManager;
    /**
     * Minimum RSSI lead in dBm the strongest beacon needs over the second in attractor mode;
     * reaches the attractor task through BeaconSource.getCount.
     */
    private int attractorRssiMargin = 5;
    /**
     * Consecutive attractor rounds in which the same beacon address was strongest.
     */
    private int attractedCount = 0;
    private int verifyThreshold = 2;
    private String lastStrongestAddress = null;
    /**
     * Accuracy in meters of the latest platform fix, including fixes later discarded as stale; 100
     * until a fix arrives and again after a GPS reset.
     */
    private float accuracy = 100.0f;
    /**
     * Polls every 5 s once scanning starts; when needsBeaconRescan holds it starts platform
     * location tracking and does not repost itself, so polling pauses until scheduleScanPoll runs
     * again.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (PositionEngine.this.needsBeaconRescan()) {

                PositionEngine.this.startLocationTracking();
            } else {
                PositionEngine.this.handler.postDelayed(this, 5000);
            }
        }
    };

    /**
     * Created when a UWB tag connects; each run starts one ranging round, and rounds repost it
     * through scheduleUwbRetry.
     */
    private Runnable uwbTask = null;
    private Device uwbDevice = null;

    private double speedWeight = 0.3; //modifies interparticle spread based on user's speed
    /**
     * Particle spread in meters at zero speed; see getParticleSpread.
     */
    private double baseSpread = 0.15;
    /**
     * Base delay in ms between UWB ranging rounds; scheduleUwbRetry adds 120 ms to it.
     */
    private long uwbRetryDelay = 400L;
    /**
     * Smoothing parameter for MathUtils.filterValue when blending a new UWB range with the
     * previous one for the same anchor.
     */
    private int rangeSmoothing = 7;


    /**
     * Creates the engine for the given {@link ElderexIndoorLocationManager} instance
     */
    PositionEngine(ElderexIndoorLocationManager locationManager, Configuration configuration) {
        this.locationManager = locationManager;
        this.context = locationManager.getContext();
        this.configuration = configuration;
        rssiWeighter = new RssiFuzzyWeighter();
        twrManager = new TwrManager(this.context);
        // The no-argument Handler binds to the calling thread's looper, so the engine must be
        // created on a looper thread; delegate callbacks and the poll and UWB loops run there.
        handler = new Handler();

        motionDetector = new MotionMonitor(context);

        // Restores the analytics logging flag that setLoggingEnabled persists.
        loggingEnabled = locationManager.getPreference("loggingPositionsForAnalyticsEnabled");

        new ForegroundBackgroundStateMonitor(context, new ForegroundBackgroundStateMonitor.EventListener() {
            @Override
            public void onStateChanged(int state) {
                switch (state) {
                    case ForegroundBackgroundStateMonitor.STATE_FOREGROUND:
                        Log.i(LOG_TAG, "app switched to foreground");
                        // On return to the foreground the next snapped point skips the jump check
                        // and the particle cloud is re-seeded at the last estimate;
                        // resetParticleFilter logs and gives up if the map is missing.
                        lastNavigablePoint = null;
                        resetParticleFilter(estimatedPoint);
                        break;
                    case ForegroundBackgroundStateMonitor.STATE_BACKGROUND:
                        Log.i(LOG_TAG, "app switched to background");
                        break;
                }
            }
        });
    }

    @Override
    public void didRangeBeacons(List<BufferedBeacon> rangedBeacons) {
        Log.i(LOG_TAG, "Scan cycle ended, number of detected beacons: " + rangedBeacons.size());
        List<UBeacon> beacons = new ArrayList<>();
        for (BufferedBeacon b : rangedBeacons) {
            // The cast expects UBeacon instances, which matches the UBeaconParser registered in
            // initScanner.
            beacons.add((UBeacon) b);
        }

        new BeaconProcessingTask().executeOnExecutor(getExecutor(), beacons);


    }

    /**
     * Converts the course from radians to degrees and forwards it to the compass and motion listeners.
     *
     * @param azimuth north compass bearing in radians
     */
    @Override
    public void onCourseChanged(final double azimuth) {
        // Radians to degrees, e.g. π/2 becomes 90.0.
        final float azimuthDegrees = (float) (azimuth * 180 / Math.PI);
        if (compassListener != null)
            compassListener.onAzimuthUpdated(azimuthDegrees);
        if (motionListener != null)
            motionListener.onCourseChanged(azimuthDegrees);
    }

    @Override
    public void onHoldingModeChanged(final String mode) {
        // Relayed through the handler so the listener is called on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (motionListener != null)
                    motionListener.onHoldingModeChanged(mode);
            }
        });
    }

    @Override
    public void onLocationChanged(final Location androidLocation) {

        if(androidLocation == null) return;

        //android location manager returns cached previous location. we must be sure it is not outdated
        accuracy = androidLocation.getAccuracy();
        // accuracy is updated before the staleness check, so even a discarded fix changes the
        // value later compared against the max GPS error.
        long locationTime = androidLocation.getTime();
        // A fix not newer than the last accepted one is dropped; the first fix, while
        // lastLocationTime is 0, always passes.
        if (locationTime - this.lastLocationTime <= 0 && this.lastLocationTime != 0) {
            return;
        }

        this.lastLocationTime = androidLocation.getTime();

        Log.d(LOG_TAG, "Got location from " + androidLocation.getProvider() + " provider. Accuracy: " + accuracy + " meters. Location fix timestamp: " + dateFormat.format(new Date(androidLocation.getTime())));

        // A fix is considered when its accuracy beats the configured maximum error, or at any
        // accuracy while no beacon fix has happened yet.
        if (androidLocation.getAccuracy() < configuration.getMaxGpsError() || this.lastBeaconFixTime == 0) {
            //multiple conditions added to prevent GPS from "flickering" - alternate between non- and accurate values


            if ((gpsAccuracyCounter >= 4 || estimatedPoint == null)) {  //never swap to using GPS while there is no current location estimated to prevent possible gaps in location

                // With no estimate the counter is set to 4, so following considered fixes keep
                // being used without rebuilding the hysteresis.
                if (estimatedPoint == null) {
                    gpsAccuracyCounter = 4;
                }

                // Java precedence groups this as (!usingGps && a beacon fix was seen) ||
                // (!usingGps && accurate fix); it only sets the flag and logs.
                if (!usingGps && this.lastBeaconFixTime != 0 || (!usingGps && androidLocation.getAccuracy() < configuration.getMaxGpsError())) {
                    usingGps = true;
                    Log.i(LOG_TAG, "GPS accuracy is: " + accuracy + ". Switched to using GPS as positioning origin");
                }

                ElderexCoordinates2D newCoordinates = new ElderexCoordinates2D(androidLocation.getLatitude(), androidLocation.getLongitude(), false);

                //pass the Android Location API position to the particle filter
                if (map != null && map.isRectified()) {

                    // On a rectified map the fix is converted to map coordinates and fused by the
                    // particle filter, which also applies any pending steps.
                    ElderexPoint newPoint = map.getCartesianCoordinates(newCoordinates.toRadians());

                    estimatedPoint = filterParticles(newPoint);
                    // Distance between the filtered estimate and the raw fix; e.g. a gap of 30
                    // against a configured limit of 20 re-seeds the filter at the raw fix and uses
                    // the fix itself.
                    double particleDistance = GeoMath.haversineDistance(map.getGeoCoordinates(estimatedPoint).toRadians(), newCoordinates.toRadians());

                    //if particle filter estimation is more than X meters off from the GPS update then reset it to latest gps update
                    if (particleDistance > configuration.getImprobableDistanceBetweenFilteredUpdateAndBleUpdate()) {
                        estimatedPoint = newPoint;
                        resetParticleFilter(newPoint);
                    }

                    // The delegate receives the filtered point converted back to latitude and
                    // longitude, not the raw fix.
                    newCoordinates = map.getGeoCoordinates(estimatedPoint);
                }

                final ElderexCoordinates2D coordinates = newCoordinates;

                //converting ElderexCoordinates2D to ElderexPoint to fire updates to delegate
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // GPS positions carry no cartesian point, level 0 and no external level
                        // id.
                        ElderexPosition p = new ElderexPosition(null, coordinates, 0, null);
                        if (isPositionValid(p)) {
                            logPosition(
                                    GeoMath.roundToDecimals(p.getGeographicalCoordinates().getLatitude(), 6),
                                    GeoMath.roundToDecimals(p.getGeographicalCoordinates().getLongitude(), 6),
                                    ElderexPositionUpdate.UPDATE_ORIGIN_GPS,
                                    new int[0]);
                        }
                        // Same position for estimate, average and closest point, no closest beacon
                        // or zone, the fix's own timestamp and its accuracy.
                        notifyDelegate(new ElderexPositionUpdate(p, p, p, null, null, new ArrayList<>(), new Date(androidLocation.getTime()), ElderexPositionUpdate.UPDATE_ORIGIN_GPS, accuracy));
                        // Delivering a GPS update clears any indoor map through switchMap, which
                        // also resets beacons, estimate and particle filter.
                        if (map != null) switchMap(null);
                    }
                });
                // Set on this thread right after posting, before the delegate has run.
                lastGpsFixTime = System.currentTimeMillis();
            } else {
                // Considered fix not yet trusted: one step closer to the threshold of 4.
                gpsAccuracyCounter++;
            }

        } else {
            // Inaccurate fix: the counter is worn down first, and GPS stops being used only once
            // it is already 0.
            if (gpsAccuracyCounter > 0) {
                gpsAccuracyCounter--;
            } else {
                if (usingGps) {
                    Log.i(LOG_TAG, "GPS not accurate. It cannot be used for positioning from now on.");
                }
                usingGps = false;
            }
        }
    }

    /**
     * Consumer of the motion detection module. This method is called by motion detection module
     * whenever user enters or exits motion state.
     *
     * @param movementState user's movement state
     */
    @Override
    public void onMovementChanged(final boolean movementState) {
        // Stored at once for isMoving; the delegate is told on the handler thread.
        this.moving = movementState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (locationManager.indoorLocationDelegate != null)
                    locationManager.indoorLocationDelegate.movementChanged(movementState);
            }
        });
    }

    /**
     * Region monitoring events are ignored; positioning works from ranging cycles.
     */
    @Override
    public void didDetermineStateForRegion(final String identifier, final int state) {

    }

    @Override
    public void didEnterRegion(String identifier) {

    }

    @Override
    public void didExitRegion(String identifier) {

    }

    @Override
    public void onOrientationUpdated(double yaw, double pitch, double roll) {
        // Angles arrive in radians and are passed on in degrees.
        if (motionListener != null) {
            double rad2deg = 180d / Math.PI;
            motionListener.onOrientationUpdated(yaw * rad2deg, pitch * rad2deg, roll * rad2deg);
        }

    }

    @Override
    public void onScannerReady() {
        Log.i(LOG_TAG, "Beacon scanner is ready");
        // Starts only when a scanner already exists, i.e. after initScanner ran.
        if (scanner != null) {
            startScanning();
        }
    }

    @Override
    public void onSpeedChanged(float speed) {
        // Kept for getParticleSpread, so a higher speed widens the particle cloud at the next
        // reset or resample.
        this.speed = speed;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (motionListener != null) motionListener.onSpeedChanged(speed);
            }
        });
    }

    /**
     * Performs a dead reckoning update
     */
    @Override
    public void onStepDetected(ElderexStep step) {
        if (motionListener != null) motionListener.onStepDetected(step);

        // Dead reckoning runs only when beacons are unusable or no beacon fix arrived in the last
        // 2 s, the last update was not from GPS, attractor mode is off, it is enabled and an
        // estimate exists.
        if ((beaconsUnusable || lastBeaconFixTime < System.currentTimeMillis() - 2000) && lastUpdate != null && lastUpdate.getUpdateOrigin() != ElderexPositionUpdate.UPDATE_ORIGIN_GPS && !configuration.getAttractorModeFlag() && deadReckoningEnabled && estimatedPoint != null) {
            //auxiliary position update based on calculated estimation
            ElderexPoint newPoint = projectPoint(estimatedPoint, step.length, step.azimuth);
            // projectPoint returns null without a map or geographic reference, in which case the
            // step is dropped.
            if (newPoint != null) {
                publishPosition(newPoint, ElderexPositionUpdate.UPDATE_ORIGIN_MOTION, null);
                estimatedPoint = newPoint;
                // The filter is re-seeded at the projected point and the jump check is cleared, so
                // the next beacon update is not measured against the old path.
                resetParticleFilter(estimatedPoint);
                lastNavigablePoint = null;
            }
        }
    }

    @Override
    public void onVerticalAccelerationUpdate(float verticalAcceleration) {
        if (motionListener != null) motionListener.onVerticalAccelerationUpdate(verticalAcceleration);
    }

    private boolean needsBeaconRescan() {
        // True once no beacon fix arrived for 5 s and either there is no map, the map allows
        // switching to outdoor, or a beacon fix did happen but over 45 s ago while Bluetooth
        // exists and is on.
        return this.lastBeaconFixTime < System.currentTimeMillis() - 5000 && ((map == null || map.isSwitchableToOutdoor()) || (this.lastBeaconFixTime != 0 && this.lastBeaconFixTime < System.currentTimeMillis() - 45000 && BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()));
    }


    private void scheduleScanPoll() {
        // Cancelling first leaves a single pending poll, so repeated calls do not stack timers.
        cancelScanPoll();
        handler.postDelayed(pollTask, 5000);
    }

    private void startMotionMonitoring() {
        motionDetector.addListener(this);
        motionDetector.start();
    }

    private void cancelScanPoll() {
        handler.removeCallbacks(pollTask);
    }

    private void stopMotionMonitoring() {
        if (motionDetector != null) {
            motionDetector.removeListener(this);
            motionDetector.stop();
        }

    }

    private void restartLocationFallback() {
        // Acts only while platform location is listening: it leaves GPS mode, stops listening and
        // restarts the 5 s poll that can turn it back on.
        if (getGpsController().isListening()) {
            usingGps = false;
            getGpsController().stopListening();
            scheduleScanPoll();
        }
    }

    private void fillBeaconMapData() {
        // Called after a map switch to attach the new map's data to beacons that were already
        // tracked.
        for (ILBeacon b : beacons) {

            if (map != null) map.tryToFillBeaconWithMapDataIfMatching(b);
        }
    }

    /**
     * Helper method for merging results from Android SDK's BLE scanning routines with
     * existing estimates of beacons available
     *
     * @param list List of freshly cached BLE beacon scanning results in Android SDK format
     */
    private void mergeScannedBeacons(List<UBeacon> list) {
        if (list != null) {
            for (UBeacon b : list) {

                ILBeacon mb = null;
                // Works on a copy so the scanner's object keeps its original major and minor.
                UBeacon uBeacon = new UBeacon(b);

                if (ElderexIndoorLocationSDK.isRotatingAdvertisement()) {
                    // With rotating advertisements the real major is derived from the advertised
                    // major and minor.
                    uBeacon.setMajor(UBeaconSecurityManager.getMajorFromAdvertisement(b.getMajor(), b.getMinor()));
                }

                // The lookup table maps the advertised identity to the stored major, minor and map
                // UUID; beacons absent from it are still tracked but get no map UUID, weight or
                // map data here.
                BeaconLookUpTableEntry lookupBMap = lookupBeaconEntry(uBeacon);

                if (lookupBMap != null) {
                    uBeacon.setMajor(lookupBMap.major);
                    uBeacon.setMinor(lookupBMap.minor);

                    boolean foundBeacon = false;
                    for (ILBeacon mbInternal : beacons) {
                        // A tracked beacon with the same identity takes the fresh scan data
                        // instead of a new entry, so repeated cycles do not create duplicates.
                        if (mbInternal.matchesUBeacon(uBeacon)) {
                            foundBeacon = true;
                            mb = mbInternal;
                            mb.setUBeacon(uBeacon);
                            break;
                        }
                    }

                    if (!foundBeacon) {
                        mb = new ILBeacon(uBeacon);
                        beacons.add(mb);
                    }

                    mb.setMapUuid(lookupBMap.map_uuid);
                    // Weight from the fuzzy RSSI weighter, or 0 when there is no weighter.
                    mb.weight = rssiWeight(mb.getRssi());

                    if (map != null) map.tryToFillBeaconWithMapDataIfMatching(mb);

                } else {

                    // Unknown beacons are matched and updated the same way but are not linked to
                    // any map.
                    boolean foundBeacon = false;
                    for (ILBeacon mbInternal : beacons) {
                        if (mbInternal.matchesUBeacon(uBeacon)) {
                            foundBeacon = true;
                            mbInternal.setUBeacon(uBeacon);
                            break;
                        }
                    }


                    if (!foundBeacon) {
                        mb = new ILBeacon(uBeacon);
                        beacons.add(mb);
                    }
                }
            }
        }
    }

    /**
     * remove all beacon objects
     */
    private void clearBeacons() {
        if (beacons != null) {
            // Locks the list like the other whole-list operations, so a snapshot taken under the
            // lock sees either the old list or the empty one.
            synchronized (beacons) {
                beacons.clear();
            }
        }
    }

    /**
     * Maps the RSSI of the first beacon in distance order to 2 / maxDist, so a stronger signal
     * gives a smaller value. At -52 dBm maxDist is 0.5 and the result is 4; at -80 dBm, or with no
     * beacons, maxDist stays 0.1 and the result is 20.
     */
    private double computeRssiScale() {
        double maxDist = 0.1;

        if (beacons != null && beacons.size() > 0) {

            List<ILBeacon> distOrderedBeacons = BeaconSorter.sortByDistance(new ArrayList<>(beacons));
            double highestBeaconRssi = distOrderedBeacons.get(0).getRssi();
            if (highestBeaconRssi > -40) maxDist = 1.0;
            else if (highestBeaconRssi > -50) maxDist = 0.8;
            else if (highestBeaconRssi > -55) maxDist = 0.5;
            else if (highestBeaconRssi > -60) maxDist = 0.4;
            else if (highestBeaconRssi > -65) maxDist = 0.3;
            else if (highestBeaconRssi > -70) maxDist = 0.2;
            else if (highestBeaconRssi > -75) maxDist = 0.1;

        }

        return 2 / maxDist;

    }

    /**
     * @return Activated Android Location Manager interface
     */
    private LocationTracker getGpsController() {
        // Created on first use with this engine as the receiver of location callbacks.
        if (gpsController == null) gpsController = new LocationTracker(context, this);
        return gpsController;
    }

    private BatchingPositionLogger getRemoteLogger() {
        // Batching logger for analytics positions, sent under the application fetcher's base URL;
        // created on first use.
        if (remoteLogger == null)
            remoteLogger = new BatchingPositionLogger(context, ApplicationFetcher.getBaseUrl() + "/u_applications/il_log_multi");
        return remoteLogger;
    }

    private Executor getExecutor() {
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        return executor;
    }

    private double getParticleSpread() {
        // Spread in meters grows linearly with speed; with the defaults at a speed of 1.2 it is
        // 0.15 + 0.3 × 1.2 = 0.51.
        return baseSpread + speedWeight * speed;
    }

    private void initScanner() {
        // The foreground service scanner needs both the flag and a notification; otherwise the
        // buffered scanner is used.
        if (foregroundServiceEnabled && notification != null)
            scanner = new ForegroundBeaconScanner(context, notification);
        else scanner = new BufferedBeaconScanner(context);

        // Only UBeaconParser is registered, so only beacons of that format reach didRangeBeacons.
        scanner.clearBeaconParsers();
        scanner.addBeaconParser(new UBeaconParser());
        // Registers this engine for scan results and readiness; onScannerReady then starts
        // scanning.
        scanner.setEventListener(this);
    }

    private boolean isInTransitionZone() {
        // Tells whether the oldest recent position lies in a zone whose first entry is tagged
        // transition; passed to the map matcher together with the floor-switching flag.
        if (recentPositions != null && recentPositions.size() > 0) {
            try {
                //only the first zone of the position is checked
                Iterator<com.elderex.indoorlocation.ElderexZone> zoneIterator = map.getZonesForPosition(recentPositions.get(0).getCartesianCoordinates()).iterator();
                if (zoneIterator.hasNext() && zoneIterator.next().getTags().contains("transition"))
                    return true;
            } catch (NullPointerException e) {
                //map became null
            }

        }
        return false;
    }

    private void moveParticlesOutsideZones() {
        // Particles inside a non-walkable zone are pushed back out; called before and after
        // resampling so weights and the mean only see walkable points.
        Iterator<ElderexParticle> particleIterator = particleFilter.getParticles().iterator();
        ElderexParticle p;
        while (particleIterator.hasNext()) {
            p = particleIterator.next();
            if (map.isInsideNonWalkableZone(p.getPoint())) {
                p.setPoint(map.movePointOutsideNonWalkableZones(p.getPoint()));
            }
        }
    }

    private void notifyRangedBeacons() {

        if (rangedNotifiers != null && rangedNotifiers.size() > 0) {
            //We need to run this operation on fresh list of beacons as it could have been modified elsewhere
            final List<ILBeacon> snapshot = new ArrayList<>();
            // Each beacon is copied under the lock, so notifiers on the handler thread do not see
            // later merges.
            synchronized (beacons) {
                for (ILBeacon ilBeacon : beacons) {
                    snapshot.add(new ILBeacon(ilBeacon));
                }
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ElderexRangedBeaconsNotifier notifier : rangedNotifiers) {
                        notifier.didRangeBeacons(snapshot);
                    }
                }
            });


        }
    }

    /**
     * Passes the current particles to the particle filter listener.
     */
    private void notifyParticleListener() {
        if (particleFilter == null) return;
        // The only caller checks the listener first; particles are copied into a new list before
        // being handed out.
        particleFilterListener.didUpdateParticles(new ArrayList<>(particleFilter.getParticles()));
    }

    private void startLocationTracking() {

        // Starts platform location only when enabled and not already listening; the start itself
        // runs on the handler thread.
        if (!getGpsController().isListening() && gpsEnabled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        getGpsController().startListening();
                        // Before any beacon fix the last known location is delivered at once, so a
                        // first position can appear without waiting for a new fix.
                        if (lastBeaconFixTime == 0)
                            getGpsController().notifyLastKnownLocation();
                        if (locationManager.indoorLocationDelegate != null) {
                            // The delegate gets an empty beacon list when platform location
                            // starts.
                            locationManager.indoorLocationDelegate.beaconsUpdated(new ArrayList<>());
                        }

                    } catch (IllegalArgumentException e) {
                        // Treated as missing GPS support; the error is only logged.
                        Log.e(LOG_TAG, "GPS is not supported by this device");
                    }


                }
            });


        }
    }

    private void scheduleUwbRetry() {
        Log.e(LOG_TAG, "rescheduling twr...");
        // With the default 400 ms delay the next round is posted 520 ms later.
        handler.postDelayed(uwbTask, uwbRetryDelay + 120);
    }

    void resetState() {
        // Clears everything tied to the current map and estimate, so the next fix starts a new
        // particle filter and has no jump or smoothing history.
        estimatedPoint = null;
        lastNavigablePoint = null;
        holdOffCounter = 0;
        attractedCount = 0;
        lastStrongestAddress = null;

        clearBeacons();
        recentPositions.clear();

        // Dropping the filter makes resetParticleFilter build a fresh one for the next map.
        if (particleFilterEnabled && particleFilter != null) particleFilter = null;

        map = null;
    }

    boolean startScanning() {
        // The scanner is created on the first start, choosing its type from the foreground
        // settings made before this call.
        if (scanner == null) initScanner();
        // Without an application object nothing starts and true is still returned.
        if (ElderexIndoorLocationSDK.getApplication() != null) {

            startMotionMonitoring();
            // Sets a 5 s sample window on the library's running average RSSI filter, a static
            // setting shared by all scanning.
            RunningAverageRssiFilter.setSampleExpirationMilliseconds(5000);
            scanner.bind();
            final String proximityUuid = ElderexIndoorLocationSDK.getProximityUuid();

            //fall back to geographical location discovery while no map is set
            if (map == null)
                startLocationTracking();
            // A missing or empty proximity UUID stops here after motion monitoring and the scanner
            // bind have already started.
            if (proximityUuid == null || proximityUuid.equals("")) {
                Log.e(LOG_TAG, "Proximity UUID not available. Cannot start beacon monitoring for Indoor Location.");
                return false;
            } else {
                // Ranging starts 5 s later, and the poll that may start platform location is
                // scheduled only then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(LOG_TAG, "Starts beacons monitoring in proximity UUID " + proximityUuid);
                        List<String> proximityUuids = new ArrayList<>();
                        proximityUuids.add(proximityUuid);
                        scanner.start(proximityUuids);
                        scheduleScanPoll();
                    }
                }, 5000);
                return true;

            }

        } else {
            return true;
        }
    }

    /**
     * Expects a scanner created by startScanning; the poll is cancelled first, then scanner and
     * motion stop, and restartLocationFallback stops platform location and reschedules the poll if
     * it was listening.
     */
    void stopScanning() {
        cancelScanPoll();
        scanner.stop();
        scanner.unbind();
        stopMotionMonitoring();

        restartLocationFallback();
    }

    void unbindScanner() {
        if (scanner != null) scanner.unbind();
    }

    protected void stopForegroundScanner() {
        // Only the foreground scanner has this extra stop.
        if (scanner instanceof ForegroundBeaconScanner)
            ((ForegroundBeaconScanner) scanner).stopScanning();
    }

    public void disconnectUwb() {
        twrManager.disconnectTag();
    }

    /**
     * @return InputStream of the current map or null if no map is loaded
     */
    InputStream openMapStream() {
        if (map != null) {
            // Opens the stored map by its UUID through MapLoader; the caller must close the
            // stream.
            return MapLoader.openMapStream(context, map.getUuid());
        } else return null;
    }

    /**
     * @return Last full position update
     */
    ElderexPositionUpdate getLastUpdate() {
        return lastUpdate;
    }

    /**
     * @return Currently loaded map
     */
    protected com.elderex.indoorlocation.ElderexMap getMap() {
        return map;

    }

    boolean isMoving() {
        return this.moving;
    }

    public boolean isUwbConnected() {
        return twrManager.isConnected();
    }

    void reloadMap() {
        // Reloads the current map by UUID and notifies mapChanged again, keeping beacons, estimate
        // and particle filter.
        if (map != null) loadMap(map.getUuid());
    }

    void clearMap() {
        // Unlike switchMap, this drops the map without resetting beacons or the estimate and
        // without notifying the delegate.
        map = null;
    }

    void setDeadReckoningEnabled(boolean enabled) {
        this.deadReckoningEnabled = enabled;
    }

    private void applyStepsToParticles(List<ElderexStep> steps) {
        // Steps are chained from the filter's current estimate: each one is projected
        // geographically, pushed out of non-walkable zones and applied to the particles as an x/y
        // shift. Two 0.7 m steps due east move the cloud about 1.4 m east in map units.
        ElderexPoint fromPoint = particleFilter.getEstimate();
        Iterator<ElderexStep> stepIterator = steps.iterator();

        while (stepIterator.hasNext()) {
            ElderexStep currentStep = stepIterator.next();
            ElderexPoint toPoint = this.projectPoint(fromPoint, currentStep.length, currentStep.azimuth);
            // A step that cannot be projected is skipped and the next one starts from the same
            // point.
            if (toPoint != null) {
                toPoint = map.movePointOutsideNonWalkableZones(toPoint);
                particleFilter.moveParticles(toPoint.x - fromPoint.x, toPoint.y - fromPoint.y);
            } else continue;

            fromPoint = toPoint;
        }


    }

    void setParticleFilterEnabled(boolean enabled) {
        // Turning the filter back on discards the old one so it is rebuilt at the next reset.
        if (!particleFilterEnabled && enabled) particleFilter = null;
        particleFilterEnabled = enabled;
    }

    /**
     * Load map with specified UUID from local phone memory.
     * Usually this method is called by Location Manager for automatic map switching or at the startup
     *
     * @param mapUuid Lookup map's UUID
     */
    private void loadMap(String mapUuid) {
        // A null or empty UUID only tells the delegate that no map is active, with level 0.
        if (mapUuid != null && !mapUuid.equals("")) {
            map = loadMapFromCache(mapUuid);

            if (map != null) {
                // The cached map gets the requested UUID written back before the delegate hears of
                // the change.
                map.setUuid(mapUuid);
                notifyMapChanged(mapUuid, map.getLevel());
            }

        } else {
            notifyMapChanged(null, 0);
        }
    }

    public void setRangeSmoothing(int rangeSmoothing) {
        this.rangeSmoothing = rangeSmoothing;
    }

    /**
     * Switches to specified map
     * @param mapUuid Map UUID
     */
    private void switchMap(String mapUuid) {
        /*
        * new map will be set when:
        * - a map is currently used
        * - the map is being cleared
        * - new map is not indoors border map
        * */
        if (map != null || mapUuid == null || isAcceptableMap(mapUuid)) {
            Log.i(LOG_TAG, "Switching map to: " + mapUuid);
            // Matcher and engine state are reset before loading, so beacons and the estimate from
            // the previous map do not carry over.
            mapMatcher.reset();
            resetState();
            loadMap(mapUuid);
            // Pending log batches are flushed at each switch when logging is on.
            if (this.loggingEnabled) {
                getRemoteLogger().flush();
                if (this.positionLogger != null && (this.positionLogger instanceof BatchingPositionLogger)) {
                    ((BatchingPositionLogger) positionLogger).flush();
                }
            }
        }
    }

    private ElderexPoint computeAveragePosition() {
        // Plain mean of up to three recent snapped positions; e.g. x values 10, 12 and 14 give 12.
        // Null when there are none.
        if (recentPositions.size() > 0) {
            Double avgX = 0.0, avgY = 0.0;
            for (int i = 0; i < recentPositions.size(); i++) {
                avgX += recentPositions.get(i).getCartesianCoordinates().x;
                avgY += recentPositions.get(i).getCartesianCoordinates().y;
            }
            return new ElderexPoint(avgX / recentPositions.size(), avgY / recentPositions.size());
        } else return null;
    }

    void addRangedNotifier(ElderexRangedBeaconsNotifier notifier) {
        if (rangedNotifiers == null) {
            rangedNotifiers = new ArrayList<>();
        }
        rangedNotifiers.add(notifier);
    }

    void setTransitionZonesFloorSwitchingEnabled(boolean enabled) {
        this.transitionZonesFloorSwitchingEnabled = enabled;
    }

    private List<ILBeacon> filterBeaconsForCalculation(List<ILBeacon> beaconsForCalculation) {
        // Keeps beacons that pass ILBeacon's validity check, in input order, marking each as
        // validated or not; with a UWB tag connected only beacons flagged uwb are kept. The result
        // is cut to its first four entries, so callers sort by distance first to keep the nearest
        // four.
        List<ILBeacon> results = new ArrayList<>();
        for (ILBeacon b : beaconsForCalculation) {

            if (ILBeacon.isBeaconValidForPositionCalculation(b)) {
                if (twrManager.isConnected()) {
                    if (b.uwb) {
                        b.setValidatedForPositionCalculation(true);
                        results.add(b);
                    } else
                        Log.e(LOG_TAG, "b.uwb is false for beacon " + b.minor);
                } else {
                    b.setValidatedForPositionCalculation(true);
                    results.add(b);
                }
            } else b.setValidatedForPositionCalculation(false);

        }

        //limits number of beacons used in position calculation
        while (results.size() > 4)
            results.remove(results.size() - 1);

        return results;
    }

    void setParticleFilterListener(ElderexParticleFilterListener particleFilterListener) {
        this.particleFilterListener = particleFilterListener;
    }

    /**
     * Establishes connection to the UWB tag
     */
    public void connectUwb(Device d, final ConnectionListener listener) {
        // Passes three callbacks to the TWR manager: on connect it creates a fresh multilateration
        // solver and starts the ranging loop on the handler, on disconnect it stops the loop and
        // forgets all ranges, on error it only informs the listener.
        twrManager.connectTag(
                d,
                new Function1<Device, Unit>() {
                    @Override
                    public Unit invoke(Device device) {
                        // A new connection starts with no round in progress.
                        uwbRanging = false;
                        uwbDevice = device;
                        multilateration = new Multilateration();
                        listener.onConnected();

                        uwbTask = new Runnable() {
                            @Override
                            public void run() {
                                // Each run snapshots the beacons matching the current map and
                                // ranges them on the executor; an empty snapshot just schedules a
                                // retry.
                                new UwbRangingTask(getBeaconsMatchingMap(map)).executeOnExecutor(getExecutor(), new Void[0]);
                            }
                        };
                        handler.post(uwbTask);

                        return null;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // With uwbDevice null a round still in progress stops requesting further
                        // anchors.
                        uwbDevice = null;
                        handler.removeCallbacksAndMessages(uwbTask);
                        uwbTask = null;
                        uwbRanging = false;
                        multilateration = null;
                        lastRanges.clear();
                        listener.onDisconnected();
                        return null;
                    }
                },
                new Function1<Error, Unit>() {
                    @Override
                    public Unit invoke(Error error) {
                        listener.onConnectionError(error);
                        return null;
                    }
                }
        );
    }

    private double rssiWeight(double rssi) {
        if (rssiWeighter != null)
            return rssiWeighter.computeWeight(rssi);
        else
            return 0.0;
    }

    public void setPreferredMapUuid(String preferredMapUuid) {
        this.preferredMapUuid = preferredMapUuid;
    }

    private BeaconLookUpTableEntry lookupBeaconEntry(UBeacon elderexBeacon) {

        // Looks up by the possibly rewritten major and minor; null when there is no manager or no
        // entry.
        if (locationManager != null) return locationManager.findEntry(elderexBeacon.getMajor(), elderexBeacon.getMinor());
        return null;
    }

    void setLoggingEnabled(boolean enabled) {
        this.loggingEnabled = enabled;
        // Persisted so the next engine reads it back in its constructor.
        locationManager.setPreference("loggingPositionsForAnalyticsEnabled", enabled);
    }

    /**
     * Searches the manager's loaded maps by UUID; when that list does not exist yet, reads the map
     * through MapLoader and asks the manager to load its maps for later calls.
     */
    private ElderexMap loadMapFromCache(String uuid) {
        if (locationManager.getLoadedMaps() != null) {
            for (ElderexMap m : locationManager.getLoadedMaps()) {
                if (m.getUuid().equals(uuid)) {
                    return m;
                }
            }
            // A UUID missing from an existing list yields null, so loadMap leaves the map null and
            // sends no mapChanged.
            return null;
        } else {
            //when there are no locally cached maps yet, load it from Assets
            ElderexMap result = MapLoader.loadMap(context, uuid);
            locationManager.loadMaps(true);
            return result;
        }

    }

    public void setAttractorRssiMargin(int attractorRssiMargin) {
        this.attractorRssiMargin = attractorRssiMargin;
    }

    private void notifyMapChanged(final String newMapUuid, final int newMapLevel) {
        // The delegate callback runs on the handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (locationManager.indoorLocationDelegate != null) {
                    locationManager.indoorLocationDelegate.mapChanged(newMapUuid, newMapLevel);
                }
            }
        });
    }

    boolean removeRangedNotifier(ElderexRangedBeaconsNotifier notifier) {
        // False when no notifier was ever added or this one is not registered.
        return (rangedNotifiers != null && rangedNotifiers.remove(notifier));
    }

    void setMotionListener(ElderexMotionMonitorListener motionListener) {
        this.motionListener = motionListener;
    }

    void setCompassListener(ElderexCompassListener compassListener) {
        this.compassListener = compassListener;
    }

    void setUserProfile(String gender, double height) {
        motionDetector.setUserProfile(gender, height);
    }

    private ElderexPositionUpdate createPositionUpdate(ElderexPosition estimatedLocation, int updateOrigin, List<ILBeacon> scannedBeacons) {
        // Snaps the estimate, adds the snapped point to the recent positions, snaps their average
        // too, and looks up the closest zone, closest beacon and containing zones for the snapped
        // point. The final value passed is computeRssiScale, where GPS updates pass fix accuracy.
        try {
            ElderexPoint closestPoint = computeNavigablePoint(estimatedLocation.getCartesianCoordinates(), updateOrigin, scannedBeacons != null ? scannedBeacons.size() : 0);
            // No navigation graph or a map lost mid-way gives null, and then nothing is published.
            if (closestPoint == null) return null;
            ElderexPosition closestLocation = new ElderexPosition(closestPoint, map.getGeoCoordinates(closestPoint), map.getLevel(), map.getExternalLevelId());
            addRecentPosition(closestLocation);
            // The averaged position is snapped again, so averaging around a corner stays on the
            // graph.
            ElderexPoint avgPosition = map.getClosestNavigablePointFromPosition(computeAveragePosition());
            ElderexPosition averageLocation = new ElderexPosition(avgPosition, map.getGeoCoordinates(avgPosition), map.getLevel(), map.getExternalLevelId());
            ElderexZone closestZone = map.closestZone(closestPoint);
            // The closest beacon is searched over a copy of all tracked beacons, not only those
            // the solver used.
            ILBeacon closestBeacon = findClosestBeacon(closestPoint, new ArrayList<>(beacons));
            return new ElderexPositionUpdate(estimatedLocation, averageLocation, closestLocation, closestBeacon, closestZone, map.getZonesForPosition(closestLocation.getCartesianCoordinates()), new Date(), updateOrigin, computeRssiScale());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Position update creation failed: ElderexMap instance became null");
        }
        return null;
    }

    private void resetParticleFilter(ElderexPoint point) {

        // Re-seeds the cloud around the point with the speed-based spread converted to map units;
        // with the filter disabled only the stuck counter is cleared.
        stuckCounter = 0;
        try {
            if (!particleFilterEnabled) return;

            if (particleFilter == null)
                particleFilter = new ParticleFilter(point, map.convertMetersDistanceToPixels(getParticleSpread()));
            else
                particleFilter.resetAround(point, map.convertMetersDistanceToPixels(getParticleSpread()));

            moveParticlesOutsideZones();
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, "Resetting particle filter failed: ElderexMap instance became null.");
        }


    }

    private void pruneStaleBeacons() {
        // Every beacon's used flag is cleared before each solve; beacons not seen within the
        // configured timeout are removed together with their stored UWB range, except that while a
        // tag is connected a stale beacon stays unless more than four are tracked.
        synchronized (beacons) {
            for (Iterator<ILBeacon> iterator = beacons.iterator(); iterator.hasNext(); ) {
                ILBeacon beacon = iterator.next();
                beacon.setUsedForPositionComputation(false);
                if (beacon.getLastSeen().getTime() < (System.currentTimeMillis() - configuration.getBeaconTimeout())) {
                    if (!twrManager.isConnected() || beacons.size() > 4) {
                        lastRanges.remove(beacon.minor);
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Set to how much continuous attractor mode attractions is required to report new location (also when using the same beacon)
     * @param verifyThreshold
     */
    public void setVerifyThreshold(int verifyThreshold) {
        this.verifyThreshold = verifyThreshold;
    }

    void bindScanner() {
        if (scanner != null) scanner.bind();
    }

    void setMinAcceptableRssi(int minAcceptableRssi) {
        // Assigned on the class, so the threshold applies to every ILBeacon check in the process.
        ILBeacon.MIN_ACCEPTABLE_BEACON_RSSI = minAcceptableRssi;
    }

    /**
     * Sets the flag whether scanning should be performed in a foreground service.
     * The foreground scanner is used only if a notification was also set with {@link #setNotification(Notification)}.
     *
     * @param foregroundServiceEnabled
     */
    public void setForegroundServiceEnabled(boolean foregroundServiceEnabled) {
        this.foregroundServiceEnabled = foregroundServiceEnabled;
    }

    private boolean isAcceptableMap(String mapUuid) {
        // Rejects a candidate map when the centroid of its matching valid beacons falls in a zone
        // tagged outdoor_border_zone; a map not found in the cache counts as acceptable. Filling
        // map data and weights changes the shared beacons with the candidate's values.
        ElderexMap targetMap = loadMapFromCache(mapUuid);
        if (targetMap != null) {
            ILBeacon b;
            for (Iterator<ILBeacon> i = beacons.iterator(); i.hasNext(); ) {
                b = i.next();
                targetMap.tryToFillBeaconWithMapDataIfMatching(b);
                b.weight = rssiWeight(b.getRssi());
            }

            for (com.elderex.indoorlocation.ElderexZone zone : targetMap.getZonesForPosition(ElderexCentroidPositionCalculator.calculatePosition(filterBeaconsForCalculation(getBeaconsMatchingMap(targetMap))))) {
                if (zone.getTags().contains("outdoor_border_zone")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One filter cycle for an observed point: apply pending steps, weight particles against the
     * point, resample with the speed-based spread, keep particles walkable and return the walkable
     * mean.
     */
    private ElderexPoint filterParticles(ElderexPoint point) throws NullPointerException {
        try {


            // Creates or re-seeds the filter at the observation when none exists yet.
            if (particleFilter == null || particleFilter.getParticles() == null)
                resetParticleFilter(point);

            // Steps reported since the last take move the cloud before it is weighted.
            List<ElderexStep> steps = new ArrayList<>(motionDetector.takeNewSteps());

            if (steps.size() > 0) {
                stuckCounter = 0;
                applyStepsToParticles(steps);
                steps.clear();
            } else {
                stuckCounter++;

                //if after 10 position updates no steps are detected, then the motion detector or mapview updating must have
                //crashed and we reset the particle filter and position estimate.
                if (stuckCounter > 10) {
                    // Returns the previous estimate, so the observation passed in is not fused
                    // this time.
                    lastNavigablePoint = null;
                    resetParticleFilter(estimatedPoint);
                    return estimatedPoint;
                }

            }

            moveParticlesOutsideZones();
            // Particles are weighted against the observed point and resampled with the spread
            // converted from meters to map units.
            particleFilter.updateWeights(point);
            particleFilter.resample(map.convertMetersDistanceToPixels(getParticleSpread()));
            moveParticlesOutsideZones();

            // The mean is pushed out of non-walkable zones and stored as the filter's estimate,
            // the start of the next step chain.
            ElderexPoint newEstimate = map.movePointOutsideNonWalkableZones(particleFilter.getMeanPoint());
            particleFilter.setEstimate(newEstimate);

            return newEstimate;
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Particle filtering failed: ElderexMap instance became null");
            // Without a map the observation is returned unfiltered.
            return point;
        }
    }

    /**
     * Nearest beacon with a known position by straight-line map distance; null when none has a
     * position, and on a tie the earlier beacon is kept.
     */
    private synchronized ILBeacon findClosestBeacon(ElderexPoint position, List<ILBeacon> beaconList) {
        double minDistance = Double.POSITIVE_INFINITY;
        double distance;
        ILBeacon closestBeacon = null;
        for (ILBeacon b : beaconList) {
            if (b.getPosition() != null) {
                distance = GeoMath.euclideanDistance(position, b.getPosition());
                if (distance < minDistance) {
                    closestBeacon = b;
                    minDistance = distance;
                }
            }
        }
        return closestBeacon;
    }

    /**
     * "Snaps" position to the navigation graph and checks for several corner cases to prevent issues with position jumps caused by missed beacon signals
     */
    private ElderexPoint computeNavigablePoint(ElderexPoint point, int updateOrigin, int numOfScannedBeacons) {
        try {
            // Without a navigation graph nothing is snapped and null is returned.
            if (map.navGraph() != null) {
                ElderexPoint closestNavigablePoint = map.getClosestNavigablePointFromPosition(point);

                //short-circuit with no smoothing when attractor mode is enabled
                if (configuration.getAttractorModeFlag()) return closestNavigablePoint;

                //calculate a moving average position of cartesianCoordinates and check for larger jumps
                //report the last seen position instead if a larger jump occurred. Use counter to prevent permanent jumps
                if (particleFilterEnabled && updateOrigin == ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS) { //if particle filter is enabled, particle filter points must be used for correction
                    // Only while motion detection runs is the beacon point fused with the filter;
                    // otherwise the filter is re-seeded at the plain snapped point.
                    if (motionDetector.isRunning()) {
                        closestNavigablePoint = map.getClosestNavigablePointFromPosition(filterParticles(point));

                        //if filtered position and ble centroid position are too much off, we reset particle filter
                        if (map != null && map.isRectified() && numOfScannedBeacons > 1) {
                            Double particlesDistance = GeoMath.haversineDistance(map.getGeoCoordinates(closestNavigablePoint).toRadians(), map.getGeoCoordinates(point).toRadians());
                            if (particlesDistance > configuration.getImprobableDistanceBetweenFilteredUpdateAndBleUpdate()) {
                                point = map.getClosestNavigablePointFromPosition(estimatedPoint);
                                resetParticleFilter(point);
                                holdOffCounter = 0;
                                lastNavigablePoint = point;
                                return point;
                            }
                        }
                    } else if (particleFilterEnabled)
                        resetParticleFilter(closestNavigablePoint);

                }

                List<ElderexPoint> navigablePath = null;

                //this condition checks long the estimated path for possible obstacles
                if (closestNavigablePoint != null && map.isRectified() && lastNavigablePoint != null && !lastNavigablePoint.equals(closestNavigablePoint)) {
                    // The graph path from the previous snapped point gives the walking distance,
                    // summed as the haversine distance between consecutive nodes.
                    navigablePath = map.getPathForPoints(lastNavigablePoint, closestNavigablePoint);
                    if (navigablePath != null) {
                        double pathGeographicalLength = 0;
                        for (int i = 0; i < navigablePath.size() - 1 && i + 1 <= navigablePath.size(); i++) {
                            ElderexPoint middlePoint = navigablePath.get(i);
                            pathGeographicalLength += GeoMath.haversineDistance(map.getGeoCoordinates(middlePoint).toRadians(), map.getGeoCoordinates(navigablePath.get(i + 1)).toRadians());
                        }


                        // Over the improbable-jump length the position creeps to path node 1 (node
                        // 0 for a one-node path) until holdOffCounter reaches the configured
                        // maximum, then jumps to the snapped last estimate. With a maximum of 3,
                        // the first two long jumps advance one node and the third jumps.
                        if (pathGeographicalLength > configuration.getImprobableJump()) {
                            if (++holdOffCounter < configuration.getHoldOffCounterMax()) {
                                if (navigablePath.size() > 1) {
                                    closestNavigablePoint = navigablePath.get(1);
                                } else {
                                    closestNavigablePoint = navigablePath.get(0);
                                }
                            } else {
                                //if hold off counter goes off and particle filter estimation is still improbable
                                holdOffCounter = 0;
                                closestNavigablePoint = map.getClosestNavigablePointFromPosition(estimatedPoint);
                            }
                            //reset particle filter to reset its pose estimation errors
                            resetParticleFilter(closestNavigablePoint);
                        } else holdOffCounter = 0;
                    } else {
                        // No path found clears the counter and the snapped point is accepted.
                        holdOffCounter = 0;
                    }
                }
                // Stored whether or not the jump check ran, so the next update is measured from
                // here.
                lastNavigablePoint = closestNavigablePoint;

                // Particles are published only for beacon-origin updates with the filter on.
                if (particleFilterListener != null && particleFilterEnabled && updateOrigin == ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS)
                    notifyParticleListener();

                return closestNavigablePoint;
            }
        } catch (NullPointerException e) {
            // A map lost mid-way is printed and null returned.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sets speed weight and base spread for particle filter
     *
     * @param speedWeight weight for particle spread based on user speed
     * @param baseSpread  base spread value for particle filter
     */
    void setSpeedWeights(double speedWeight, double baseSpread) {
        this.speedWeight = speedWeight;
        this.baseSpread = baseSpread;
    }

    private ElderexPoint smoothPoint(ElderexPoint point, ElderexPoint previousPoint) {
        // No smoothing without a previous estimate or while motion monitoring is not running.
        if (estimatedPoint == null || !motionDetector.isRunning()) return point;

        double distance = -1.0;
        try {
            if (map != null && map.isRectified()) {
                // Distance is measured only on rectified maps; otherwise it stays -1 and counts as
                // no jump.
                Double haversineDistance = GeoMath.haversineDistance(map.getGeoCoordinates(previousPoint).toRadians(), map.getGeoCoordinates(point).toRadians());
                if (haversineDistance != null) distance = haversineDistance;
            }
        } catch (NullPointerException e) {
            //map became null
        }

        // Standing still moves 12% (0.2 × 0.6) of the way to the new point: previous x 10 and new
        // x 20 give 11.2.
        if (!motionDetector.isMoving()) {
            point = new ElderexPoint(
                    previousPoint.x + (point.x - previousPoint.x) * 0.2 * 0.6,
                    previousPoint.y + (point.y - previousPoint.y) * 0.2 * 0.6);
            return point;
        } else {
            // While moving, only a move longer than the improbable-jump length is damped to 20%,
            // so 10 to 20 becomes 12; shorter moves pass unchanged.
            if (Math.abs(distance) > configuration.getImprobableJump())
                point = new ElderexPoint(
                        previousPoint.x + (point.x - previousPoint.x) * 0.2,
                        previousPoint.y + (point.y - previousPoint.y) * 0.2);
            return point;
        }

    }

    /**
     * Runs on the handler thread. Each callback fires only when its part of the update differs
     * from lastUpdate, after which lastUpdate becomes this update; without a delegate nothing is
     * sent or stored.
     */
    private void notifyDelegate(final ElderexPositionUpdate receivedUpdate) {
        if (receivedUpdate != null && locationManager.indoorLocationDelegate != null) {
            // automatic filtering for cases when an update with the same position comes in
            if ((receivedUpdate.getEstimatedPosition().getCartesianCoordinates() != null || receivedUpdate.getEstimatedPosition().getGeographicalCoordinates() != null) && (lastUpdate == null || lastUpdate.getClosestNavigablePoint().getCartesianCoordinates() == null || receivedUpdate.getEstimatedPosition().getCartesianCoordinates() != lastUpdate.getClosestNavigablePoint().getCartesianCoordinates()))
                locationManager.indoorLocationDelegate.positionChanged(receivedUpdate);
            // Sent when a closest point appears for the first time or when the position object
            // differs from the last one; != compares references.
            if ((receivedUpdate.getClosestNavigablePoint() != null && (lastUpdate == null || lastUpdate.getClosestNavigablePoint() == null)) || (receivedUpdate.getClosestNavigablePoint() != lastUpdate.getClosestNavigablePoint())) {
                locationManager.indoorLocationDelegate.closestNavigablePointChanged(receivedUpdate);
            }

            // Zones are compared with List.equals, so both order and each zone's equals matter.
            final List<com.elderex.indoorlocation.ElderexZone> zones = receivedUpdate.getZones();
            if (lastUpdate != null && lastUpdate.getZones() != null) {
                final List<com.elderex.indoorlocation.ElderexZone> lastZones = lastUpdate.getZones();
                if (zones != null && !zones.equals(lastZones))
                    locationManager.indoorLocationDelegate.zonesChanged(zones);
            } else {
                if (zones != null) locationManager.indoorLocationDelegate.zonesChanged(zones);
            }

            // Closest zone and closest beacon callbacks fire on first appearance or on change by
            // equals; a null value does not trigger them.
            if (receivedUpdate.getClosestZone() != null && ((lastUpdate == null || lastUpdate.getClosestZone() == null) || !receivedUpdate.getClosestZone().equals(lastUpdate.getClosestZone())))
                locationManager.indoorLocationDelegate.closestZoneChanged(receivedUpdate);

            if (receivedUpdate.getClosestBeacon() != null && ((lastUpdate == null || lastUpdate.getClosestBeacon() == null) || !receivedUpdate.getClosestBeacon().equals(lastUpdate.getClosestBeacon())))
                locationManager.indoorLocationDelegate.closestBeaconChanged(receivedUpdate);


            lastUpdate = receivedUpdate;
        }
    }


    /**
     * Sets the min. accuracy required by the algorithm to use a particular beacon
     *
     * @param minAcceptableAccuracy min. distance accuracy used by SDK beacon calculation algorithm
     */
    void setMinAcceptableAccuracy(int minAcceptableAccuracy) {
        ILBeacon.MIN_ACCEPTABLE_BEACON_ACCURACY = minAcceptableAccuracy;
    }

    /**
     * Assigns position logger to track position updates. The previous logger is stopped.
     *
     * @param positionLogger
     */
    void setPositionLogger(Logger positionLogger) {
        if (this.positionLogger != null) this.positionLogger.stop();
        this.positionLogger = positionLogger;
    }

    public void setUwbRetryDelay(long uwbRetryDelay) {
        this.uwbRetryDelay = uwbRetryDelay;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    private void notifyBeaconsUpdated(final List<ILBeacon> beacons) {
        if (beacons != null && locationManager.indoorLocationDelegate != null) {
            locationManager.indoorLocationDelegate.beaconsUpdated(new ArrayList<>(beacons));
        }
    }

    private void addRecentPosition(ElderexPosition position) {
        // Sliding window of three: adding a fourth drops the oldest.
        if (position != null)
            synchronized (recentPositions) {
                recentPositions.add(position);
                if (recentPositions.size() > 3) recentPositions.remove(0);
            }
    }


    public void setGpsEnabled(boolean enabled) {
        gpsEnabled = enabled;
        // Disabling stops running platform location at once; enabling waits for the next
        // startLocationTracking.
        if (!enabled) restartLocationFallback();
    }

    /**
     * Moves a map point a distance in meters along a compass azimuth by going through geographic
     * coordinates; null when the point has no geographic coordinates or the map is gone.
     */
    private ElderexPoint projectPoint(ElderexPoint point, double distanceMeters, double azimuthDegrees) {
        try {
            ElderexCoordinates2D sourceGeo = map.getGeoCoordinates(point);
            if (sourceGeo != null) {
                ElderexCoordinates2D predictedGeo = GeoMath.destinationPoint(sourceGeo.toRadians(), distanceMeters, azimuthDegrees * Math.PI / 180);
                return map.getCartesianCoordinates(predictedGeo);
            } else {
                return null;
            }
        } catch (NullPointerException e) {
            //map became null
            return null;
        }
    }

    private List<ILBeacon> getBeaconsMatchingMap(ElderexMap targetMap) {
        if (targetMap != null) {
            synchronized (beacons) {
                // The copy is taken under the lock and the map filters the copy.
                return targetMap.getBeaconsMatchingMap(new ArrayList<>(beacons));
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Turns a solver point into a full update on the calling thread, logs the snapped position and
     * posts delivery to the handler; returns quietly when the map is gone or no update can be
     * built.
     */
    private void publishPosition(ElderexPoint point, int updateOrigin, List<ILBeacon> usedBeacons) {
        try {
            Log.i(LOG_TAG, "position on map: " + point.toString());
            ElderexCoordinates2D geographicalCoordinates = map.getGeoCoordinates(point);
            final ElderexPosition position = new ElderexPosition(point, geographicalCoordinates, map.getLevel(), map.getExternalLevelId());
            final ElderexPositionUpdate update = createPositionUpdate(position, updateOrigin, usedBeacons);

            if (update == null) return;

            // Logged coordinates are rounded to 6 decimals and carry the IDs of the zones
            // containing the snapped point.
            if (isPositionValid(update.getClosestNavigablePoint())){
                logPosition(
                        GeoMath.roundToDecimals(update.getClosestNavigablePoint().getGeographicalCoordinates().getLatitude(), 6),
                        GeoMath.roundToDecimals(update.getClosestNavigablePoint().getGeographicalCoordinates().getLongitude(), 6),
                        update.getUpdateOrigin(),
                        ElderexZone.getListOfIds(getMap().getZonesForPosition(update.getClosestNavigablePoint().getCartesianCoordinates()))
                );
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDelegate(update);
                }
            });
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Cannot update position: ElderexMap instance became null");
        }
    }

    /**
     * Logs position to the assigned position logger and, if analytics logging is enabled, to the remote logger
     *
     * @param latitude
     * @param longitude
     * @param updateOrigin
     * @param zoneIds ids of the zones containing the position
     */
    private void logPosition(double latitude, double longitude, int updateOrigin, int[] zoneIds) {
        // Both loggers get the same record: namespace, device UUID, ext_id from the stored user
        // data JSON, current map UUID, coordinates, origin and zone IDs.
        String mapUuid = null;
        if (map != null) mapUuid = map.getUuid();

        String externalIdInJsonString = null;
        try {
            String clientInfo = ElderexIndoorLocationSDK.getInstance(context).getStringOrEmpty("user.data");
            // Empty user data falls back to an ext_id of default; malformed JSON or a missing
            // ext_id leaves it null.
            if (clientInfo.isEmpty())
                clientInfo = "{\"ext_id\":\"default\"}";
            JSONObject clientInfoJson = new JSONObject(clientInfo);
            externalIdInJsonString = clientInfoJson.getString("ext_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (positionLogger != null)
            positionLogger.log(new PositionLog(
                    ElderexIndoorLocationSDK.getInstance(context).getNamespace(),
                    ElderexIndoorLocationSDK.getInstance(context).getDeviceUuid(),
                    externalIdInJsonString,
                    mapUuid,
                    latitude,
                    longitude,
                    updateOrigin,
                    zoneIds
            ));

        if (loggingEnabled) getRemoteLogger().log(new PositionLog(
                ElderexIndoorLocationSDK.getInstance(context).getNamespace(),
                ElderexIndoorLocationSDK.getInstance(context).getDeviceUuid(),
                externalIdInJsonString,
                mapUuid,
                latitude,
                longitude,
                updateOrigin,
                zoneIds
        ));

    }


    /**
     * Injects the Configuration object
     *
     * @param configuration
     */
    void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    private boolean isPositionValid(ElderexPosition estimatedPosition) {
        return true;
    }

    /**
     * Per scan cycle: on the executor thread it merges, prunes and reports beacons and resolves
     * the map; on the main thread it decides which solver runs.
     */
    private class BeaconProcessingTask extends AsyncTask<List<UBeacon>, Void, Void> {

        @Override
        protected final Void doInBackground(List<UBeacon>... lists) {
            List<UBeacon> rangedBeacons = lists[0];

            // An empty cycle still prunes, so beacons age out when nothing is heard.
            if (rangedBeacons.size() > 0) {
                mergeScannedBeacons(rangedBeacons);
            }

            //cleanup beacon list
            pruneStaleBeacons();
            notifyRangedBeacons();

            // In GPS mode beacons are still tracked and reported, but no map switch happens.
            if (usingGps) {
                Log.d(LOG_TAG, "Using GPS updates. Ignoring BLE based indoor maps matching. GPS accuracy: " + accuracy);
                return null;
            }

            String resolvedMapId;
            if (rangedBeacons.size() > 0) {
                List<ILBeacon> beaconsForMapMatching;
                synchronized (beacons) {

                    beaconsForMapMatching = BeaconSorter.sortByDistance(new ArrayList<ILBeacon>(beacons));
                }


                // Matching uses the beacons sorted nearest first, the current map, the preferred
                // UUID and transition-zone information.
                resolvedMapId = mapMatcher.resolveMapUuid(
                        beaconsForMapMatching,
                        map,
                        preferredMapUuid,
                        transitionZonesFloorSwitchingEnabled,
                        isInTransitionZone()
                );


                // Null keeps the current map.
                if (resolvedMapId != null) {
                    switchMap(resolvedMapId);
                    fillBeaconMapData();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // Runs on the main thread; with a map but no beacons matching it, nothing else happens
            // this cycle.
            List<ILBeacon> beaconsMatchingMap = new ArrayList<>();
            if (map != null) {
                beaconsMatchingMap.addAll(getBeaconsMatchingMap(map));
                Log.d(LOG_TAG, "beaconsMatchingMap size " + beaconsMatchingMap.size());
                if (beaconsMatchingMap.size() == 0) {
                    return;
                }
            }


            //if GPS is used but no GPS fix came for 10 seconds while moving, or beacons are seen before any beacon fix while GPS is inaccurate, we reset gps state
            if ((usingGps && System.currentTimeMillis() - lastGpsFixTime > 10000 && motionDetector.isMoving()) || (beacons.size() > 0 && lastBeaconFixTime == 0 && accuracy > configuration.getMaxGpsError())) {
                // Resetting the counter to 0 and accuracy to 100 means GPS must pass the
                // hysteresis again before it is used.
                gpsAccuracyCounter = 0;
                accuracy = 100;
                restartLocationFallback();
            }

            //Run solvers if there were beacon logs sources detected
            if (beacons.size() > 0 && map != null && (!usingGps || (System.currentTimeMillis() - lastGpsFixTime > 15000 && accuracy > configuration.getMaxGpsError()))) {
                // Solvers run when beacons and a map exist and GPS is off, or when GPS has gone 15
                // s without a fix and its last accuracy exceeds the limit.
                Log.i(LOG_TAG, "picking solver ...");
                // With a UWB tag connected no solver starts here; positions come from the UWB
                // ranging loop.
                if (!twrManager.isConnected()) {
                    if (configuration.getAttractorModeFlag()) {
                        // The attractor task reads the RSSI margin through getCount and the
                        // beacons matching the map through getBeacons.
                        new AttractorSolverTask().executeOnExecutor(getExecutor(), new BeaconSource() {

                            @Override
                            public int getCount() {
                                return attractorRssiMargin;
                            }

                            @Override
                            public List<ILBeacon> getBeacons() {
                                return beaconsMatchingMap;
                            }
                        });
                    } else {
                        new CentroidPositionTask(beaconsMatchingMap).executeOnExecutor(getExecutor(), new Void[0]);
                    }
                }
            } else if (estimatedPoint != null) {
                //just update the closest beacon
                notifyBeaconsUpdated(beaconsMatchingMap);
            }
        }
    }

    /**
     * One UWB ranging round: takes up to four valid anchors, ranges them one by one through the
     * TWR manager's continuation, smooths each range and multilaterates once at least three are
     * positive. Early exits and the end of a round call scheduleUwbRetry, which keeps the loop
     * going.
     */
    private class UwbRangingTask extends AsyncTask<Void, Void, Boolean> {
        private List<ILBeacon> beacons;

        private List<Range> ranges = new ArrayList<>();

        UwbRangingTask(List<ILBeacon> beacons) {
            this.beacons = new ArrayList<>(beacons);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (beacons.size() == 0) {
                Log.i(LOG_TAG, "No beacons visible");
                scheduleUwbRetry();
                return false;
            }

            // A round still waiting on anchor results blocks a new one, which retries later.
            if (uwbRanging) {
                Log.e(LOG_TAG, "previous UWB ranging still not finished");
                scheduleUwbRetry();
                return false;
            } else uwbRanging = true;

            // Sorts the task's own copy in place, nearest first, so filtering keeps the closest
            // four.
            BeaconSorter.sortByDistance(beacons);

            final List<ILBeacon> beaconsForCalculation = filterBeaconsForCalculation(beacons);

            if (beaconsForCalculation.size() == 0) {
                Log.e(LOG_TAG, "beaconsForCalculation size 0");
                beaconsUnusable = true;
                uwbRanging = false;
                scheduleUwbRetry();
                return false;
            } else {
                final ILBeacon highestBeacon = beaconsForCalculation.get(0);

                // Same noise rule as the centroid task: more than 5 consecutive weak rounds on an
                // outdoor-switchable map start platform location and skip this round.
                if (highestBeacon.getRssi() < -75) {
                    if (noisyBeaconCount > 5) {
                        if (map != null && map.isSwitchableToOutdoor()) {
                            startLocationTracking();
                            uwbRanging = false;
                            scheduleUwbRetry();
                            return false;
                        }
                    } else {
                        noisyBeaconCount++;
                    }
                } else {
                    noisyBeaconCount = 0;
                }
                beaconsUnusable = false;
            }


            if (map == null) {
                uwbRanging = false;
                scheduleUwbRetry();
                return false;
            }

            // A usable beacon set stops platform location if it is running.
            restartLocationFallback();

            for (ILBeacon b : beacons) {
                b.setUsedForPositionComputation(false);
            }

            for (ILBeacon b2 : beaconsForCalculation) {
                b2.setUsedForPositionComputation(false);
            }

            // At least three anchors are needed to multilaterate.
            if (twrManager.isConnected()) {
                if (beaconsForCalculation.size() >= 3) {


                    Log.i(LOG_TAG, "start UWB TWR with selected anchors. count: " + beaconsForCalculation.size());
                    final List<ILBeacon> selected = beaconsForCalculation;

                    final List<Double> distances = new ArrayList<>();
                    final List<ILBeacon> usedBeacons = new ArrayList<>();

                    //ranges the selected anchors one after another, each result triggers the next request
                    Continuation<Double> uwbRangeCont = new Continuation<Double>() {

                        @Override
                        public CoroutineContext getContext() {
                            return null;
                        }

                        int i = 0;

                        @Override
                        public void resumeWith(Object o) {
                            // A non-null result that is not a Double ends the round and schedules
                            // a retry.
                            if (o != null && !(o instanceof Double)) {
                                uwbRanging = false;
                                notifyBeaconsUpdated(selected);
                                scheduleUwbRetry();
                            } else {


                                // An anchor out of reach (null from the ranging) counts as 65535.
                                double rangeFiltered = o == null ? 65535.0 : (double) o;

                                // That out-of-reach value becomes 0, which is still blended with
                                // the anchor's previous range.
                                if (rangeFiltered == 65535.0)
                                    rangeFiltered = 0.0;


                                Double old = lastRanges.get(selected.get(i).minor);
                                if (old != null) {
                                    Log.i(LOG_TAG, "last range is there for anchor " + selected.get(i).minor);
                                    // Blends the new range with the anchor's previous one using
                                    // rangeSmoothing; the blended value is stored for the next
                                    // round.
                                    rangeFiltered = MathUtils.Companion.filterValue((float) rangeFiltered, old.floatValue(), rangeSmoothing);
                                } else {
                                    Log.i(LOG_TAG, "last range is NOT YET there for anchor " + selected.get(i).minor);
                                }

                                lastRanges.put(selected.get(i).minor, rangeFiltered);

                                // Only positive ranges join the solve, divided by 100, so a
                                // reading of 250 becomes 2.5.
                                if (rangeFiltered > 0.0) {
                                    distances.add(rangeFiltered / 100);
                                    usedBeacons.add(selected.get(i));
                                }


                                i++;

                                // Requests the next anchor with this same continuation; after the
                                // last anchor, or once the device is gone, the collected ranges
                                // are solved.
                                if (i < selected.size() && uwbDevice != null) {
                                    twrManager.getRangeToAnchor(selected.get(i).minor, uwbDevice, this);
                                } else {
                                    //compute here
                                    if (distances.size() < 3) {
                                        // Fewer than three positive ranges end the round without a
                                        // position.
                                        notifyBeaconsUpdated(beacons);
                                        uwbRanging = false;
                                        scheduleUwbRetry();
                                        return;
                                    }
                                    for (Double d : distances) {
                                        if (d <= 0.0) continue;
                                        Range r = new Range();
                                        r.setDistance(d);
                                        ranges.add(r);
                                    }

                                    List<AnchorTopology> anchorsRanging = new ArrayList<>();


                                    // Anchor positions come from each used beacon's xm, ym and zm,
                                    // in the same order as the ranges.
                                    for (ILBeacon b : usedBeacons) {
                                        AnchorTopology at = new AnchorTopology();
                                        List<Double> pos = new ArrayList<>();
                                        pos.add(b.xm);
                                        pos.add(b.ym);
                                        pos.add(b.zm);
                                        at.setPosition(pos);
                                        anchorsRanging.add(at);
                                    }

                                    List<Double> positionGuess = new ArrayList<>();
                                    //add the original coordinates, or the origin when a map switch cleared them
                                    positionGuess.add(estimatedPoint != null ? estimatedPoint.x : 0.0);
                                    positionGuess.add(estimatedPoint != null ? estimatedPoint.y : 0.0);
                                    positionGuess.add(0.0);

                                    Log.i(LOG_TAG, "got full set of ranges, size: " + ranges.size());


                                    List<Double> uwbPosition;

                                    uwbPosition = multilateration.compute(anchorsRanging, ranges, positionGuess);

                                    if (uwbPosition != null) {

                                        // The solved x and y become a distance and bearing from
                                        // the map's top-left anchor, projected geographically: x 3
                                        // and y 4 give distance 5 and bearing atan(4/3) + π/2 ≈
                                        // 2.50 rad.
                                        ElderexPoint p = new ElderexPoint(uwbPosition.get(0), uwbPosition.get(1));
                                        Log.i(LOG_TAG, "position meters scaled: " + p.toString());
                                        double bearing = Math.atan(p.y / p.x) + Math.PI / 2;
                                        double hypotenuse = Math.sqrt(Math.pow(p.x, 2) + Math.pow(p.y, 2));
                                        try {
                                            ElderexCoordinates2D c = GeoMath.destinationPoint(getMap().getTopLeftAnchorCoordinates(), hypotenuse, bearing);
                                            ElderexPoint uwbCartesian = getMap().getCartesianCoordinates(c);
                                            estimatedPoint = uwbCartesian;

                                            // In GPS mode the estimate is updated but nothing is
                                            // published.
                                            if (!usingGps) {
                                                lastBeaconFixTime = System.currentTimeMillis();
                                                Log.e(LOG_TAG, "MARK USED: " + selected.size());
                                                // Marks the selected beacons used here and in the
                                                // task's list, matching entries by equals.
                                                markBeaconsValid(selected);
                                                publishPosition(uwbCartesian, ElderexPositionUpdate.UPDATE_ORIGIN_UWB, selected);
                                            }

                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }


                                    }

                                    uwbRanging = false;
                                    notifyBeaconsUpdated(selected);
                                    scheduleUwbRetry();

                                }
                            }
                        }
                    };
                    // The first request starts the chain; results arrive in resumeWith.
                    if (uwbDevice != null)
                        twrManager.getRangeToAnchor(selected.get(0).minor, uwbDevice, uwbRangeCont);

                } else {
                    uwbRanging = false;
                    scheduleUwbRetry();
                    return false;
                }
            } else {
                uwbRanging = false;
                scheduleUwbRetry();
                return false;
            }

            // True only means the ranging chain started; the position arrives later through the
            // continuation.
            return true;
        }

        /**
         * Sets the used flag on each beacon and on its equal entry in the task's beacon list.
         */
        private void markBeaconsValid(List<ILBeacon> validBeacons) {
            for (ILBeacon b : validBeacons) {
                b.setUsedForPositionComputation(true);
                beacons.get(beacons.indexOf(b)).setUsedForPositionComputation(true);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Beacon solve: sort and filter to the nearest four valid beacons, apply the noise rule, take
     * their centroid, drop beacons that disagree with it, recompute, smooth against the previous
     * estimate and publish.
     */
    private class CentroidPositionTask extends AsyncTask<Void, Void, Boolean> {
        private List<ILBeacon> beacons;

        CentroidPositionTask(List<ILBeacon> beacons) {
            this.beacons = new ArrayList<>(beacons);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (beacons.size() == 0) {
                Log.i(LOG_TAG, "No beacons visible");
                return false;
            }

            // Sorts the task's own copy nearest first, so filtering keeps the closest four.
            BeaconSorter.sortByDistance(beacons);

            final List<ILBeacon> beaconsForCalculation = filterBeaconsForCalculation(beacons);

            if (beaconsForCalculation.size() == 0) {
                beaconsUnusable = true;
                return false;
            } else {
                final ILBeacon highestBeacon = beaconsForCalculation.get(0);

                // A weak strongest beacon raises noisyBeaconCount; once it is above 5 on an
                // outdoor-switchable map, platform location starts and the round is skipped, so
                // the seventh consecutive round below -75 dBm is the first skipped.
                if (highestBeacon.getRssi() < -75) {
                    if (noisyBeaconCount > 5) {
                        if (map != null && map.isSwitchableToOutdoor()) {
                            startLocationTracking();
                            return false;
                        }
                    } else {
                        noisyBeaconCount++;
                    }
                } else {
                    noisyBeaconCount = 0;
                }
                beaconsUnusable = false;
            }


            if (map == null) return false;

            restartLocationFallback();


            ElderexPoint position = ElderexCentroidPositionCalculator.calculatePosition(beaconsForCalculation);

            try {
                boolean anyBeaconToRemove = false;
                //drop beacons whose estimated distance disagrees with the centroid by more than 20 meters
                for (Iterator<ILBeacon> it = beaconsForCalculation.iterator(); it.hasNext(); ) {
                    final ILBeacon b = it.next();
                    // Compares each beacon's own distance estimate with its geographic distance to
                    // the centroid; a beacon 25 away that reports 3 differs by 22 and is dropped.
                    if (Math.abs(GeoMath.haversineDistance(
                            map.getGeoCoordinates(position).toRadians(),
                            b.getGeographicalPosition().toRadians()
                    ) - b.getDistance()) > 20) {
                        b.setValidatedForPositionCalculation(false);
                        b.setUsedForPositionComputation(false);
                        beacons.get(beacons.indexOf(b)).setUsedForPositionComputation(false); //remove from actual beacon list
                        it.remove();
                        anyBeaconToRemove = true;
                    }
                }

                if (beaconsForCalculation.size() == 0) {
                    beaconsUnusable = true;
                    Log.i(LOG_TAG, "Beacon signals too noisy. Cannot calculate position.");
                    return false;
                }


                //recalculate only if above changes made it hit the beaconsForCalculation list
                if (anyBeaconToRemove)
                    position = ElderexCentroidPositionCalculator.calculatePosition(beaconsForCalculation);


            } catch (NullPointerException e) {
                Log.e(LOG_TAG, "Error while calculating centroid position: ElderexMap instance became null");
                return false;
            }
            // Smoothing runs against the previous raw estimate, and the raw centroid, not the
            // smoothed point, becomes the new estimate.
            ElderexPoint smoothedPosition = smoothPoint(position, estimatedPoint);
            estimatedPoint = position;

            if (smoothedPosition == null) {
                return false;
            }

            if (!usingGps) {
                // Platform location is stopped again only while the noise counter is at most 5.
                if (noisyBeaconCount <= 5) restartLocationFallback();
                lastBeaconFixTime = System.currentTimeMillis();
                markBeaconsValid(beaconsForCalculation);
                publishPosition(smoothedPosition, ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS, beaconsForCalculation);
                return true;
            }

            return false;
        }

        private void markBeaconsValid(List<ILBeacon> validBeacons) {
            for (ILBeacon b : validBeacons) {
                b.setUsedForPositionComputation(true);
                beacons.get(beacons.indexOf(b)).setUsedForPositionComputation(true);
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread and reports the task's beacon copy even when no position was
            // published.
            notifyBeaconsUpdated(beacons);
        }
    }

    /**
     * Attractor mode: the strongest usable beacon's own position becomes the location, only when
     * it leads the second by the RSSI margin and stays strongest for verifyThreshold rounds.
     */
    private class AttractorSolverTask extends AsyncTask<BeaconSource, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(BeaconSource... sources) {


            final BeaconSource beaconSource = sources[0];

            // Filtering also caps the candidates at the nearest four.
            List<ILBeacon> sourceBeacons = filterBeaconsForCalculation(BeaconSorter.sortByDistance(new ArrayList<>(beaconSource.getBeacons())));
            int rssiMarginThreshold = beaconSource.getCount();

            final ElderexPoint position;
            final List<ILBeacon> usedBeacons = new ArrayList<>();

            if (sourceBeacons.size() >= 2) {
                List<ILBeacon> beaconsSorted = BeaconSorter.sortByDistance(sourceBeacons);
                ILBeacon winner = beaconsSorted.get(0);
                ILBeacon second = beaconsSorted.get(1);
                // With a margin of 5, a winner at -60 dBm and a second at -66 dBm differ by 6, so
                // the winner's position is used; a second at -63 leaves a lead of 3 and no
                // position.
                if (winner.getRssi() - second.getRssi() >= rssiMarginThreshold) {
                    position = winner.getPosition();
                    winner.setUsedForPositionComputation(true);
                    second.setUsedForPositionComputation(true);
                    usedBeacons.add(winner);
                    usedBeacons.add(second);
                } else {
                    position = null;
                }
            } else if (sourceBeacons.size() == 1) {
                // A lone beacon wins without any margin.
                ILBeacon winner = sourceBeacons.get(0);
                position = winner.getPosition();
                winner.setUsedForPositionComputation(true);
                usedBeacons.add(winner);
            } else {
                position = null;
            }

            // Any winner counts as a beacon fix and stops platform location, even before it is
            // verified.
            if (usedBeacons.size() > 0) {
                restartLocationFallback();
                Log.d(LOG_TAG, "strongest beacon: " + usedBeacons.get(0).getMinor());

                lastBeaconFixTime = System.currentTimeMillis();
                //the user needs to continually stay in attractor zone in order to avoid random switching between beacons
                if (lastStrongestAddress != null && lastStrongestAddress.equals(usedBeacons.get(0).getBluetoothDevice().getAddress())) { //same beacon is strongest used
                    attractedCount++;

                    Log.d(LOG_TAG, "attractedToSameBeaconCounter: " + attractedCount);
                    // Publishes when the same address has led verifyThreshold rounds in a row, or
                    // on any repeat lead while there is no estimate; with a threshold of 2 the
                    // second consecutive lead publishes.
                    if (attractedCount >= verifyThreshold || estimatedPoint == null) {
                        Log.d(LOG_TAG, "verified output !!");
                        attractedCount = 0;
                        estimatedPoint = position;
                        lastBeaconFixTime = System.currentTimeMillis();
                        publishPosition(position, ElderexPositionUpdate.UPDATE_ORIGIN_BEACONS_ATTRACTOR, usedBeacons);
                    }
                } else {
                    Log.d(LOG_TAG, "different beacon is strongest, reset");
                    // A new leader starts its count at 1, so with a threshold of 2 it publishes on
                    // its next consecutive lead.
                    attractedCount = 1;
                    lastStrongestAddress = usedBeacons.get(0).getBluetoothDevice().getAddress();
                }

            }
            // Reported on the handler thread whether or not a position was published.
            final List<ILBeacon> beacons = beaconSource.getBeacons();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyBeaconsUpdated(beacons);
                }
            });
            return null;
        }
    }

}
