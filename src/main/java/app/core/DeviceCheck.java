package app.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;

/** Device helpers: the device key, clipboard, url scheme, hex. */
public final class DeviceCheck {
    /** ANDROID_ID of this device, "" when there is none. */
    public static String getDeviceKey() {
        Context context = Prefs.appContext();
        String id = context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The licence data sent with an operator licence: the device key. */
    public static String getLicenseData() {
        return getDeviceKey();
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", text == null ? "" : text));
        }
    }

    /** "example.com" becomes "http://example.com"; an address with a scheme stays as it is. */
    public static String ensureScheme(String address) {
        return address.contains("://") ? address : "http://" + address;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 255));
        }
        return sb.toString();
    }
}
