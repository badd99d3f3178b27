/*
 * Holds a batch of messages, each a map from column name to value, plus a token string; the class
 * is Serializable and its setters return this so calls can be chained.
 */
package org.apache.iot.flink.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class StreamDataDTO implements Serializable {
    List<Map<String, Object>> message;
    String token;

    public List<Map<String, Object>> getMessage() {
        return message;
    }

    public StreamDataDTO setMessage(List<Map<String, Object>> message) {
        this.message = message;
        return this;
    }

    public String getToken() {
        return token;
    }

    public StreamDataDTO setToken(String token) {
        this.token = token;
        return this;
    }
}
