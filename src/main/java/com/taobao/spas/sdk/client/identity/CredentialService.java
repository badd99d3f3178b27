/*
 * Keeps one credential holder per application name in a static map; an instance is created on the
 * first getInstance and dropped by freeInstance, so a later getInstance builds a fresh one with no
 * listeners. Each getCredential returns the static credential if one is set, otherwise it reads
 * the key file again. It then compares the result with the last credential seen and calls every
 * registered listener when it differs. setStaticCredential goes through the same check.
 */
package com.taobao.spas.sdk.client.identity;

import com.taobao.spas.sdk.client.CredentialListener;
import com.taobao.spas.sdk.common.config.ConfigConstants;
import com.taobao.spas.sdk.common.config.SpasConfigLoader;
import com.taobao.spas.sdk.common.identity.SpasCredentialLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The AK/SK of one application; one instance per application name, the default application's under
 * the empty name. A static credential wins; otherwise the credential is read from the AK/SK file
 * (accessKey=..., secretKey=...) that the spas.identity setting names.
 */
public class CredentialService implements SpasCredentialLoader {
    private static final String DEFAULT_APP_NAME = "";
    private static final ConcurrentHashMap<String, CredentialService> INSTANCES =
            new ConcurrentHashMap<String, CredentialService>();

    private final String appName;
    private final List<CredentialListener> listeners = new CopyOnWriteArrayList<CredentialListener>();
    private volatile Credentials staticCredential;
    private volatile Credentials lastCredential;

    private CredentialService(String appName) {
        this.appName = appName;
    }

    public static CredentialService getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    public static CredentialService getInstance(String appName) {
        // computeIfAbsent creates at most one instance per name, even when first calls race.
        return INSTANCES.computeIfAbsent(appName, CredentialService::new);
    }

    public static void freeInstance() {
        freeInstance(DEFAULT_APP_NAME);
    }

    public static void freeInstance(String appName) {
        // Only forgets the instance; callers still holding it can keep using it.
        INSTANCES.remove(appName);
    }

    public String getAccessKey() {
        // Each key getter fetches the credential afresh, so an access key and a secret key taken
        // in two calls may come from different file contents.
        Credentials credential = getCredential();
        return credential == null ? null : credential.getAccessKey();
    }

    public String getSecretKey() {
        Credentials credential = getCredential();
        return credential == null ? null : credential.getSecretKey();
    }

    @Override
    public Credentials getCredential() {
        // Nothing is cached: without a static credential, every call reads the file from disk.
        Credentials credential = staticCredential != null ? staticCredential : readKeyFile();
        update(credential);
        return credential;
    }

    public void setStaticCredential(Credentials credential) {
        // Setting null makes the next getCredential fall back to the key file.
        staticCredential = credential;
        update(credential);
    }

    public void registerCredentialListener(CredentialListener listener) {
        listeners.add(listener);
    }

    private Credentials readKeyFile() {
        String keyFile = SpasConfigLoader.getAppProperty(appName, ConfigConstants.ENV_KEY_FILE);
        // With no key file configured, the credential is null rather than an error.
        if (keyFile == null) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(keyFile))) {
            properties.load(in);
        } catch (IOException e) {
            // An unreadable file reaches the caller of getCredential, or of either key getter, as
            // an unchecked exception.
            throw new UncheckedIOException("cannot read AK/SK file " + keyFile, e);
        }
        // If the file lacks an accessKey or secretKey line, that part of the credential is null.
        return new Credentials(properties.getProperty("accessKey"), properties.getProperty("secretKey"));
    }

    /**
     * synchronized, so two callers cannot both see the same change and notify the listeners twice.
     */
    private synchronized void update(Credentials credential) {
        // Objects.equals defers to Credentials.equals and treats null as a value, so going from a
        // credential to none also notifies the listeners.
        if (!Objects.equals(credential, lastCredential)) {
            lastCredential = credential;
            for (CredentialListener listener : listeners) {
                // Listeners run on the caller's thread while this object's lock is held.
                listener.onUpdateCredential();
            }
        }
    }
}
