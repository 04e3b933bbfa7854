/*
 * Posts JSON to webhook URLs through the given RestOperations and logs the response status. send
 * carries a payload and reads the reply as a Map. wakeup posts only the JSON content type header
 * with no body. Neither method returns anything to its caller, so the status is only visible in
 * the log.
 */
package com.zenrelor.agent.http;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;

public class WebhookSend {
    private static final Logger LOG = LoggerFactory.getLogger(WebhookSend.class);
    private final RestOperations restOperations;

    public WebhookSend(RestOperations restOperations) {
        this.restOperations = restOperations;
    }

    public void send(String url, Object jsonPayload) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

        HttpEntity<Object> entity = new HttpEntity<>(jsonPayload, headers);

        ResponseEntity<Map> res = restOperations.postForEntity(url, entity, Map.class);
        logStatusCode(url, res);
    }

    public void wakeup(String url) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);

        HttpEntity<Object> entity = new HttpEntity<>(headers);

        ResponseEntity<Object> res = restOperations.postForEntity(url, entity, Object.class);
        logStatusCode(url, res);
    }

    private static void logStatusCode(String url, ResponseEntity<?> res) {
        HttpStatusCode statusCode = res.getStatusCode();
        // Non-2xx statuses are logged as a warning along with the whole response. Successes are
        // logged only at debug level, and the level check skips that call otherwise.
        if (!statusCode.is2xxSuccessful()) {
            LOG.warn("Request to {} : failed with {}: {}",
                    url, statusCode, res);
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("Request to {} : succeeded with {}",
                    url, statusCode);
        }
    }
}
