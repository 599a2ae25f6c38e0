/*
 * Runs a fixed 240x320 start-up sequence and an exit credits page as static state machines. The
 * host calls update() again and again and calls paint() to draw the current state. pressOk and
 * pressCancel set flags that update reads and then clears at the end of each call, so a press
 * counts for one step only. update returns 1 or 2 when the player turns sound on or off, 3 once
 * the intro ends and its resources are freed, and 0 otherwise. updateMenu and paintCredits work
 * the same way for the credits page, and openLink opens a page only if a link was requested.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * 启动画面类，包含开机画面、菜单画面功能
 * 适用于长宽等于240:320的画面，如果不一致，需要修改相关的坐标值
 */
public final class SplashScreen {
	// 启动画面图片
	private static Image barImage;
	private static Image lastImage;
	/**
	 * Band numbers used by drawBar for its left and right halves; 0 shows nothing in that half.
	 */
	private static int[] barOffsets = new int[2];
	private static boolean linkRequested = false;
	private static boolean ready = false;
	private static boolean okPressed;
	private static boolean cancelPressed;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Image logoImage;
	private static Image starImage;
	private static Image soundImage;
	private static Image[] images;
	private static final String[] imagePaths = { "/standard/cmcc.png",
			"/standard/sp.png", "/standard/cp.png", "/standard/bg.png",
			"/standard/des0.png", "/standard/des1.png", "/standard/roll0.png",
			"/standard/roll1.png", "/standard/roll2.png" };
	/**
	 * Counts milliseconds while loading and in phase 2, but counts update calls in phase 0, where
	 * paint uses it as a scroll offset.
	 */
	private static int timer;
	/**
	 * Index of the next image to load in state 1; it goes one past imagePaths.length to mark that
	 * the player was tried.
	 */
	private static int loadIndex;
	private static Player player;
	private static boolean playMusic;
	private static int phase;
	private static int phaseTimer;
	private static boolean blink = false;
	/**
	 * Countdowns in milliseconds for the three intro columns; paint chooses each column's frames
	 * from the time left.
	 */
	private static int[] delays = new int[3];
	/**
	 * Final image index for each column: the left column shows images[2], the middle images[0] and
	 * the right images[1].
	 */
	private static int[] frameOrder = { 2, 0, 1 };
	private static int state = 0;
	/**
	 * Starts at 0, so the first delta is very large and gets clamped to 100.
	 */
	private static long lastTime;
	private static long currentTime;
	private static long deltaTime;
	private static int menuState = 0;

	/**
	 * 模拟确定键按下
	 */
	public static void pressOk() {
		okPressed = true;
	}

	/**
	 * 模拟取消键按下
	 */
	public static void pressCancel() {
		cancelPressed = true;
	}

	/**
	 * 模拟菜单中跳转键按下
	 */
	public static void requestLink() {
		linkRequested = true;
	}

	/**
	 * 设置底部条的图片帧偏移
	 * @param offsetA 偏移值A
	 * @param offsetB 偏移值B
	 */
	private static void setBarOffsets(int offsetA, int offsetB) {
		barOffsets[0] = offsetA;
		barOffsets[1] = offsetB;
	}

	/**
	 * 在下方绘制底部条
	 */
	private static void drawBar(Graphics g, int width, int height) {
		if (barImage != null) {
			// Clips to the bottom 17 rows. An image whose top sits at height - k*17 shows its k-th
			// 17-pixel band there, so offsets (1, 2) show rows 0-16 on the left and rows 17-33 on
			// the right.
			g.setClip(0, height - 17, width, 17);
			g.drawImage(barImage, 0, height - (barOffsets[0] * 17), Graphics.TOP | Graphics.LEFT);
			g.drawImage(barImage, width, height - (barOffsets[1] * 17), Graphics.TOP | Graphics.RIGHT);
			// Restores the full-screen clip so later drawing is not limited to the bar.
			g.setClip(0, 0, width, height);
		}
	}

