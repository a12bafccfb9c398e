package com.galrabex.android.traftermab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app under Robolectric, its host here: TrafTerm from the manifest's launcher entry,
 * Bluetooth turned on at its question, Connect to the stand-in controller from the device list, a
 * typed line, then the terminal's rows. Run: mvn -q test -Dtest=Launch
 */
public class Launch extends AppTestBase {
    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        controller = new ControllerStandIn("Controller", CONTROLLER_ADDRESS);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity term = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        term.onOptionsItemSelected(new RoboMenuItem(R.id.connect));
        Intent list = shadowOf(term).getNextStartedActivityForResult().intent;
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
        shadowOf(devices.getListView()).performItemClick(0);
        shadowOf(term).receiveResult(list, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        waitFor("the link", () -> ((TrafTerm) term).connected, 3000);

        type(term, "hello controller\r");
        idle(300);
        System.out.println("---- TrafTerm screen (" + controller.received().length() + " bytes sent) ----");
        System.out.println(screen((TrafTerm) term));
    }
}
