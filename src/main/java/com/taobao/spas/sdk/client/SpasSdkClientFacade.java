package com.taobao.spas.sdk.client;

import com.taobao.spas.sdk.client.identity.CredentialService;
import com.taobao.spas.sdk.client.identity.Credentials;
import com.taobao.spas.sdk.common.config.SpasConfigLoader;
import com.taobao.spas.sdk.common.identity.SpasCredentialLoader;
import com.taobao.spas.sdk.common.key.EncryptKeyCenter;
import com.taobao.spas.sdk.common.key.EncryptService;

import java.util.Map;

/**
 * Spas Sdk Client Facade
 *
 */
public class SpasSdkClientFacade {

    /**
     * 返回默认应用的AccessKey
     *
     * @return AccessKey(AK)
     */
    @Deprecated
    public static String getAccessKey() {
        // Deprecated because the key and secret come from two separate calls and could belong to
        // different credential versions; getCredential returns them together.
        return CredentialService.getInstance().getAccessKey();
    }

    /**
     * 返回默认应用的SecretKey
     *
     * @return SecretKey(SK)
     */
    @Deprecated
    public static String getSecretKey() {
        return CredentialService.getInstance().getSecretKey();
    }

    /**
     * 返回默认应用的AK、SK的结构化数据，便于单次获取认证数据的一致性
     *
     * @return AK、SK结构化数据
     */
    public static Credentials getCredential() {
        // Returns both keys in one object so a single read stays consistent.
        return CredentialService.getInstance().getCredential();
    }

    /**
     * 设置默认应用的AK、SK数据
     */
    public static void setCredential(Credentials credential) {
        // Installs a fixed credential on the default application's service instance.
        CredentialService.getInstance().setStaticCredential(credential);
    }

    /**
     * 访问默认应用的AK/SK加载器
     */
    public static SpasCredentialLoader getCredentialLoader() {
        return CredentialService.getInstance();
    }

    /**
     * 根据appName访问AK/SK
     */
    public static Credentials getCredential(String appName) {
        // Each appName has its own service instance, so credentials set for one name do not affect
        // another.
        return CredentialService.getInstance(appName).getCredential();
    }

    /**
     * 更新AK/SK
     */
    public static void setCredential(String appName, Credentials credential) {
        CredentialService.getInstance(appName).setStaticCredential(credential);
    }

    /**
     * 根据appName访问AK/SK加载器
     */
    public static SpasCredentialLoader getCredentialLoader(String appName) {
        return CredentialService.getInstance(appName);
    }

    /**
     * 监听默认应用的AK/SK变化
     */
    public static void registerCredentialListener(CredentialListener listener) {
        // The listener is attached to the default instance only; listeners on named instances are
        // registered separately.
        CredentialService.getInstance().registerCredentialListener(listener);
    }

    /**
     * 根据appName监听AK/SK
     */
    public static void registerCredentialListener(String appName, CredentialListener listener) {
        CredentialService.getInstance(appName).registerCredentialListener(listener);
    }

    /**
     * 释放默认应用的AK/SK服务实例
     */
    public static void free() {
        // Releases the default instance; a later getInstance call goes back to CredentialService
        // for an instance.
        CredentialService.freeInstance();
    }

    /**
     * 根据appName释放AK/SK服务实例
     */
    public static void free(String appName) {
        CredentialService.freeInstance(appName);
    }

    /**
     * get current sdk version
     * @return version string
     */
    public static String getVersion() {
        // Constants here resolves within this package, not to ConfigConstants.
        return Constants.VERSION.toString();
    }

    /**
     * register EncryptKeyCenter for specified appName
     * @param appName
     * @param keyCenter
     */
    public static void registerKeyCenter(String appName, EncryptKeyCenter keyCenter) {
        // A key center must be registered for an appName before encryptData or decryptData can
        // find keys for that name.
        EncryptService.registerKeyCenter(appName, keyCenter);
    }

    /**
     * encrypt sensitive data with specified appName and peer name
     * @param appName
     * @param peer
     * @param data sensitive data to be encrypted
     * @param params custom context data, more attributes needed by EncryptKeyCenter to get the key,
     *               such as: tenantId/hostIP/hostHostName, etc.
     * @return encrypted data
     */
    public static String encryptData(String appName, String peer, String data, Map<String, String> params) {
        // The same appName, peer and params must be passed to decryptData to look up the matching
        // key.
        return EncryptService.encryptData(appName, peer, data, params);
    }

    /**
     * decrypt sensitive data with specified appName and peer name
     * @param appName
     * @param peer
     * @param data encrypted data
     * @param params custom context data, more attributes needed by EncryptKeyCenter to get the key,
     *               such as: tenantId/hostIP/hostHostName, etc.
     * @return plained data
     */
    public static String decryptData(String appName, String peer, String data, Map<String, String> params) {
        return EncryptService.decryptData(appName, peer, data, params);
    }

    /**
     * {@link SpasConfigLoader}
     */
    public static void setProperty(String key, String value) {
        // Sets a global setting; setAppProperty below scopes the same kind of setting to one
        // application.
        SpasConfigLoader.setProperty(key, value);
    }

    public static void setAppProperty(String appName, String key, String value) {
        SpasConfigLoader.setAppProperty(appName, key, value);
    }

}
