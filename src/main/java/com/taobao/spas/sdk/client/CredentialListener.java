package com.taobao.spas.sdk.client;

/**
 * Hears that an application's AK/SK changed; the new one is read with getCredential.
 */
public interface CredentialListener {

    /**
     * No arguments; runs on the thread that noticed the change.
     */
    void onUpdateCredential();
}
