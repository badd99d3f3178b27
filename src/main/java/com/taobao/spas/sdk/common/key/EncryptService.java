/*
 * Encrypts and decrypts text per application with AES-GCM, using the key center registered under
 * the application's name. Both directions go through cipher. It looks up the center, hashes the
 * string the center returns for the peer and params with SHA-256, and initialises the cipher with
 * a 128-bit tag and the given IV. registerKeyCenter must run for an app before either call, and a
 * later registration under the same name replaces the earlier one.
 */
package com.taobao.spas.sdk.common.key;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the SHA-256 of the key that the application's key center gives for the peer and
 * params; encrypted text is the Base64 of the random IV followed by the cipher text.
 */
public class EncryptService {
    /**
     * decryptData uses this same length to split the IV from the cipher text, so the two sides
     * must agree on it.
     */
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, EncryptKeyCenter> KEY_CENTERS = new ConcurrentHashMap<String, EncryptKeyCenter>();

    public static void registerKeyCenter(String appName, EncryptKeyCenter keyCenter) {
        KEY_CENTERS.put(appName, keyCenter);
    }

    public static String encryptData(String appName, String peer, String data, Map<String, String> params) {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV is drawn for each call, so encrypting the same text twice gives
        // different output.
        RANDOM.nextBytes(iv);
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, appName, peer, params, iv)
                    .doFinal(data.getBytes(StandardCharsets.UTF_8));
            // copyOf extends the IV with zeros to the full length, and the cipher text (which ends
            // in the GCM tag) is then written from index 12 on.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt data failed for app " + appName, e);
        }
    }

    public static String decryptData(String appName, String peer, String data, Map<String, String> params) {
        byte[] bytes = Base64.getDecoder().decode(data);
        try {
            // The first 12 decoded bytes are the IV and the rest is cipher text plus tag. A wrong
            // key or altered bytes make doFinal throw, which is rethrown below as
            // IllegalStateException.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, appName, peer, params, Arrays.copyOf(bytes, IV_LENGTH))
                    .doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("decrypt data failed for app " + appName, e);
        }
    }

    private static Cipher cipher(int mode, String appName, String peer, Map<String, String> params, byte[] iv)
            throws GeneralSecurityException {
        EncryptKeyCenter keyCenter = KEY_CENTERS.get(appName);
        if (keyCenter == null) {
            // IllegalStateException is not a GeneralSecurityException, so it reaches callers of
            // encryptData and decryptData as is, with this message.
            throw new IllegalStateException("no EncryptKeyCenter registered for app " + appName);
        }
        // Hashing turns any key string into exactly 32 bytes, which gives an AES-256 key.
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(keyCenter.getKey(peer, params).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
