/*
 * Robolectric tests of the results sync and the database update against QuizWebServer, run on a
 * free port of this machine. Each test gets a fresh server, which serves the results it has kept
 * and a delta file from a temporary folder, along with the image files placed next to that file.
 * The app learns the server's address through the static URLs that startMainActivity sets, and the
 * tests read the sync's outcome from the success and fail stamps in the session. Tests that call
 * the sync or update methods directly first wait for the start-up sync to fail against an
 * unreachable port.
 */
package mk.itzone.quizlib;

import static mk.itzone.quizlib.TestSupport.open;
import static mk.itzone.quizlib.TestSupport.results;
import static mk.itzone.quizlib.TestSupport.startMainActivity;
import static mk.itzone.quizlib.TestSupport.text;
import static mk.itzone.quizlib.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import mk.itzone.util.CategoryRecord;
import mk.itzone.util.QuizRecord;
import mk.itzone.util.QuizRecordDAO;
import mk.itzone.util.QuizResult;
import mk.itzone.util.QuizSettings;
import mk.itzone.util.QuizUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import quizserver.QuizWebServer;

/** The results sync and the database update against the web server's stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	QuizWebServer server;
	String base;
	/**
	 * The file that method=getdelta answers with; images are served from its folder.
	 */
	File delta;

	@Before
	public void startServer() throws Exception {
		delta = folder.newFile("delta.txt");
		server = new QuizWebServer(delta);
		// Port 0 lets the system choose a free port, and start returns the one it chose.
		base = "http://127.0.0.1:" + server.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
		// Puts the static interval back to 1 so that a value set during one test does not carry
		// into the next.
		QuizSettings.RESULTLS_GET_HOURS_INTERVAL = 1;
	}

	@Test
	public void syncStoresOtherDevicesResultsAndSubmitsThisOne() throws Exception {
		// another device submitted its result before
		try (InputStream in = new URL(base + "/apps/quiz/?method=addresult&keyvalue=other-device&username=Olga&points=9&seconds=42").openStream()) {
			in.readAllBytes();
		}
		// The sync should copy this into the session as an int.
		server.resultsGetInterval = "3";
		Context app = RuntimeEnvironment.getApplication();
		QuizUtil.putSessionStringValue(app, QuizSettings.SESSION_KEY_USERNAME, "Me");
		// This device's best, which the sync submits, as the "Me;4;60" in the server's line shows.
		QuizUtil.updateSessionCurrentResult(app, 4, 60);

		// Starting the main screen against the server runs the sync in the background.
		ActivityController<MainActivity> main = startMainActivity(base);
		// A changed success stamp marks the end of a sync that worked.
		waitFor(() -> !lastSuccess().equals(QuizSettings.LAST_GET_RESULTS_DEFAULT));
		List<QuizResult> results = results(main.get());
		// this device's own line is no better than its session best, so only Olga's is stored
		assertEquals(1, results.size());
		assertEquals("other-device", results.get(0).getKey());
		assertEquals("Olga", results.get(0).getUsername());
		assertEquals(9, results.get(0).getPoints());
		assertEquals(42, results.get(0).getSeconds());
		String submitted = server.results.get(QuizSettings.UNIQUE_DEVICE_KEY);
		// Global id 2, since one other result was kept before, followed by this device's key,
		// name, points, seconds and a timestamp.
		assertTrue(submitted, submitted.matches("2;" + QuizSettings.UNIQUE_DEVICE_KEY + ";Me;4;60;.*"));
		assertEquals(3, QuizUtil.getSessionIntValue(app, QuizSettings.SESSION_KEY_RESULTLS_GET_HOURS_INTERVAL, 0));
		// A successful sync leaves the fail stamp untouched.
		assertEquals(QuizSettings.LAST_GET_RESULTS_DEFAULT, lastFail());

		ResultsActivity screen = open(main.get(), R.id.results, ResultsActivity.class).get();
		// The results screen shows the same success stamp.
		assertEquals(lastSuccess(), text(screen.getWindow().getDecorView(), R.id.topLeftLastSyncTextView));
		main.destroy();
	}

	@Test
	public void ownResultIsStoredOnlyWhenBetterAndThenBecomesTheBest() throws Exception {
		ActivityController<MainActivity> main = startWithSyncFailed();
		MainActivity activity = main.get();
		// Session best of 5 points in 40 seconds.
		QuizUtil.updateSessionCurrentResult(activity, 5, 40);
		// The points value is left open and added per call below.
		String own = base + "/apps/quiz/?method=addresult&keyvalue=" + QuizSettings.UNIQUE_DEVICE_KEY + "&username=Me&seconds=30&points=";
		// 9 points beat 5, so this device's line is stored and becomes the session best at 30
		// seconds.
		activity.downloadAndUpdateResults(own + 9);
		assertEquals(9, results(activity).get(0).getPoints());
		assertEquals(9, QuizUtil.getCurrentPointsRecord(activity));
		assertEquals(30, QuizUtil.getCurrentSecondsRecord(activity));

		// The server replaces the line with 8 points under the same key, but 8 does not beat 9, so
		// both the stored result and the record stay at 9.
		activity.downloadAndUpdateResults(own + 8);
		assertEquals(9, results(activity).get(0).getPoints());
		assertEquals(9, QuizUtil.getCurrentPointsRecord(activity));
		main.destroy();
	}

	@Test
	public void intervalThatIsNotANumberOrNoServerWritesOnlyTheFailStamp() throws Exception {
		// An interval that is not a number makes a sync that reached the server count as failed.
		server.resultsGetInterval = "soon";
		// The first base answers with the bad interval; the second has nothing listening.
		for (String url : new String[] { base, "http://127.0.0.1:1" }) {
			ActivityController<MainActivity> main = startMainActivity(url);
			waitFor(() -> !lastFail().equals(QuizSettings.LAST_GET_RESULTS_DEFAULT));
			assertEquals(QuizSettings.LAST_GET_RESULTS_DEFAULT, lastSuccess());
			main.destroy();
			// Resetting the fail stamp lets the next pass see its own write.
			QuizUtil.putSessionStringValue(main.get(), QuizSettings.SESSION_KEY_RESULTLS_GET_LAST_FAIL, QuizSettings.LAST_GET_RESULTS_DEFAULT);
		}
	}

	@Test
	public void updateDatabaseReplacesTheTablesWithTheServedOnesAndAFailedDownloadChangesNothing() throws Exception {
		ActivityController<MainActivity> main = startWithSyncFailed();
		MainActivity activity = main.get();
		// The start-up URL points at port 1, so this download fails and the 13 existing questions
		// stay.
		activity.updateDatabase(activity);
		QuizRecordDAO dao = new QuizRecordDAO(activity);
		dao.open();
		assertEquals(13, dao.getAllQuizRecords().size());
		// A stored result, to show that the update also empties the results table.
		dao.createResultRecord(new QuizResult(-1, 1, "key-a", "Ann", 5, 100, "2026-12-01 10:00"));
		dao.close();

		// Two categories with ids 10 and 11, then five questions that each name category 10.
		StringBuilder text = new StringBuilder("CATEGORY\n10;Oceania;Oceania;2026-12-01 10:00\n11;Antarktyka;Antarctica;2026-12-01 10:00\nQUIZ\n");
		String[] names = { "Fiji", "Samoa", "Tonga", "Palau", "Nauru" };
		for (int i = 0; i < names.length; i++) {
			// Image files go next to the delta file, where the server looks them up by name.
			Files.write(folder.getRoot().toPath().resolve(names[i] + ".png"), ("image of " + names[i]).getBytes(StandardCharsets.UTF_8));
			text.append(100 + i).append(';').append(names[i]).append(';').append(names[i]).append(';')
					.append(base).append("/images/").append(names[i]).append(".png;10;2026-12-01 10:00\n");
		}
		Files.write(delta.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

		QuizSettings.WEB_URL_UPDATE_ADMIN_DATABASE = base + "/apps/quiz/?method=getdelta&last_update=2013-11-10";
		// Replaces the categories and questions with the served ones and downloads each question's
		// image from its URL.
		activity.updateDatabase(activity);
		dao.open();
		List<CategoryRecord> categories = dao.getAllCategoryRecords();
		// Antarctica comes first and holds no questions, while Oceania holds all five.
		assertEquals(2, categories.size());
		assertEquals("Antarctica", categories.get(0).getName());
		assertEquals(0, categories.get(0).getQuiz_count());
		assertEquals(5, categories.get(1).getQuiz_count());
		List<QuizRecord> records = dao.getAllQuizRecords();
		assertEquals(5, records.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], records.get(i).getName());
			assertArrayEquals(("image of " + names[i]).getBytes(StandardCharsets.UTF_8), dao.getQuizRecordImageData(records.get(i).getId()));
		}
		assertTrue(dao.getAllQuizResults().isEmpty());
		dao.close();
		main.destroy();
	}

	/** The results sync shares the activity's DAO: its one try, with no server, ends first. */
	static ActivityController<MainActivity> startWithSyncFailed() {
		ActivityController<MainActivity> main = startMainActivity();
		// Waiting for the fail stamp ensures the start-up sync has ended before a test calls the
		// activity's methods.
		waitFor(() -> !lastFail().equals(QuizSettings.LAST_GET_RESULTS_DEFAULT));
		return main;
	}

	static String lastSuccess() {
		return session(QuizSettings.SESSION_KEY_RESULTLS_GET_LAST_SUCCESS);
	}

	static String lastFail() {
		return session(QuizSettings.SESSION_KEY_RESULTLS_GET_LAST_FAIL);
	}

	static String session(String key) {
		// Turns the checked exception into an unchecked one so that the waitFor lambdas can call
		// it; an unset key reads as LAST_GET_RESULTS_DEFAULT.
		try {
			return QuizUtil.getSessionStringValue(RuntimeEnvironment.getApplication(), key, QuizSettings.LAST_GET_RESULTS_DEFAULT);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
