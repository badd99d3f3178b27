/*
 * Immutable value that pairs an access key with its secret key. Equality and the hash both cover
 * the two fields, so two instances built from the same strings are equal, and either field may be
 * null.
 */
package com.taobao.spas.sdk.client.identity;

import java.util.Objects;

/**
 * An AccessKey (AK) with its SecretKey (SK).
 */
public class Credentials {
    private final String accessKey;
    private final String secretKey;

    public Credentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public boolean equals(Object o) {
        // A null or non-Credentials argument returns false here. Because this is an instanceof
        // test, subclasses are also accepted.
        if (!(o instanceof Credentials)) {
            return false;
        }
        Credentials other = (Credentials) o;
        return Objects.equals(accessKey, other.accessKey) && Objects.equals(secretKey, other.secretKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessKey, secretKey);
    }
}
