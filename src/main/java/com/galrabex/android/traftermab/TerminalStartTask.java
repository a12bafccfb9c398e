/*
 * Runnable that shows the activity's message dialog each time it runs.
 */
package com.galrabex.android.traftermab;

class TerminalStartTask implements Runnable
{
    final TrafTerm term;
    TerminalStartTask (TrafTerm activity)
    {
        this.term = activity;
    }

    public void run()
    {
        term.showMessageDialog();
    }
}
