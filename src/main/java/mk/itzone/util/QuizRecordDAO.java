/*
 * Manages the app's SQLite file of quiz items, categories and results through SQLiteOpenHelper,
 * and can replace that file with a copy bundled in the assets. copyInitialDataIFNotExistsOrUpdated
 * runs the copy when the version stored in the session differs from DATABASE_VERSION, saving the
 * results first and writing them back afterwards. Every query and insert works through the
 * database field, so open() must have run, or onCreate must have set it, before they are called,
 * and again after close(). Within this class only onUpgrade writes that session version.
 */
package mk.itzone.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class QuizRecordDAO extends SQLiteOpenHelper {

	// Database fields

	public static final String DATABASE_NAME = "mk.itzone.quiz";

	/**
	 * Passed to the helper and compared with the session value; raising it makes the next
	 * copyInitialDataIFNotExistsOrUpdated call copy the asset again, and a file whose stored
	 * version is lower gets onUpgrade when opened.
	 */
	private static final int DATABASE_VERSION = 34;

	public static final String TABLE_QUIZ = "quiz_items";

	public static final String QUIZ_COLUMN_ID = "id";

	public static final String QUIZ_COLUMN_GLOBAL_ID = "global_id";

	public static final String QUIZ_COLUMN_NAME_PL = "value_pl";

	public static final String QUIZ_COLUMN_NAME_EN = "value_en";

	public static final String QUIZ_COLUMN_IMAGE_DATA = "image_data";

	public static final String QUIZ_COLUMN_CATEGORY_ID = "category_id";

	public static final String QUIZ_COLUMN_MODIFIED_ON = "modified_on";

	public static final String TABLE_CATEGORY = "category_items";

	public static final String CATEGORY_COLUMN_ID = "id";

	public static final String CATEGORY_COLUMN_GLOBAL_ID = "global_id";

	public static final String CATEGORY_COLUMN_NAME_PL = "value_pl";

	public static final String CATEGORY_COLUMN_NAME_EN = "value_en";

	public static final String CATEGORY_COLUMN_MODIFIED_ON = "modified_on";

	public static final String TABLE_RESULTS = "results_items";

	public static final String RESULTS_COLUMN_ID = "id";

	public static final String RESULTS_COLUMN_GLOBAL_ID = "global_id";

	public static final String RESULTS_COLUMN_KEY = "keyvalue";

	public static final String RESULTS_COLUMN_USERNAME = "username";

	public static final String RESULTS_COLUMN_POINTS = "points";

	public static final String RESULTS_COLUMN_SECONDS = "seconds";

	public static final String RESULTS_COLUMN_MODIFIED_ON = "modified_on";

	public static final String CREATE_QUIZ_TABLE = "CREATE TABLE "
			+ TABLE_QUIZ
			+ "(id INTEGER PRIMARY KEY autoincrement,global_id INTEGER ,"
			+ QUIZ_COLUMN_NAME_PL + " TEXT," + QUIZ_COLUMN_NAME_EN
			+ " TEXT,image_data BLOB,category_id INTEGER,modified_on TEXT)";

	public static final String CREATE_CATEGORY_TABLE = "CREATE TABLE "
			+ TABLE_CATEGORY
			+ "(id INTEGER PRIMARY KEY autoincrement,global_id INTEGER ,"
			+ CATEGORY_COLUMN_NAME_PL + " TEXT," + CATEGORY_COLUMN_NAME_EN
			+ " TEXT," + CATEGORY_COLUMN_MODIFIED_ON + " TEXT)";

	/**
	 * The UNIQUE constraint on keyvalue is what lets the REPLACE in createResultRecord overwrite a
	 * result with the same key instead of adding a second row.
	 */
	public static final String CREATE_RESULTS_TABLE = "CREATE TABLE "
			+ TABLE_RESULTS
			+ "(id INTEGER PRIMARY KEY autoincrement,global_id INTEGER ,"
			+ RESULTS_COLUMN_KEY + " TEXT UNIQUE," + RESULTS_COLUMN_USERNAME
			+ " TEXT," + RESULTS_COLUMN_POINTS + " INTEGER ,"
			+ RESULTS_COLUMN_SECONDS + " INTEGER ," + RESULTS_COLUMN_MODIFIED_ON
			+ " TEXT)";

	/**
	 * Set by open() and onCreate; after close() it still points to the closed database, so the
	 * next query needs open() first.
	 */
	private SQLiteDatabase database;

	/**
	 * Needed for the asset stream, the database path and the session values.
	 */
	Context ctx;

	@Override
	public void onCreate(SQLiteDatabase db) {
		// open() has not yet assigned the field while the helper creates the file
		database = db;
		createTables();
	}

	/**
	 * This replaces the whole database file with the bundled asset, including any stored
	 * results. When the copy fails, the old file stays.
	 */
	public void copyDataBase() throws IOException {
		Log.i(QuizSettings.APP_NAME, "copyDataBase");
		// Open your local db as the input stream
		InputStream myInput = ctx.getAssets().open(DATABASE_NAME);

		// Path to the just created empty db
		String outFileName = QuizUtil.getDATABASE_PATH_FULL(ctx);

		// The copy goes to a side file first, so a copy that fails leaves the old database whole
		File tmpFile = new File(outFileName + ".tmp");
		OutputStream myOutput = null;
		try {
			myOutput = new FileOutputStream(tmpFile);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end, which ends the loop; for a 2500-byte asset the writes
			// are 1024, 1024 and 452 bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			// Close the streams
			if (myOutput != null) {
				myOutput.close();
			}
			myInput.close();
		}
		// The temporary file takes the database path only after the whole asset was written; a
		// failed rename reaches the caller as an IOException.
		if (!tmpFile.renameTo(new File(outFileName))) {
			throw new IOException("cannot replace " + outFileName);
		}
	}

	/**
	 * Reports whether the file at the full database path opens read-only as SQLite; a missing or
	 * unreadable file raises SQLiteException and gives false. The handle is closed at once, so no
	 * connection stays open.
	 */
	public boolean checkIfDataBaseExists() {
		SQLiteDatabase checkDB = null;
		try {
			String myPath = QuizUtil.getDATABASE_PATH_FULL(ctx);
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			// database does't exist yet.
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null;
	}

	/**
	 * Changes no schema: it only records DATABASE_VERSION in the session, which stops the next
	 * copyInitialDataIFNotExistsOrUpdated call from copying the asset. A failure to store it is
	 * logged, not thrown, so opening the database still goes ahead.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(QuizSettings.APP_NAME, "DB onUpgrade");
		try {
			QuizUtil.putSessionIntValue(ctx,
					QuizSettings.SESSION_KEY_DB_VERSION, DATABASE_VERSION);
		} catch (Exception e) {
			Log.e(QuizSettings.APP_NAME, "DB onUpgrade error "
					+ e.getClass() + " " + e.getMessage());
		}
	}

	/**
	 * The helper opens the path given by QuizUtil.getDATABASE_PATH, whereas the copy and the
	 * existence check use getDATABASE_PATH_FULL.
	 */
	public QuizRecordDAO(Context context) {
		super(context, QuizUtil.getDATABASE_PATH(context), null,
				DATABASE_VERSION);
		ctx = context;
	}

	/**
	 * Reads the results while the old file is present, replaces the file when the session version
	 * is not DATABASE_VERSION, then writes the saved results into the new file. A session read
	 * failure leaves the version at -1, which never equals DATABASE_VERSION, so the copy runs.
	 */
	public void copyInitialDataIFNotExistsOrUpdated() {
		Log.i(QuizSettings.APP_NAME, "copyInitialDataIFNotExistsOrUpdated");
		boolean checkIfDataBaseExists = checkIfDataBaseExists();
		int dbVersionFromSession = -1;
		try {
			dbVersionFromSession = QuizUtil.getSessionIntValue(ctx,
					QuizSettings.SESSION_KEY_DB_VERSION, -1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Log.i(QuizSettings.APP_NAME, "checkIfDataBaseExists "
				+ checkIfDataBaseExists);
		Log.i(QuizSettings.APP_NAME, "dbVersionFromSession "
				+ dbVersionFromSession);
		Log.i(QuizSettings.APP_NAME, "DATABASE_VERSION " + DATABASE_VERSION);

		// keep the stored results so they survive replacing the database file
		ArrayList<QuizResult> quizResults = null;
		int size = 0;
		// When no file exists, quizResults stays null and size stays 0, so neither loop touches
		// the list.
		if (checkIfDataBaseExists == true) {

			this.open();
			quizResults = getAllQuizResults();
			size = quizResults.size();
			// Writing the rows back into the same file is a REPLACE on each unique key, so each
			// result is rewritten with a new id and the same values.
			for (int i = 0; i < size; i++) {
				QuizResult quizResult = quizResults.get(i);
				createResultRecord(quizResult);

			}
			this.close();
		}
		if (dbVersionFromSession != DATABASE_VERSION) {
			try {
				copyDataBase();
				// Results saved before the copy are written into the replaced file here; each goes
				// through createResultRecord, so one already in the asset under the same key is
				// overwritten.
				if (checkIfDataBaseExists == true) {

					this.open();
					for (int i = 0; i < size; i++) {
						QuizResult quizResult = quizResults.get(i);
						createResultRecord(quizResult);
					}
					this.close();
				}
				Log.i(QuizSettings.APP_NAME, "database copied ");
			} catch (IOException e) {
				// the old database and its results are left as they were
				Log.e(QuizSettings.APP_NAME, "database not copied " + e.getClass() + " " + e.getMessage());
			}
		}
	}

	/**
	 * getWritableDatabase may run onCreate or onUpgrade before returning; the result is kept in
	 * the field used by every query.
	 */
	public void open() throws SQLException {
		database = this.getWritableDatabase();
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Inserts the global id, both names and modified_on, leaving the local id to the autoincrement
	 * key. Returns the new row id, or -1 when SQLite rejects the insert.
	 */
	public long createCategoryRecord(CategoryRecordForInsert categoryRecord) {
		ContentValues values = new ContentValues();
		Log.i(QuizSettings.APP_NAME, "creating categoryRecord "
				+ categoryRecord);
		values.put(CATEGORY_COLUMN_GLOBAL_ID, categoryRecord.getGlobal_id());
		values.put(CATEGORY_COLUMN_NAME_PL, categoryRecord.getName_pl());
		values.put(CATEGORY_COLUMN_NAME_EN, categoryRecord.getName_en());
		values
				.put(CATEGORY_COLUMN_MODIFIED_ON, categoryRecord
						.getModified_on());
		long insertId = database.insert(TABLE_CATEGORY, null, values);
		Log.i(QuizSettings.APP_NAME, "categoryRecord inserted " + insertId);
		return insertId;
	}

	/**
	 * Deletes the quiz_items row whose id equals the record's local id; global_id is not
	 * consulted.
	 */
	public void deleteLog(QuizRecord quizRecord) {
		long id = quizRecord.getId();
		System.out.println("QuizRecord deleted with id: " + id);
		database.delete(TABLE_QUIZ, QUIZ_COLUMN_ID + " = " + id, null);
	}

	public List<Integer> getQuizRecordsIdsByCategoryIds(int[] category_ids) {
		List<Integer> ids = new ArrayList<Integer>();
		String where = "";
		// Builds an OR chain; for [3, 7] the clause is category_id = 3 OR category_id = 7. An
		// empty array leaves the clause empty, which the query treats as no filter.
		if (category_ids.length > 0) {
			where = QUIZ_COLUMN_CATEGORY_ID + " = " + category_ids[0];
		}
		for (int i = 1; i < category_ids.length; i++) {
			where += " OR " + QUIZ_COLUMN_CATEGORY_ID + " = " + category_ids[i];

		}
		// Returns the global_id column, not the local id, for at most 4000 rows.
		Cursor cursor = database.query(false, TABLE_QUIZ,
				new String[] { QUIZ_COLUMN_GLOBAL_ID }, where, null, null,
				null, null, String.valueOf(4000));
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ids.add(cursor.getInt(0));
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		Log.i(QuizSettings.APP_NAME, "Got " + ids.size() + " quiz records");
		return ids;
	}

	public List<QuizRecord> getQuizRecordsByCategoryIds(int[] category_ids) {
		List<QuizRecord> quizRecords = new ArrayList<QuizRecord>();
		String where = "";
		if (category_ids.length > 0) {
			where = QUIZ_COLUMN_CATEGORY_ID + " = " + category_ids[0];
		}
		for (int i = 1; i < category_ids.length; i++) {
			where += " OR " + QUIZ_COLUMN_CATEGORY_ID + " = " + category_ids[i];

		}
		// Column order matches the QuizRecord constructor, and the name column is the one
		// QuizSettings names; the result is capped at 4000 rows with the same where clause as the
		// id query.
		Cursor cursor = database.query(false, TABLE_QUIZ, new String[] {
				QUIZ_COLUMN_ID, QUIZ_COLUMN_GLOBAL_ID,
				QuizSettings.QUIZ_ITEM_COLUMN_NAME, QUIZ_COLUMN_CATEGORY_ID,
				QUIZ_COLUMN_MODIFIED_ON }, where, null, null, null, null,
				String.valueOf(4000));
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			QuizRecord quizRecord = new QuizRecord(cursor.getInt(0), cursor
					.getInt(1), cursor.getString(2), cursor.getInt(3), cursor
					.getString(4));
			quizRecords.add(quizRecord);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		Log.i(QuizSettings.APP_NAME, "Got " + quizRecords.size()
				+ " quiz records");
		return quizRecords;
	}

	public List<CategoryRecord> getAllCategoryRecords() {
		List<CategoryRecord> categoryRecords = new ArrayList<CategoryRecord>();

		// Sorted by name and capped at 400 rows; the fourth constructor argument is always the
		// literal Group.
		Cursor cursor = database
				.query(false, TABLE_CATEGORY, new String[] { CATEGORY_COLUMN_ID,
						CATEGORY_COLUMN_GLOBAL_ID,
						QuizSettings.QUIZ_ITEM_COLUMN_NAME,
						CATEGORY_COLUMN_MODIFIED_ON }, null, null, null, null,
						QuizSettings.QUIZ_ITEM_COLUMN_NAME + " ASC", String
								.valueOf(400));

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CategoryRecord categoryRecord = new CategoryRecord(cursor.getInt(0),
					cursor.getInt(1), cursor.getString(2), "Group", cursor
							.getString(3));
			// Runs one count query per category, matching quiz category_id against the category's
			// global_id rather than its local id.
			long count = getQuizCount(categoryRecord.getGlobal_id());
			categoryRecord.setQuiz_count(count);
			categoryRecords.add(categoryRecord);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		Log.i(QuizSettings.APP_NAME, "Got " + categoryRecords.size()
				+ " category records");
		return categoryRecords;
	}

	private void dropTable(String tableName) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_QUIZ);
	}

	/**
	 * Drops all three tables; createTables can follow to rebuild them empty.
	 */
	public void dropTables() {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_QUIZ);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_RESULTS);
	}

	/**
	 * count always yields exactly one row, so moveToFirst succeeds and a category without items
	 * gives 0.
	 */
	public long getQuizCount(int category_id) {
		Cursor cursor = database.rawQuery("select count(" + QUIZ_COLUMN_ID
				+ ") from " + TABLE_QUIZ + " where " + QUIZ_COLUMN_CATEGORY_ID
				+ "=" + category_id, null);
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		// make sure to close the cursor
		cursor.close();
		return count;

	}

	/**
	 * Plain CREATE TABLE statements throw if a table already exists, so this runs only on an empty
	 * database or after dropTables.
	 */
	public void createTables() {
		database.execSQL(CREATE_QUIZ_TABLE);
		database.execSQL(CREATE_CATEGORY_TABLE);
		database.execSQL(CREATE_RESULTS_TABLE);
	}

	public QuizRecord getQuizRecord(long id) {
		Cursor cursor = database.query(TABLE_QUIZ, new String[] {
				QUIZ_COLUMN_ID, QUIZ_COLUMN_GLOBAL_ID,
				QuizSettings.QUIZ_ITEM_COLUMN_NAME, QUIZ_COLUMN_CATEGORY_ID,
				QUIZ_COLUMN_MODIFIED_ON }, QUIZ_COLUMN_ID + " = " + id, null,
				null, null, null);

		// Needs an existing row: for an unknown id the cursor is empty and getInt throws.
		cursor.moveToFirst();
		QuizRecord quizRecord = new QuizRecord(cursor.getInt(0), cursor
				.getInt(1), cursor.getString(2), cursor.getInt(3), cursor
				.getString(4));
		// make sure to close the cursor
		cursor.close();
		return quizRecord;
	}

	/**
	 * Reads the row back by the id that insert returned, so the result carries the generated local
	 * id; a failed insert returns -1, and the read then finds no row.
	 */
	public QuizRecord createAndGetQuizRecord(QuizRecordForInsert quizRecord) {
		long insertId = createQuizRecord(quizRecord);

		Log.i(QuizSettings.APP_NAME, "QuizRecord inserted " + quizRecord);
		QuizRecord newQuizRecord = getQuizRecord(insertId);

		Log.i(QuizSettings.APP_NAME, "QuizRecord selected " + newQuizRecord);

		return newQuizRecord;
	}

	public void createResultRecord(QuizResult quizResult) {

		// REPLACE deletes any row with the same keyvalue and inserts a fresh one, so each key
		// keeps one row; id is not listed, so the row gets a new autoincrement id. Values are
		// bound through the placeholders.
		String sql = "REPLACE INTO " + TABLE_RESULTS + " ("
				+ RESULTS_COLUMN_GLOBAL_ID + ", " + RESULTS_COLUMN_KEY + ", "
				+ RESULTS_COLUMN_USERNAME + ", " + RESULTS_COLUMN_POINTS + ", "
				+ RESULTS_COLUMN_SECONDS + ", " + RESULTS_COLUMN_MODIFIED_ON
				+ ") VALUES (?, ?, ?, ?, ?, ?) ;";
		database.execSQL(sql, new Object[] { quizResult.getGlobal_id(),
				quizResult.getKey(), quizResult.getUsername(),
				quizResult.getPoints(), quizResult.getSeconds(),
				quizResult.getModified_on() });
	}

	public List<QuizRecord> getAllQuizRecords() {
		List<QuizRecord> quizRecords = new ArrayList<QuizRecord>();
		Log.i(QuizSettings.APP_NAME, "getAllQuizRecords");
		Cursor cursor = database.query(false, TABLE_QUIZ, new String[] {
				QUIZ_COLUMN_ID, QUIZ_COLUMN_GLOBAL_ID,
				QuizSettings.QUIZ_ITEM_COLUMN_NAME, QUIZ_COLUMN_CATEGORY_ID,
				QUIZ_COLUMN_MODIFIED_ON }, null, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			QuizRecord quizRecord = new QuizRecord(cursor.getInt(0), cursor
					.getInt(1), cursor.getString(2), cursor.getInt(3), cursor
					.getString(4));
			quizRecords.add(quizRecord);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		Log.i(QuizSettings.APP_NAME, "Got " + quizRecords.size() + " records");
		return quizRecords;
	}

	/**
	 * Stores the image data alongside the text fields; among the read methods, only
	 * getQuizRecordImageData reads that column back.
	 */
	public long createQuizRecord(QuizRecordForInsert quizRecord) {
		ContentValues values = new ContentValues();
		Log.i(QuizSettings.APP_NAME, "creating QuizRecord " + quizRecord);
		values.put(QUIZ_COLUMN_GLOBAL_ID, quizRecord.getGlobal_id());
		values.put(QUIZ_COLUMN_NAME_PL, quizRecord.getName_pl());
		values.put(QUIZ_COLUMN_NAME_EN, quizRecord.getName_en());
		values.put(QUIZ_COLUMN_IMAGE_DATA, quizRecord.getImage_data());
		values.put(QUIZ_COLUMN_CATEGORY_ID, quizRecord.getCategory_id());
		values.put(QUIZ_COLUMN_MODIFIED_ON, quizRecord.getModified_on());
		long insertId = database.insert(TABLE_QUIZ, null, values);
		Log.i(QuizSettings.APP_NAME, "QuizRecord inserted " + insertId);
		return insertId;
	}

	public ArrayList<QuizResult> getAllQuizResults() {
		ArrayList<QuizResult> quizResults = new ArrayList<QuizResult>();
		Log.i(QuizSettings.APP_NAME, "getAllQuizResults");
		// Best scores first, with ties broken by fewer seconds: results of 10 points/30 s, 8/5 and
		// 10/20 come back as 10/20, 10/30, 8/5.
		String orderBy = RESULTS_COLUMN_POINTS + " DESC, "
				+ RESULTS_COLUMN_SECONDS + " ASC";
		Cursor cursor = database.query(false, TABLE_RESULTS, new String[] {
				RESULTS_COLUMN_ID, RESULTS_COLUMN_GLOBAL_ID, RESULTS_COLUMN_KEY,
				RESULTS_COLUMN_USERNAME, RESULTS_COLUMN_POINTS,
				RESULTS_COLUMN_SECONDS, RESULTS_COLUMN_MODIFIED_ON }, null,
				null, null, null, orderBy, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			QuizResult quizResult = new QuizResult(cursor.getLong(0), cursor
					.getLong(1), cursor.getString(2), cursor.getString(3),
					cursor.getInt(4), cursor.getInt(5), cursor.getString(6));
			quizResults.add(quizResult);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		Log.i(QuizSettings.APP_NAME, "Got " + quizResults.size() + " records");
		return quizResults;
	}

	public byte[] getQuizRecordImageData(long id) {
		Cursor cursor = database.query(TABLE_QUIZ,
				new String[] { QUIZ_COLUMN_IMAGE_DATA }, QUIZ_COLUMN_ID
						+ " = " + id, null, null, null, null);

		// As in getQuizRecord, an unknown id leaves the cursor empty and getBlob throws; a stored
		// null gives null.
		cursor.moveToFirst();
		byte[] img_data = cursor.getBlob(0);
		// make sure to close the cursor
		cursor.close();
		return img_data;
	}

}
