package com.galrabex.android.traftermab;

import android.view.KeyEvent;

/**
 * Turns keys into the bytes sent to the controller. The control key (a preference) toggles
 * control mode, in which the next letter sends its control character.
 */
class KeyHandler {
    private boolean controlMode;
    private boolean controlApplied;

    void setToggle(boolean down) {
        if (down) {
            controlMode = !controlMode;
            controlApplied = false;
        }
    }

    /** The byte to send for the key, or -1 for none. */
    int getCodePoint(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return 13;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            return TransferState.termBsKeyMap ? 8 : 127;
        }
        int c = event.getUnicodeChar();
        if (c == 0) {
            return -1;
        }
        if (controlMode && ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
            controlApplied = true;
            return c & 0x1f;
        }
        return c;
    }

    /** Control mode ends when the key it applied to is released. */
    void handleKeyUp(int keyCode) {
        if (controlApplied) {
            controlMode = false;
            controlApplied = false;
        }
    }
}
