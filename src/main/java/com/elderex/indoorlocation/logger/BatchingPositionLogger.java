/*
 * Buffers position fixes into on-disk batches through PositionLogBatchStore and later hands each
 * batch to LogsManager as a serialized LogItem. log() appends to the newest batch; when the store
 * refuses, it starts a fresh batch from the fix's app, user and map fields and appends again.
 * Starting a batch also posts a main-thread loop that calls flush() and reposts itself every 60
 * seconds.
 */
package com.elderex.indoorlocation.logger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.util.FileUtils;
import com.elderex.log.LogItem;
import com.elderex.log.LogsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BatchingPositionLogger extends Logger {

    public static final String TAG = "com.elderex.indoorlocation.logger.a";

    private Context context;
    private String logName;
    /**
     * Bound to the main looper, so the flush loop runs on the UI thread.
     */
    private final Handler handler;

    public BatchingPositionLogger(Context context, String logName) {
        this.context = context;
        this.logName = logName;
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void schedulePeriodicFlush() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                flush();
                handler.postDelayed(this, 60000);
            }
        });
    }

    @Override
    public void log(PositionLog positionLog) {
        // Without a log name nothing is stored, since flush() needs it for every LogItem.
        if(logName == null || logName.equals(""))
            return;
        // A false return means there is no readable newest batch, it already has more than 1000
        // positions, or a parse or write failed; each case opens a new batch.
        if(!PositionLogBatchStore.appendPosition(context, new PositionLogBatch.SinglePosition(positionLog.lat, positionLog.lon, positionLog.origin,
                positionLog.zones))) {
            schedulePeriodicFlush();
            PositionLogBatchStore.saveBatch(context,
                    new PositionLogBatch(positionLog.app_namespace, positionLog.user_uuid, positionLog.map_uuid));
            PositionLogBatchStore.appendPosition(context, new PositionLogBatch.SinglePosition(positionLog.lat, positionLog.lon, positionLog.origin,
                    positionLog.zones));
        }
    }

    public void flush() {
        for (PositionLogBatch batch : PositionLogBatchStore.loadBatches(context)) {
            try {
                LogItem item = new LogItem(LoganSquare.serialize(batch), logName);
                List<String> tags = new ArrayList<>();
                tags.add(TAG);
                item.setTags(tags);
                LogsManager.addLog(context, item);
                // The name matches how the store saves files; if serializing or logging throws,
                // the file stays and is sent on the next flush.
                FileUtils.deleteFile(context, batch.timestamp + ".json",
                        PositionLogBatchStore.BATCHES_DIRECTORY);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Drops every pending post, including the loop's next run; when the loop itself called
        // flush, run() reposts right after this returns.
        handler.removeCallbacksAndMessages(null);
    }
}
