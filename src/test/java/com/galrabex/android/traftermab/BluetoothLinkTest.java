/*
 * Tests TrafTerm's Bluetooth link. It covers linking by picking a device in the device list and
 * dropping the link from the same menu item, and a failed connection attempt followed by a good
 * one. It also covers the automatic reconnect at start to the address saved under "Bluetooth MAC",
 * and the question that turns Bluetooth on. The tests wait on flags and state set by the app's
 * connection work, polling with idle, rather than on one fixed delay.
 */
package com.galrabex.android.traftermab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;

import java.io.IOException;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BluetoothLinkTest extends AppTestBase {
    /**
     * Stores the controller's address under the key the app writes on connect, so start-up finds a
     * device to reconnect to.
     */
    private static void saveAddress() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Bluetooth MAC", CONTROLLER_ADDRESS).commit();
    }

    @Test
    public void connectFromTheDeviceListThenDisconnect() {
        // The controller must exist before start so the device list offers it as its first row,
        // which the assertion below checks.
        controller = new ControllerStandIn("Controller", CONTROLLER_ADDRESS);
        TrafTerm term = start();
        Menu menu = new RoboMenu(term);
        term.onCreateOptionsMenu(menu);

        term.onOptionsItemSelected(menu.findItem(R.id.connect));
        Intent list = shadowOf(term).getNextStartedActivityForResult().intent;
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
        assertEquals("Controller\n" + CONTROLLER_ADDRESS, devices.getListAdapter().getItem(0));
        shadowOf(devices.getListView()).performItemClick(0);
        // Hands the list's result back to TrafTerm with the same intent, so the request code
        // matches the one TrafTerm started the list with.
        shadowOf(term).receiveResult(list, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        waitFor("the link", () -> term.connected, 3000);

        assertEquals("Connected to Controller", ShadowToast.getTextOfLatestToast());
        // The one menu item toggles: once linked, its title reads Disconnect.
        assertEquals("Disconnect", menu.findItem(R.id.connect).getTitle());
        assertEquals(CONTROLLER_ADDRESS, term.prefs.getString("Bluetooth MAC", ""));
        controller.send("from the controller");
        waitFor("the text", () -> screen(term).equals("from the controller"), 2000);

        // Selecting it again disconnects and clears the saved address, so a later start has
        // nothing to reconnect to.
        term.onOptionsItemSelected(menu.findItem(R.id.connect));
        idle(50);
        assertFalse(term.connected);
        assertEquals("Connect", menu.findItem(R.id.connect).getTitle());
        assertEquals("", term.prefs.getString("Bluetooth MAC", ""));
        // A third press, now unlinked, must open the device list again.
        term.onOptionsItemSelected(menu.findItem(R.id.connect));
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(term).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void unreachableDeviceToastsAndLeavesTheAppAbleToConnect() throws IOException {
        TrafTerm term = start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothSocket unreachable = adapter.getRemoteDevice(CONTROLLER_ADDRESS).createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Sets an IOException on an RFCOMM socket to this address; no controller is created, and
        // the test relies on the app's connect attempt failing with it.
        shadowOf(unreachable).setConnectException(new IOException("out of range"));
        unreachable.close();
        Intent picked = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, CONTROLLER_ADDRESS);
        term.onActivityResult(1, Activity.RESULT_OK, picked);
        // The failure counts as finished only when the connection state is back to 0 and
        // waitForDevice has dropped to 0.
        waitFor("the failure", () -> TrafTerm.connection.getState() == 0 && TransferState.waitForDevice == 0, 3000);
        // One more UI tick lets the toast posted to the main looper appear.
        idle(20);
        assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
        assertFalse(term.connected);

        // Clears the shadow device state, including the connect exception set above, so the second
        // attempt to the same address can succeed.
        ShadowBluetoothDevice.reset();
        controller = new ControllerStandIn("Controller", CONTROLLER_ADDRESS);
        // The same pick again must link, which shows the failed attempt left nothing blocking a
        // new one.
        term.onActivityResult(1, Activity.RESULT_OK, picked);
        waitFor("the link", () -> term.connected, 3000);
    }

    @Test
    public void resumeReconnectsToTheSavedDevice() {
        // With an address saved and Bluetooth on, start alone should connect, with no menu action.
        saveAddress();
        controller = new ControllerStandIn("Controller", CONTROLLER_ADDRESS);
        TrafTerm term = start();
        waitFor("the reconnect", () -> term.connected, 5000);
    }

    @Test
    public void yesTurnsBluetoothOnReconnectsAndLeavingTurnsItOff() {
        saveAddress();
        controller = new ControllerStandIn("Controller", CONTROLLER_ADDRESS);
        // Unlike start(), this leaves Bluetooth off, so the app asks to turn it on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<TrafTerm> app = Robolectric.buildActivity(TrafTerm.class).setup();
        idle(20);
        // Yes on that question turns the adapter on, and the reconnect to the saved address then
        // follows.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        waitFor("the reconnect", () -> app.get().connected, 5000);

        // Taking the activity through pause, stop and destroy must leave the adapter off again.
        app.pause().stop().destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
