/*
 * Sends the systemd readiness notification. The socket path comes from the NOTIFY_SOCKET
 * environment variable, and notifyReady sends the datagram READY=1 to that Unix socket through a
 * jnr-unixsocket channel. notifyAvailable only checks that the variable is set and non-empty.
 * Every failure in notifyReady is logged, not thrown.
 */
package com.zenrelor.agent;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import jnr.unixsocket.UnixDatagramChannel;
import jnr.unixsocket.UnixSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Systemd {
    /**
     * Holder class, so the logger is created on the first log() call and not when Systemd is
     * loaded.
     */
    private static final class LogHolder {
        private static final Logger LOG = LoggerFactory.getLogger(Systemd.class);
    }

    private static Logger log() {
        return LogHolder.LOG;
    }

    private static String notifySocketName() {
        String socketName = System.getenv("NOTIFY_SOCKET");
        // An empty value is treated like an unset one, so callers only need to test for null.
        if (socketName == null || socketName.isEmpty())
            return null;

        return socketName;
    }

    private static File notifySocket() {
        String socketName = notifySocketName();
        if (socketName == null)
            return null;

        return new File(socketName);
    }

    public static boolean notifyAvailable() {
        return (notifySocketName() != null);
    }

    /**
     * Tell the service manager that service startup is finished or the service finished
     * loading its configuration.
     */
    private static final byte[] SERVICE_READY_MESSAGE = "READY=1\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Notify service manager that service is ready.
     */
    public static void notifyReady() {
        File socketFile = notifySocket();
        if (socketFile == null) {
            log().warn("Systemd NOTIFY_SOCKET variable not detected");
            return;
        }

        // If the path is set but missing on disk, it is logged as an error and no send is
        // attempted.
        if (!socketFile.exists()) {
            log().error("Systemd notification socket file not exist: '{}'", socketFile.getAbsolutePath());
            return;
        }

        log().info("Notifying systemd via Unix socket '{}'...", socketFile.getAbsolutePath());

        try (UnixDatagramChannel channel = UnixDatagramChannel.open()) {
            channel.send(ByteBuffer.wrap(SERVICE_READY_MESSAGE), new UnixSocketAddress(socketFile));
            log().info("Done");
        } catch (IOException e) {
            log().error("Failed to notify systemd via Unix socket '{}'", socketFile.getAbsolutePath(), e);
        }
    }
}
