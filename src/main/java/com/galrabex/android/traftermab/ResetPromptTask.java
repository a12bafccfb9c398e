package com.galrabex.android.traftermab;

class ResetPromptTask implements Runnable
{
    final TrafTerm term;
    ResetPromptTask (TrafTerm activity)
    {
        this.term = activity;
    }

    public void run()
    {

        // set busy flags
        TransferState.busy = true;
        TransferState.sending = true;
        TransferState.transferInProgress = true;

        // --------------------------
        // Requires watchdog removal.
        // --------------------------
        SerialProtocol.dialogTitle = "User Action Required";
        SerialProtocol.dialogMessage = "Please remove Watchdog Link (PL6) if accessible.";
        SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_info;
        term.handler.post(term.pendingTask);
        SerialProtocol.showErrorDialog();
        term.emulatorView.appendText("\r\n" + "\r\n" + "Press the RESET BUTTON" + "\r\n" + "on the Gemini Unit." + "\r\n" + "Located by Handset Port" + "\r\n", 0);

        // wait for the RedBoot> prompt, sending Ctrl-C
        if (SerialProtocol.expectPrompt(">", 300, "\u0003") != true)
        {

            SerialProtocol.dialogTitle = "RedBoot Prompt Fail";
            SerialProtocol.dialogMessage = "Can't obtain RedBoot> Prompt. Retry ?";
            SerialProtocol.dialogIcon = android.R.drawable.ic_dialog_alert;
            term.handler.post(term.pendingTask);
            SerialProtocol.showErrorDialog();
        }
        else
        {
            TransferState.busy = false;
            // send carriage returns to the prompt
            TrafTerm.connection.sendText("\r\r", 0);
        }

        TransferState.busy = false;
        TransferState.sending = false;
        TransferState.transferInProgress = false;
    }
}
