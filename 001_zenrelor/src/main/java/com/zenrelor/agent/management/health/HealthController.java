/*
 * Serves JSON health reports under /health. The root path and /readiness or /ready report on the
 * readiness suppliers, while /liveness or /live report on the liveness suppliers. Each request
 * turns the chosen suppliers into a HealthReport and maps its overall status to 200 when up or 503
 * otherwise. A detailed query parameter adds each check's own result to the body.
 */
package com.zenrelor.agent.management.health;

import com.zenrelor.agent.availability.AvailabilitySupplier;
import com.zenrelor.agent.availability.LivenessSupplier;
import com.zenrelor.agent.availability.ReadinessSupplier;

import java.util.Collection;
import java.util.Set;

import lombok.val;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/health", produces = MediaType.APPLICATION_JSON_VALUE)
class HealthController {
    private final Set<LivenessSupplier> liveness;
    private final Set<ReadinessSupplier> readiness;

    HealthController(Set<LivenessSupplier> liveness, Set<ReadinessSupplier> readiness) {
        // Set.copyOf gives unmodifiable sets whose iteration order is unspecified, so the order of
        // checks in a detailed report is not fixed.
        this.liveness = Set.copyOf(liveness);
        this.readiness = Set.copyOf(readiness);
    }

    private ResponseEntity<HealthReport> process(
            Collection<? extends AvailabilitySupplier> availabilitySuppliers,
            boolean detailed) {
        val dto = HealthReport.from(availabilitySuppliers, detailed);
        // A report is up only when every check is UP, so one failing check turns the whole
        // endpoint into 503.
        val status = dto.isUp() ? HttpStatus.OK : HttpStatus.SERVICE_UNAVAILABLE;
        return ResponseEntity.status(status).body(dto);
    }

    /**
     * The detailed parameter is optional; when it is absent, the primitive boolean binds as false
     * and only the overall status is returned.
     */
    @GetMapping({"", "/"})
    ResponseEntity<HealthReport> health(
            @RequestParam(name = "detailed", required = false) boolean detailed) {
        // The bare /health path reports readiness, not liveness.
        return process(readiness, detailed);
    }

    @GetMapping({"/readiness", "/ready"})
    ResponseEntity<HealthReport> readiness(
            @RequestParam(name = "detailed", required = false) boolean detailed) {
        return process(readiness, detailed);
    }

    @GetMapping({"/liveness", "/live"})
    ResponseEntity<HealthReport> liveness(
            @RequestParam(name = "detailed", required = false) boolean detailed) {
        return process(liveness, detailed);
    }
}
