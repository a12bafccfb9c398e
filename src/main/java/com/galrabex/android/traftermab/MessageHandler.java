/*
 * Bound to the main looper, so a message 1 sent from any thread makes the view drain its queued
 * input on the UI thread; other messages are ignored.
 */
package com.galrabex.android.traftermab;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Message 1: terminal data is waiting in the view's queue. */
class MessageHandler extends Handler {
    final EmulatorView view;

    MessageHandler(EmulatorView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            view.drainInput();
        }
    }
}
