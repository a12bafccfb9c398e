/*
 * Click listener that ends the stored activity by calling finish on it when clicked.
 */
package com.galrabex.android.traftermab;

import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener
{
    final TrafTerm term;
    FinishActivityListener(TrafTerm activity)
    {
        this.term = activity;
    }
    public void onClick(DialogInterface dialog, int id)
    {
        term.finish();
    }
}
