package com.galrabex.android.traftermab;

/**
 * Class BluetoothReconnectTask
 *
 * Provides a delayed and repeated connection to the stored mac address
 * via bluetooth and sets the linked flag once connected
 *
 */

class BluetoothReconnectTask implements Runnable {
    final TrafTerm term;
    BluetoothReconnectTask (TrafTerm activity) {
        this.term = activity;
    }

    public void run () {
        try {
            // The same retry loop as BluetoothReconnectOnEnable, but it works directly on the
            // activity. It makes at most bthAttempts tries.
            for (int i = 0; i < TransferState.bthAttempts; i++) {
                int reconnectTime = TransferState.bthConnectDelay;
                Thread.sleep(100);
                // Waits with no limit while a device is awaited and not connected. While the
                // adapter is off, it waits at most bthConnectDelay seconds.
                while (((TransferState.waitForDevice != 0) && (term.connected == false) && (!term.connecting))
                        || ((term.bluetoothAdapter.isEnabled() == false) && (reconnectTime > 0) && (!term.connecting))) {
                    reconnectTime--;
                    Thread.sleep(1000);
                }

                // While the adapter is still off, this try is used up without a connect call.
                if (term.bluetoothAdapter.isEnabled() == true) {
                    if (term.connected == true) {
                        TransferState.bluetoothLinked = true;
                        break;
                    }
                    String btMACString = term.prefs.getString("Bluetooth MAC", "");
                    if (btMACString.isEmpty()) {
                        break;
                    } else {

                        TrafTerm.bluetoothDevice = term.bluetoothAdapter.getRemoteDevice(btMACString);
                        TrafTerm.connection.connect(TrafTerm.bluetoothDevice);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
