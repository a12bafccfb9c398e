package com.galrabex.android.traftermab;

import android.content.DialogInterface;

import java.io.FileWriter;
import java.io.IOException;

/** Empties the log file at TransferState.filePath, then opens it as OpenFileListener does. */
class OverwriteFileListener extends OpenFileListener {
	OverwriteFileListener(TrafTerm trafTerm) {
		super(trafTerm);
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		try {
			new FileWriter(TransferState.filePath, false).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onClick(dialog, id);
	}
}
