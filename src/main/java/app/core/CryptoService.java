package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The vault's crypto: password + salt -> AES key (PBKDF2), AES-GCM encrypt / decrypt of text
 * (Base64 of iv + ciphertext), new ids. Keys are derived on a worker thread. Callbacks come on the
 * main looper; encrypt called from a worker thread answers on that thread, so VaultSync's chunks
 * stay off the main thread.
 */
public final class CryptoService {
    private static final int ITERATIONS = 10000;
    private static final SecureRandom random = new SecureRandom();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static Context context;

    public static void init(Context appContext) throws Exception {
        context = appContext;
        Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    }

    /** Runs r on the main looper, unless the application it was asked for has gone (as between tests). */
    static void onMain(final Runnable r) {
        final Context owner = Prefs.appContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (owner == Prefs.appContext()) {
                    r.run();
                }
            }
        });
    }

    /** A new random salt, as hex. */
    public static String newSalt() {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return DeviceCheck.toHex(salt);
    }

    /** The AES key (Base64) for password and salt. */
    public static String deriveKey(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (Exception e) {
            CrashReporter.report(e);
            return "";
        }
    }

    public static String encrypt(String plain, String key) throws Exception {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Throws when the key is wrong or the text was altered. */
    public static String decrypt(String encrypted, String key) throws Exception {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }

    /** Derives the key for password and salt off the main thread; callback.onKey gets it ("" on failure). */
    public static void decrypt(final String password, final String salt, final StringCallback callback) {
        final Context owner = Prefs.appContext();
        worker.execute(new Runnable() {
            public void run() {
                final String key = password == null || salt == null ? "" : deriveKey(password, salt);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (owner == Prefs.appContext()) {
                            callback.onKey(key);
                        }
                    }
                });
            }
        });
    }

    /** Encrypts text with the session key; callback.onEncrypted gets the ciphertext. */
    public static void encrypt(final String plain, final StringCallback callback) {
        String result;
        try {
            result = encrypt(plain, AccountManager.getInstance().sessionKey);
        } catch (Exception e) {
            CrashReporter.report(e);
            result = "";
        }
        final String encrypted = result;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            callback.onEncrypted(encrypted);
            return;
        }
        onMain(new Runnable() {
            public void run() {
                callback.onEncrypted(encrypted);
            }
        });
    }

    /** A new entry id. */
    public static void generateId(final StringCallback callback) {
        final String id = UUID.randomUUID().toString();
        onMain(new Runnable() {
            public void run() {
                callback.onId(id);
            }
        });
    }

    /**
     * The key a save of the vault with this salt is encrypted under: the open session's key, ""
     * when no session is open (the save then ends).
     */
    public static void upload(final String token, final String salt, final StringCallback callback) {
        final String key = AccountManager.getInstance().sessionKey;
        onMain(new Runnable() {
            public void run() {
                callback.onKey(key == null ? "" : key);
            }
        });
    }
}
