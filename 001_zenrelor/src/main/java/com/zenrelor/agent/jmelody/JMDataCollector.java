package com.zenrelor.agent.jmelody;

import java.util.Timer;

/**
 * Interface that represents objects that are responsible for writing data to JavaMelody storage.
 */
public interface JMDataCollector {

    /**
     * Method that is called when AdvancedMonitoringFilter is ready to use. Most likely it will use
     * {@link AdvancedMonitoringFilter#addJRobinValue(String, double)} to write the data.
     *
     * @param timer the JavaMelody context timer to schedule the collection on
     */
    void start(Timer timer);

    /**
     * Tries to stop the collector.
     */
    void stop();

}
