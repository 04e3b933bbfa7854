/*
 * Builds one JCo destination per adapter name from a DestinationConfig and exposes it for
 * stateless calls and for scoped, stateful calls. The constructor translates the config into JCo
 * client properties, registers them under the adapter name with the shared destination data
 * provider, and looks the destination up once. The session provider is registered beforehand if
 * none exists yet. Construction therefore contacts JCo at once and fails with
 * IllegalStateException if the lookup raises JCoException.
 */
package com.zenrelor.agent.sap.impl;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.ext.Environment;
import com.zenrelor.agent.sap.DestinationConfig;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transport {

    private static final Logger logger = LoggerFactory.getLogger(Transport.class);

    private final String adapterName;
    private final DestinationConfig sapProps;
    /**
     * Destination obtained without a scope type and reused by getDestination and getRepository.
     */
    private final JCoDestination statelessJCoClient;

    public Transport(String adapterName, DestinationConfig sapProps) {
        this.adapterName = adapterName;
        this.sapProps = sapProps;
        // Has to follow the two assignments above, because initialization reads adapterName and
        // sapProps.
        this.statelessJCoClient = initializeJCoDestination();
    }

    private static Properties buildDestinationProperties(DestinationConfig conf) {
        Properties result = new Properties();

        String messageServerHost = conf.getMessageServerHost();
        // With a message server set, load-balanced logon is configured through mshost and msserv;
        // otherwise a single application server is set through ashost.
        if (messageServerHost != null) {

            // SAP message server port is 36<nn> where nn is system number.
            String msserv = "36" + conf.getSystemNumber();
            // System number 00 gives service 3600.
            result.setProperty("jco.client.msserv", msserv);

            result.setProperty("jco.client.mshost", messageServerHost);

            if (conf.getLogonGroup() != null) {
                result.setProperty("jco.client.group", conf.getLogonGroup());
            }
        } else {
            result.setProperty("jco.client.ashost", conf.getGatewayHost());
        }

        result.setProperty("jco.client.sysnr", conf.getSystemNumber());

        String qop = conf.getQualityOfProtection();
        // A null or "0" protection level means user and password logon; the gateway service "33"
        // plus the system number, such as 3300, is set only when no message server is used.
        if (qop == null || "0".equals(qop)) {
            if (messageServerHost == null) {

                String gwserv = "33" + conf.getSystemNumber();
                result.setProperty("jco.client.gwserv", gwserv);
            }
            result.setProperty("jco.client.user", conf.getUser());
            result.setProperty("jco.client.passwd", conf.getPassword());
        } else {
            // Any other value turns on SNC with that protection level and sets no user or
            // password; the gateway service becomes 4800 for system number 00, and here it is also
            // added when the host is empty.
            result.setProperty("jco.client.snc_qop", qop); // 1,2,3,8,9

            // SNC uses the gateway port 48<nn> where nn is system number.
            if (messageServerHost == null || messageServerHost.isEmpty()) {
                // Add port for gateway only if we do not use message server.
                // Setting gateway and using message server will generate
                // "Parameter assignment error".
                String gwserv = "48" + conf.getSystemNumber();
                result.setProperty("jco.client.gwserv", gwserv);
            }

            result.setProperty("jco.client.snc_mode", "1");

            result.setProperty("jco.client.snc_lib", conf.getSNCLibPath());

            result.setProperty("jco.client.snc_partnername", conf.getPartnerName());

            if (conf.getMyName() != null) {
                result.setProperty("jco.client.snc_myname", conf.getMyName());
            }
        }

        if (conf.getLanguage() != null) {
            result.setProperty("jco.client.lang", conf.getLanguage());
        }

        result.setProperty("jco.client.client", conf.getClientNumber());

        if (conf.getOverrides() != null && !conf.getOverrides().isEmpty()) {
            // Overrides are applied last, so any key they contain replaces the computed value,
            // host, credentials and SNC settings included.
            result.putAll(conf.getOverrides());
        }

        return result;
    }

    private JCoDestination initializeJCoDestination() {
        try {
            // The provider is registered once in the process-wide JCo environment, and a provider
            // registered earlier is kept.
            if (!Environment.isSessionReferenceProviderRegistered()) {
                final SessionReferenceProvider sessionProvider = new SessionReferenceProvider();
                Environment.registerSessionReferenceProvider(sessionProvider);
            }
            final DestinationDataProviderImpl destProvider = DestinationDataProviderImpl
                    .getInstance();
            // The properties have to be registered under the adapter name before getDestination,
            // which resolves that name through this provider.
            destProvider.setProperties(this.adapterName, buildDestinationProperties(this.sapProps));
            JCoDestination statelessJCoClient = JCoDestinationManager.getDestination(this.adapterName);

            // print information about the sap endpoint configuration
            new SapEnvironmentDetail(statelessJCoClient)
                .describe(logger, this.adapterName);

            return statelessJCoClient;
        } catch (JCoException e) {
            throw new IllegalStateException("Error while initializing SAP connector", e);
        }
    }

    public JCoDestination getDestination() {
        return statelessJCoClient;
    }

    /**
     * Each call resolves a scoped destination; when SessionReferenceProvider is the registered
     * provider, all calls with the same scopeType share one session.
     */
    public JCoDestination getDestination(String scopeType) throws JCoException {
        return JCoDestinationManager.getDestination(this.adapterName, scopeType);
    }

    public JCoRepository getRepository() throws JCoException {
        return statelessJCoClient.getRepository();
    }

    @Deprecated(forRemoval = true)
    public void ping() throws JCoException {
        this.statelessJCoClient.ping();
    }

}
