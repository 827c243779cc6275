/*
 * Reads, writes and deletes named files in an app-private directory from Context.getDir, which
 * creates the directory when it is missing. Every method rebuilds the File from the same context,
 * name and directory, so callers must pass the same pair to reach the same file. A read is done in
 * two calls: getInputStreamFromFile opens the stream, and inputStreamToString drains and closes
 * it.
 */
package com.elderex.log.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Files of one private folder, context.getDir(directory).
 */
public class FileUtil {

    private static File file(Context context, String fileName, String directory) {
        return new File(context.getDir(directory, Context.MODE_PRIVATE), fileName);
    }

    /**
     * Returns false when the file cannot be written.
     */
    public static boolean writeDataStringStreamToFile(Context context, String data, String fileName, String directory) {
        // FileOutputStream is opened without append, so each write replaces the whole previous
        // contents. try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file(context, fileName, directory))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(Context context, String fileName, String directory) {
        // The result is false both when the file does not exist and when deleting it fails.
        return file(context, fileName, directory).delete();
    }

    public static InputStream getInputStreamFromFile(Context context, String fileName, String directory) throws FileNotFoundException {
        // The caller owns this stream and must close it, or hand it to inputStreamToString, which
        // does.
        return new FileInputStream(file(context, fileName, directory));
    }

    /**
     * Reads the stream whole as UTF-8 and closes it.
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // A read may return fewer bytes than the buffer holds, so only the first n are copied;
            // -1 ends the loop at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
            // two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }
}
