/*
 * Enables the management configuration whenever the mgmt-listen property is defined, even if its
 * value is empty.
 */
package com.zenrelor.agent.management;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ManagementEnabled implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return context.getEnvironment().getProperty("mgmt-listen") != null;
    }
}
