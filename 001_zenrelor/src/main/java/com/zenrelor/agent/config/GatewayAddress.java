package com.zenrelor.agent.config;

import com.zenrelor.agent.net.AgentNonRecoverableException;

import java.util.Arrays;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * A gateway host and port, built from a "|"-separated list of "host" or "host:port" entries.
 */
public record GatewayAddress(String host, int port) {

    /** Parses the inputted {@code input} into records:<br>
     * 1. Splits {@code input} by {@code "|"} symbol.<br>
     * 2. For every element tries to build a record:<br>
     *     2.1. Splits the element by {@code ":"} symbol.<br>
     *     2.2. When there's {@code ":"} symbol, first part sets {@code host} and second {@code port} of the record.<br>
     *     2.3. When there's no {@code ":"} symbol, {@code port} is set to default one - {@code 443},
     *     and all the {@code element} is {@code host} of the record.
     * 3. Returns the result.
     * @param input a {@code String} that has one or more pairs of Gateway host and port
     *             separated by {@code ":"}, or host only
     * @return List of {@code GatewayAddress} parsed from {@code input}
     * @throws AgentNonRecoverableException thrown when port is not integer,
     * or when host/port is all white-space
     */
    public static List<GatewayAddress> parse(String input) {
        if (!StringUtils.hasText(input)) {
            throw new AgentNonRecoverableException("gateway address must be non-blank");
        }
        // String.split drops trailing empty pieces, so "a|" gives one address. An empty leading or
        // middle piece, as in "a||b", fails in validHost.
        String[] parts = input.split("\\|");
        return Arrays.stream(parts).map(GatewayAddress::parse0).toList();
    }

    private static GatewayAddress parse0(String address) {
        // Spring's split cuts at the first ":" only and returns null when there is none. So
        // "h:1:2" yields port text "1:2", which fails parsing.
        String[] hostPort = StringUtils.split(address, ":");
        if (hostPort == null) {
            return new GatewayAddress(validHost(address), 443);
        }

        return new GatewayAddress(validHost(hostPort[0]), parsePort(hostPort[1]));
    }

    private static String validHost(String host) {
        if (!StringUtils.hasText(host)) {
            throw new AgentNonRecoverableException("hostname incorrect: [" + host + "]");
        }
        return host;
    }

    /**
     * Only the integer format is checked here; the port range is not.
     */
    private static int parsePort(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new AgentNonRecoverableException("port incorrect: [" + text + "]");
        }
    }
}
