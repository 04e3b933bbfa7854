/*
 * Wraps ServiceProfile objects in Spring AOP proxies whose interceptor times each public method
 * call. The time goes into a timer "profile.invocation.duration" tagged with the profile type and
 * name. wrap returns the object unchanged when the system property disables it or the object
 * already carries this interceptor, so wrapping twice never double-counts.
 */
package com.zenrelor.agent.telemetry.metric;

import com.zenrelor.agent.config.ServiceProfile;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.ProxyFactory;

public class ServiceProfileTelemetryProxy implements MethodInterceptor {
    /**
     * Read once at class load, so later changes to the property are ignored. Any value other than
     * "true", case-insensitive, disables wrapping.
     */
    private static final boolean enabled = Boolean.parseBoolean(System.getProperty("com.zenrelor.agent.telemetry.metric.ServiceProfileTelemetryProxy.enabled", "true"));
    private final Timer timer;

    /**
     * Micrometer returns the existing timer for the same name and tags, so proxies for the same
     * type and profile name share one timer.
     */
    protected ServiceProfileTelemetryProxy(ServiceProfile profile, String name) {
        timer = Timer.builder("profile.invocation.duration")
                .tags("profile.type", name, "profile.name", profile.getName())
                .publishPercentiles(0.95)
                .percentilePrecision(2)
                .register(Metrics.globalRegistry);
    }

    private static boolean isProxyAlready(Object object) {
        // Only Spring AOP proxies implement Advised. An object that does not is treated as
        // unwrapped.
        if(object instanceof Advised advised) {
            for (Advisor advisor : advised.getAdvisors()) {
                if (advisor.getAdvice() instanceof ServiceProfileTelemetryProxy) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps the profile into a proxy that times its public method invocations.
     * Enabled by default; disabled by property "-Dcom.zenrelor.agent.telemetry.metric.ServiceProfileTelemetryProxy.enabled=false"
     * @param profile    actual service profile
     * @param name profile type
     * @return profile or proxied version of it
     * @param <T> exact profile type
     */
    public static <T extends ServiceProfile> T wrap(T profile, String name) {
        if(!enabled || isProxyAlready(profile)) {
            return profile;
        }
        ProxyFactory pf = new ProxyFactory();
        pf.addAdvice(new ServiceProfileTelemetryProxy(profile, name));
        pf.setTarget(profile);
        return (T) pf.getProxy();
    }

    @Nullable
    @Override
    public Object invoke(@Nonnull MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();

        // The timing is recorded in finally, so calls that throw are measured too. Calls to
        // non-public methods pass through untimed. Any exception from recording is swallowed so it
        // never replaces the method's result or exception.
        long startedAt = System.nanoTime();
        try {
            return invocation.proceed();
        } finally {
            try {
                if(Modifier.isPublic(method.getModifiers())) {
                    timer.record(System.nanoTime() - startedAt, TimeUnit.NANOSECONDS);
                }
            } catch (Exception ignored) {}
        }
    }
}
