/*
 * For each message, it checks the message type, converts the body with SimpleMessageConverter,
 * builds a JmsWebhookPayload with the subscription details and sends it to the subscription's URL.
 * Any failure is logged and rethrown, so the container's acknowledge and redelivery settings
 * decide what happens to the message. Binary bodies over the size limit are rejected before
 * conversion.
 */
package com.zenrelor.agent.jms;

import com.zenrelor.agent.http.WebhookSend;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.listener.SessionAwareMessageListener;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.SimpleMessageConverter;

/**
 * Delegates the incoming JMS messages to the webhook
 */
class JmsMessageListener implements SessionAwareMessageListener<Message> {
    private static final Logger LOG = LoggerFactory.getLogger(JmsMessageListener.class);
    /**
     * Default binary body limit: 16 * 1024 * 1024 = 16777216 bytes.
     */
    private static final int BYTE_MESSAGE_SIZE_MAX = 16 * 1024 * 1024;

    private final JmsSubscription subscription;
    private final WebhookSend webhook;
    private final long maxByteMessageSize;
    private final MessageConverter messageConverter;

    JmsMessageListener(JmsSubscription subscription, WebhookSend webhook) {
        this(subscription, webhook, BYTE_MESSAGE_SIZE_MAX);
    }

    JmsMessageListener(JmsSubscription subscription, WebhookSend webhook, long maxByteMessageSize) {
        this.subscription = subscription;
        this.webhook = webhook;
        this.maxByteMessageSize = maxByteMessageSize;
        this.messageConverter = new SimpleMessageConverter();
    }

    @Override
    public void onMessage(Message message, Session session) throws JMSException {
        try {
            String type = determineMessageType(message);
            // SimpleMessageConverter yields a String for text, a Map for map and a byte[] for
            // bytes messages.
            Object payload = messageConverter.fromMessage(message);

            JmsWebhookPayload body = JmsWebhookPayload.create(subscription, message, type, payload);
            LOG.debug("Sending JMS message [{}] to webhook [{}].", body, subscription.url());

            // The webhook call runs inside onMessage, so the message is acknowledged only after it
            // returns.
            this.webhook.send(subscription.url(), body);
        } catch (Exception e) {
            LOG.error("JMS message failed for profile [{}]", subscription.profile(), e);
            // The error is rethrown to JMS which will handle the message
            // according to the configuration.
            throw e;
        }
    }

    /**
     * Returns "text", "map" or "binary". With the default limit, a 16777216-byte body passes,
     * because the check is strictly greater, and a 16777217-byte body throws.
     */
    private String determineMessageType(Message message) throws JMSException {
        String type;

        if (message instanceof TextMessage) {
            type = "text";
        } else if (message instanceof MapMessage) {
            type = "map";
        } else if (message instanceof BytesMessage) {
            type = "binary";
            long length = ((BytesMessage) message).getBodyLength();
            if (length > maxByteMessageSize) {
                throw new JMSException("The message is too large: %s bytes".formatted(length));
            }
        } else {
            // Every other message type, including ObjectMessage and StreamMessage, is rejected
            // with its class and the profile name.
            throw new JMSException("Message type %s is not supported, profile [%s]".formatted(message.getClass(), subscription.profile()));
        }

        return type;
    }
}
