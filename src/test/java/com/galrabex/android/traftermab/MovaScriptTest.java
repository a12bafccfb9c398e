/*
 * Tests the send utilities end to end. Each test writes a file under TrafTerm/ on external storage
 * and picks a utility and then that file, with request code 6 and the utility's chooser. It then
 * waits for transferInProgress to rise and fall before reading what the controller received. It
 * covers MOVA data with runs of zero lines, line endings that depend on the controller, script
 * files with comments, shown text and skipped lines, and the Siemens clock script whose commands
 * carry the current time.
 */
package com.galrabex.android.traftermab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MovaScriptTest extends AppTestBase {
    private TrafTerm term;

    /** Sends the file with the utility to the named controller; returns what went out. */
    private String send(String controllerName, String utility, String folderAndName, String... lines) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Controller", controllerName).commit();
        controller = new ControllerStandIn("Controller", CONTROLLER_ADDRESS);
        term = startConnected(controller);
        File file = new File(Environment.getExternalStorageDirectory(), "TrafTerm/" + folderAndName);
        // With no lines nothing is written, and the utility sends whatever file is already at that
        // path.
        if (lines.length > 0) {
            Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        }
        // The folder is the part before '/', for example MOVA for MOVA/site.mds, so the chooser
        // must open in TrafTerm/MOVA.
        String folder = folderAndName.substring(0, folderAndName.indexOf('/'));
        assertTrue(runUtility(term, utility, file.getPath()).getStringExtra("START_PATH").endsWith("/TrafTerm/" + folder));
        // Waiting for the start first keeps the next wait from passing before the task has begun.
        waitFor("the send", () -> TransferState.transferInProgress, 2000);
        waitFor("the end of the send", () -> !TransferState.transferInProgress, 30000);
        idle(50);
        return controller.received();
    }

    @Test
    public void movaMdsDataGoesOutWithZeroRunsCounted() throws Exception {
        String sent = send("Standard", "Send MOVA Data", "MOVA/site.mds",
                "H1", "H2", "H3", "H4", "H5", "0", " 0", "0", "7", "", "T1", "T2", "T3", "T4");
        // The lines "0", " 0", "0" go out as *3: three zero lines in a row, one with a leading
        // blank, become one count. "7" and the empty line pass unchanged, and every line ends in
        // LF.
        assertEquals("H1\nH2\nH3\nH4\nH5\n*3\n7\n\nT1\nT2\nT3\nT4\n", sent);
        assertTrue(screen(term).contains("Finished Send Mova Data"));
    }

    @Test
    public void ptLinesEndInLfToAGeminiAndCrLfToOthers() throws Exception {
        assertEquals("P1\nP2\n", send("Siemens Gemini 9600", "Send MOVA Data", "MOVA/site.pt", "P1", "P2"));
        // Stops the first link and controller so the second send starts from a fresh connection.
        endLink();
        // A .txt file to a Peek Chameleon ends each line in CR LF instead.
        assertEquals("P1\r\nP2\r\n", send("Peek Chameleon 9600", "Send MOVA Data", "MOVA/site.txt", "P1", "P2"));
    }

    @Test
    public void scriptLinesAreTypedShownPausedOrSkipped() throws Exception {
        String sent = send("Standard", "Send Script File", "Script/test.txt",
                "\ufeff; a comment", " `Hello there", " `", "AB\u00b6C", "", "Z\ufffd");
        assertEquals("AB\rCZ\r", sent);
        assertTrue(screen(term).contains("Hello there"));
        assertTrue(screen(term).contains("Finished Send Script File"));
    }

    @Test
    public void siemensClockScriptSetsTheClock() throws Exception {
        String sent = send("Siemens ST800 / ST900", "Send Script File", "Script/_SIEMENS STM.txt");
        // Taken after the send has ended, so every time in the output lies before it.
        Calendar end = Calendar.getInstance();
        // The whole output must match this pattern. It captures the day digit, hour, minute and
        // second of STM, then the week number, then TOD as time and TOD as date.
        Matcher m = Pattern.compile("PME=249\rSTM 0=(\\d)\rSTM 1=(\\d+)\rSTM 2=(\\d+)\rSTM 3=(\\d+)\rCKL=1\rWEK=(\\d+)\r"
                + "TOD=(\\d\\d):(\\d\\d):(\\d\\d)\rTOD=(\\d\\d[A-Z]{3}\\d\\d)\r").matcher(sent);
        assertTrue(sent, m.matches());

        // Rebuilds the STM time on today's date from the captured hour, minute and second.
        Calendar clock = (Calendar) end.clone();
        clock.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
        clock.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
        clock.set(Calendar.SECOND, Integer.parseInt(m.group(4)));
        // the STM time is 6 s past the second boundary; 3 s of commands follow it
        long behind = end.getTimeInMillis() - clock.getTimeInMillis();
        // For example, an STM time of 10:00:06 with the send ending at 10:00:09.1 gives 3100 ms,
        // which is inside 2000 to 4500.
        assertTrue("STM time " + behind + " ms before the end", behind >= 2000 && behind <= 4500);
        // Monday-first weeks with at least four days in week one give ISO 8601 week numbers, which
        // WEK must equal.
        clock.setFirstDayOfWeek(Calendar.MONDAY);
        clock.setMinimalDaysInFirstWeek(4);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so mod 7 gives Saturday 0, Sunday 1 and
        // Friday 6.
        assertEquals(clock.get(Calendar.DAY_OF_WEEK) % 7, Integer.parseInt(m.group(1)));
        assertEquals(clock.get(Calendar.WEEK_OF_YEAR), Integer.parseInt(m.group(5)));
        // The TOD time must be 2 s after the STM time.
        clock.add(Calendar.SECOND, 2);
        assertEquals(String.format("%tH:%<tM:%<tS", clock), m.group(6) + ":" + m.group(7) + ":" + m.group(8));
        // The UK locale gives English month abbreviations; upper-casing matches the pattern's
        // [A-Z]{3} between day and two-digit year.
        assertEquals(String.format(java.util.Locale.UK, "%td%<tb%<ty", clock).toUpperCase(), m.group(9));
    }
}