	/**
	 * 循环驱动函数
	 * 
	 * @return 状态编号
	 */
	public static int update() {
		currentTime = System.currentTimeMillis();
		deltaTime = currentTime - lastTime;
		// The clamp keeps a stall, or the first call, from skipping timed steps; a 250 ms gap
		// counts as only 100.
		if (deltaTime > 100)
			deltaTime = 100;
		int returnValue = 0;
		switch (state) {
		// 初始化
		case 0:
			// 创建图片数组
			images = new Image[imagePaths.length];
			setBarOffsets(0, 0);
			// Only images[0] loads here because paint in state 1 draws it; a failed load prints
			// the trace and leaves that entry null.
			try {
				barImage = Image.createImage("/standard/soft.png");
				logoImage = Image.createImage("/standard/gamelogo.png");
				soundImage = Image.createImage("/standard/sound.png");
				starImage = Image.createImage("/standard/star.png");
				images[0] = Image.createImage(imagePaths[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			phaseTimer = 0;
			phase = 0;
			delays[0] = 1500;
			delays[1] = 1000;
			delays[2] = 2000;
			loadIndex = 1;
			state = 1;
			break;
		// 加载资源
		case 1:
			timer += deltaTime;
			if (loadIndex < imagePaths.length) {
				try {
					// Loading one image per call keeps each update short; the nine paths take
					// eight calls after the first.
					images[loadIndex] = Image.createImage(imagePaths[loadIndex]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				loadIndex++;
				break;
			}
			// The player is tried once, after every image; if it can't be built, there is no music.
			// The next calls wait until the summed, clamped steps reach 2000 ms.
			if (loadIndex == imagePaths.length) {
				loadIndex++;
				try {
					player = Manager
							.createPlayer(
									Runtime.getRuntime().getClass()
											.getResourceAsStream(
													"/standard/sound.mid"),
									"audio/midi");
					player.realize();
					player.prefetch();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (timer >= 2000) {
				// The timer is reset to 0 here because the phase 0 scroll starts counting from 0.
				loadIndex = 0;
				timer = 0;
				state = 2;
				setBarOffsets(1, 2);
			}
			break;
		// 等待用户输入
		case 2:
			// OK means play sound and cancel means silence; either one starts the intro with the
			// bar hidden, and the return value tells the caller which was chosen.
			if (okPressed) {
				playMusic = true;
				state = 3;
				setBarOffsets(0, 0);
				returnValue = 1;
				break;
			} else if (cancelPressed) {
				playMusic = false;
				state = 3;
				setBarOffsets(0, 0);
				returnValue = 2;
				break;
			}
			break;
		// 开机动画
		case 3:
			switch (phase) {
			// 滚动
			case 0:
				phaseTimer += deltaTime;
				// Counts calls here, not milliseconds; paint moves the scroll images down 5 pixels
				// for each call.
				timer++;
				// Each step adds at most 100 ms, so this phase lasts at least two calls.
				if (phaseTimer > 100) {
					if (playMusic) {
						try {
							player.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
						playMusic = false;
					}
					phase = 1;
				}
				break;
			case 1:
				// Each column counts down until it reaches or passes zero and is then pinned at 0;
				// the right column starts at 2000 ms, the longest, so its zero ends the phase.
				for (int i = 0; i < 3; i++) {
					if (delays[i] > 0)
						delays[i] -= deltaTime;
					else
						delays[i] = 0;
				}
				if (delays[2] == 0) {
					phase = 2;
				}
				break;
			case 2:
				timer += deltaTime;
				// timer still holds the call count from phase 0, so this wait is a little under
				// 3000 ms of clamped time.
				if (timer > 3000) {
					// Drops every image and closes the player; state goes back to 0, so a later
					// update would reload everything.
					barImage = null;
					logoImage = null;
					soundImage = null;
					starImage = null;
					for (int i = 0; i < images.length; i++)
						images[i] = null;
					images = null;
					if (player != null)
						player.close();
					player = null;
					System.gc();
					checkPlatform();
					state = 0;
					returnValue = 3;
				}
				break;
			}
			break;
		// 提示使用真机
		case 4:
			if (okPressed) {
				state = 0;
				returnValue = 4;
			}
			break;
		}
		lastTime = currentTime;
		// Clearing here means a press affects only the next update call.
		clearInput();
		return returnValue;
	}

	/**
	 * 绘制开机画面
	 * 
	 * @param g Graphics类
	 * @param width 目标区域宽度（未使用，固定为240）
	 * @param height 目标区域高度（未使用，固定为320）
	 */
	public static void paint(Graphics g, int width, int height) {
		g.setColor(0x000000);
		// Always clears the fixed 240x320 area, whatever width and height are passed.
		g.fillRect(0, 0, 240, 320);
		switch (state) {
		case 1:
		case 2:
			if (state == 2) {
				g.drawImage(soundImage, 120, 303, Graphics.HCENTER | Graphics.BOTTOM);
			}
			g.drawImage(logoImage, 120, 150, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawImage(images[0], 20, 160, Graphics.TOP | Graphics.LEFT);
			// Five 25-pixel clip windows at x 83, 108, 133, 158 and 183. For i below 3 the star
			// image starts at the window's left edge, so its columns 0-24 show; for i 3 and 4 it
			// is drawn 25 pixels left of the window, so its columns 25-49 show.
			for (int i = 0; i < 5; i++) {
				g.setClip(120 + (i - 1) * 25 - 12, 170, 25, 20);
				if (i < 3)
					g.drawImage(starImage, 120 + (i - 1) * 25 - 12, 170, Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(starImage, 120 + (i - 2) * 25 - 12, 170, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 3:
			g.drawImage(images[3], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			switch (phase) {
			case 0:
				// Each update in phase 0 moves these three images 5 pixels lower, starting from
				// the centre line.
				g.drawImage(images[0], 68, 160 + (timer * 5),
						Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(images[4], 120, 160 + (timer * 5),
						Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(images[5], 240 / 2 + 50 + 2, 160 + (timer * 5),
						Graphics.HCENTER | Graphics.VCENTER);
				drawBar(g, 240, 320);
				return;
			case 1:
			case 2:
				// Flips on every paint, so frames alternate per paint call, not per unit of time.
				blink = !blink;
				// Columns sit at x 68, 120 and 172. With more than 800 ms left a column alternates
				// images 6 and 7; from 200 to 800 ms it shows image 8 on every other paint; below
				// that it shows its final image with a small bounce.
				for (int i = 0; i < 3; i++) {
					if (delays[i] > 800) {
						// 闪烁
						if (blink) {
							g.drawImage(images[6], 120 + (52 * (i - 1)), 151,
									Graphics.HCENTER | Graphics.VCENTER);
						} else {
							g.drawImage(images[7], 120 + (52 * (i - 1)), 151,
									Graphics.HCENTER | Graphics.VCENTER);
						}
					} else if (delays[i] > 200) {
						if (blink) {
							g.drawImage(images[8], 120 + (52 * (i - 1)), 151,
									Graphics.HCENTER | Graphics.VCENTER);
						}
					} else {
						// value is delays/50, from 0 to 4. A 2 becomes -2 and the others double,
						// so 180 ms gives 3, then 6, drawing at y 159, and 120 ms gives -2,
						// drawing at y 151.
						int value = delays[i] / 50;
						if (value == 2)
							value = -2;
						else
							value <<= 1;
						g.drawImage(images[frameOrder[i]], 120 + (52 * (i - 1)),
								153 + value, Graphics.HCENTER
										| Graphics.VCENTER);
					}
				}
				drawBar(g, 240, 320);
				return;
			}
			break;
		case 4:
			g.setColor(0xffffff);
			g.drawString("请用手机玩游戏", 240 / 2, 320 / 2,
						Graphics.HCENTER | Graphics.TOP);
			break;
		}
		// States other than 3, and phases outside 0 to 2, end here; phases 0 to 2 draw the bar
		// themselves and return early.
		drawBar(g, 240, 320);
	}

	/**
	 * 菜单画面
	 * 
	 * @param renderCredits 未使用
	 * @return 状态编号
	 */
	public static int updateMenu(boolean renderCredits) {
		switch (menuState) {
		// The first call only loads the credits images and sets bar bands 3 and 4, then returns 1.
		// Input is read from the second call on, and a press made before then is cleared below.
		case 0:
			try {
				barImage = Image.createImage("/standard/soft.png");
				lastImage = Image.createImage("/standard/last.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			menuState = 1;
			setBarOffsets(3, 4);
			break;
		case 1:
			if (okPressed) // 跳转至网页
			{
				// Records the link request that openLink acts on later, then frees the images and
				// returns 0 to end the menu.
				linkRequested = true;
				releaseImages();
				return 0;
			}
			if (cancelPressed) // 返回游戏
			{
				releaseImages();
				return 0;
			}
			break;
		}
		clearInput();
		// 1 means the credits page is still showing.
		return 1;
	}

	/**
	 * 游戏信息
	 * 
	 * @param g Graphics类
	 * @param width 目标区域宽度（未使用，固定为240）
	 * @param height 目标区域高度（未使用，固定为320）
	 */
	public static void paintCredits(Graphics g, int width, int height) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		if (lastImage != null)
			g.drawImage(lastImage, 240 >> 1, 0,
					Graphics.HCENTER | Graphics.TOP);
		drawBar(g, 240, 320);
		switch (menuState) {
		case 1:
			String text = "更多精彩游戏|尽在游戏频道||wap.gamesite.example";
			g.setFont(font);
			g.setColor(0xffffff);
			int line = 0;
			int x = 240 >> 1;
			// Starts three lines above the vertical centre. The text has three separators, so four
			// lines are drawn and the third is empty.
			int y = (320 >> 1) - (3 * font.getHeight());
			// 按"|"分行绘制
			while (text.indexOf("|") != -1) {
				int index = text.indexOf("|");
				String part;
				if (index == 0) {
					part = "";
					text = text.substring(1);
				} else {
					part = text.substring(0, index);
					text = text.substring(index + 1);
				}
				g.drawString(part, x, y + line * font.getHeight(),
						Graphics.HCENTER | Graphics.TOP);
				line++;
			}
			g.drawString(text, x, y + line * font.getHeight(),
					Graphics.HCENTER | Graphics.TOP);
			break;

		}
	}

	/**
	 * 请求打开游戏主页面
	 * 
	 * @param midlet midlet类
	 */
	public static void openLink(MIDlet midlet) {
		// In this code linkRequested is set only by requestLink or by OK on the credits page;
		// otherwise nothing is opened.
		if (linkRequested)
			try {
				midlet.platformRequest("http://wap.portal.example");
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * 释放图片
	 */
	private static void releaseImages() {
		lastImage = null;
		barImage = null;
		// Sets menuState back to 0 so the next updateMenu call reloads the images.
		menuState = 0;
		clearInput();
	}

	/**
	 * 清空所有输入
	 */
	private static void clearInput() {
		okPressed = false;
		cancelPressed = false;
	}

	/**
	 * 探测运行平台与模拟器相关的类，探测结果未被使用
	 * 
	 * @return 始终为false
	 */
	private static boolean checkPlatform() {
		String s = System.getProperty("microedition.platform");
		s.toLowerCase().equals("j2me");
		try {
			Class.forName("com.sun.midp.io.FileInputStream");
		} catch (Exception ex) {
		}
		try {
			Class.forName("emulator.Emulator");
		} catch (Exception ex) {
		}
		return false;
	}
}
