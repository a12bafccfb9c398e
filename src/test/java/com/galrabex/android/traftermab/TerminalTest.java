/*
 * Checks the terminal both ways: controller text is drawn, scrolled and kept in scrollback, and
 * keys go out with the expected codes. It also checks that the Emulator applies cursor, erase and
 * colour sequences to a ScreenBuffer, and that the control-key prefix and 7-bit preferences take
 * effect.
 */
package com.galrabex.android.traftermab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TerminalTest extends AppTestBase {
    private TrafTerm term;

    private TrafTerm connected() {
        // Echoes nothing, so received() holds only what the keys sent.
        controller = new ControllerStandIn("Controller", CONTROLLER_ADDRESS) {
            @Override
            protected void onReceive(byte[] data) {
                // keys only: nothing is echoed
            }
        };
        return term = startConnected(controller);
    }

    private void receive(String text) {
        controller.send(text);
        idle(100);
    }

    /** The rows that the view draws, from the top, trailing blanks cut. */
    private List<String> shownRows() {
        // Rows are keyed by each drawText's y; the TreeMap orders them top to bottom and joins
        // pieces of one row.
        Map<Float, StringBuilder> rows = new TreeMap<>();
        term.emulatorView.onDraw(new Canvas() {
            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                rows.computeIfAbsent(y, row -> new StringBuilder()).append(text, index, count);
            }
        });
        List<String> shown = new ArrayList<>();
        rows.values().forEach(row -> shown.add(row.toString().trim()));
        return shown;
    }

    @Test
    public void controllerOutputShowsAndKeysGoOut() {
        connected();
        receive("Hello\r\nWorld\tX\bY");
        // The tab moves from column 5 to 8, X is drawn there, the backspace steps back and Y
        // overwrites it.
        assertEquals("Hello\nWorld   Y", screen(term));
        for (int line = 1; line <= 30; line++) {
            receive("\r\nline " + line);
        }
        assertTrue(screen(term).startsWith("line 7\n"));
        assertTrue(screen(term).endsWith("line 30"));
        // a swipe down shows what scrolled off the top, a swipe up the screen again
        term.emulatorView.onScroll(null, null, 0, -100000);
        assertEquals("Hello", shownRows().get(0));
        term.emulatorView.onScroll(null, null, 0, 100000);
        assertEquals("line 7", shownRows().get(0));

        type(term, "ab\r");
        key(term, KeyEvent.KEYCODE_DEL);
        key(term, KeyEvent.KEYCODE_DPAD_UP);
        // Cursor-key application mode (ESC [ ? 1 h) turns left into ESC O D, while up before it
        // gave ESC [ A.
        receive("\033[?1h");
        key(term, KeyEvent.KEYCODE_DPAD_LEFT);
        term.emulatorView.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("ok", 1);
        idle(50);
        assertEquals("ab\r\b\033[A\033OD" + "ok", controller.received());
    }

    @Test
    public void escapeSequencesMoveEraseAndColourWithoutShowing() {
        ScreenBuffer screen = new ScreenBuffer(132, 500, 24, 0, 7);
        Emulator emulator = new Emulator(screen, 132, 24);
        String input = "junk\033[2J\033[Habcdef\033[3D\033[K" + "\r\n\033[2;9Hx\033[1A\033[2Cy\033(B"
                + "\033[1;31;44mR\033[0mN\033[7mV\033[m\033[5;1Hbottom\033[3D\033[1K";
        emulator.process(input.getBytes(), 0, input.length());
        int[][] styles = new int[24][132];
        // ESC[3D ESC[K leave "abc"; x lands at row 2, column 9; ESC[1A ESC[2C put y at row 1,
        // column 12, then R, N, V; ESC[3D ESC[1K blank the first four columns of "bottom".
        assertEquals("abc        yRNV\n        x\n\n\n    om", screen(screen, styles));
        assertEquals(ScreenBuffer.style(1, 4, true, false), styles[0][12]);
        assertEquals(screen.defaultStyle, styles[0][13]);
        assertEquals(ScreenBuffer.style(7, 0, false, true), styles[0][14]);
        assertEquals(4, emulator.getCursorRow());
        assertEquals(3, emulator.getCursorCol());
    }

    @Test
    public void controlKeyPrefixSendsOneControlCharacter() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("controlkey", "1").putBoolean("termbskeymap", false).commit();
        connected();
        key(term, KeyEvent.KEYCODE_AT);
        type(term, "cc");
        key(term, KeyEvent.KEYCODE_DEL);
        idle(50);
        // With controlkey "1" and termbskeymap off, @ then c sends one Ctrl-C (0x03), the second c
        // goes plain and Delete sends 0x7F.
        assertEquals("\003c\177", controller.received());
    }

    @Test
    public void sevenBitControllerShowsTopBitCleared() {
        connected();
        // 0xC1 with the top bit cleared is 0x41, 'A'.
        receive("\u00c1");
        assertEquals("A", screen(term));

        PreferenceManager.getDefaultSharedPreferences(term).edit().putBoolean("Seven Bit", false).commit();
        // Request code 4 makes the terminal reread the setting, after which 0xC1 shows as it is.
        term.onActivityResult(4, 0, null);
        receive("\u00c1");
        assertEquals("A\u00c1", screen(term));
    }
}
