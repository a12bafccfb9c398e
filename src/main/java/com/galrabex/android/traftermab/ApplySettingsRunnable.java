package com.galrabex.android.traftermab;

/**
 * Background job that sends the boot command, file path and exit command to the adapter, then
 * drops and reopens the Bluetooth link.
 */
class ApplySettingsRunnable implements Runnable{
	final TrafTerm term;

	ApplySettingsRunnable(TrafTerm trafTerm) {
		term = trafTerm;
	}

	@Override
	public void run() {
		boolean ioIsPaused;
		try{
		// The pause state is saved and cleared so the commands go out, then restored after the
		// sequence.
		ioIsPaused= AppSettings.ioPaused;
		AppSettings.busy = true;
		AppSettings.transferring = true;
		AppSettings.sending = true;
		term.emulatorView.write("\r\nPlease Wait " , 0);
		Thread.sleep(1000);
		term.emulatorView.write("." , 0);
		AppSettings.ioPaused = false;
		TrafTerm.connection.send(AppSettings.bootCommand, 0);
		Thread.sleep(1100);
		term.emulatorView.write("." , 0);
		TrafTerm.connection.send(AppSettings.filePath, 0);
		Thread.sleep(500);
		TrafTerm.connection.send(AppSettings.exitCommand, 0);
		Thread.sleep(500);
		if (term.connected){
			// powerCycling is true only from stop through reconnect.
			AppSettings.powerCycling = true;
			TrafTerm.connection.stop();
			TrafTerm.connection.disconnect();
			if (AppSettings.needsPowerCycle){
				DebugLog.message = "Please Power OFF-ON Bluetooth module to initiate new settings.";
			} else {
				DebugLog.message = "You may unplug and replace the Bluetooth Adapter now.";
			}
			DebugLog.messageIcon = android.R.drawable.ic_dialog_info;
			DebugLog.messageTitle = "Bluetooth";
			term.handler.post(term.pendingTask);
			DebugLog.showMessage();
			term.emulatorView.write("." , 0);
			TrafTerm.connection.connect(TrafTerm.bluetoothDevice);
			AppSettings.powerCycling = false;
		}
		AppSettings.ioPaused = ioIsPaused;
		AppSettings.busy = false;
		AppSettings.transferring = false;
		AppSettings.sending = false;

		// For this adapter busy is set again, so it stays true after the run, and the reroute flag
		// is saved to preferences.
		if(AppSettings.adapterName.compareToIgnoreCase("iBus RTIG") == 0){
            AppSettings.iBusReroute = true;
            term.prefs.edit().putBoolean("iBusRerouteFlag",true).commit();
            AppSettings.busy = true;
        }
		term.emulatorView.write(" Done\r\n", 0);
		} catch (InterruptedException e){e.printStackTrace(); AppSettings.busy = false;AppSettings.transferring = false;AppSettings.sending = false;AppSettings.powerCycling = false;}
	}
}
