package com.galrabex.android.traftermab;

/** A listener to the terminal view. */
interface TermListener {
}
