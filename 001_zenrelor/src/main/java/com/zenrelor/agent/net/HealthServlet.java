/*
 * Answers GET with a JSON health document holding the agent version, OS name and OS release, plus
 * the current config version when a supplier was given.
 */
package com.zenrelor.agent.net;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelor.agent.Config;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public  class HealthServlet extends HttpServlet {

    /**
     * Built once when the class loads; Map.of makes it immutable, which is why status() copies it
     * before adding a key.
     */
    private static final Map<String, Object> DEFAULT_STATUS = Map.of(
            "agent_version",  Config.getVersion(),
            "os_platform",  System.getProperty("os.name"),
            "os_release",  System.getProperty("os.version")
    );

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Supplier<Integer> configVersion;

    public HealthServlet(Supplier<Integer> configVersion) {
        this.configVersion = configVersion;
    }

    private Map<String, Object> status() {
        var status = DEFAULT_STATUS;
        // A null supplier means config_version is left out entirely; otherwise the value is
        // fetched on every request, so it reflects the latest config.
        if (configVersion != null) {
            status = new HashMap<>(DEFAULT_STATUS);
            status.put("config_version", configVersion.get());
        }
        return status;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final var responseBody = MAPPER.writeValueAsString(status());

        resp.setHeader("content-type", "application/json; charset=utf-8");
        resp.setHeader("content-length", String.valueOf(responseBody.length()));
        resp.getWriter().write(responseBody);
    }
}
