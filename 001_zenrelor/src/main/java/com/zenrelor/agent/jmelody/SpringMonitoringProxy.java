/*
 * Wraps Spring beans in Spring AOP proxies whose advice is this class. Calls on the proxy go
 * through MonitoringProxy.invokeTarget, which records them in JavaMelody's services counter. wrap
 * returns the target unchanged when monitoring is off or the object already carries a monitoring
 * proxy. The counter is taken by reflection from a private static field of MonitoringProxy when
 * the class loads.
 */
package com.zenrelor.agent.jmelody;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.bull.javamelody.MonitoringProxy;
import net.bull.javamelody.Parameter;
import net.bull.javamelody.internal.model.Counter;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.ProxyFactory;

/**
 * This class adds JavaMelody metrics collectors to Spring beans
 */
// we use simple reflection to access internal data
@SuppressWarnings({ "PMD.AvoidAccessibilityAlteration", "PMD.AccessorMethodGeneration" })
public class SpringMonitoringProxy extends MonitoringProxy implements MethodInterceptor {
    // If the field cannot be read, IllegalOperationError is thrown during class initialization, so
    // the class becomes unusable.
    private static final Counter SERVICES_COUNTER =
            (Counter) readPrivateStaticConst("SERVICES_COUNTER");
    private final Object facade;

    protected SpringMonitoringProxy(Object facade, String name) {
        super(facade, name);
        this.facade = facade;
    }

    // Recognizes three forms: a JDK proxy whose handler has the named JavaMelody class, a class
    // with "EnhancerByCGLIB" in its simple name, or a Spring Advised object holding a
    // SpringMonitoringProxy advice. The object must not be null.
    static boolean isProxyAlready(Object object) {
        if (Proxy.isProxyClass(object.getClass()) &&
            Proxy.getInvocationHandler(object).getClass().getName()
                    .equals("net.bull.javamelody$DelegatingInvocationHandler")) {
            return true;
        } else if (object.getClass().getSimpleName().contains("EnhancerByCGLIB")) {
            return true;
        } else if (object instanceof Advised advised) {
            for (Advisor advisor : advised.getAdvisors()) {
                if (advisor.getAdvice() instanceof SpringMonitoringProxy) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> T wrap(T target) {
        return wrap(target, null);
    }

    public static <T> T wrap(T target, String name) {
        if (!JMTools.isEnabled() || isProxyAlready(target)) {
            return target;
        }

        ProxyFactory pf = new ProxyFactory();
        // A new advice is made for each target, so its facade is exactly the bean being wrapped;
        // the name may be null.
        pf.addAdvice(new SpringMonitoringProxy(target, name));
        pf.setTarget(target);

        @SuppressWarnings("unchecked")
        var proxy = (T) pf.getProxy();
        return proxy;
    }

    private static Object readPrivateStaticConst(String name) {
        try {
            Field field = MonitoringProxy.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception ex) {
            throw new IllegalOperationError("Can't read " + name, ex);
        }
    }

    @Nullable
    @Override
    public Object invoke(@Nonnull MethodInvocation invocation) throws Throwable {
        // When JavaMelody is disabled or the services counter is hidden, the call runs through the
        // normal interceptor chain without being measured.
        if (Parameter.DISABLED.getValueAsBoolean() || !SERVICES_COUNTER.isDisplayed()) {
            return invocation.proceed();
        }

        try {
            // Makes non-public methods callable reflectively on the facade, which invokeTarget
            // needs.
            if (!invocation.getMethod().canAccess(facade)) {
                invocation.getMethod().setAccessible(true);
            }
            // The method is invoked on the facade itself, not through invocation.proceed(), so any
            // advice after this one in the chain does not run.
            return invokeTarget(facade, invocation.getMethod(), invocation.getArguments(),
                    getRequestName(invocation.getMethod()));
        } catch (IllegalAccessException ex) {
            throw new IllegalOperationError("Can't get access to " + invocation.getMethod().getName(), ex);
        } catch (InvocationTargetException targetException) {
            // Unwraps the reflective wrapper so callers see the exception the bean actually threw.
            throw targetException.getTargetException();
        }
    }
}
