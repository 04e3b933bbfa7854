/*
 * Combines the Health of each supplier into one overall UP or DOWN status and, when detailed,
 * keeps the per-check list that HealthController sends as the response body.
 */
package com.zenrelor.agent.management.health;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenrelor.agent.availability.AvailabilitySupplier;

import java.util.Collection;
import java.util.List;

import lombok.val;

import org.springframework.boot.actuate.health.Status;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
class HealthReport {
    private final Status status;
    private final List<HealthDetails> states;

    final public String getStatus() {
        return status.getCode();
    }

    private HealthReport(Status status, List<HealthDetails> states) {
        this.status = status;
        this.states = states;
    }

    @JsonIgnore
    final public boolean isUp() {
        return status == Status.UP;
    }

    final public List<HealthDetails> getChecks() {
        // Null here, together with NON_EMPTY, leaves "checks" out of non-detailed responses, so
        // they carry only the status.
        if (states.isEmpty()) {
            return null;
        }
        return states;
    }

    static HealthReport from(
            Collection<? extends AvailabilitySupplier> availabilitySuppliers,
            boolean detailed) {
        // Every supplier is queried once with the detailed flag, even when the per-check list is
        // later dropped.
        List<HealthDetails> infos = availabilitySuppliers.stream()
                .map(availability -> new HealthDetails(availability.name(), availability.get(detailed)))
                .toList();

        // For example, checks UP, DOWN and UP reduce to false and give DOWN. With no suppliers the
        // reduce is empty and orElseThrow throws NoSuchElementException.
        val status = infos.stream()
                .map(HealthDetails::isUp)
                .reduce(Boolean::logicalAnd)
                .map(up -> up ? Status.UP : Status.DOWN)
                .orElseThrow();

        // The overall status always reflects every check; detailed only decides whether the checks
        // themselves are kept.
        return new HealthReport(status, detailed ? infos : List.of());
    }
}
