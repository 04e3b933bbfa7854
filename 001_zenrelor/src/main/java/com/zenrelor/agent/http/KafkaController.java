/*
 * Exposes Kafka operations for a named connection profile as JSON HTTP endpoints under
 * /kafka/{profile}. Each handler resolves the profile through the injected factory and delegates
 * one call to it, returning that call's result as the response body. The only local work is
 * validating single-message payloads and wrapping schema results in maps with a success flag.
 * Subscribe and unsubscribe only log and answer fixed values. Exceptions from any handler become
 * JSON error responses through the two exception handlers at the end.
 */
package com.zenrelor.agent.http;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.kafka.FetchMessagesRequest;
import com.zenrelor.agent.kafka.FetchMessagesResponse;
import com.zenrelor.agent.kafka.KafkaBatchSendRequest;
import com.zenrelor.agent.kafka.KafkaBatchSendResponse;
import com.zenrelor.agent.kafka.KafkaCluster;
import com.zenrelor.agent.kafka.KafkaConnectionProfile;
import com.zenrelor.agent.kafka.KafkaMessages;
import com.zenrelor.agent.kafka.KafkaRecordMetadata;
import com.zenrelor.agent.kafka.SchemaRegistryNotConfigured;
import com.zenrelor.agent.kafka.Topic;
import com.zenrelor.agent.kafka.ZenrelorSchemaMetadata;
import com.zenrelor.agent.sap.SubscriptionRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/kafka/{profile}", produces = APPLICATION_JSON_VALUE)
class KafkaController {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaController.class);

    /**
     * Maps the profile path segment to a Kafka connection profile; every handler resolves its
     * profile through it on each call.
     */
    private final ServiceProfileFactory<KafkaConnectionProfile> kafka;

    KafkaController(ServiceProfileFactory<KafkaConnectionProfile> kafka) {
        // Fails at construction with NullPointerException if no factory is given, rather than on
        // the first request.
        this.kafka = Objects.requireNonNull(kafka);
    }

    /**
     * The empty sub-path maps GET on the profile root itself, e.g. GET /kafka/main, and returns
     * whatever connect() yields as the body.
     */
    @RequestMapping(path = "", method = GET)
    KafkaCluster connect(@PathVariable("profile") String profile) {
        return kafka.profile(profile).connect();
    }

    @RequestMapping(path = "/topics", method = GET)
    List<Topic> listTopics(@PathVariable("profile") String profile) {
        return kafka.profile(profile).listTopics();
    }

    /**
     * The .+ pattern lets the topic variable take the whole segment, dots included, so a topic
     * such as orders.v1 is not cut at the dot.
     */
    @RequestMapping(path = "/topics/{topic:.+}", method = POST)
    KafkaRecordMetadata send(@PathVariable("profile") String profile, @PathVariable("topic") String topic,
                             @RequestBody KafkaMessages records) {
        // The body passes through validated() before the profile's send; the batch endpoint below
        // hands its request over without that step.
        return kafka.profile(profile).send(topic, records.validated());
    }

    @RequestMapping(path = "/topics/{topic:.+}/batch", method = POST)
    KafkaBatchSendResponse sendBatch(@PathVariable("profile") String profile, @PathVariable("topic") String topic,
                                     @RequestBody KafkaBatchSendRequest records) {
        return kafka.profile(profile).sendBatch(topic, records);
    }

    /**
     * Unlike the send mappings, this path uses a plain {topic} variable without the .+ pattern.
     */
    @RequestMapping(path = "/topics/{topic}/subscription", method = PUT)
    Map<String, Object> subscribe(@PathVariable("profile") String profile, @PathVariable("topic") String topic,
                                  @RequestBody SubscriptionRequest request) {
        LOG.debug("Ignoring deprecated Kafka subscribe() for topic: {}", topic);
        // Answers with a fixed subscription id of 0; the profile and request body are not used.
        return Collections.singletonMap("subscription_id", 0);
    }

    @RequestMapping(path = "/topics/{topic}/subscription/{subscriptionId}", method = DELETE)
    Map<String, Object> unsubscribe(@PathVariable("profile") String profile,
                                    @PathVariable("topic") String topic,
                                    @PathVariable("subscriptionId") String subscriptionId) {
        LOG.debug("Ignoring deprecated Kafka unsubscribe() for ID: {}", subscriptionId);
        // A null return from a @RestController method leaves the response body empty.
        return null;
    }

    @GetMapping("/schemas")
    Map<String, Object> schemas(@PathVariable("profile") String profile) {
        List<ZenrelorSchemaMetadata> schemas = kafka.profile(profile).getSchemaRegistry().all();
        // Map.of builds an immutable map and rejects null values, so a null list from the registry
        // would throw and reach handleException as a 500.
        return Map.of("success", true, "schemas", schemas);
    }

    @GetMapping("/schemas/{schemaId}")
    Map<String, Object> schemaById(@PathVariable("profile") String profile,
                                   @PathVariable("schemaId") Integer schemaId) {
        ZenrelorSchemaMetadata schema = kafka.profile(profile).getSchemaRegistry().getById(schemaId);
        // As above, a null schema from getById makes Map.of throw, giving a 500 instead of a
        // success body.
        return Map.of("success", true, "schema", schema);
    }

    /**
     * Uses POST so the fetch criteria can be sent as a JSON request body.
     */
    @PostMapping("/messages")
    public FetchMessagesResponse fetchMessages(@PathVariable("profile") String profile,
                                               @RequestBody FetchMessagesRequest req) {
        return kafka.profile(profile).fetchMessages(req);
    }

    /**
     * Spring picks the handler whose exception type is the closest match, so
     * SchemaRegistryNotConfigured lands here instead of in the generic handler below.
     */
    @ExceptionHandler(SchemaRegistryNotConfigured.class)
    ResponseEntity<?> handleSchemaRegistryError(Exception e) {
        // Only the message is logged, at warn level, with no stack trace.
        LOG.warn(e.getMessage());
        // a missing schema registry is reported as an error body with status 200
        return Responses.jsonErr(HttpStatus.OK, e.getMessage());
    }

    @ExceptionHandler(Exception.class)
    ResponseEntity<?> handleException(Exception exc) {
        // Every other exception thrown from this controller's handlers, including from the profile
        // lookup, is logged with its stack trace and answered as a 500 carrying its message.
        LOG.error("kafka error", exc);
        return Responses.jsonErr(HttpStatus.INTERNAL_SERVER_ERROR, exc.getMessage());
    }

}
