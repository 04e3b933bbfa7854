/*
 * Turns a file URL into a local Path. The URL authority names a filesystem profile from the
 * factory, and that profile maps the URL path. Any scheme other than file is rejected.
 */
package com.zenrelor.agent.file;

import com.zenrelor.agent.config.ServiceProfileFactory;

import java.net.URI;
import java.nio.file.Path;

import org.springframework.util.Assert;

public class OnPremFileURLResolver {

    private final ServiceProfileFactory<FilesystemProfile> files;

    public OnPremFileURLResolver(ServiceProfileFactory<FilesystemProfile> files) {
        this.files = files;
    }

    public Path resolve(String url) {
        // Spring's Assert throws IllegalArgumentException when no profile factory was given.
        Assert.notNull(files, "On-prem file profiles not assigned");
        URI uri = URI.create(url);
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("Unsupported scheme: " + uri.getScheme() + " in " + url);
        }
        String profileName = uri.getAuthority();
        String path = uri.getPath();
        var profile = files.profile(profileName);
        return profile.pathFor(path);
    }

}
