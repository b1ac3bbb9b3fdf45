package app.core;

/** A CryptoService result: the derived key, a ciphertext, or a new id. Override what you ask for. */
public abstract class StringCallback {
    public void onKey(String key) {
    }

    public void onEncrypted(String encrypted) {
    }

    public void onId(String id) {
    }
}
