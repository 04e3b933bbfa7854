/*
 * Mutable holder for agent settings: heartbeat, DNS cache TTL, buffering and compression flags,
 * timeouts, staging directory and classpath. Setting the classpath immediately rebuilds the class
 * loader from its entries, so getClassLoader always reflects the last list passed in. When no
 * entry yields a usable URL, the loader is null.
 */
package com.zenrelor.agent.config;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentConfig {

    private static final Logger LOG = LoggerFactory.getLogger(AgentConfig.class);

    public static final int DEFAULT_HEARTBEAT = 15;
    public static final int DEFAULT_DNS_CACHE_TTL = -1;
    public static final int DEFAULT_SHUTDOWN_TIMEOUT_SECONDS = 30;
    public static final int DEFAULT_IDLE_TIMEOUT_SECONDS = 60;

    private Duration heartbeat;
    private List<String> classpath;
    private ClassLoader classLoader;
    private String stagingDir;
    private int dnsCacheTtl;
    /**
     * These two flags start true, while the other primitive field starts at 0 and the object
     * fields start null.
     */
    private boolean enableBuffering = true;
    private boolean enableCompression = true;
    private Duration shutdownTimeout;
    private Duration idleTimeout;

    public String getStagingDir() {
        return stagingDir;
    }

    public void setStagingDir(String stagingDir) {
        this.stagingDir = stagingDir;
    }

    public Duration getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(Duration heartbeat) {
        this.heartbeat = heartbeat;
    }

    public List<String> getClasspath() {
        return classpath;
    }

    public void setClasspath(List<String> classpath) {
        this.classpath = classpath;
        // The field must be assigned first, because createClassLoader reads it. Each call builds a
        // new loader instance.
        this.classLoader = createClassLoader();
    }

    public int getDnsCacheTtl() {
        return dnsCacheTtl;
    }

    public void setDnsCacheTtl(int dnsCacheTtl) {
        this.dnsCacheTtl = dnsCacheTtl;
    }

    public boolean isEnableBuffering() {
        return enableBuffering;
    }

    public void setEnableBuffering(boolean enableBuffering) {
        this.enableBuffering = enableBuffering;
    }

    public boolean isEnableCompression() {
        return enableCompression;
    }

    public void setEnableCompression(boolean enableCompression) {
        this.enableCompression = enableCompression;
    }

    public Duration getShutdownTimeout() {
        return shutdownTimeout;
    }

    public void setShutdownTimeout(Duration shutdownTimeout) {
        this.shutdownTimeout = shutdownTimeout;
    }

    public Duration getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(Duration idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    /**
     * A file entry is added as-is, and a directory entry contributes each *.jar directly inside
     * it. For example, ["lib", "app.jar"] with lib holding a.jar and b.jar gives a.jar, b.jar and
     * then app.jar, in directory-stream order within lib.
     */
    private ClassLoader createClassLoader() {
        if (classpath == null || classpath.isEmpty()) {
            return null;
        }
        List<URL> urls = new ArrayList<>();
        for (String path : classpath) {
            File file = new File(path);
            // No continue is needed, because a missing path is neither a file nor a directory and
            // so adds nothing.
            if (!file.exists()) {
                LOG.warn("Classpath entry {} not found, skipped.", path);
            }
            try {
                if (file.isFile()) {
                    urls.add(file.toURI().toURL());
                } else if (file.isDirectory()) {
                    // The glob does not descend into subdirectories, and try-with-resources closes
                    // the stream.
                    try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(path), "*.jar")) {
                        for (Path jar : directoryStream) {
                            urls.add(jar.toAbsolutePath().toUri().toURL());
                        }
                    }
                }
            } catch (MalformedURLException exception) {
                LOG.warn("Classpath {} invalid, skipped due: {}", path, exception.toString());
            } catch (IOException exception) {
                LOG.warn("Classpath {} read failed: {}", path, exception.toString());
            }
        }
        // An all-invalid classpath ends the same as an empty one, with a null loader.
        if (urls.isEmpty()) {
            return null;
        }
        LOG.debug("Load jars {}", urls);
        // Parented by this class's loader, so standard parent-first delegation resolves agent
        // classes before the added jars.
        return new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
    }

    /**
     * The class loader takes part in equality. Two configs given equal classpath lists through
     * separate setClasspath calls hold different loader instances, and so compare unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AgentConfig that = (AgentConfig) o;
        return dnsCacheTtl == that.dnsCacheTtl
                && enableBuffering == that.enableBuffering
                && enableCompression == that.enableCompression
                && Objects.equals(heartbeat, that.heartbeat)
                && Objects.equals(classpath, that.classpath)
                && Objects.equals(classLoader, that.classLoader)
                && Objects.equals(stagingDir, that.stagingDir)
                && Objects.equals(shutdownTimeout, that.shutdownTimeout)
                && Objects.equals(idleTimeout, that.idleTimeout);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                heartbeat,
                classpath,
                classLoader,
                stagingDir,
                dnsCacheTtl,
                enableBuffering,
                enableCompression,
                shutdownTimeout,
                idleTimeout);
    }
}
