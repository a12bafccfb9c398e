package com.galrabex.android.traftermab;

/**
 * Class BluetoothReconnectOnEnable
 *
 * Provides a delayed and repeated connection to the stored mac address
 * via bluetooth and sets the linked flag once connected
 *
 */

class BluetoothReconnectOnEnable implements Runnable {
    final EnableBluetoothListener listener;
    BluetoothReconnectOnEnable (EnableBluetoothListener listener) {
        this.listener = listener;
    }

    public void run () {
        try {
            // Makes at most bthAttempts tries, each after a 100 ms pause.
            for (int i = 0; i < TransferState.bthAttempts; i++) {
                int reconnectTime = TransferState.bthConnectDelay;
                Thread.sleep(100);
                // Waits with no time limit while a device is awaited and no connection exists or
                // is in progress. While the adapter is off, it waits at most bthConnectDelay
                // seconds.
                while (((TransferState.waitForDevice != 0) && (listener.term.connected == false) && (!listener.term.connecting))
                        || ((listener.term.bluetoothAdapter.isEnabled() == false) && (reconnectTime > 0) && (!listener.term.connecting))) {
                    reconnectTime--;
                    Thread.sleep(1000);
                }

                // A connection is only tried once the adapter is on. An existing connection just
                // sets the linked flag and stops the retries.
                if (listener.term.bluetoothAdapter.isEnabled() == true) {
                    if (listener.term.connected == true) {
                        TransferState.bluetoothLinked = true;
                        break;
                    }
                    String btMACString = listener.term.prefs.getString("Bluetooth MAC", "");
                    // Clearing the stored address stops the retries.
                    if (btMACString.isEmpty()) {
                        break;
                    } else {

                        TrafTerm.bluetoothDevice = listener.term.bluetoothAdapter.getRemoteDevice(btMACString);
                        TrafTerm.connection.connect(TrafTerm.bluetoothDevice);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
