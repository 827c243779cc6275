package com.elderex.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/**
 * This class spares developer from managing logs by using this handy service instance. It
 * periodically processes the logs in background in interval defined at
 * {@code LogsManager#DEFAULT_POST_INTERVAL_MINUTES}.
 */
public class LogsService extends Service {
    /**
     * Action responsible for (re)starting the service and related pending intents and immediately
     * sending all the log items.
     */
    public static final String ACTION_START_SERVICE = "com.elderex.log.LogsService.ACTION_START_SERVICE";

    /**
     * Action responsible for immediate stopping the service.
     */
    public static final String ACTION_STOP_SERVICE = "com.elderex.log.LogsService.ACTION_STOP_SERVICE";

    /**
     * Action responsible for restarting the service. If the vault still contains log items the
     * service is started, otherwise it is stopped.
     */
    public static final String ACTION_RESTART_SERVICE = "com.elderex.log.LogsService.ACTION_RESTART_SERVICE";

    /**
     * Action for processing all the vault's log files. Other service's actions leads to this one in
     * various ways.
     */
    public static final String ACTION_POST_ALL_LOGS = "com.elderex.log.LogsService.ACTION_POST_ALL_LOGS";

    /**
     * Action for intent class broadcasted when the post of a log to the defined URL fails due to HTTP
     * errors or a host not responding.
     */
    public static final String ACTION_PROBLEMATIC_LOG = "com.elderex.log.LogsService.ACTION_PROBLEMATIC_LOG";

    public static final String TAG = LogsService.class.getCanonicalName();

    /**
     * This is cleared once the vault is found empty. onTaskRemoved reads it to decide whether to
     * schedule a restart.
     */
    private boolean shouldAutoRestartService = true;
    /**
     * Only one post alarm is kept at a time. It is cancelled before a new one is armed.
     */
    private PendingIntent postLogsPendingIntent;
    private Postman mPostman;

    private Postman.PostLogsListener postLogsResultListener = new Postman.PostLogsListener() {
        @Override
        public void onSuccess() {
            Log.i(TAG, "Processing of the log files finished. Next processing in: "
                    + LogsManager.DEFAULT_POST_INTERVAL_MINUTES + " min.");
            // Each finished batch arms the next run one interval later. Runs form a chain of
            // one-shot alarms, not a repeating alarm.
            reschedulePostLogsJob();
        }

        @Override
        public void onLogPosted(LogItem logItem) {
            // Each file is deleted as soon as its post succeeds, so a later failure in the batch
            // never resends it.
            LogsManager.removeLogFromVault(getApplicationContext(), logItem);
        }

        @Override
        public void onProblematicLog(LogItem logItem, Error error) {
            sendBroadcast(LogsManager.getProblematicLogErrorIntent(logItem, error));
        }

        @Override
        public void onError(Error error) {
            // Only ERROR_NO_LOGS stops the service and turns off auto-restart. Other errors, such
            // as no network or a batch already running, just wait one more interval.
            if(error.getMessage().equals(Postman.ERROR_NO_LOGS)) {
                Log.i(TAG, error.getMessage());
                shouldAutoRestartService = false;
                stopSelf();
            } else {
                Log.e(TAG, error.getMessage());
                reschedulePostLogsJob();
            }
        }
    };

    private void reschedulePostLogsJob() {
        cancelPendingJobs();
        postLogsPendingIntent = getPostLogsPendingIntent();
        // 15 min * 60 * 1000 = 900000 ms.
        schedulePendingIntent(postLogsPendingIntent, LogsManager.DEFAULT_POST_INTERVAL_MINUTES * 60 * 1000);
    }

