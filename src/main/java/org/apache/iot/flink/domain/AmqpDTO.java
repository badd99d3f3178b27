/*
 * Carries one received message string and its topic; each setter returns the same object so calls
 * can be chained.
 */
package org.apache.iot.flink.domain;

public class AmqpDTO {
    String message;
    String topic;

    public String getMessage() {
        return message;
    }

    public AmqpDTO setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getTopic() {
        return topic;
    }

    public AmqpDTO setTopic(String topic) {
        this.topic = topic;
        return this;
    }
}
