/*
 * Reads map data that was stored on the device under "elderex_indoor_location" and turns it into
 * map objects with LoganSquare. It also looks up map metadata, such as the original URL and geo
 * transform, in the SDK's current Application. loadMap reads a map file as text and hands the JSON
 * to parseMap, which picks the map model class from the shape of the navigation graph. Every
 * lookup walks venues and then their maps in order, returns the first map whose uuid matches, and
 * returns null when there is no application or no match.
 */
package com.elderex.indoorlocation.implementation.loader;

import android.content.Context;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntriesList;
import com.elderex.indoorlocation.implementation.content.resource.BeaconLookUpTableEntry;
import com.elderex.indoorlocation.implementation.content.resource.GeoTransform;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.fetch.MapFetcher;
import com.elderex.indoorlocation.implementation.map.ElderexMap;
import com.elderex.indoorlocation.implementation.map.ElderexMapApi3;
import com.elderex.indoorlocation.implementation.map.ElderexMapApi4;
import com.elderex.indoorlocation.implementation.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapLoader {

	/**
	 * Returns null when the file text is null or when reading or JSON parsing fails, so callers
	 * get either a parsed map or null and never an exception.
	 */
	public static ElderexMap loadMap(Context context, String uuid){
		try {
			InputStream input = FileUtils.openFile(context,  MapFetcher.mapFileName(uuid), "elderex_indoor_location");
			String mapString = FileUtils.readString(input);
			if (mapString == null) return null;
			JSONObject mapJSON = new JSONObject(mapString);
			return parseMap(mapJSON, uuid);
		} catch (IOException e) {
			e.printStackTrace();
            return null;
		} catch (JSONException e) {
			e.printStackTrace();
            return null;
		}
	}

    /**
     * Linear search over every venue's maps of the current application; the first map whose uuid
     * equals mapUuid wins.
     */
    public static String getMapOriginalUrl(String mapUuid) {
        Application application = ElderexIndoorLocationSDK.getApplication();
        if (application != null){
            for (Venue venue: application.u_venues) {
                for (Map map: venue.u_maps) {
                    if (map.uuid.equals(mapUuid)){
                        return map.map_original_url;
                    }
                }
            }
        }
        return null;
    }

    public static boolean hasMapFile(Context context, String uuid){
		return FileUtils.fileExists(context,  MapFetcher.mapFileName(uuid), "elderex_indoor_location");
	}
	
	/**
	 * Opens the overlay file for the uuid, not the map JSON that hasMapFile checks; the caller
	 * owns the returned stream and must close it.
	 */
	public static InputStream openMapStream(Context context, String uuid){
		return FileUtils.openFile(context, MapFetcher.overlayFileName(uuid), "elderex_indoor_location");
	}

    /**
     * The JSON is serialized back to UTF-8 bytes so LoganSquare can parse it from a stream, while
     * the same JSONObject is inspected to choose the model.
     */
    public static ElderexMap parseMap(JSONObject mapJSON, String uuid) throws IOException, JSONException {
        InputStream input = new ByteArrayInputStream(mapJSON.toString().getBytes("UTF-8"));

        JSONObject ngJSON = mapJSON.getJSONObject("navigation_graph");
        JSONArray verticesJSON = ngJSON.getJSONArray("vertices");
        ElderexMap map;
        // The first vertex decides the format: vertices written as arrays, e.g. [[x, y], ...],
        // give ElderexMapApi4, and vertices written as objects give ElderexMapApi3.
        if(verticesJSON.get(0) instanceof JSONArray) {
            map = LoganSquare.parse(input, ElderexMapApi4.class);
        } else {
            map = LoganSquare.parse(input, ElderexMapApi3.class);
        }
        // An empty uuid leaves whatever uuid the parsed map already carries.
        if (!uuid.equals("")) {
            map.setUuid(uuid);
        }

        input.close();
        return map;
    }

    /**
     * Merges the beacon entries of every map of every venue into one list; the result is never
     * null and is empty when there is no application.
     */
    public static List<BeaconLookUpTableEntry> loadBeaconLookUpTable(Context context) {
		List<BeaconLookUpTableEntry> entries = new ArrayList<BeaconLookUpTableEntry>();

		Application application = ElderexIndoorLocationSDK.getApplication();
		if (application != null){
			for (Venue venue: application.u_venues) {
				for (Map map: venue.u_maps) {
					try (InputStream input = FileUtils.openFile(context, MapFetcher.beaconsFileName(map.uuid), "elderex_indoor_location")) {
						BeaconLookUpTableEntriesList beaconLookUpTable = LoganSquare.parse(input, BeaconLookUpTableEntriesList.class);
						if (beaconLookUpTable != null && beaconLookUpTable.beaconLookUpTableEntriesList != null)
							entries.addAll(beaconLookUpTable.beaconLookUpTableEntriesList);
					}
					catch (java.io.IOException e){
						e.printStackTrace();
					}
				}
			}
		}
		
		return entries;
	}

    public static GeoTransform getGeoTransform(String mapUuid) {
        Application application = ElderexIndoorLocationSDK.getApplication();
        if (application != null){
            for (Venue venue: application.u_venues) {
                for (Map map: venue.u_maps) {
                    // Null entries in a venue's map list are skipped here, unlike in
                    // getMapOriginalUrl.
                    if (map != null && map.uuid.equals(mapUuid)){
                        return map.geo_transform;
                    }
                }
            }
        }
        return null;
    }
}
