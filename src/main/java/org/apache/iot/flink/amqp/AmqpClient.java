/*
 * Static helpers for consuming AMQP through Qpid JMS. They are a shared connection listener that
 * logs connect, failure, interruption and restore events, an HMAC signer that returns Base64 text,
 * and a converter that turns a JMS message into an AmqpDTO holding its body text and its "topic"
 * property. None of them keeps state apart from the logger.
 */
package org.apache.iot.flink.amqp;

import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.iot.flink.domain.AmqpDTO;
import org.apache.qpid.jms.JmsConnectionListener;
import org.apache.qpid.jms.message.JmsInboundMessageDispatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signing and message handling for the platform's AMQP consumers.
 */
public class AmqpClient {
    private static final Logger LOG = LoggerFactory.getLogger(AmqpClient.class);

    /**
     * Only the four connection-level callbacks log anything; the inbound-message and session,
     * consumer and producer close callbacks do nothing. One public static instance is shared by
     * all callers.
     */
    public static final JmsConnectionListener myJmsConnectionListener = new JmsConnectionListener() {
        @Override
        public void onConnectionEstablished(URI remoteURI) {
            LOG.info("onConnectionEstablished, remoteUri:{}", remoteURI);
        }

        @Override
        public void onConnectionFailure(Throwable error) {
            // Only the error's message is logged, not its stack trace.
            LOG.error("onConnectionFailure, {}", error.getMessage());
        }

        @Override
        public void onConnectionInterrupted(URI remoteURI) {
            LOG.info("onConnectionInterrupted, remoteUri:{}", remoteURI);
        }

        @Override
        public void onConnectionRestored(URI remoteURI) {
            LOG.info("onConnectionRestored, remoteUri:{}", remoteURI);
        }

        @Override
        public void onInboundMessage(JmsInboundMessageDispatch envelope) {
        }

        @Override
        public void onSessionClosed(javax.jms.Session session, Throwable cause) {
        }

        @Override
        public void onConsumerClosed(javax.jms.MessageConsumer consumer, Throwable cause) {
        }

        @Override
        public void onProducerClosed(javax.jms.MessageProducer producer, Throwable cause) {
        }
    };

    /**
     * Base64 of the HMAC of content with key; signMethod names the HMAC, for example hmacsha1.
     */
    public static String doSign(String content, String key, String signMethod) throws Exception {
        Mac mac = Mac.getInstance(signMethod);
        // The same algorithm name selects both the Mac and the key spec, and the key's UTF-8 bytes
        // are used as given.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), signMethod));
        return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The message's body as text and its "topic" property.
     */
    public static AmqpDTO processMessage(Message message) {
        try {
            // Under JMS, getBody throws a JMSException when the message cannot supply its body as
            // a byte array; that surfaces below as IllegalStateException.
            String body = new String(message.getBody(byte[].class), StandardCharsets.UTF_8);
            // getStringProperty gives null when the message has no "topic" property, so the DTO's
            // topic can be null.
            return new AmqpDTO().setMessage(body).setTopic(message.getStringProperty("topic"));
        } catch (JMSException e) {
            throw new IllegalStateException("cannot read AMQP message", e);
        }
    }
}
