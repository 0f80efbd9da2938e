/*
 * Application-wide settings held in public static fields that any code can read or reassign at run
 * time: preference key names, server URLs, timing limits, a shared secret and Bluetooth message
 * strings. QuizUtil reads SECRET_KEY, LAST_GET_RESULTS_DEFAULT and the SESSION_KEY_* names from
 * here, so changing a value changes how stored data is keyed and found.
 */
package mk.itzone.util;

public class QuizSettings {
	
	/**
	 * These two start as null, so readers must cope with null until some code assigns them.
	 */
	public static String QUIZ_ITEM_COLUMN_NAME = null;
	public static String UNIQUE_DEVICE_KEY = null;
	
	
	public static String APP_NAME = "quiz";
	public static String APP_VERSION = null;
	public static String APP_PACKAGE_NAME = null;
	/**
	 * QuizUtil.getUnique_Quiz_key appends this to the device id before hashing, so a new value
	 * changes every derived key.
	 */
	public static String SECRET_KEY = "SECRET_KEY_PLACEHOLDER";
	
	public static String WEB_USER = "quiz";
	public static String WEB_PASSWORD = "WEB_PASSWORD_PLACEHOLDER";
	
	/**
	 * The last_update query parameter is fixed inside the string itself and is not filled in at
	 * run time.
	 */
	public static String WEB_URL_UPDATE_ADMIN_DATABASE = "http://app-host.example/apps/quiz/?method=getdelta&last_update=2013-11-10";
	
	public static String WEB_URL_UPDATE_RESULTS = "http://app-host.example/apps/quiz/?method=addresult";
	
	/**
	 * Fallback timestamp when no success or failure time is stored; QuizUtil parses it with the
	 * pattern "yyyy-MM-dd HH:mm", and DateFormat.parse(String) stops after the minutes, so the
	 * trailing ":25" is ignored.
	 */
	public static String LAST_GET_RESULTS_DEFAULT = "2010-12-05 20:15:25";
	
	/**
	 * Each SESSION_KEY_* value is a SharedPreferences key in QuizUtil's preferences file, so
	 * renaming one orphans what was saved under the old name.
	 */
	public static String SESSION_KEY_DB_VERSION = "SESSION_KEY_DB_VERSION";
	
	public static String SESSION_KEY_RESULTLS_GET_HOURS_INTERVAL = "SESSION_KEY_RESULTLS_GET_HOURS_INTERVAL";
	public static String SESSION_KEY_RESULTLS_GET_LAST_SUCCESS = "SESSION_KEY_RESULTLS_GET_LAST_SUCCESS";
	public static String SESSION_KEY_RESULTLS_GET_LAST_FAIL = "SESSION_KEY_RESULTLS_GET_LAST_FAIL";
	/**
	 * QuizUtil stores the best score's points and seconds under these two keys.
	 */
	public static String SESSION_KEY_RESULTLS_CURRENT_POINTS = "SESSION_KEY_RESULTLS_CURRENT_POINTS";
	public static String SESSION_KEY_RESULTLS_CURRENT_SECONDS = "SESSION_KEY_RESULTLS_CURRENT_SECONDS";
	
	public static String SESSION_KEY_USERNAME = "SESSION_KEY_USERNAME";
	public static String USERNAME = null; 
	
	public static int RESULTLS_GET_HOURS_INTERVAL = 1;
	
	public static int NETWORK_CHECK_MINUTES_INTERVAL = 15;
	
	public static int DOWNLOAD_RESULTS_FROM_NET_MAX_COUNT = 6;
	
	/**
	 * Like the BLUETOOTH_COMMAND_* strings below, each value equals its own field name, so the two
	 * devices must share the same strings.
	 */
	public static String MODE_BLUETOOTH_SLAVE = "MODE_BLUETOOTH_SLAVE";
	public static String MODE_BLUETOOTH_MASTER = "MODE_BLUETOOTH_MASTER";
	

	public static String BLUETOOTH_UUID = "0B001101-0040-1000-80E0-00805F9B34FB";
	
	public static String BLUETOOTH_COMMAND_HANDSHAKE = "BLUETOOTH_COMMAND_HANDSHAKE";

	public static String BLUETOOTH_COMMAND_HANDSHAKE_RESP = "BLUETOOTH_COMMAND_HANDSHAKE_RESP";

	public static String BLUETOOTH_COMMAND_STARTING_GAME = "BLUETOOTH_COMMAND_STARTING_GAME";
	
	public static String BLUETOOTH_COMMAND_CHOOSING_CATEGORIES = "BLUETOOTH_COMMAND_CHOOSING_CATEGORIES";
	
	public static String BLUETOOTH_COMMAND_SENDING_DATA_START = "BLUETOOTH_COMMAND_SENDING_DATA_START";
	
	public static String BLUETOOTH_COMMAND_SENDING_DATA_END = "BLUETOOTH_COMMAND_SENDING_DATA_END";
	
	public static String BLUETOOTH_COMMAND_SENDING_DATA_ITEM = "BLUETOOTH_COMMAND_SENDING_DATA_ITEM";
	
	public static String BLUETOOTH_COMMAND_SCORE = "BLUETOOTH_COMMAND_SCORE";
}
