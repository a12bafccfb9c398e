/*
 * Click listener that closes the clicked dialog by cancelling it; the activity is only stored.
 */
package com.galrabex.android.traftermab;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener
{
    final TrafTerm term;
    DismissDialogListener(TrafTerm activity)
    {
        this.term = activity;
    }
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
    }
}
