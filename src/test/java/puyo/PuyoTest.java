/*
 * Starts the Puyo MIDlet once in MicroEmulator's headless host and exercises it in two ways. Tests
 * a_ to d_ and z_ act on the live canvas through its own loop thread, sending key codes with
 * keyPressed and polling with await; name order makes z_, which quits the MIDlet, run last. Tests
 * e_ to i_ build a fresh GameCanvas, stage boards by setting its field and pair fields, and step
 * it by calling update directly. Message texts reported by the host are collected for z_.
 */
package puyo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * 在 MicroEmulator 的无窗口宿主中运行真实的 Puyo；带字母前缀的测试按顺序作用于同一个 MIDlet
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuyoTest {
	/**
	 * A copy-on-write list, since the listener may add from a host thread while the test reads.
	 */
	private static final List<String> messages = new CopyOnWriteArrayList<>();
	private static Puyo midlet;

	@BeforeClass
	public static void startHost() {
		Message.addListener((level, title, text, throwable) -> messages.add(text));
		// The host runs on its own thread so startHost can go on to poll for the MIDlet.
		new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "puyo.Puyo" })).start();
		// Display.getDisplay 只在 MIDlet 自己建好 Display 之后调用，否则会另建一个
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof Puyo
				&& MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null);
		midlet = (Puyo) MIDletBridge.getCurrentMIDlet();
		// A null current displayable means the boot canvas has not been set yet.
		await(() -> current() != null);
	}

	private static GameCanvas current() {
		return (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	private static void await(BooleanSupplier condition) {
		// Polls every 20 ms and fails the test after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** 打开退出页，等它第一次驱动（载入图片）过去 */
	private static void openExitPage(GameCanvas game) {
		game.keyPressed(-7);
		await(() -> game.mode == 2);
		sleep(300);
	}

	/** 一次按键加一次驱动，不经循环线程 */
	private static void press(GameCanvas game, int action) {
		// Negative values are sent as raw key codes; game actions are mapped to a key code so that
		// getGameAction in update yields the same action back.
		game.keyPressed(action < 0 ? action : game.getKeyCode(action));
		game.update();
	}

	/** 把一对放在(x, y)，按下键使它落定 */
	private static void land(GameCanvas game, int x, int y, int turn, int first, int second) {
		game.pairX = x;
		game.pairY = y;
		game.turn = turn;
		game.first = first;
		game.second = second;
		// The down press lands the pair only if a cell below it is blocked; otherwise the pair
		// just moves one row, so callers place pairs directly above a blob or the floor.
		press(game, Canvas.DOWN);
	}

	@Test
	public void a_okOnBootScreenShowsGameAfterAnimation() {
		GameCanvas boot = current();
		assertEquals(0, boot.mode);
		await(() -> {
			// Ok is resent on each poll until the boot screen hands over and the current
			// displayable changes.
			boot.keyPressed(-6);
			return current() != boot;
		});
		assertEquals(1, current().mode);
	}

	@Test
	public void b_cancelOnExitPageReturnsToRunningGame() {
		GameCanvas game = current();
		openExitPage(game);
		game.keyPressed(-7);
		await(() -> game.mode == 1);
		int y = game.pairY;
		// A change in the pair's row shows that the loop and the fall timer are running again.
		await(() -> game.pairY != y);
	}

	@Test
	public void c_secondVisitToExitPageStaysUntilKey() {
		GameCanvas game = current();
		openExitPage(game);
		assertEquals(2, game.mode);
		game.keyPressed(-7);
		await(() -> game.mode == 1);
	}

	@Test
	public void d_pausedPairDoesNotFall() {
		GameCanvas game = current();
		midlet.pauseApp();
		sleep(100);
		int y = game.pairY;
		// 1200 ms spans more than two timed drops of about 500 ms each, so an unchanged row shows
		// the pair did not fall while paused.
		sleep(1200);
		assertEquals(y, game.pairY);
		midlet.startApp();
		await(() -> game.pairY != y);
	}

	@Test
	public void e_playMovesTurnsAndDropsPair() {
		GameCanvas game = new GameCanvas(midlet);
		int first = game.first;
		int second = game.second;
		// Left moves the pair to column 1, and up turns second to its right, in column 2. From row
		// 1, ten downs reach row 11, and the eleventh lands the pair and spawns a new one at row
		// 1.
		press(game, Canvas.LEFT);
		press(game, Canvas.UP);
		for (int i = 0; i < 11; i++)
			press(game, Canvas.DOWN);
		assertEquals(first, game.field[1][11]);
		assertEquals(second, game.field[2][11]);
		assertEquals(1, game.pairY);
	}

	@Test
	public void f_fourJoinedVanishThreeDoNot() {
		GameCanvas game = new GameCanvas(midlet);
		game.field[0][11] = game.field[0][10] = 1;
		// Three 1s stacked in column 0 remain. The next pair's 1 at (1, 11) joins them as four,
		// scoring 40, and then the 2 and the 3 fall to row 11.
		land(game, 0, 9, 0, 1, 2);
		assertArrayEquals(new int[] { 2, 1, 1, 1 }, Arrays.copyOfRange(game.field[0], 8, 12));
		assertEquals(0, game.score);
		land(game, 1, 11, 0, 1, 3);
		assertEquals(40, game.score);
		assertEquals(2, game.field[0][11]);
		assertEquals(3, game.field[1][11]);
		assertEquals(0, game.field[0][10]);
	}

	@Test
	public void g_blobCutOffUnderPairFallsAlone() {
		GameCanvas game = new GameCanvas(midlet);
		game.field[0][11] = 4;
		// Turn 1 puts the 2 in column 1 above an empty cell, so landing must let it fall alone to
		// row 11.
		land(game, 0, 10, 1, 1, 2);
		assertEquals(1, game.field[0][10]);
		assertEquals(2, game.field[1][11]);
		assertEquals(0, game.field[1][10]);
	}

	@Test
	public void h_secondChainStepScoresDouble() {
		GameCanvas game = new GameCanvas(midlet);
		game.field[1][11] = game.field[2][11] = game.field[3][11] = 2;
		game.field[0][11] = game.field[0][10] = game.field[0][9] = 1;
		// The landed 1 completes four in column 0, worth 40. The 2 above it then falls to (0, 11),
		// joins the three 2s in row 11, and clears in step two for 80.
		land(game, 0, 8, 0, 1, 2);
		assertEquals(40 + 80, game.score);
		assertEquals(0, game.field[0][11]);
	}

	@Test
	public void i_takenEntryEndsGameAndCancelStartsAnew() {
		GameCanvas game = new GameCanvas(midlet);
		for (int y = 1; y < 12; y++)
			game.field[2][y] = 1 + y % 2;
		land(game, 0, 11, 0, 3, 4);
		assertTrue(game.over);
		assertEquals(2, game.mode);
		game.update();
		// Cancel on the exit page after game over starts a new game with score 0 and an empty
		// field.
		press(game, -7);
		assertEquals(1, game.mode);
		assertEquals(0, game.score);
		assertEquals(0, game.field[2][11]);
	}

	@Test
	public void z_okOnExitPageQuitsAndRequestsPortal() {
		GameCanvas game = current();
		openExitPage(game);
		game.keyPressed(-6);
		// After ok, the test waits for the expected message text from the host and then for the
		// current MIDlet to change.
		await(() -> messages.toString().contains("http://wap.portal.example"));
		await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
