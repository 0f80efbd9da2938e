/*
 * Robolectric tests that drive the quiz from the main screen through the category chooser and the
 * question screen to the finish dialog, then check the counts, points, colours, stored results and
 * the session best record. The quiz screen posts each question from background tasks, so the
 * helpers first run the main looper until the wanted question index is current and its timer has
 * started, and only then click. A click picks whichever of the four answer views holds a record
 * with the wanted correctness. The order is always wait, click, then idle once more so that the
 * click's posted work is done before anything is asserted.
 */
package mk.itzone.quizlib;

import static mk.itzone.quizlib.TestSupport.open;
import static mk.itzone.quizlib.TestSupport.results;
import static mk.itzone.quizlib.TestSupport.startMainActivity;
import static mk.itzone.quizlib.TestSupport.text;
import static mk.itzone.quizlib.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import java.util.List;

import mk.itzone.util.AnwserTab;
import mk.itzone.util.QuizRecordDAO;
import mk.itzone.util.QuizResult;
import mk.itzone.util.QuizUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The quiz: choose categories, answer every question, store the result from the finish dialog. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	/**
	 * Position k here must match record k of an AnwserTab, because click() finds the index in the
	 * tab and then clicks the view at that same index.
	 */
	static final int[] ANSWER_VIEWS = { R.id.anwserTopLeftView, R.id.anwserTopRightView,
			R.id.anwserBottomLeftView, R.id.anwserBottomRightView };

	@Test
	public void quizFromStartToStoredResult() throws Exception {
		// Builds the chooser from the intent that the start button fires. The first three children
		// of group 0 come checked, which gives 3 categories and 13 questions.
		ActivityController<MainActivity> main = startMainActivity();
		CategoryChooserActivity chooser = open(main.get(), R.id.imageStart, CategoryChooserActivity.class).get();
		for (int i = 0; i < 3; i++) {
			assertTrue(chooser.adapter.children.get(0).get(i).isChecked());
		}
		assertEquals("3", chooser.topLeftCategoryCountView.getText().toString());
		assertEquals("13", chooser.topLeftQuizCountView.getText().toString());

		// Next starts QuizActivity with the ids of the checked categories, in list order.
		chooser.findViewById(R.id.imageNextView).performClick();
		Intent next = shadowOf(chooser).getNextStartedActivity();
		// global ids in list order: Africa, Asia, Europe
		assertArrayEquals(new int[] { 3, 2, 1 }, next.getIntArrayExtra("category_ids"));
		ActivityController<QuizActivity> controller = Robolectric.buildActivity(QuizActivity.class, next).setup();
		QuizActivity quiz = controller.get();
		// Answers all 13 questions right, waiting for each index first, so the score ends at 13.
		for (int i = 1; i <= 13; i++) {
			// The loop counter is copied into a final local so that the lambda can capture it.
			final int index = i;
			waitFor(() -> quiz.quiz_index == index && quiz.quizTimerAsyncTask.is_timer_started);
			assertEquals(i + " / 13", text(quiz.getWindow().getDecorView(), R.id.topRightDataIndexValueView));
			answer(quiz, i, true);
		}

		Dialog dialog = finishDialog(quiz);
		assertEquals("13", text(dialog.getWindow().getDecorView(), R.id.mineScorePointsView));
		assertEquals(QuizUtil.getStringTimeFromSeconds(quiz.quiz_seconds),
				text(dialog.getWindow().getDecorView(), R.id.mineScoreTimeView));
		// No record is stored in the session yet, so any finished quiz is a new high score and the
		// name field is shown.
		assertEquals("New high score!", text(dialog.getWindow().getDecorView(), R.id.highscoremessage));
		EditText name = (EditText) dialog.findViewById(R.id.Edit);
		assertEquals(View.VISIBLE, name.getVisibility());
		name.setText("Testerx");
		// the name field takes keys such as delete
		name.setSelection(name.length());
		name.requestFocus();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		// Next on the dialog stores the result, updates the session record and finishes the quiz
		// screen.
		dialog.findViewById(R.id.imageNextView).performClick();

		assertTrue(quiz.isFinishing());
		List<QuizResult> results = results(quiz);
		assertEquals(1, results.size());
		assertEquals("Tester", results.get(0).getUsername());
		assertEquals(13, results.get(0).getPoints());
		assertEquals(quiz.quiz_seconds, results.get(0).getSeconds());
		assertEquals(13, QuizUtil.getCurrentPointsRecord(quiz));
		assertEquals(quiz.quiz_seconds, QuizUtil.getCurrentSecondsRecord(quiz));
		controller.destroy();
		main.destroy();
	}

	@Test
	public void wrongAnswerAndTimeOutScoreNothingAndAWorseResultIsNotStored() throws Exception {
		ActivityController<MainActivity> main = startMainActivity();
		// A session best of 100 points in 50 seconds, which no four-question run can beat, so
		// nothing from this run may be stored.
		QuizUtil.updateSessionCurrentResult(main.get(), 100, 50);
		// Only category 1 is chosen, which gives a quiz of four questions that ends after question
		// 4.
		Intent intent = new Intent(main.get(), QuizActivity.class).putExtra("category_ids", new int[] { 1 });
		ActivityController<QuizActivity> controller = Robolectric.buildActivity(QuizActivity.class, intent).setup();
		QuizActivity quiz = controller.get();

		// A wrong answer leaves the points at 0 and turns their background red.
		answer(quiz, 1, false);
		assertEquals(0, quiz.quiz_points);
		assertEquals(Color.parseColor("#FF0000"), pointsColor(quiz));
		waitFor(() -> quiz.quiz_index == 2 && quiz.quizTimerAsyncTask.is_timer_started);
		// question 3 gets a one-second timer
		quiz.quizTimerAsyncTask.max_index = 1;
		click(quiz, 2, true);
		// a second tap on the same question scores nothing
		click(quiz, 2, true);
		// An always-true condition only idles the looper twice, running the work posted by both
		// taps.
		waitFor(() -> true);
		assertEquals(1, quiz.quiz_points);
		assertEquals(Color.parseColor("#00FF00"), pointsColor(quiz));
		waitFor(() -> quiz.quiz_index == 3 && quiz.quizTimerAsyncTask.is_timer_started);
		// Restored once question 3's timer is running, so that only question 3 runs out.
		quiz.quizTimerAsyncTask.max_index = 10;
		// no answer: the timer runs out and question 4 follows
		waitFor(() -> quiz.quiz_index == 4);
		assertEquals(Color.parseColor("#FF0000"), pointsColor(quiz));
		assertEquals(1, quiz.quiz_points);
		answer(quiz, 4, true);
		// shown with question 4: one point of the three before it
		assertEquals("1", quiz.topRightPointsValueView.getText().toString());
		// 1 point out of 3 questions shown as a whole percent: 33.
		assertEquals("33%", quiz.middleRightPercentValueView.getText().toString());

		Dialog dialog = finishDialog(quiz);
		// Two points, from questions 2 and 4.
		assertEquals("2", text(dialog.getWindow().getDecorView(), R.id.mineScorePointsView));
		// 2 points against the stored 100 is no better, so the name field and the bluetooth view
		// are gone, and next stores nothing.
		assertEquals("No new high score", text(dialog.getWindow().getDecorView(), R.id.highscoremessage));
		assertEquals(View.GONE, dialog.findViewById(R.id.Edit).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.bluetoothScoreView).getVisibility());
		dialog.findViewById(R.id.imageNextView).performClick();
		assertTrue(results(quiz).isEmpty());
		assertEquals(100, QuizUtil.getCurrentPointsRecord(quiz));
		controller.destroy();
		main.destroy();
	}

	@Test
	public void chooserNeedsFourQuestionsForTheQuizAndOneForTheGallery() {
		ActivityController<MainActivity> main = startMainActivity();
		CategoryChooserActivity chooser = open(main.get(), R.id.imageStart, CategoryChooserActivity.class).get();
		// With nothing checked both counts are 0, the arrow is gray, and next only shows a toast.
		chooser.findViewById(R.id.bottomDeselectAllView).performClick();
		assertEquals("0", chooser.topLeftCategoryCountView.getText().toString());
		assertEquals("0", chooser.topLeftQuizCountView.getText().toString());
		assertArrow(chooser, R.drawable.next_gray);
		chooser.findViewById(R.id.imageNextView).performClick();
		assertEquals("select category (more than 4 questions)", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(chooser).getNextStartedActivity());

		chooser.findViewById(R.id.bottomSelectAllView).performClick();
		assertEquals("13", chooser.topLeftQuizCountView.getText().toString());
		assertArrow(chooser, R.drawable.next);

		// Europe with three questions left: too few for the quiz, enough for the gallery
		QuizRecordDAO dao = new QuizRecordDAO(chooser);
		dao.open();
		// Removes one of Europe's four questions, leaving three.
		dao.deleteLog(dao.getQuizRecordsByCategoryIds(new int[] { 1 }).get(0));
		dao.close();
		// The chooser is built twice with a different nextActivity extra, to compare the two
		// thresholds on the same three questions.
		for (String nextActivity : new String[] { "QuizActivity", "GalleryActivity" }) {
			Intent intent = new Intent(main.get(), CategoryChooserActivity.class).putExtra("nextActivity", nextActivity);
			chooser = Robolectric.buildActivity(CategoryChooserActivity.class, intent).setup().get();
			chooser.findViewById(R.id.bottomDeselectAllView).performClick();
			// rows: Africa, Asia, Europe under the one group
			clickRow(chooser, 3);
			assertEquals("1", chooser.topLeftCategoryCountView.getText().toString());
			assertEquals("3", chooser.topLeftQuizCountView.getText().toString());
			assertEquals(nextActivity.equals("GalleryActivity"), chooser.canGoNext());
		}
		// After the loop the chooser is the gallery one, so its arrow is active and next sends
		// Europe's id 1.
		assertArrow(chooser, R.drawable.next);
		chooser.findViewById(R.id.imageNextView).performClick();
		assertArrayEquals(new int[] { 1 }, shadowOf(chooser).getNextStartedActivity().getIntArrayExtra("category_ids"));
		main.destroy();
	}

	@Test
	public void betterResultIsMorePointsOrEqualPointsInFewerSeconds() throws Exception {
		MainActivity main = startMainActivity().get();
		// With no stored record even 0 points counts as better.
		assertTrue("nothing stored yet", QuizUtil.isBetterThanCurrentResult(main, 0, 99));
		QuizUtil.updateSessionCurrentResult(main, 5, 90);
		// More points win whatever the seconds; equal points win only with fewer seconds; equal or
		// fewer points lose.
		assertTrue(QuizUtil.isBetterThanCurrentResult(main, 6, 200));
		assertTrue(QuizUtil.isBetterThanCurrentResult(main, 5, 80));
		assertFalse(QuizUtil.isBetterThanCurrentResult(main, 5, 90));
		assertFalse(QuizUtil.isBetterThanCurrentResult(main, 4, 10));
	}

	/** Waits for question i and clicks its right answer, or a wrong one. */
	static void answer(QuizActivity quiz, int i, boolean right) {
		// Clicking before the question is current would land on the previous question's tab.
		waitFor(() -> quiz.quiz_index == i && quiz.quizTimerAsyncTask.is_timer_started);
		click(quiz, i, right);
		waitFor(() -> true);
	}

	/** Clicks the right answer of question i, or a wrong one. */
	static void click(QuizActivity quiz, int i, boolean right) {
		// Tabs are zero-based, so question i uses index i - 1. With right false the first wrong
		// answer is clicked; if no record matches, nothing is clicked.
		AnwserTab tab = quiz.anwserTabs[i - 1];
		for (int k = 0; k < 4; k++) {
			if (tab.getAnwserTabRecord(k).isCorrect() == right) {
				quiz.findViewById(ANSWER_VIEWS[k]).performClick();
				break;
			}
		}
	}

	static Dialog finishDialog(QuizActivity quiz) {
		// Waits until the dialog exists and is showing, since the last answer ends the quiz
		// through posted work.
		waitFor(() -> quiz.customFinishDialog != null && quiz.customFinishDialog.isShowing());
		return quiz.customFinishDialog;
	}

	static int pointsColor(QuizActivity quiz) {
		// The background is read as a ColorDrawable; it holds green after a right answer and red
		// after a wrong one or a time-out.
		return ((ColorDrawable) quiz.topRightPointsValueView.getBackground()).getColor();
	}

	static void assertArrow(CategoryChooserActivity chooser, int drawable) {
		ImageView arrow = (ImageView) chooser.findViewById(R.id.imageNextView);
		// Compares the resource the arrow's drawable was created from, which tells the gray arrow
		// from the active one.
		assertEquals(drawable, shadowOf(arrow.getDrawable()).getCreatedFromResId());
	}

	static void clickRow(CategoryChooserActivity chooser, int position) {
		ExpandableListView list = (ExpandableListView) chooser.findViewById(R.id.listView);
		// Makes the list create its rows so that getChildAt can reach them; positions count the
		// group row as well.
		shadowOf(list).populateItems();
		list.getChildAt(position).performClick();
	}
}
