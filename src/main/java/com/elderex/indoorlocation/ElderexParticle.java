/*
 * Read-only view of one particle: its id, map point and weight.
 */
package com.elderex.indoorlocation;

/**
 * One particle of the particle filter.
 */
public interface ElderexParticle {
    int getId();

    ElderexPoint getPoint();

    double getWeight();
}
