/*
 * Holds the two anchors, keyed topLeft and bottomRight in JSON, from which a pixel-to-geo mapping
 * is built.
 */
package com.elderex.indoorlocation.implementation.coordinates;

public class ElderexGeoAnchorPair {

    public ElderexGeoAnchor fromAnchor;
    public ElderexGeoAnchor toAnchor;

    public ElderexGeoAnchorPair() {
    }

    public ElderexGeoAnchor fromAnchor() {
       return fromAnchor;
    }

    public ElderexGeoAnchor toAnchor() {
        return toAnchor;
    }

    public ElderexGeoAnchorPair(ElderexGeoAnchor fromAnchor, ElderexGeoAnchor toAnchor){
        this.fromAnchor = fromAnchor;
        this.toAnchor = toAnchor;
    }

    @Override
    public String toString() {
        // Both anchors must be non-null here; each one prints through ElderexGeoAnchor.toString.
        return "from: "+fromAnchor.toString()+"\n"+" to: "+toAnchor.toString();
    }
}
