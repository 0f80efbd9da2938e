/*
 * Static helpers for the quiz: keeping the best score and timestamps in one private
 * SharedPreferences file, date arithmetic on a shared minute-precision format, parsing
 * semicolon-separated lines into records, hashing the device id into a key, and drawing distinct
 * random wrong answers. All preference access goes through the get/putSession*Value methods, so
 * every QuizSettings key lands in the same file. Timestamps are written as strings in dateformat,
 * read back into Calendars by getDateFromString, and measured by getDateDiffInHours.
 */
package mk.itzone.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class QuizUtil {
	
	/**
	 * Every preference method here opens this one file, so renaming it makes all stored values
	 * appear missing.
	 */
	private static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * getStringFromDate and getDateFromString both use this pattern, so a stored time round-trips
	 * only to the minute.
	 */
	public static DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Builds four answers: the correct record first, then three wrong ones drawn from quizRecords.
	 * Each draw must differ in id and name from every answer already chosen. Every draw needs some
	 * such record left in quizRecords, or getRandomQuizRecord never returns.
	 */
	public static AnwserTab getAnwserTab(QuizRecord quiz_record0, QuizRecord[] quizRecords) {
		// Exclusion list filled slot by slot; getRandomQuizRecord skips null slots, so the first
		// wrong draw is checked only against the correct answer.
		QuizRecord quiz_record[] = new QuizRecord[3];
		
		AnwserTabRecord anwserTabRecord0 =  new AnwserTabRecord(quiz_record0, true);
		quiz_record[0] = anwserTabRecord0.getQuizRecord();
		
		AnwserTabRecord anwserTabRecord1 = new AnwserTabRecord(getRandomQuizRecord(quiz_record, quizRecords), false);
		quiz_record[1] = anwserTabRecord1.getQuizRecord();
		
		AnwserTabRecord anwserTabRecord2 = new AnwserTabRecord(getRandomQuizRecord(quiz_record, quizRecords), false);
		quiz_record[2] = anwserTabRecord2.getQuizRecord();
		
		// The fourth answer is not stored in quiz_record because no draw follows it.
		AnwserTabRecord anwserTabRecord3 = new AnwserTabRecord(getRandomQuizRecord(quiz_record, quizRecords), false);
		
		AnwserTabRecord[] anwserTabRecords = {anwserTabRecord0, anwserTabRecord1, anwserTabRecord2, anwserTabRecord3};
		
		AnwserTab anwserTab = new AnwserTab(anwserTabRecords, quiz_record0.getId(), true);
		return anwserTab;
	}
	
	public static String getUnique_Quiz_key(Activity activity) throws Exception {
		// Result is the 32-character lowercase hex MD5 of the device id followed by SECRET_KEY; a
		// null device id becomes the text "null" through string concatenation.
		return QuizUtil.getMD5(QuizUtil.getDevice_id(activity) + QuizSettings.SECRET_KEY);
	}
	
	public static String getSessionStringValue(Context ctx, String key, String defaultValue) throws Exception {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String res = settings.getString(key, defaultValue);
		return res;
	}
	
	/**
	 * A stored 0 points and 0 seconds, which is also what is read when nothing was saved, means no
	 * record, so any result wins. With 8 points in 40 s stored: 9 points wins at any time, 8 in 35
	 * s wins, 8 in 40 s and 7 points do not.
	 */
	public static boolean isBetterThanCurrentResult(Context ctx, int points, int seconds) throws Exception {
		boolean ret;
		
		int current_points = QuizUtil.getSessionIntValue(ctx, QuizSettings.SESSION_KEY_RESULTLS_CURRENT_POINTS, 0);
		int current_seconds = QuizUtil.getSessionIntValue(ctx, QuizSettings.SESSION_KEY_RESULTLS_CURRENT_SECONDS, 0);
		
		if(current_points == 0 && current_seconds == 0) {
			ret = true;
		}
		else {
			if(points > current_points) {
				ret = true;
			}
			else if(points == current_points) {
				if(seconds < current_seconds) {
					ret = true;
				}
				else {
					ret = false;
				}
			}
			else {
				ret = false;
			}
		}
		
		return ret;
	}
	
	public static int getCurrentPointsRecord(Context ctx) throws Exception {
		return   QuizUtil.getSessionIntValue(ctx, QuizSettings.SESSION_KEY_RESULTLS_CURRENT_POINTS, 0);
	}
	
	public static int getCurrentSecondsRecord(Context ctx) throws Exception {
		return   QuizUtil.getSessionIntValue(ctx, QuizSettings.SESSION_KEY_RESULTLS_CURRENT_SECONDS, 0);
	}
	
	/**
	 * Overwrites the stored best without comparing; callers decide first, for example with
	 * isBetterThanCurrentResult.
	 */
	public static void updateSessionCurrentResult(Context ctx, int points, int seconds) throws Exception {
		QuizUtil.putSessionIntValue(ctx, QuizSettings.SESSION_KEY_RESULTLS_CURRENT_POINTS, points);
		QuizUtil.putSessionIntValue(ctx, QuizSettings.SESSION_KEY_RESULTLS_CURRENT_SECONDS, seconds);
	}
	
	
	public static int getSessionIntValue(Context ctx, String key, int defaultValue) throws Exception {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int res = settings.getInt(key, defaultValue); 
		return res;
	}
	
	public static void putSessionStringValue(Context ctx, String key, String value) throws Exception {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes the change synchronously before returning.
		editor.commit();
	}
	
	/**
	 * An interrupt ends the sleep early; the exception is only printed and the caller carries on.
	 */
	public static void sleep(int value) {
		try {
			Thread.sleep(value);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void putSessionIntValue(Context ctx, String key, int value) throws Exception {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static String getStringFromDate(Calendar cal)  {
		return dateformat.format(cal.getTime());
	}
	
	public static String getStringTimeFromSeconds(int insec) {
		// Example: 125 gives min 2 and sec 5, so "2m 5s"; a negative input such as -65 gives "-1m
		// -5s" because division truncates toward zero.
		int min = insec / 60;
		int sec = insec - (min*60);
		return "" + min + "m " + sec + "s";
	}
	
	
	public static long getIntervalFromLastErrorInHours(Context ctx) {
		
		Calendar cal = Calendar.getInstance();
		String last_error_str;
		try {
			// With no stored failure the default timestamp is used, so the result is the hours
			// elapsed since that old date.
			last_error_str = QuizUtil.getSessionStringValue(ctx, QuizSettings.SESSION_KEY_RESULTLS_GET_LAST_FAIL, QuizSettings.LAST_GET_RESULTS_DEFAULT);
		} catch (Exception e) {
			// A failed preference read reports 1 hour.
			return 1; 
		}
		// An unparsable string yields the current time, making the difference 0.
		Calendar last_error = QuizUtil.getDateFromString(last_error_str);
		
		long diff_in_hours = getDateDiffInHours(cal, last_error);
		
		return diff_in_hours;
	}
	
	public static long getIntervalFromLastSuccessInHours(Context ctx) {
		Calendar cal = Calendar.getInstance();
		String last_success_str;
		try {
			last_success_str = QuizUtil.getSessionStringValue(ctx, QuizSettings.SESSION_KEY_RESULTLS_GET_LAST_SUCCESS, QuizSettings.LAST_GET_RESULTS_DEFAULT);
		} catch (Exception e) {
			return 1; 
		}
		Calendar last_success = QuizUtil.getDateFromString(last_success_str);

		long diff_in_hours = getDateDiffInHours(cal, last_success);
		
		return diff_in_hours;
	}
	
	public static String getSystemUsername(Context ctx) {
		// Only accounts of the Google type are read; with none found, the method returns null.
		Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();

		for (Account account : accounts) {
			possibleEmails.add(account.name);
		}
		
		// the part of the first account name before '@'
		String ret = null;
		if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
			String[] parts = possibleEmails.get(0).split("@"); 
			if(parts.length > 0 && parts[0] != null) {
				ret = parts[0];
			}
		}
		
		return ret;
	}
	
	public static long getDateDiffInHours(Calendar cal1, Calendar cal2) {
		  long minuteInMillis = (1000 * 60);
		  long hourInMillis = minuteInMillis * 60;
		  // Integer division truncates before abs, so 1 h 59 min gives 1; the argument order does
		  // not matter.
		  return Math.abs((cal1.getTime().getTime() - cal2.getTime().getTime()) / hourInMillis);
	}
	
	public static long getDateDiffInSeconds(Calendar cal1, Calendar cal2) {
		  return Math.abs((cal1.getTime().getTime() - cal2.getTime().getTime()) / 1000);
	}
	 
	public static long getDateDiffInMinutes(Calendar cal1, Calendar cal2) {
		  return Math.abs((cal1.getTime().getTime() - cal2.getTime().getTime()) / 1000 / 60);
	}
	
	public static Calendar getDateFromString(String in) {
		Calendar cal = Calendar.getInstance();
		// On a ParseException the Calendar keeps the current time; text after the minutes is
		// ignored.
		try {cal.setTime(dateformat.parse(in));} catch (ParseException e) {e.printStackTrace();}
		return cal;
	}
	
	public static Calendar dateAddDays(Calendar cal, int days) {
		// Works on a copy, so the caller's Calendar is unchanged; negative days move backwards.
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(cal.getTimeInMillis());
		
		cal2.add(Calendar.DATE, days);
		
		return cal2;
	}
	
	public static String getDevice_id(Activity activity) {
		return Settings.Secure.getString(activity.getContentResolver(), 
                Settings.Secure.ANDROID_ID); 
	}
	
	public static String getMD5(String in) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset, so non-ASCII input hashes by that encoding.
		md.update(in.getBytes());
		 
		byte byteData[] = md.digest();
		 
		//convert the bytes to hex format
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 puts each byte between 256 and 511, which is always three hex digits;
			// substring(1) keeps the low two with any leading zero, e.g. 0x0a gives "10a" and then
			// "0a".
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}
	
	public  static String getDATABASE_PATH(Context ctx) {
		
		File f = ctx.getExternalFilesDir(null);
		// Without external storage this returns the bare relative name, whereas
		// getDATABASE_PATH_FULL falls back to the app's internal database path.
		if(f == null) {
			return "mk.itzone.quiz";
		}		
		else {				 
			return ctx.getExternalFilesDir(null).getAbsolutePath() + "/" + "mk.itzone.quiz";
		}
		
	}
	
	public  static String getDATABASE_PATH_FULL(Context ctx) {
		
		File f = ctx.getExternalFilesDir(null);
		if(f == null) {
			return ctx.getDatabasePath("mk.itzone.quiz").toString();
		}		
		else {				 
			return ctx.getExternalFilesDir(null).getAbsolutePath() + "/" + "mk.itzone.quiz";
		}
		
	}
	

	
	public static CategoryRecordForInsert lineToCategoryRecordForInsert(String line) {
		 // StringTokenizer merges consecutive ';', so an empty field shifts later ones: "7;;B;X"
		 // sets name_pl "B" and name_en "X", then throws NoSuchElementException. Too few fields
		 // throw the same way; a non-numeric id throws NumberFormatException.
		 StringTokenizer st = new StringTokenizer(line, ";");
		 CategoryRecordForInsert categoryRecord = new CategoryRecordForInsert();
		 categoryRecord.setGlobal_id(Integer.parseInt((String) st.nextElement()));
		 categoryRecord.setName_pl((String) st.nextElement());
		 categoryRecord.setName_en((String) st.nextElement());
		 categoryRecord.setModified_on((String) st.nextElement());
		 return categoryRecord;
	}
	
	/**
	 * Expected order: global id, pl name, en name, image url, numeric category id, modified_on.
	 */
	public static QuizRecordForInsert lineToQuizRecordForInsert(String line) {
		 StringTokenizer st = new StringTokenizer(line, ";");
		 QuizRecordForInsert quizRecord = new QuizRecordForInsert();
		 quizRecord.setGlobal_id(Integer.parseInt((String) st.nextElement()));
		 quizRecord.setName_pl((String) st.nextElement());
		 quizRecord.setName_en((String) st.nextElement());
		 quizRecord.setImage_url((String) st.nextElement());
		 quizRecord.setCategory_id(Integer.parseInt((String) st.nextElement()));
		 quizRecord.setModified_on((String) st.nextElement());
		 return quizRecord;
	}
	
	/**
	 * Replaces every occurrence of find, left to right.
	 */
	public static String replaceSubstring(String in, String find, String replace) {
		return in.replace(find, replace);
	}
	
	/**
	 * Expected order: global id, key, username, points, seconds, modified_on; the same empty-field
	 * rule applies.
	 */
	public static QuizResult lineToQuizResult(String line) {
		 StringTokenizer st = new StringTokenizer(line, ";");
		 QuizResult quizResult = new QuizResult();
		 quizResult.setGlobal_id(Integer.parseInt((String) st.nextElement()));
		 quizResult.setKey((String) st.nextElement());
		 quizResult.setUsername((String) st.nextElement());
		 quizResult.setPoints(Integer.parseInt((String) st.nextElement()));
		 quizResult.setSeconds(Integer.parseInt((String) st.nextElement()));
		 quizResult.setModified_on((String) st.nextElement());
		 return quizResult;
	}
	
	
	public static byte[] getBytes(Bitmap bitmap) {
	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    // PNG is lossless, so Android ignores the quality argument of 0.
	    bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
	    return stream.toByteArray();
	}
        
	public static Bitmap getBitmap(byte[] image) {
		// decodeByteArray returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}
	
	// picks a random record whose id and name differ from every excluded record
	public static QuizRecord getRandomQuizRecord(QuizRecord[] quiz_record_ex, QuizRecord[] quiz_record) {
		int random_number;
		boolean doublefound;
		QuizRecord quiz_record_ret;
		
		do {
			doublefound = false;
			
			// Math.random() is in [0,1), so the index is 0..length-1; an empty array throws
			// ArrayIndexOutOfBoundsException, and the loop has no retry limit.
			random_number = (int) (Math.random() * quiz_record.length);
			quiz_record_ret = quiz_record[random_number];
			
			for(int i=0; i< quiz_record_ex.length; i++) {
				
				QuizRecord quiz_record_in = quiz_record_ex[i];
				if(quiz_record_in == null) continue;
				
				// Matching on name as well as id stops two records with equal names from both
				// appearing as answers.
				if( (quiz_record_ret.getId() == quiz_record_in.getId()) || (quiz_record_ret.getName().equals(quiz_record_in.getName())) ) {
					doublefound = true;
					break;
				}
				
			}
			
		} while(doublefound);
		
		return quiz_record_ret;
	}
	
	public static QuizRecord getRandomQuizRecordbyIds(Integer[] quiz_record_ex_ids, Integer[] quiz_record_ids, QuizRecordDAO quizRecordDAO) {
		int random_number;
		boolean doublefound;
		QuizRecord quiz_record_ret;
		
		do {
			doublefound = false;
			
			random_number = (int) (Math.random() * quiz_record_ids.length);
			// Each attempt reloads the candidate and every excluded id through the DAO, so one
			// call can make many lookups.
			quiz_record_ret = quizRecordDAO.getQuizRecord(quiz_record_ids[random_number]);
			
			for(int i=0; i< quiz_record_ex_ids.length; i++) {
				
				Integer quiz_record_in_id = quiz_record_ex_ids[i];
				if(quiz_record_in_id == null) continue;
				QuizRecord quiz_record_in = quizRecordDAO.getQuizRecord(quiz_record_in_id);

				if( (quiz_record_ret.getId() == quiz_record_in.getId()) || (quiz_record_ret.getName().equals(quiz_record_in.getName())) ) {
					doublefound = true;
					break;
				}
				
			}
			
		} while(doublefound);
		
		return quiz_record_ret;
	}

	
	public static AnwserTabRecord getAnwserTabRecord(long anwser_id, boolean is_correct, QuizRecord[] quizRecords) {
		QuizRecord quiz_record = null;
		// If no id matches, the loop ends on the last element and that record is used; an empty
		// array leaves null.
		for(int i=0; i< quizRecords.length; i++) {
			quiz_record = quizRecords[i];
			if(quiz_record.getId() == anwser_id) {
				break;
			}
		}
		
		AnwserTabRecord anwserTabRecord =  new AnwserTabRecord(quiz_record, is_correct);
		return anwserTabRecord;
	}

	public static ArrayList<Integer> QuizRecordtoArrayList(QuizRecord quiz_record) {
		// Returns a new list holding just the record's id.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(quiz_record.getId());
		return ids;
	}
}
