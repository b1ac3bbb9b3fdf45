/*
 * A keyboard loaded from a layout resource. While its keys are parsed, it keeps the key with code
 * 10 and the key with code -3, relabels the second one, and shifts that key's touch area.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

public final class CredentialKeyboard extends Keyboard {
    public Key userPwdKey;
    public Key enterKey;

    public CredentialKeyboard(final Context context) {
        super(context, 2131951618);
    }

    /**
     * Called for each key as the layout is parsed. If several keys share one of these codes, the
     * last one parsed is kept.
     */
    protected final Key createKeyFromXml(final Resources res, final Row parent, final int x, final int y, final XmlResourceParser parser) {
        Key key = new CredentialKeyboard.CredentialKey(res, parent, x, y, parser);
        if (key.codes[0] == 10) {
            this.enterKey = key;
        } else if (key.codes[0] == -3) {
            this.userPwdKey = key;
            this.userPwdKey.label = "User & Pwd";
        }

        return key;
    }

    static final class CredentialKey extends Key {

        public CredentialKey(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }

        public final boolean isInside(final int x, final int y) {
            // Only the -3 key is shifted. A touch at y is tested as y - 10, which moves the hit
            // area 10 pixels down. For a key spanning 100 to 150, a touch at 155 hits and a touch
            // at 105 misses.
            int offset = this.codes[0] == -3 ? 10 : 0;
            return super.isInside(x, y - offset);
        }
    }
}
