package com.galrabex.android.traftermab;

import android.content.DialogInterface;

/**
 * Class CancelAbortListener
 *
 * Cancels the dialog and flags the pending serial operation to abort.
 *
 */
class CancelAbortListener implements DialogInterface.OnClickListener
{
    final TrafTerm term;
    CancelAbortListener(TrafTerm activity)
    {
        this.term = activity;
    }
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
        // Sets TransferState.abortRequested after closing the dialog. This listener never clears
        // the flag.
        TransferState.abortRequested = true;
    }
}
