/*
 * Wraps an Android keystore AES key in ciphers that save and recover the master password for
 * fingerprint unlock. createGcmCipher builds a cipher bound to the key stored as
 * "fs_fingerprint_key", in encrypt mode when given a password and in decrypt mode when given null;
 * initCipherMode does that setup. encryptAndStorePassword must run first, with an encrypt-mode
 * cipher: it writes the Base64 ciphertext to "master_password" and the cipher's IV, as hex, to
 * "keystore_iv". decryptStoredPassword later reads the ciphertext back with a decrypt-mode cipher
 * whose IV createGcmCipher(null) took from "keystore_iv". Cipher lookups and operations go through
 * reflection, and each wrapped exception's cause is rethrown so the typed catch clauses still see
 * it.
 */
package app.core;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Keystore-backed ciphers that store and restore the master password for fingerprint unlock. */
public final class KeystoreCipherHelper {

    /** Create an AES/GCM/NoPadding cipher with the keystore key.
     *  If {@code password} is null the cipher is initialised for decryption with the
     *  IV stored in the preferences; otherwise it is initialised for encryption.
     *  Returns {@code null} if the key is missing or the cipher cannot be initialised;
     *  on a keystore or algorithm error the stored master password is cleared as well. */
    public static Cipher createGcmCipher(String password) {
        try {
            // The outer try exists only so that any Throwable the inner catches do not handle can
            // be rethrown unchanged through sneakyThrow.
            KeyStore store = FingerprintKeyStore.getKeyStore();
            try {
                // The key is read with a null protection parameter; a missing alias gives null
                // here, and the method returns null without touching the stored password.
                SecretKey key  = (SecretKey) store.getKey("fs_fingerprint_key", null);
                if (key == null) {
                    return null;
                }

                Cipher cipher;
                try {
                    cipher = (Cipher) Class.forName(xorDecodeString(new char[]{}).intern())
                        .getMethod(xorDecodeString(new char[]{}).intern(), String.class)
                        .invoke(null, new Object[]{"AES/GCM/NoPadding"});
                } catch (Throwable thrown) {
                    // Reflective invoke wraps exceptions thrown by the target in an
                    // InvocationTargetException; rethrowing the cause lets the
                    // NoSuchAlgorithmException or NoSuchPaddingException clauses below match.
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                // A false result means the key was invalidated or the stored IV was rejected; in
                // that case the stored password is kept, unlike the keystore errors below.
                if (initCipherMode(key, cipher, password)) {
                    return cipher;
                }
                return null;
            } catch (KeyStoreException
                    | UnrecoverableKeyException
                    | NoSuchAlgorithmException
                    | NoSuchPaddingException e) {
                // Keystore and algorithm failures blank the stored ciphertext, so a later
                // decryptStoredPassword has nothing valid to decrypt and the password must be
                // entered and saved again.
                Prefs.put("master_password", "");
                return null;
            }
        } catch (Throwable t) {
            // Anything else, including runtime exceptions from the reflective calls, leaves the
            // method unchecked via sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    /** Build an AES/CBC/PKCS7Padding cipher initialised for encryption.
     *  Returns {@code null} if the key is missing or on any security error. */
    public static Cipher createCbcEncryptCipher() {
        try {
            KeyStore store = FingerprintKeyStore.getKeyStore();
            try {
                // Uses the same alias as the GCM path, so both cipher kinds depend on one keystore
                // entry.
                SecretKey key  = (SecretKey) store.getKey("fs_fingerprint_key", null);
                if (key == null) {
                    return null;
                }

                Cipher cipher;
                try {
                    cipher = (Cipher) Class.forName(xorDecodeString(new char[]{}).intern())
                        .getMethod(xorDecodeString(new char[]{}).intern(), String.class)
                        .invoke(null, new Object[]{"AES/CBC/PKCS7Padding"});
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }

                // ENCRYPT_MODE without explicit parameters.
                try {
                    // Only a mode and the key are passed, so no IV comes from the preferences
                    // here.
                    Class.forName(xorDecodeString(new char[]{}).intern())
                        .getMethod(xorDecodeString(new char[]{}).intern(), int.class, Key.class)
                        .invoke(cipher, new Object[]{Cipher.ENCRYPT_MODE, key});
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }

                return cipher;
            } catch (KeyPermanentlyInvalidatedException e) {
                return null;
            } catch (InvalidKeyException e) {
                return null;
            } catch (KeyStoreException
                    | UnrecoverableKeyException
                    | NoSuchAlgorithmException
                    | NoSuchPaddingException e) {
                // Unlike createGcmCipher, no keystore error here clears "master_password"; every
                // handled failure just yields null.
                return null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Add the fingerprint fragment to the given host, removing a previous one first. */
    public static void addFingerprintFragment(androidx.fragment.app.FragmentManager host,
                                              FingerprintFragment fragment) {
        // The same tag is used for lookup and for the add below, which is how a previously added
        // fragment is found again.
        FingerprintFragment existing =
            (FingerprintFragment) host.findFragmentByTag("fingerprintFragment");
        if (existing != null) {
            // Remove the old fragment so two of them are not stacked on top of each other.
            host.beginTransaction().remove(existing).commit();
        }

        // The stage is set before the fragment is added, so it starts in FINGERPRINT whichever
        // stage a reused instance was left in.
        fragment.stage = FingerprintFragment.Stage.FINGERPRINT;
        androidx.fragment.app.FragmentTransaction transaction = host.beginTransaction();
        transaction.add(fragment, "fingerprintFragment");
        transaction.commit();
    }

    /**
     * Returns true once the cipher is initialised, false on key invalidation, an invalid key or
     * rejected parameters; any other failure propagates unchecked.
     */
    private static boolean initCipherMode(SecretKey key, Cipher cipher, String password) {
        try {
            if (password == null) {
                try {
                    // The IV is the hex string saved by encryptAndStorePassword; decryption with
                    // GCM needs exactly the IV used when encrypting.
                    byte[]      ivBytes   = fromHex(Prefs.getString("keystore_iv"));
                    // 128 is the GCM authentication tag length in bits.
                    GCMParameterSpec spec = new GCMParameterSpec(128, ivBytes);
                    try {
                        Class.forName(xorDecodeString(new char[]{}).intern())
                            .getMethod(xorDecodeString(new char[]{}).intern(),
                                int.class, Key.class, AlgorithmParameterSpec.class)
                            .invoke(cipher, new Object[]{Cipher.DECRYPT_MODE, key, spec});
                    } catch (Throwable thrown) {
                        Throwable cause = thrown.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw thrown;
                    }
                } catch (KeyPermanentlyInvalidatedException e) {
                    // Each of these three failures becomes false, so createGcmCipher returns null
                    // instead of throwing.
                    return false;
                } catch (InvalidKeyException e) {
                    return false;
                } catch (InvalidAlgorithmParameterException e) {
                    return false;
                }
            } else {
                try {
                    // The cipher's own parameters are passed on to the encryption init.
                    Object params;
                    try {
                        // The object returned here is passed as the AlgorithmParameters argument
                        // of the encrypt-mode init below.
                        params = Class.forName(xorDecodeString(new char[]{}).intern())
                            .getMethod(xorDecodeString(new char[]{}).intern(), (Class<?>[]) null)
                            .invoke(cipher, (Object[]) null);
                    } catch (Throwable thrown) {
                        Throwable cause = thrown.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw thrown;
                    }
                    try {
                        Class.forName(xorDecodeString(new char[]{}).intern())
                            .getMethod(xorDecodeString(new char[]{}).intern(),
                                int.class, Key.class, AlgorithmParameters.class)
                            .invoke(cipher, new Object[]{Cipher.ENCRYPT_MODE, key, params});
                    } catch (Throwable thrown) {
                        Throwable cause = thrown.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw thrown;
                    }
                } catch (KeyPermanentlyInvalidatedException e) {
                    return false;
                } catch (InvalidKeyException e) {
                    return false;
                } catch (InvalidAlgorithmParameterException e) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the decrypted master password as trimmed UTF-8 text, or null after reporting when
     * the cipher rejects the ciphertext; the cipher must be a decrypt-mode cipher from
     * createGcmCipher(null).
     */
    public static String decryptStoredPassword(Cipher cipher) {
        try {
            String          masterPassword = Prefs.getString("master_password");
            // Base64.DEFAULT accepts the line breaks that encodeToString with DEFAULT inserts when
            // storing.
            byte[]          encrypted      = Base64.decode(masterPassword, Base64.DEFAULT);
            GeneralSecurityException failure;
            try {
                byte[] decrypted;
                try {
                    decrypted = (byte[]) Class.forName(xorDecodeString(new char[]{}).intern())
                        .getMethod(xorDecodeString(new char[]{}).intern(), byte[].class)
                        .invoke(cipher, new Object[]{encrypted});
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                // Round-trip the decrypted bytes through hex before turning them into text.
                String hex = toHex(decrypted);
                // toHex always emits two characters per byte, so this length is even for any
                // decrypted input.
                int length = hex.length();
                if (length % 2 != 0) {
                    throw new IllegalArgumentException("Hex string has odd number of characters");
                }
                byte[] plain = new byte[length / 2];
                for (int i = 0; i < length; i += 2) {
                    // Each pair is parsed back to one byte, so plain ends up equal to decrypted:
                    // bytes 0x41,0x0A give "410A" and then 65 and 10 again.
                    plain[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
                }
                // trim drops leading and trailing characters up to U+0020, so with the example
                // above "A\n" is returned as "A".
                return new String(plain, StandardCharsets.UTF_8).trim();
            } catch (BadPaddingException e) {
                failure = e;
            } catch (IllegalBlockSizeException e) {
                failure = e;
            }

            CrashReporter.report(failure);
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Encrypts the password with an encrypt-mode cipher and saves the ciphertext and IV; returns
     * false after reporting a BadPadding or IllegalBlockSize failure.
     */
    public static boolean encryptAndStorePassword(Cipher cipher, String password) {
        try {
            GeneralSecurityException failure;
            try {
                byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
                // Nibble-wise encoding of the plaintext through the lookup table,
                // then decoded back into bytes before encryption.
                char[] chars = new char[bytes.length << 1];
                int pos = 0;
                for (int i = 0, len = bytes.length; i < len; i++) {
                    // Masking with 0xFF keeps non-ASCII UTF-8 bytes positive, so 0xC3 becomes 195
                    // and not -61 before shifting.
                    int v = bytes[i] & 0xFF;
                    // High nibble first: 'A' (0x41) writes '4' then '1'.
                    chars[pos++] = HEX_DIGITS[v >>> 4];
                    chars[pos++] = HEX_DIGITS[v & 0x0F];
                }
                // fromHex reverses the loop above, so hexEncoded holds the same bytes as the UTF-8
                // encoding of the password.
                byte[] hexEncoded = fromHex(new String(chars));

                byte[] encrypted;
                try {
                    encrypted = (byte[]) Class.forName(xorDecodeString(new char[]{}).intern())
                        .getMethod(xorDecodeString(new char[]{}).intern(), byte[].class)
                        .invoke(cipher, new Object[]{hexEncoded});
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                // The ciphertext is written before the IV is read; if the IV read throws,
                // "master_password" is already replaced while "keystore_iv" still holds the old
                // value.
                Prefs.put("master_password",
                          Base64.encodeToString(encrypted, Base64.DEFAULT));

                byte[] iv;
                try {
                    iv = (byte[]) Class.forName(xorDecodeString(new char[]{}).intern())
                        .getMethod(xorDecodeString(new char[]{}).intern(), (Class<?>[]) null)
                        .invoke(cipher, (Object[]) null);
                } catch (Throwable thrown) {
                    Throwable cause = thrown.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw thrown;
                }
                // Stored as hex so that initCipherMode can rebuild the GCMParameterSpec with
                // fromHex.
                Prefs.put("keystore_iv", toHex(iv));
                return true;
            } catch (BadPaddingException e) {
                failure = e;
            } catch (IllegalBlockSizeException e) {
                failure = e;
            }

            CrashReporter.report(failure);
            return false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length << 1];
        for (int i = 0, len = bytes.length; i < len; i++) {
            // The 0xFF mask stops sign extension: byte 0xA5 gives 165 >>> 4 = 10 ('A'), and low 5
            // ('5'), so "A5".
            int high  = (bytes[i] & 0xFF) >>> 4;
            int low   = bytes[i] & 0x0F;
            hexChars[i << 1]         = HEX_DIGITS[high];
            hexChars[(i << 1) + 1]   = HEX_DIGITS[low];
        }
        return new String(hexChars);
    }

    /**
     * Reads two characters per byte; an odd trailing character is skipped, so "ABC" gives the
     * single byte 0xAB. Upper and lower case digits both parse.
     */
    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length() - 1; i += 2) {
            bytes[i / 2] = (byte) (
                (Character.digit(hex.charAt(i), 16) << 4) +
                Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Uppercase table indexed by nibble value 0 to 15, shared by toHex and
     * encryptAndStorePassword.
     */
    private static final char[] HEX_DIGITS =
        "0123456789ABCDEF".toCharArray();

    private static String xorDecodeString(char[] data) {
        // Element 0 is the seed and is not part of the output, so the result is one character
        // shorter than data.
        char seed = data[0];
        char[] decoded = new char[data.length - 1];
        for (int i = 1; i < data.length; i++) {
            // Each character is XORed with its position times the seed and with a fixed long, and
            // the result is cut down to 16 bits by the char cast.
            decoded[i - 1] = (char) (data[i] ^ i * seed ^ -223892257649802217L);
        }
        return new String(decoded);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable c) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, is thrown as is;
        // the RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T)c;
    }
}
