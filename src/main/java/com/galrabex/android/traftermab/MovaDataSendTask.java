package com.galrabex.android.traftermab;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Replays a MOVA data file to the unit. The format (PT or MDS) is chosen from the file extension.
 */
class MovaDataSendTask implements Runnable
{
    final TrafTerm term;
    MovaDataSendTask (TrafTerm activity)
    {
        this.term = activity;
    }

    /**
     * Sends one line every 120 ms and shows the percentage done. In MDS files, runs of zero lines
     * in the data section are sent as one "*count" line.
     */
    public void run()
    {

        try {      // -------------------------------
            // set state busy and sending flag
            // -------------------------------
            TransferState.busy = true;
            TransferState.sending = true;
            TransferState.transferInProgress = true;

            // ------------------------------------------------------
            // report the file being sent
            // ------------------------------------------------------
            term.emulatorView.appendText ("\r" + "Sending " + term.getFileName(TransferState.filePath) + "\r\n", 0);

            // ------------------------------
            // if the file has .PT or .TXT
            // extension then assume PT format,
            // otherwise MDS format.
            // ------------------------------
            int replayVersion = 5;
            // The extension is taken from the last dot in the path and compared
            // case-insensitively. "x.pt" and "x.TXT" give PT. No dot, or any other extension,
            // gives MDS.
            int fileExtensionDot = TransferState.filePath.lastIndexOf (".");
            if (fileExtensionDot == -1)
            {
                replayVersion = 5;
            } else
            {
                String fileExtension = TransferState.filePath.substring (fileExtensionDot);
                if ((fileExtension.compareToIgnoreCase (".PT") == 0) || (fileExtension.compareToIgnoreCase (".TXT") == 0))
                {
                    replayVersion = 4;
                } else
                {
                    replayVersion = 5;
                }
            }

            // ---------------------------
            // notify user of format found
            // ---------------------------
            term.emulatorView.appendText ("Data Set Version = ", 0);
            if (replayVersion == 4)
            {
                term.emulatorView.appendText ("PT", 0);
            } else
            {
                term.emulatorView.appendText ("MDS", 0);
            }
            term.emulatorView.appendText ("\r\n", 0);

            // --------------------------------------------------------------
            // send the data line by line and report the percentage done.
            // Pressing a key will stop the send.
            // --------------------------------------------------------------
            term.emulatorView.appendText ("Initiating Transfer\r\nPress any key to Abort\r\n", 0);

            // ----------------------
            // obtain the file to send
            // ----------------------
            TransferState.abortRequested = false;
            int lineCounter = 0;
            // 255 can never be a real percentage, so the first line always prints the progress.
            int lastPercent = 255;
            int percentDone = 0;
            int emptyVectorCount = 0;
            // The line count is the divisor for the percentage. An empty file never reaches the
            // division because readLine returns null first.
            int totalLines = term.countFileLines(TransferState.filePath);

            // Open the file resource for reading
            File sendFile = new File(TransferState.filePath);
            FileInputStream sendStream = new FileInputStream(sendFile);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(sendStream));

            String dataLine;
            while (TransferState.abortRequested == false)
            {
                try
                {
                    boolean skipLine = false;
                    dataLine = bufferedReader.readLine();
                    if (dataLine != null)
                    {
                        // -----------------------------
                        // remove BOM UTF/ANSI file
                        // signatures if detected
                        // -----------------------------
                        boolean rewriting = true;
                        // Unlike the script sender, every leading character above 255 is stripped
                        // here, including U+FFFD.
                        while ((rewriting == true) && (dataLine.length() > 0))
                        {
                            // check if first char >255
                            if (dataLine.charAt (0) > 255)
                            {
                                dataLine = dataLine.substring (1);
                            } else
                            {
                                rewriting = false;
                            }
                        }

                        lineCounter++;

                        percentDone = (100 * lineCounter / totalLines);

                        if (replayVersion >= 5) {
                            // MDS format: runs of zero lines inside the data section
                            // are sent as a single "*count" line.

                            dataLine = dataLine.trim();

                            if (lineCounter >= 6 && lineCounter <= (totalLines - 4)) {
                                int newEmptyVectorCount;
                                try {
                                    newEmptyVectorCount = Integer.parseInt(dataLine);
                                } catch (NumberFormatException e) {
                                    // not a count: the line is sent as it is
                                    newEmptyVectorCount = -1;
                                }
                                if (newEmptyVectorCount == 0)
                                {
                                    emptyVectorCount++;
                                    skipLine = true;
                                }
                            }

                            // A run ends at the next line that is sent. For example, three zero
                            // lines followed by "7" send "*3\n" and then "7". A run still pending
                            // at the end of the data range goes out with the first trailer line.
                            if ((emptyVectorCount > 0) && (skipLine == false))
                            {
                                // dump the remaining empty vectors cached in empty vector counter
                                TrafTerm.connection.sendText("*" + Integer.valueOf(emptyVectorCount).toString().trim() + "\n", 0);
                                emptyVectorCount = 0;
                            }
                        }

                        // whack it out the port
                        if (skipLine == false)
                        {
                            // otherwise send the replayable line
                            TrafTerm.connection.sendText(dataLine, 0);

                            // terminate line depending on device model and data version
                            if ((TransferState.controllerName.compareToIgnoreCase ("Siemens Gemini 9600") == 0) ||
                                    (TransferState.controllerName.compareToIgnoreCase ("Siemens Gemini 57600") == 0))
                            {
                                if (replayVersion >= 5) {
                                    // MDS data terminated by LF only
                                    TrafTerm.connection.sendText("\n", 0);
                                } else {
                                    // PT data: LF up to line 1250, CR after that
                                    if (lineCounter <= 1250)
                                    {
                                        TrafTerm.connection.sendText("\n", 0);
                                    } else {
                                        TrafTerm.connection.sendText("\r", 0);
                                    }
                                }
                            } else {
                                if (replayVersion < 5) {
                                    TrafTerm.connection.sendText("\r\n", 0);
                                } else {
                                    // data terminated by LF only required.
                                    TrafTerm.connection.sendText("\n", 0);
                                }
                            }
                        }


                        // report the percentage complete when it changes
                        if (percentDone != lastPercent)
                        {
                            // The carriage return keeps the progress on one screen row.
                            term.emulatorView.appendText ("Done " + Integer.valueOf (percentDone).toString ().trim () + " %" + "\r", 0);
                            lastPercent = percentDone;
                        }

                        // wait 120 ms after each line sent
                        if (skipLine == false) {
                            // Skipped zero lines add no delay, so long zero runs cost no time.
                            Thread.sleep(120);
                        }
                    }
                    else
                    {
                        // eof. abort
                        break;
                    }
                }
                catch (IOException e)
                {
                    term.emulatorView.appendText ("\r\nError reading file\r\n", 0);
                    e.printStackTrace();
                    // the send stopped short of the end of the file
                    TransferState.abortRequested = true;
                    break;
                }
            }

            // close the file
            bufferedReader.close ();
            sendStream.close ();

            // was the full file send?
            if (TransferState.abortRequested == true)
            {
                term.emulatorView.appendText ("\r\nUser Aborted." + "\r\n", 0);
            }

            // Otherwise report that the end of the file was reached
            else
            {
                // The final line count may not give exactly 100 above, so 100% is printed at the
                // end.
                term.emulatorView.appendText ("Done 100 %" + "\r\n", 0);
                term.emulatorView.appendText ("Finished Send Mova Data\r\n", 0);
            }
            TransferState.busy = false;
            TransferState.sending = false;
            TransferState.transferInProgress = false;
            return;
        }
        catch (InterruptedException | FileNotFoundException e)
        {
            // countFileLines has already reported a missing file
            TransferState.busy = false;
            TransferState.sending = false;
            TransferState.transferInProgress = false;
        }
        catch (IOException e)
        {
            term.emulatorView.appendText ("\r\nError reading file\r\n", 0);
            e.printStackTrace ();
            TransferState.busy = false;
            TransferState.sending = false;
            TransferState.transferInProgress = false;
        }
    }
}
