/*
 * Holds one floor map: its level, image and tile URLs, size, anchors, beacons, POIs, zones and
 * navigation graph, and answers spatial queries over them. After parsing, onParsed stamps the time
 * and sets up geo-referencing. A projection is built only when both anchors have non-zero latitude
 * and longitude, and beacon and POI geographical positions are then derived from their map
 * positions. Conversions that rely on the projection return null while it is absent. setUuid must
 * be called separately, since only it sets the UUID that beacon matching relies on.
 */
package com.elderex.indoorlocation.implementation.map;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.ElderexSize;
import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.implementation.ElderexPoi;
import com.elderex.indoorlocation.implementation.ElderexZone;
import com.elderex.indoorlocation.implementation.content.resource.GeoTransform;
import com.elderex.indoorlocation.implementation.coordinates.AnchorPairProjection;
import com.elderex.indoorlocation.implementation.coordinates.CoordinateTransform;
import com.elderex.indoorlocation.implementation.coordinates.ElderexGeoAnchorPair;
import com.elderex.indoorlocation.implementation.loader.MapLoader;
import com.elderex.indoorlocation.implementation.navgraph.NavGraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Floor-map model filled in by ElderexMap$$JsonObjectMapper, which calls onParsed once every field
 * is set. Most lookups return copies or null rather than throwing when optional data is absent.
 */
public class ElderexMap implements com.elderex.indoorlocation.ElderexMap {

    public static final String TAG = "ElderexMap";

    public int level;

    public String ext_level;

    public String proximity_UUID;

    public boolean switchable_to_outdoor;

    public String map_original_url;

    public String tiles_url_base;

    public ElderexSize map_size;

    public ElderexGeoAnchorPair anchorPair;

    public ElderexPoi[] pois;

    public NavGraph navigation_graph;

    public List<ElderexZone> nonWalkableZones;

    public List<ElderexZone> zones;

    public List<ILBeacon> beacons;

    /**
     * Set only by initGeoTransform, and only for non-zero anchors; while it is null, the
     * conversion methods that use it return null.
     */
    private AnchorPairProjection coordinateConverter;

    /**
     * Null until setUuid is called; beacon matching compares against it case-insensitively.
     */
    private String mapUuid;

    /**
     * Set when onParsed runs, so it records when this instance was parsed.
     */
    protected Date timeStamp;


// -------------------+
// Public Interface   |
// -------------------+

    public ElderexGeoAnchorPair getAnchors() {
        return anchorPair;
    }

    @Override
    public List<com.elderex.indoorlocation.ILBeacon> getBeacons() {
        // Returns a new list on each call, so callers may change the list without affecting the
        // map, though the beacon objects themselves are shared.
        return beacons != null ? new ArrayList<com.elderex.indoorlocation.ILBeacon>(beacons) : new ArrayList<com.elderex.indoorlocation.ILBeacon>();
    }

    // only beacons assigned to this map that have a position
    public synchronized List<ILBeacon> getBeaconsMatchingMap(List<ILBeacon> inputBeacons) {
        // While mapUuid is still null no beacon matches, since equalsIgnoreCase(null) is false.
        // The input list is read but not changed.
        List<ILBeacon> result = new ArrayList<>();
        for (ILBeacon beacon : inputBeacons) {
            if (beacon.getMapUuid() != null && beacon.getMapUuid().equalsIgnoreCase(mapUuid) && beacon.getPosition() != null) {
                result.add(beacon);
            }
        }

        return result;
    }

    @Override
    public ElderexCoordinates2D getBottomRightAnchorCoordinates() {
        // toAnchor is reported as the bottom-right corner and fromAnchor as the top-left; both are
        // converted to degrees, and null is returned when there are no anchors.
        return anchorPair!=null ? anchorPair.toAnchor.coordinates().toDeg() : null;
    }

    @Override
    public ElderexPoint getCartesianCoordinates(ElderexCoordinates2D fromGeoCoordinates) {
        return (coordinateConverter != null && fromGeoCoordinates != null) ? coordinateConverter.toPixel(fromGeoCoordinates) : null;
    }

    @Override
    public String getExternalLevelId() {
        return ext_level;
    }

