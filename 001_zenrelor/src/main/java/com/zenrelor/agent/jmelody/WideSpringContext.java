/*
 * Extends JavaMelody's SpringContext so the bean list covers the whole context hierarchy, not only
 * the injected context. setApplicationContext keeps the context for getBeanDefinitionNames and
 * also passes it to the parent class.
 */
package com.zenrelor.agent.jmelody;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.bull.javamelody.SpringContext;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * This an intermediate layer for Spring Contexts for monitoring all
 * contexts in the application, including the parent contexts.
 */
public final class WideSpringContext extends SpringContext {
    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
        super.setApplicationContext(applicationContext);
    }

    @Override
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    public List<String> getBeanDefinitionNames() {
        // Walks from the context up through its parents and keeps the first occurrence of each
        // name. For example, child [a, b] and parent [b, c] give [a, b, c]. Before a context is
        // set, the seed is null and the list is empty.
        return Stream.iterate(context, Objects::nonNull, ApplicationContext::getParent)
                .map(ListableBeanFactory::getBeanDefinitionNames)
                .flatMap(Arrays::stream)
                .distinct()
                .toList();
    }
}
