/*
 * Holds the property key names for SPAS SDK settings: turning off config file loading, the
 * endpoint host, unit and multi-config switch, the AK/SK identity file, the application name, HTTP
 * timeouts, logging, key caching and expiry, the key server, strict authentication, TLS and the
 * signing algorithm. The class has no state and no logic, and each constant is only a key string.
 * Most keys start with "spas.", but the TLS channel and client certificate keys start with "tls."
 * and the application name key is "project.name".
 */
package com.taobao.spas.sdk.common.config;

public class ConfigConstants {

    /**
     * {@link #ENV_CONFIG_DISABLE} 可配置关闭config配置文件的统一加载
     */
    public static final String ENV_CONFIG_DISABLE = "spas.config.disable";

    /**
     * {@link #ENV_DIAMOND_HOST} 注册中心endpoint环境变量配置
     */
    public static final String ENV_DIAMOND_HOST = "spas.diamond.host";

    /**
     * {@link #ENV_DIAMOND_UNIT} 配置文件单元标配置
     */
    public static final String ENV_DIAMOND_UNIT = "spas.diamond.unit";

    /**
     * {@link #ENV_DIAMOND_MULTI} 配置文件多配置开关
     */
    public static final String ENV_DIAMOND_MULTI = "spas.diamond.multi";

    /**
     * {@link #ENV_KEY_FILE} AK/SK配置文件路径
     */
    public static final String ENV_KEY_FILE = "spas.identity";

    /**
     * {@link #ENV_APP_NAME} 应用名配置
     */
    public static final String ENV_APP_NAME = "project.name";

    /**
     * Key for the HTTP connection timeout, paired with the read timeout key below.
     */
    public static final String ENV_HTTP_CONN_TIMEOUT = "spas.http.conn.timeout";

    public static final String ENV_HTTP_READ_TIMEOUT = "spas.http.read.timeout";

    /**
     * Key for the log level, followed by keys for rolling, file size and backup count.
     */
    public static final String ENV_LOG_LEVEL = "spas.log.level";

    public static final String ENV_LOG_ROLL = "spas.log.roll";

    public static final String ENV_LOG_SIZE = "spas.log.size";

    public static final String ENV_LOG_BACKUP = "spas.log.backup";

    /**
     * Rolling has its own size and backup keys, separate from the plain log.size and log.backup
     * keys above.
     */
    public static final String ENV_LOG_ROLL_SIZE = "spas.log.roll.size";

    public static final String ENV_LOG_ROLL_BACKUP = "spas.log.roll.backup";

    /**
     * Keys for key caching, key expiry, the key server and strict authentication mode.
     */
    public static final String ENV_KEY_CACHE = "spas.key.cache";
    public static final String ENV_KEY_EXPIRE = "spas.key.expire";
    public static final String ENV_KEY_SERVER = "spas.key.server";
    public static final String ENV_AUTH_STRICT = "spas.auth.strict";

    /**
     * {@link #ENV_HTTPS_ENABLE} TLS证书鉴权服务开关，是否使用基于TLS证书的鉴权方式
     */
    public static final String ENV_HTTPS_ENABLE = "spas.https.enable";
    /**
     * {@link #ENV_TLS_ENABLE} TLS数据传输通道开关
     */
    public static final String ENV_TLS_ENABLE = "tls.enable";
    /**
     * {@link #ENV_CLIENT_AUTH} TLS服务端认证,是否只认证server，不认证client
     */
    public static final String ENV_CLIENT_AUTH = "tls.client.authServer";
    /**
     * {@link #ENV_CLIENT_TRUST_CERT} 自定义信任证书文件路径
     */
    public static final String ENV_CLIENT_TRUST_CERT = "tls.client.trustCertPath";

    /**
     * 签名算法配置
     */
    public static final String ENV_SIGN_ALGORITHM="spas.sign.algorithm";

}
