package com.galrabex.android.traftermab;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class XModemSender
 *
 * Sends a firmware file to a Gemini unit from the RedBoot> prompt
 * using the XModem protocol. The file is loaded in blocks of one
 * megabyte, each of which is written to flash before the next one
 * is requested.
 *
 */
class XModemSender implements Runnable
{
	/**
	 * Holds the activity so the sender can write status lines to its emulator view and post its
	 * error dialogs.
	 */
	final TrafTerm term;

	XModemSender(TrafTerm activity)
	{
		this.term = activity;
	}

	/**
	 * Runs one full firmware load. The file is split into 1 MB pieces. Each piece is sent in its
	 * own XModem session to RAM at 0x14000 and then written to flash with "fis write". A failure
	 * in any piece stops the whole load. A zero-byte file skips all of this, and only the state
	 * flags are set and cleared.
	 */
	public void run()
	{
		// 1029 bytes = 3 header bytes + 1024 data bytes + 2 CRC bytes. crcSendBuf is 132 bytes = 3
		// header bytes + 128 data bytes + 1 checksum byte.
		byte xmodemBlock[] = new byte[1029];
		byte crcSendBuf[] = new byte[132];
		// Two CAN bytes are sent to cancel the receiver's session.
		byte canBuf[] = new byte[2];
		File sendFile;
		FileInputStream sendStream;
		int rxData;
		int startResponse;

		long fileSize = 0;
		int actualBytesRead = 0;
		long totalBytesRead = 0;
		int nextBlockSize = 0;

		int percentDone = 0;
		int currentSpinnerPosition = 0;
		// Starts out different from the current position so the first pass draws the status line.
		int lastSpinnerPosition = currentSpinnerPosition + 1;
		int blocksSinceSpin = 0;

		int i;
		long errorsInSession = 0;
		long totalCRCInSession = 0;

		int received = 0;
		long totalBytesInXModemSession = 0;
		boolean nextBlockRequired = true;

		int numberOfMegaByteBlocks = 0;
		int currentMegaByteBlock = 0;
		boolean transferFailed = false;


		try {

			// end of transmission block
			byte eotBuf[] = new byte[1];

			// ------------------------------------------------------
			// mark the transfer as running and report the file name
			// ------------------------------------------------------
			TransferState.busy = true;
			TransferState.sending = true;
			TransferState.transferInProgress = true;
			term.emulatorView.appendText("\r" + "Sending " + term.getFileName(TransferState.filePath) + "\r\n", 0);
			term.emulatorView.appendText("Press any key to abort." + "\r\n", 0);

			// ----------------------
			// obtain the file to send
			// ----------------------
			sendFile = new File(TransferState.filePath);
			sendStream = new FileInputStream(sendFile);// read as raw bytes
			fileSize = sendFile.length();

			if (fileSize == 0) {
				// no point loading a 0 byte file!
				sendStream.close();
			} else {
				// ------------------------------------------------------------------
				// calculate how many megabyte blocks to load.
				// 0x00100000 (1048576) is size of each block
				// ------------------------------------------------------------------
				numberOfMegaByteBlocks = (int) (fileSize / 0x00100000);
				// Rounds up so a partly filled last megabyte still gets a session. For example,
				// 2,500,000 bytes gives 2 full blocks (2,097,152 bytes), which is less than the
				// file size, so 3 blocks are sent.
				if (((long) 1048576 * (numberOfMegaByteBlocks)) < fileSize) {
					numberOfMegaByteBlocks++;
				}

				currentMegaByteBlock = 0;
				TransferState.abortRequested = false;

				// ------------------------------------------
				// each megabyte block is sent in its own
				// XModem session and written to flash
				// ------------------------------------------
				while ((currentMegaByteBlock < numberOfMegaByteBlocks) && (transferFailed == false)) {
					currentMegaByteBlock++;

					// notify user of xmodem transfer request
					term.emulatorView.appendText(Integer.valueOf(currentMegaByteBlock).toString().trim()
							+ "/" + Integer.valueOf(numberOfMegaByteBlocks).toString().trim()
							+ " Requesting XModem transfer\r\n", 0);

					// ----------------------------------------------
					// issue load -r command to request xmodem
					// ----------------------------------------------
					TrafTerm.connection.sendText("load -r -m xmodem -b 0x14000 app", 0);
					// Waits for the command echo ending in "app" before the carriage return is
					// sent.
					SerialProtocol.expectPrompt("app", 10, "");

					// send the command
					TrafTerm.connection.sendText("\r", 0);

					// Set up for start of loading an xmodem block
					int dataBlockCount = 0x01;
					// set once the last, partly filled block of the session has been read
					int paddedZeroBytesRequired = 0;
					int xModemBlockSize = 0;
					// default to NAK mode xmodem
					boolean xmodemCRCSupported = false;

					// transfer initiation
					rxData = 0;
					// These are reset for every megabyte session.
					startResponse = 0;
					received = 0;
					totalBytesInXModemSession = 0;
					percentDone = 0;
					blocksSinceSpin = 0;
					currentSpinnerPosition = 0;
					lastSpinnerPosition = currentSpinnerPosition + 1;

					// up to 12 reads wait for the start byte
					while ((received++ < 12) && (startResponse != 0x15) && (startResponse != 'C')) {
						startResponse = SerialProtocol.readByte(100, "");
					}
					// the block retries count from 0 once the start has come
					received = 0;

					errorsInSession = 0;
					totalCRCInSession = 0;
					nextBlockRequired = true;

					if (startResponse == 'C') {
						// if the redboot client is xmodem crc capable! sent by 'C'
						xmodemCRCSupported = true;
						term.emulatorView.appendText("    XModem 1K Upload (CRC)\r\n", 0);
						xModemBlockSize = 1024;
					}

					if (startResponse == 0x15) {
						// if the redboot client is xmodem without crc! sent by 'NAK'
						xmodemCRCSupported = false;
						term.emulatorView.appendText("    XModem Upload (NAK)\r\n", 0);
						xModemBlockSize = 128;
					}

					// nextBlockSize is only shortened near the end of a megabyte, so it must start
					// each session at the full block size.
					nextBlockSize = xModemBlockSize;

					while (true) {
						if ((startResponse != 0x15) && (startResponse != 'C')) {
							// no start received, go straight to the timeout report
							received = 12;
						}

						// ---------------------------------------------------------------
						// assuming we were given an xmodem start from the client , enter
						// the transfer and block send routine.
						// ---------------------------------------------------------------
						while ((received < 12) && (paddedZeroBytesRequired == 0) && (rxData != 0x18)) {

							// a resent block was counted when it was first read
							if (nextBlockRequired == true) {
								totalBytesRead = totalBytesRead + actualBytesRead;
							}
							// fileSize is never zero here because the zero-length case is skipped
							// above.
							percentDone = (int) (100L * totalBytesRead / fileSize);

							// The status line is redrawn only when the spinner moves, or when
							// lastSpinnerPosition is decremented to force a redraw after a retry.
							if (currentSpinnerPosition != lastSpinnerPosition) {
								term.emulatorView.appendText("\r ", 0);
								switch (currentSpinnerPosition) {
									case 0:
										term.emulatorView.appendText("|", 0);
										break;
									case 1:
										term.emulatorView.appendText("/", 0);
										break;
									case 2:
										term.emulatorView.appendText("-", 0);
										break;
									case 3:
										term.emulatorView.appendText("\\", 0);
										break;
								}
								term.emulatorView.appendText("  " + "Done "
										+ Integer.valueOf(percentDone).toString().trim() + "%"
										+ "  Retries " + (Long.valueOf(errorsInSession).toString().trim()
										+ "  CRC " + (Long.valueOf(totalCRCInSession).toString().trim()) + "\r"), 0);

								lastSpinnerPosition = currentSpinnerPosition;
							}

							// flag indicates if need to advance file stream from
							// last read or not...
							if (nextBlockRequired == true) {
								// --------------------------------------------------
								// limit the read so the session ends at the
								// megabyte boundary
								// --------------------------------------------------
								long nextTotalBytesInXModemSession = xModemBlockSize + totalBytesInXModemSession;
								// The read is cut off at the end of the current megabyte. For
								// block 1 with 1024-byte blocks, after 1024 blocks totalBytesRead
								// is 1,048,576, bytesRemaining is 0, and nothing more is read. The
								// session then ends with EOT.
								if (nextTotalBytesInXModemSession > 1048576) {
									int bytesRemaining = (int) ((currentMegaByteBlock * 1048576L) - totalBytesRead);
									nextBlockSize = bytesRemaining;
								}

								// read the desired block and check for eof
								if (nextBlockSize > 0) {
									// Data goes after the 3 header bytes at offsets 0 to 2.
									actualBytesRead = sendStream.read(xmodemBlock, 3, nextBlockSize);
								} else {
									actualBytesRead = 0;
								}
								// read returns -1 at end of file. It is treated as a zero-length
								// block so the session ends.
								if (actualBytesRead < 0) {
									// end of file reached exactly at a block boundary
									actualBytesRead = 0;
								}

								totalBytesInXModemSession = totalBytesInXModemSession + actualBytesRead;
							}

							// A short or empty read marks the last block of this session. The flag
							// makes the loop exit once this block has been acknowledged. The
							// unused tail is filled with 0x1A.
							if (actualBytesRead != xModemBlockSize) {
								paddedZeroBytesRequired = 1;

								// if the file isn't a multiple of the block size then pad
								int j = actualBytesRead + 3;
								for (i = j; i < xModemBlockSize + 3; i++) {
									xmodemBlock[i] = 0x1a;
								}
							}

							// A zero-length last block sends no data and goes straight to the EOT
							// step.
							if (actualBytesRead != 0) {
								// ---------------------------------------------
								// need to create the protocol header bytes for
								// the current byte block.
								// ---------------------------------------------
								xmodemBlock[0] = (byte) ((xModemBlockSize == 1024) ? 0x02 : 0x01); // STX for 1K, SOH for 128
								// The block number and its ones' complement wrap at 256. For
								// example, block 256 is sent as 0x00 / 0xFF.
								xmodemBlock[1] = (byte) dataBlockCount;
								xmodemBlock[2] = (byte) ~dataBlockCount;
								// --------------------------------------
								// check the supported mode and calculate
								// either checksum or crc for block
								// --------------------------------------
								if (xmodemCRCSupported == false) {
									// --------------------------------
									// in non-crc mode send the xmodem
									// block with checksum byte
									// --------------------------------
									crcSendBuf[0] = xmodemBlock[0];
									crcSendBuf[1] = xmodemBlock[1];
									crcSendBuf[2] = xmodemBlock[2];
									// copy the data payload for checksum
									// calculation
									int checksum = 0;
									// Only the low 8 bits are sent, which is the byte sum modulo
									// 256.
									for (i = 3; i < xModemBlockSize + 3; i++) {
										crcSendBuf[i] = xmodemBlock[i];
										checksum = checksum + xmodemBlock[i];
										if (checksum > 255) {
											checksum = checksum - 256;
										}
									}
									// need to add final checksum to end of xmodem
									// block
									crcSendBuf[128 + 3] = (byte) (checksum & 0xff);

									// The 132-byte buffer is header + 128 data bytes + checksum.
									TrafTerm.connection.writeBytes(crcSendBuf);
								} else {
									// ----------------------------------------------
									// calculate the crc and stick in next 2 bytes..
									// ----------------------------------------------
									int crcValue = SerialProtocol.crc16(xmodemBlock);
									// The CRC goes after the data, high byte first.
									xmodemBlock[xModemBlockSize + 3] = (byte) ((crcValue >> 8) & 0xFF);
									xmodemBlock[xModemBlockSize + 4] = (byte) (crcValue & 0xFF);

									// --------------------------------------------
									// block already prepared in the xmodem struct
									// just send with embedded crc
									// --------------------------------------------
									TrafTerm.connection.writeBytes(xmodemBlock);
								}

								// Abort is checked after the block is sent and before the reply is
								// awaited, so no reply is read for a cancelled block.
								if (TransferState.abortRequested == true) {
									break;
								}

								// --------------------------------------------------------
								// wait up to 1 second for the reply to the block
								// --------------------------------------------------------
								rxData = SerialProtocol.readByte(1000, "");

								switch (rxData) {
									// ACK moves on to the next block and clears the retry count.
									case 0x06:
										dataBlockCount++;

										// the spinner moves on every fourth block
										blocksSinceSpin++;
										if (blocksSinceSpin > 3) {
											blocksSinceSpin = 0;
											currentSpinnerPosition++;
											if (currentSpinnerPosition > 3) {
												currentSpinnerPosition = 0;
											}
										}
										received = 0;
										nextBlockRequired = true;
										break;

									case 0x15:
										// NAK resends the same buffer without reading the file
										// again. Each NAK counts toward the limit of 12. The
										// last-block flag is cleared so the loop runs again to
										// resend it.
										nextBlockRequired = false;
										errorsInSession++;
										lastSpinnerPosition--;
										paddedZeroBytesRequired = 0;
										received++;
										break;

									default:
										// Any other reply also resends the block but does not
										// count toward the 12 retries. A CAN (0x18) still ends the
										// loop through the loop condition.
										nextBlockRequired = false;
										totalCRCInSession++;
										lastSpinnerPosition--;
										paddedZeroBytesRequired = 0;
										break;
								}
							} else {
								// -------------------------------
								// processing the end of the file
								// -------------------------------
								break;
							}
						} // end transfer loop

						// --------------------------------------------------------------
						// Check the last block didn't already get a cancel or nak error.
						// --------------------------------------------------------------
						if (TransferState.abortRequested == true) {
							// The user abort is reported and two CANs are sent so the unit leaves
							// receive mode.
							term.emulatorView.appendText("\r\n" + "User Aborted" + "\r\n", 0);
							canBuf[0] = 0x18;
							canBuf[1] = 0x18;
							TrafTerm.connection.writeBytes(canBuf);
							transferFailed = true;
							break;
						} else if (rxData == 0x18) {
							// The unit cancelled the session itself, so no CAN is sent back.
							term.emulatorView.appendText("\r\n" + "CAN Aborted by RMS Unit" + "\r\n", 0);
							transferFailed = true;
							break;
						} else if (rxData == 0x15) {
							// The loop only ends with a NAK after 12 NAKs in a row.
							term.emulatorView.appendText("\r\n" + "Repeated NAK Failure" + "\r\n", 0);
							canBuf[0] = 0x18;
							canBuf[1] = 0x18;
							TrafTerm.connection.writeBytes(canBuf);
							transferFailed = true;
							break;
						} else if ((startResponse != 0x15) && (startResponse != 'C')) {
							canBuf[0] = 0x18;
							canBuf[1] = 0x18;
							TrafTerm.connection.writeBytes(canBuf);
							term.emulatorView.appendText("    " + "Timeout waiting for Start" + "\r\n", 0);
							transferFailed = true;
							break;
						} else if (paddedZeroBytesRequired == 1) {
							// ---------------------------------------------
							// last block sent, finish the session with EOT
							// ---------------------------------------------
							if (currentMegaByteBlock == numberOfMegaByteBlocks) {
								// 100% is shown only after the last megabyte. Earlier sessions
								// show their real percentage.
								percentDone = 100;
							}

							term.emulatorView.appendText("\r    "
									+ "Done " + (Integer.valueOf(percentDone).toString().trim() + "%")
									+ "  Retries " + Long.valueOf(errorsInSession).toString().trim()
									+ "  CRC " + Long.valueOf(totalCRCInSession).toString().trim()
									+ "\r", 0
							);
							lastSpinnerPosition--;
							// EOT ends the session. One reply byte is read and not checked.
							eotBuf[0] = 0x04;
							TrafTerm.connection.writeBytes(eotBuf);
							SerialProtocol.readByte(1000, "");
							break;
						}
					}

					if (transferFailed == true) {
						break;
					}

					// -----------------------------------
					// write the received block to flash
					// -----------------------------------
					if (SerialProtocol.expectPrompt(">", 200, "") != true) {
						SerialProtocol.dialogTitle = "RedBoot Prompt Fail";
						SerialProtocol.dialogMessage = "Can't obtain RedBoot> Prompt. Retry ?";
						SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_alert;
						term.handler.post(term.pendingTask);
						SerialProtocol.showErrorDialog();
						transferFailed = true;
						break;
					}
					if (TransferState.abortRequested == true) {
						term.emulatorView.appendText("\r\n" + "User Aborted" + "\r\n", 0);
						transferFailed = true;
						break;
					}

					term.emulatorView.appendText("\r\n" + "    Writing Firmware to flash" + "\r\n", 0);
					// Each megabyte goes to its own flash offset. Block 1 goes to 0x40020000 and
					// block 2 to 0x40120000. The length is this session's byte count, so a full
					// megabyte gives "-l 0x100000".
					long blockOffset = 0x40020000L + ((currentMegaByteBlock - 1) * (long) 0x00100000);
					String blockOffsetHexText = String.format("%x", blockOffset);
					String sessionSizeHexText = String.format("%x", totalBytesInXModemSession);

					// Copies from the load address 0x14000 used by the load command above. RedBoot
					// then asks a y/n overwrite question.
					TrafTerm.connection.sendText("fis write -f 0x" + blockOffsetHexText + " -b 0x14000 -l 0x" + sessionSizeHexText + "\r", 0);
					// -----------------------
					// wait for yes/no overwrite
					// -----------------------
					if (SerialProtocol.expectPrompt("(y/n)?", 100, "") != true) {
						SerialProtocol.dialogTitle = "RedBoot Prompt Fail";
						SerialProtocol.dialogMessage = "Can't obtain Firmware Load Question. Retry ?";
						SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_alert;
						term.handler.post(term.pendingTask);
						SerialProtocol.showErrorDialog();
						transferFailed = true;
						break;
					}
					if (TransferState.abortRequested == true) {
						term.emulatorView.appendText("\r\n" + "User Aborted" + "\r\n", 0);
						transferFailed = true;
						break;
					}

					// confirm the flash write
					TrafTerm.connection.sendText("y\r", 0);
					if (SerialProtocol.expectPrompt(">", 300, "") != true) {
						SerialProtocol.dialogTitle = "RedBoot Prompt Fail";
						SerialProtocol.dialogMessage = "Can't obtain RedBoot> Prompt. Retry ?";
						SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_alert;
						term.handler.post(term.pendingTask);
						SerialProtocol.showErrorDialog();
						transferFailed = true;
						break;
					}
					if (TransferState.abortRequested == true) {
						term.emulatorView.appendText("\r\n" + "User Aborted" + "\r\n", 0);
						transferFailed = true;
						break;
					}
				}

				// close the file
				sendStream.close();

				// was the full file send?
				if (transferFailed == false) {
					term.emulatorView.appendText("XModem Transfer Complete" + "\r\n", 0);

					// ---------------------------------------------------------
					// reset the unit to leave RedBoot
					// ---------------------------------------------------------
					term.emulatorView.appendText("Sending Reset" + "\r\n", 0);

					// ----------------------------------------------
					// issue reset
					// ----------------------------------------------
					TrafTerm.connection.sendText("reset\r", 0);
					// Waits only for the echo of "reset". The unit then restarts and leaves
					// RedBoot.
					SerialProtocol.expectPrompt("reset", 10, "");

					term.emulatorView.appendText("Firmware Load Complete." + "\r\n", 0);
					term.emulatorView.appendText("Don't forget WATCHDOG LINK (PL6)" + "\r\n", 0);
				}
			}

			// The busy flags are also cleared after a failed load or a zero-byte file.
			TransferState.busy = false;
			TransferState.sending = false;
			TransferState.transferInProgress = false;

		} catch (FileNotFoundException e) {
			term.emulatorView.appendText("\r\nFile not found\r\n", 0);
			TransferState.busy = false;
			TransferState.sending = false;
			TransferState.transferInProgress = false;
		} catch (IOException e) {
			term.emulatorView.appendText("\r\nError reading file\r\n", 0);
			e.printStackTrace();
			TransferState.busy = false;
			TransferState.sending = false;
			TransferState.transferInProgress = false;
		}
	}
}
