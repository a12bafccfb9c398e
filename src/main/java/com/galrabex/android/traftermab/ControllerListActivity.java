/*
 * Shows a pick list, chosen by the int extra "1" (default 1): mode 1 lists controller types, and
 * mode 2 lists the utilities for the controller named in TransferState.controllerName. A cancelled
 * result is set before anything else. Because of that, tapping outside the window, the home item
 * or Back all report RESULT_CANCELED. Tapping a row returns RESULT_OK with that row's text.
 */
package com.galrabex.android.traftermab;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ControllerListActivity extends ListActivity {
    
	List	items = new ArrayList();
	int mode;
	int selectedIndex;
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        // A press that lands outside the window's hit rectangle closes the list. The event is
        // still dispatched either way.
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()))
            if (ev.getAction()==MotionEvent.ACTION_DOWN)
                finish();
        return super.dispatchTouchEvent(ev);
    }

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Set first so that every exit other than a row click reports cancelled.
        setResult(RESULT_CANCELED, getIntent());
		mode = getIntent().getIntExtra("1", 1);
		// Any mode other than 1 or 2 leaves the list empty.
		switch (mode) {
		case 1:
			setTitle("Choose Controller");
			items.add("RMS Firmware");
			items.add("iBus RTIG");
			items.add("Peek Chameleon 9600");
			items.add("Peek Chameleon 57600");
			items.add("Peek TRX / PTC1");
			items.add("Siemens Gemini 9600");
			items.add("Siemens Gemini 57600");
			items.add("Siemens ST800 / ST900");
			items.add("Standard");
			// Defaults to the last entry when the stored name matches none. The match is exact and
			// case-sensitive, so "Siemens Gemini 57600" gives index 6.
			selectedIndex = items.size() - 1;
			for (int i = 0; i < items.size(); i++) {
				String st = (String) items.get(i);
				if (st.compareTo(TransferState.controllerName) == 0) {
					selectedIndex = i;
					break;
				}
			}
			break;
		case 2:
			setTitle("Choose Utility");
			if (TransferState.controllerName.compareToIgnoreCase("RMS Firmware") == 0) {
				items.add("RMS Initialise");				
				items.add("Send RMS Firmware");
			}
			if (TransferState.controllerName.compareToIgnoreCase("Peek Chameleon 9600") == 0 |
				TransferState.controllerName.compareToIgnoreCase("Peek Chameleon 57600") == 0 |
				TransferState.controllerName.compareToIgnoreCase("Siemens Gemini 9600") == 0 |
				TransferState.controllerName.compareToIgnoreCase("Siemens Gemini 57600") == 0 |
				TransferState.controllerName.compareToIgnoreCase("Standard") == 0)	{		
				items.add("Send MOVA Data");
			}
			if (TransferState.controllerName.compareToIgnoreCase("Siemens ST800 / ST900") == 0) {
				items.add("Send 8bn File");
			} 
			// Every controller except iBus RTIG also gets "Send Script File". RMS Firmware
			// therefore shows three entries.
			if (TransferState.controllerName.compareToIgnoreCase("iBus RTIG") == 0) {
				items.add("iBus Settings");
			}  else {
				items.add("Send Script File");

			}
		}
		setListAdapter(new ControllerListAdapter(this, this, R.layout.controller_list, items));
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String selected = l.getItemAtPosition(position).toString();

		Intent resultIntent = new Intent();
		// The caller reads the chosen item's display text under this key.
		resultIntent.putExtra("Return_Chosen", selected);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
   
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns false even after handling home.
		return false;
		
	}   
	
}
