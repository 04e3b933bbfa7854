/*
 * Marks suppliers reporting readiness; non-sealed, so any class may implement it.
 */
package com.zenrelor.agent.availability;

public non-sealed interface ReadinessSupplier extends AvailabilitySupplier {
}
