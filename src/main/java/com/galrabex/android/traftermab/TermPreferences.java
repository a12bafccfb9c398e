/*
 * Preference screen that loads R.xml.preferences and keeps each handled preference's summary
 * showing its current value. onCreate registers the activity as a change listener and fills every
 * summary once using the wildcard key "*". Each later change calls updateSummaries with just the
 * changed key. A press outside the window closes the activity, and so does the home action.
 */
package com.galrabex.android.traftermab;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.MotionEvent;

public class TermPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * currentPref, summaryBase and currentValue are scratch fields that each block of
	 * updateSummaries overwrites in turn.
	 */
	private Preference currentPref;
	@Override
	public boolean dispatchTouchEvent(MotionEvent m){
	    // Close the dialog-styled activity when touched outside its bounds
	    Rect dialogBounds = new Rect();
	    getWindow().getDecorView().getHitRect(dialogBounds);
	    // Only an ACTION_DOWN whose coordinates fall outside the decor view's hit rectangle
	    // finishes the activity. Every event, including that one, is still passed on to the
	    // superclass.
	    if (!dialogBounds.contains((int) m.getX(),(int)m.getY()) && m.getAction() == MotionEvent.ACTION_DOWN) this.finish();
	    return super.dispatchTouchEvent(m);
	}
	private String summaryBase;
	String currentValue;
	
	/**
	 * The key "*" refreshes all seven handled summaries. Any other key refreshes only the entry it
	 * matches case-insensitively, and an unhandled key changes nothing.
	 */
	private void updateSummaries(SharedPreferences prefs,String key){

        if(key.compareToIgnoreCase("*") == 0 || key.compareToIgnoreCase("fontsize") == 0){
            currentPref = findPreference("fontsize");
            summaryBase = getString(R.string.summary_fontsize_preference);
            currentValue = prefs.getString("fontsize","");
            // Free-form values are shown bracketed after the resource text; for example a stored
            // 12 appends "  [12]".
            currentPref.setSummary(summaryBase.concat("  [").concat(currentValue).concat("]"));
        }
        if(key.compareToIgnoreCase("*") == 0 || key.compareToIgnoreCase("color") == 0){
            currentPref = findPreference("color");
            summaryBase = getString(R.string.summary_color_preference);
            currentValue = prefs.getString("color","");
            // color is stored as a string and parsed here. A non-numeric stored value makes
            // parseInt throw NumberFormatException. Only 1 and 0 have their own labels, and every
            // other number shows White on Blue.
            switch(Integer.parseInt(currentValue)){
                case 1:
                    currentPref.setSummary(summaryBase.concat("  [White on Black]"));
                    break;
                case 0:
                    currentPref.setSummary(summaryBase.concat("  [Black on White]"));
                    break;
                default:
                    currentPref.setSummary(summaryBase.concat("  [White on Blue]"));
            }
        }

        if(key.compareToIgnoreCase("*") == 0 || key.compareToIgnoreCase("bthAttempts") == 0){
            currentPref = findPreference("bthAttempts");
            summaryBase = getString(R.string.summary_bthAttempts_preference);
            currentValue = prefs.getString("bthAttempts","");
            // bthAttempts and bthConnectDelay below are shown verbatim, like fontsize, without
            // parsing.
            currentPref.setSummary(summaryBase.concat("  [").concat(currentValue).concat("]"));
        }

        if(key.compareToIgnoreCase("*") == 0 || key.compareToIgnoreCase("bthConnectDelay") == 0){
            currentPref = findPreference("bthConnectDelay");
            summaryBase = getString(R.string.summary_ConnectDelay_preference);
            currentValue = prefs.getString("bthConnectDelay","");
            currentPref.setSummary(summaryBase.concat("  [").concat(currentValue).concat("]"));
        }

        if(key.compareToIgnoreCase("*") == 0 || key.compareToIgnoreCase("bthCommandMode") == 0){
            currentPref = findPreference("bthCommandMode");
            summaryBase = getString(R.string.summary_CommandMode_preference);
            currentValue = prefs.getString("bthCommandMode","");
            // Command mode 1 shows $$$ and 0 shows ///, while any other number falls to +++.
            switch(Integer.parseInt(currentValue)){
                case 1:
                    currentPref.setSummary(summaryBase.concat("  [$$$]"));
                    break;
                case 0:
                    currentPref.setSummary(summaryBase.concat("  [///]"));
                    break;
                default:
                    currentPref.setSummary(summaryBase.concat("  [+++]"));
            }
        }
        if(key.compareToIgnoreCase("*") == 0 || key.compareToIgnoreCase("bthSppUnit") == 0){
            currentPref = findPreference("bthSppUnit");
            summaryBase = getString(R.string.summary_SppUnit_preference);
            currentValue = prefs.getString("bthSppUnit","");
            // Adapter type 1, 2 and 3 have labels; 0 and every other number show CB.
            switch(Integer.parseInt(currentValue)){
                case 1:
                    currentPref.setSummary(summaryBase.concat("  [RN]"));
                    break;
                case 2:
                    currentPref.setSummary(summaryBase.concat("  [LM Old]"));
                    break;
                case 3:
                    currentPref.setSummary(summaryBase.concat("  [LM New]"));
                    break;
                default:
                    currentPref.setSummary(summaryBase.concat("  [CB]"));
                    break;
            }
        }
        if(key.compareToIgnoreCase("*") == 0 || key.compareToIgnoreCase("wakelock") == 0){
            currentPref = findPreference("wakelock");
            summaryBase = getString(R.string.summary_WakeLock_preference);
            currentValue = prefs.getString("wakelock","");
            // Wake lock values 1 to 4 map to increasing levels, and any other number, including 0,
            // shows None.
            switch(Integer.parseInt(currentValue)){
                case 1:
                    currentPref.setSummary(summaryBase.concat("  [Partial]"));
                    break;
                case 2:
                    currentPref.setSummary(summaryBase.concat("  [Screen Dim]"));
                    break;
                case 3:
                    currentPref.setSummary(summaryBase.concat("  [Screen Bright]"));
                    break;
                case 4:
                    currentPref.setSummary(summaryBase.concat("  [Full]"));
                    break;
                default:
                    currentPref.setSummary(summaryBase.concat("  [None]"));
            }
        }
	}
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
            super.onCreate(savedInstanceState); 
            setTitle("Preferences");
            addPreferencesFromResource(R.xml.preferences); 
            // The listener is registered on the same SharedPreferences that is passed to the
            // initial full refresh, so later edits arrive through onSharedPreferenceChanged.
            SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
            settings.registerOnSharedPreferenceChangeListener(this);
            updateSummaries(settings,"*");
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // The home action finishes the activity, then falls through to the default break.
	        case android.R.id.home:
	            this.finish();
	        default:
	            break;
	    }
		// false is returned for every item, including home, so the selection is not reported as
		// consumed.
		return false;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the changed key is passed on, so only that preference's summary is rebuilt.
		updateSummaries(prefs,key);
	}

}
