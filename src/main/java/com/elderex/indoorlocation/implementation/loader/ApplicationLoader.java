/*
 * Reads the application description stored on the device for a namespace and turns its JSON into
 * an Application object with LoganSquare.
 */
package com.elderex.indoorlocation.implementation.loader;

import android.content.Context;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.fetch.ApplicationFetcher;
import com.elderex.indoorlocation.implementation.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;

public class ApplicationLoader {

	private static final String TAG = "ApplicationLoader";
	
	public static Application loadApplication(Context context, String namespace){
		try (InputStream input = FileUtils.openFile(context, ApplicationFetcher.applicationFileName(namespace), "elderex_indoor_location")) {
			return LoganSquare.parse(input, Application.class);
		} catch (IOException e){
			Log.e(TAG, "Application does not exist.");
			e.printStackTrace();
            return null;
		}
	}
	
}
