/*
 * Receives the whole particle list each time the filter updates it.
 */
package com.elderex.indoorlocation;

import java.util.List;

public interface ElderexParticleFilterListener {
    void didUpdateParticles(List<ElderexParticle> particles);
}
