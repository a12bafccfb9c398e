/*
 * Checks launch: the terminal view is shown, the options menu holds six items in order, the
 * TrafTerm folders exist and three clock scripts are written. With Bluetooth off or missing, the
 * app's dialogs must ask about it, and confirming the no-Bluetooth message finishes the activity.
 */
package com.galrabex.android.traftermab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTestBase {
    @Test
    public void startsWithTerminalMenuFoldersAndClockScripts() throws Exception {
        TrafTerm term = start();

        View view = term.findViewById(R.id.emulatorView);
        assertTrue(view instanceof EmulatorView && view.isShown());
        Menu menu = new RoboMenu(term);
        term.onCreateOptionsMenu(menu);
        String titles = "";
        for (int i = 0; i < menu.size(); i++) {
            titles += menu.getItem(i).getTitle() + ",";
        }
        assertEquals("Controller,Utilities,Log,Connect,Preferences,About,", titles);

        File trafTerm = new File(Environment.getExternalStorageDirectory(), "TrafTerm");
        for (String folder : new String[] {"MOVA", "Script", "Firmware", "8bn", "Log"}) {
            assertTrue(folder, new File(trafTerm, folder).isDirectory());
        }
        for (String clock : new String[] {"MICROSENSE STM", "SIEMENS STM", "PEEK STM"}) {
            File script = new File(trafTerm, "Script/_" + clock + ".txt");
            // Each clock script must hold its name on a line starting with a backquote.
            assertTrue(new String(Files.readAllBytes(script.toPath())).contains("\n`" + clock));
        }
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndNoClosesTheApp() {
        // Storage is marked mounted and the activity built directly; the first dialog must ask to
        // turn Bluetooth on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TrafTerm term = Robolectric.buildActivity(TrafTerm.class).setup().get();
        idle(20);
        assertEquals(term.getString(R.string.alert_dialog_turn_on_bt), dialogMessage());

        // Declining shows the no-Bluetooth message; only confirming that message finishes the app.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(term.getString(R.string.alert_dialog_no_bt), dialogMessage());
        assertFalse(term.isFinishing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(term.isFinishing());
    }

    @Test
    public void withoutAdapterTheNoBluetoothDialogShowsAtOnce() {
        // With no adapter the turn-on question is skipped.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        TrafTerm term = Robolectric.buildActivity(TrafTerm.class).setup().get();
        assertEquals(term.getString(R.string.alert_dialog_no_bt), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(term.isFinishing());
    }
}
