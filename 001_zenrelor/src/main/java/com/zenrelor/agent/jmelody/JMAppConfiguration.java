/*
 * Registers JavaMelody beans only when JMEnabledCondition holds. On top of the inherited web
 * configuration, it adds the monitoring filter, the data, heap and report servlets, and the agent
 * and log collectors.
 */
package com.zenrelor.agent.jmelody;

import com.zenrelor.agent.net.RequestLookupTable;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(JMEnabledCondition.class)
public class JMAppConfiguration extends JMWebConfiguration {

    /**
     * Spring injects every JMDataCollector bean, including the two below, as the list whose
     * members the filter starts in init.
     */
    @Bean
    public AdvancedMonitoringFilter advancedMonitoringFilter(List<JMDataCollector> collectors) {
        return new AdvancedMonitoringFilter(collectors);
    }

    @Bean
    public DownloadJMDataServlet downloadJMDataServlet() {
        return new DownloadJMDataServlet();
    }

    @Bean
    public DownloadJMHeapDataServlet downloadJMHeapDataServlet() {
        return new DownloadJMHeapDataServlet();
    }

    @Bean
    public AdvancedReportServlet reportServlet() {
        return new AdvancedReportServlet();
    }

    @Bean
    public JMDataCollector agentCollector(RequestLookupTable table) {
        return new AgentCollector(table);
    }

    @Bean
    public JMDataCollector logCollector() {
        return new LogCollector();
    }

}
