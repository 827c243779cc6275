package com.elderex.indoorlocation.implementation.particle;

import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.indoorlocation.implementation.util.GeoMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Particle filter implementation
 */

public class ParticleFilter {
    /**
     * This list is also the lock for moves, weight updates and resampling. It is never reassigned,
     * only cleared and refilled.
     */
    private final List<ElderexParticle> particles = new ArrayList<>();
    private final Random random = new Random();
    private ElderexPoint estimate; //user location estimate
    /**
     * spread is the sigma of the initial scatter and also the sigma of the weighting density in
     * updateWeights.
     */
    private double spread; //standard deviation to spread particles

    public ParticleFilter(ElderexPoint point, double spread) {
        this.spread = spread;
        initialize(point, spread);
    }

    /**
     * Starts with 40 particles, each weighted 1/40 = 0.025. point must be non-null, because
     * createParticles returns null for it.
     */
    private void initialize(ElderexPoint point, double spread) {
        int numberOfParticles = 40;
        replaceParticles(createParticles(point, spread, numberOfParticles));
        reindex();
    }

    private void reindex() {
        int i = 0;
        for (ElderexParticle p : particles) {
            p.setId(i);
            i++;
        }
    }

    /**
     * With an empty list, count is 0 and both coordinates come out NaN.
     */
    public ElderexPoint getMeanPoint() {
        double sumX = 0D;
        double sumY = 0D;
        int count = 0;
        for (ElderexParticle p: particles) {
            sumX += p.getPoint().x;
            sumY += p.getPoint().y;
            count++;
        }
        return new ElderexPoint(sumX/count, sumY/count);
    }

    public List<ElderexParticle> getParticles() {
        return this.particles;
    }

    /**
     * After any replacement, ids always follow list order from 0 to n-1.
     */
    private void replaceParticles(List<ElderexParticle> newParticles) {
        particles.clear();
        particles.addAll(newParticles);
        reindex();
    }

    /**
     * Returns null when point is null. Each particle gets weight 1/n, so 8 particles get 0.125
     * each.
     */
    private List<ElderexParticle> createParticles(ElderexPoint point, double stdDeviation, int numberOfParticles) {
        if (point != null) {
            List<ElderexParticle> newParticles = new ArrayList<>();
            for (int i = 0; i < numberOfParticles; i++) {
                //Gaussian random 2d vector with given standard deviation
                double xVector = random.nextGaussian() * stdDeviation;
                double yVector = random.nextGaussian() * stdDeviation;
                //generate particles in the neighbourhood centered around given point
                ElderexPoint cPoint = new ElderexPoint(point.x + xVector, point.y + yVector);
                ElderexParticle particle = new ElderexParticle(cPoint, 1.0/numberOfParticles);
                newParticles.add(particle);
            }
            return newParticles;
        } else return null;
    }

    public void setEstimate(ElderexPoint estimate) {
        this.estimate = estimate;
    }

    /**
     * Sorts the particles according to their weights (in decreasing order)
     * @param particles particles to be sorted
     * @return sorted particles
     */
    static public List<ElderexParticle> sortByWeight(List<ElderexParticle>  particles) {
        //better approach is to code a version of merge sort, as in worst-case it will work in O(n*log(n))
        for (int i = 0; i < particles.size() - 1; i++) {
            // Bubble sort in place, heaviest first. The list passed in is modified and also
            // returned. Equal weights are never swapped, so ties keep their order.
            for (int j = 1; j < particles.size() - i; j++) {
                if (particles.get(j-1).getWeight() < particles.get(j).getWeight()) {
                    ElderexParticle tmp = particles.get(j-1);
                    particles.set(j-1, particles.get(j));
                    particles.set(j, tmp);
                }
            }
        }
        return particles;
    }

    /**
     * Shifts every particle by the same displacement while holding the list lock.
     */
    public void moveParticles(double distanceX, double distanceY) {
        if (particles != null) {
            synchronized (particles) {
                for (ElderexParticle particle: particles) particle.moveBy(distanceX, distanceY);
            }
        }

    }

    /**
     * Keeps the particle count, ids and weights and only repositions the existing point objects.
     * The estimate jumps straight to point.
     */
    public void resetAround(ElderexPoint point, double spread) {
        this.spread = spread;
        synchronized (particles) {
            for (ElderexParticle particle: particles) {
                particle.getPoint().x = point.x + random.nextGaussian() * this.spread;
                particle.getPoint().y = point.y + random.nextGaussian() * this.spread;
            }
        }
        this.estimate = point;
    }

    public ElderexPoint getEstimate() {
        return estimate;
    }

    /**
     * A weight is the normal density of the particle's distance to the measurement, with mean 0
     * and sigma spread. Closer particles therefore weigh more. The weights are then scaled to sum
     * to 1 and the list is left sorted heaviest first. If every density underflows to 0, sum is 0
     * and all weights become NaN.
     */
    public void updateWeights(ElderexPoint measuredPoint) {
        if (particles != null) {
            synchronized (particles) {
                double weight;
                double sum = 0D;

                //update the weights of particles
                for (ElderexParticle particle: particles) {
                    //calculate normal (parametric) probability density for given euclidean distance
                    weight = GeoMath.normalPdf(GeoMath.euclideanDistance(particle.getPoint(), measuredPoint), 0, spread);
                    //set weight for a particle
                    particle.setWeight(weight);
                    //update estimate for total weight
                    sum += weight;
                }
                //normalize weights so they sum to 1 (maybe this is not necessary)
                for (ElderexParticle particle: particles)
                    particle.setWeight(particle.getWeight()/sum);
                //sort filter particles by weights
                sortByWeight(particles);
            }
        }
    }

    /**
     * With more than 5 particles, the 5 heaviest each seed 8 new ones around their position, 5 x 8
     * = 40. Otherwise 40 are drawn around the single heaviest. An empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public void resample(double stdDeviation) {
        synchronized (particles) {
            //sort filter particles by weights
            sortByWeight(particles);
            int bestSubnetSize = 5;
            if (particles.size() > bestSubnetSize) {
                List<ElderexParticle> resampledParticles = new ArrayList<>();

                //create rnd ly replicate only bestSubnetSize best particles
                for (int i = 0; i < bestSubnetSize; i++) {
                    //generate replicas of best particles
                    resampledParticles.addAll(createParticles(particles.get(i).getPoint(), stdDeviation, 8));
                }
                // replaceParticles refills the same list under the lock held here and reassigns
                // ids 0 to 39.
                replaceParticles(resampledParticles);
            } else {
                //generate whole set of particles around the best particle located
                replaceParticles(createParticles(particles.get(0).getPoint(), stdDeviation, 40));
            }
        }
    }
}
