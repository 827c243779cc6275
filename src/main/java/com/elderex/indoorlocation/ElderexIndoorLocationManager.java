package com.elderex.indoorlocation;

import android.app.Notification;

import com.elderex.indoorlocation.logger.Logger;
import com.elderex.iot.ConnectionListener;
import com.elderex.uwb.twr.model.Device;

import java.io.InputStream;
import java.util.List;

/**
 * Positioning controls of the SDK, obtained through
 * ElderexIndoorLocationSDK.getIndoorLocationManager(). Several members come in pairs: bind and
 * unbind, start and stop, connectUwbTag and disconnectTag, setRangedBeaconsNotifier and
 * removeRangedBeaconsNotifier. Scan timing is set separately for foreground and background, each
 * as a scan period and a period between scans, all in milliseconds.
 */
public interface ElderexIndoorLocationManager {

    /**
     * Connects the given UWB tag and starts ranging.
     *
     * @param deviceToConnect target BLE device to start UWB ranging process
     * @param connectionListener listener notified about the connection result
     */
    public void connectUwbTag(Device deviceToConnect, ConnectionListener connectionListener);

    /**
     * Disconnects from the tag and stops all UWB operations.
     */
    public void disconnectTag();

    void disableForegroundServiceScanning();

    public InputStream getCurrentMapOverlayInputStream();

    /**
     * Method for getting the last position update calculated by the SDK.
     *
     * @return most recent position update
     */
    public ElderexPositionUpdate getLastPositionUpdate();

    /**
     * Get the map that is currently used for positioning.
     * @return ElderexMap
     */
    public ElderexMap getMap();

    /**
     * Get a list of maps included in current namespace
     * @return List of ElderexMap
     */
    public List<ElderexMap> getMaps();

    /**
     * Get a map with given UUID
     * @param mapUUID UUID of the map to retrieve
     * @return ElderexMap
     */
    public ElderexMap getMapWithUuid(String mapUUID);

    /**
     * Returns boolean value indicating if device is currently moving.
     * @return true when moving false when not moving
     */
    public boolean isMoving();

    /**
     * Returns the information if the positioning service is started.
     * @return TRUE when the positioning service is started
     */
    public boolean isStarted();

    /**
     * Query counterpart to connectUwbTag and disconnectTag.
     */
    public boolean isUwbTagConnected();

    /**
     * Binds the positioning service.
     */
    public void bind();

    /**
     * Remove the {@link ElderexRangedBeaconsNotifier} object.
     *
     * @param notifier the {@link ElderexRangedBeaconsNotifier} object to remove
     * @return Boolean True if the object has been removed, false otherwise
     */
    public boolean removeRangedBeaconsNotifier(ElderexRangedBeaconsNotifier notifier);

    /**
     * Sets the accuracy threshold.
     *
     * @param accuracyThreshold
     */
    void setAccuracyThreshold(int accuracyThreshold);

    /**
     * Sets the number of attractor checks.
     *
     * @param attractorChecks
     */
    void setAttractorChecks(int attractorChecks);

    /**
     * Sets the RSSI difference threshold used for attractors.
     *
     * @param rssiDifferenceThreshold
     */
    void setAttractorRssiDifferenceThreshold(int rssiDifferenceThreshold);

    /**
     * Sets how often the ranging process will occur when the service is in the background
     *
     * @param milliseconds the time between scans in the background
     */
    void setBackgroundBetweenScanPeriod(long milliseconds);

    public void setBackgroundOperationEnabled(boolean backgroundOperationEnabled, Notification notification);

    /**
     * Sets how long the ranging process will last when the service is in background
     *
     * @param milliseconds
     */
    void setBackgroundScanPeriod(long milliseconds);

    /**
     * Sets if the SDK can use GPS positioning.
     *
     * @param gpsLocationProviderUsageEnabled boolean indicating if GPS based location provider can be used
     */
    public void setCanUseGPSLocationProvider(boolean gpsLocationProviderUsageEnabled);

