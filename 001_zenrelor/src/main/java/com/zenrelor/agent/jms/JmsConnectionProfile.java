/*
 * Holds the JMS connectivity for one configured profile. The constructor picks a provider from the
 * "provider" setting and lets it build the connection factory, using the given class loader. When
 * a username is set, the factory is wrapped in a credentials adapter, and the provider also builds
 * the destination resolver. send and receive each build a fresh JmsTemplate over the shared
 * factory. tryConnect uses a caching template made once to read broker metadata. Listener
 * containers reuse the same factory and resolver through the getters.
 */
package com.zenrelor.agent.jms;

import com.zenrelor.agent.config.ConfigParserException;
import com.zenrelor.agent.config.Configuration;
import com.zenrelor.agent.config.ServiceProfile;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.ConnectionMetaData;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import java.util.Map;
import java.util.Objects;

import org.apache.activemq.ActiveMQSession;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.connection.UserCredentialsConnectionFactoryAdapter;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.support.JmsUtils;
import org.springframework.jms.support.converter.SimpleMessageConverter;
import org.springframework.jms.support.destination.DestinationResolver;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class JmsConnectionProfile extends ServiceProfile {
    /**
     * Largest BytesMessage body receive accepts, 16 MiB as for subscriptions.
     */
    private static final long BYTE_MESSAGE_SIZE_MAX = 16 * 1024 * 1024;

    private final JmsProvider provider;
    private final ConnectionFactory connectionFactory;
    private final DestinationResolver destinationResolver;
    /**
     * Used only by tryConnect, which needs nothing from it but its connection factory.
     */
    private final JmsTemplate jmsTemplate;

    public JmsConnectionProfile(String profile, Configuration properties, ClassLoader classloader) {
        super(profile, properties);
        provider = detectProvider(properties);

        String username = properties.getString("username");
        String password = properties.getString("password");

        Object factory = provider.createConnectionFactory(properties, classloader);
        // A null or empty username skips the adapter, and the provider's factory is used as is;
        // the password is passed unchanged, even when null.
        if (StringUtils.hasLength(username)) {
            UserCredentialsConnectionFactoryAdapter adapter = new UserCredentialsConnectionFactoryAdapter();
            adapter.setTargetConnectionFactory((ConnectionFactory) factory);
            adapter.setUsername(username);
            adapter.setPassword(password);
            factory = adapter;
        }
        this.connectionFactory = (ConnectionFactory) factory;
        this.destinationResolver = provider.createDestinationResolver(properties);

        // CachingConnectionFactory hands out one shared connection, so repeated tryConnect calls
        // reuse it rather than opening a new one each time.
        this.jmsTemplate = new JmsTemplate(new CachingConnectionFactory((ConnectionFactory) factory));
        this.jmsTemplate.setPubSubDomain(false);
        this.jmsTemplate.setSessionAcknowledgeMode(Session.CLIENT_ACKNOWLEDGE);
        this.jmsTemplate.setSessionTransacted(false);
    }

    private static JmsProvider detectProvider(Configuration config) {
        // A missing key means "custom"; an unknown name fails here with the configuration context
        // attached.
        String providerName = config.getStringOrDefault("provider", "custom");
        JmsProvider provider = JmsProvider.find(providerName);

        if (provider == null) {
            throw new ConfigParserException("Unsupported JMS provider: " + providerName, config.getContext());
        }

        return provider;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public DestinationResolver getDestinationResolver() {
        return destinationResolver;
    }

    /**
     * A String payload is sent as a TextMessage, and a Map goes through the template's default
     * SimpleMessageConverter, which produces a MapMessage. Any other type throws
     * IllegalStateException.
     */
    public void send(JmsDestinationType destinationType, String destination, Object payload) {
        Assert.notNull(this.provider, "JMS provider is missing");
        Assert.notNull(destination, "Missing destination");

        JmsTemplate jmsTemplate = new JmsTemplate(connectionFactory);
        jmsTemplate.setDestinationResolver(destinationResolver);
        // Selects the topic or queue domain, which also tells the destination resolver which kind
        // of destination to look up.
        jmsTemplate.setPubSubDomain(destinationType == JmsDestinationType.TOPIC);
        jmsTemplate.setSessionAcknowledgeMode(Session.CLIENT_ACKNOWLEDGE);
        jmsTemplate.setSessionTransacted(false);

        if (payload instanceof String) {
            jmsTemplate.send(destination, session -> session.createTextMessage((String) payload));
        } else if (payload instanceof Map) {
            jmsTemplate.convertAndSend(destination, payload);
        } else {
            throw new IllegalStateException("Unknown payload type: " + payload.getClass());
        }
    }

    /**
     * Takes one message matching the selector, waiting up to timeout milliseconds (0 takes only a
     * message that is already waiting, as the controller caps every wait). Returns null when nothing
     * arrives in time. The message is acknowledged after it has been converted, so a message that
     * fails conversion stays.
     */
    public JmsReceiveResult receive(JmsDestinationType destinationType, String destination, long timeout, String selector) {
        Assert.notNull(destination, "Missing destination");

        // No resolver is set on this template, because the callback resolves the destination
        // itself. With client acknowledgement the message is acknowledged only by the explicit
        // call below.
        JmsTemplate jmsTemplate = new JmsTemplate(connectionFactory);
        jmsTemplate.setSessionAcknowledgeMode(Session.CLIENT_ACKNOWLEDGE);

        // The true flag starts the connection before the callback runs; a stopped JMS connection
        // delivers no messages to the consumer.
        return jmsTemplate.execute(session -> {
            Destination resolved = destinationResolver.resolveDestinationName(session, destination,
                    destinationType == JmsDestinationType.TOPIC);
            // ActiveMQ hands messages to a new consumer in the background, so receiveNoWait would miss
            // one already waiting. With no prefetch the consumer asks the broker on each receive.
            if (session instanceof ActiveMQSession amq) {
                // The prefetch setting applies to the connection's policy, so it affects every
                // consumer created afterwards on that connection.
                amq.getConnection().getPrefetchPolicy().setQueuePrefetch(0);
            }
            // The consumer is closed even when conversion throws, and the message, never
            // acknowledged, stays with the broker.
            try (MessageConsumer consumer = session.createConsumer(resolved, selector)) {
                Message message = timeout > 0 ? consumer.receive(timeout) : consumer.receiveNoWait();
                if (message == null) {
                    return null;
                }
                String type = JmsMessageUtils.determineMessageType(message, BYTE_MESSAGE_SIZE_MAX);
                Object payload = new SimpleMessageConverter().fromMessage(message);
                JmsReceiveResult result = JmsReceiveResult.convert(message, type, payload);
                message.acknowledge();
                return result;
            }
        }, true);
    }

    /**
     * Provider name, JMS version and provider version, as reported by the broker connection's
     * metadata.
     */
    public record JmsBrokerMetadata(String providerName, String jmsVersion, String providerVersion) {
    }

    public JmsBrokerMetadata tryConnect() {
        // The connection is closed after the metadata is read. A JMSException becomes Spring's
        // unchecked JmsException.
        try (Connection connection = Objects.requireNonNull(jmsTemplate.getConnectionFactory()).createConnection()) {
            ConnectionMetaData metaData = connection.getMetaData();
            return new JmsBrokerMetadata(metaData.getJMSProviderName(), metaData.getJMSVersion(), metaData.getProviderVersion());
        } catch (JMSException e) {
            throw JmsUtils.convertJmsAccessException(e);
        }
    }
}
