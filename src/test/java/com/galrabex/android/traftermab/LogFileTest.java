/*
 * Tests the log file menu item. It covers creating a new log through the file chooser and choosing
 * an existing file, where the dialog's negative button leaves logging off, positive appends and
 * neutral overwrites. It also covers a path that cannot be opened. Request code 5 carries a chosen
 * log path back to TrafTerm, and while a log is open the item's title reads Close Log.
 */
package com.galrabex.android.traftermab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class LogFileTest extends AppTestBase {
    /**
     * Every test uses this one file under external storage.
     */
    private final File log = new File(Environment.getExternalStorageDirectory(), "TrafTerm/Log/session.log");
    private TrafTerm term;
    private Menu menu;

    private void connected() {
        controller = new ControllerStandIn("Controller", CONTROLLER_ADDRESS);
        term = startConnected(controller);
        menu = new RoboMenu(term);
        term.onCreateOptionsMenu(menu);
    }

    /**
     * Puts known text in the file, chooses it, checks that nothing changed yet, then answers the
     * existing-file dialog with the given button.
     */
    private void logToExisting(int button) throws Exception {
        connected();
        Files.write(log.toPath(), "old text\n".getBytes());
        term.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", log.getPath()));
        // Choosing an existing file alone must not touch it; only the dialog's answer decides.
        assertEquals("old text\n", new String(Files.readAllBytes(log.toPath())));
        clickDialog(button);
    }

    /**
     * Sends text and waits until it is on screen, then closes the log through the menu and returns
     * the file's contents, read only after closing.
     */
    private String receiveAndClose() throws Exception {
        controller.send("new text");
        waitFor("the text", () -> screen(term).contains("new text"), 2000);
        term.onOptionsItemSelected(menu.findItem(R.id.op_log_file));
        assertFalse(TransferState.logOpen);
        return new String(Files.readAllBytes(log.toPath()));
    }

    @Test
    public void newLogFileRecordsTheScreenUntilClosed() throws Exception {
        connected();
        term.onOptionsItemSelected(menu.findItem(R.id.op_log_file));
        Intent chooser = shadowOf(term).getNextStartedActivityForResult().intent;
        FileDialog files = Robolectric.buildActivity(FileDialog.class, chooser).setup().get();
        // For a log, the chooser shows the new-file controls.
        assertEquals(View.VISIBLE, files.findViewById(R.id.new_file).getVisibility());
        ((EditText) files.findViewById(R.id.file_name)).setText("session.log");
        files.findViewById(R.id.create_button).performClick();
        shadowOf(term).receiveResult(chooser, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());

        assertTrue(TransferState.logOpen);
        assertEquals("Close Log", term.fileMenuItem.getTitle());
        controller.send("hello log");
        waitFor("the text", () -> screen(term).equals("hello log"), 2000);
        // Pausing must get the text into the file while the log stays open.
        app.pause();
        assertEquals("hello log", new String(Files.readAllBytes(log.toPath())));
        app.resume();
        // A second press closes the log, and the title returns to Log.
        term.onOptionsItemSelected(menu.findItem(R.id.op_log_file));
        assertEquals("Log", term.fileMenuItem.getTitle());
    }

    @Test
    public void cancelLeavesItClosedAndAppendKeepsTheOldText() throws Exception {
        // Negative cancels, so no log is opened.
        logToExisting(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(TransferState.logOpen);
        // Choosing the same file again, this time answered positive, appends to it.
        term.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", log.getPath()));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TransferState.logOpen);
        // The old text is kept and the new text follows it with no line break added.
        assertEquals("old text\nnew text", receiveAndClose());
    }

    @Test
    public void overWriteStartsTheFileEmpty() throws Exception {
        // Neutral overwrites, so the old text is gone.
        logToExisting(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(TransferState.logOpen);
        assertEquals("new text", receiveAndClose());
    }

    @Test
    public void aNameThatCannotBeOpenedToasts() {
        connected();
        // A parent directory that does not exist makes the open fail.
        term.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", log.getParent() + "/no/such.log"));
        assertFalse(TransferState.logOpen);
        assertEquals("Unable to Open File", ShadowToast.getTextOfLatestToast());
    }
}
