package com.elderex.log;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;

/**
 * This class allows to:
 * <ul>
 * <li>Send logs immediately.</li>
 * <li>Manage logs.</li>
 * <li>Add logs to the queue of logs to be sent (using HTTP POST method with a JSON body to
 * provided URL address).</li>
 * </ul>
 */
public class LogsManager {
    /**
     * Interval to define how often next processing of logs should be done.
     */
    public static final int DEFAULT_POST_INTERVAL_MINUTES = 15;

    /**
     * Setting this static to true will make this library not handle log sending. This is useful
     * if user wants to manage this functionality himself.
     */
    public static boolean DELEGATE_SENDING = false;

    private static final String TAG = LogsManager.class.getCanonicalName();

    /**
     * Checks which API should be used for handling logs post processing
     * @return True -> new Job Scheduler API,
     *         False -> legacy Service
     */
    private static boolean usingJobSchedulerApi() {
        // LOLLIPOP is API 21, the level that added JobScheduler. Older devices use LogsService
        // driven by AlarmManager instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Start LogItems processing which will happen in defined interval.
     *
     * @param context
     *         Main activity or other component application context.
     */
    public static void start(Context context) {
        if(usingJobSchedulerApi()) {
            // The periodic job covers later runs. The immediate job sends what is already in the
            // vault without waiting a full interval.
            PostLogsScheduler.schedulePeriodic(context);
            PostLogsScheduler.scheduleImmediate(context);
        } else {
            // On older devices the start action makes the service post all logs at once and then
            // arm its own alarm chain.
            Intent startLogsIntent = new Intent(context, LogsService.class);
            startLogsIntent.setAction(LogsService.ACTION_START_SERVICE);
            context.startService(startLogsIntent);
        }
    }

    /**
     * Stops LogItems processing.
     *
     * @param appContext
     *         Application context.
     */
    public static void stop(Context appContext) {
        if(usingJobSchedulerApi()) {
            try {
                // A NullPointerException here is only logged, so stop() never throws when no
                // scheduler instance is available.
                PostLogsScheduler.cancelAll(appContext);
            } catch (NullPointerException e) {
                Log.e(TAG, "Cannot cancel jobs because job scheduler instance is null");
            }
        } else {
            // Stopping also goes through startService. The action, not the call, makes the service
            // stop itself.
            Intent stopLogsIntent = new Intent(appContext, LogsService.class);
            stopLogsIntent.setAction(LogsService.ACTION_STOP_SERVICE);
            appContext.startService(stopLogsIntent);
        }
    }

    /**
     * Returns all LogItems in asynchronous way directly back to implemented by delegate
     * deliverer interface.
     *
     * @param appContext
     *         Application context.
     * @param logsDelivererParcelable
     *         Interface by which this method returns LogItems.
     */
    public static void getAllLogs(Context appContext, Parcelable logsDelivererParcelable) {
        // The deliverer is passed in a Bundle to a vault task, which calls it later on the main
        // thread.
        Bundle actionArguments = new Bundle();
        actionArguments.putParcelable(LogsVault.ARGUMENT_LOGS_DELIVERER, logsDelivererParcelable);
        LogsVault.performAction(appContext, LogsVault.ACTION_GET_LOGS, actionArguments);
    }

    /**
     * Adds LogItem to the vault
     *
     * @param appContext
     * @param logItem
     */
    public static void addLog(Context appContext, LogItem logItem) {
        Bundle actionArguments = new Bundle();
        actionArguments.putParcelable(LogsVault.ARGUMENT_NEW_LOG_ITEM, logItem);
        LogsVault.performAction(appContext, LogsVault.ACTION_ADD_LOG, actionArguments);
    }

    /**
     * Sends LogItem immediately with helper post method.
     *
     * @param appContext
     * @param logItem
     */
    public static void post(final Context appContext, final LogItem logItem) {
        // Each call gets a new Postman, so this single post never shares the in-progress flag or
        // job list of the service's Postman.
        Postman postman = new Postman(appContext);
        postman.postLog(logItem, new Postman.PostLogListener() {
            @Override
            public void onSuccess(LogItem item) {
                // Nothing happens if the log has been posted.
            }

            @Override
            public void onError(LogItem item, Error error) {
                // If an error occurs the log is saved to the log vault as a fallback
                Bundle actionArguments = new Bundle();
                // The failed item goes into the vault. It gets a new id there and is sent with the
                // next batch.
                actionArguments.putParcelable(LogsVault.ARGUMENT_NEW_LOG_ITEM, logItem);
                LogsVault.performAction(appContext, LogsVault.ACTION_ADD_LOG, actionArguments);
            }

            @Override
            public void onDelegated(LogItem item) {
                // Nothing happens when sending is delegated
            }
        });
    }

    /**
     * Processes all the pending items from the logs vault.
     *
     * @param appContext
     *         Application context.
     * @param postman
     *         Postman used to send the logs.
     */
    static void postAllLogs(final Context appContext,
                                    final Postman postman, final Postman.PostLogsListener postLogsListener) {
        // The Bundle stays in this process and goes to the vault task as is, so this same listener
        // instance is read back. Its parcel methods therefore write nothing.
        LogsVault.LogItemsListener logItemsListener = new LogsVault.LogItemsListener() {
            @Override
            public void logItemsReceived(List<LogItem> logItemList) {
                postman.postLogs(logItemList, postLogsListener);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

            }
        };

        Bundle actionArguments = new Bundle();
        actionArguments.putParcelable(LogsVault.ARGUMENT_LOGS_DELIVERER, logItemsListener);
        LogsVault.performAction(appContext, LogsVault.ACTION_GET_LOGS, actionArguments);
    }

    /**
     * Extras are "log_item", "error_message" and "error_cause". The error must carry a cause,
     * because the cause's message is read.
     */
    static Intent getProblematicLogErrorIntent(LogItem log, Error error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(LogsService.ACTION_PROBLEMATIC_LOG);
        errorIntent.putExtra("log_item", log);
        errorIntent.putExtra("error_message", error.getMessage());
        errorIntent.putExtra("error_cause", error.getCause().getMessage());
        return errorIntent;
    }

    /**
     * This method remove the specified log from the log vault
     * @param appContext
     * @param log
     */
    public static void removeLogFromVault(final Context appContext, final LogItem log) {
        // The deletion is queued from a new thread. The vault still runs it in order with its
        // other actions.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle actionArguments = new Bundle();
                actionArguments.putParcelable(LogsVault.ARGUMENT_LOG_ITEM_OBJECT, log);
                LogsVault.performAction(appContext, LogsVault.ACTION_DELETE_LOG, actionArguments);
            }
        }).start();
    }
}
