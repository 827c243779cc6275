package com.elderex.indoorlocation.implementation.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONObject;

/**
 * Internal paths always go through context.getDir, which creates the private directory if it is
 * missing.
 */
public class FileUtils {

    // Empty constructor
    public FileUtils() {
    }

    /**
     * Returns false when the file is absent or cannot be deleted.
     */
    public static boolean deleteFile(Context context, String file,String filePath) {
        File dir = context.getDir(filePath, Context.MODE_PRIVATE);
        File file2 = new File(dir, file);
        return file2.delete();
    }

    public static boolean fileExists(Context context, String file,String filePath) {
        File dir = context.getDir(filePath, Context.MODE_PRIVATE);
        File file2 = new File(dir, file);
        return file2.exists();
    }

    /**
     * Open an asset from applications asset directory.
     * @param context
     *            - Activity context.
     * @param file
     *            - Name of the asset.
     * @param filePath
     *            - Directory of the asset in asset directory.
     * @return InputStream - Input stream of the asset. Returns null if an
     *         exception was thrown.
     */
    public static InputStream openAsset(Context context, String file,String filePath) {
        // The asset path is filePath + separator + file, so "maps" and "a.json" give
        // "maps/a.json". The caller must close the returned stream.
        AssetManager assets = context.getAssets();
        InputStream is = null;

        try {
            is = assets.open(filePath + File.separator + file);
        } catch (IOException e) {
            e.printStackTrace();
            is = null;
        }

        return is;
    }

    /**
     * Open a file from application directory.
     * @param context
     *            - Activity context.
     * @param file
     *            - Name of the file.
     * @return InputStream - Input stream of the file. Returns null if an
     *         exception was thrown.
     */
    public static InputStream openFile(Context context, String file,String filePath) {
        // Existence is checked first, so a missing file returns null without a stack trace. The
        // caller must close the returned stream.
        if (fileExists(context, file,filePath)) {
            File dir = context.getDir(filePath, Context.MODE_PRIVATE);
            File internalFile = new File(dir, file);
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(internalFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                fis = null;
            }

            return fis;
        } else {
            return null;
        }
    }

    /**
     * Writes a string to a file (overwrites old).
     * @param context - Activity context.
     * @param data - String for storing.
     * @param file - Name of the file.
     */
    public static void writeString(Context context, String data, String file,String filePath) {
        // getBytes uses the platform default charset, which is UTF-8 on Android and matches
        // readString. The result of writeStream is not passed on.
        InputStream dataStream = new ByteArrayInputStream(data.getBytes());
        writeStream(context, dataStream, file,filePath);
    }

    /**
     * Read the provided stream and writes it to a file (overwrites old).
     * @param context
     *            Android application context.
     * @param dataStream
     *            InputStream of the data.
     * @param file
     *            Name of the file.
     * @return boolean Returns true on success.
     */
    public static boolean writeStream(Context context, InputStream dataStream, String file,String filePath) {
        // The old file is deleted first. Any exception returns false and may leave a partly
        // written file. dataStream is not closed here and stays the caller's to close.
        FileOutputStream output = null;

        try {
            File dir = context.getDir(filePath, Context.MODE_PRIVATE);
            new File(dir, file).delete();
            File f = new File(dir, file);
            output = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1.
            while ((read = dataStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (output != null){
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Read the provided stream and outputs it to a String.
     * @param dataStream InputStream which on function exit will be closed.
     * @return String containing data from the stream.
     */
    public static String readString(InputStream dataStream) throws IOException{
        // Any exception, including one from close, is caught and returns null. A non-null stream
        // is always closed on exit.
        if (dataStream != null) {
            try {
                Writer writer = new StringWriter();

                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(
                            new InputStreamReader(dataStream, "UTF-8"));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    dataStream.close();
                }

                return writer.toString();
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * true means only that no OutOfMemoryError was raised while serialising. It does not report
     * whether the write itself succeeded.
     */
    public static boolean writeJson(Context context, JSONObject data, String fileName,String filePath) {
        try {
            writeString(context, data.toString(), fileName,filePath);
            return true;
        } catch (OutOfMemoryError e) {
            return false;
        }
    }

    /**
     * Writes file on external storage
     * @param dataStream InputStream to data
     * @param fileName Name of the output file.
     * @param dirPath Path of the output directory.
     * @return True or false depending on operation success
     */
    public static boolean writeStreamToExternal(InputStream dataStream, String fileName, String dirPath) {
        // The file goes under the external storage root, and dirPath is created as needed.
        // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
        FileOutputStream output = null;

        try {
            File rootDir = Environment.getExternalStorageDirectory();
            // Remove file.
            new File(rootDir, dirPath + File.separator + fileName).delete();
            File myDir = new File(Environment.getExternalStorageDirectory() + File.separator + dirPath);
            myDir.mkdirs();
            File f = new File(myDir, fileName);
            output = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = dataStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        } finally {
            if (output != null){
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Like writeJson, this returns true unless OutOfMemoryError is raised. The result of
     * writeStreamToExternal is dropped.
     */
    public static boolean writeStringToExternal(String data, String file, String filePath) {
        try {
            InputStream dataStream = new ByteArrayInputStream(data.getBytes());
            writeStreamToExternal(dataStream, file, filePath);
            return true;
        } catch (OutOfMemoryError e) {
            return false;
        }
    }

}
