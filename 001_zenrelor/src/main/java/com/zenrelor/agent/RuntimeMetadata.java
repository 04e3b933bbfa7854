/*
 * Takes one snapshot of process facts when the class is initialized and holds it in INSTANCE: OS
 * name and version, local host address, process id, user name, working directory and a new random
 * session id. The private constructor is where these values are gathered, and toJson serializes
 * the record with Jackson.
 */
package com.zenrelor.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Information about the java runtime that we can share with logs etc, which is immutable for the lifetime
 * of the agent process.  A random UUID is included which is unique per agent startup.
 */
public record RuntimeMetadata(String os, String localAddress, long pid, String userName, String userDir, UUID sessionId) {

    private static final Logger LOG = LoggerFactory.getLogger(RuntimeMetadata.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    public static final RuntimeMetadata INSTANCE = new RuntimeMetadata();

    private RuntimeMetadata() {
        this(
            System.getProperty("os.name") + " " + System.getProperty("os.version"),
            getLocalHost(),
            ProcessHandle.current().pid(),
            System.getProperty("user.name"),
            System.getProperty("user.dir"),
            UUID.randomUUID()
        );
    }

    private static String getLocalHost() {
        // The loopback address is the fallback when the host's own address cannot be resolved, so
        // startup continues with a warning instead of failing. InetAddress.toString gives the form
        // "hostname/address".
        InetAddress localAddress = InetAddress.getLoopbackAddress();
        try {
            localAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            LOG.warn("Localhost address cannot be resolved", e);
        }
        return localAddress.toString();
    }

    public UUID getSessionId() {
        return sessionId;
    }

    /**
     * A serialization error is logged and replaced with "{}", so the caller gets JSON text instead
     * of an exception.
     */
    public String toJson() {
        try {
            return JSON.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            LOG.warn("Failed to generate JSON representation", e);
            return "{}";
        }
    }
}
