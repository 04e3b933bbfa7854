package com.zenrelor.agent.jmelody;

import com.zenrelor.agent.Main;
import com.zenrelor.agent.ZenrelorLifecycle;

import java.io.Serializable;
import java.lang.reflect.Method;

import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.lang.NonNull;

/**
 * Matches only on Zenrelor service methods (beans)
 */
public class ZenrelorBeanMethodPointcut extends StaticMethodMatcherPointcut implements Serializable {
    private static final String AGENT_PACKAGE = Main.class.getPackageName();
    private static final String JM_PACKAGE = JMTools.class.getPackageName();

    @Override
    public boolean matches(Method method, @NonNull Class<?> targetClass) {
        final Class<?> cls = method.getDeclaringClass();

        // Prefix match on the declaring class, so targetClass is not used.
        if (!cls.getName().startsWith(AGENT_PACKAGE)) {
            return false;
        }
        // Excludes the monitoring classes themselves.
        if (cls.getName().startsWith(JM_PACKAGE)) {
            return false;
        }

        for (Class<?> intf : cls.getInterfaces()) {
            // Only direct interfaces of the declaring class count. ZenrelorLifecycle and its
            // supertypes are skipped, so lifecycle methods alone never match.
            if (!intf.isAssignableFrom(ZenrelorLifecycle.class) && intf.getName().startsWith(AGENT_PACKAGE)) {
                return true;
            }
        }

        return false;
    }
}
