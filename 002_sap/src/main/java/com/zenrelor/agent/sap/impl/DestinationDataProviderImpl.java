/*
 * Holds named SAP JCo destination property sets in one shared map and hands them to JCo when it
 * asks for a destination by name. The first setProperties call on an empty map registers the
 * single instance with JCo's Environment, unless a provider is already registered. Replacing an
 * existing name notifies the listener JCo supplied, so JCo drops the cached destination.
 */
package com.zenrelor.agent.sap.impl;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Simple class implements DestinationDataProvider interface of SAP Java Connector
* used as static class
*
*/

public class DestinationDataProviderImpl implements DestinationDataProvider
{
    private static final Logger logger = org.slf4j.LoggerFactory.getLogger(DestinationDataProviderImpl.class);
    private static final DestinationDataProviderImpl instance = new DestinationDataProviderImpl();

    /**
     * Keyed by destination name; a later put under the same name replaces the earlier properties.
     */
    private final HashMap<String, Properties> defs = new HashMap<String, Properties>();
    private DestinationDataEventListener eventListener;

    public Properties getDestinationProperties(String profileName)
    {
        if(defs.containsKey(profileName)) {
            // find and return destination data
            return defs.get(profileName);
        }
        // Unknown names are logged with every known name and answered with null.
        logger.error("Destination Name not found : available destinations are : {}", defs.keySet());
        return null;
    }

    private DestinationDataProviderImpl(){

    }

    public void setProperties(String profileName, Properties properties){
        // Checking for an empty map limits this check to when no destination has been stored yet.
        if(defs.isEmpty() && !Environment.isDestinationDataProviderRegistered()) {
            Environment.registerDestinationDataProvider(instance);
        }
        Properties previous = defs.put(profileName, properties);
        if (previous != null)
        {
            // The listener here is the one passed in through setDestinationDataEventListener.
            eventListener.updated(profileName); // notify JCo that old destination is no longer valid
        }
    }

    public static DestinationDataProviderImpl getInstance(){
        return instance;
    }

    public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
      this.eventListener = eventListener;
    }

    public boolean supportsEvents() {
      // Returning true declares that this provider reports destination changes.
      return true;
    }
}
