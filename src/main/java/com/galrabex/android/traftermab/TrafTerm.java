package com.galrabex.android.traftermab;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Main Activity for this Application
 */

public class TrafTerm extends Activity {

	SharedPreferences prefs;
	/**
	 * When set, onResume skips all its checks; onStart clears it.
	 */
	boolean resumeSuppressed;
	String connectedDeviceName = null;
	boolean connecting , connected;
	boolean bluetoothEnabledByApp;
	/**
	 * Static, so other classes reach the connection through TrafTerm. It is only created when
	 * onCreate finds a Bluetooth adapter.
	 */
	public static TerminalConnection connection = null;
	private boolean menuInvalidating = false;
	/**
	 * Set in onCreateOptionsMenu and null until the menu is first built, hence the null checks.
	 */
	MenuItem fileMenuItem;
	MenuItem connectMenuItem;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Request codes:
	 *
	 * The code of the request that is used when starting an activity for
	 * result to create a File Chooser Dialog
	 */
	private static final int FILE_SELECT_CODE = 5;


	/**
	 * The code of the request that is used when starting an activity
	 * for result to create the Settings Page
	 */
	private static final int SETTINGS_PAGE_CODE = 4;

	/**
	 * The code of the request that is used when starting an activity
	 * for result to create the Controller Type Dialog
	 */
	private static final int CONTROLLER_LIST_CODE = 3;

	/**
	 * The code of the request that is used when starting an activity
	 * for result to create the "No Bluetooth" Dialog
	 */
	private static final int NO_BLUETOOTH_CODE = 2;

	/**
	 * The code of the request that is used when starting an activity
	 * for result to list all the Bluetooth devices.
	 */
	private static final int SELECT_BLUETOOTH_DEVICE_CODE = 1;

	// ------------------------------------------------------------------------
	// SOME MAGIC NUMBERS
	// ------------------------------------------------------------------------

	/**
	 * Font size, limited to the range 0 to 60
	 */
	private int fontSize = 18;

	/**
	 * The color value is an index into the following list.
	 */
	private int colorSchemeIndex = 2;

	/**
	 * Color pairs handed to the emulator view
	 */
	private static final int[][] colorSchemes = {
			{0xff000000, 0xffffffff}, {0xffffffff, 0xff000000},
			{0xffffffff, 0xff344ebd}};

	private static String[] controlKeyEntries;
	private static final int[] controlKeyCodes = {KeyEvent.KEYCODE_DPAD_CENTER,
			KeyEvent.KEYCODE_AT, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT};

	/**
	 * Index into the control key list.
	 */
	private int controlKeyIndex = 0;

	/**
	 * Taken from controlKeyCodes in applyDisplaySettings. This key toggles the key handler instead
	 * of being sent.
	 */
	private int toggleKeyCode;

	private AlertDialog dialog = null;

	/**
	 * The selected Bluetooth device
	 */
	static BluetoothDevice bluetoothDevice;
	BluetoothAdapter bluetoothAdapter = null;

	/**
	 * This is a pointer at an Input Method Manager.
	 */
	static InputMethodManager inputMethodManager;

	/**
	 * Our main view.			
	 */
	EmulatorView emulatorView;

	private KeyHandler keyHandler;

	/**
	 * Static and set in onCreate after the Bluetooth check; getActionBarHeight needs it set.
	 */
	private static ActionBar actionBar;

	/**
	 * The boolean that indicates the status of a reconnect attempt
	 */
	boolean reconnectPending = false;

	// ------------------------------------------------------------------------
	// METHODS
	// ------------------------------------------------------------------------

	private int readIntPref(String key, int defaultValue, int maxValue) {
		String stringDefault = Integer.toString(defaultValue);
		int value;
		try {		
			// The preference is stored as a string. Text that does not parse falls back to
			// defaultValue.
			value = Integer.parseInt(prefs.getString(key, stringDefault));			
		} catch (NumberFormatException e) {
			value = defaultValue;
		}
		// Clamped to 0..maxValue: "75" with maxValue 60 gives 60, and "-3" gives 0. Callers rely
		// on this to index arrays.
		value = Math.max(0, Math.min(value, maxValue));
		return value;
	}

