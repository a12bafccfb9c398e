/*
 * Tests choosing a controller from the Controller list. The list marks the current choice, and
 * picking row 5 saves its name and sets seven-bit mode. The app then sends commands to the
 * adapter, drops the link and shows a message, and OK on that message brings the link back. The
 * two tests differ only in the bthSppUnit preference, which decides the exact commands the
 * controller receives.
 */
package com.galrabex.android.traftermab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class ControllerChoiceTest extends AppTestBase {
    /** Opens Controller from the menu; returns the list with the marked row's text. */
    private static ControllerListActivity openList(TrafTerm term, StringBuilder marked) {
        term.onOptionsItemSelected(new RoboMenuItem(R.id.menu_controller));
        Intent intent = shadowOf(term).getNextStartedActivityForResult().intent;
        ControllerListActivity list = Robolectric.buildActivity(ControllerListActivity.class, intent).setup().get();
        ListView rows = list.getListView();
        // Asks the adapter for each row's view and appends the text of every checked one, so a
        // single marked row yields exactly its name.
        for (int i = 0; i < rows.getCount(); i++) {
            CheckedTextView row = (CheckedTextView) rows.getAdapter().getView(i, null, rows);
            if (row.isChecked()) {
                marked.append(row.getText());
            }
        }
        return list;
    }

    private String choose(String sppUnit) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("bthSppUnit", sppUnit).commit();
        controller = new ControllerStandIn("Controller", CONTROLLER_ADDRESS);
        TrafTerm term = startConnected(controller);
        StringBuilder marked = new StringBuilder();
        ControllerListActivity list = openList(term, marked);
        // Nine controllers are offered, and before any choice the mark is on Standard.
        assertEquals(9, list.getListView().getCount());
        assertEquals("Standard", marked.toString());

        // Row 5 is expected to be Siemens Gemini 9600, as the saved preference checked below
        // confirms.
        shadowOf(list.getListView()).performItemClick(5);
        shadowOf(term).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Allows up to 8 s for the commands to go out and the message to appear.
        waitFor("the power cycle message", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000);
        assertFalse(term.connected);
        assertTrue(TransferState.sevenBit);
        assertEquals("Siemens Gemini 9600", term.prefs.getString("Controller", ""));
        // Captured while the link is down, before OK starts the reconnect.
        String sent = controller.received();

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The reconnect counts as done only once the screen also shows ". Done".
        waitFor("the reconnect", () -> term.connected && screen(term).contains(". Done"), 3000);
        marked.setLength(0);
        openList(term, marked);
        // Reopening the list must now mark the new choice.
        assertEquals("Siemens Gemini 9600", marked.toString());
        return sent;
    }

    @Test
    public void choosingAControllerSetsTheAdapterAndReconnects() {
        // With bthSppUnit 1, the controller must receive exactly this command sequence.
        assertEquals("///SU,96\rU,9600,N\r", choose("1"));
    }

    @Test
    public void sppUnitZeroGetsTheAtCommands() {
        assertEquals("///AT*AMRS=5,1,1,1,2,1,1\rAT*ADDM\r", choose("0"));
    }
}
