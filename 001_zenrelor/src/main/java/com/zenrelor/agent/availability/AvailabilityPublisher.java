/*
 * Turns Spring context lifecycle events into Spring Boot availability changes and publishes them
 * back on the same context. A refresh marks liveness CORRECT and a start marks readiness
 * ACCEPTING_TRAFFIC. A stop marks readiness REFUSING_TRAFFIC and a close marks liveness BROKEN.
 * The listener also receives the AvailabilityChangeEvents it publishes itself, but those match
 * none of the four checks, so nothing loops.
 */
package com.zenrelor.agent.availability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.availability.AvailabilityChangeEvent;
import org.springframework.boot.availability.LivenessState;
import org.springframework.boot.availability.ReadinessState;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStartedEvent;
import org.springframework.context.event.ContextStoppedEvent;

class AvailabilityPublisher implements ApplicationListener<ApplicationEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(AvailabilityPublisher.class);

    private final ApplicationContext context;

    public AvailabilityPublisher(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        LOG.debug("Application event received: '{}'", event.getClass().getCanonicalName());
        // Each check is independent, and the four event classes are distinct, so one event
        // triggers at most one publication.
        if (event instanceof ContextRefreshedEvent) {
            AvailabilityChangeEvent.publish(context, LivenessState.CORRECT);
            LOG.debug("Availability event published: '{}'", LivenessState.CORRECT);
        }
        // ContextStartedEvent is raised only by an explicit start() on the context, not by
        // refresh, so readiness stays unset until something calls start().
        if (event instanceof ContextStartedEvent) {
            AvailabilityChangeEvent.publish(context, ReadinessState.ACCEPTING_TRAFFIC);
            LOG.debug("Availability event published: '{}'", ReadinessState.ACCEPTING_TRAFFIC);
        }
        if (event instanceof ContextStoppedEvent) {
            AvailabilityChangeEvent.publish(context, ReadinessState.REFUSING_TRAFFIC);
            LOG.debug("Availability event published: '{}'", ReadinessState.REFUSING_TRAFFIC);
        }
        if (event instanceof ContextClosedEvent) {
            AvailabilityChangeEvent.publish(context, LivenessState.BROKEN);
            LOG.debug("Availability event published: '{}'", LivenessState.BROKEN);
        }
    }
}