    private void cancelPendingJobs() {
        if(postLogsPendingIntent != null) {
            getAlarmManager().cancel(postLogsPendingIntent);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the alarm keeps a destroyed service from being started again by a pending
        // post.
        cancelPendingJobs();
        super.onDestroy();
    }

    private Postman getPostman() {
        if(mPostman == null) {
            mPostman = new Postman(getApplicationContext());
        }

        return mPostman;
    }

    /**
     * Handles binding to the activity. Returns current instance of LogsService.
     */
    public class LocalBinder extends Binder {
        public LogsService getService() {
            // Return this instance of LogsService so clients can call public methods
            return LogsService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                processAction(action, intent);
            }
        }

        // With START_STICKY the system may recreate the service with a null intent, which the
        // checks above ignore.
        return START_STICKY;
    }

    private void processAction(String action, Intent intent) {
        Log.i(TAG, "LogsService received action: " + action);
        switch (action) {
            case ACTION_START_SERVICE:
                start();
                break;

            case ACTION_STOP_SERVICE:
                stopSelf();
                break;

            case ACTION_POST_ALL_LOGS:
                LogsManager.postAllLogs(getApplicationContext(), getPostman(), postLogsResultListener);
                break;

            case ACTION_RESTART_SERVICE:
                // A restart first reads the vault. If logs remain, the service starts again; if it
                // is empty, the service stops for good.
                Bundle actionArguments = new Bundle();
                actionArguments.putParcelable(LogsVault.ARGUMENT_LOGS_DELIVERER, new LogsVault.LogItemsListener() {
                    @Override
                    public void logItemsReceived(List<LogItem> logItemList) {
                        if(logItemList != null && logItemList.size() > 0) {
                            shouldAutoRestartService = true;
                            start();
                        } else {
                            Log.i(TAG, "No logs left in the vault. Service shutting down ");
                            shouldAutoRestartService = false;
                            stopSelf();
                        }
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                });
                LogsVault.performAction(getApplicationContext(), LogsVault.ACTION_GET_LOGS, actionArguments);
                break;

            default:
                break;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // If there may still be log files in the vault, schedule a restart of the service
        if (shouldAutoRestartService) {
            Log.i(TAG, "LogsVault is probably not empty. Restarting the service");
            // The restart is requested 5000 ms after the task is removed.
            schedulePendingIntent(getRestartPendingIntent(), 5000);
        }

        super.onTaskRemoved(rootIntent);
    }

    private PendingIntent getRestartPendingIntent() {
        // Both PendingIntents use request code 1 but differ in action, so they do not replace each
        // other. FLAG_ONE_SHOT lets each fire only once.
        return PendingIntent.getService(getApplicationContext(), 1, getRestartIntent(), PendingIntent.FLAG_ONE_SHOT);
    }

    private PendingIntent getPostLogsPendingIntent() {
        return PendingIntent.getService(getApplicationContext(), 1, getPostLogsIntent(), PendingIntent.FLAG_ONE_SHOT);
    }

    private Intent getPostLogsIntent() {
        final Intent postLogsIntent = new Intent(getApplicationContext(), LogsService.class);
        postLogsIntent.setAction(LogsService.ACTION_POST_ALL_LOGS);
        postLogsIntent.setPackage(getPackageName());
        return postLogsIntent;
    }

    private Intent getRestartIntent() {
        Intent restartIntent = new Intent(getApplicationContext(), LogsService.class);
        restartIntent.setAction(LogsService.ACTION_RESTART_SERVICE);
        restartIntent.setPackage(getPackageName());
        return restartIntent;
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
    }

    private void schedulePendingIntent(final PendingIntent pendingIntent, final long delay) {
        // ELAPSED_REALTIME counts time spent asleep but does not wake the device. An alarm due
        // during sleep fires at the next wake.
        getAlarmManager().set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay,
                pendingIntent);
    }

    /**
     * Immediately processes all the remaining pending logs and restart repeating job,
     * so the next processing will take place after interval of
     * {@code LogsManager#DEFAULT_POST_INTERVAL_MINUTES}.
     */
    private void start() {
        // This posts first, then arms the alarm. When the batch ends it reschedules again,
        // cancelling and replacing this alarm.
        processAction(ACTION_POST_ALL_LOGS, new Intent());
        reschedulePostLogsJob();
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * The LocalBinder returns this instance directly, so only clients in the same process can use
     * it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
