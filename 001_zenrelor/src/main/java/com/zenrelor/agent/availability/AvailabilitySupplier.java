/*
 * A named health probe, sealed so that each implementation is either a liveness or a readiness
 * supplier.
 */
package com.zenrelor.agent.availability;

import org.springframework.boot.actuate.health.Health;

public sealed interface AvailabilitySupplier permits LivenessSupplier, ReadinessSupplier {

    String name();

    Health get(boolean detailed);

}
