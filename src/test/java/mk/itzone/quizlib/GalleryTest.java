/*
 * Robolectric test that goes from the main screen through the category chooser into the gallery.
 * It deselects every category, keeps one row, opens the gallery and then checks the position
 * label, the name and both arrow drawables. It pages with the next and prev buttons past both ends
 * and then with swipes. swipe builds the touch events itself, because Robolectric has no real
 * finger input.
 */
package mk.itzone.quizlib;

import static mk.itzone.quizlib.TestSupport.open;
import static mk.itzone.quizlib.TestSupport.startMainActivity;
import static mk.itzone.quizlib.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The gallery: one chosen category browsed with next, prev and swipes. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Test
	public void browsesTheChosenCategoryWithButtonsAndSwipes() {
		ActivityController<MainActivity> main = startMainActivity();
		CategoryChooserActivity chooser = open(main.get(), R.id.gallery, CategoryChooserActivity.class).get();
		chooser.findViewById(R.id.bottomDeselectAllView).performClick();
		// Europe, the third row under the group
		QuizTest.clickRow(chooser, 3);
		ActivityController<GalleryActivity> controller = open(chooser, R.id.imageNextView, GalleryActivity.class);
		GalleryActivity gallery = controller.get();
		// The first item shows a grey prev arrow and a normal next arrow.
		assertShows(gallery, "1 / 4", "Poland");
		assertArrows(gallery, R.drawable.next, R.drawable.prev_gray);

		// From item 1 only three steps reach item 4, so the fourth click checks that next stays on
		// the last item; the four prev clicks below check the same at the first item.
		for (int i = 0; i < 4; i++) {
			gallery.findViewById(R.id.imageNextView).performClick();
		}
		assertShows(gallery, "4 / 4", "Italy");
		assertArrows(gallery, R.drawable.next_gray, R.drawable.prev);
		for (int i = 0; i < 4; i++) {
			gallery.findViewById(R.id.imagePrevView).performClick();
		}
		assertShows(gallery, "1 / 4", "Poland");
		assertArrows(gallery, R.drawable.next, R.drawable.prev_gray);

		View image = gallery.findViewById(R.id.galleryImageView);
		// A leftward drag from x 300 to 50, 250 pixels, moves forward to item 2; the rightward
		// drag below goes back to item 1.
		swipe(image, 300, 50);
		assertShows(gallery, "2 / 4", "Germany");
		swipe(image, 50, 300);
		assertShows(gallery, "1 / 4", "Poland");
		controller.destroy();
		main.destroy();
	}

	static void assertShows(GalleryActivity gallery, String position, String name) {
		// Reads the texts through the window's decor view, with TestSupport.text looking each one
		// up by id.
		View root = gallery.getWindow().getDecorView();
		assertEquals(position, text(root, R.id.topLeftPositionCountView));
		assertEquals(name, text(root, R.id.topLeftQuizNameView));
	}

	static void assertArrows(GalleryActivity gallery, int next, int prev) {
		// getCreatedFromResId tells which drawable resource the ImageView now shows, so the normal
		// and grey arrows can be told apart.
		assertEquals(next, shadowOf(((ImageView) gallery.findViewById(R.id.imageNextView)).getDrawable()).getCreatedFromResId());
		assertEquals(prev, shadowOf(((ImageView) gallery.findViewById(R.id.imagePrevView)).getDrawable()).getCreatedFromResId());
	}

	/** A quick horizontal fling from fromX to toX. */
	static void swipe(View view, float fromX, float toX) {
		// All three events share the same down time. Y stays at 100, so the motion is purely
		// horizontal, and 250 pixels in 20 ms makes a fast fling.
		long start = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}
}
