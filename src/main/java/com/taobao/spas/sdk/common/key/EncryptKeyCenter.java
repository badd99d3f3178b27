package com.taobao.spas.sdk.common.key;

import java.util.Map;

/**
 * Handed in by the application through registerKeyCenter: gives the key for data exchanged with a
 * peer, given the caller's context params.
 */
public interface EncryptKeyCenter {

    /**
     * The result is hashed into the AES key, so decryption needs the same peer and params used to
     * encrypt.
     */
    String getKey(String peer, Map<String, String> params);
}
