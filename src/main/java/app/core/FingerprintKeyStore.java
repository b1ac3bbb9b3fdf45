/*
 * init must run first, since isSupportedDevice returns false while no Context is set. ensureKeys,
 * createFingerprintKey, encrypt and decrypt all call getKeyStore first; the remember-me key is
 * created on demand by ensureKeys and encrypt. encrypt and decrypt share one byte layout. Failures
 * in ensureKeys, createFingerprintKey and encrypt go to CrashReporter, while decrypt fails
 * silently with null.
 */
package app.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keys in the Android keystore: "fs_remember_key" encrypts the remember-me master password,
 * "fs_fingerprint_key" (user authentication required) is used by KeystoreCipherHelper.
 */
public final class FingerprintKeyStore {

    private static final String REMEMBER_KEY = "fs_remember_key";
    private static final String FINGERPRINT_KEY = "fs_fingerprint_key";

    /**
     * The application context from init, kept for the fingerprint check.
     */
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static KeyStore getKeyStore() throws Exception {
        // When no provider named AndroidKeyStore is registered, a MemoryKeyStoreProvider is added
        // so the lookup below finds one under that name.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new MemoryKeyStoreProvider());
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // A keystore must be loaded before aliases or keys can be read.
        store.load(null);
        return store;
    }

    /** Creates the remember-me key, and on a fingerprint device the fingerprint key, when missing. */
    public static void ensureKeys() {
        try {
            KeyStore store = getKeyStore();
            if (!store.containsAlias(REMEMBER_KEY)) {
                generateKey(REMEMBER_KEY, false);
            }
            if (isSupportedDevice() && !store.containsAlias(FINGERPRINT_KEY)) {
                createFingerprintKey();
            }
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /** Whether the device has a fingerprint reader. */
    public static boolean isSupportedDevice() {
        // FingerprintManager exists only from API 23 (M).
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected();
    }

    /** A new fingerprint key, replacing the old one. */
    public static void createFingerprintKey() {
        try {
            // Called for its provider registration before generateKey asks for the
            // "AndroidKeyStore" provider.
            getKeyStore();
            generateKey(FINGERPRINT_KEY, true);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    private static void generateKey(String alias, boolean userAuthentication) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // An AES key for GCM without padding; with user authentication required, the key works
        // only after a confirmed fingerprint.
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(userAuthentication)
                .build());
        generator.generateKey();
    }

    /** The password encrypted with the remember-me key: Base64 of IV and ciphertext ("" on failure). */
    public static String encrypt(String password) {
        try {
            if (!getKeyStore().containsAlias(REMEMBER_KEY)) {
                generateKey(REMEMBER_KEY, false);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is given, so the cipher picks a fresh one, read back by getIV.
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) getKeyStore().getKey(REMEMBER_KEY, null));
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then ciphertext with its 16-byte GCM tag. Example: a 5-byte password
            // gives 12 + 21 = 33 bytes, 44 Base64 characters.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            CrashReporter.report(e);
            return "";
        }
    }

    /** The password encrypt stored, or null when it is empty or cannot be decrypted. */
    public static String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        try {
            SecretKey key = (SecretKey) getKeyStore().getKey(REMEMBER_KEY, null);
            if (key == null) {
                return null;
            }
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Splits at byte 12: the first 12 bytes are the IV, the rest ciphertext with a 128-bit
            // tag.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
