/*
 * Identifies the user by an id, and also carries free-form string properties and a collection of
 * tags besides height and gender.
 */
package com.elderex.indoorlocation;

import java.util.Collection;
import java.util.Map;

/**
 * The end user of the application; gender and height set the step length.
 */
public interface ElderexUser {
    String getId();

    double getHeight();

    String getGender();

    Map<String, String> getProperties();

    Collection<String> getTags();
}
