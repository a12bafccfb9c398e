/*
 * Checks sending an 8bn file to an ST800 / ST900: the app logs on, waits for the controller's "S",
 * sends the file as Intel HEX records and reads the answer to the end record. St900 answers from
 * the tail of everything received, after 100 ms. Each test varies whether it signals ready and how
 * it answers, then follows the app's dialogs.
 */
package com.galrabex.android.traftermab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class Send8bnTest extends AppTestBase {
    /**
     * Bytes 0 to 19 as Intel HEX: 8 bytes at address 0, 12 at address 8, then the end record. A
     * checksum is the two's complement of the record's byte sum: 0x08 + 0 + 0 + 0 + (0 + ... + 7 =
     * 0x1C) = 0x24, and 0x100 - 0x24 = 0xDC.
     */
    private static final String RECORDS = ":080000000001020304050607DC\r\n"
            + ":0C00080008090A0B0C0D0E0F101112134A\r\n" + ":00000001FF\r\n";

    /** An ST800 / ST900 taking a download: "S" when it is ready, then its answer to the end record. */
    static class St900 extends ControllerStandIn {
        final boolean ready;
        final String endAnswer;

        St900(boolean ready, String endAnswer) {
            super("ST900", CONTROLLER_ADDRESS);
            this.ready = ready;
            this.endAnswer = endAnswer;
        }

        @Override
        protected void onReceive(byte[] data) {
            // Matching the whole received text, not this piece, keeps the answers right however
            // the app's writes are split.
            String sent = received();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            if (ready && sent.endsWith("LOD=168\r\r")) {
                send("S\r\n");
            } else if (sent.endsWith(":00000001FF\r\n")) {
                send(endAnswer);
            } else if (sent.endsWith("USE=204\r")) {
                send("USE:204\r\n");
            }
        }
    }

    private TrafTerm term;

    /**
     * Returns once the lamps dialog is answered, handing back the file so a test can delete it
     * during the logon.
     */
    private File send8bn(St900 st900) throws Exception {
        controller = st900;
        term = startConnected(st900);
        byte[] file = new byte[20];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        File hex = new File(Environment.getExternalStorageDirectory(), "TrafTerm/8bn/program.8bn");
        Files.write(hex.toPath(), file);
        assertTrue(runUtility(term, "Send 8bn File", hex.getPath()).getStringExtra("START_PATH").endsWith("/TrafTerm/8bn"));
        answerDialog("Please turn Lamps On/Off switch Off", 5000);
        return hex;
    }

    @Test
    public void fileGoesOutAsIntelHexAndTheControllerIsPowerCycled() throws Exception {
        send8bn(new St900(true, ":00000001FF\r\n"));
        answerDialog("File Accepted.", 20000);
        answerDialog("All done, Please Power Off and On controller", 5000);
        String sent = controller.received();
        assertTrue(sent.startsWith("/\rPME=249\rTKE=241\rCNN=117\rLRN=53\rLOD=168\r\r"));
        assertTrue(sent.endsWith("\r" + RECORDS + "PME=249\rUSE=204\r"));
        assertTrue(screen(term).contains("Done 100 %"));
        // After the power-cycle message the app must reconnect and leave the busy state.
        waitFor("the reconnect", () -> term.connected && !TransferState.busy, 3000);
    }

    @Test
    public void aFileGoneDuringTheLogonIsReportedAndTheKeysGoOutAgain() throws Exception {
        send8bn(new St900(true, "")).delete();
        waitFor("the report", () -> !TransferState.sending && screen(term).contains("File not found"), 10000);
        type(term, "k");
        waitFor("the key", () -> controller.received().endsWith("\rk"), 2000);
    }

    @Test
    public void noReadySignalAbortsTheSend() throws Exception {
        send8bn(new St900(false, ""));
        answerDialog("Can't wake up the controller", 30000);
        assertFalse(controller.received().contains(":"));
        assertEquals("File send aborted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void anotherAnswerToTheEndRecordIsARejectedDownload() throws Exception {
        send8bn(new St900(true, "?LOAD ERROR\r\n"));
        answerDialog("Controller Rejected Download.", 20000);
        assertTrue(controller.received().endsWith(RECORDS));
    }
}
