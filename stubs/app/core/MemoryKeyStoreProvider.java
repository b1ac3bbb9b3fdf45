/*
 * Keys live in one static map shared by every Store and Generator, so they last only while the JVM
 * runs and SecretKeySpec exposes their bytes. The Android keystore, by contrast, keeps keys across
 * restarts and does not hand key material to the app.
 */
package app.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the Android keystore: a JCA provider named "AndroidKeyStore" that keeps AES keys in
 * memory (KeyStore "AndroidKeyStore" and KeyGenerator "AES" taking a KeyGenParameterSpec).
 * FingerprintKeyStore registers it only where the host has no AndroidKeyStore provider.
 */
public final class MemoryKeyStoreProvider extends Provider {

    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public MemoryKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in of the Android keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null));
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** AES keys for a KeyGenParameterSpec (read by name, so any class loader's spec works). */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                // Only the alias and key size are read from the spec. Purposes, block modes and
                // user-authentication rules are ignored here, whereas the Android keystore
                // enforces them when the key is used.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int bits = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                size = bits > 0 ? bits : 256;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("KeyGenParameterSpec required", e);
            }
            if (random != null) {
                this.random = random;
            }
        }

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[size / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
