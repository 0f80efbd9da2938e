package mk.itzone.quizlib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import mk.itzone.util.QuizRecordDAO;
import mk.itzone.util.QuizResult;
import mk.itzone.util.QuizSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does and waits on the screens' background tasks. */
class TestSupport {

	/** Nothing listens on port 1 of this machine, so no test reaches the host that QuizSettings names. */
	static ActivityController<MainActivity> startMainActivity() {
		return startMainActivity("http://127.0.0.1:1");
	}

	/** Points the quiz's web server URLs at the given base on this machine, then starts the app. */
	static ActivityController<MainActivity> startMainActivity(String server) {
		QuizSettings.WEB_URL_UPDATE_RESULTS = server + "/apps/quiz/?method=addresult";
		QuizSettings.WEB_URL_UPDATE_ADMIN_DATABASE = server + "/apps/quiz/?method=getdelta&last_update=2013-11-10";
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Clicks a button of the screen and builds the screen that its intent opens. */
	static <T extends Activity> ActivityController<T> open(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Runs the main looper until the condition holds, as the screens' tasks post to it. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				// what was posted just before the condition came true
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static List<QuizResult> results(Context ctx) {
		QuizRecordDAO dao = new QuizRecordDAO(ctx);
		dao.open();
		List<QuizResult> results = dao.getAllQuizResults();
		dao.close();
		return results;
	}
}
