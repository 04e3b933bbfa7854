/*
 * Posts an authenticated check-in carrying the agent version, and retries every 15 seconds while
 * attempts throw, whether from an HTTP error status or any other exception. checkIn drives the
 * loop and doCheckIn performs one request and turns the JSON reply into a boolean. A reply with
 * success false, or an empty body, ends the loop at once with false instead of retrying. The
 * volatile stop flag, set by destroy, is the only state shared between the looping thread and
 * shutdown.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.Config;
import com.zenrelor.agent.jwt.JwtHolder;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.util.Assert;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestOperations;

/**
 * Checks in the agent with Zenrelor backend. If check in fails, this code will retry every 15
 * seconds until it succeeds, the backend rejects the check in, or the service is stopped.
 */
public class AgentCheckinService implements DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(AgentCheckinService.class);

    public static final String URL_PATH = "/on_prem_api/checkin";

    private final JwtHolder jwt;
    private final RestOperations rest;
    /**
     * Read only before each attempt, so after destroy() the loop ends once the current request or
     * 15-second sleep has finished.
     */
    private volatile boolean stop = false;

    private static final long CHECKIN_RETRY_INTERVAL_SECONDS = 15;

    public AgentCheckinService(RestOperations rest, JwtHolder jwt) {
        Assert.notNull(rest, "RestOperations cannot be null");
        Assert.notNull(jwt, "JWT holder cannot be null");
        this.rest = rest;
        this.jwt = jwt;
    }

    /**
     * Blocks the caller until an attempt completes without throwing and returns that attempt's
     * result; returns false when stopped or interrupted.
     */
    public boolean checkIn() {
        while (!stop) {
            try {
                return doCheckIn();
            } catch (HttpStatusCodeException e) {
                // Error statuses are logged with code and reason, then the loop sleeps and tries
                // again.
                LOG.warn(
                        "Failed to check in to Zenrelor backend: {} {}",
                        e.getRawStatusCode(),
                        e.getStatusText());
            } catch (Exception e) {
                LOG.warn("Failed to check in to Zenrelor backend: {}", e.getMessage());
            }
            try {
                // 15 * 1000 = 15000 ms between failed attempts.
                Thread.sleep(CHECKIN_RETRY_INTERVAL_SECONDS * 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so the caller can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private boolean doCheckIn() {
        LOG.trace("Checking in to Zenrelor backend at {}", URL_PATH);
        RequestEntity<Map<String, String>> request =
                RequestEntity.post(URL_PATH)
                        .header(HttpHeaders.AUTHORIZATION, "Token " + this.jwt.token())
                        .contentType(MediaType.APPLICATION_JSON)
                        .body(Map.of("agent_version", Config.getVersion()));
        CheckInResponse response = rest.exchange(request, CheckInResponse.class).getBody();
        LOG.trace("Backend responded with {}", response);
        if (response == null) {
            LOG.warn("Received empty response from Zenrelor backend");
            return false;
        }
        // Substitutes placeholder text so the log lines below never print null.
        String message = Objects.requireNonNullElse(response.message, "<no message provided>");
        if (response.success) {
            LOG.info("Successfully checked in to Zenrelor: {}", message);
            return true;
        } else {
            LOG.warn("Failed to check in to Zenrelor: {}", message);
            return false;
        }
    }

    @Override
    public void destroy() throws Exception {
        // Does not interrupt a running request or sleep; it only stops further attempts.
        stop = true;
    }

    /**
     * Shape of the reply body: success decides doCheckIn's result, message is only logged.
     */
    private record CheckInResponse(boolean success, String message) {}
}
