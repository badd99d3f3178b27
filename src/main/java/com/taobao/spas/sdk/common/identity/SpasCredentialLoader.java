package com.taobao.spas.sdk.common.identity;

import com.taobao.spas.sdk.client.identity.Credentials;

/**
 * Gives an application's current AK/SK.
 */
public interface SpasCredentialLoader {

    /**
     * Gives the pair current at the call, so call again to see a later change.
     */
    Credentials getCredential();
}
