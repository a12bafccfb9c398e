/*
 * Lets the user edit two integers kept in TransferState, iBusLvcc and iBusTsn. onCreate fills both
 * fields from the current values, and the OK click parses each field back, keeping the old value
 * for any field that fails to parse, then finishes with RESULT_OK.
 */
package com.galrabex.android.traftermab;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/** Edits the iBus LVCC and TSN; OK keeps them in TransferState and returns RESULT_OK. */
public class iBusSettingsActivity extends Activity implements View.OnClickListener {
    private EditText lvcc;
    private EditText tsn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ibus_settings);
        lvcc = (EditText) findViewById(R.id.lvcc);
        tsn = (EditText) findViewById(R.id.tsn);
        // Shows the current values, so OK without editing writes them back unchanged.
        lvcc.setText(Integer.toString(TransferState.iBusLvcc));
        tsn.setText(Integer.toString(TransferState.iBusTsn));
        findViewById(R.id.ok).setOnClickListener(this);
    }

    /** An empty or non-numeric field keeps the old value. */
    private static int readField(EditText field, int oldValue) {
        try {
            // Trimming lets " 12 " parse as 12. A number past int range also throws
            // NumberFormatException, so it keeps the old value too.
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return oldValue;
        }
    }

    public void onClick(View v) {
        TransferState.iBusLvcc = readField(lvcc, TransferState.iBusLvcc);
        TransferState.iBusTsn = readField(tsn, TransferState.iBusTsn);
        setResult(RESULT_OK);
        finish();
    }
}
