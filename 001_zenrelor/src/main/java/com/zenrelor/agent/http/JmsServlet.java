/*
 * Carries out JMS actions described by JSON POST bodies against a named connection profile, and
 * answers DELETE requests only by checking the path. performAction parses the body, resolves the
 * destination type and profile, and returns a result map for "subscribe", "connect" or "send".
 * doPost turns that map, or any exception, into a JSON reply with status 200 or 500.
 */
package com.zenrelor.agent.http;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.jms.JmsConnectionProfile;
import com.zenrelor.agent.jms.JmsDestinationType;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.util.StringUtils;

public class JmsServlet extends HttpServlet {
  private static final long serialVersionUID = 0L;
  private static final Logger LOG = LoggerFactory.getLogger(JmsServlet.class);

  /**
   * Matches paths like "/trigger/abc123"; a path such as "/trigger/abc-1" or one with extra
   * segments does not match.
   */
  private static final Pattern TRIGGER_UNSUBSCRIBE = Pattern.compile("^/trigger/([A-Za-z\\d]+)$");
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final transient ServiceProfileFactory<JmsConnectionProfile> connector;

  public JmsServlet(ServiceProfileFactory<JmsConnectionProfile> connector) {
    this.connector = Objects.requireNonNull(connector);
  }

  private Map<String, Object> performAction(HttpServletRequest request) throws IOException {
    Map<String, Object> requestData;
    try (InputStream inp = request.getInputStream()) {
      // The TypeReference gives a typed Map<String, Object> without an unchecked cast.
      requestData = MAPPER.readValue(inp, new TypeReference<Map<String, Object>>() {});
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("JMS action requested: {}", requestData);
    }
    String profile = (String)requestData.get("profile");
    String destination = (String)requestData.get("destination");
    String destinationType = (String)requestData.get("type");
    Object payload = requestData.get("payload");
    // An explicit "action" field wins; otherwise a request to path "/trigger" defaults to
    // "subscribe" and any other path defaults to "connect".
    String action = (String)requestData
        .getOrDefault("action", "/trigger".equals(request.getPathInfo()) ? "subscribe" : "connect");
    JmsDestinationType destType = JmsDestinationType.fromName(destinationType);

    // The profile and destination type are resolved before the switch, for every action including
    // subscribe.
    JmsConnectionProfile connection = connector.profile(profile);
    final Map<String, Object> result;
    switch (action) {
      case "subscribe" -> {
        String url = (String)requestData.get("url");
        // Subscribe only checks that a non-empty url is present and replies with an empty result.
        if (!StringUtils.hasLength(url)) {
          throw new MalformedRequestException("Missing webhook url");
        }
        result = Map.of();
      }
      case "connect" -> {
        JmsConnectionProfile.JmsBrokerMetadata metadata = connection.tryConnect();
        // Reports the broker's provider name, JMS version and provider version from a connection
        // attempt.
        result = Map.of(
            "provider", metadata.providerName(),
            "jms.version", metadata.jmsVersion(),
            "provider.version", metadata.providerVersion()
        );
      }
      case "send" -> {
        connection.send(destType, destination, payload);
        result = Map.of();
      }
      // Reaches doPost's catch and is reported as a 500 with this message.
      default -> throw new IllegalStateException("Unknown action: " + action);
    }
    return result;
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    JsonFactory jsonFactory = new JsonFactory();


    Map<String, Object> result;
    int status;

    try {
      result = performAction(request);
      status = HttpServletResponse.SC_OK;
    } catch (Exception e) {
      LOG.error("JMS action failure", e);
      // Spring wraps provider exceptions in UncategorizedJmsException, so the root cause is used
      // to get the provider's own message.
      Throwable cause = e instanceof UncategorizedJmsException ? Throwables.getRootCause(e) : e;
      // singletonMap accepts a null value, unlike Map.of, so an exception without a message still
      // produces {"error": null}.
      result = Collections.singletonMap("error", cause.getMessage());
      status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    response.setStatus(status);
    // The character encoding must be set before getWriter is called, or the writer does not use
    // UTF-8.
    response.setCharacterEncoding("utf-8");
    response.setContentType("application/json");
    try (JsonGenerator json = jsonFactory.createGenerator(response.getWriter())) {
      json.setCodec(MAPPER);
      json.writeObject(result);
    }
  }

  @Override
  protected void doDelete(HttpServletRequest request, HttpServletResponse response) {
    int status;
    // Path info is null when the request hits the servlet's own path with no further segments.
    if (request.getPathInfo() == null) {
      status = HttpServletResponse.SC_NOT_FOUND;
    }
    else {
      status = TRIGGER_UNSUBSCRIBE.matcher(request.getPathInfo()).matches()
          ? HttpServletResponse.SC_OK : HttpServletResponse.SC_NOT_FOUND;
    }
    response.setStatus(status);
  }
}
