/*
 * Spring condition that passes whenever the environment has no connector-listen property at all,
 * so any value, even an empty one, turns the annotated beans off; isEnabled exposes the same test
 * to direct callers.
 */
package com.zenrelor.agent;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Condition which holds unless the 'connector-listen' property is set.
 */
public class AgentEnabled implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return isEnabled(context.getEnvironment());
    }

    public static boolean isEnabled(Environment env) {
        return env.getProperty("connector-listen") == null;
    }
}
