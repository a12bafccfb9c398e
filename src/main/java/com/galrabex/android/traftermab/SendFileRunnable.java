/*
 * Runs off the UI thread and raises the TransferState busy, transferInProgress and sending flags.
 * It sends the logon commands with one-second pauses and a user-action dialog. It then waits for
 * the controller's prompt unless bypassHandshake is set. Records are read from the file and
 * written to TrafTerm.connection, with progress shown as whole percentages, and abortRequested
 * stops the loop. After the end record, the controller's reply decides between the final commit
 * sequence with a power-cycle reconnect and one of several error dialogs.
 */
package com.galrabex.android.traftermab;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Uploads the file at TransferState.filePath to the controller as Intel HEX records after a fixed
 * logon command sequence.
 */
class SendFileRunnable implements Runnable{
	final TrafTerm term;

	SendFileRunnable(TrafTerm trafTerm) {
		term = trafTerm;
	}

	@Override
	public void run(){
		try {
			int count = 0;
			int percentDone;
			long bytesSent = 0;
			long fileLength;
			int lastPercentDone = -1;
			int firstRecord;
			int sum;
			// address and addressHigh hold the low and high parts of the record address written
			// into each line.
			int address = 0;
			int addressHigh = 0;
			byte[] target = new byte[16];
			File file;
			FileInputStream fis;
			StringBuilder output = new StringBuilder();
		try {
		TransferState.busy = true;
		TransferState.transferInProgress = true;
		TransferState.sending = true;
		term.emulatorView.appendText("\r" + "Sending " + term.getFileName(TransferState.filePath) +"\r\n", 0);
		term.emulatorView.appendText("Logging onto controller" +"\r\n", 0);
		TrafTerm.connection.sendText("/\r", 0);
		Thread.sleep(1000);
		TrafTerm.connection.sendText("PME=249\r", 0);
		// Each dialog sets the SerialProtocol title, message and icon fields first, then posts
		// term.pendingTask and calls showErrorDialog; the same pattern recurs below.
		SerialProtocol.dialogTitle = "User Action Required"; SerialProtocol.dialogMessage = "Please turn Lamps On/Off switch Off and press the level 3 access button"; SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_info; term.handler.post(term.pendingTask); SerialProtocol.showErrorDialog();
		term.emulatorView.appendText("Initiating Transfer" +"\r\n", 0);
		TrafTerm.connection.sendText("TKE=241\r", 0);
		Thread.sleep(1000);
		TrafTerm.connection.sendText("CNN=117\r", 0);
		Thread.sleep(1000);
		TrafTerm.connection.sendText("LRN=53\r", 0);
		Thread.sleep(1000);
		TrafTerm.connection.sendText("LOD=168\r", 0);
		Thread.sleep(1000);
		// With bypassHandshake set, the prompt check is skipped and the upload starts whatever the
		// controller sent.
		if(TransferState.bypassHandshake || SerialProtocol.expectPrompt("S", 200, "\r")){
			term.emulatorView.appendText("Press any key to abort.\r\n", 0);
				file = new File(TransferState.filePath);
				fis = new FileInputStream(file);
				fileLength = file.length();
				// Cleared right before the loop so an abort request left from an earlier transfer
				// does not stop this one at once.
				TransferState.abortRequested = false;
				firstRecord = 1;
				// Send the file as Intel HEX records: 8 bytes in the first record, 16 in the rest
				while (!TransferState.abortRequested){
					try {
					// The first read asks for 8 bytes and every later one for 16, so records start
					// at offsets 0, 8, 24, 40 and so on. A short final read yields a shorter
					// record.
					count = fis.read(target,0,(firstRecord>0)?8:16);firstRecord=0;
					} catch (IOException e) {
						term.emulatorView.appendText("\r\nError reading file\r\n", 0);
						e.printStackTrace();
						// the file was not sent whole: no end record
						TransferState.abortRequested = true;
						break;
					}
					// read returns -1 at end of file, which ends the loop. An empty file sends no
					// data records, and the percentage division below is never reached.
					if (count < 1) break;
					bytesSent = bytesSent + count;
					// Integer division: for a 1000-byte file, the first 8-byte record gives
					// 100*8/1000 = 0, and the next 16 bytes give 100*24/1000 = 2.
					percentDone = (int) ((100 * bytesSent) / fileLength);
					output.setLength(0);
					output.append(':');
					output.append(SerialProtocol.toHex(count));
					// The checksum starts from the length and both address parts, then adds each
					// data byte; the record type 00 adds nothing.
					sum = (count + addressHigh + address); sum = sum % 256;
					output.append(SerialProtocol.toHex(addressHigh));
					// The low part wraps into the high one: a record at 248 with 16 bytes takes
					// address to 264, which is stored as 8 with addressHigh raised by 1.
					output.append(SerialProtocol.toHex(address));address = address + count;if (address > 255) {address = address - 256; addressHigh = addressHigh + 1;}
					output.append("00");
					for(int i = 0; i < count; i++){sum = sum + target[i];while (sum > 255) sum = sum - 256;output.append(SerialProtocol.toHex(target[i]));}
					// The negated running sum is passed to toHex to form the record's checksum
					// field.
					output.append(SerialProtocol.toHex(-sum));
					output.append("\r\n");
					TrafTerm.connection.sendText(output.toString(), 0);
					// Progress is printed only when the integer percentage changes, and ends in a
					// carriage return so the next update starts at the line's beginning.
					if(percentDone != lastPercentDone){ lastPercentDone = percentDone; term.emulatorView.appendText("Done "+Integer.valueOf(percentDone).toString().trim()+" %\r", 0);}
					// A 50 ms pause after each record paces the output to the controller.
					Thread.sleep(50);
				}
				fis.close();
				// This branch is also reached after a read error, which sets abortRequested as
				// well, so that case also prints the user-abort message.
				if (TransferState.abortRequested){
					term.emulatorView.appendText("\r\nUser Aborted.\r\n", 0);
				} else {
					term.emulatorView.appendText("Done 100 %\r\n", 0);
					// The Intel HEX end-of-file record, sent only when the loop ended without an
					// abort.
					TrafTerm.connection.sendText(":00000001FF\r\n", 0);
					if(TransferState.bypassHandshake || SerialProtocol.expectPrompt("\r", 100, "")){
						output.setLength(0);
						// Part of SerialProtocol.response, starting after its first character, is
						// compared with 00000001; a match leads to the commit sequence, anything
						// else to the rejection dialog.
						output.append(SerialProtocol.response, 1, 8);
						if(output.toString().compareToIgnoreCase("00000001") == 0){
							Thread.sleep(1000);
							TrafTerm.connection.sendText("PME=249\r", 0);
							SerialProtocol.dialogTitle = "User Action Required"; SerialProtocol.dialogMessage = "File Accepted. Please press the level 3 access button."; SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_info; term.handler.post(term.pendingTask); SerialProtocol.showErrorDialog();
							TrafTerm.connection.sendText("USE=204\r", 0);
							// With bypassHandshake set, the confirmation check and power-cycle
							// reconnect are skipped entirely.
							if(! TransferState.bypassHandshake ){
								if(SerialProtocol.expectPrompt("USE:204", 20, "")){
									// powerCycling is true only between dropping the link and
									// reconnecting to TrafTerm.bluetoothDevice.
									TransferState.powerCycling = true;
									TrafTerm.connection.stop();
									TrafTerm.connection.disconnect();
									SerialProtocol.dialogTitle = "User Action Required"; SerialProtocol.dialogMessage = "All done, Please Power Off and On controller"; SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_info; term.handler.post(term.pendingTask); SerialProtocol.showErrorDialog();
									TrafTerm.connection.connect(TrafTerm.bluetoothDevice);
									TransferState.powerCycling = false;
								} else {
									SerialProtocol.dialogTitle = "ERROR"; SerialProtocol.dialogMessage = "Controller rejected final load request. Suspect level 3 button was not pressed."; SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_alert; term.handler.post(term.pendingTask); SerialProtocol.showErrorDialog();
								}
							}						
						} else {
							SerialProtocol.dialogTitle = "ERROR"; SerialProtocol.dialogMessage = "Controller Rejected Download. I suggest you do it again, if problem persists suspect binary file."; SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_alert; term.handler.post(term.pendingTask); SerialProtocol.showErrorDialog();
						}					
					} else {
						SerialProtocol.dialogTitle = "ERROR"; SerialProtocol.dialogMessage = "Controller aborted data load. I suggest you do it again."; SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_alert; term.handler.post(term.pendingTask); SerialProtocol.showErrorDialog();
					}
				}
		} else { SerialProtocol.dialogTitle = "File send aborted"; SerialProtocol.dialogMessage = "Can't wake up the controller, Please check for Lamps On/Off switched off."; SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_alert; term.handler.post(term.pendingTask); SerialProtocol.showErrorDialog();}
		// Flags are cleared here on normal completion and also in the exception handlers.
		TransferState.busy = false;
		TransferState.transferInProgress = false;
		TransferState.sending = false;
		}catch (InterruptedException | FileNotFoundException e){
			// Both exceptions share one handler; only a missing file prints a message before the
			// flags are cleared.
			if (e instanceof FileNotFoundException) term.emulatorView.appendText("\r\nFile not found\r\n", 0);
			TransferState.busy = false;
			TransferState.transferInProgress = false;
			TransferState.sending = false;
		}
		} catch (IOException e) {
			// fis.close() can throw into this outer handler after the inner one has been left.
			term.emulatorView.appendText("\r\nError reading file\r\n", 0);
			e.printStackTrace();
			TransferState.busy = false;
			TransferState.transferInProgress = false;
			TransferState.sending = false;
		}
	}
}
