/*
 * Runs a falling-pair block game on a full-screen canvas, along with a boot screen and an exit
 * page that are handed to SplashScreen; mode selects which one is active. One thread, started by
 * showNotify, calls update and then paints about every 50 ms, while keyPressed only stores the
 * latest key code for update to read and clear. In play, move shifts or turns the pair, and when a
 * downward move fails, land writes the pair into field. land then settles the columns, clears
 * groups of four or more through fill in repeated chain steps, and calls spawn. The loop ends once
 * thread is set to null, before the midlet switches screens or quits.
 */
package puyo;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.SplashScreen;

/**
 * 游戏画面类，包含开机画面、游戏与退出页，由自己的线程每秒约20次驱动
 */
public class GameCanvas extends Canvas implements Runnable {
	private static final int COLUMNS = 6;
	private static final int ROWS = 12;
	private static final int CELL = 24;
	private static final int[] COLORS = { 0xff3030, 0x30d030, 0x3070ff, 0xffe020 };
	// 第二块相对第一块的位置：上、右、下、左
	private static final int[] TURN_X = { 0, 1, 0, -1 };
	private static final int[] TURN_Y = { -1, 0, 1, 0 };
	private final Puyo midlet;
	private final Random random = new Random();
	private Thread thread;
	private volatile boolean paused;
	/**
	 * Holds only the most recent key since the last tick, so earlier presses within the same tick
	 * are overwritten.
	 */
	private volatile int key;
	// 0 开机画面，1 游戏，2 退出页
	int mode;
	// field[列][行]，0 为空，1-4 为颜色
	int[][] field;
	/**
	 * These are package-visible so tests can place the pair directly; first sits at (pairX, pairY)
	 * and second at the offset chosen by turn.
	 */
	int pairX, pairY, turn, first, second, score;
	boolean over;
	/**
	 * Counts ticks without a down press; after 10 ticks of about 50 ms the pair drops a row,
	 * roughly twice a second.
	 */
	private int fallTimer;

	/**
	 * 开机画面
	 */
	public GameCanvas(Puyo midlet, int mode) {
		this.midlet = midlet;
		this.mode = mode;
		setFullScreenMode(true);
	}

	/**
	 * 游戏画面
	 */
	public GameCanvas(Puyo midlet) {
		this(midlet, 1);
		newGame();
	}

	/**
	 * 显示开机画面并开始循环
	 */
	public void start() {
		Display.getDisplay(midlet).setCurrent(this);
		showNotify();
	}

