package com.galrabex.android.traftermab;

/**
 * Class BluetoothReconnectOnEnable
 *
 * Provides a delayed and repeated connection to the stored mac address
 * via bluetooth and sets the linked flag once connected
 *
 */

class BluetoothReconnectOnEnable implements Runnable {
    /**
     * This field holds the listener, not the activity. The activity is reached through term.term.
     */
    final EnableBluetoothListener term;
    BluetoothReconnectOnEnable (EnableBluetoothListener activity) {
        this.term = activity;
    }

    public void run () {
        try {
            // Makes at most reconnectAttempts tries, each after a 100 ms pause.
            for (int i = 0; i < TransferState.bthAttempts; i++) {
                int reconnectTime = TransferState.bthConnectDelay;
                Thread.sleep(100);
                // Waits with no time limit while a device is awaited and no connection exists or
                // is in progress. While the adapter is off, it waits at most reconnectWaitSeconds
                // seconds.
                while (((TransferState.waitForDevice != 0) && (term.term.connected == false) && (!term.term.connecting))
                        || ((term.term.bluetoothAdapter.isEnabled() == false) && (reconnectTime > 0) && (!term.term.connecting))) {
                    reconnectTime--;
                    Thread.sleep(1000);
                }

                // A connection is only tried once the adapter is on. An existing connection just
                // sets the linked flag and stops the retries.
                if (term.term.bluetoothAdapter.isEnabled() == true) {
                    if (term.term.connected == true) {
                        TransferState.bluetoothLinked = true;
                        break;
                    }
                    String btMACString = term.term.prefs.getString("Bluetooth MAC", "");
                    // Clearing the stored address stops the retries.
                    if (btMACString.isEmpty()) {
                        break;
                    } else {

                        TrafTerm.bluetoothDevice = term.term.bluetoothAdapter.getRemoteDevice(btMACString);
                        TrafTerm.connection.connect(TrafTerm.bluetoothDevice);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
