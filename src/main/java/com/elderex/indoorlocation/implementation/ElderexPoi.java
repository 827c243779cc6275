/*
 * Plain holder for a point of interest's type, payload, position and geographical position. Its
 * package-private fields let the JSON mapper in this package fill them directly. toString gives
 * its JSON form, or "{}" if serialisation fails.
 */
package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoiPayload;
import com.elderex.indoorlocation.ElderexPoint;

import java.io.IOException;

public class ElderexPoi implements com.elderex.indoorlocation.ElderexPoi {

    public static final String TAG = ElderexPoi.class.getCanonicalName();

    String type;

    ElderexPoiPayload payload;

    ElderexPoint position;

    ElderexCoordinates2D geographicalPosition;

    @Override
    public ElderexCoordinates2D getGeographicalPosition() {
        return geographicalPosition;
    }

    @Override
    public ElderexPoiPayload getPayload() {
        return payload;
    }

    @Override
    public ElderexPoint getPosition() {
        return position;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setGeographicalPosition(ElderexCoordinates2D pos) {
        this.geographicalPosition = pos;
    }

    @Override
    public String toString() {
        try {
            return LoganSquare.serialize(this);
        } catch (IOException e) {
            return "{}";
        }
    }
}
