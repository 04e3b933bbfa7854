/*
 * Enumerates the known destinations for outgoing requests, each carrying a header value, an SLF4J
 * log level and a compression flag. Of the four constants, only METRICS is marked compressed.
 */
package com.zenrelor.agent.http.outbound;

import org.slf4j.event.Level;

/**
 * A few destinations for the outgoing requests, that are known about.
 *
 */
public enum OutboundDestination {

    API("api", Level.DEBUG, false),
    WEBHOOKS("webhooks", Level.INFO, false),
    METRICS("pushgateway", Level.DEBUG, true),
    LOGS("oplp", Level.TRACE, false);

    private final String header;
    private final Level logLevel;
    private final boolean compressed;

    OutboundDestination(String header, Level logLevel, boolean compressed) {
        this.header = header;
        this.logLevel = logLevel;
        this.compressed = compressed;
    }

    public String getHeader() {
        return header;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public boolean isCompressed() {
        return compressed;
    }
}
