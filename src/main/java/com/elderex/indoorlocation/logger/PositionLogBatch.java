/*
 * Groups many position fixes from one user on one map under a single header of app, SDK version,
 * device and creation time. The constructor stamps the header and starts an empty history; callers
 * then append SinglePosition entries, each carrying its own offset, and the mapper writes the
 * whole batch as one JSON object.
 */
package com.elderex.indoorlocation.logger;

import com.elderex.indoorlocation.ElderexIndoorLocationSDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PositionLogBatch {

    public static final String TIMEZONE = "UTC";

    /**
     * One formatter shared by every batch; the quoted Z is literal text, so the zone must be UTC
     * for the stamp to read correctly.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public String app_namespace;

    public DeviceInfo device_info;

    public String il_sdk_ver;

    public String map_uuid;

    public List<SinglePosition> position_history;

    public String timestamp;

    public String user_uuid;

    /**
     * Creates an empty batch stamped with the current UTC time.
     *
     * @param app_namespace Application namespace.
     * @param user_uuid User identifier.
     * @param map_uuid UUID of the map that the location has been measured on.
     */
    public PositionLogBatch(String app_namespace, String user_uuid, String map_uuid) {
        this.app_namespace = app_namespace;
        this.user_uuid = user_uuid;
        this.il_sdk_ver = ElderexIndoorLocationSDK.getVersion();
        this.device_info = new DeviceInfo();

        this.map_uuid = map_uuid;

        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
        this.timestamp = DATE_FORMAT.format(new Date());

        this.position_history = new ArrayList<>();
    }

    public void addPositionToHistory(SinglePosition position) {
        // The no-argument constructor leaves the list null, and parsing sets it null for a
        // non-array value, so it is created on first add.
        if (this.position_history == null) {
            this.position_history = new ArrayList<>();
        }
        this.position_history.add(position);
    }

    /**
     * Constructor used by JSON mapper.
     */
    public PositionLogBatch() {
    }

    public static class SinglePosition {

        public long time_offset;

        public double lat;

        public double lng;

        public int origin;

        public int[] zones;

        /**
         * Neither constructor sets the offset, so it stays 0 until this is called.
         */
        public void setOffset(long time_offset) {
            this.time_offset = time_offset;
        }

        /**
         * Constructor used by JSON mapper.
         */
        public SinglePosition() {
        }

        public SinglePosition(double lat, double lng, int origin, int[] zones) {
            this.lat = lat;
            this.lng = lng;
            this.origin = origin;
            this.zones = zones;
        }
    }
}
