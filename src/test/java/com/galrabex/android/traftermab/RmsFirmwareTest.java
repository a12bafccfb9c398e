/*
 * Checks the RMS firmware load: the app breaks into RedBoot, sends the file by XModem into RAM and
 * has each part written to flash with "fis write". RedBoot echoes typed text, answers the load and
 * fis commands, checks each block and keeps what it flashed, so tests compare it with the random
 * file they wrote. sendFirmware connects, writes the file, picks it through the utilities chooser
 * and waits until TransferState reports a transfer; waitForEnd waits for it to stop.
 */
package com.galrabex.android.traftermab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class RmsFirmwareTest extends AppTestBase {
    /** A unit at its RedBoot prompt: XModem receive to RAM, "fis write" to flash. */
    static class RedBoot extends ControllerStandIn {
        /**
         * Start byte sent after the load command: 'C' selects CRC mode with 1024-byte blocks, any
         * other value checksum mode with 128-byte blocks.
         */
        final int start;
        /** What each block is answered with after its checks: ACK, NAK or CAN. */
        volatile int answer = 0x06;
        /** A noisy line: the first copy of each block is NAKed. */
        volatile boolean nakFirstCopies;
        /** How long after the load command the start byte comes, on the app's clock. */
        volatile long startDelay;
        /**
         * Number of the last block whose first copy was NAKed; a block is NAKed only while naked
         * is at most blocks, so its second copy passes.
         */
        private int naked;
        /**
         * Keyed by the fis write address; filled on the reader thread and read by the test thread.
         */
        final Map<Long, byte[]> flash = new ConcurrentHashMap<>();
        /**
         * Blocks accepted into RAM; the next block must carry this count plus one.
         */
        volatile int blocks;
        /**
         * Set from the load command until a block-leading EOT or CAN; while set, every byte goes
         * to xmodemByte.
         */
        private boolean xmodem;
        private int controlCs;
        /**
         * line gathers the command being typed, block the bytes of the block in progress, ram the
         * data accepted since the last load command.
         */
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private final ByteArrayOutputStream block = new ByteArrayOutputStream();
        private final ByteArrayOutputStream ram = new ByteArrayOutputStream();
        private long flashOffset;
        private int flashLength;

        RedBoot(int start) {
            super("RMS", CONTROLLER_ADDRESS);
            this.start = start;
        }

        /** Answers after the time a reply takes on the link. */
        private void reply(String text) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            send(text);
        }

        @Override
        protected void onReceive(byte[] data) {
            StringBuilder out = new StringBuilder();
            for (byte b : data) {
                if (xmodem) {
                    xmodemByte(b & 0xff);
                } else if (b == 3) {
                    // Ctrl-C is not echoed; the prompt comes back only from the third one on.
                    out.append(++controlCs >= 3 ? "^C\r\nRedBoot> " : "");
                } else if (b == '\r') {
                    out.append('\r').append(command(line.toString()));
                    line.reset();
                } else {
                    line.write(b);
                    out.append((char) b);
                }
            }
            if (out.length() > 0) {
                reply(out.toString());
            }
        }

        private String command(String command) {
            // The load clears RAM and enters XModem; with startDelay set, the start byte comes
            // later from a thread watching the app's clock, so the app must keep reading until it
            // arrives.
            if (command.equals("load -r -m xmodem -b 0x14000 app")) {
                xmodem = true;
                ram.reset();
                if (startDelay == 0) {
                    return "\n" + (char) start;
                }
                long at = SystemClock.uptimeMillis() + startDelay;
                new Thread(() -> {
                    while (SystemClock.uptimeMillis() < at) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    send(new byte[] {(byte) start});
                }).start();
                return "\n";
            } else if (command.startsWith("fis write -f 0x")) {
                String[] words = command.split(" ");
                // "fis write -f 0x40020000 -b 0x14000 -l 0x100000" splits into eight words:
                // words[3] gives offset 0x40020000, words[7] length 0x100000, each parsed as hex
                // after the 0x.
                flashOffset = Long.parseLong(words[3].substring(2), 16);
                flashLength = Integer.parseInt(words[7].substring(2), 16);
                return "\n* CAUTION * about to program FLASH - continue (y/n)? ";
            } else if (command.equals("y")) {
                // Confirming stores RAM cut or zero-padded to the length: a 1000-byte (0x3e8) last
                // part keeps 1000 of its padded 1024 bytes.
                flash.put(flashOffset, Arrays.copyOf(ram.toByteArray(), flashLength));
            }
            // No prompt after reset, so received() ends with "reset\r".
            return command.equals("reset") ? "" : "\nRedBoot> ";
        }

        private void xmodemByte(int b) {
            // EOT and CAN count only as the first byte of a block; inside one they are data. EOT
            // is ACKed and the prompt follows, CAN ends the load unanswered.
            if (block.size() == 0 && (b == 0x04 || b == 0x18)) {
                xmodem = false;
                if (b == 0x04) {
                    send(new byte[] {0x06});
                    reply("\r\nRedBoot> ");
                }
                return;
            }
            block.write(b);
            byte[] got = block.toByteArray();
            int dataLength = got[0] == 0x02 ? 1024 : 128;
            // A block is complete at 3 header bytes, the data and 2 CRC bytes or 1 checksum byte:
            // 1029 or 132 bytes.
            if (got.length < dataLength + (start == 'C' ? 5 : 4)) {
                return;
            }
            block.reset();
            int check = 0;
            for (int i = 3; i < dataLength + 3; i++) {
                check += got[i] & 0xff;
            }
            // Passes if the header matches the mode, bytes 1 and 2 hold the next number and its
            // complement (block 1: 0x01, 0xFE; numbers wrap after 255), and the big-endian CRC at
            // bytes 1027-1028 or the checksum at 131 is right.
            boolean good = (got[0] == (start == 'C' ? 0x02 : 0x01))
                    && (got[1] & 0xff) == ((blocks + 1) & 0xff) && (got[2] & 0xff) == (~(blocks + 1) & 0xff)
                    && (start == 'C' ? ((got[1027] & 0xff) << 8 | (got[1028] & 0xff)) == SerialProtocol.crc16(got)
                            : (got[131] & 0xff) == (check & 0xff));
            // Only a good block answered with ACK is kept and counted; a NAKed first copy is sent
            // again.
            if (good && nakFirstCopies && naked <= blocks) {
                naked = blocks + 1;
                good = false;
            } else if (good && answer == 0x06) {
                ram.write(got, 3, dataLength);
                blocks++;
            }
            // A bad block always gets NAK, so an answer of CAN or NAK refuses every block.
            send(new byte[] {(byte) (good ? answer : 0x15)});
        }
    }

    private TrafTerm term;
    private RedBoot redBoot;
    /** Where the screen is logged during the load, if anywhere. */
    private File log;

    /**
     * Random(7) makes the firmware repeatable; returning once the transfer has begun lets a test
     * change the unit mid-transfer.
     */
    private byte[] sendFirmware(RedBoot unit, int size) throws Exception {
        controller = redBoot = unit;
        term = startConnected(redBoot);
        if (log != null) {
            // Request code 5 with RESULT_PATH logs the screen to that file during the load.
            term.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", log.getPath()));
        }
        byte[] firmware = new byte[size];
        new Random(7).nextBytes(firmware);
        File file = new File(Environment.getExternalStorageDirectory(), "TrafTerm/Firmware/app.bin");
        Files.write(file.toPath(), firmware);
        Intent chooser = runUtility(term, "Send RMS Firmware", file.getPath());
        assertTrue(chooser.getStringExtra("START_PATH").endsWith("/TrafTerm/Firmware"));
        assertEquals(1, chooser.getIntExtra("SELECTION_MODE", 0));
        waitFor("the transfer", () -> TransferState.transferInProgress, 2000);
        return firmware;
    }

    private void waitForEnd() {
        waitFor("the end of the transfer", () -> !TransferState.transferInProgress, 60000);
        idle(50);
    }

    @Test
    public void rmsInitialiseWaitsForOkThenBreaksIntoRedBoot() {
        controller = redBoot = new RedBoot('C');
        term = startConnected(redBoot);
        // Nothing may be sent until the watchdog message is confirmed.
        term.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("Return_Chosen", "RMS Initialise"));
        waitFor("the watchdog message", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        assertEquals("Please remove Watchdog Link (PL6) if accessible.", dialogMessage());
        assertEquals("", redBoot.received());

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the prompt", () -> redBoot.received().endsWith("\r\r"), 5000);
        // Three Ctrl-Cs break into RedBoot, then two carriage returns.
        assertEquals("\003\003\003\r\r", redBoot.received());
        assertTrue(screen(term).contains("Press the RESET BUTTON"));
    }

    @Test
    public void firmwareOverOneMegabyteGoesOutInTwoFlashedSessions() throws Exception {
        // 0x100000 + 1000 bytes: the first 0x100000 go to 0x40020000, the last 1000 (0x3e8) to
        // 0x40120000, which is 0x40020000 + 0x100000.
        byte[] firmware = sendFirmware(new RedBoot('C'), 0x100000 + 1000);
        waitForEnd();
        assertTrue(redBoot.received().contains("fis write -f 0x40020000 -b 0x14000 -l 0x100000\r"));
        assertTrue(redBoot.received().contains("fis write -f 0x40120000 -b 0x14000 -l 0x3e8\r"));
        assertArrayEquals(Arrays.copyOf(firmware, 0x100000), redBoot.flash.get(0x40020000L));
        assertArrayEquals(Arrays.copyOfRange(firmware, 0x100000, firmware.length), redBoot.flash.get(0x40120000L));
        assertTrue(redBoot.received().endsWith("reset\r"));
        assertTrue(screen(term).contains("Firmware Load Complete."));
    }

    @Test
    public void nakModeSends128ByteBlocksWithChecksum() throws Exception {
        // A NAK start byte selects checksum mode: 300 bytes go as three 128-byte blocks, cut back
        // to 300 when flashed.
        byte[] firmware = sendFirmware(new RedBoot(0x15), 300);
        waitForEnd();
        assertArrayEquals(firmware, redBoot.flash.get(0x40020000L));
    }

    @Test
    public void nakedBlocksCountOnceAndTheLastBlockIsPaddedToItsEnd() throws Exception {
        RedBoot noisy = new RedBoot('C');
        noisy.nakFirstCopies = true;
        log = new File(Environment.getExternalStorageDirectory(), "TrafTerm/Log/load.log");
        // 5453 bytes need six 1024-byte blocks, each NAKed once: the last Retries in the log must
        // be 6 and RAM must hold the file padded with 0x1A to 6144 bytes.
        byte[] firmware = sendFirmware(noisy, 5453);
        waitForEnd();
        Menu menu = new RoboMenu(term);
        term.onCreateOptionsMenu(menu);
        term.onOptionsItemSelected(menu.findItem(R.id.op_log_file));

        Matcher done = Pattern.compile("Done (\\d+)%  Retries (\\d+)").matcher(new String(Files.readAllBytes(log.toPath())));
        int retries = 0;
        while (done.find()) {
            assertTrue(done.group(), Integer.parseInt(done.group(1)) <= 100);
            retries = Integer.parseInt(done.group(2));
        }
        assertEquals(6, retries);
        byte[] padded = Arrays.copyOf(firmware, 6 * 1024);
        Arrays.fill(padded, firmware.length, padded.length, (byte) 0x1a);
        assertArrayEquals(padded, redBoot.ram.toByteArray());
    }

    @Test
    public void aStartByteOnTheTwelfthReadStillStartsTheLoad() throws Exception {
        RedBoot late = new RedBoot('C');
        // after the echo, the 11th or 12th read of 100 ms
        late.startDelay = 920;
        byte[] firmware = sendFirmware(late, 3000);
        waitForEnd();
        assertArrayEquals(firmware, redBoot.flash.get(0x40020000L));
    }

    @Test
    public void aKeyAbortsWithTwoCans() throws Exception {
        sendFirmware(new RedBoot('C'), 0x100000);
        waitFor("some blocks", () -> redBoot.blocks > 10, 10000);
        type(term, "x");
        waitForEnd();
        assertTrue(redBoot.received().endsWith("\030\030"));
        assertTrue(screen(term).contains("User Aborted"));
    }

    @Test
    public void canFromTheUnitStopsTheTransfer() throws Exception {
        redBootAnswers(0x18);
        assertTrue(screen(term).contains("CAN Aborted by RMS Unit"));
    }

    @Test
    public void twelveNaksStopTheTransfer() throws Exception {
        redBootAnswers(0x15);
        assertTrue(screen(term).contains("Repeated NAK Failure"));
        assertTrue(redBoot.received().endsWith("\030\030"));
    }

    private void redBootAnswers(int answer) throws Exception {
        sendFirmware(new RedBoot('C'), 5000);
        // Set once blocks are flowing, so every later block is refused and nothing reaches flash.
        redBoot.answer = answer;
        waitForEnd();
        assertEquals(null, redBoot.flash.get(0x40020000L));
    }
}
