/*
 * Robolectric tests of Bluetooth multiplayer. Opponent wraps a shadow socket: out writes lines the
 * app reads, and in collects what the app writes. The tests cover the master path (a found device,
 * the tap, the handshake, choosing categories, sending the questions and swapping scores), the
 * device list, both handshake refusals and the slave path. They also cover closing the finish
 * dialog, refusing to enable Bluetooth, and BluetoothConnectionManager's line exchange. The
 * helpers build on one another: openMultiplayer, then tapFoundDevice or connectedMaster, then
 * slaveQuiz and sendQuestions.
 */
package mk.itzone.quizlib;

import static mk.itzone.quizlib.TestSupport.open;
import static mk.itzone.quizlib.TestSupport.startMainActivity;
import static mk.itzone.quizlib.TestSupport.text;
import static mk.itzone.quizlib.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import mk.itzone.util.QuizRecord;
import mk.itzone.util.QuizRecordDAO;
import mk.itzone.util.QuizSettings;
import mk.itzone.util.bluetooth.BluetoothConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Multiplayer over Bluetooth. Robolectric's Bluetooth shadows stand for the radio; the test plays
 * the opponent, writing its lines into the shadow socket and reading what the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

	/**
	 * A reply appends _RESP. Fields are separated by ';': the sender's package and version in a
	 * request, and the package and a code in a reply. In these tests code 0 accepts, 1 means
	 * another application and 2 another version.
	 */
	static final String HANDSHAKE = "BLUETOOTH_COMMAND_HANDSHAKE";
	/**
	 * The trailing ';' lets the record type follow directly, as in ITEM + "QuizRecord;0;id".
	 */
	static final String ITEM = "BLUETOOTH_COMMAND_SENDING_DATA_ITEM;";

	/** The opponent's end of a socket. */
	static class Opponent {
		final PrintStream out;
		final BufferedReader in;

		Opponent(BluetoothSocket socket) {
			// The autoflush flag true makes each println reach the app at once. The feeder is the
			// app's socket input, and the sink collects the app's socket output.
			out = new PrintStream(shadowOf(socket).getInputStreamFeeder(), true);
			in = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
		}

		String readLine() throws IOException {
			// waitFor holds off until at least one character is buffered; readLine then takes the
			// line.
			waitFor(() -> {
				try {
					return in.ready();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			return in.readLine();
		}

		/** Reads a line that the app sends while its main looper is left alone. */
		String readLineWithoutMainLooper() throws Exception {
			// Polls with Thread.sleep, at most 500 times 20 ms, about 10 seconds, without running
			// the main looper. The reply can only arrive if the app writes it off the UI thread.
			for (int i = 0; i < 500 && !in.ready(); i++) {
				Thread.sleep(20);
			}
			assertTrue("nothing sent", in.ready());
			return in.readLine();
		}
	}

	static BluetoothDevice device(String name) {
		// Every device made here has the same address; only the name set on the shadow differs.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		return device;
	}

	/** Opens the screen with Bluetooth on: it asks to be discoverable and starts its server. */
	static ActivityController<MultiplayerActivity> openMultiplayer(Activity main) {
		// Bluetooth is on first, so the screen asks to be discoverable rather than enabled;
		// compare enablingBluetoothIsAskedAndARefusalClosesTheScreen.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActivityController<MultiplayerActivity> multi = open(main, R.id.multiplayer, MultiplayerActivity.class);
		// Consumes the discoverable request so that later peeks see only starts made after it.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(multi.get()).getNextStartedActivity().getAction());
		return multi;
	}

	/** A found device is listed; tapping it connects and sends the handshake. */
	static Opponent tapFoundDevice(MultiplayerActivity multi) throws IOException {
		BluetoothDevice device = device("Opponent");
		multi.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		ListView list = (ListView) multi.findViewById(R.id.mylist);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// populateItems makes the ListView build its child views, so getChildAt(0) is not null.
		shadowOf(list).populateItems();
		// The shown text is the name followed by a space.
		assertEquals("Opponent ", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
		// Robolectric hands every RFCOMM connection the same shadow socket
		Opponent opponent = new Opponent(device.createRfcommSocketToServiceRecord(UUID.fromString(QuizSettings.BLUETOOTH_UUID)));
		// Tapping the row connects, and the app's first line is the handshake with its package and
		// version 1.0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(HANDSHAKE + ";mk.itzone.flagquiz;1.0", opponent.readLine());
		return opponent;
	}

	@Test
	public void masterConnectsHandsShakeChoosesAndSendsQuestionsAndScore() throws Exception {
		ActivityController<MainActivity> main = startMainActivity();
		ActivityController<MultiplayerActivity> multi = openMultiplayer(main.get());
		Opponent opponent = tapFoundDevice(multi.get());
		// Code 0 accepts; the app then announces the game and starts the chooser.
		opponent.out.println(HANDSHAKE + "_RESP;mk.itzone.flagquiz;0");
		assertEquals("BLUETOOTH_COMMAND_STARTING_GAME", opponent.readLine());
		// The chooser is started asynchronously, so the test waits for the intent before taking
		// it.
		waitFor(() -> shadowOf(multi.get()).peekNextStartedActivity() != null);
		Intent chooserIntent = shadowOf(multi.get()).getNextStartedActivity();
		assertEquals(QuizSettings.MODE_BLUETOOTH_MASTER, chooserIntent.getStringExtra("mode"));
		// Robolectric does not launch started activities, so the chooser is built by hand from the
		// intent the app sent.
		CategoryChooserActivity chooser = Robolectric.buildActivity(CategoryChooserActivity.class, chooserIntent).setup().get();
		assertEquals("BLUETOOTH_COMMAND_CHOOSING_CATEGORIES", opponent.readLine());

		chooser.findViewById(R.id.bottomDeselectAllView).performClick();
		// Row 3 is Europe, which has four quizzes, hence START;4 below.
		QuizTest.clickRow(chooser, 3);
		ActivityController<QuizActivity> controller = open(chooser, R.id.imageNextView, QuizActivity.class);
		QuizActivity quiz = controller.get();
		assertEquals("BLUETOOTH_COMMAND_SENDING_DATA_START;4", opponent.readLine());
		for (int i = 0; i < 4; i++) {
			// One line per question: its index and the record id the app picked.
			assertEquals(ITEM + "QuizRecord;" + i + ";" + quiz.quizRecords[i].getId(), opponent.readLine());
		}
		for (int i = 0; i < 4; i++) {
			// After the index come four pairs of answer record id and correct flag, in the order
			// the app holds them.
			StringBuilder line = new StringBuilder(ITEM + "AnwserTab;" + i);
			for (int k = 0; k < 4; k++) {
				line.append(';').append(quiz.anwserTabs[i].getAnwserTabRecord(k).getQuizRecord().getId())
						.append(';').append(quiz.anwserTabs[i].getAnwserTabRecord(k).isCorrect());
			}
			assertEquals(line.toString(), opponent.readLine());
		}
		assertEquals("BLUETOOTH_COMMAND_SENDING_DATA_END", opponent.readLine());

		for (int i = 1; i <= 4; i++) {
			QuizTest.answer(quiz, i, true);
		}
		// Four right answers send 4 points with the quiz's own seconds.
		assertEquals("BLUETOOTH_COMMAND_SCORE;4;" + quiz.quiz_seconds, opponent.readLine());
		opponent.out.println("BLUETOOTH_COMMAND_SCORE;3;21");
		// 21 seconds shows as 0m 21s.
		assertOpponentScore(quiz, "3", "0m 21s");
		controller.destroy();
		multi.destroy();
		main.destroy();
	}

	@Test
	public void searchListsEachDeviceOnceAndASecondSearchStartsEmpty() throws Exception {
		ActivityController<MainActivity> main = startMainActivity();
		ActivityController<MultiplayerActivity> multi = openMultiplayer(main.get());
		ListView list = (ListView) multi.get().findViewById(R.id.mylist);
		// the same device twice, then again before its name is known
		BluetoothDevice[] found = { device("Opponent"), device("Opponent"),
				ShadowBluetoothDevice.newInstance("00:11:22:33:44:55") };
		for (BluetoothDevice device : found) {
			multi.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		waitFor(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();

		// Ending discovery brings the search button back; a new search must start with an empty
		// list, so no rows are built.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		View search = multi.get().findViewById(R.id.bottomBluetoothSearch);
		waitFor(() -> search.getVisibility() == View.VISIBLE);
		search.performClick();
		shadowOf(list).populateItems();
		assertEquals(0, list.getChildCount());
		multi.destroy();
		main.destroy();
	}

	@Test
	public void masterShowsThatTheOpponentRunsAnotherApplication() throws Exception {
		assertRefusalShows("1", "Wrong Application");
	}

	@Test
	public void masterShowsThatTheOpponentRunsAnotherVersion() throws Exception {
		assertRefusalShows("2", "App version should be the same");
	}

	static void assertRefusalShows(String code, String message) throws Exception {
		ActivityController<MainActivity> main = startMainActivity();
		ActivityController<MultiplayerActivity> multi = openMultiplayer(main.get());
		Opponent opponent = tapFoundDevice(multi.get());
		opponent.out.println(HANDSHAKE + "_RESP;mk.itzone.flagquiz;" + code);
		// String.valueOf turns a missing message into the text "null" instead of failing, so
		// waitFor keeps polling until the dialog shows the text.
		waitFor(() -> message.equals(String.valueOf(shadowOf(multi.get().dialog).getMessage())));
		assertNull(shadowOf(multi.get()).getNextStartedActivity());
		// After a refusal no activity starts and the app sends nothing more.
		assertFalse(opponent.in.ready());
		multi.destroy();
		main.destroy();
	}

	@Test
	public void slaveAnswersTheHandshakeAndPlaysTheMastersQuestions() throws Exception {
		ActivityController<MainActivity> main = startMainActivity();
		ActivityController<MultiplayerActivity> multi = openMultiplayer(main.get());
		Opponent master = connectedMaster(multi.get());
		master.out.println(HANDSHAKE + ";other.package;1.0");
		// the reply goes out with the UI thread free
		assertEquals(HANDSHAKE + "_RESP;mk.itzone.flagquiz;1", master.readLineWithoutMainLooper());
		master.out.println(HANDSHAKE + ";mk.itzone.flagquiz;0.9");
		assertEquals(HANDSHAKE + "_RESP;mk.itzone.flagquiz;2", master.readLine());
		master.out.println(HANDSHAKE + ";mk.itzone.flagquiz;1.0");
		assertEquals(HANDSHAKE + "_RESP;mk.itzone.flagquiz;0", master.readLine());

		ActivityController<QuizActivity> controller = slaveQuiz(multi.get(), master);
		QuizActivity quiz = controller.get();
		// a tap before the first question is shown does nothing
		quiz.findViewById(R.id.anwserTopRightView).performClick();
		List<QuizRecord> europe = sendQuestions(quiz, master);

		for (int i = 1; i <= 4; i++) {
			final int index = i;
			// quiz_index starts at 1 here. Each tap waits until the question is shown and its
			// timer runs.
			waitFor(() -> quiz.quiz_index == index && quiz.quizTimerAsyncTask.is_timer_started);
			// sendQuestions puts the right answer second and the app shows that slot top right.
			// For question 1 the order is [1, 0, 2, 3], so top right is europe[0] and top left is
			// europe[1].
			assertEquals(europe.get(i - 1).getName(), quiz.anwserTopRightTextView.getText().toString());
			assertEquals(europe.get(i % 4).getName(), quiz.anwserTopLeftTextView.getText().toString());
			quiz.findViewById(R.id.anwserTopRightView).performClick();
		}
		assertEquals("BLUETOOTH_COMMAND_SCORE;4;" + quiz.quiz_seconds, master.readLine());
		master.out.println("BLUETOOTH_COMMAND_SCORE;2;75");
		// 75 seconds shows as 1m 15s.
		assertOpponentScore(quiz, "2", "1m 15s");
		controller.destroy();
		multi.destroy();
		main.destroy();
	}

	@Test
	public void closingTheFinishDialogEndsTheWaitForAScoreThatNeverComes() throws Exception {
		ActivityController<MainActivity> main = startMainActivity();
		ActivityController<MultiplayerActivity> multi = openMultiplayer(main.get());
		Opponent master = connectedMaster(multi.get());
		ActivityController<QuizActivity> controller = slaveQuiz(multi.get(), master);
		QuizActivity quiz = controller.get();
		sendQuestions(quiz, master);
		for (int i = 1; i <= 4; i++) {
			QuizTest.answer(quiz, i, true);
		}
		assertTrue(master.readLine().startsWith("BLUETOOTH_COMMAND_SCORE;4;"));
		// No opponent score ever arrives. The dialog is closed with its next button.
		QuizTest.finishDialog(quiz).findViewById(R.id.imageNextView).performClick();
		controller.destroy();

		// the next quiz starts
		Intent intent = new Intent(main.get(), QuizActivity.class).putExtra("category_ids", new int[] { 1 });
		// A new quiz must still reach its first question after the earlier wait was ended.
		ActivityController<QuizActivity> next = Robolectric.buildActivity(QuizActivity.class, intent).setup();
		waitFor(() -> next.get().quiz_index == 1);
		next.destroy();
		multi.destroy();
		main.destroy();
	}

	/** A master connects to the app's server. */
	static Opponent connectedMaster(MultiplayerActivity multi) {
		// Reads the task's private serverSocket by reflection. deviceConnected simulates an
		// incoming connection and returns the socket for the test to play the master.
		BluetoothServerSocket server = ReflectionHelpers.getField(multi.bluetoothServerAsyncTask, "serverSocket");
		return new Opponent(shadowOf(server).deviceConnected(device("Master")));
	}

	/** The master is choosing categories: the app opens the quiz as slave. */
	static ActivityController<QuizActivity> slaveQuiz(MultiplayerActivity multi, Opponent master) {
		// Announcing the choice of categories makes the app open QuizActivity in slave mode.
		master.out.println("BLUETOOTH_COMMAND_CHOOSING_CATEGORIES");
		waitFor(() -> shadowOf(multi).peekNextStartedActivity() != null);
		Intent quizIntent = shadowOf(multi).getNextStartedActivity();
		assertEquals(QuizSettings.MODE_BLUETOOTH_SLAVE, quizIntent.getStringExtra("mode"));
		return Robolectric.buildActivity(QuizActivity.class, quizIntent).setup();
	}

	/** The master's questions: Europe in reverse order, the right answer always top right. */
	static List<QuizRecord> sendQuestions(QuizActivity quiz, Opponent master) {
		QuizRecordDAO dao = new QuizRecordDAO(quiz);
		dao.open();
		// Copied into an ArrayList before being reversed, so the reversal works on a list this
		// test owns.
		List<QuizRecord> europe = new ArrayList<QuizRecord>(dao.getQuizRecordsByCategoryIds(new int[] { 1 }));
		dao.close();
		Collections.reverse(europe);
		master.out.println("BLUETOOTH_COMMAND_SENDING_DATA_START;4");
		for (int i = 0; i < 4; i++) {
			master.out.println(ITEM + "QuizRecord;" + i + ";" + europe.get(i).getId());
		}
		for (int i = 0; i < 4; i++) {
			// For i = 0 the order is [1, 0, 2, 3]. Only the pair for k == i, the second entry, is
			// marked true, so every question's right answer sits second.
			List<Integer> order = Arrays.asList((i + 1) % 4, i, (i + 2) % 4, (i + 3) % 4);
			StringBuilder line = new StringBuilder(ITEM + "AnwserTab;" + i);
			for (int k : order) {
				line.append(';').append(europe.get(k).getId()).append(';').append(k == i);
			}
			master.out.println(line);
		}
		master.out.println("BLUETOOTH_COMMAND_SENDING_DATA_END");
		return europe;
	}

	@Test
	public void enablingBluetoothIsAskedAndARefusalClosesTheScreen() {
		ActivityController<MainActivity> main = startMainActivity();
		ActivityController<MultiplayerActivity> multi = open(main.get(), R.id.multiplayer, MultiplayerActivity.class);
		Intent request = shadowOf(multi.get()).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// No server task starts while Bluetooth is off.
		assertNull(multi.get().bluetoothServerAsyncTask);
		// Returning RESULT_CANCELED to the enable request makes the screen finish.
		shadowOf(multi.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(multi.get().isFinishing());
		multi.destroy();
		main.destroy();
	}

	@Test
	public void connectionManagerSendsOneLineAndReturnsTheReply() throws Exception {
		ActivityController<MainActivity> main = startMainActivity();
		ActivityController<MultiplayerActivity> multi = openMultiplayer(main.get());
		BluetoothDevice device = device("Peer");
		Opponent peer = new Opponent(device.createRfcommSocketToServiceRecord(UUID.fromString(QuizSettings.BLUETOOTH_UUID)));
		// Clearing the device makes connect wait for the one named by the ACL_CONNECTED broadcast
		// below.
		BluetoothConnectionManager.setDevice(null);
		// connect() waits for the device that an ACL_CONNECTED broadcast names
		Thread connecting = new Thread(() -> {
			try {
				BluetoothConnectionManager.connect();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		connecting.start();
		multi.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// connect returns once the broadcast has set the device, ending the thread.
		waitFor(() -> !connecting.isAlive());

		// Both replies are written before any command. The first call returns only the first line,
		// and the second stays buffered.
		peer.out.println("ANSWER;ok");
		peer.out.println("ANSWER;two");
		String reply = BluetoothConnectionManager.sendBluetoothCommand(multi.get(), "COMMAND", new ArrayList<String>(Arrays.asList("3", "5")));
		// The command goes out with its arguments joined by ';'.
		assertEquals("COMMAND;3;5", peer.readLine());
		assertEquals("ANSWER;ok", reply);
		// the second line, come in with the first, answers the next command
		FutureTask<String> next = new FutureTask<String>(() -> BluetoothConnectionManager.sendBluetoothCommand(multi.get(), "NEXT", null));
		new Thread(next).start();
		assertEquals("ANSWER;two", next.get(10, TimeUnit.SECONDS));
		BluetoothConnectionManager.disconnect();
		multi.destroy();
		main.destroy();
	}

	static void assertOpponentScore(QuizActivity quiz, String points, String time) {
		Dialog dialog = QuizTest.finishDialog(quiz);
		// The opponent's score is filled in asynchronously: the points are awaited first, then the
		// time is checked.
		waitFor(() -> points.equals(text(dialog.getWindow().getDecorView(), R.id.bluetoothScorePointsView)));
		assertEquals(time, text(dialog.getWindow().getDecorView(), R.id.bluetoothScoreTimeView));
	}
}
