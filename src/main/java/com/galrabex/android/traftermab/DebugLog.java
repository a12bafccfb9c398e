package com.galrabex.android.traftermab;

import android.util.Log;

/** The debug log of terminal text: each line goes to the system log. */
class DebugLog {
    private static final StringBuilder line = new StringBuilder();

    static synchronized void write(char c) {
        if (c == '\n') {
            Log.d("TrafTerm", line.toString());
            line.setLength(0);
        } else if (c != '\r') {
            line.append(c);
        }
    }
}
