/*
 * Carries the attributes of one authentication request: the account source and identity, the
 * requested actions and resource, and logging context. It has only public mutable fields and no
 * behaviour.
 */
package com.taobao.spas.sdk.common.service;

import java.util.List;

public class AuthParams {

    public AccountSourceEnum source;

    public boolean mfaChecked;

    public boolean secureTransport;

    public String uid;

    public String accessKey;

    public String parentUid;

    public String restrictName;

    public String bucId;

    public List<String> actions;

    public String resource;

    public String realResource;

    public String logInfo;

    public String serverName;

    public String version;

    public String owner;

    public String token;

    public String extraLog;

    public String action;

    public String appName;

    public String ip;
}
