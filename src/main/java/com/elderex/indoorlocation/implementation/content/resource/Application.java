/*
 * Public fields hold a namespace's uid, three proximity UUIDs, its venues and the
 * anti_hacking_protocol and verification_key strings. toString renders the whole object through
 * LoganSquare.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.List;

/**
 * A namespace's application descriptor: its proximity UUIDs and its venues with their maps.
 */
public class Application {
    public String anti_hacking_protocol;
    public String namespace_uid;
    public String normal_proximity_uuid;
    public String secure_proximity_uuid;
    public String service_proximity_uuid;
    public List<Venue> u_venues;
    public String verification_key;

    /**
     * Returns this application as JSON, or null if serialization throws.
     */
    @Override
    public String toString() {
        try {
            return LoganSquare.serialize(this);
        } catch (IOException e) {
            // On an IOException the method returns null instead of text, so string concatenation
            // would show the word null.
            return null;
        }
    }
}