	protected synchronized void showNotify() {
		paused = false;
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	protected void hideNotify() {
		paused = true;
	}

	public void run() {
		// Setting thread to null or replacing it ends this loop after the current tick, with no
		// interrupt needed.
		while (thread == Thread.currentThread()) {
			long time = System.currentTimeMillis();
			if (!paused) {
				update();
				repaint();
				serviceRepaints();
			}
			try {
				// Sleeps for what is left of a 50 ms tick, and at least 1 ms; a tick whose work
				// took 20 ms sleeps 30.
				Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - time)));
			} catch (InterruptedException e) {
			}
		}
	}

	protected void keyPressed(int keyCode) {
		key = keyCode;
	}

	/**
	 * 驱动一次当前画面
	 */
	void update() {
		int keyCode = key;
		key = 0;
		// Codes 0, -6 and -7 skip getGameAction, so -6 always counts as ok and -7 as cancel,
		// whatever game actions the device maps.
		int action = keyCode == 0 || keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode);
		boolean ok = keyCode == -6 || action == FIRE;
		if (mode != 1) {
			if (ok)
				SplashScreen.pressOk();
			else if (keyCode == -7)
				SplashScreen.pressCancel();
		}
		switch (mode) {
		case 0:
			if (SplashScreen.update() == 3) {
				thread = null;
				midlet.initScreen();
				midlet.showScreen();
			}
			break;
		case 1:
			if (keyCode == -7)
				mode = 2;
			else if (action == LEFT || action == RIGHT)
				move(action == LEFT ? -1 : 1, 0, 0);
			else if (action == UP || action == FIRE)
				move(0, 0, 1);
			else if (action == DOWN || ++fallTimer >= 10) {
				fallTimer = 0;
				if (!move(0, 1, 0))
					land();
			}
			break;
		case 2:
			// Once updateMenu returns 0, ok quits and anything else returns to play, with a fresh
			// game if the last one ended.
			if (SplashScreen.updateMenu(false) == 0) {
				if (ok) {
					thread = null;
					midlet.quit();
				} else {
					if (over)
						newGame();
					mode = 1;
				}
			}
			break;
		}
	}

	/**
	 * 清空场地，分数归零，放出第一对
	 */
	private void newGame() {
		field = new int[COLUMNS][ROWS];
		score = 0;
		over = false;
		spawn();
	}

	/**
	 * 在第三列顶部放出新的一对，入口被占则游戏结束并打开退出页
	 */
	private void spawn() {
		// Both cells are checked because a new pair at turn 0 puts second one row above first, at
		// (2, 0).
		if (field[2][0] != 0 || field[2][1] != 0) {
			over = true;
			mode = 2;
			return;
		}
		pairX = 2;
		pairY = 1;
		turn = 0;
		first = 1 + random.nextInt(4);
		second = 1 + random.nextInt(4);
	}

	private boolean free(int x, int y) {
		return x >= 0 && x < COLUMNS && y >= 0 && y < ROWS && field[x][y] == 0;
	}

	/**
	 * 移动或旋转下落中的一对，碰到墙或块时不动
	 * 
	 * @return 是否移动成功
	 */
	private boolean move(int dx, int dy, int dturn) {
		// Masking wraps the turn, so turn 3 plus 1 gives 0; both target cells must be inside the
		// field and empty.
		int t = (turn + dturn) & 3;
		if (!free(pairX + dx, pairY + dy) || !free(pairX + dx + TURN_X[t], pairY + dy + TURN_Y[t]))
			return false;
		pairX += dx;
		pairY += dy;
		turn = t;
		return true;
	}

	/**
	 * 一对落定：各块下落，消除四个以上相连的同色块并计连锁分，再放出下一对
	 */
	private void land() {
		field[pairX][pairY] = first;
		field[pairX + TURN_X[turn]][pairY + TURN_Y[turn]] = second;
		int chain = 0;
		int cleared;
		do {
			// The gravity pass scans each column upward while bottom marks the next free row, so
			// blobs at rows 5 and 9 end at rows 10 and 11.
			for (int x = 0; x < COLUMNS; x++)
				for (int y = ROWS - 1, bottom = ROWS; y >= 0; y--)
					if (field[x][y] != 0) {
						int color = field[x][y];
						field[x][y] = 0;
						field[x][--bottom] = color;
					}
			cleared = 0;
			for (int x = 0; x < COLUMNS; x++)
				for (int y = 0; y < ROWS; y++) {
					int color = field[x][y];
					if (color > 0) {
						// The first fill marks the group with the negated color and counts it,
						// which also keeps the scan from revisiting it; the second fill restores
						// the color for groups under four or empties the cells.
						int count = fill(x, y, color, -color);
						fill(x, y, -color, count < 4 ? color : 0);
						if (count >= 4)
							cleared += count;
					}
				}
			// Each chain step is worth ten per cleared blob times the step number, so four blobs
			// score 40 in step one and 80 in step two; the final step clears nothing and adds 0.
			score += 10 * ++chain * cleared;
		} while (cleared > 0);
		spawn();
	}

	/**
	 * 把与(x, y)相连的from色块改为to
	 * 
	 * @return 改动的块数
	 */
	private int fill(int x, int y, int from, int to) {
		if (x < 0 || x >= COLUMNS || y < 0 || y >= ROWS || field[x][y] != from)
			return 0;
		field[x][y] = to;
		// Each cell is changed before recursing, so the depth is bounded by the group size, at
		// most the 72 cells of the field.
		return 1 + fill(x - 1, y, from, to) + fill(x + 1, y, from, to) + fill(x, y - 1, from, to)
				+ fill(x, y + 1, from, to);
	}

	protected void paint(Graphics g) {
		if (mode == 0) {
			SplashScreen.paint(g, getWidth(), getHeight());
			return;
		}
		if (mode == 2) {
			SplashScreen.paintCredits(g, getWidth(), getHeight());
			return;
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x808080);
		// The border sits one pixel outside the (12, 16) origin used by drawBlob, so the 6-by-12
		// grid of 24-pixel cells fits inside it.
		g.drawRect(11, 15, COLUMNS * CELL + 1, ROWS * CELL + 1);
		g.setColor(0xffffff);
		g.drawString("得分", 170, 16, Graphics.LEFT | Graphics.TOP);
		g.drawString(String.valueOf(score), 170, 36, Graphics.LEFT | Graphics.TOP);
		for (int x = 0; x < COLUMNS; x++)
			for (int y = 0; y < ROWS; y++)
				drawBlob(g, x, y, field[x][y]);
		drawBlob(g, pairX, pairY, first);
		drawBlob(g, pairX + TURN_X[turn], pairY + TURN_Y[turn], second);
	}

	private void drawBlob(Graphics g, int x, int y, int color) {
		if (color > 0) {
			g.setColor(COLORS[color - 1]);
			// Each blob is a 22-pixel circle, inset one pixel within its cell.
			g.fillArc(12 + x * CELL + 1, 16 + y * CELL + 1, CELL - 2, CELL - 2, 0, 360);
		}
	}
}
