/*
 * Stores position batches as JSON files named "<timestamp>.json" in a private app directory.
 * saveBatch creates a new file, loadBatches reads every file back, and appendPosition rewrites the
 * newest file with one more position. The newest batch is found by parsing each batch's timestamp
 * with the shared PositionLogBatch.DATE_FORMAT and formatting the maximum back into a file name.
 * That lookup works only while formatting a parsed timestamp reproduces the stored string exactly.
 * Each call to these methods switches the format to UTC first, so parsing and formatting stay
 * consistent.
 */
package com.elderex.indoorlocation.logger;

import android.content.Context;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionLogBatchStore {
    public static final String TAG = "PositionLogBatchStore";
    static String BATCHES_DIRECTORY = "elderex_indoor_location_position_history_logs";

    /**
     * Reads every existing batch just to check for a duplicate timestamp; on a match the new batch
     * is dropped with an error log and nothing is written.
     */
    static void saveBatch(Context context, PositionLogBatch batch) {
        List<PositionLogBatch> logs = loadBatches(context);
        for (PositionLogBatch log : logs) {
            if (log.timestamp.equals(batch.timestamp)) {
                Log.e(TAG, "Log of this timestamp already exists!");
                return;
            }
        }
        try {
            Log.i(TAG, "Creating a new log file for map: " + batch.map_uuid);
            FileUtils.writeJson(context, new JSONObject(LoganSquare.serialize(batch)),
                    batch.timestamp + ".json", BATCHES_DIRECTORY);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    static List<PositionLogBatch> loadBatches(Context context) {
        List<PositionLogBatch> batches = new ArrayList<>();
        // The directory is opened through getDir with MODE_PRIVATE, so it is created on first use.
        File[] files = context.getDir(BATCHES_DIRECTORY, Context.MODE_PRIVATE)
                .getAbsoluteFile().listFiles();
        List<File> logFiles = new ArrayList<>(Arrays.asList(files));
        Iterator<File> logFilesIterator = logFiles.iterator();
        while (logFilesIterator.hasNext()) {
            File file = logFilesIterator.next();
            if(file.isDirectory()) {
                continue;
            }
            // Only ".json" files count as batches; other files and subdirectories in the directory
            // are ignored.
            if(!file.getName().endsWith(".json")) {
                continue;
            }
            PositionLogBatch batch = null;
            try (InputStream in = FileUtils.openFile(context, file.getName(), BATCHES_DIRECTORY)) {
                batch = LoganSquare.parse(in, PositionLogBatch.class);
                if(batch != null) {
                    batches.add(batch);
                } else {
                    // A null parse only drops the entry from the local copy of the listing; the
                    // file stays on disk.
                    logFilesIterator.remove();
                }
            } catch (IOException e) {
                Log.e(TAG, "log file" + file.getName() + " is corrupted");
                e.printStackTrace();
            }
        }
        return batches;
    }

    /**
     * Synchronized so two callers can't both load the same newest batch and overwrite each other's
     * append.
     */
    static synchronized boolean appendPosition(Context context, PositionLogBatch.SinglePosition position) {
        PositionLogBatch batch = loadLatestBatch(context);
        if(batch == null) return false;
        // The check is strictly greater than, so a batch at exactly 1000 positions still accepts
        // one more and ends at 1001; the next call then returns false.
        if(batch.position_history.size() > 1000) return false;
        try {
            PositionLogBatch.DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
            long positionTimestamp = new Date().getTime();
            long logTimestamp = PositionLogBatch.DATE_FORMAT.parse(batch.timestamp).getTime();
            // The offset is milliseconds since the batch timestamp. Example: a batch stamped at T
            // and a fix taken 90 000 ms later gets offset 90000.
            position.setOffset(positionTimestamp - logTimestamp);
            batch.addPositionToHistory(position);
            // The old file is deleted before the full batch is written again under the same name.
            FileUtils.deleteFile(context, batch.timestamp + ".json",
                    BATCHES_DIRECTORY);
            FileUtils.writeString(context, LoganSquare.serialize(batch), batch.timestamp + ".json",
                    BATCHES_DIRECTORY);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not save log item to file!");
            e.printStackTrace();
        } catch (ParseException e) {
            Log.e(TAG, "Could not parse last log timestamp!");
            e.printStackTrace();
        }
        return false;
    }

    private static PositionLogBatch loadLatestBatch(Context context) {
        PositionLogBatch.DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<PositionLogBatch> logs = loadBatches(context);
        // Starts at 0, so with no parseable batch the lookup below uses the name formatted from
        // time 0; if that file can't be opened, the method returns null.
        long latestTimestamp = 0L;
        for (PositionLogBatch history : logs) {
            try {
                long logTimestamp = PositionLogBatch.DATE_FORMAT.parse(history.timestamp).getTime();
                if(logTimestamp > latestTimestamp) {
                    latestTimestamp = logTimestamp;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Opens the file by name rather than reusing the object parsed above, which reads the
        // newest file from disk a second time.
        try (InputStream in = FileUtils.openFile(context,
                    PositionLogBatch.DATE_FORMAT.format(new Date(latestTimestamp)) + ".json",
                    BATCHES_DIRECTORY)) {
            return LoganSquare.parse(in, PositionLogBatch.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
