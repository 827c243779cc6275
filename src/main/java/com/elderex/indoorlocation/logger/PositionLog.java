package com.elderex.indoorlocation.logger;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.ElderexIndoorLocationSDK;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One position report. toString gives its LoganSquare JSON.
 */
public class PositionLog {

    public static final String TIMEZONE = "UTC";

    /**
     * The pattern writes a literal Z. The zone must be UTC for that suffix to hold, so the
     * constructors set it before formatting.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public String app_namespace;

    public DeviceInfo device_info;

    public String il_sdk_ver;

    public double lat;

    public double lon;

    public String map_uuid;

    public int origin;

    public String timestamp;

    public String user_name;

    public String user_uuid;

    public int[] zones;

    /**
     * Constructor used by JSON mapper.
     */
    public PositionLog() {
    }

    /**
     * Creates a position log stamped with the current UTC time.
     *
     * @param app_namespace Application namespace.
     * @param user_uuid User identifier.
     * @param user_name User name.
     * @param map_uuid UUID of the map that the location has been measured on.
     * @param lat Latitude.
     * @param lon Longitude.
     * @param origin Positioning source type.
     * @param zones Active zones, if any.
     */
    public PositionLog(String app_namespace, String user_uuid, String user_name, String map_uuid, double lat, double lon,
                       int origin, int[] zones) {
        this.app_namespace = app_namespace;
        this.user_uuid = user_uuid;
        this.user_name = user_name;
        this.il_sdk_ver = ElderexIndoorLocationSDK.getVersion();
        this.device_info = new DeviceInfo();

        this.map_uuid = map_uuid;

        // Reapplied before every format so the literal Z always matches the zone actually used.
        synchronized (DATE_FORMAT) {
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
            this.timestamp = DATE_FORMAT.format(new Date());
        }

        this.lat = lat;
        this.lon = lon;
        this.origin = origin;

        // Stored by reference, not copied. Later changes to the caller's array show up in the log.
        this.zones = zones;
    }

    @Override
    public String toString() {
        // Falls back to Object's identity string, so toString never throws on a serialization
        // failure.
        try {
            return LoganSquare.serialize(this);
        } catch (IOException e) {
            return super.toString();
        }
    }
}
