/*
 * Relays Android platform location fixes to a single callback. Once fine-location permission is
 * granted, startListening registers this object for GPS status events and for updates from the
 * GPS, network and passive providers, and stopListening removes these registrations. When the GPS
 * engine starts, the last known fix is pushed at once, so the callback need not wait for a new
 * fix.
 */
package com.elderex.indoorlocation.implementation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class LocationTracker implements LocationListener, GpsStatus.Listener {

	private static final String TAG = "LocationTracker";

	private LocationManager locationManager;

	private LocationUpdateCallback listener;

	private Context context;
	/**
	 * Becomes true only after registration succeeds. A denied permission leaves it unchanged.
	 */
	private boolean listening = false;

	LocationTracker(Context context, LocationUpdateCallback listener) {
		this.context = context;
		this.listener = listener;
	}

	private LocationManager getLocationManager() {
		// Fetched lazily on first use and then reused.
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		return locationManager;
	}

	boolean isListening() {
		return listening;
	}

	void notifyLastKnownLocation() {
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// With enabledOnly set to false, the best provider may be a disabled one.
			// getLastKnownLocation can return null, and that null is passed on unchanged.
			onLocationChanged(getLocationManager().getLastKnownLocation(getLocationManager().getBestProvider(new Criteria(), false)));
		}
	}

	/**
	 * Register for GPS status and location updates.
	 */
	public void startListening() {

		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "Registering for GPS updates");
			// Removing before adding leaves one GPS status registration for this object.
			getLocationManager().removeGpsStatusListener(this);
			getLocationManager().addGpsStatusListener(this);
			// A zero time and distance mean every fix each provider produces is delivered, all of
			// them to onLocationChanged.
			getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this);
			getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, this);
			getLocationManager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, this);
			listening = true;
		} else {
			Log.e(TAG, "Cannot listen to GPS status changes because Manifest.permission.ACCESS_FINE_LOCATION is not granted");
		}

	}

	/**
	 * Unregister from location updates.
	 */
	public void stopListening() {
		Log.i(TAG, "Unregistering from GPS updates");

		// Clears all three provider registrations for this listener.
		getLocationManager().removeUpdates(this);
		getLocationManager().removeGpsStatusListener(this);
		listening = false;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
			// Other GPS events are ignored.
			case GpsStatus.GPS_EVENT_STARTED:
				notifyLastKnownLocation();
				break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		listener.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public interface LocationUpdateCallback {
		void onLocationChanged(Location location);
	}
}
