/*
 * Holds one map's metadata as public fields filled by the Map JSON mapper, with toString rendering
 * the record back to JSON through LoganSquare, or null if that throws, and updatedAt turning the
 * updated_at text into a Date.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Map {
  public String created_at;
  public String floor_map_configuration;
  public String floor_map_geo_features;
  public GeoTransform geo_transform;
  public double height;
  public int id;
  public List<Double[]> lat_lng_bound;
  public int level;
  public String map_original_url;
  public boolean rectified_status;
  public String updated_at;
  public String uuid;
  public double width;

  @Override
  public String toString() {
    String mapString;
    try {
      mapString = LoganSquare.serialize(this);
    } catch (IOException e) {
      mapString = null;
    }

    return mapString;
  }

  /**
   * Parses updated_at in UTC with a literal trailing Z; a null, malformed or fractional-second
   * value yields null, and a new formatter per call avoids sharing a SimpleDateFormat, which is
   * not thread-safe.
   */
  protected Date updatedAt() {
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    format.setTimeZone(TimeZone.getTimeZone("UTC"));

    Date date;
    try {
      date = updated_at != null ? format.parse(updated_at) : null;
    } catch (ParseException e) {
      date = null;
    }

    return date;
  }
}
