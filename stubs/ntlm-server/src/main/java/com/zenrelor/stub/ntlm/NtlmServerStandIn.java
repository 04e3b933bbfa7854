/*
 * Unlike IIS, which checks an NTLM answer against Windows accounts, this server knows only the one
 * user and password it was started with. It keeps the handshake state in memory, keyed by client
 * address and port, so each TCP connection authenticates on its own. Any NTLM header first drops
 * the connection's earlier success. A type 3 message uses up the stored challenge even when it
 * fails, so a retry must start again with type 1.
 */
package com.zenrelor.stub.ntlm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

/**
 * Stand-in for an NTLM-protected web server (IIS-like), which no registry here serves. On the
 * loopback address it answers a request without credentials with 401 and "WWW-Authenticate: NTLM",
 * answers a type 1 message with a type 2 challenge, and checks the type 3 answer against the user
 * and password it was started with (NTLMv2, NTLM2 session or NTLMv1 response, any domain). As with
 * IIS, the authentication then holds for the connection it was made on; a wrong answer gets 401
 * again. An authenticated request is echoed as text: "METHOD /path?query", one "Name: value" line
 * per header, an empty line, then the body. The NTLM messages and responses come from jcifs.
 *
 * Run: java -cp ntlm-server-standin.jar:jcifs-1.3.17.jar com.zenrelor.stub.ntlm.NtlmServerStandIn PORT USER PASSWORD
 */
public final class NtlmServerStandIn implements AutoCloseable {
    private static final String TARGET = "STANDIN";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String user;
    private final String password;
    private final HttpServer server;
    /** The challenge sent on each connection and the connections that passed, by client address. */
    private final Map<InetSocketAddress, byte[]> challenges = new ConcurrentHashMap<>();
    private final Set<InetSocketAddress> authenticated = ConcurrentHashMap.newKeySet();

    public NtlmServerStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        var standIn = new NtlmServerStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("NTLM server stand-in on http://127.0.0.1:" + standIn.port() + " for user " + args[1]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            InetSocketAddress client = exchange.getRemoteAddress();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("NTLM ")) {
                byte[] message = Base64.getDecoder().decode(authorization.substring(5).trim());
                authenticated.remove(client);
                // Byte 8 is the message type that follows the eight-byte NTLMSSP signature, and
                // this line reads only that byte, not the signature.
                if (message.length > 8 && message[8] == 1) {
                    challenge(exchange, client, new Type1Message(message));
                    return;
                }
                byte[] challenge = challenges.remove(client);
                if (message.length > 8 && message[8] == 3 && challenge != null && accepts(new Type3Message(message), challenge)) {
                    authenticated.add(client);
                }
            }
            if (!authenticated.contains(client)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "NTLM");
                reply(exchange, 401, "Unauthorized\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            var echo = new ByteArrayOutputStream();
            var head = new StringBuilder(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
            exchange.getRequestHeaders().forEach((name, values) -> values.forEach(v -> head.append(name).append(": ").append(v).append('\n')));
            echo.write(head.append('\n').toString().getBytes(StandardCharsets.UTF_8));
            echo.write(body);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            reply(exchange, 200, echo.toByteArray());
        }
    }

    private void challenge(HttpExchange exchange, InetSocketAddress client, Type1Message type1) throws IOException {
        byte[] challenge = new byte[8];
        RANDOM.nextBytes(challenge);
        challenges.put(client, challenge);
        var type2 = new Type2Message(Type2Message.getDefaultFlags(type1) | NtlmFlags.NTLMSSP_NEGOTIATE_TARGET_INFO, challenge, TARGET);
        // Target information: the NetBIOS domain name (AV pair 2), then the end of the list
        byte[] name = TARGET.getBytes(StandardCharsets.UTF_16LE);
        type2.setTargetInformation(ByteBuffer.allocate(name.length + 8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 2).putShort((short) name.length).put(name).putInt(0).array());
        exchange.getResponseHeaders().set("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(type2.toByteArray()));
        reply(exchange, 401, new byte[0]);
    }

    private boolean accepts(Type3Message type3, byte[] challenge) {
        if (!user.equalsIgnoreCase(type3.getUser())) {
            return false;
        }
        byte[] nt = type3.getNTResponse();
        if (nt == null) {
            return false;
        }
        if (nt.length > 24) {
            // NTLMv2: HMAC-MD5 of the challenge and the client's blob, keyed by NTOWFv2, then the blob
            byte[] key = NtlmPasswordAuthentication.nTOWFv2(Objects.toString(type3.getDomain(), ""), type3.getUser(), password);
            return Arrays.equals(NtlmPasswordAuthentication.getLMv2Response(key, challenge, Arrays.copyOfRange(nt, 16, nt.length)), nt);
        }
        if (type3.getFlag(NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2)) {
            byte[] clientChallenge = Arrays.copyOf(type3.getLMResponse(), 8);
            return Arrays.equals(NtlmPasswordAuthentication.getNTLM2Response(NtlmPasswordAuthentication.nTOWFv1(password), challenge, clientChallenge), nt);
        }
        return Arrays.equals(NtlmPasswordAuthentication.getNTLMResponse(password, challenge), nt);
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
