/*
 * Robolectric test of the results screen. It writes three results straight into the database and a
 * session best, opens the screen from the main screen, and checks the header values and the row
 * order. It then stores a last-sync string in the session and reopens the screen to see that
 * string shown as it is.
 */
package mk.itzone.quizlib;

import static mk.itzone.quizlib.TestSupport.open;
import static mk.itzone.quizlib.TestSupport.startMainActivity;
import static mk.itzone.quizlib.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import mk.itzone.util.QuizRecordDAO;
import mk.itzone.util.QuizResult;
import mk.itzone.util.QuizSettings;
import mk.itzone.util.QuizUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The results screen: best score, last sync and the stored results in order. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

	@Test
	public void showsBestScoreLastSyncAndResultsMostPointsFirst() throws Exception {
		ActivityController<MainActivity> main = startMainActivity();
		// Three results with global ids 1 to 3; Ann and Cid tie on points so that the tie-break
		// can be seen.
		QuizRecordDAO dao = new QuizRecordDAO(main.get());
		dao.open();
		dao.createResultRecord(new QuizResult(-1, 1, "key-a", "Ann", 5, 100, "2026-12-01 10:00"));
		dao.createResultRecord(new QuizResult(-1, 2, "key-b", "Bob", 7, 200, "2026-12-01 10:00"));
		dao.createResultRecord(new QuizResult(-1, 3, "key-c", "Cid", 5, 50, "2026-12-01 10:00"));
		dao.close();
		// The session best is shown at the top: 125 seconds formats as "2m 5s".
		QuizUtil.updateSessionCurrentResult(main.get(), 7, 125);

		ResultsActivity results = open(main.get(), R.id.results, ResultsActivity.class).get();
		View root = results.getWindow().getDecorView();
		assertEquals("7", text(root, R.id.topLeftResultsPointsView));
		assertEquals("2m 5s", text(root, R.id.topLeftResultsTimeView));
		// No last-success value is stored, since the sync has no server to reach, so the screen
		// shows "--".
		assertEquals("--", text(root, R.id.topLeftLastSyncTextView));
		ListView list = (ListView) results.findViewById(R.id.listView);
		shadowOf(list).populateItems();
		// Most points first, then fewer seconds first: Bob 7, Cid 5 in 50 s, Ann 5 in 100 s. The
		// times come out as 200 s = "3m 20s", 50 s = "0m 50s" and 100 s = "1m 40s".
		assertEquals(3, list.getChildCount());
		assertRow(list.getChildAt(0), "Bob", "7", "3m 20s");
		assertRow(list.getChildAt(1), "Cid", "5", "0m 50s");
		assertRow(list.getChildAt(2), "Ann", "5", "1m 40s");
		// Next only closes the screen.
		results.findViewById(R.id.imageNextView).performClick();
		assertTrue(results.isFinishing());

		// The screen shows the stored string unchanged.
		QuizUtil.putSessionStringValue(main.get(), QuizSettings.SESSION_KEY_RESULTLS_GET_LAST_SUCCESS, "2026-12-17 10:00");
		results = open(main.get(), R.id.results, ResultsActivity.class).get();
		assertEquals("2026-12-17 10:00", text(results.getWindow().getDecorView(), R.id.topLeftLastSyncTextView));
		main.destroy();
	}

	static void assertRow(View row, String username, String points, String time) {
		assertEquals(username, text(row, R.id.resultusername));
		assertEquals(points, text(row, R.id.resultpointsTextView));
		assertEquals(time, text(row, R.id.resultseconds));
	}
}
