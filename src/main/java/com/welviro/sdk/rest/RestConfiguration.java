/*
 * Holds the SDK's REST settings: the constructor fixes the keystore resource and builds the JSON
 * mapper. The socket factory, host verifier and content authority are set afterwards and stay null
 * until then, while the platform base URL is looked up from the manifest whenever it is asked for.
 */
package com.welviro.sdk.rest;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.RawRes;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * REST settings the app hands to NovoSdk: the keystore of extra trusted certificates, the JSON
 * mapper, the TLS socket factory and host verifier built from it, the content authority that
 * loaders observe, and the platform server's base URL.
 */
public class RestConfiguration {

    /**
     * Application meta-data key holding the platform base URL, e.g. http://localhost:8089.
     */
    public static final String PLATFORM_BASE_URL_KEY = "com.welviro.sdk.PlatformBaseURL";

    private final int keystoreResourceId;
    private final ObjectMapper objectMapper;
    /**
     * Null until setNovoSocketFactory runs; this class doesn't build it itself.
     */
    private SSLSocketFactory novoSocketFactory;
    private HostnameVerifier novoHostNameVerifier;
    private Uri appContentAuthority;

    /**
     * The id names a raw resource; it is only stored here.
     */
    public RestConfiguration(@RawRes int keystoreResourceId) {
        this.keystoreResourceId = keystoreResourceId;
        objectMapper = new ObjectMapper();
        // Unknown JSON properties are ignored rather than failing the read, so server answers may
        // carry fields the models lack.
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public int getKeystoreResourceId() { return keystoreResourceId; }

    public ObjectMapper getObjectMapper() { return objectMapper; }

    public SSLSocketFactory getNovoSocketFactory() { return novoSocketFactory; }

    public void setNovoSocketFactory(SSLSocketFactory novoSocketFactory) { this.novoSocketFactory = novoSocketFactory; }

    public HostnameVerifier getNovoHostNameVerifier() { return novoHostNameVerifier; }

    public void setNovoHostNameVerifier(HostnameVerifier novoHostNameVerifier) { this.novoHostNameVerifier = novoHostNameVerifier; }

    public Uri getAppContentAuthority() { return appContentAuthority; }

    public void setAppContentAuthority(Uri appContentAuthority) { this.appContentAuthority = appContentAuthority; }

    /**
     * Read from the application's meta-data on every call, so a change takes effect at the next
     * request.
     *
     * @throws IllegalStateException when the meta-data holds no URL
     */
    public String getPlatformBaseURL(Context context) {
        String url = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data for the application, so
            // that case counts as a missing URL.
            url = info.metaData == null ? null : info.metaData.getString(PLATFORM_BASE_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is treated like missing meta-data and ends in the same
            // IllegalStateException below.
            url = null;
        }
        if (url == null) {
            throw new IllegalStateException("No " + PLATFORM_BASE_URL_KEY + " meta-data in the manifest");
        }
        return url;
    }
}
