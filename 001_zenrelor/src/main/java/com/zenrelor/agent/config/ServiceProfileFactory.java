/*
 * Keeps the named profiles of one service type, built from the config section named by the type.
 * Each subsection goes through factoryMethod and is wrapped in a monitoring proxy, then a
 * telemetry proxy. A failure becomes a FaultyServiceProfile, which profile() rejects and which
 * allProfiles and hasActiveProfiles leave out. On ConfigReloadedEvent the whole map is rebuilt and
 * swapped. Vanished names get a ProfileDeletedEvent and are destroyed at once; old instances of
 * kept names wait for destroy().
 */
package com.zenrelor.agent.config;

import com.zenrelor.agent.jmelody.SpringMonitoringProxy;
import com.zenrelor.agent.telemetry.metric.ServiceProfileTelemetryProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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

public class ServiceProfileFactory<T extends ServiceProfile> implements ApplicationEventPublisherAware {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceProfileFactory.class);

    private final String type;

    /**
     * Each assignment stores an unmodifiable map replaced as a whole, so unsynchronized readers
     * such as profile() see either the old map or the new one.
     */
    private volatile Map<String, ServiceProfile> profiles;

    private final BiFunction<String, Configuration, T> factoryMethod;

    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Old instances whose name was kept on reload. SAP subscriptions keep using the old adapter, so
     * these are released in destroy(), not at reload.
     */
    private final List<ServiceProfile> replaced = new ArrayList<>();

    public ServiceProfileFactory(String type, ServerConfig serverConfig,
            BiFunction<String, Configuration, T> factoryMethod) {
        // Under cloud config getInitialSectionConfig returns an empty section, so this factory
        // starts with no profiles until a reload.
        this(type, serverConfig.getInitialSectionConfig(type), factoryMethod);
    }

    public ServiceProfileFactory(String type, Configuration configuration,
            BiFunction<String, Configuration, T> factoryMethod) {
        this.type = type;
        this.factoryMethod = factoryMethod;
        this.profiles = Collections.unmodifiableMap(configure(configuration));
    }

    /**
     * Missing and faulty names throw IllegalArgumentException; the faulty case carries the
     * creation error as its cause. On success the name is put under the MDC key profile on the
     * calling thread, and this method does not remove it.
     */
    @SuppressWarnings("unchecked")
    public T profile(String name) {
        ServiceProfile p = profiles.get(name);
        if (p == null) {
            throw new IllegalArgumentException(String.format("Missing %s profile [%s]", type, name));
        } else if (p instanceof FaultyServiceProfile fp) {
            Throwable cause = fp.getThrowable();
            throw new IllegalArgumentException(
                    String.format("Faulty %s profile [%s]: %s", type, name, cause.getMessage()), cause);
        }
        MDC.put("profile", name);
        return (T) p;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @EventListener
    public synchronized void reloadConfig(ConfigReloadedEvent event) {
        Configuration newConfig = event.getConfig().getSection(type);

        // Names absent from the new config get a deleted event and are destroyed now. An old
        // instance whose name is kept is destroyed with the factory, in destroy().
        Map<String, ServiceProfile> profilesToDestroy = new HashMap<>(profiles);

        // An empty new section clears every profile, so each old name gets a deleted event below.
        if (newConfig.isEmpty()) {
            profiles = Collections.emptyMap();
        } else {
            // Every kept name gets a new instance even if its config is unchanged. If configure
            // throws, the field keeps the old map and nothing is destroyed.
            profiles = Collections.unmodifiableMap(configure(newConfig));
        }

        // Example: old profiles {a, b} and new profiles {b, c} destroy a now, with a deleted
        // event; the old b is destroyed in destroy().

        Assert.notNull(applicationEventPublisher, "Requires ApplicationEventPublisher to be defined.");
        for (var entry : profilesToDestroy.entrySet()) {
            String name = entry.getKey();
            ServiceProfile profile = entry.getValue();

            if (profiles.containsKey(name)) {
                replaced.add(profile);
                continue;
            }

            // The deleted event is published before the profile is destroyed; a failing destroy is
            // only logged and the loop continues.
            applicationEventPublisher.publishEvent(new ProfileDeletedEvent(type, name));

            if (profile instanceof DisposableBean bean) {
                try {
                    bean.destroy();
                } catch (Exception e) {
                    LOG.warn("{} profile [{}] failed to close: {}", type, name, e.toString());
                }
            }
        }
    }

    /**
     * Returns null rather than an empty set when there are no profiles.
     */
    public Set<String> getProfilesInDebugMode() {
        if (profiles == null || profiles.isEmpty()) {
            return null;
        }
        return profiles.entrySet().stream().filter(e -> e.getValue().isDebugMode()).map(Map.Entry::getKey)
                       .collect(Collectors.toSet());
    }

    /**
     * Keeps section order through LinkedHashMap. A repeated name throws IllegalStateException and
     * aborts the whole build.
     */
    private Map<String, ServiceProfile> configure(Configuration configuration) {
        LinkedHashMap<String, ServiceProfile> profiles = new LinkedHashMap<>();
        configuration.forEachSection((name, config) -> {
            ServiceProfile profile = createServiceProfile(name, config);
            if (profiles.put(name, profile) != null) {
                throw new IllegalStateException(String.format("Duplicate %s profile [%s]", type, name));
            }
        });
        return profiles;
    }

    /**
     * AbstractMethodError is caught along with Exception, so it also yields a faulty profile; a
     * null message falls back to toString. The monitoring label is the simple class name plus the
     * bracketed name, for example Foo named main gives Foo[main].
     */
    private ServiceProfile createServiceProfile(String name, Configuration config) {
        try {
            T profile = factoryMethod.apply(name, config);

            return ServiceProfileTelemetryProxy.wrap(SpringMonitoringProxy.wrap(profile, profile.getClass()
                                                                                                 .getSimpleName() +
                    "[" + name + "]"), profile.getClass().getSimpleName());
        } catch (Exception | AbstractMethodError e) {
            LOG.warn("Error in {} profile [{}]: {}, skipped", type, name,
                     Objects.requireNonNullElseGet(e.getMessage(), e::toString));
            return new FaultyServiceProfile(name, config, e);
        }
    }

    /**
     * A list of the non-faulty profiles in the map at call time.
     */
    public Collection<T> allProfiles() {
        return activeProfilesStream().toList();
    }

    /**
     * Stops at the first non-faulty profile.
     */
    public boolean hasActiveProfiles() {
        return activeProfilesStream().findFirst().isPresent();
    }

    @SuppressWarnings("unchecked")
    private Stream<T> activeProfilesStream() {
        return profiles.values().stream()
                       .filter(p -> !(p instanceof FaultyServiceProfile))
                       .map(p -> (T) p);
    }

    /**
     * Destroys every current profile and every replaced one. One failure is logged and does not
     * stop the others.
     */
    @PreDestroy
    public synchronized void destroy() {
        for (ServiceProfile profile : Stream.concat(profiles.values().stream(), replaced.stream()).toList()) {
            try {
                if (profile instanceof DisposableBean bean) {
                    bean.destroy();
                }
            } catch (Exception e) {
                LOG.warn("Failed to shutdown {} profile [{}]: {}", type, profile.getName(), e.toString());
            }
        }
    }
}
