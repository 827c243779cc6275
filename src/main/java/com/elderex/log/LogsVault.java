/*
 * Stores log items as one JSON file each in an app-private directory and serves three requests
 * (add, list and delete), each submitted as an action name plus a Bundle. performAction wraps
 * every request in an AsyncTask on AsyncTask.SERIAL_EXECUTOR, so file work runs off the calling
 * thread and requests finish in the order they were submitted. A list request reads every file,
 * drops unreadable ones and hands the items to a LogItemsListener on the main thread. The id given
 * on add doubles as the file name, which is how a later delete finds the file.
 */
package com.elderex.log;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.elderex.log.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for storing the log items via its static access in synchronized manner.
 *
 */
public class LogsVault {

    public static final String TAG = LogsVault.class.getCanonicalName();

    /**
     * These keys and action names are shared with LogsManager and LogsService; a key that differs
     * between the caller and doInBackground makes getParcelable return null.
     */
    static final String ARGUMENT_LOGS_DELIVERER = "argument_logs_deliverer";
    static final String ACTION_GET_LOGS = "action_get_logs";
    static final String ACTION_ADD_LOG = "action_add_log";
    static final String ARGUMENT_NEW_LOG_ITEM = "argument_new_log_item";
    static final String ACTION_DELETE_LOG = "action_delete_log";
    static final String ARGUMENT_LOG_ITEM_OBJECT = "argument_log_item_object";

    /**
     * Interface of the logs deliverer. The should have some action on {@code logItemsReceived} like
     * sending the logs, or displaying them.
     */
    public interface LogItemsListener extends Parcelable {
        /**
         * Called on the main thread with the items read; the list is empty, not null, when the
         * directory holds no valid log files. Extending Parcelable is what lets an instance be put
         * into the argument Bundle.
         */
        void logItemsReceived(List<LogItem> logItemList);
    }

    /**
     * synchronized only guards task creation; the ordering comes from SERIAL_EXECUTOR, which runs
     * one task at a time across the process. Example: addLog followed by getAllLogs writes the
     * file before the listing reads the directory.
     */
    static synchronized void performAction(final Context appContext,
                                           final String action, final Bundle arguments) {

        HandleLogsVaultActionAsyncTask asyncTask =
                new HandleLogsVaultActionAsyncTask(appContext, action);

        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, arguments);
    }

    private static class HandleLogsVaultActionAsyncTask extends AsyncTask<Bundle,Void,Void> {

        private Context context;
        private String action;

        HandleLogsVaultActionAsyncTask(Context context, String action) {
            this.context = context;
            this.action = action;
        }

        @Override
        protected Void doInBackground(Bundle... params) {
            // Only the first Bundle is read; performAction always passes exactly one.
            Bundle arguments = params[0];
            switch (action) {
                case ACTION_GET_LOGS:
                    LogItemsListener logsDeliverer =
                            arguments.getParcelable(ARGUMENT_LOGS_DELIVERER);

                    // Without a deliverer the directory is not read at all.
                    if(logsDeliverer != null) {
                        final List<LogItem> logs = getLogs(context);

                        // The list is built on the background thread, but the listener is run
                        // through the main looper.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                logsDeliverer.logItemsReceived(logs);
                            }
                        });
                    }
                    break;

                case ACTION_ADD_LOG:
                    // The id is the elapsed-realtime milliseconds, a random UUID and ".json", and is
                    // also the file name, e.g. "123456-<uuid>.json". Any id the item had is replaced.
                    LogItem logItem = arguments.getParcelable(ARGUMENT_NEW_LOG_ITEM);
                    // The log item id is generated when it is added to the log vault
                    logItem.setId(SystemClock.elapsedRealtime() + "-" + UUID.randomUUID() + ".json");
                    // The file content is logItem.toString(); getLogs later expects a JSON object
                    // with id, content, url and tags keys and deletes the file otherwise.
                    FileUtil.writeDataStringStreamToFile(context,
                            logItem.toString(), logItem.getId(), LOG_DIRECTORY_NAME);
                    break;

                case ACTION_DELETE_LOG:
                    LogItem logItemToDelete = arguments.getParcelable(ARGUMENT_LOG_ITEM_OBJECT);
                    // Deletion is by id used as file name, so the item must carry the id from an
                    // earlier add, as items returned by getLogs do.
                    FileUtil.deleteFile(context, logItemToDelete.getId(), LOG_DIRECTORY_NAME);
                    break;

                default:
                    break;
            }
            return null;
        }
    }

    /**
     * This must match the "elderex_logs" literal used for adding and deleting files.
     */
    private static final String LOG_DIRECTORY_NAME = "elderex_logs";

    /**
     * Rebuilds items from every regular file in the log directory and skips subdirectories. Files
     * without the .json suffix and files that fail to read or parse are deleted, so a listing also
     * cleans the directory. The order follows File.listFiles, which guarantees none.
     */
    private static List<LogItem> getLogs(Context applicationContext) {
        ArrayList<LogItem> logItemList = new ArrayList<>();

        File logsDirectory = applicationContext.getDir(LOG_DIRECTORY_NAME, Context.MODE_PRIVATE)
                .getAbsoluteFile();
        for(File logFile : logsDirectory.listFiles()) {
            if(!logFile.isDirectory()) {
                if(logFile.getName().endsWith(".json")) {
                    try {
                        String logString = FileUtil.inputStreamToString(FileUtil.getInputStreamFromFile(
                                applicationContext,
                                logFile.getName(),
                                LOG_DIRECTORY_NAME));

                        JSONObject logJsonObject = new JSONObject(logString);


                        List<String> tagsList = new ArrayList<>();

                        // A missing tags array throws JSONException, which sends the file to the
                        // delete branch below.
                        for(int i = 0; i < logJsonObject.getJSONArray("tags").length(); ++i) {
                            tagsList.add(logJsonObject.getJSONArray("tags").getString(i));
                        }

                        LogItem logItem = new LogItem(logJsonObject.getString("content"), logJsonObject.getString("url"));
                        // The id comes from the stored JSON, not the file name; ACTION_DELETE_LOG
                        // deletes by this id, so it hits the file only while the two match, as
                        // ACTION_ADD_LOG writes them.
                        logItem.setId(logJsonObject.getString("id"));
                        logItem.setTags(tagsList);

                        logItemList.add(logItem);
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "Log file " + logFile.getName() + " corrupted. Deleting file.");
                        e.printStackTrace();
                        FileUtil.deleteFile(applicationContext, logFile.getName(), LOG_DIRECTORY_NAME);
                    }
                } else {
                    FileUtil.deleteFile(applicationContext, logFile.getName(), LOG_DIRECTORY_NAME);
                }
            }
        }

        return logItemList;
    }
}
