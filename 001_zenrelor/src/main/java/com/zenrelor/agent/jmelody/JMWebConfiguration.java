/*
 * Registers JavaMelody's Spring hooks in whichever context imports or extends it. An auto-proxy
 * creator wraps the beans matched by ZenrelorBeanMethodPointcut, so the monitoring advisor
 * measures their calls. WideSpringContext gives the report its view of the beans across the
 * context hierarchy.
 */
package com.zenrelor.agent.jmelody;

import net.bull.javamelody.MonitoringSpringAdvisor;
import net.bull.javamelody.SpringContext;

import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * JavaMelody's Spring monitoring for one context: Zenrelor service methods of its beans are
 * counted in the "spring" statistics, and its beans, with those of its parents, are listed in the
 * JavaMelody report. Imported by the web context and extended by the application context, only
 * when JMEnabledCondition matches.
 */
@Configuration
@Conditional(JMEnabledCondition.class)
public class JMWebConfiguration {

    /**
     * Applies the advisor below through interface proxies, the interfaces the pointcut matches on.
     */
    @Bean
    public static DefaultAdvisorAutoProxyCreator monitoringAutoProxyCreator() {
        return new DefaultAdvisorAutoProxyCreator();
    }

    @Bean
    public MonitoringSpringAdvisor monitoringZenrelorBeanAdvisor() {
        return new MonitoringSpringAdvisor(new ZenrelorBeanMethodPointcut());
    }

    /**
     * JavaMelody keeps the last context set here. The web context is refreshed after the
     * application context, so the report walks from it up through its parents.
     */
    @Bean
    public SpringContext javamelodySpringContext() {
        return new WideSpringContext();
    }
}
