package com.galrabex.android.traftermab;

import android.content.DialogInterface;

class DisconnectListener implements DialogInterface.OnClickListener {
	final TrafTerm term;

	DisconnectListener(TrafTerm trafTerm) {
		term = trafTerm;
	}	
	
	/**
	 * Any dialog button leads to the no-Bluetooth dialog; which one was pressed does not matter.
	 */
	@Override		public void onClick(DialogInterface dialog, int which) {term.showNoBluetoothDialog();}
		}
