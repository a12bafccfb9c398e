package com.galrabex.android.traftermab;

import java.io.BufferedWriter;

/**
 * The state shared by the activity, the connection and the transfer tasks.
 */
class TransferState {
    // transfer in progress
    static volatile boolean busy, sending, transferInProgress, transferBusy, transferPending;
    /** Set by a key press while sending, or by OK in the message dialog. */
    static volatile boolean abortRequested;
    /** The file a task sends, or the serial command that ApplySettingsRunnable sends. */
    static String filePath;
    static String controllerName;
    static String commandPrefix, commandSuffix;
    static int blockCount, packetCount, errorCount, pageCount;

    // log file
    static boolean logOpen;
    static BufferedWriter logWriter;

    // terminal
    static boolean sevenBit, needsParity, autoLf, follow, termBsKeyMap, localEcho, menuLocked;
    static int wakeLockMode;

    // Bluetooth
    static boolean autoConnect, autoDisconnect, autoConnectBlocked, skipAutoConnect;
    static boolean bluetoothLinked, bluetoothSkipped;
    static int bthAttempts, bthConnectDelay, bthCommandMode, bthSppUnit;
    /** 1 while a connection attempt runs, 0 after it. */
    static volatile int waitForDevice;

    // iBus
    static boolean iBusRerouteFlag, rerouteActive;
    static int iBusLvcc, iBusTsn;

    // set while ApplySettingsRunnable or SendFileRunnable talks to the adapter
    static boolean ioPaused, powerCycling;
    // nothing sets these
    static boolean needsPowerCycle, bypassHandshake;
    static boolean hideOutput, rawLog, parseLog, debugLog;
}
