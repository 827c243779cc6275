package com.elderex.indoorlocation.implementation.particle;

import com.elderex.indoorlocation.ElderexPoint;

/**
 * Particle implementation.
 */

public class ElderexParticle implements com.elderex.indoorlocation.ElderexParticle {
    /**
     * ParticleFilter.reindex assigns the id, and the id changes whenever the particle list is
     * replaced.
     */
    private int id; //particle index in filter
    private ElderexPoint point; //location
    private double weight; //weight

    public ElderexParticle(ElderexPoint point, double weight) {
        this.point = point;
        this.weight = weight;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Equality rests on id alone, so two particles with the same index are equal even at different
     * positions or weights.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj == null) return false;
        if (this.getClass() != obj.getClass()) return false;
        ElderexParticle p = (ElderexParticle) obj;
        if (this.id == p.id) result = true;
        return result;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public ElderexPoint getPoint() {
        return point;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    public void setPoint(ElderexPoint point) {
        this.point = point;
    }

    protected void setWeight(double weight) {
        this.weight = weight;
    }

    /**
     * Moves particle in 2D plane
     * @param distanceX
     * @param distanceY
     */
    protected void moveBy(double distanceX, double distanceY) {
        // The point object is changed in place, so anything else holding this ElderexPoint reference
        // sees the move too.
        point.move(distanceX, distanceY);
    }
}
