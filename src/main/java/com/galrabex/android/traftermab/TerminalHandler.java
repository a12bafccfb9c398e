/*
 * Turns messages from the serial connection into updates of the activity on the handler's thread.
 * These cover the connect state and its menu item, incoming bytes for the emulator view, the name
 * of a linked device, and short toast notices. Messages are chosen by msg.what, and values other
 * than 1, 3, 4 and 5 are ignored.
 */
package com.galrabex.android.traftermab;

import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Class TerminalHandler
 *
 * Provides the handlemessage callback method, which relays
 * information between the serial connection and the terminalView
 * and serial connection state via the Handler.
 *
 */
class TerminalHandler extends Handler {
    final TrafTerm term;
    TerminalHandler (TrafTerm activity) {
        this.term = activity;
    }
    public void handleMessage (Message msg) {
        switch (msg.what) {
            // connection state change
            case 1:
                // arg1 of 3 marks the link connected and shows the keyboard; 0 or 1 mark it
                // disconnected and hide the keyboard; any other value changes nothing.
                switch (msg.arg1) {
                    case 3:
                        term.connected = true;
                        // connectMenuItem can be null, and then only the flag and the keyboard
                        // change.
                        if (term.connectMenuItem != null) {
                            term.connectMenuItem.setIcon(R.drawable.ic_menu_search_cancel);
                            term.connectMenuItem.setTitle(R.string.disconnect);
                        }
                        // --------------------------
                        // On connect show the keyboard
                        // --------------------------
                        TrafTerm.inputMethodManager.showSoftInput(term.emulatorView, InputMethodManager.SHOW_IMPLICIT);
                        break;
                    case 1:
                    case 0:
                        term.connected = false;
                        if (term.connectMenuItem != null) {
                            term.connectMenuItem.setIcon(R.drawable.ic_menu_search);
                            term.connectMenuItem.setTitle(R.string.connect);

                        }
                        TrafTerm.inputMethodManager.hideSoftInputFromWindow(term.emulatorView.getWindowToken(), 0);
                        break;
                }
                break;
            // data received
            case 3:
                // Received bytes reach the view only while reconnectPending is set, and otherwise
                // they are dropped. msg.obj holds the buffer and arg1 the number of its bytes to
                // write.
                if (term.reconnectPending) {
                    byte[] writeBuf = (byte[]) msg.obj;
                    // write the data to the view buffer
                    term.emulatorView.writeBytes(writeBuf, msg.arg1);
                }
                break;
            // device name
            case 4:
                // save the connected device's name
                term.connectedDeviceName = msg.getData().getString("device_name");
                Toast.makeText(term.getApplicationContext(), "Connected to " + term.connectedDeviceName,
                        Toast.LENGTH_SHORT).show();
                // Once bluetoothLinked is set, EnableBluetoothListener no longer starts a
                // reconnect thread.
                TransferState.bluetoothLinked = true;
                break;
            // toast
            case 5:
                Toast.makeText(term.getApplicationContext(), msg.getData().getString("toast"),
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
