/*
 * Tests SpasSdkClientFacade's static per-application state. Credentials set for one app stay with
 * that app. A key file named by the ENV_KEY_FILE setting supplies credentials until a static
 * credential is set. Listeners fire only on real changes to their own app, free drops an app, and
 * data round-trips through a registered key center. State persists across tests, so each test uses
 * its own app names.
 */
package com.taobao.spas.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.taobao.spas.sdk.client.identity.Credentials;
import com.taobao.spas.sdk.common.config.ConfigConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SpasSdkClientFacadeTest {
    private final Credentials credential = new Credentials("ak-1", "sk-1");

    @Test
    public void credentialsOfOneAppReachNoOtherAppNorTheDefault() {
        SpasSdkClientFacade.setCredential("app-a", credential);

        assertEquals(credential, SpasSdkClientFacade.getCredential("app-a"));
        // Neither another app nor the default instance sees credentials set for app-a.
        assertNotEquals(credential, SpasSdkClientFacade.getCredential("app-b"));
        assertNotEquals(credential, SpasSdkClientFacade.getCredential());
    }

    @Test
    public void theKeyFileNamedByTheSettingIsReadUnlessAStaticCredentialIsSet() throws Exception {
        // Each key file is a properties file holding accessKey and secretKey entries.
        Path appFile = Files.write(Files.createTempFile("app", ".properties"), "accessKey=file-ak\nsecretKey=file-sk\n".getBytes());
        Path globalFile = Files.write(Files.createTempFile("global", ".properties"), "accessKey=global-ak\nsecretKey=global-sk\n".getBytes());
        // The app setting wins for file-app, while the global setting serves the default instance
        // read at 722 and 723.
        SpasSdkClientFacade.setAppProperty("file-app", ConfigConstants.ENV_KEY_FILE, appFile.toString());
        SpasSdkClientFacade.setProperty(ConfigConstants.ENV_KEY_FILE, globalFile.toString());

        assertEquals(new Credentials("file-ak", "file-sk"), SpasSdkClientFacade.getCredential("file-app"));
        assertEquals("global-ak", SpasSdkClientFacade.getAccessKey());
        assertEquals("global-sk", SpasSdkClientFacade.getSecretKey());

        // A static credential set after the file was read replaces the file's keys for that app.
        SpasSdkClientFacade.setCredential("file-app", credential);
        assertEquals(credential, SpasSdkClientFacade.getCredential("file-app"));
    }

    @Test
    public void listenersHearEachChangeOfTheirApp() {
        AtomicInteger changes = new AtomicInteger();
        SpasSdkClientFacade.registerCredentialListener("listened-app", changes::incrementAndGet);

        SpasSdkClientFacade.setCredential("listened-app", credential);
        // An equal credential (same keys, compared by Credentials.equals) counts as no change, and
        // neither does a change to another app, so only the first set is heard.
        SpasSdkClientFacade.setCredential("listened-app", new Credentials("ak-1", "sk-1"));
        SpasSdkClientFacade.setCredential("other-app", new Credentials("ak-2", "sk-2"));
        assertEquals(1, changes.get());

        // A different key pair is a real change, taking the count to 2.
        SpasSdkClientFacade.setCredential("listened-app", new Credentials("ak-2", "sk-2"));
        assertEquals(2, changes.get());
    }

    @Test
    public void freeDropsTheInstance() {
        SpasSdkClientFacade.setCredential("freed-app", credential);
        SpasSdkClientFacade.free("freed-app");
        // After free, the app's credential is gone and the lookup returns null.
        assertNull(SpasSdkClientFacade.getCredential("freed-app"));

        SpasSdkClientFacade.setCredential(credential);
        // free() without an app name drops the default instance, which then no longer returns the
        // credential set on it.
        SpasSdkClientFacade.free();
        assertNotEquals(credential, SpasSdkClientFacade.getCredential());
    }

    @Test
    public void dataRoundTripsThroughTheRegisteredKeyCenter() {
        // The key depends on both the peer and tenantId: "peer-a" with "t1" gives "key of
        // peer-at1" and "peer-b" gives "key of peer-bt1", so the two peers get different AES keys.
        SpasSdkClientFacade.registerKeyCenter("enc-app", (peer, params) -> "key of " + peer + params.get("tenantId"));
        Map<String, String> params = Collections.singletonMap("tenantId", "t1");

        String encrypted = SpasSdkClientFacade.encryptData("enc-app", "peer-a", "secret text", params);
        // The output is Base64 of a random IV plus cipher text, so it never equals the plain text.
        assertNotEquals("secret text", encrypted);
        assertEquals("secret text", SpasSdkClientFacade.decryptData("enc-app", "peer-a", encrypted, params));
        try {
            // Under peer-b's key the GCM tag check fails. The exception message names only the
            // app, not the peer.
            SpasSdkClientFacade.decryptData("enc-app", "peer-b", encrypted, params);
            throw new AssertionError("decrypted with another peer's key");
        } catch (IllegalStateException expected) {
            assertEquals("decrypt data failed for app enc-app", expected.getMessage());
        }
    }

    @Test(expected = IllegalStateException.class)
    public void encryptionWithoutAKeyCenterFails() {
        // No key center is registered under this app name, so encryption fails with
        // IllegalStateException.
        SpasSdkClientFacade.encryptData("no-key-center-app", "peer-a", "secret text", Collections.emptyMap());
    }
}