    /**
     * Set the {@link ElderexCompassListener} to be notified about the device compass state
     *
     * @param compassListener the listener to set
     */
    public void setCompassListener(ElderexCompassListener compassListener);

    /**
     * Sets how often the ranging process will occur when the service is in the foreground
     *
     * @param milliseconds
     */
    void setForegroundBetweenScanPeriod(long milliseconds);

    /**
     * Sets how long the ranging process will last when the service is in the foreground
     *
     * @param milliseconds
     */
    void setForegroundScanPeriod(long milliseconds);

    /**
     * Set listener for IndoorLocationManager's events
     *
     * @param indoorLocationDelegate listener for location updates
     */
    void setIndoorLocationDelegate(ElderexIndoorLocationDelegate indoorLocationDelegate);

    /**
     * Sets a Logger
     *
     * @param logger
     */
    void setLogger(Logger logger);

    /**
     * Set if the positions should be logged to the external service for
     * analytics and statistical purposes.
     *
     * @param loggingPositionsEnabled boolean indicating if positions should be logged to the analytics engine
     */
    public void setLoggingPositionsForAnalyticsEnabled(boolean loggingPositionsEnabled);

    /**
     * Sets the map to be used by the SDK.
     *
     * @param mapUUID
     */
    public void setMap(String mapUUID);

    /**
     * Sets the SDK mode of operation.
     *
     * @param mode
     */
    void setModeOfOperation(int mode);

    /**
     * Set the ElderexMotionMonitorListener to be notified about pedestrian activity state.
     *
     * @param motionListener
     */
    public void setMotionListener(ElderexMotionMonitorListener motionListener);

    /**
     * Set the {@link ElderexParticleFilterListener} to be notified about the particle filter position candidates.
     *
     * @param particleFilterListener
     */
    void setParticleFilterListener(ElderexParticleFilterListener particleFilterListener);

    /**
     * Sets the spread of the particle filter that is responsible for position estimation.
     *
     * @param sigmaX
     * @param sigmaY
     */
    void setParticleFilterSpread(double sigmaX, double sigmaY);

    /**
     * Sets if the particle filtering should be used.
     *
     * @param particleFilteringEnabled
     */
    void setParticleFilteringEnabled(boolean particleFilteringEnabled);

    /**
     * Sets if the pedestrian dead reckoning should be used.
     *
     * @param pedestrianDeadReckoningEnabled
     */
    void setPedestrianDeadReckoningEnabled(boolean pedestrianDeadReckoningEnabled);

    /**
     * Sets the {@link ElderexRangedBeaconsNotifier} to be notified about the nearby beacons.
     *
     * @param notifier the {@link ElderexRangedBeaconsNotifier} object to be notified about the nearby beacons
     */
    public void setRangedBeaconsNotifier(ElderexRangedBeaconsNotifier notifier);

    /**
     * Sets the rssi threshold for beacons.
     *
     * @param value
     */
    void setRssiThreshold(int value);

    /**
     * Sets if the transition zones should be used for floor switching.
     *
     * @param transitionZonesFloorSwitchingEnabled
     */
    void setTransitionZonesFloorSwitchingEnabled(boolean transitionZonesFloorSwitchingEnabled);

    /**
     * Sets the UWB distance averaging coefficient.
     *
     * @param distanceAvgCoefficient
     */
    public void setTwrDistanceAvgCoefficient(int distanceAvgCoefficient);

    /**
     * Sets the UWB ranging interval.
     *
     * @param twrInterval
     */
    public void setTwrInterval(long twrInterval);

    /**
     * Sets whether rectified maps should be used.
     *
     * @param useRectified
     */
    public void setUseRectifiedMaps(boolean useRectified);

    /**
     * Starts the SDK and its' services
     *
     * @param indoorLocationManagerStartCallback
     */
    void start(ElderexStartCallback indoorLocationManagerStartCallback);

    /**
     * Stops the SDK and its' services.
     */
    void stop();

    /**
     * Removes the binding to the positioning service.
     */
    public void unbind();
}