	/**
	 * @param resource : The Raw Resource to be copied
	 * @param subfolder : The subfolder in the External Storage
	 * @param file : The file name
	 */
	private void copyRawResourceToSdCard(int resource, String subfolder,
			String file) {
		String sdCard;
		File folderCheck = new File(Environment.getExternalStorageDirectory()
				.getPath());
		// subfolder must begin and end with a separator, as in "/TrafTerm/Script/", because the
		// parts are joined by plain concatenation.
		File fileCheck = new File(folderCheck.getPath() + subfolder + file);

		// An existing file is left as it is, so edits to the copied scripts survive later
		// launches. Nothing is copied unless storage is mounted.
		if (!fileCheck.exists()) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				sdCard = Environment.getExternalStorageDirectory().getPath();
				InputStream in = getResources().openRawResource(resource);
				OutputStream out = null;
				try {
					out = new FileOutputStream(new File(sdCard + subfolder,
							file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				// Nothing to copy into when the target could not be created
				if (out == null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return;
				}

				byte[] buff = new byte[1024];
				int read = 0;
				try {
					// Copies in 1024-byte chunks until read returns -1, writing only the bytes
					// actually read.
					while ((read = in.read(buff, 0, buff.length)) != -1) {
						out.write(buff, 0, read);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * @param keyCode : The key code to be checked
	 * @param event : the object containing the key event
	 * @return : boolean indicating system key
	 */
	private boolean isSystemKey(int keyCode, KeyEvent event) {
		// Decided from the event alone; keyCode is not consulted.
		return event.isSystem();
	}

	/**
	 * Called when a key is pressed or released. Provides a conduit to toggle
	 * the keyboard
	 * @param keyCode : The key code to be checked
	 * @param down : A boolean that is true if a key has just been pressed
	 * @return : true if the key is the toggle key
	 */
	private boolean forwardToggleKey(int keyCode, boolean down) {
		boolean result = false;

		// Both press and release of the toggle key go to the key handler and are consumed, so the
		// key never reaches the connection.
		if (keyCode == toggleKeyCode) {
			keyHandler.setToggle(down);
			result = true;
		}

		return result;
	}

	/**
	 * Called when the Enter key or the arrow keys are pressed .
	 * @param keyCode : The key code.
	 * @param down : Indicates key-down.
	 * @return : boolean True if the event was handled
	 */
	private boolean handleArrowKey(int keyCode, boolean down) {
		boolean result = false;

		byte arrowContent[] = new byte[1];

		// DPAD_UP, DOWN, LEFT, RIGHT and CENTER are consecutive key codes, so this range covers
		// exactly those five.
		if (keyCode >= KeyEvent.KEYCODE_DPAD_UP
				&& keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) {

			if (down) { // Keydown
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					// Centre sends a carriage return.
					arrowContent[0] = 13;

					connection.write(arrowContent);
				} else {
					char codePoint;
					switch (keyCode) {
					case (KeyEvent.KEYCODE_DPAD_LEFT):
						codePoint = 'D';
						break;
					case (KeyEvent.KEYCODE_DPAD_RIGHT):
						codePoint = 'C';
						break;
					case (KeyEvent.KEYCODE_DPAD_DOWN):
						codePoint = 'B';
						break;
					default:
						codePoint = 'A';
						break;
					}

					// Arrows go out as ESC, then 'O' in application cursor mode or '[' otherwise,
					// then the letter, one byte per write. Up in normal mode is ESC [ A. The
					// switch default covers DPAD_UP, the only code left in the range.
					arrowContent[0] = 27;
					connection.write(arrowContent);

					if (emulatorView.isApplicationCursorMode()) {
						arrowContent[0] = 'O';
					} else {
						arrowContent[0] = '[';
					}
					connection.write(arrowContent);

					arrowContent[0] = (byte) codePoint;
					connection.write(arrowContent);
				}

			}

			// Key-up of these keys is also claimed, so it never reaches the key handler.
			result = true;
		}
		return result;
	}

	/**
	 * Opens the log file, asking first when it already exists
	 * @param filePath : The path of the log file
	 */
	private void openLogFile(String filePath) {
		File file = new File(filePath);

		if (file.isFile()) {
			// The path stays in TransferState.filePath while the Append, OverWrite or Cancel
			// choice is pending. The listeners are given only the activity.
			TransferState.filePath = filePath;
			AlertDialog.Builder alrt = new AlertDialog.Builder(this);
			alrt.setTitle("File Already Exists ?")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setCancelable(true)
			.setPositiveButton("Append", new OpenFileListener(this))
			.setNeutralButton("OverWrite", new OverwriteFileListener(this))
			.setNegativeButton("Cancel", new DismissDialogListener(this));
			AlertDialog alert = alrt.create();
			alert.show();

		} else {
			try {
				// A new log file is opened without appending. logOpen is set only once the writer
				// exists.
				TransferState.logWriter = new BufferedWriter(new FileWriter(
						filePath, false));
				TransferState.logOpen = true;
				if (fileMenuItem != null){
					fileMenuItem.setIcon(R.drawable.ic_menu_close_clear_cancel);
					fileMenuItem.setTitle(R.string.op_close_file);
				}

				Toast fileToast = Toast.makeText(getApplicationContext(),
						"File Opened", Toast.LENGTH_SHORT);
				fileToast.setGravity(Gravity.CENTER, fileToast.getXOffset() / 2,
						fileToast.getYOffset() / 2);
				fileToast.show();

				refreshOptionsMenu();
			} catch (IOException e) {
				e.printStackTrace();
				TransferState.logOpen = false;
				Toast fileToast = Toast.makeText(getApplicationContext(),
						"Unable to Open File", Toast.LENGTH_LONG);
				fileToast.setGravity(Gravity.CENTER, fileToast.getXOffset() / 2,
						fileToast.getYOffset() / 2);
				fileToast.show();
			}
		}
	}

	/**
	 * Builds the serial setting command for the Bluetooth adapter and sends it
	 * @param controllerType : The controller type chosen in the Controller Dialog
	 */
	private void applySerialSetting(String controllerType) {
		int baud = 9600;
		int data = 8;
		int stop = 1;

		// Any controller choice clears the iBus reroute flag and commits it before the new
		// settings are worked out.
		if (TransferState.iBusRerouteFlag){
			TransferState.iBusRerouteFlag = false;
			prefs.edit().putBoolean("iBusRerouteFlag", TransferState.iBusRerouteFlag).commit();
		}

		// Names are matched ignoring case. An unknown name falls through to 1200 baud, 7/3, which
		// then becomes seven-bit mode just like "Standard".
		if (controllerType.compareToIgnoreCase("Standard") == 0) {
			baud = 1200;
			data = 7;
			stop = 3;
		} else if (controllerType.compareToIgnoreCase("Siemens ST800 / ST900") == 0) {
			baud = 19200;
			data = 7;
			stop = 3;
		} else if (controllerType.compareToIgnoreCase("Peek TRX / PTC1") == 0) {
			baud = 9600;
			data = 7;
			stop = 3;
		} else if (controllerType.compareToIgnoreCase("Siemens Gemini 9600") == 0) {
			baud = 9600;
			data = 7;
			stop = 3;
		} else if (controllerType.compareToIgnoreCase("Siemens Gemini 57600") == 0) {
			baud = 57600;
			data = 7;
			stop = 3;
		} else if (controllerType.compareToIgnoreCase("RMS Firmware") == 0) {
			baud = 57600;
			data = 8;
			stop = 1;		
		} else if (controllerType.compareToIgnoreCase("iBus RTIG") == 0){
			baud = 38400;
			data = 8;
			stop = 1;		
		} else if (controllerType.compareToIgnoreCase("Peek Chameleon 9600") == 0){
			baud = 9600;
			data = 8;
			stop = 1;		
		} else if (controllerType.compareToIgnoreCase("Peek Chameleon 57600") == 0){
			baud = 57600;
			data = 8;
			stop = 1;		
		}  else {
			baud = 1200;
			data = 7;
			stop = 3;
		}

		// Seven data bits with three stop bits act only as a marker here. Every such controller is
		// put in seven-bit mode, and the adapter itself is set to 8 data bits and 1 stop bit.
		// "Siemens ST800 / ST900", for example, ends up at 19200 baud, 8/1, with sevenBit true.
		if ((data == 7) && (stop == 3)) {
			TransferState.sevenBit = true;
			data = 8;
			stop = 1;
		} else {
			TransferState.sevenBit = false;
		}

		if (data != 8) {
			TransferState.needsParity = true;
		} else {
			TransferState.needsParity = false;
		}

		prefs.edit().putBoolean("Seven Bit", TransferState.sevenBit).commit();

		// bthCommandMode is clamped to 0..2 by loadPreferences, so the default branch covers mode
		// 0.
		switch (TransferState.bthCommandMode) {
		case 1:
			TransferState.commandPrefix = "$$$";
			break;
		case 2:
			TransferState.commandPrefix = "+++";
			break;
		default:
			TransferState.commandPrefix = "///";
			break;
		}

		String serialCommand;
		// bthSppUnit is clamped to 0..3. Units 1 to 3 each have their own command form, and unit 0
		// uses the AT*AMRS form. Every branch sets both serialCommand and
		// TransferState.commandSuffix.
		switch (TransferState.bthSppUnit) {
		case 1:
			String suBaudCode;
			switch (baud) {
			case 2400:
				suBaudCode = "24";
				TransferState.commandSuffix = "2400";
				break; 
			case 19200:
				suBaudCode = "19";
				TransferState.commandSuffix = "19.2";
				break; 
			case 38400:
				suBaudCode = "38";
				TransferState.commandSuffix = "38.4";
				break; 	
			case 4800:
				suBaudCode = "48";
				TransferState.commandSuffix = "4800";
				break;
			case 57600:
				suBaudCode = "57";
				TransferState.commandSuffix = "57.6";			
				break; 
			case 9600:
				suBaudCode = "96";
				TransferState.commandSuffix = "9600";
				break;
			case 115200:
				suBaudCode = "11";
				TransferState.commandSuffix = "115K";	
				break;
			case 230400:
				suBaudCode = "23";
				TransferState.commandSuffix = "230K";
				break; 
			case 460800:
				suBaudCode = "46";
				TransferState.commandSuffix = "460K";	
				break; 
			case 921600:
				suBaudCode = "92";
				TransferState.commandSuffix = "921K";		
				break;
			default: 
				suBaudCode = "12";
				TransferState.commandSuffix = "1200";
				break;
			}
			// For 57600 baud this gives "SU,57\r" and a suffix of "U,57.6,N\r".
			serialCommand = "SU," + suBaudCode + "\r";
			TransferState.commandSuffix = "U," + TransferState.commandSuffix + ",N\r";
			break;
		case 2:
			String atlBaudCode;
			switch (baud) {
			case 2400:
				atlBaudCode = "L#";
				break; 
			case 19200:
				atlBaudCode = "L2";
				break; 
			case 38400:
				atlBaudCode = "L3";
				break; 	
			case 4800:
				atlBaudCode = "L0";
				break;
			case 57600:
				atlBaudCode = "L4";			
				break; 
			case 9600:
				atlBaudCode = "L1";
				break;
			case 115200:
				atlBaudCode = "L5";	
				break;
			case 230400:
				atlBaudCode = "L6";
				break; 
			case 460800:
				atlBaudCode = "L7";		
				break;
			default: 
				atlBaudCode = "L*";
				break;
			}
			// For 9600 baud this gives "ATL1\r". Rates without a code here, such as 1200 or
			// 921600, get "L*".
			serialCommand = "AT" + atlBaudCode + "\r";
			TransferState.commandSuffix = "ATO\r";
			break;
		case 3:
			String atBaudCode;
			switch (baud) {
			case 2400:
				atBaudCode = "11";
				break; 
			case 19200:
				atBaudCode = "14";
				break; 
			case 38400:
				atBaudCode = "15";
				break; 	
			case 4800:
				atBaudCode = "12";
				break;
			case 57600:
				atBaudCode = "16";
				break; 
			case 9600:
				atBaudCode = "13";
				break;
			case 115200:
				atBaudCode = "17";	
				break;
			case 230400:
				atBaudCode = "18";
				break; 
			case 460800:
				atBaudCode = "19";	
				break; 
			case 921600:
				atBaudCode = "20";		
				break;
			default: 
				atBaudCode = "10";
				break;
			}
			// For 57600 baud this gives "AT+BAUD16\r". Rates not listed fall back to "10".
			serialCommand = "AT+BAUD" + atBaudCode + "\r";
			TransferState.commandSuffix = "AT+AUTO\r";
			break;
		default:
			// Fields are the baud code, data-bit code, parity, stop-bit code, then the fixed
			// ",2,1,1". For 9600 baud, 8 data bits and 1 stop bit the command is
			// "AT*AMRS=5,1,1,1,2,1,1\r".
			serialCommand = "AT*AMRS=";
			switch (baud) {
			case 4800:
				//Port rate 4800
				serialCommand += "4";
				break;
			case 9600:
				//Port rate 9600
				serialCommand += "5";
				break;
			case 19200:
				//Port rate 19200
				serialCommand += "6";
				break;
			case 38400:
				//Port rate 38400
				serialCommand += "7";
				break;
			case 57600:
				//Port rate 57600
				serialCommand += "8";
				break;
			case 115200:
				//Port rate 115200
				serialCommand += "9";
				break;
			case 230400:
				//Port rate 230400
				serialCommand += "10";
				break;
			case 460800:
				//Port rate 460800
				serialCommand += "11";
				break;
			case 921600:
				//Port rate 921600
				serialCommand += "12";
				break;
			case 2400:
				//Port rate 2400
				serialCommand += "3";
				break;
			case 300:
				//Port rate 300
				serialCommand += "1";
				break;
			default:
				//Port rate 1200
				serialCommand += "2";
				break;
			}
			serialCommand += ",";

			switch (data) {
			case 8:
				//8 Data Bits
				serialCommand += "1";
				break;
			case 6:
				//6 Data Bits
				serialCommand += "3";
				break;
			case 5:
				//5 Data Bits
				serialCommand += "4";
				break;
			default:
				//7 Data Bits
				serialCommand += "2";
				break;
			}
			serialCommand += ",";

			//No Parity
			serialCommand += "1";
			serialCommand += ",";

			switch (stop) {
			case 1:
				//1 Stop Bit
				serialCommand += "1";
				break;
			case 2:
				//2 Stop Bits
				serialCommand += "2";
				break;
			default:
				serialCommand += "3";
				break;
			}
			serialCommand += ",2,1,1";
			serialCommand += "\r";

			TransferState.commandSuffix = "AT*ADDM\r";

			break;
		}

		// The task is handed only the activity, so the command is left in
		// TransferState.filePath before the thread starts.
		TransferState.filePath = serialCommand;

		new Thread(new ApplySettingsRunnable(this)).start();
	}

	/**
	 * Sends a 8 bit file
	 * @param filePath : The string path of the 8 bit file.
	 */
	private void send8bnFile(String filePath) {

		TransferState.filePath = filePath;

		new Thread(new SendFileRunnable(this)).start();

	}

	/**
	 * Sends a program (binary) file
	 * @param filePath : The string path of the binary file.
	 */
	private void sendFirmwareFile(String filePath) {

		TransferState.filePath = filePath;

		new Thread(new XModemSender(this)).start();

	}

	/**
	 * Sends a script file
	 * @param filePath : The string path of the script file.
	 */
	private void sendScriptFile(String filePath) {
		TransferState.filePath = filePath;

		new Thread(new ScriptSendTask(this)).start();
	}

	/**
	 * Create the TrafTerm subdirectories and copy the default STM files
	 */
	private void createTrafTermDirs() {
		File folderCheck = new File(Environment.getExternalStorageDirectory()
				.getPath());
		String subfolder = File.separator;
		// mkdirs creates missing parents and leaves existing folders alone, so this is harmless on
		// every start.
		new File(folderCheck.getPath() + subfolder + "TrafTerm" + subfolder + "MOVA"
				+ subfolder).mkdirs();

		folderCheck = new File(Environment.getExternalStorageDirectory()
				.getPath());
		subfolder = File.separator;
		new File(folderCheck.getPath() + subfolder + "TrafTerm" + subfolder + "Script"
				+ subfolder).mkdirs();

		folderCheck = new File(Environment.getExternalStorageDirectory()
				.getPath());
		subfolder = File.separator;
		new File(folderCheck.getPath() + subfolder + "TrafTerm" + subfolder + "Firmware"
				+ subfolder).mkdirs();

		folderCheck = new File(Environment.getExternalStorageDirectory()
				.getPath());
		subfolder = File.separator;
		new File(folderCheck.getPath() + subfolder + "TrafTerm" + subfolder + "8bn"
				+ subfolder).mkdirs();

		folderCheck = new File(Environment.getExternalStorageDirectory()
				.getPath());
		subfolder = File.separator;
		new File(folderCheck.getPath() + subfolder + "TrafTerm" + subfolder + "Log"
				+ subfolder).mkdirs();

		//Default STM script files

		String file = "_MICROSENSE STM.txt";
		int resource = R.raw.mtcstm;
		subfolder = File.separator + "TrafTerm" + File.separator + "Script"
				+ File.separator;

		copyRawResourceToSdCard(resource, subfolder, file);

		file = "_SIEMENS STM.txt";
		resource = R.raw.siemensstm;
		subfolder = File.separator + "TrafTerm" + File.separator + "Script"
				+ File.separator;

		copyRawResourceToSdCard(resource, subfolder, file);

		file = "_PEEK STM.txt";
		resource = R.raw.peekstm;
		subfolder = File.separator + "TrafTerm" + File.separator + "Script"
				+ File.separator;

		copyRawResourceToSdCard(resource, subfolder, file);

	}

	/**
	 * Sends a MOVA data file
	 */
	private void sendMovaFile(String filePath) {
		TransferState.filePath = filePath;

		new Thread(new MovaDataSendTask(this)).start();

	}

	/**
	 * Loads preferences from Terminal Preference Activity
	 */
	private void loadPreferences() {

		TransferState.sevenBit = prefs.getBoolean("Seven Bit", true);
		TransferState.controllerName = prefs.getString("Controller", "Standard");

		TransferState.autoLf = prefs.getBoolean("autolf", false);
		TransferState.follow = prefs.getBoolean("follow", false);
		TransferState.termBsKeyMap = prefs.getBoolean("termbskeymap", true);

		// The current TransferState values serve as defaults, so those set in onCreate apply until
		// the user saves a setting.
		TransferState.wakeLockMode = readIntPref("wakelock", TransferState.wakeLockMode, 4);
		TransferState.autoConnect = prefs.getBoolean("autoconnect", true);

		TransferState.autoDisconnect = prefs.getBoolean("autodisconnect", true);
		TransferState.bthAttempts = readIntPref("bthAttempts", TransferState.bthAttempts, 10);
		TransferState.bthConnectDelay = readIntPref("bthConnectDelay", TransferState.bthConnectDelay, 10);
		TransferState.bthCommandMode = readIntPref("bthCommandMode", TransferState.bthCommandMode, 2);
		TransferState.bthSppUnit = readIntPref("bthSppUnit", TransferState.bthSppUnit, 3);

		reconnectPending = false;

		fontSize = readIntPref("fontsize", fontSize, 60);
		// Maxima of length - 1 keep both indexes valid for colorSchemes and controlKeyCodes.
		colorSchemeIndex = readIntPref("color", colorSchemeIndex, colorSchemes.length - 1);
		controlKeyIndex = readIntPref("controlkey", controlKeyIndex, controlKeyCodes.length - 1);

		//iBus parameters
		TransferState.iBusLvcc = prefs.getInt("iBus LVCC", 1);
		TransferState.iBusTsn = prefs.getInt("iBus TSN", 1);
		TransferState.iBusRerouteFlag = prefs.getBoolean("iBusRerouteFlag", false);
		// A stored reroute flag can switch rerouteActive on, but never off here.
		if (TransferState.iBusRerouteFlag) {
			TransferState.rerouteActive = TransferState.iBusRerouteFlag;
		}
	}

	private void applyDisplaySettings() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// fontSize is scaled by display density, so 18 at density 2.0 gives 36.
		emulatorView.setFontSize((int) (fontSize * displayMetrics.density));
		applyColorScheme();
		toggleKeyCode = controlKeyCodes[controlKeyIndex];
	}

	/**
	 * Initialise the RMS
	 */
	private void initRmsController(){
		new Thread(new ResetPromptTask(this)).start();
	}

	/**
	 * Open the Settings Page (Preference Activity)
	 */
	private void openPreferences(){
		Intent startIntent = new Intent(this, TermPreferences.class);
		startActivityForResult(startIntent, SETTINGS_PAGE_CODE);
	}

	private void applyColorScheme() {
		int[] colors = colorSchemes[colorSchemeIndex];
		emulatorView.setColors(colors[0], colors[1]);
	}

	/**
	 * Shows the About Dialog
	 */
	private void showAboutDialog() {
		AlertDialog.Builder alrt = new AlertDialog.Builder(this);
		alrt.setTitle(getString(R.string.app_name) + " Version 3.00")
		.setMessage(
				"Traffic Controller Terminal" + "\n"
						+ "Jane Doe  Oct 2015"
						+"\n\n"
						+ "Any bug reports, comments or additions required please email support@mail.example")
						.setIcon(R.drawable.icon).setCancelable(true)
						.setPositiveButton("OK", new DialogCancelListener(this));
		AlertDialog alert = alrt.create();
		alert.show();
	}

	/**
	 * Extracts the Filename from the path
	 * @param name : file path string
	 * @return name : The filename extracted from the path string
	 */
	protected String getFileName(String name) {
		int i = -1;

		// Returns the text after the last '/', so "/x/TrafTerm/Log/a.txt" gives "a.txt". With no
		// slash, a trailing slash or an empty string, the input comes back unchanged.
		if (!name.isEmpty()) {
			i = name.lastIndexOf("/");
		}

		if (i >= 0 && i < name.length() - 1) {
			name = name.substring(i + 1);

			return name;
		}

		else 
			return name;

	}

	public void refreshOptionsMenu() {
		// The flag is true only between the two invalidate calls. onCreateOptionsMenu reads it to
		// choose SHOW_AS_ACTION_NEVER.
		menuInvalidating = true;
		invalidateOptionsMenu();
		menuInvalidating = false;
		invalidateOptionsMenu();
	}

	/**
	 * Creates and runs the clock synchronisation using clockMode
	 * as a parameter to select the time string type.
	 * Waits for the start of the next second before sending.
	 * @param clockMode : code to select time string type (1, 2 or 3)
	 */
	@SuppressWarnings("deprecation")
	protected void runClockSync(int clockMode) {

		// The second read here is the reference. The loop below polls every 25 ms until the clock
		// has moved past it, so commands go out just after a second boundary. The call blocks for
		// up to a second of polling plus the 1 s pauses after commands, 8 s of pauses in mode 1.
		Calendar timeMarker = Calendar.getInstance();
		// A Monday start with at least four days in week 1 gives ISO 8601 week numbers for
		// WEEK_OF_YEAR, which mode 1 sends. A 1 January that falls on a Friday is therefore in
		// week 53.
		timeMarker.setFirstDayOfWeek(Calendar.MONDAY);
		timeMarker.setMinimalDaysInFirstWeek(4);
		String[] listofMonths = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
				"JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
		do {
			Calendar newTimeMarker = Calendar.getInstance();
			if (timeMarker.get(Calendar.SECOND) == newTimeMarker
					.get(Calendar.SECOND)) {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					// Interrupted while still waiting, so nothing has been sent yet and the method
					// returns.
					emulatorView.appendText("\r\nError calculating clock values\r\n", 0);
					e.printStackTrace();
					return;
				}
			} else {
				switch (clockMode) {
				case 3:
				{
					// Space separated time, colon separated and compact dates

					timeMarker.add(Calendar.SECOND, 1);

					// timeMarker still holds the reference second, so adding 1 gives the second
					// that has just begun. At 14:07:59 on the 5th of March, year 2015, the strings
					// are "14 08 00\r", "05:03:15\r" and "050315\r".
					String timeString = String.format("%02d", timeMarker.get(Calendar.HOUR_OF_DAY)) + " "
							+ String.format("%02d", timeMarker.get(Calendar.MINUTE)) + " "
							+ String.format("%02d", timeMarker.get(Calendar.SECOND)) + "\r";

					// Calendar months are zero-based, hence the +1. The year keeps only its last
					// two digits, so 2015 gives "15".
					String ukDateString = String.format("%02d", timeMarker.get(Calendar.DAY_OF_MONTH)) + ":"
							+ String.format("%02d", (timeMarker.get(Calendar.MONTH) + 1)) + ":"
							+ Integer.valueOf(timeMarker.get(Calendar.YEAR)).toString().substring(2, 4) + "\r";

					String usDateString = String.format("%02d", timeMarker.get(Calendar.DAY_OF_MONTH))
							+ String.format("%02d", (timeMarker.get(Calendar.MONTH) + 1))
							+ Integer.valueOf(timeMarker.get(Calendar.YEAR)).toString().substring(2, 4) + "\r";

					// Each command is followed by a 1 s pause. An interrupt stops the remaining
					// commands and reports the error on screen.
					try {
						connection.sendText("TOD "+timeString, 0);
						Thread.sleep(1000);
						connection.sendText("CAL "+ukDateString, 0);
						Thread.sleep(1000);
						connection.sendText("CAL "+usDateString, 0);
					} catch (InterruptedException e) {
						emulatorView.appendText("\r\nError calculating clock values\r\n", 0);
						e.printStackTrace();
					}
				}
				break;

				case 1:
				{
					// STM commands followed by TOD updates

					timeMarker.add(Calendar.SECOND, 6);
					// STM values use the reference second plus 6 s. DAY_OF_WEEK runs from Sunday=1
					// to Saturday=7. Saturday is sent as 0, so Sunday to Friday become 1 to 6.
					int dayOffset;
					// Day Offset
					if (timeMarker.get(Calendar.DAY_OF_WEEK) == 7) {
						dayOffset = 0;
					} else {
						dayOffset = timeMarker.get(Calendar.DAY_OF_WEEK);
					}

					// Week Offset
					int weekOffset = timeMarker.get(Calendar.WEEK_OF_YEAR);
					if (weekOffset < 1) {
						weekOffset = 53 - weekOffset;
					}


					// Seven commands, each followed by a 1 s pause, so sending them takes about 7
					// s.
					final String[] microsenseCommands = {
							"PME=249\r",
							"STM 0=" + Integer.valueOf(dayOffset).toString()
							+ "\r",	"STM 1="
							+ Integer.valueOf(
									timeMarker.get(Calendar.HOUR_OF_DAY))
									.toString() + "\r",
									"STM 2=" + Integer.valueOf(timeMarker.get(Calendar.MINUTE)).toString() + "\r",
									"STM 3=" + Integer.valueOf(timeMarker.get(Calendar.SECOND)).toString() + "\r",
									"CKL=1\r",
									"WEK=" + Integer.valueOf(weekOffset).toString() + "\r" };
					try {
						for (int commandIndex = 0; commandIndex < microsenseCommands.length; commandIndex++) {
							connection.sendText(microsenseCommands[commandIndex], 0);
							Thread.sleep(1000);
						}

						// After those pauses the TOD values use the reference second plus 8 s in
						// total. listofMonths is indexed by the zero-based month directly, so the
						// date looks like "05MAR15\r".
						timeMarker.add(Calendar.SECOND, 2);

						final String[] rtcCommands = {
								"TOD=" + String.format("%02d",
										timeMarker.get(Calendar.HOUR_OF_DAY))
										+ ":"
										+ String.format(
												"%02d",
												timeMarker.get(Calendar.MINUTE))
												+ ":"
												+ String.format(
														"%02d",
														timeMarker.get(Calendar.SECOND))
														+ "\r",
														"TOD=" + String.format("%02d", timeMarker.get(Calendar.DAY_OF_MONTH))
														+ listofMonths[timeMarker.get(Calendar.MONTH)]
																+ Integer.valueOf(timeMarker.get(Calendar.YEAR)).toString()
																.substring(2, 4) + "\r" };

						connection.sendText(rtcCommands[0], 0);
						Thread.sleep(1000);
						connection.sendText(rtcCommands[1], 0);
					} catch (InterruptedException e) {
						emulatorView.appendText("\r\nError calculating clock values\r\n", 0);
						e.printStackTrace();
					}
				}
				break;

				case 2:
				{
					// TOD= and CAL= commands

					timeMarker.add(Calendar.SECOND, 1);

					// For the second after 14:07:59 on the 5th of March, year 2015, these are
					// "TOD=14:08:00\r" and "CAL=05/MAR/15\r".
					final String[] peekCommands = {
							"TOD=" + String.format("%02d",
									timeMarker.get(Calendar.HOUR_OF_DAY))
									+ ":"
									+ String.format("%02d",
											timeMarker.get(Calendar.MINUTE))
											+ ":"
											+ String.format("%02d",
													timeMarker.get(Calendar.SECOND))
													+ "\r",
													"CAL="
															+ String.format("%02d",
																	timeMarker.get(Calendar.DAY_OF_MONTH))
																	+ "/"
																	+ listofMonths[timeMarker.get(Calendar.MONTH)]
																			+ "/"
																			+ Integer.valueOf(
																					timeMarker.get(Calendar.YEAR)).toString()
																					.substring(2, 4) + "\r" };

					try {						
						connection.sendText(peekCommands[0], 0);
						Thread.sleep(1000);
						connection.sendText(peekCommands[1], 0);
					} catch (InterruptedException e) {
						emulatorView.appendText("\r\nError calculating clock values\r\n", 0);
						e.printStackTrace();
					}
				}
				break;

				// An unknown clockMode still waits for the second boundary and then sends nothing.
				default:
					break;
				}
				// Leaves the polling loop once the boundary has been handled, whichever mode ran.
				break;
			}
		} while (true);
	}

	/**
	 * Sends a Byte array to the Controller.
	 * @param sendBytes : the array of byte to be sent.
	 */
	public void sendBytes(byte[] sendBytes){
		connection.write(sendBytes);
	}

	/**
	 * Get the current State of the Terminal Connection
	 * @return : int
	 */
	public int getConnectionState(){
		return connection.getState();
	}



	/**
	 * Counts the lines in the file to be sent
	 * @param counter : not used; the path is taken from TransferState.filePath
	 * @return : The number of lines in the file
	 */
	protected int countFileLines(String counter) {
		// The argument is ignored; the path comes from TransferState.filePath. Setting
		// abortRequested stops early and returns the lines counted so far. A missing or unreadable
		// file puts a message on screen and returns what was counted, 0 if it could not be opened.
		int linesCount = 0;

		File file = new File(TransferState.filePath);

		try {

			FileInputStream fis = new FileInputStream(file);

			BufferedReader dataIn = new BufferedReader(
					new InputStreamReader(fis));

			String fileLine;
			while (!TransferState.abortRequested
					&& ((fileLine = dataIn.readLine()) != null)) {
				linesCount++;
			}
			dataIn.close();
			fis.close();
		} catch (FileNotFoundException e) {
			emulatorView.appendText("\r\nFile not found\r\n", 0);
			e.printStackTrace();
		} catch (IOException e) {
			emulatorView.appendText("\r\nError reading file\r\n", 0);
			e.printStackTrace();
		}

		return linesCount;

	}

	/**Toggles the soft keyboard
	 */
	public void toggleKeyboard() 
	{         
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}



	/**Returns the Action Bar Height.
	 */
	public int getActionBarHeight(){
		return actionBar.getHeight();
	}



	public void showMessageDialog(){
		// Skipped while finishing, since the dialog needs the activity's window. Title, text and
		// icon are read from SerialProtocol, so they must be set before the call. The dialog can
		// only be closed with OK.
		if (!isFinishing()) {
			AlertDialog.Builder alrt = new AlertDialog.Builder(this);
			alrt.setTitle(SerialProtocol.dialogTitle)
			.setMessage(SerialProtocol.dialogMessage)
			.setIcon(SerialProtocol.dialogIcon).setCancelable(false)
			.setPositiveButton("OK", new CancelAbortListener(this));
			AlertDialog alert = alrt.create();
			alert.show();
		}
	}

	public void showNoBluetoothDialog(){
		AlertDialog.Builder alrt = new AlertDialog.Builder(this);
		alrt.setMessage(R.string.alert_dialog_no_bt)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.app_name)
		.setCancelable(false)
		.setPositiveButton(R.string.alert_dialog_ok, new FinishActivityListener(this));
		// Kept in the dialog field, which onResume and onStop cancel.
		dialog = alrt.create();
		dialog.show();
	}

	public Runnable pendingTask = new TerminalStartTask(this);

	// The Handler that gets information back from the TerminalConnection
	final Handler handler = new TerminalHandler(this);

	/**
	 * Callback for activities that this activity launches.
	 * @see android.app.Activity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */               		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case SELECT_BLUETOOTH_DEVICE_CODE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BLuetoothDevice object
				bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
				// The MAC is saved before connecting so that onResume can reconnect to it later.
				prefs.edit().putString("Bluetooth MAC", address).commit();
				// Attempt to connect to the device
				connection.connect(bluetoothDevice);
			}
			break;

		case NO_BLUETOOTH_CODE:
			// When Handling the No Bluetooth Result
			if (resultCode == Activity.RESULT_OK) {
				showNoBluetoothDialog();
			}
			break;
	
		case CONTROLLER_LIST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// Returns with a Choice of Controller
				String controllerType = data.getExtras().getString(
						"Return_Chosen");
				TransferState.controllerName = controllerType;
				prefs.edit().putString("Controller", TransferState.controllerName).commit();
				// Serial Coms is applied based on controllerType
				applySerialSetting(controllerType);
			}
			break;
			
