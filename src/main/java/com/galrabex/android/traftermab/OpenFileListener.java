/*
 * Dialog click handler that opens TransferState.filePath for appending as the capture log and
 * marks logging active. On success the file menu item switches to a close action and a centered
 * toast confirms. On an IOException, logOpen stays false and an error toast is shown instead.
 */
package com.galrabex.android.traftermab;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

class OpenFileListener implements DialogInterface.OnClickListener {
	final TrafTerm term;

	OpenFileListener(TrafTerm trafTerm) {
		term = trafTerm;
	}	
	
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		     try {
			// The append flag true keeps the file's existing contents, so new text goes after
			// them.
			TransferState.logWriter = new BufferedWriter(new FileWriter(TransferState.filePath, true));
			TransferState.logOpen = true;
			// When fileMenuItem is null the icon and title change is skipped, but
			// refreshOptionsMenu below still runs.
			if(term.fileMenuItem != null){
	        	term.fileMenuItem.setIcon(R.drawable.ic_menu_close_clear_cancel);
	        	term.fileMenuItem.setTitle(R.string.op_close_file);
	        }
			Toast toast = Toast.makeText(term.getApplicationContext(), "File Opened",Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL,toast.getXOffset()/2,toast.getYOffset()/2);
			toast.show();
			term.refreshOptionsMenu();
		} catch (IOException e) {
			e.printStackTrace();
			TransferState.logOpen = false;
			Toast toast = Toast.makeText(term.getApplicationContext(), "Unable to Open File",Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL,toast.getXOffset()/2,toast.getYOffset()/2);
			toast.show();
			}
}
}
