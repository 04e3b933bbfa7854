/*
 * Builds a class loader over the .jar files directly inside a directory, reads the connector.impl
 * property from a com.zenrelor.connector.properties resource visible to that loader, and creates
 * that class through its public no-argument constructor. The instance is returned wrapped in a
 * ConnectorProxy together with its loader, so the loader stays reachable and can be closed later.
 * Each failure is rethrown as a RuntimeException.
 */
package com.zenrelor.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

public class ConnectorLoader {

    public static ConnectorProxy load(Path dir, URLClassLoader parent) {

        // Under parent-first delegation, types the parent can load resolve to the parent's
        // classes, so the instanceof Connector check at the end only passes when both sides share
        // one Connector type.
        URLClassLoader loader = new URLClassLoader(
            Arrays
                .stream(
                    dir.toFile().listFiles(
                        (d, s) -> s.endsWith(".jar")
                    )
                )
                .map( f -> {
                    try {
                        return f.toURL();
                    } catch (MalformedURLException e) {
                        throw new RuntimeException("Failed to convert path to Url", e);
                    }
                })
                .toList()
                .toArray(new URL[] {}),
            parent
        );

        String id;

        // The lookup also asks the parent first, so a matching resource on the parent's classpath
        // is found before one in the jars.
        try (InputStream in = loader.getResourceAsStream("com.zenrelor.connector.properties")) {

            if (in == null) {
                throw new RuntimeException(
                    "Failed to find com.zenrelor.connector.properties resource at the connector's classpath");
            }

            Properties prop = new Properties();
            prop.load(in);

            // Holds a fully qualified class name; it is null when the key is absent, which is
            // rejected below.
            id = prop.getProperty("connector.impl");

        } catch (IOException e) {
            throw new RuntimeException(
                "Failed to open com.zenrelor.connector.properties resource at the connector's classpath");
        }


        if (id == null) {
            throw new RuntimeException("Failed to find connector id at the connector's classpath");
        }

        Class<?> klass;

        try {
            klass = loader.loadClass(id);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Failed to find connector klass at the connector's classpath", e);
        }

        Constructor<?> constructor;

        try {
            // Only a public constructor with no parameters qualifies.
            constructor = klass.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Failed to find an appropriate constructor for the connector", e);
        }

        Object connector;

        try {
            // Exceptions thrown by the constructor itself also end up here.
            connector = constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to instantiate an connector object", e);
        }

        if (connector instanceof Connector) {
            return new ConnectorProxy(loader, (Connector)connector);
        } else {
            throw new RuntimeException(
                "Connector instance has inappropriate type and/or does not inherit com.zenrelor.Connector interface");
        }
    }
}
