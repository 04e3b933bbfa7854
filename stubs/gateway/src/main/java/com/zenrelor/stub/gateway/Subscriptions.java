/*
 * Part of the stand-in for the cloud gateway (see GatewayStandIn): the cloud's webhook
 * subscriptions and the webhooks the agent posts for them. The subscriptions are read from a file
 * the user writes, again at each request, so an edit shows at the agent's next refresh (15 s):
 * one subscription a line, its type (jms, kafka or sap, the token's zenrelor_st claim) and the
 * JSON object the agent reads, e.g.
 *   jms {"url":"/webhooks/orders","profile":"amq","destination":"orders","destination_type":"queue"}
 * Blank lines and lines starting with # are skipped. GET /proxy/on_prem_api/subscriptions answers
 * {"result":[...]} with the lines of the token's type (its signature is not checked). Each
 * relative url is served at /proxy + url: a POST there is printed and kept, and answered {}.
 */
package com.zenrelor.stub.gateway;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class Subscriptions {
    private static final Pattern TYPE_CLAIM = Pattern.compile("\"zenrelor_st\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern URL = Pattern.compile("\"url\"\\s*:\\s*\"(/[^\"]*)\"");

    private final Path file;
    private final GatewayStandIn gateway;
    /** The webhooks received, each "PATH DESTINATION BODY" (BODY is empty for a wake-up). */
    private final List<String> webhooks = new CopyOnWriteArrayList<>();

    /** Serves the subscriptions of the file (which may be missing or written later) at the gateway. */
    public Subscriptions(GatewayStandIn gateway, Path file) {
        this.gateway = gateway;
        this.file = file;
        gateway.route("/proxy/on_prem_api/subscriptions", this::list);
        lines("");
    }

    public List<String> webhooks() {
        return webhooks;
    }

    private String list(FullHttpRequest request) {
        String authorization = String.valueOf(request.headers().get("Authorization"));
        String[] jwt = authorization.split("\\.");
        // Only the payload part of the token is Base64url-decoded and searched with the regex, and
        // neither its signature nor its expiry is checked. A token with fewer than two
        // dot-separated parts, or one without the claim, looks for type "" and so gets an empty
        // result.
        Matcher claim = TYPE_CLAIM.matcher(jwt.length < 2 ? ""
                : new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
        return lines(claim.find() ? claim.group(1) : "").stream().collect(Collectors.joining(",", "{\"result\":[", "]}"));
    }

    /** The JSON objects of the given type; every line's url gets its webhook route. */
    private List<String> lines(String type) {
        List<String> result = new ArrayList<>();
        try {
            for (String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length < 2 || parts[0].startsWith("#")) {
                    continue;
                }
                Matcher url = URL.matcher(parts[1]);
                if (url.find()) {
                    gateway.route("/proxy" + new QueryStringDecoder(url.group(1)).path(), this::webhook);
                }
                if (parts[0].equals(type)) {
                    result.add(parts[1]);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    private String webhook(FullHttpRequest request) {
        String received = new QueryStringDecoder(request.uri()).path() + " " + request.headers().get("X-Zenrelor-Destination")
                + " " + request.content().toString(StandardCharsets.UTF_8);
        System.out.println("Gateway stand-in: webhook " + received);
        webhooks.add(received);
        return "{}";
    }
}
