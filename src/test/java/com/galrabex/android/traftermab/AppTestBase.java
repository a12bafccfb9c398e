package com.galrabex.android.traftermab;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives the app as a user does, under Robolectric's paused main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CONTROLLER_ADDRESS = "00:11:22:33:44:55";

    /** The controller at the far end; a test may script its own. */
    protected ControllerStandIn controller;
    protected ActivityController<TrafTerm> app;

    /** The app's static state outlives an activity, as in one process. */
    @Before
    public void resetState() {
        TransferState.busy = false;
        TransferState.sending = false;
        TransferState.abortRequested = false;
        TransferState.bluetoothLinked = false;
        TransferState.waitForDevice = 0;
    }

    /** A task still running would act on the next test's state. */
    @After
    public void endLink() {
        waitFor("the task to end", () -> !TransferState.transferInProgress, 5000);
        if (TrafTerm.connection != null) {
            TrafTerm.connection.stop();
        }
        if (controller != null) {
            controller.end();
        }
    }

    /** Lets the UI thread and its clock run for ms, in step with the app's threads. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitFor(String what, BooleanSupplier done, long timeoutMs) {
        for (long t = 0; t < timeoutMs; t += 10) {
            if (done.getAsBoolean()) {
                return;
            }
            idle(10);
        }
        fail("timed out waiting for " + what);
    }

    /** TrafTerm started from the launcher, with storage mounted and Bluetooth on. */
    TrafTerm start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BluetoothAdapter.getDefaultAdapter().enable();
        app = Robolectric.buildActivity(TrafTerm.class).setup();
        TrafTerm term = app.get();
        idle(20);
        return term;
    }

    /** TrafTerm connected to the controller, as picking it in the device list does. */
    TrafTerm startConnected(ControllerStandIn controller) {
        TrafTerm term = start();
        term.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, controller.device.getAddress()));
        waitFor("the link", () -> term.connected, 3000);
        return term;
    }

    /** A utility from the Utilities list, then the file from its chooser; returns the chooser. */
    static Intent runUtility(TrafTerm term, String utility, String path) {
        term.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("Return_Chosen", utility));
        ShadowActivity.IntentForResult chooser = shadowOf(term).getNextStartedActivityForResult();
        term.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", path));
        return chooser.intent;
    }

    /** Presses a button of the dialog on show, after the moment a user takes to read it. */
    static void clickDialog(int which) {
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle(20);
    }

    /** Waits for the message dialog that starts with text, then presses its OK. */
    static void answerDialog(String text, long timeoutMs) {
        waitFor(text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && dialogMessage().startsWith(text), timeoutMs);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Types text on the keyboard, '\r' as Enter. */
    static void type(Activity activity, String text) {
        KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (char c : text.toCharArray()) {
            if (c == '\r') {
                key(activity, KeyEvent.KEYCODE_ENTER);
            } else {
                for (KeyEvent event : keys.getEvents(new char[] {c})) {
                    activity.dispatchKeyEvent(event);
                }
            }
        }
        idle(20);
    }

    static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The terminal's screen rows, trailing blanks cut. */
    static String screen(TrafTerm term) {
        return screen(term.emulatorView.emulator.screen, new int[24][132]);
    }

    /** The screen rows, trailing blanks cut; styles gets each cell's style. */
    static String screen(ScreenBuffer screen, int[][] styles) {
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < 24; row++) {
            int[] rowStyles = styles[row];
            screen.drawLine(row, null, 0, 0, new Renderer() {
                public int getCharWidth() {
                    return 1;
                }

                public int getLineHeight() {
                    return 1;
                }

                public void drawTextRun(Canvas canvas, float x, float y, char[] chars, int index, int count, int style, boolean cursor) {
                    text.append(chars, index, count);
                    java.util.Arrays.fill(rowStyles, (int) x, (int) x + count, style);
                }
            }, -1);
            text.append('\n');
        }
        return text.toString().replaceAll(" +\n", "\n").replaceAll("\n+$", "");
    }
}
