/*
 * Streams a text script from TransferState.filePath to the serial connection one line at a time,
 * echoing progress on the terminal view. Each line first loses its leading wide characters. It is
 * then skipped if blank or starting with ';', shown locally if it starts with a space and a
 * backquote, turned into a clock sync for three fixed backquote keywords, or otherwise sent with a
 * one second pause. The loop checks TransferState.abortRequested between lines, so a request stops
 * the send after the current line. The sending and transferInProgress flags are raised for the run
 * and lowered before it returns normally or after any caught exception.
 */
package com.galrabex.android.traftermab;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

class ScriptSendTask implements Runnable
{
    final TrafTerm term;
    ScriptSendTask (TrafTerm activity)
    {
        this.term = activity;
    }

    public void run()
    {
        FileInputStream sendStream;
        BufferedReader bufferedReader;

        try
        {
            // Only sending and transferInProgress are raised here; TransferState.busy is left as
            // it is by this task.
            TransferState.sending = true;
            TransferState.transferInProgress = true;

            // Reused for every sent line; it is emptied before the converted characters are
            // appended.
            StringBuilder lineBuilder;
            lineBuilder = new StringBuilder();

            // ------------------------------------------------------
            // report the file being sent
            // ------------------------------------------------------
            term.emulatorView.appendText ("\r" + "Sending " + term.getFileName(TransferState.filePath) + "\r\n", 0);
            term.emulatorView.appendText ("Press any key to abort." + "\r\n", 0);

            // ----------------------
            // obtain the file to send
            // ----------------------
            File sendFile = new File(TransferState.filePath);
            // A missing file throws FileNotFoundException here, before any line is read, and goes
            // to the handler that prints File not found.
            sendStream = new FileInputStream(sendFile);
            bufferedReader = new BufferedReader (new InputStreamReader (sendStream));

            // The flag is cleared just before the loop, since a value still true from an earlier
            // run would otherwise end this loop before its first line.
            TransferState.abortRequested = false;
            while (TransferState.abortRequested == false)
            {
                try
                {
                    String dataLine = bufferedReader.readLine ();
                    if (dataLine != null)
                    {
                        // -----------------------------
                        // remove file BOM UTF/ANSI file
                        // signatures if detected as prefix
                        // -----------------------------
                        boolean rewriting = true;
                        // Drops leading characters above 255, such as a decoded byte order mark
                        // U+FEFF, until the first character is 255 or below or is the replacement
                        // character 65533, or the line is empty. The character 65533 is kept
                        // because the loop below turns it into a carriage return.
                        while ((rewriting == true) && (dataLine.length() > 0))
                        {
                            // check if first char >255 and not the replacement char
                            if ((dataLine.charAt (0) > 255) && (dataLine.charAt (0) != 65533))
                            {
                                dataLine = dataLine.substring (1);
                            }
                            else
                            {
                                rewriting = false;
                            }
                        }

                        // A zero-length line, from the file or left after stripping, sends nothing
                        // and takes no pause; a line of spaces still has length and is sent.
                        if (dataLine.length () > 0)
                        {
                            // non-blank line check for command or ; comment and send
                            if (dataLine.charAt (0) != ';')
                            {
                                // Set once the line has been handled as a local directive, so it
                                // is not also sent to the port.
                                boolean sentSomething = false;
                                // These lines stay local: " `Hello" prints Hello on the terminal,
                                // and " `" on its own waits one second.
                                if ((dataLine.length() > 1) && (dataLine.startsWith(" `")))
                                {
                                    if (dataLine.length() > 2)
                                    {
                                        term.emulatorView.appendText (dataLine.substring (2) + "\r\n", 0);
                                        sentSomething = true;
                                    } else {
                                        Thread.sleep(1000);
                                        sentSomething = true;
                                    }
                                }

                                if (sentSomething == false)
                                {
                                    // Each keyword must match the whole line exactly, case
                                    // included, since the line is not trimmed; it calls
                                    // runClockSync with 1, 2 or 3 and sends nothing itself.
                                    if (dataLine.compareTo("`SIEMENS STM") == 0) {
                                        term.runClockSync(1);
                                        sentSomething = true;
                                    }
                                    else if (dataLine.compareTo("`MICROSENSE STM") == 0) {
                                        term.runClockSync(2);
                                        sentSomething = true;
                                    } else if (dataLine.compareTo("`PEEK STM") == 0) {
                                        term.runClockSync(3);
                                        sentSomething = true;
                                    }
                                }

                                if (sentSomething == false)
                                {
                                    char[] validChars = dataLine.toCharArray ();
                                    for (int i = 0; i < validChars.length; i++)
                                    {
                                        // Character codes 182 and 65533 both become a carriage
                                        // return, so 'a', 182, 'b' is sent as a, CR, b. Nothing
                                        // else is appended to the line, so a line ends in a
                                        // carriage return only through these characters.
                                        if ((validChars[i] == 182) || (validChars[i] == 65533))
                                        {
                                            validChars[i] = '\r';
                                        }
                                    }

                                    // send the line
                                    lineBuilder.setLength (0);
                                    lineBuilder.append (validChars);
                                    TrafTerm.connection.sendText (lineBuilder.toString (), 0);
                                    // pause for action and prompt
                                    Thread.sleep (1000);
                                }
                            }
                        }
                    }
                    else
                    {
                        // End of file leaves the loop with abortRequested still false, which
                        // selects the finished message below.
                        break;
                    }
                }
                catch (IOException e)
                {
                    term.emulatorView.appendText ("\r\nError reading file\r\n", 0);
                    e.printStackTrace ();
                    // A read error ends the loop as an abort does. The file is still closed.
                    TransferState.abortRequested = true;
                    break;
                }
            }

            // close the file
            bufferedReader.close ();
            // Reached after end of file, an abort or a read error; either close can itself throw
            // IOException, which goes to the last handler.
            sendStream.close ();

            // was the full file send?
            if (TransferState.abortRequested == true)
            {
                // abortRequested is set both by an abort request and by the read error handler
                // above, so either case prints User Aborted.
                term.emulatorView.appendText ("\r\nUser Aborted." + "\r\n", 0);
            }
            else
            {
                term.emulatorView.appendText ("Finished Send Script File\r\n", 0);
            }

            TransferState.sending = false;
            TransferState.transferInProgress = false;
            return;
        }
        catch (InterruptedException e)
        {
            // An interrupted pause ends the send with no message; only the two flags are cleared.
            TransferState.sending = false;
            TransferState.transferInProgress = false;
        }
        catch (FileNotFoundException e)
        {
            term.emulatorView.appendText ("\r\nFile not found\r\n", 0);
            TransferState.sending = false;
            TransferState.transferInProgress = false;
        }
        catch (IOException e)
        {
            term.emulatorView.appendText ("\r\nError reading file\r\n", 0);
            e.printStackTrace ();
            TransferState.sending = false;
            TransferState.transferInProgress = false;
        }
    }
}
