/*
 * Sends a settings command over TrafTerm.connection on a background thread. The command is built
 * from TransferState.commandPrefix, filePath and commandSuffix, with fixed sleeps between the
 * pieces and progress dots in the emulator view. While it runs, the TransferState busy,
 * transferInProgress and sending flags are raised, and they are cleared at the end. If the
 * terminal is connected, the link is dropped, an info dialog asks the user to power-cycle or
 * replace the adapter, and the same Bluetooth device is reconnected.
 */
package com.galrabex.android.traftermab;

class ApplySettingsRunnable implements Runnable{
	final TrafTerm term;

	ApplySettingsRunnable(TrafTerm trafTerm) {
		term = trafTerm;
	}

	@Override
	public void run() {
		boolean ioIsPaused;
		try{
		// ioPaused is saved here, forced false for the sends below and put back once the sequence
		// finishes.
		ioIsPaused= TransferState.ioPaused;
		TransferState.busy = true;
		TransferState.transferInProgress = true;
		TransferState.sending = true;
		term.emulatorView.appendText("\r\nPlease Wait " , 0);
		Thread.sleep(1000);
		term.emulatorView.appendText("." , 0);
		TransferState.ioPaused = false;
		TrafTerm.connection.sendText(TransferState.commandPrefix, 0);
		Thread.sleep(1100);
		term.emulatorView.appendText("." , 0);
		TrafTerm.connection.sendText(TransferState.filePath, 0);
		Thread.sleep(500);
		TrafTerm.connection.sendText(TransferState.commandSuffix, 0);
		Thread.sleep(500);
		if (term.connected){
			// powerCycling is true only between dropping the link and reconnecting to
			// TrafTerm.bluetoothDevice.
			TransferState.powerCycling = true;
			TrafTerm.connection.stop();
			TrafTerm.connection.disconnect();
			if (TransferState.needsPowerCycle){
				SerialProtocol.dialogMessage = "Please Power OFF-ON Bluetooth module to initiate new settings.";
			} else {
				SerialProtocol.dialogMessage = "You may unplug and replace the Bluetooth Adapter now.";
			}
			SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_info;
			SerialProtocol.dialogTitle = "Bluetooth";
			term.handler.post(term.pendingTask);
			SerialProtocol.showErrorDialog();
			term.emulatorView.appendText("." , 0);
			TrafTerm.connection.connect(TrafTerm.bluetoothDevice);
			TransferState.powerCycling = false;
		}
		TransferState.ioPaused = ioIsPaused;
		TransferState.busy = false;
		TransferState.transferInProgress = false;
		TransferState.sending = false;

		// For a controller named iBus RTIG (case-insensitive), the reroute flag is set and
		// persisted with commit, and busy is raised again right after being cleared.
		if(TransferState.controllerName.compareToIgnoreCase("iBus RTIG") == 0){
            TransferState.iBusRerouteFlag = true;
            term.prefs.edit().putBoolean("iBusRerouteFlag",true).commit();
            TransferState.busy = true;
        }
		term.emulatorView.appendText(" Done\r\n", 0);
		} catch (InterruptedException e){e.printStackTrace(); TransferState.busy = false;TransferState.transferInProgress = false;TransferState.sending = false;TransferState.powerCycling = false;}
	}
}
