package com.elderex.iot;

/**
 * Name and code are literals here, so a release must change both together.
 */
public class Iot {
	/**
	 * Returns human readable Elderex IOT SDK version
	 * 
	 * @return Elderex IOT SDK version
	 */
	public static String getVersion() {
		return "1.6.11";
	}

	/**
	 * Returns Elderex IOT SDK codeversion
	 * 
	 * @return Elderex IOT SDK code version
	 */
	public static int getVersionCode() {
		return 106;
	}

}