		// Codes 6 to 11 are literals. 6 is the utilities list, 7 to 10 are the file choosers it
		// opens, and 11 is the iBus settings page.
		case 6:
			if (resultCode == Activity.RESULT_OK) {
				File storage = new File(Environment.getExternalStorageDirectory()
						.getPath());
				String separator = File.separator;
				String utilityName = data.getExtras().getString(
						"Return_Chosen");
				if (utilityName.compareToIgnoreCase("RMS Initialise") == 0) {
					initRmsController();
				} else if (utilityName.compareToIgnoreCase("iBus Settings") == 0) {
					startActivityForResult(new Intent(this, iBusSettingsActivity.class), 11);
				} else {
					String state = Environment.getExternalStorageState();

					if (Environment.MEDIA_MOUNTED.equals(state)) {

						// Choices are tested one after another, but the names differ, so at most
						// one chooser starts. The START_PATH folders are the ones
						// createTrafTermDirs makes.
						if (utilityName.compareToIgnoreCase("Send 8bn File") == 0) {
							Intent intent = new Intent(this, FileDialog.class);
							intent.putExtra("START_PATH", storage + separator + "TrafTerm"
									+ separator + "8bn");
							SerialProtocol.dialogText = storage + separator + "TrafTerm"
									+ separator + "8bn";
							intent.putExtra("TITLE_TXT",
									"Send 8bn File");
							// can user select directories or not
							intent.putExtra("CAN_SELECT_DIR", false);
							intent.putExtra("SELECTION_MODE", 1);
							startActivityForResult(intent, 7);
						}

						if (utilityName.compareToIgnoreCase("Send Script File") == 0) {
							Intent intent = new Intent(this, FileDialog.class);
							intent.putExtra("START_PATH", storage + separator + "TrafTerm"
									+ separator + "Script");
							SerialProtocol.dialogText = storage + separator + "TrafTerm"
									+ separator + "Script";
							intent.putExtra("TITLE_TXT",
									"Send Script File");
							// can user select directories or not
							intent.putExtra("CAN_SELECT_DIR", false);
							intent.putExtra("SELECTION_MODE", 1);
							startActivityForResult(intent, 8);
						}

						if (utilityName.compareToIgnoreCase("Send MOVA Data") == 0) {
							Intent intent = new Intent(this, FileDialog.class);
							intent.putExtra("START_PATH", storage + separator + "TrafTerm"
									+ separator + "MOVA");
							SerialProtocol.dialogText = storage + separator + "TrafTerm"
									+ separator + "MOVA";
							intent.putExtra("TITLE_TXT",
									"Send MOVA Data");
							// can user select directories or not
							intent.putExtra("CAN_SELECT_DIR", false);
							intent.putExtra("SELECTION_MODE", 1);
							startActivityForResult(intent, 9);
						}

						if (utilityName.compareToIgnoreCase("Send RMS Firmware") == 0) {
							Intent intent = new Intent(this, FileDialog.class);
							intent.putExtra("START_PATH", storage + separator + "TrafTerm"
									+ separator + "Firmware");
							SerialProtocol.dialogText = storage + separator + "TrafTerm"
									+ separator + "Firmware";
							intent.putExtra("TITLE_TXT",
									"Send RMS Firmware");
							// can user select directories or not
							intent.putExtra("CAN_SELECT_DIR", false);
							intent.putExtra("SELECTION_MODE", 1);
							startActivityForResult(intent, 10);
						}
					} else {
						Toast toast = Toast.makeText(getApplicationContext(),
								"SD Card not accessible", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER,
								toast.getXOffset() / 2, toast.getYOffset() / 2);
						toast.show();
					}
				}
			}
			break;

