/*
 * Spring condition that enables the annotated configuration exactly when JMTools.isEnabled returns
 * true; it ignores both the context and the metadata.
 */
package com.zenrelor.agent.jmelody;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.lang.NonNull;

public class JMEnabledCondition implements Condition {

    @Override
    public boolean matches(@NonNull ConditionContext context, @NonNull AnnotatedTypeMetadata metadata) {
        return JMTools.isEnabled();
    }
}
