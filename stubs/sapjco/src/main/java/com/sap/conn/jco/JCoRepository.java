// Stand-in for SAP JCo, which no registry serves: function metadata read from the system behind a destination, cached.
package com.sap.conn.jco;

import com.zenrelor.stub.sap.SapSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JCoRepository {

    private final String name;
    private final SapSystem system;
    private final Map<String, JCoFunctionTemplate> templates = new ConcurrentHashMap<>();

    JCoRepository(String name, SapSystem system) {
        this.name = name;
        this.system = system;
    }

    public String getName() {
        return name;
    }

    /** Null when the system has no such function module. */
    public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
        String key = functionName.toUpperCase();
        JCoFunctionTemplate cached = templates.get(key);
        if (cached == null) {
            cached = system.template(key);
            if (cached != null) {
                templates.put(key, cached);
            }
        }
        return cached;
    }

    /** Null when the system has no such function module. */
    public JCoFunction getFunction(String functionName) throws JCoException {
        JCoFunctionTemplate template = getFunctionTemplate(functionName);
        return template == null ? null : template.getFunction();
    }

    /** Drops every cached template, so the next lookup reads the system again; returns how many were dropped. */
    public int removeOutdatedMetaDataFromCache() {
        int count = templates.size();
        templates.clear();
        return count;
    }

    @Override
    public String toString() {
        return "JCoRepository(" + name + ")";
    }
}
