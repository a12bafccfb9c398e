/*
 * Drives the preferences screen and the iBus settings dialog and checks that their values reach
 * the running terminal. Each test opens a settings activity from the intent the terminal started
 * for a result, changes values there and hands a result back through onActivityResult. The test
 * then inspects the terminal's drawing, wake lock or stored preferences. Colours are read by
 * drawing the view onto a Canvas that records paint colours instead of pixels.
 */
package com.galrabex.android.traftermab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public class PreferencesTest extends AppTestBase {
    private TrafTerm term;

    /**
     * Selecting the preferences item makes the terminal start an activity for a result; that
     * intent is taken from the shadow and used to set up TermPreferences, so the test works on the
     * screen the app asked for.
     */
    private TermPreferences openPreferences() {
        term.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Intent intent = shadowOf(term).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TermPreferences.class, intent).setup().get();
    }

    /** The background and the text colours the terminal is drawn in. */
    private List<Integer> drawnColours() {
        List<Integer> colours = new ArrayList<>();
        // Only the first drawRect is kept, as the background fill, and each drawText beginning
        // with 'h' adds its colour; with "hi" on screen the list is [background, text].
        term.emulatorView.onDraw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (colours.isEmpty()) {
                    colours.add(paint.getColor());
                }
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                if (text[index] == 'h') {
                    colours.add(paint.getColor());
                }
            }
        });
        return colours;
    }

    @Test
    public void settingsShowTheirValuesAndApplyOnReturn() {
        term = start();
        // The text must start with 'h' for drawnColours to find a text colour.
        term.emulatorView.appendText("hi", 0);
        idle(20);
        assertEquals(List.of(0xff344ebd, 0xffffffff), drawnColours());

        TermPreferences settings = openPreferences();
        // Each summary must end with two spaces and the current value in brackets.
        String[][] summaries = {{"fontsize", "[18]"}, {"color", "[White on Blue]"}, {"wakelock", "[Screen Dim]"},
            {"bthAttempts", "[2]"}, {"bthConnectDelay", "[5]"}, {"bthCommandMode", "[///]"}, {"bthSppUnit", "[RN]"}};
        for (String[] summary : summaries) {
            assertTrue(summary[0], settings.findPreference(summary[0]).getSummary().toString().endsWith("  " + summary[1]));
        }
        ((ListPreference) settings.findPreference("color")).setValue("1");
        // The summary follows the new value at once, before the screen closes.
        assertTrue(settings.findPreference("color").getSummary().toString().endsWith("  [White on Black]"));
        // A touch down at (-5, -5), outside the window, must finish the preferences screen.
        settings.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, -5, -5, 0));
        assertTrue(settings.isFinishing());

        // The colours change only once the terminal gets this result, with request code 4.
        term.onActivityResult(4, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(0xff000000, 0xffffffff), drawnColours());
    }

    @Test
    public void wakeLockFollowsTheSetting() {
        term = start();
        ListPreference wakeLock = (ListPreference) openPreferences().findPreference("wakelock");
        // Value "4" must leave a held wake lock whose mFlags, read by reflection, equal
        // FULL_WAKE_LOCK; value "0" below leaves the latest lock released.
        wakeLock.setValue("4");
        term.onActivityResult(4, Activity.RESULT_CANCELED, null);
        PowerManager.WakeLock full = ShadowPowerManager.getLatestWakeLock();
        assertTrue(full.isHeld());
        assertEquals(PowerManager.FULL_WAKE_LOCK, (int) ReflectionHelpers.getField(full, "mFlags"));

        wakeLock.setValue("0");
        term.onActivityResult(4, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aboutShowsTheVersion() {
        term = start();
        term.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        assertEquals("TrafTerm Version 3.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(dialogMessage().startsWith("Traffic Controller Terminal"));
    }

    /**
     * Request code 6 with Return_Chosen "iBus Settings" makes the terminal start
     * iBusSettingsActivity; after OK, the result code and intent the dialog set are fed back with
     * receiveResult, as on a real return.
     */
    private void ibusSettings(String lvcc, String tsn) {
        term.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("Return_Chosen", "iBus Settings"));
        Intent intent = shadowOf(term).getNextStartedActivityForResult().intent;
        iBusSettingsActivity settings = Robolectric.buildActivity(iBusSettingsActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.lvcc)).setText(lvcc);
        ((EditText) settings.findViewById(R.id.tsn)).setText(tsn);
        settings.findViewById(R.id.ok).performClick();
        shadowOf(term).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    @Test
    public void iBusSettingsAreSavedAndAnEmptyFieldKeepsItsValue() {
        term = start();
        ibusSettings("5", "7");
        assertEquals(5, term.prefs.getInt("iBus LVCC", 0));
        assertEquals(7, term.prefs.getInt("iBus TSN", 0));
        // An empty LVCC and a non-number TSN must both leave the stored 5 and 7 unchanged.
        ibusSettings("", "x");
        assertEquals(5, term.prefs.getInt("iBus LVCC", 0));
        assertEquals(7, term.prefs.getInt("iBus TSN", 0));
    }
}
