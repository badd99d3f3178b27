package com.taobao.spas.sdk.common.service;

/**
 * Where an authenticated account comes from (AuthParams.source); no source is named in this SDK.
 */
public enum AccountSourceEnum {
}