    @Override
    public ElderexCoordinates2D getGeoCoordinates(ElderexPoint fromCartesianCoordinates) {
        return (coordinateConverter != null && fromCartesianCoordinates != null) ? coordinateConverter.toGeo(fromCartesianCoordinates) : null;
    }

    @Override
    public String getImageUrl() {
        return map_original_url;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public String getProximityUUID() {
        return proximity_UUID;
    }

    @Override
    public ElderexPoint getClosestNavigablePointFromPosition(ElderexPoint point){
        // There is no null check on navigation_graph, which the JSON mapper never sets, so the
        // graph must be assigned before this is called.
        return this.navigation_graph.getClosestVerticePosition(point);
    }

    @Override
    public List<com.elderex.indoorlocation.ElderexZone> getNonWalkableZones(){
        List<com.elderex.indoorlocation.ElderexZone> zones = new ArrayList<>();
        // The parser leaves nonWalkableZones null when the JSON field is missing or is not an
        // array; the list is then empty.
        if (this.nonWalkableZones != null) zones.addAll(this.nonWalkableZones);
        return zones;
    }

    @Override
    public List<ElderexPoint> getPathForPoints(ElderexPoint p1, ElderexPoint p2) {

        // Callers get null, not an empty list, while the graph is still being prepared; the same
        // graph precondition applies here.
        if (navigation_graph.isGraphFullyReady()) {
            return navigation_graph.path(p1, p2);
        }

        return null;
    }

    @Override
    public List<com.elderex.indoorlocation.ElderexPoi> getPois(){
        List<com.elderex.indoorlocation.ElderexPoi> res = new ArrayList<>();
        if (this.pois != null)
            Collections.addAll(res, this.pois);
        return res;
    }

    @Override
    public ElderexSize getSize() {
        return map_size;
    }

    @Override
    public String getTilesBaseUrl() {
        return tiles_url_base;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    @Override
    public ElderexCoordinates2D getTopLeftAnchorCoordinates() {
        return anchorPair!=null ? anchorPair.fromAnchor.coordinates().toDeg() : null;
    }

    @Override
    public String getUuid() {
        return mapUuid;
    }

    @Override
    public com.elderex.indoorlocation.ElderexZone getZoneByID(int id) {
        // Linear scan: with duplicate ids the first zone in list order wins, and no match or no
        // zones gives null.
        if (zones != null) {
            for (ElderexZone zone : zones) {
                if (zone.getId() == id)
                    return zone;
            }
        }
        
        return null;
    }

    @Override
    public com.elderex.indoorlocation.ElderexZone getZoneByName(String name) {
        if (zones != null) {
            for (ElderexZone zone : zones) {
                // The match is case-sensitive, and a null name never matches.
                if (zone.getName().equals(name)) {
                    return zone;
                }
            }
        }

        return null;
    }

    @Override
    public List<com.elderex.indoorlocation.ElderexZone> getZones(){
        return zones != null ? new ArrayList<com.elderex.indoorlocation.ElderexZone>(zones) : new ArrayList<com.elderex.indoorlocation.ElderexZone>();
    }

    @Override
    public List<com.elderex.indoorlocation.ElderexZone> getZonesByTag(String tag) {
        List<com.elderex.indoorlocation.ElderexZone> zones = new ArrayList<>();
        if (this.zones != null) {
            for (ElderexZone zone : this.zones) {
                // Each zone whose tag collection contains tag is kept, in list order.
                if (zone.getTags().contains(tag))
                    zones.add(zone);
            }
        }
        return zones;
    }

    @Override
    public List<com.elderex.indoorlocation.ElderexZone> getZonesForPosition(ElderexPoint point) {
        List<com.elderex.indoorlocation.ElderexZone> outputZones = new ArrayList<>();

        if (point != null) {
            // Sorting first orders the result nearest-first. Every zone that contains the point is
            // returned, not just one.
            List<ElderexZone> sortedZones = sortZonesByDistance(point);

            for(ElderexZone zone : sortedZones) {
                if (zone.isInsideZone(point)) {
                    outputZones.add(zone);
                }
            }
        }

        return outputZones;
    }


    /**
     * Returns the nearest zone that does not contain the point. A point inside A, with B and C
     * outside at distances 3 and 7, yields B. The result is null when every zone contains the
     * point or there are no zones.
     */
    public ElderexZone closestZone(ElderexPoint point) {
        if (zones == null || zones.size() == 0 || point == null) {
            return null;
        }

        List<ElderexZone> sortedZones = sortZonesByDistance(point);
        if (sortedZones == null) {
            return null;
        }

        for (ElderexZone zone : sortedZones) {
            if (!zone.isInsideZone(point)) {
                return zone;
            }
        }

        return null;
    }

    // make sure zones are sorted by distance to the point
    private List<ElderexZone> sortZonesByDistance(ElderexPoint point) {
        // Bubble sort on a copy, calling getDistanceToPoint twice per comparison. It swaps only on
        // a strictly greater distance, so ties keep their list order. With distances [5, 2, 2],
        // the first pass gives [2, 2, 5] and the second pass swaps nothing.
        if (point == null || zones == null){
            return new ArrayList<>();
        }

        int i, j;
        List<ElderexZone> sortedZones = new ArrayList<>(zones);
        ElderexZone tempMin;
        for(i = 0; i < sortedZones.size()-1; i++){
            for(j = 1; j < sortedZones.size()-i; j++){
                if(sortedZones.get(j-1).getDistanceToPoint(point)
                        > sortedZones.get(j).getDistanceToPoint(point)){
                    tempMin = sortedZones.get(j-1);
                    sortedZones.set(j-1, sortedZones.get(j));
                    sortedZones.set(j, tempMin);
                }
            }
        }

        return sortedZones;
    }

    public Double convertMetersDistanceToPixels(Double distanceInMeters) {
        // The two conversions use the same factor in opposite directions. With a getLength() of
        // 20, 3 m becomes 60 px and 60 px becomes 3 m. Both return null when there is no
        // projection.
        return coordinateConverter != null ? distanceInMeters * coordinateConverter.getLength() : null;
    }

    public Double convertPixelDistanceToMeters(Double distanceInPixels) {
        return coordinateConverter != null ? distanceInPixels / coordinateConverter.getLength() : null;
    }

    public ElderexCoordinates2D geoCoordinatesFromGeoTransform(final ElderexPoint p) {

        // Uses the separately loaded GeoTransform keyed by mapUuid rather than the anchor
        // projection, and builds a new CoordinateTransform on each call.
        GeoTransform geoTransform = MapLoader.getGeoTransform(mapUuid);

        if (geoTransform != null && geoTransform.transform != null) {
            CoordinateTransform coordinateTransform = new CoordinateTransform(geoTransform.transform);

            return coordinateTransform.toCoordinates(p.x, p.y);
        }

        return null;
    }

    public boolean isInsideNonWalkableZone(ElderexPoint point) {
        // Reads nonWalkableZones directly, so that list must be set; getNonWalkableZones is the
        // variant that accepts a null list.
        for (ElderexZone nonWalkableZone : nonWalkableZones) {
            if (nonWalkableZone.isInsideZone(point))
                return true;


        }
        return false;
    }

    public boolean isRectified() {
        // True only when all four anchor coordinates are non-zero, the same test initGeoTransform
        // uses to build the projection. It expects anchors to be present.
        return !(getAnchors().fromAnchor.coordinates().getLatitude() == 0 || getAnchors().fromAnchor.coordinates().getLongitude() == 0 ||
                getAnchors().toAnchor.coordinates().getLatitude() == 0 || getAnchors().toAnchor.coordinates().getLongitude() == 0);
    }

    public boolean isSwitchableToOutdoor() {
        return switchable_to_outdoor;
    }

    /**
     * @param point
     *          **potential** point to move.
     * @return
     *          updated point that is no more in a non walking zone or the same point never moved if he wasn't in a non walking zone
     */
    public ElderexPoint movePointOutsideNonWalkableZones(ElderexPoint point) {
        ElderexPoint resultPoint = point;
        // Only the first containing zone in list order moves the point, and the moved point is not
        // tested against the remaining zones.
        for(ElderexZone nonWalkableZone : nonWalkableZones) {
            if (nonWalkableZone.isInsideZone(point)) {
                resultPoint = nonWalkableZone.getClosestPointOutsideZone(point);
                break;
            }
        }
        return resultPoint;
    }

    public NavGraph navGraph() {
        return navigation_graph;
    }

    private void setUpGeoReferencing() {
        // The projection must exist before beacon and POI geographical positions are derived,
        // since both updates return early without it.
        initGeoTransform();
        updateBeaconGeoPositions();
        updatePoiGeoPositions();
    }

    public void setUuid(String newUuid) {
        // Also rewrites every beacon's map UUID, if there are beacons. It is also what makes
        // getBeaconsMatchingMap match anything.
        mapUuid = newUuid;
        updateBeaconMapUuids();
    }

    @Override
    public String toString() {
        String jsonString = null;
        try {
            // Produces the JSON form through the generated mapper; an IOException gives null
            // instead of a string.
            jsonString = LoganSquare.serialize(this);
        } catch (IOException e) {
        }
        return jsonString;
    }

    public ILBeacon tryToFillBeaconWithMapDataIfMatching(ILBeacon beacon) {
        ILBeacon resultBeacon = beacon;
        // In rotating-advertisement mode only the major must match; otherwise both major and minor
        // must match. The first matching map beacon in list order supplies the data. The passed
        // beacon is modified and returned, or returned unchanged when nothing matches.
        for (ILBeacon b : beacons) {
            if (ElderexIndoorLocationSDK.isRotatingAdvertisement()) {
                if (resultBeacon.getMajor() == b.getMajor()) {
                    ElderexMap.copyBeaconData(b, resultBeacon);
                    break;
                }
            }
            else {
                if (resultBeacon.getMajor() == b.getMajor() && resultBeacon.getMinor() == b.getMinor()) {
                    ElderexMap.copyBeaconData(b, resultBeacon);
                    break;
                }
            }

        }
        return resultBeacon;
    }


// -------------------+
// Semi-Public        |
// -------------------+

    // called by the JSON mapper once all fields are parsed
    void onParsed() {
        // The timestamp is taken before geo-referencing, so it marks the moment field parsing
        // finished.
        timeStamp = new Date();
        setUpGeoReferencing();
    }


// -------------------+
// Internal Stuff     |
// -------------------+

    private void initGeoTransform() {
        // no anchors, or anchors at (0, 0), mean the map is not georeferenced
        if (getAnchors() != null && (getAnchors().fromAnchor.coordinates().getLatitude() != 0)
                && (getAnchors().fromAnchor.coordinates().getLongitude() != 0)
                && (getAnchors().toAnchor.coordinates().getLatitude() != 0)
                && (getAnchors().toAnchor.coordinates().getLongitude() != 0)) {
            coordinateConverter = new AnchorPairProjection(getAnchors());
        }
    }

    private void updateBeaconGeoPositions() {
        if (coordinateConverter == null || beacons == null) return;
        for (ILBeacon b : beacons) {
            // A beacon without a position keeps no geographical position.
            if (b.getPosition() != null) b.setGeographicalPosition(coordinateConverter.toGeo(b.getPosition()).toDeg());
        }
    }

    private void updateBeaconMapUuids() {
        if (beacons == null) return;
        for (ILBeacon b : beacons) {
            // Overwrites each beacon's map UUID, with null too if setUuid was given null.
            b.setMapUuid(mapUuid);
        }
    }

    private void updatePoiGeoPositions() {
        if (this.coordinateConverter == null || this.pois == null) return;
        for (ElderexPoi p : this.pois) {
            // Unlike beacons, each POI is converted without checking for a missing position.
            p.setGeographicalPosition(coordinateConverter.toGeo(p.getPosition()).toDeg());
        }
    }

    // copies the map's data for a beacon onto the given beacon instance; the weight comes from
    // the beacon's own RSSI and stays
    private static void copyBeaconData(final ILBeacon fromBeacon, final ILBeacon toBeacon) {
        toBeacon.setMapUuid(fromBeacon.getMapUuid());
        toBeacon.setGeographicalPosition(fromBeacon.getGeographicalPosition());
        toBeacon.setMajor(fromBeacon.getMajor());
        toBeacon.setMinor(fromBeacon.getMinor());
        toBeacon.setPosition(fromBeacon.getPosition());
        toBeacon.xm = fromBeacon.xm;
        toBeacon.ym = fromBeacon.ym;
        toBeacon.zm = fromBeacon.zm;
        toBeacon.uwb = fromBeacon.uwb;
    }

}
