/*
 * Turns a map of string settings into an initialized SSLContext. An optional key store is loaded
 * into key managers and an optional trust store into trust managers, and both are passed to one
 * init call. Checked security and I/O errors are rethrown as IllegalArgumentException, with the
 * original exception as the cause.
 */
package com.welridor.smm.kafka.services;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds an {@link SSLContext} from the {@code ssl} settings of a client: {@code keyStorePath}, {@code keyStorePassword},
 * {@code keyStoreType}, {@code keyPassword}, {@code trustStorePath}, {@code trustStorePassword}, {@code trustStoreType}
 * and {@code protocol} (default TLS). Without a store path the JVM's default key or trust managers are used.
 */
public final class SSLUtil {

    private SSLUtil() {
    }

    public static SSLContext createSSLContext(Map<String, String> sslConfigurations) {
        try {
            KeyManager[] keyManagers = null;
            KeyStore keyStore = loadKeyStore(sslConfigurations.get("keyStorePath"),
                    sslConfigurations.get("keyStoreType"), sslConfigurations.get("keyStorePassword"));
            if (keyStore != null) {
                // keyPassword falls back to the key store password only when the key is absent;
                // getOrDefault returns null for a key that is present with a null value.
                String keyPassword = sslConfigurations.getOrDefault("keyPassword", sslConfigurations.get("keyStorePassword"));
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, keyPassword == null ? null : keyPassword.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            TrustManager[] trustManagers = null;
            KeyStore trustStore = loadKeyStore(sslConfigurations.get("trustStorePath"),
                    sslConfigurations.get("trustStoreType"), sslConfigurations.get("trustStorePassword"));
            if (trustStore != null) {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            }

            // An unknown protocol name raises NoSuchAlgorithmException, which is reported as
            // IllegalArgumentException.
            SSLContext sslContext = SSLContext.getInstance(sslConfigurations.getOrDefault("protocol", "TLS"));
            // A null random source lets the context use its default SecureRandom.
            sslContext.init(keyManagers, trustManagers, null);
            return sslContext;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException("Failed to create SSL context: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null without a path; otherwise the store type defaults to KeyStore.getDefaultType(),
     * a missing file raises an IOException, and the stream is closed even if load fails.
     */
    private static KeyStore loadKeyStore(String path, String type, String password)
            throws GeneralSecurityException, IOException {
        if (path == null) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            keyStore.load(in, password == null ? null : password.toCharArray());
        }
        return keyStore;
    }
}
