/*
 * Delivers a staging file to a target URL. For http and https it sends a PUT with the file as the
 * body, using an HTTP client configured with the current proxy settings. For file URLs it resolves
 * a local target and moves the file there, then marks the staging file as deleted so closing it
 * does not touch the moved file. Other schemes are rejected. The caller keeps ownership of the
 * StagingFile and must still close it.
 */
package com.zenrelor.agent.file;

import com.zenrelor.agent.config.HttpClientSupport;
import com.zenrelor.agent.config.HttpProxyConfig;
import com.zenrelor.agent.doctor.Timing;
import com.zenrelor.agent.http.QueryServlet;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.apache.hc.core5.http.message.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class StagingFileUploader {

    private static final Logger LOG = LoggerFactory.getLogger(StagingFileUploader.class);

    private final StagingArea stagingArea;
    private final Supplier<HttpProxyConfig> proxyOptions;
    private final OnPremFileURLResolver fileURLResolver;

    public StagingFileUploader(@NotNull StagingArea stagingArea,
                               @NotNull Supplier<HttpProxyConfig> proxyOptions,
                               @NotNull OnPremFileURLResolver fileURLResolver) {
        this.stagingArea = stagingArea;
        this.proxyOptions = proxyOptions;
        this.fileURLResolver = fileURLResolver;
    }

    public StagingFile newStagingFile() {
        return stagingArea.newStagingFile();
    }

    public StagingFile newStagingFile(String suffix) {
        return stagingArea.newStagingFile(suffix);
    }

    public void upload(StagingFile stagingFile, String targetURL, String contentType) {
        URI uri = URI.create(targetURL);
        String id = stagingFile.id;
        // Schemes are compared without case; a URL with no scheme reaches the final else and
        // throws.
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            LOG.info("About to start Amazon S3 upload of {} to: {}", id, targetURL);
            Timing t = new Timing();
            // A new client is built for each upload, with proxy settings fetched from the supplier
            // each time, and it is closed when the upload ends.
            try (CloseableHttpClient httpClient = HttpClientSupport.applyProxyConfig(HttpClients.custom(), proxyOptions.get()).build()) {
                HttpPut put = new HttpPut(targetURL);
                // contentType must be a parsable media type, and the body is streamed from the
                // staging file.
                put.setEntity(new FileEntity(stagingFile.path.toFile(), ContentType.parse(contentType)));
                // The handler reads the whole response body as a string. Any non-2xx status
                // becomes an IOException, with the body cut by QueryServlet.crop to 1024, and the
                // catch below rethrows it as UncheckedIOException.
                var response = httpClient.execute(put, httpResponse -> {
                    StatusLine statusLine = new StatusLine(httpResponse);
                    HttpEntity entity = httpResponse.getEntity();
                    String result = entity == null ? null : EntityUtils.toString(entity);
                    if (!statusLine.isSuccessful()) {
                        EntityUtils.consume(entity);
                        throw new IOException("Received not successful response: " + statusLine + "; " + QueryServlet.crop(result, 1024));
                    }
                    return result;
                });
                LOG.debug("Received upload response: [{}]", response);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to upload " + id + " to " + targetURL, e);
            }
            // The timing covers building the client, the request and closing the client.
            LOG.info("Successfully finished upload of {} to {}, took {} sec.", id, targetURL, t.elapsed());
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            LOG.info("Moving file {} into {}", stagingFile.path, targetURL);
            Timing t = new Timing();
            // Without a resolver, Spring's Assert throws IllegalArgumentException.
            Assert.notNull(fileURLResolver, "File resolver required");
            Path target = fileURLResolver.resolve(targetURL);
            try {
                FileOps.move(stagingFile.path, target);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to move " + id + " to " + target, e);
            }
            // Reached only after a successful move; if the move fails the flag stays unset, so
            // close still deletes or schedules the file.
            stagingFile.markAsDeleted();
            LOG.info("Staging file {} moved into {}, took {} sec.", id, targetURL, t.elapsed());
        } else {
            throw new IllegalArgumentException("Unsupported upload URL (scheme " + uri.getScheme() + ")");
        }
    }

}
