/*
 * Robolectric tests of the start screen. The first launches MainActivity and checks the title
 * split over two views. It checks that the database file exists on storage with three categories,
 * Africa first with 5 quizzes. It then clicks rate and each menu button, checking which activity
 * each one starts and its nextActivity extra. The second deletes the stored database after a first
 * start and checks that the next start ends up with an empty database.
 */
package mk.itzone.quizlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import mk.itzone.util.CategoryRecord;
import mk.itzone.util.QuizRecordDAO;
import mk.itzone.util.QuizUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher builds the main screen, copies the database and offers every job. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTitleCopiesDatabaseAndOpensEveryScreen() {
		ActivityController<MainActivity> controller = TestSupport.startMainActivity();
		MainActivity activity = controller.get();

		assertEquals("Flag", ((TextView) activity.findViewById(R.id.text1)).getText().toString());
		// The second view holds the rest of the title with its leading space.
		assertEquals(" Quiz", ((TextView) activity.findViewById(R.id.text2)).getText().toString());

		assertTrue(new File(QuizUtil.getDATABASE_PATH_FULL(activity)).exists());
		// The DAO is opened and closed around the read, and the counts come from the copied
		// database.
		QuizRecordDAO dao = new QuizRecordDAO(activity);
		dao.open();
		List<CategoryRecord> categories = dao.getAllCategoryRecords();
		dao.close();
		assertEquals(3, categories.size());
		assertEquals("Africa", categories.get(0).getName());
		assertEquals(5, categories.get(0).getQuiz_count());

		activity.findViewById(R.id.rate).performClick();
		// getNextStartedActivity removes the intent it returns, so each later check sees only the
		// intent of its own click.
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=mk.itzone.flagquiz", rate.getDataString());

		// Start and Gallery both go through the chooser, and the nextActivity extra tells it which
		// screen follows. Results passes no extra, so the expected value is null.
		assertOpens(activity, R.id.imageStart, CategoryChooserActivity.class, "QuizActivity");
		assertOpens(activity, R.id.gallery, CategoryChooserActivity.class, "GalleryActivity");
		assertOpens(activity, R.id.multiplayer, MultiplayerActivity.class, "QuizActivity");
		assertOpens(activity, R.id.results, ResultsActivity.class, null);
		controller.destroy();
	}

	@Test
	public void aDatabaseFileLostFromStorageIsCreatedAgainEmpty() {
		// the sync's try opens the copied file, which stores its version in the session
		ActivityController<MainActivity> first = WebServerTest.startWithSyncFailed();
		first.destroy();
		// the session still holds the database version, so the next start copies nothing
		assertTrue(new File(QuizUtil.getDATABASE_PATH_FULL(first.get())).delete());
		ActivityController<MainActivity> controller = TestSupport.startMainActivity();
		QuizRecordDAO dao = new QuizRecordDAO(controller.get());
		dao.open();
		assertTrue(dao.getAllCategoryRecords().isEmpty());
		// Results are empty as well as categories.
		assertTrue(dao.getAllQuizResults().isEmpty());
		dao.close();
		controller.destroy();
	}

	static void assertOpens(MainActivity activity, int button, Class<?> screen, String nextActivity) {
		activity.findViewById(button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Compares the started component's class name with the expected screen class.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(nextActivity, intent.getStringExtra("nextActivity"));
	}
}
