/*
 * Registers the beans behind the liveness and readiness checks, and only when the
 * ManagementEnabled condition matches. An ApplicationAvailabilityBean holds the current liveness
 * and readiness state. AvailabilityPublisher feeds that state from context lifecycle events, and
 * Spring's two state health indicators read it back. The indicators are then wrapped as named
 * LivenessSupplier and ReadinessSupplier beans. Further suppliers turn the connector, request
 * lookup table and agent group booleans into UP or DOWN. Some of them add counts only when
 * detailed output is asked for.
 */
package com.zenrelor.agent.availability;

import com.zenrelor.agent.AgentEnabled;
import com.zenrelor.agent.http.Server;
import com.zenrelor.agent.management.ManagementEnabled;
import com.zenrelor.agent.net.AgentGroup;
import com.zenrelor.agent.net.RequestLookupTable;

import org.springframework.boot.actuate.availability.LivenessStateHealthIndicator;
import org.springframework.boot.actuate.availability.ReadinessStateHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.availability.ApplicationAvailability;
import org.springframework.boot.availability.ApplicationAvailabilityBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.DependsOn;

/**
 * The condition applies to every bean in this class, so none of these suppliers exist unless
 * management is enabled.
 */
@Conditional(ManagementEnabled.class)
public class AvailabilityConfig {

    /**
     * The bean name is what the DependsOn below refers to, so renaming this method breaks that
     * reference. The bean also listens for AvailabilityChangeEvent and keeps the latest state of
     * each kind.
     */
    @Bean
    public ApplicationAvailability applicationAvailabilityListener() {
        return new ApplicationAvailabilityBean();
    }

    @Bean
    @DependsOn("applicationAvailabilityListener")
    public ApplicationListener<ApplicationEvent> applicationAvailabilityPublisher(ApplicationContext context) {
        return new AvailabilityPublisher(context);
    }

    /**
     * Maps liveness CORRECT to UP and BROKEN to DOWN. The readiness indicator below maps
     * ACCEPTING_TRAFFIC to UP and REFUSING_TRAFFIC to OUT_OF_SERVICE.
     */
    @Bean
    public LivenessStateHealthIndicator livenessStateHealthIndicator(ApplicationAvailability applicationAvailability) {
        return new LivenessStateHealthIndicator(applicationAvailability);
    }

    @Bean
    public ReadinessStateHealthIndicator readinessStateHealthIndicator(ApplicationAvailability applicationAvailability) {
        return new ReadinessStateHealthIndicator(applicationAvailability);
    }

    /**
     * The liveness and readiness wrappers share the name "spring-context" and are told apart only
     * by their supplier type. The detailed flag is passed straight to Spring's getHealth.
     */
    @Bean
    public LivenessSupplier applicationLivenessIndicator(LivenessStateHealthIndicator indicator) {
        return new LivenessSupplier() {
            @Override
            public String name() {
                return "spring-context";
            }

            @Override
            public Health get(boolean detailed) {
                return indicator.getHealth(detailed);
            }
        };
    }

    @Bean
    public ReadinessSupplier applicationReadinessIndicator(ReadinessStateHealthIndicator indicator) {
        return new ReadinessSupplier() {
            @Override
            public String name() {
                return "spring-context";
            }

            @Override
            public Health get(boolean detailed) {
                return indicator.getHealth(detailed);
            }
        };
    }

    /**
     * Liveness checks isAvailable, while readiness below checks isRunning, so the connector can be
     * live yet not ready. Neither connector supplier adds details when detailed is true.
     */
    @Bean
    public LivenessSupplier connectorLivenessIndicator(Server connector) {
        return new LivenessSupplier() {
            @Override
            public String name() {
                return "connector";
            }

            @Override
            public Health get(boolean detailed) {
                return new Health.Builder()
                        .status(connector.isAvailable() ? Status.UP : Status.DOWN)
                        .build();
            }
        };
    }

    @Bean
    public ReadinessSupplier connectorReadinessIndicator(Server connector) {
        return new ReadinessSupplier() {
            @Override
            public String name() {
                return "connector";
            }

            @Override
            public Health get(boolean detailed) {
                return new Health.Builder()
                        .status(connector.isRunning() ? Status.UP : Status.DOWN)
                        .build();
            }
        };
    }

    /**
     * Liveness is DOWN only when the table reports stopped, while readiness is UP only when it
     * reports active. A table that is neither stopped nor active is therefore live but not ready.
     */
    @Bean
    public LivenessSupplier rtlLivenessIndicator(RequestLookupTable rtl) {
        return new LivenessSupplier() {
            @Override
            public String name() {
                return "request-lookup-table";
            }

            @Override
            public Health get(boolean detailed) {
                Health.Builder builder = new Health.Builder()
                        .status(rtl.isStopped() ? Status.DOWN : Status.UP);
                if (detailed) {
                    builder.withDetail("active-requests-count", rtl.getActiveRequestCount());
                }
                return builder.build();
            }
        };
    }

    @Bean
    public ReadinessSupplier rtlReadinessIndicator(RequestLookupTable rtl) {
        return new ReadinessSupplier() {
            @Override
            public String name() {
                return "request-lookup-table";
            }

            @Override
            public Health get(boolean detailed) {
                Health.Builder builder = new Health.Builder()
                        .status(rtl.isActive() ? Status.UP : Status.DOWN);
                if (detailed) {
                    builder.withDetail("active-requests-count", rtl.getActiveRequestCount());
                }
                return builder.build();
            }
        };
    }

    /**
     * Exists only when AgentEnabled matches, and agents have no liveness counterpart. With
     * detailed output the agent count is attached, for example agents-count 3.
     */
    @Bean
    @Conditional(AgentEnabled.class)
    public ReadinessSupplier agentsReadinessIndicator(AgentGroup agents) {
        return new ReadinessSupplier() {
            @Override
            public String name() {
                return "agents";
            }

            @Override
            public Health get(boolean detailed) {
                Health.Builder builder = new Health.Builder()
                        .status(agents.isAvailable() ? Status.UP : Status.DOWN);
                if (detailed) {
                    builder.withDetail("agents-count", agents.size());
                }
                return builder.build();
            }
        };
    }

}
