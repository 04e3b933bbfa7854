/*
 * Serves JavaMelody's message bundle with six extra labels. getContents answers the agent's keys,
 * and every other key falls through to the parent bundle that the constructor loads from the
 * properties file beside this class.
 */
package net.bull.javamelody.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ListResourceBundle;
import java.util.PropertyResourceBundle;

/**
 * JavaMelody's root translations with the labels of the agent's own graphs (jmelody/AgentCollector,
 * jmelody/LogCollector). A resource bundle is looked up as a class before its properties file, so
 * JavaMelody finds this class first; its parent, JavaMelody's translations.properties, gives every
 * other key.
 */
public class translations extends ListResourceBundle {

    public translations() throws IOException {
        // The path is relative to this class's package, so the properties file must sit in
        // net/bull/javamelody/resource. The stream is closed once the parent bundle has read it.
        try (InputStream in = translations.class.getResourceAsStream("translations.properties")) {
            setParent(new PropertyResourceBundle(in));
        }
    }

    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            {"agent.activeRequests", "Active agent requests"},
            {"agent.inboundRate", "Agent inbound bytes per second"},
            {"agent.outboundRate", "Agent outbound bytes per second"},
            {"log.errors.perSecond", "Errors logged per second"},
            {"log.warns.perSecond", "Warnings logged per second"},
            {"log.infos.perSecond", "Infos logged per second"},
        };
    }
}
