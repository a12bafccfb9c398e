package com.galrabex.android.traftermab;

import android.os.SystemClock;

import java.util.Arrays;

/**
 * Class SerialProtocol
 *
 * The serial helpers of the transfer tasks: waiting for the controller's prompts and bytes, the
 * XModem CRC, hex formatting, and the message dialog that a task waits on.
 *
 */
class SerialProtocol {
    /** Title, text and icon of the message dialog that TrafTerm.showMessageDialog shows. */
    static String dialogTitle, dialogMessage;
    static int dialogIcon;
    /** The folder of the last file chooser opened. */
    static String dialogText;

    /** What the last expectPrompt received, from its start up to and including the match. */
    static final char[] response = new char[1024];

    // bytes received while TransferState.busy, not yet read
    private static final byte[] received = new byte[8192];
    private static int head, count;

    /**
     * Called by the connection's reader with every byte received while a task is busy. When no
     * task reads them, the oldest bytes make room for the newest.
     */
    static synchronized void receive(byte[] buffer, int len) {
        for (int i = 0; i < len; i++) {
            if (count == received.length) {
                head = (head + 1) % received.length;
                count--;
            }
            received[(head + count) % received.length] = buffer[i];
            count++;
        }
        SerialProtocol.class.notifyAll();
    }

    /** The next byte not yet read (0..255), waiting until the deadline; -1 when none came. */
    private static synchronized int take(long deadline) {
        while (count == 0) {
            long wait = deadline - SystemClock.uptimeMillis();
            if (wait <= 0) {
                return -1;
            }
            try {
                SerialProtocol.class.wait(wait);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        int b = received[head] & 0xff;
        head = (head + 1) % received.length;
        count--;
        return b;
    }

    /**
     * Drops what came before the call, then up to tries times sends send (if not empty) and waits
     * 100 ms for the prompt. True as soon as the text received since the call contains prompt.
     */
    static boolean expectPrompt(String prompt, int tries, String send) {
        synchronized (SerialProtocol.class) {
            count = 0;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < tries; i++) {
            if (!send.isEmpty()) {
                TrafTerm.connection.sendText(send, 0);
            }
            long deadline = SystemClock.uptimeMillis() + 100;
            int b;
            while ((b = take(deadline)) >= 0) {
                text.append((char) (TransferState.sevenBit ? b & 0x7f : b));
                if (text.length() > response.length) {
                    text.deleteCharAt(0);
                }
                if (text.indexOf(prompt, text.length() - prompt.length()) >= 0) {
                    Arrays.fill(response, '\0');
                    text.getChars(0, text.length(), response, 0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends send (if not empty), then returns the next received byte not yet read (0..255),
     * waiting up to timeoutMs; -1 when none came.
     */
    static int readByte(int timeoutMs, String send) {
        if (!send.isEmpty()) {
            TrafTerm.connection.sendText(send, 0);
        }
        return take(SystemClock.uptimeMillis() + timeoutMs);
    }

    /** CRC-16/XMODEM of the 1024 data bytes that follow the 3 header bytes of an XModem block. */
    static int crc16(byte[] block) {
        int crc = 0;
        for (int i = 3; i < 1024 + 3; i++) {
            crc ^= (block[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /** Two upper-case hex digits of the low byte of v. */
    static String toHex(int v) {
        return String.format("%02X", v & 0xff);
    }

    /**
     * The caller has just posted TrafTerm.pendingTask, which shows the message dialog. Blocks
     * until its OK (CancelAbortListener) sets TransferState.abortRequested.
     */
    static void showErrorDialog() {
        TransferState.abortRequested = false;
        while (!TransferState.abortRequested) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
