/*
 * Receives problematic-log broadcasts and decides whether a failed upload is resent. A log item is
 * requeued through LogsManager only if it is tagged by either position logger, was aimed at the
 * il_log_multi endpoint and its content still parses as a PositionLogBatch; otherwise it is
 * dropped.
 */
package com.elderex.indoorlocation.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.fetch.ApplicationFetcher;
import com.elderex.log.LogItem;
import com.elderex.log.LogsManager;
import com.elderex.log.LogsService;

public class ProblematicLogBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = "com.elderex.indoorlocation.logger.ProblematicLogBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(LogsService.ACTION_PROBLEMATIC_LOG)) {
            LogItem logItem = intent.getParcelableExtra("log_item");

            // Both a logger tag and the endpoint URL must match, so items from other loggers or
            // endpoints fall through untouched.
            if ((logItem.getTags().contains(BatchingPositionLogger.TAG) || logItem.getTags().contains(RealTimeLogger.TAG)) && logItem.getUrl().equals(ApplicationFetcher.getBaseUrl() + "/u_applications/il_log_multi")) {
                String content = logItem.getContent();

                try {
                    // re-add the log only if its content still parses as a position batch
                    LoganSquare.parse(content, PositionLogBatch.class);

                    Log.i(TAG, "Log is all right. Adding it again to the LogsService module...");
                    LogsManager.addLog(context, logItem);
                } catch (Exception e) {
                    Log.e(TAG, "Problematic log item is actually corrupted. Discarding...");

                    // corrupted for any reason, it will be discarded
                }
            }
        }
    }
}
