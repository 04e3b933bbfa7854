/*
 * Jackson view of one named check's Spring Boot Health, written out as name, status code and
 * optional details; isUp is hidden from JSON and feeds the report's overall status.
 */
package com.zenrelor.agent.management.health;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import lombok.val;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
class HealthDetails {
    private final String name;
    private final Health health;

    HealthDetails(String name, Health health) {
        this.name = name;
        this.health = health;
    }

    final public String getName() {
        return name;
    }

    final public String getStatus() {
        return health.getStatus().getCode();
    }

    final public Map<String, Object> getData() {
        val details = health.getDetails();
        // Returning null for an empty map lets NON_EMPTY drop the "data" field entirely.
        return details.isEmpty() ? null : details;
    }

    @JsonIgnore
    final public boolean isUp() {
        // Only UP counts as up, so DOWN, OUT_OF_SERVICE and UNKNOWN all make a check count as
        // down.
        return health.getStatus() == Status.UP;
    }
}
