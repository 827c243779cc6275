/*
 * Runs as a started and bindable Android service whose one handled action flushes the batched
 * position logs to the server. The boot receiver starts it with ACTION_POST_LOGS, and when the
 * app's task is removed the service schedules that same action to arrive again a few seconds
 * later. Binding clients get the running instance through LocalBinder.
 */
package com.elderex.indoorlocation.implementation.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.elderex.indoorlocation.implementation.fetch.ApplicationFetcher;
import com.elderex.indoorlocation.logger.BatchingPositionLogger;

/**
 * This is a service which sends logs to the server when the app is not running.
 */

public class ElderexIndoorLocationService extends Service {

    public static final String ACTION_POST_LOGS = "com.elderex.indoorlocation.implementation.service.ElderexIndoorLocationService.ACTION_POST_LOGS";
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ElderexIndoorLocationService getService() {
            return ElderexIndoorLocationService.this;
        }
    }

    /**
     * Perform service action.
     * @param action Action to be performed by the service
     */
    private void handleAction(String action) {
        Log.i("ElderexILService", "Received action: " + action);
        switch (action) {
            case ACTION_POST_LOGS:
                // Each call builds a new logger for the server's multi-log endpoint and flushes
                // it.
                new BatchingPositionLogger(this.getApplicationContext(), ApplicationFetcher.getBaseUrl() + "/u_applications/il_log_multi").flush();
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent reaches this method when the system restarts a sticky service, and the
        // check skips it.
        if (intent != null) {
            handleAction(intent.getAction());
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent broadcastIntent = new Intent(getApplicationContext(), ElderexIndoorLocationService.class);
        broadcastIntent.setAction(ACTION_POST_LOGS);
        broadcastIntent.setPackage(this.getPackageName());
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent broadcastPendingIntent = PendingIntent.getService(getApplicationContext(), 1, broadcastIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager manager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME fires 3000 ms later without waking the device, starting the service
        // again with the post-logs action.
        manager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000, broadcastPendingIntent);

        super.onTaskRemoved(rootIntent);
    }

}
