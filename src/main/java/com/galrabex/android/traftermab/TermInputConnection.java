/*
 * Forwards both of the soft keyboard's input paths to the activity's onKeyDown and onKeyUp through
 * the view's trafTerm, and reports each one as handled.
 */
package com.galrabex.android.traftermab;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/** Hands the soft keyboard's keys and text to the activity's key handling. */
class TermInputConnection extends BaseInputConnection {
    final EmulatorView view;

    TermInputConnection(EmulatorView view, View target, boolean fullEditor) {
        super(target, fullEditor);
        this.view = view;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Any action other than ACTION_UP, ACTION_MULTIPLE included, goes to onKeyDown.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            view.trafTerm.onKeyUp(event.getKeyCode(), event);
        } else {
            view.trafTerm.onKeyDown(event.getKeyCode(), event);
        }
        return true;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // The whole committed text becomes one KEYCODE_UNKNOWN key event carrying those
        // characters, sent as a key down with no matching key up.
        view.trafTerm.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, new KeyEvent(SystemClock.uptimeMillis(),
                text.toString(), KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        return true;
    }
}
