/*
 * On each Spring context refresh, collects the profile names that every ServiceProfileFactory bean
 * reports as debug-enabled and rebuilds Logback's turbo filters to match. Each of those names gets
 * one MDCFilter that accepts events whose MDC "profile" entry equals it. Existing MDCFilters are
 * removed first, so every refresh replaces the previous set instead of adding to it.
 */
package com.zenrelor.agent.telemetry.log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.turbo.MDCFilter;
import ch.qos.logback.core.spi.FilterReply;

import com.zenrelor.agent.config.ServiceProfileFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.Assert;

public class LoggingConfigWatch implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingConfigWatch.class);

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        Assert.notNull(event.getApplicationContext(), "ApplicationContext not provided");
        // The two false flags leave out non-singleton beans and stop lazy or factory beans from
        // being created just for this lookup.
        Map<String, ServiceProfileFactory> profileFactories = event.getApplicationContext().getBeansOfType(ServiceProfileFactory.class, false, false);

        Set<String> profilesToDebug = new HashSet<>();
        for(ServiceProfileFactory factory: profileFactories.values()) {
            Set<String> result = factory.getProfilesInDebugMode();
            // A factory returning null adds nothing, and the set merges names reported by more
            // than one factory.
            if(result != null) {
                profilesToDebug.addAll(result);
            }
        }

        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Removes every MDCFilter in the context, whoever added it, before the current set is
        // installed.
        context.getTurboFilterList().removeIf(turboFilter -> turboFilter instanceof MDCFilter);
        for(String profile: profilesToDebug) {
            MDCFilter filter = new MDCFilter();
            filter.setMDCKey("profile");
            filter.setValue(profile);
            // An ACCEPT reply from a turbo filter logs the event regardless of the logger's level,
            // so a matching profile logs at debug. A mismatch keeps the filter's default reply.
            filter.setOnMatch(FilterReply.ACCEPT.name());
            context.addTurboFilter(filter);
            LOG.info("Profile [{}] set to {}", profile, "debug");
        }
    }
}
