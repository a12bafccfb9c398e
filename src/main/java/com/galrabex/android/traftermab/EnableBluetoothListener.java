package com.galrabex.android.traftermab;

import android.content.DialogInterface;

/**
 * Class EnableBluetoothListener
 *
 * Enables Bluetooth and, if a device address is stored and
 * automatic reconnection is on, starts reconnecting to it.
 *
 */
class EnableBluetoothListener implements DialogInterface.OnClickListener {

    final TrafTerm term;
    EnableBluetoothListener(TrafTerm activity) {
        this.term = activity;
    }
    public void onClick (DialogInterface dialog, int id) {
        // Enabling the adapter is asynchronous. The reconnect thread below waits for it.
        term.resumeSuppressed = true;
        term.bluetoothEnabledByApp = true;
        term.bluetoothAdapter.enable();
        // An empty string means no address is stored. Reconnection starts only with a stored
        // address, no existing link, and auto reconnect switched on.
        String btMACString = term.prefs.getString("Bluetooth MAC", "");

        // the stored mac address is required for reconnection
        if ((btMACString.isEmpty () == false) && (!TransferState.bluetoothLinked))
        {
            if (TransferState.autoConnect == true)
            {
                new Thread(new BluetoothReconnectOnEnable(this)).start();
            }
        }
    }
}