		case 7:
			// 8bn File

			if (resultCode == Activity.RESULT_OK) {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// Intent results
					String filePath = data.getStringExtra("RESULT_PATH");
					File file = new File(filePath);

					// Only an existing regular file is sent; anything else is ignored without a
					// message.
					if (file.isFile()) {
						send8bnFile(filePath);
					}
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"SD Card not accessible", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
							toast.getYOffset() / 2);
					toast.show();
				}

			}

			break;

		case 8:
			// Script File

			if (resultCode == Activity.RESULT_OK) {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// Intent results
					String filePath = data.getStringExtra("RESULT_PATH");
					File file = new File(filePath);

					if (file.isFile()) {
						sendScriptFile(filePath);
					}
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"SD Card not accessible", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
							toast.getYOffset() / 2);
					toast.show();
				}
			}

			break;

		case 9:
			// MOVA Data File

			if (resultCode == Activity.RESULT_OK) {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// Intent results
					String filePath = data.getStringExtra("RESULT_PATH");
					File file = new File(filePath);

					if (file.isFile()) {
						sendMovaFile(filePath);
					}
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"SD Card not accessible", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
							toast.getYOffset() / 2);
					toast.show();
				}
			}
			break;

		case 10:
			// RMS Firmware File

			if (resultCode == Activity.RESULT_OK) {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// Intent results
					String filePath = data.getStringExtra("RESULT_PATH");
					File file = new File(filePath);

					if (file.isFile()) {
						sendFirmwareFile(filePath);
					}
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"SD Card not accessible", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
							toast.getYOffset() / 2);
					toast.show();
				}
			}
			break;

		case FILE_SELECT_CODE:
			// Log File chosen
			if (resultCode == Activity.RESULT_OK) {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// Intent results

					String filePath = data.getStringExtra("RESULT_PATH");

					// An empty path is ignored. openLogFile decides between a new file and the
					// append or overwrite question.
					if (!filePath.isEmpty()) {
						openLogFile(filePath);
					}

				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"SD Card not accessible", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
							toast.getYOffset() / 2);
					toast.show();
				}
			}
			break;

		case SETTINGS_PAGE_CODE:
			// Settings are reloaded whatever result code the page returns.
			int oldWakeLockMode = TransferState.wakeLockMode;

			loadPreferences();
			// The lock is rebuilt only when the mode changed. The old one is released first
			// because the field is then overwritten, after which that lock could no longer be
			// released.
			if (oldWakeLockMode != TransferState.wakeLockMode) {
				if (wakeLock.isHeld()) 
				{
					wakeLock.release();
				}
				switch (TransferState.wakeLockMode) {
				case 1:
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TrafTerm");
					break;

				case 2:
					wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TrafTerm");
					break;

				case 3:
					wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "TrafTerm");
					break;

				case 4:
					wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TrafTerm");
					break;

				// Mode 0 also builds a partial lock, but the checks below never acquire it.
				default:
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TrafTerm");
					break;
				}
			}

			// Held without a timeout, until mode 0 is chosen or the activity is destroyed.
			if (TransferState.wakeLockMode > 0) {
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			}

			if (TransferState.wakeLockMode == 0) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}

			applyDisplaySettings();
			emulatorView.updateSize();
			break;
		case 11:
			//Save the iBus settings
			if (resultCode == Activity.RESULT_OK) {
				// Persists the iBus values currently held in TransferState.
				prefs.edit().putInt("iBus LVCC", TransferState.iBusLvcc).putInt("iBus TSN", TransferState.iBusTsn).commit();
			}
			break;
		default:

			break;
		}
	}

	/**
	 * This method is called when a configuration change occurs Called when the
	 * the Configuration is changed in Android.
	 *
	 * @param newConfig
	 *            The {@link Configuration} being used.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshOptionsMenu();
		emulatorView.updateSize();
	}

	/**
	 * Called when the activity is starting.
	 *
	 * @param icicle
	 *            If this activity is recreated from a saved state (perhaps when
	 *            a configuration change occured), this contains the last saved
	 *            state
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// TransferState is static and can outlive an activity instance in the same process, so its
		// fields are reset before preferences are read.
		TransferState.bluetoothSkipped = false;
		TransferState.sevenBit = false;
		TransferState.needsParity = false;
		TransferState.menuLocked = false;
		TransferState.transferBusy = false;
		TransferState.localEcho = false;
		TransferState.rerouteActive = false;
		TransferState.logOpen = false;
		TransferState.autoLf = false;
		TransferState.follow = true;
		TransferState.termBsKeyMap = true; 
		TransferState.wakeLockMode = 2; 	
		TransferState.autoConnectBlocked = false;
		TransferState.skipAutoConnect = false;
		TransferState.iBusTsn = 1;
		TransferState.blockCount = 1;
		TransferState.packetCount = 1;
		TransferState.errorCount = 0;
		TransferState.pageCount = 1;
		TransferState.transferPending = false;
		TransferState.iBusRerouteFlag = false;
		
		// These serve as defaults for loadPreferences when nothing is stored.
		TransferState.bthAttempts = 2;
		TransferState.bthConnectDelay = 5;
		
		TransferState.bthCommandMode = 0;
		TransferState.bthSppUnit = 1;
		
		   	
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor prefEditor = prefs.edit();
		// autolf and follow are forced back to false and true on each launch, so loadPreferences
		// reads these values rather than the previous session's.
		prefEditor.putBoolean("autolf", false).putBoolean("follow", true).commit();

		loadPreferences();

		controlKeyEntries = getResources().getStringArray(
				R.array.entries_controlkey_preference);

		// Provide access to Android's inputMethodManager.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Built before the Bluetooth check, so onDestroy has a lock to test even when onCreate
		// returns early.
		switch (TransferState.wakeLockMode) {
		case 1:
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TrafTerm");
			break;

		case 2:
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TrafTerm");
			break;

		case 3:
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "TrafTerm");
			break;

		case 4:
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TrafTerm");
			break;

		default:
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TrafTerm");
			break;
		}

		createTrafTermDirs();

		// ------------------------------------------------------------------------
		// CODE TO CHECK BLUETOOTH AVAILABILITY
		// ------------------------------------------------------------------------

		if (!TransferState.bluetoothSkipped) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// Without an adapter the dialog is shown and onCreate stops before the layout, view
			// and connection are set up. Later lifecycle methods test bluetoothAdapter or
			// emulatorView before using them.
			if (bluetoothAdapter == null) {

				showNoBluetoothDialog();
				return;

			}

		}

		setContentView(R.layout.term_activity);
		actionBar = getActionBar();
		emulatorView = (EmulatorView) findViewById(R.id.emulatorView);

		// Tell the view which activity it is in
		emulatorView.attach(this);

		keyHandler = new KeyHandler();
		// Listen for key strokes
		emulatorView.setFocusable(true);
		emulatorView.setFocusableInTouchMode(true);
		emulatorView.requestFocus();
		emulatorView.setKeyHandler(keyHandler);

		// Initialise the terminal connection
		connection = new TerminalConnection(this,
				handler, emulatorView);
	}

	/**
	 * Called when the activity is ready to start interacting with the user
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();		
		connecting = false;
		// A dialog left over from an earlier pass is cancelled so the checks below can show a
		// fresh one.
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}

		// When set, every check below is skipped. onStart clears it, so it only affects a resume
		// with no start before it.
		if (!resumeSuppressed) {
			if (bluetoothAdapter != null) {
				if (!bluetoothAdapter.isEnabled()) {
					AlertDialog.Builder alrt = new AlertDialog.Builder(this);
					alrt.setMessage(R.string.alert_dialog_turn_on_bt)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alert_dialog_warning_title)
					.setCancelable(false)
					.setPositiveButton(R.string.alert_dialog_yes,
							new EnableBluetoothListener(this))
							.setNegativeButton(R.string.alert_dialog_no,
									new DisconnectListener(this));
					dialog = alrt.create();
					dialog.show();
				} else if ((bluetoothAdapter != null)
						&& (bluetoothAdapter.isEnabled()) && (!connected)
						&& (!TransferState.autoConnectBlocked)
						&& (!prefs.getString("Bluetooth MAC", "")
								.isEmpty())) {
					// Auto-reconnect needs Bluetooth on, no current connection, no block and a
					// saved MAC. It then runs on its own thread.
					if (!TransferState.skipAutoConnect) {
						if (TransferState.autoConnect == true)
							new Thread(new BluetoothReconnectTask(this))
							.start();
					}
				}
			}

			if (connection != null) {
				// Start the connection if it hasn't started already
				if (connection.getState() == 0) {
					connection.start();
				}
			}

			if (bluetoothAdapter != null) {
				// Preferences, wake lock and display settings are reapplied on every resume.
				loadPreferences();

				if (TransferState.wakeLockMode > 0) {
					if (!wakeLock.isHeld()) {
						wakeLock.acquire();
					}
				}

				if (TransferState.wakeLockMode == 0) {
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
				applyDisplaySettings();
				emulatorView.updateSize();
			}

		}
	}

	/**
	 * Called before the activity is to be visible to the user.  The resume() method is called right after this.
	 */
	@Override
	public void onStart() {
		super.onStart();

		resumeSuppressed = false;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu, menu);
		// Items are picked by position in option_menu, so reordering that menu changes which item
		// counts as connect (3) and log file (2).
		connectMenuItem = menu.getItem(3);
		fileMenuItem =  menu.getItem(2);

		if (connectMenuItem != null) {
			if (connected) {
				connectMenuItem.setIcon(R.drawable.ic_menu_search_cancel);
				connectMenuItem.setTitle(R.string.disconnect);
			} else {
				connectMenuItem.setIcon(R.drawable.ic_menu_search);
				connectMenuItem.setTitle(R.string.connect);
			}
		}

		if (fileMenuItem != null) {
			if (TransferState.logOpen){
				fileMenuItem.setIcon(R.drawable.ic_menu_close_clear_cancel);
				fileMenuItem.setTitle(R.string.op_close_file);
			}
			else
			{
				fileMenuItem.setIcon(R.drawable.ic_menu_save);
				fileMenuItem.setTitle(R.string.op_open_file);
			}
		}

		// While menuInvalidating is set, items 0 to 2 are kept out of the action bar. Otherwise
		// they show there if there is room.
		int showWhere = (menuInvalidating ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM)  
				| (MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Set menu item properties based on our current state.

		menu.getItem(0).setShowAsAction(showWhere);

		menu.getItem(1).setShowAsAction(showWhere);

		showWhere = (menuInvalidating ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);  

		menu.getItem(2).setShowAsAction(showWhere  
				| (MenuItem.SHOW_AS_ACTION_WITH_TEXT));		

		return true;
	}

	/**
	 * Called when an options item is selected.
	 *
	 * @param item
	 *            The {@link MenuItem} selected
	 * @return boolean to return true if the event was handled, false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		// While the menu is locked, every item is reported as unhandled and nothing runs.
		if (TransferState.menuLocked) {
			result = false;
		}else{

			switch (item.getItemId()) {

			case R.id.connect:
				connecting = true;
				// Without a connection, launch the DeviceListActivity to see devices and do scan.
				// With a connection (state 3), drop it and forget the saved device
				if (getConnectionState() == 0) {
					Intent intent = new Intent(this, DeviceListActivity.class);
					startActivityForResult(intent, SELECT_BLUETOOTH_DEVICE_CODE);
				} else if (getConnectionState() == 3) {
					// Restarts the connection and clears the saved MAC so onResume will not
					// reconnect to it. Other states leave the connection alone.
					connection.stop();
					connection.start();
					prefs.edit().putString("Bluetooth MAC", "").commit();
				}
				break;

			case R.id.preferences:
				openPreferences();
				break;

			case R.id.menu_utils:
			{
				Intent intent = new Intent(this, ControllerListActivity.class);
				// The same list activity serves both menus. The "1" extra is 2 here and 1 for the
				// controller menu, and this result comes back as request code 6.
				intent.putExtra("1", 2);
				startActivityForResult(intent, 6);
				break;
			}
			case R.id.op_log_file:
				if (!TransferState.logOpen) {
					if (Environment.MEDIA_MOUNTED.equals(
							Environment.getExternalStorageState())) {
						File storage = new File(Environment.getExternalStorageDirectory().getPath());
						String separator = File.separator;
						Intent intent = new Intent(this, FileDialog.class);
						intent.putExtra("START_PATH", storage + separator + "TrafTerm"
								+ separator + "Log");
						SerialProtocol.dialogText = storage + separator + "TrafTerm"
								+ separator + "Log";
						intent.putExtra("TITLE_TXT",
								"Open Log File");
						// can user select directories or not
						intent.putExtra("CAN_SELECT_DIR", false);
						startActivityForResult(intent, FILE_SELECT_CODE);
					} else
					{
						Toast toast = Toast.makeText(getApplicationContext(),
								"SD Card not accessible", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
								toast.getYOffset() / 2);
						toast.show();
					}
				} else if (TransferState.logOpen) {
					try {
						// logOpen is cleared only when close succeeds. The menu update, toast and
						// refresh also need fileMenuItem.
						TransferState.logWriter.close();
						TransferState.logOpen = false;
						if (fileMenuItem != null){
							fileMenuItem.setIcon(R.drawable.ic_menu_save);
							fileMenuItem.setTitle(R.string.op_open_file);

							Toast fileToast = Toast.makeText(getApplicationContext(),
									"File Closed", Toast.LENGTH_SHORT);
							fileToast.setGravity(Gravity.CENTER, fileToast.getXOffset() / 2,
									fileToast.getYOffset() / 2);
							fileToast.show();

							refreshOptionsMenu();

						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;

			case R.id.menu_controller:
			{
				Intent intent = new Intent(this, ControllerListActivity.class);
				intent.putExtra("1", 1);
				startActivityForResult(intent, CONTROLLER_LIST_CODE);
				break;
			}

			case R.id.menu_about:
				showAboutDialog();
				break;
			default:
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Called when the system is about to start resuming a previous activity.
	 */
	@Override
	public synchronized void onPause() {

		super.onPause();

		if (emulatorView != null) {
			inputMethodManager.hideSoftInputFromWindow(
					emulatorView.getWindowToken(), 0);
			emulatorView.stopRedrawing();
		}

		if (TransferState.logOpen) {
			try {
				// Flushed here so logged data reaches the file while the activity is in the
				// background.
				TransferState.logWriter.flush();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Called when the activity is no longer visible to the user, because another activity has been resumed and is covering this one.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
	}

	/**
	 * Called before the activity is destroyed.
	 * This method handles the activity life cycle when application finishes
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (connection != null) {
			connection.stop();
		}

		// Bluetooth is switched off only if the app turned it on and autodisconnect is set.
		if (bluetoothEnabledByApp) {
			if (TransferState.autoDisconnect) {
				bluetoothAdapter.disable();
			}
		}

		if (wakeLock.isHeld()) 
		{
			wakeLock.release();
		}

		// the next onCreate starts with the log closed
		if (TransferState.logOpen) {
			try {
				TransferState.logWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			TransferState.logOpen = false;
		}
	}

	/**
	 *
	 * @see android.view.KeyEvent.Callback#onKeyDown(int, android.view.KeyEvent)
	 * @param keyCode
	 *            The keycode of the pressed key.
	 * @param event
	 *            The {@link KeyEvent} object that defines the press.
	 * @return Whether the event was handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are reported as handled unless the framework decides for a system key.
		boolean result = true;
		int action = event.getAction();

		// Order matters. The toggle key is consumed first so it is never sent, system keys go to
		// the framework, and arrows and centre become escape sequences before the key handler sees
		// them.
		if (forwardToggleKey(keyCode, true)) {
			// Handled key toggle.
		} else if (isSystemKey(keyCode, event)) {
			// Let the system handle it.
			result = super.onKeyDown(keyCode, event);
		} else if (handleArrowKey(keyCode, true)) {
			// Do Nothing. Character Sent
		} else {
			// Handle alphanumeric keys.

			int repetitions = ((action == KeyEvent.ACTION_MULTIPLE)
					&& (keyCode != KeyEvent.KEYCODE_UNKNOWN)) ? event
							.getRepeatCount() : 0;

					// For ACTION_MULTIPLE with a real key code the loop runs repeat count + 1
					// times, so a count of 3 sends the code point 4 times. Otherwise it runs once.
					// A negative code point sends nothing.
					for (; repetitions >= 0; --repetitions) {
						int codePoint = keyHandler.getCodePoint(keyCode, event);

						//Send an actual code point here
						if (codePoint >= 0) {
							byte[] keyBytes = { (byte) codePoint };
							connection.write(keyBytes);
						}
					}
					// ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a string instead of a key. Each
					// char is cast to a byte, keeping only its low 8 bits.
					if ((action == KeyEvent.ACTION_MULTIPLE)
							&& (keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
						String chars = event.getCharacters();
						byte[] keyBytes = new byte[1];

						for (int i = 0; i < chars.length(); ++i) {

							keyBytes[0] = ((byte) chars.charAt(i));
							connection.write(keyBytes);
						}
					}
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;

		if (forwardToggleKey(keyCode, false)) {
			// Handled key toggle.
		} else if (isSystemKey(keyCode, event)) {
			// Let the system handle it.
			result = super.onKeyUp(keyCode, event);

		} else if (handleArrowKey(keyCode, false)) {
			// Do Nothing. Character Sent
		} else {
			// Ordinary key releases go to the key handler. Arrow and centre releases were already
			// consumed without sending.
			keyHandler.handleKeyUp(keyCode);
		}

		return result;
	}

}
