/*
 * Keeps the service profiles of one configuration type, builds them through a supplied factory
 * function, and replaces the whole set when a reload event arrives. configure reuses a previous
 * profile when its section is unchanged. Otherwise it calls createServiceProfile, which wraps the
 * new profile in a telemetry proxy or records the failure as a FaultyServiceProfile. Lookups read
 * the current map without locking. reloadConfig is synchronized and publishes a deletion event
 * before disposing each replaced or removed profile, either at once or through a retrying
 * single-thread scheduler. destroy stops that scheduler first, then disposes every current
 * profile.
 */
package com.zenrelor.agent.config;

import com.zenrelor.agent.telemetry.metric.ServiceProfileTelemetryProxy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.event.EventListener;
import org.springframework.util.Assert;

public class ServiceProfileFactoryImpl<T extends ServiceProfile> implements ServiceProfileFactory<T>, ApplicationEventPublisherAware {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceProfileFactoryImpl.class);

    private final String type;

    /**
     * Volatile because the map is never changed in place: reloadConfig assigns a new unmodifiable
     * map, and unsynchronized readers must see the latest one.
     */
    private volatile Map<String, ServiceProfile> profiles;

    private final BiFunction<String, Configuration, T> factoryMethod;

    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Runs the delayed retries of destroyProfileGracefully on one background thread.
     */
    private final ScheduledExecutorService profileTerminator;

    public ServiceProfileFactoryImpl(String type, ServerConfig serverConfig, BiFunction<String, Configuration, T> factoryMethod) {
        this(type, serverConfig.getInitialSectionConfig(type), factoryMethod);
    }

    public ServiceProfileFactoryImpl(String type, Configuration configuration, BiFunction<String, Configuration, T> factoryMethod) {
        this.profileTerminator = Executors.newSingleThreadScheduledExecutor();
        this.type = type;
        this.factoryMethod = factoryMethod;

        // An empty previous map means every section reaches createServiceProfile.
        this.profiles = Collections.unmodifiableMap(configure(configuration, Collections.emptyMap()));
    }

    @Override
    public T profile(String name) {
        ServiceProfile p = profiles.get(name);
        if (p == null)
            throw new IllegalArgumentException(String.format("Missing %s profile [%s]", type, name));
        // Failed profiles stay in the map so a lookup reports the original cause rather than a
        // missing profile.
        if (p instanceof FaultyServiceProfile) {
            FaultyServiceProfile fp = (FaultyServiceProfile) p;
            Throwable cause = fp.getThrowable();
            throw new IllegalArgumentException(
                    String.format("Faulty %s profile [%s]: %s", type, name, cause.getMessage()),
                    cause);
        }
        // Tags the calling thread's logging context with the profile name; nothing here removes
        // it.
        MDC.put("profile", name);
        @SuppressWarnings("unchecked")
        T t = (T) p;
        return t;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @EventListener
    public synchronized void reloadConfig(ConfigReloadedEvent event) {
        Configuration newConfig = event.getConfig().getSection(type);
        // Copied before the swap so the previous instances can still be compared and disposed
        // afterwards.
        Map<String, ServiceProfile> oldProfiles = new HashMap<>(profiles);
        // An empty section drops every profile, and because containsKey is then false for every
        // old name, all of them are destroyed below.
        if (newConfig.isEmpty()) {
            this.profiles = Collections.emptyMap();
        } else {
            this.profiles = Collections.unmodifiableMap(configure(newConfig, profiles));
        }

        // A name is selected if it vanished or if configure built a new instance for it. Example:
        // old {a, b}, where a is unchanged, b has changed and c is new; only b is selected,
        // because a is the same object and c has no old entry.
        List<String> profilesToDestroy = oldProfiles.keySet()
                .stream()
                .filter(k -> !newConfig.containsKey(k) || profiles.get(k) != oldProfiles.get(k))
                .collect(Collectors.toList());

        // A publisher must be injected through setApplicationEventPublisher before any reload
        // reaches this point.
        Assert.notNull(applicationEventPublisher, "Requires ApplicationEventPublisher to be defined.");

        for (String name : profilesToDestroy) {
            ServiceProfile profile = oldProfiles.get(name);
            applicationEventPublisher.publishEvent(new ProfileDeletedEvent(type, name));
            // A replaced profile is retried through destroyIfPossible until it reports closed,
            // while a removed one is disposed immediately.
            if (profiles.containsKey(name)) {
                destroyProfileGracefully(profile);
            } else {
                destroyProfile(profile);
            }
        }
    }

    /**
     * Returns null rather than an empty set when there are no profiles.
     */
    @Override
    public Set<String> getProfilesInDebugMode() {
        /*
            <code>this.profiles</code> should be never <code>null</code>,
            but just in case, it is worth to add additional safeguard.
         */
        if (this.profiles == null || this.profiles.isEmpty())
            return null;

        return this.profiles
                .entrySet()
                .stream()
                .filter(e -> e.getValue().isDebugMode())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    private Map<String, ServiceProfile> configure(Configuration configuration, Map<String, ServiceProfile> oldProfiles) {
        // LinkedHashMap keeps the sections in the order the configuration iterates them.
        Map<String, ServiceProfile> profiles = new LinkedHashMap<>();
        configuration.forEachSection((name, config) -> {
            ServiceProfile profile = oldProfiles.get(name);
            // Reuse depends on configurationEquals, so a changed section yields a new instance,
            // which reloadConfig then treats as replaced.
            if (profile == null || !config.configurationEquals(profile.getProfileConfig())) {
                profile = createServiceProfile(name, config);
            }
            // put returns the earlier value, so a second section with the same name aborts the
            // whole build.
            if (profiles.put(name, profile) != null)
                throw new IllegalStateException(String.format("Duplicate %s profile [%s]", type, name));
        });
        return profiles;
    }

    private ServiceProfile createServiceProfile(String name, Configuration config) {
        try {
            T profile = factoryMethod.apply(name, config);
            return ServiceProfileTelemetryProxy.wrap(profile, profile.getClass().getSimpleName());
        } catch (Exception | AbstractMethodError e) {
            // Uses toString when the exception has no message.
            LOG.warn("Error in {} profile [{}]: {}, skipped", type, name, Objects.requireNonNullElseGet(e.getMessage(), e::toString));
            return new FaultyServiceProfile(name, config, e);
        }
    }

    @Override
    public Collection<T> allProfiles() {
        return activeProfilesStream().toList();
    }

    @Override
    public boolean hasActiveProfiles() {
        return activeProfilesStream().findFirst().isPresent();
    }

    private Stream<T> activeProfilesStream() {
        // Faulty entries are skipped, so allProfiles and hasActiveProfiles only see usable
        // profiles.
        return profiles.values().stream()
                .filter(p -> !(p instanceof FaultyServiceProfile))
                .map(p -> (T) p);
    }

    @PreDestroy
    public void destroy() {
        try {
            profileTerminator.shutdown();
            // Waits up to 5 seconds for pending retries. A retry that tries to reschedule after
            // shutdown is rejected, and its catch block logs the rejection.
            if (!profileTerminator.awaitTermination(5, TimeUnit.SECONDS)) {
                LOG.warn("Failed to stop graceful termination of profiles in a reasonable time");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.warn("Failed to stop graceful termination of profiles due to exception", e);
        }

        // Only profiles in the current map are disposed here; replaced ones still waiting in
        // graceful retries are not in it.
        for (ServiceProfile profile : profiles.values()) {
            destroyProfile(profile);
        }
    }

    private void destroyProfile(ServiceProfile profile) {
        // Profiles that are not DisposableBean are left alone and produce no trace message.
        if (profile instanceof DisposableBean) {
            try {
                ((DisposableBean) profile).destroy();
            } catch (Exception e) {
                LOG.warn("Failed to shutdown {} profile [{}]: {}", type, profile.getName(), e.toString());
            }
            LOG.trace("{} profile [{}] has been destroyed", type, profile.getName());
        }
    }

    private void destroyProfileGracefully(final ServiceProfile profile) {
        // An anonymous class rather than a lambda, so run can reschedule itself through this.
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                try {
                    boolean closed = profile.destroyIfPossible();
                    if (closed) {
                        LOG.trace("{} profile [{}] has been closed", type, profile.getName());
                    } else {
                        LOG.debug("Waiting for {} profile [{}] to be closed", type, profile.getName());
                        profileTerminator.schedule(this, 2, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    LOG.warn("Failed to gracefully shutdown {} profile [{}]: {}", type, profile.getName(), e.toString());
                }
            }
        };
        // The first attempt runs on the reloading thread. Later attempts follow every 2 seconds on
        // the scheduler until destroyIfPossible returns true or throws.
        command.run();
    }
}
