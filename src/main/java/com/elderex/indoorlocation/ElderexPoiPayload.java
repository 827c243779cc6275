/*
 * Holds one point of interest's text, id and tags. The fields are protected so the generated
 * mapper in the same package can fill them. toString renders the payload as JSON through
 * LoganSquare.
 */
package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;

public class ElderexPoiPayload {

    public static final String TAG = "com.elderex.indoorlocation.ElderexPoiPayload";

    protected String description;
    protected int id;
    protected String link;
    protected String name;
    protected String[] poiTags;

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public String[] getPoiTags() {
        return poiTags;
    }

    @Override
    public String toString() {
        String result = "{}";

        // If serialization fails with an IOException, the method returns the literal "{}" instead
        // of throwing.
        try {
            result = LoganSquare.serialize(this);
        } catch (IOException e) {
        }

        return result;
    }
}
