package com.galrabex.android.traftermab;

import android.content.DialogInterface;

/**
 * Class DialogCancelListener
 *
 * Relays an OnClick event out as a cancel for the associated dialog
 *
 */
class DialogCancelListener implements DialogInterface.OnClickListener
{
    final TrafTerm term;
    DialogCancelListener(TrafTerm activity)
    {
        this.term = activity;
    }
    /**
     * Only cancels the dialog. The activity reference is not used.
     */
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
    }
}
