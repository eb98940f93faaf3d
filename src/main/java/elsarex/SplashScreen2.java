/*
 * Startup and screensaver canvas. The constructor loads the images, drawing a text logo when none
 * is found. It then starts a background thread and reads the stored language and phase from a
 * record store. Key presses step from the language menu through the path and info panels to the
 * wave phase. Meanwhile run repaints the wave band about every 330 ms in phase 3, or the
 * screensaver clock roughly every ten seconds. stop ends that loop and writes language and phase
 * back, so a later start with a stored phase of 3 or more skips the panels.
 */
package elsarex;

import com.hellomoto.fullscreen.FullCn;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Startup screen. A language of -1 shows the language menu. Phases then run 1 for paths, 2 for
 * info and 3 for the wave animation. After setScreensaverMode, the screensaver is drawn over this.
 */
public class SplashScreen2 extends FullCn implements Runnable {
	private ElsaRex app;
	private Image logoImage;
	private Image waveImage;
	private Image loadingImage;
	private Image background;
	private Image spareImage;

	/**
	 * 0 at start; set to 1, 2 or 3 by key presses, or to the stored value by loadLanguage. Any
	 * value other than 1 or 2 paints the wave.
	 */
	private int phase = 0; // 屏幕显示阶段
	/**
	 * -2 until loadLanguage runs. -1 shows the language menu; other values are what
	 * Localizer.loadStrings returned.
	 */
	private int language = -2;
	private Random random = new Random();

	private int screenWidth;
	private int screenHeight;
	/**
	 * Loop flag for run; cleared only by stop.
	 */
	private boolean running = false;
	Thread thread;
	/**
	 * Cleared by releaseImages.
	 */
	private boolean active = true;

	/**
	 * Chooses the colours and whether a clock is drawn; read only while screensaverOn is set.
	 */
	private int screensaverMode;
	private Font titleFont;
	/**
	 * Highlighted row of the language menu, kept within 0 to languageCount - 1.
	 */
	private int selectedItem = 0;

	/**
	 * Time of the last clock repaint in screensaver mode, in milliseconds.
	 */
	private long lastRepaint;
	private long currentTime;

	/**
	 * Top and height of the wave band, set on each wave paint. While waveHeight is 0, run repaints
	 * the whole screen.
	 */
	private int waveTop = 0;
	private int waveHeight = 0;
	private boolean screensaverOn = false;

	public SplashScreen2(ElsaRex app) {
		// The thread starts before loadLanguage runs. It repaints nothing until phase 3 or
		// screensaverOn, so early runs only sleep.
		thread = new Thread(this);

		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
		
		this.setFullScreenMode(true);
		this.app = app;
		
		screenWidth = getWidth();
		screenHeight = getHeight();

		try {
			// 图片没有会导致出错
			logoImage = Image.createImage("/icons/logo.png");
		} catch (Exception e) {

		}

		// Without /icons/logo.png, a screen-sized image with two centred text lines is drawn and
		// used as the logo.
		if (logoImage == null) {
			logoImage = Image.createImage(this.getWidth(), this.getHeight());
			Graphics g = logoImage.getGraphics();
			g.setColor(0);

			String logoMessage = "趴趴歌词秀";
			g.drawString(logoMessage, (this.getWidth() - g.getFont().stringWidth(logoMessage)) / 2, 20, 0);
			String logoMessage2 = "ElsaRex PLayer";
			g.drawString(logoMessage2, (this.getWidth() - g.getFont().stringWidth(logoMessage2)) / 2, 50, 0);

		}

		try {
			waveImage = Image.createImage("/icons/wave.png");
		} catch (Exception e) {

		}

		try {
			loadingImage = Image.createImage("/icons/loading.png");
		} catch (Exception e) {

		}

		this.running = true;
		this.thread.start();
		loadLanguage();
		// Both times start now, so the first clock repaint comes at least 9.8 s after
		// construction.
		this.lastRepaint = this.currentTime = System.currentTimeMillis();
	}
	
	private void paintScreensaver(Graphics g) {
		// Stages 0 and 2 draw black on white, the others white on black. The clock appears only
		// from mode 2 on.
		if ((this.screensaverMode == 0) || (this.screensaverMode == 2)) {
			g.setColor(0xFFFFFF);
		} else {
			g.setColor(0x000000);
		}
		g.fillRect(0, 0, getWidth(), getHeight());

		if ((this.screensaverMode == 0) || (this.screensaverMode == 2)) {
			g.setColor(0x000000);
		} else {
			g.setColor(0xFFFFFF);
		}
		

		if (this.screensaverMode >= 2) {
			g.setFont(this.titleFont);
			// The clock is centred horizontally, with the title font's line in the vertical
			// middle; this is the band that run repaints.
			g.drawString(ReaderCanvas.currentClock(), this.screenWidth / 2, (this.screenHeight - g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void paintLanguageMenu(Graphics g) {

		// 计算菜单项宽度
		String[] languageNames = Localizer.languageNames;
		// Each name's width plus 8 px is used to centre that row.
		int languageCount = Localizer.languageCount;

		int[] languageSet = new int[languageCount];
		Font mnfont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int mnHeight = mnfont.getHeight() + 2;
		// Side of the selection triangle in pixels.
		int mnsize = 12;

		for (int index = 0; index < languageCount; index++) {
			languageSet[index] = mnfont.stringWidth(languageNames[index]) + 8;
		}

		// 计算菜单位置
		int posY = this.screenHeight > 220 ? 160 : 150;

		// posY starts at 160 on screens taller than 220 px, else 150. It then moves up so the
		// whole list fits with 2 px below, but never above y = 2. Example: height 176, 5
		// languages, row height 14: 150 + 70 + 2 = 222 > 176, so posY = 176 - 70 - 2 = 104.
		if (posY + languageCount * mnHeight + 2 > this.screenHeight) {
			posY = this.screenHeight - languageCount * mnHeight - 2;
		}
		if (posY < 2) {
			posY = 2;
		}

		// 如果不够放, 则上移
		if (posY + (this.selectedItem + 1) * mnHeight + 2 > this.screenHeight / 2 && (posY + languageCount * mnHeight + 2 > this.screenHeight)) {
			// When the list still overflows, it is shifted so the selected row ends at mid-screen.
			// If that would leave space below the list, it is pinned to the bottom again.
			posY = this.screenHeight / 2 - (this.selectedItem + 1) * mnHeight - 2;
			if (posY + languageCount * mnHeight + 2 < this.screenHeight) {
				posY = this.screenHeight - languageCount * mnHeight - 2;
			}
		}

		// 构造菜单

		g.setFont(mnfont);
		for (int i = 0; i < languageCount; i++) {
			int px = (this.screenWidth - languageSet[i]) / 2;
			if (i == this.selectedItem) {
				g.setColor(0x000000);
				// The triangle points right, sits just left of the selected name and is centred on
				// its row.
				g.fillTriangle(px + 2 - mnsize, posY + i * mnHeight + (mnHeight - mnsize) / 2, px + 2 - mnsize, posY + i * mnHeight + (mnHeight + mnsize) / 2, px + 2 - mnsize / 2,
						posY + i * mnHeight + mnHeight / 2);
				g.drawString(languageNames[i], px + 2, posY + i * mnHeight + 2, 0);
			} else {
				g.setColor(0x555555);
				g.drawString(languageNames[i], px + 2, posY + i * mnHeight + 2, 0);
			}
		}

	}

	private void paintWave(Graphics g) {
		try {
			if (waveImage != null) {
				// Bars cover the middle two thirds of the width, starting at one sixth.
				int beginX = this.screenWidth / 6;
				// Bars sit 5 px above the loading image, which sits 2 px above the bottom edge (5 px
				// above that edge without one); bars are spaced one pixel apart.
				int beginY = this.screenHeight - this.waveImage.getHeight() - (this.loadingImage == null ? 0 : this.loadingImage.getHeight()) - 5;
				this.waveTop = beginY;
				this.waveHeight = waveImage.getHeight();
				for (int x = 0; x < this.screenWidth * 2 / 3; x += this.waveImage.getWidth() + 1) {
					// Random even offset from 0 up to the image height. nextInt may be negative,
					// so the remainder is halved, doubled and made positive. Example with height
					// 10 and nextInt -37: -37 % 10 = -7, -7 / 2 = -3, times 2 is -6, giving 6.
					int offset = this.random.nextInt() % (this.waveImage.getHeight()) / 2 * 2;
					if (offset < 0) {
						offset = -offset;
					}
					// The clip hides the top offset pixels of the bar, so each bar looks shorter
					// by that amount.
					g.setClip(beginX + x, beginY + offset, waveImage.getWidth(), waveImage.getHeight() - offset);
					g.drawImage(waveImage, beginX + x, beginY, 0);
				}

			}
			// The clip is reset so the loading image and later drawing are not cut by the last
			// bar's clip.
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			if (loadingImage != null) {
				g.drawImage(loadingImage, (this.screenWidth - this.loadingImage.getWidth()) / 2, this.screenHeight - this.loadingImage.getHeight() - 2, 0);
			}

		} catch (Exception e) {

		}
	}

	private void paintInfo(Graphics g) {

		String headline = Localizer.text195;
		String productName = Localizer.text196;
		String location = Localizer.text194;
		Font headlineFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int lineHeight = headlineFont.getHeight() + 1;
		// Lines are wrapped to the width minus 18, the 9 px margin on each side; a null result is
		// drawn as one "..." line.
		String[] headlineLines = LyricBuffer.splitLines("", headline.toCharArray(), screenWidth - 18, headlineFont);
		if (headlineLines == null) {
			headlineLines = new String[1];
			headlineLines[0] = "...";
		}
		String[] productNameLines = LyricBuffer.splitLines("", productName.toCharArray(), screenWidth - 18, headlineFont);
		if (productNameLines == null) {
			productNameLines = new String[1];
			productNameLines[0] = "...";
		}
		// One extra line for the location text below both blocks.
		int totalLines = headlineLines.length + productNameLines.length + 1;
		int popUpWindowX1 = 9;
		// The box is centred vertically, with 12 px of padding added to its height.
		int popUpWindowY1 = (this.screenHeight - lineHeight * totalLines - 12) / 2;
		g.setColor(0xFFFFFF);
		g.fillRect(popUpWindowX1, popUpWindowY1, this.screenWidth - popUpWindowX1 * 2, lineHeight * totalLines + 12);
		g.setColor(0x999999);
		g.drawRect(popUpWindowX1, popUpWindowY1, this.screenWidth - popUpWindowX1 * 2, lineHeight * totalLines + 12);
		g.setColor(0x000000);
		int y = popUpWindowY1 + 3;
		g.setFont(headlineFont);
		for (int i = 0; i < headlineLines.length; i++) {
			g.drawString(headlineLines[i], screenWidth / 2, y, 16 | 1);
			y += lineHeight;
		}
		y += 3;
		g.setFont(headlineFont);
		for (int i = 0; i < productNameLines.length; i++) {
			g.drawString(productNameLines[i], screenWidth / 2, y, 16 | 1);
			y += lineHeight;
		}
		y += 3;
		g.setFont(headlineFont);
		g.drawString(location, screenWidth / 2, y, 16 | 1);

	}

	private void paintPaths(Graphics g) {
		String headline = Localizer.text193;
		String location = Localizer.text194;
		String[] relativePaths = new String[] { "elsarex/", ".../playlists/", ".../bookmarks/", ".../lyrics/", ".../skins/" };
		Font pathFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font headlineFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int lineHeight = headlineFont.getHeight() + 4;
		String[] headlineLines = LyricBuffer.splitLines("", headline.toCharArray(), screenWidth - 30, headlineFont);
		if (headlineLines == null) {
			headlineLines = new String[1];
			headlineLines[0] = "...";
		}
		// Headline lines, five path lines and one location line; the box is centred in the same
		// way as the info panel.
		int totalLines = headlineLines.length + relativePaths.length + 1;
		int popUpWindowX1 = 12;
		int popUpWindowY1 = (this.screenHeight - lineHeight * totalLines - 12) / 2;
		g.setColor(0xFFFFFF);
		g.fillRect(popUpWindowX1, popUpWindowY1, this.screenWidth - popUpWindowX1 * 2, lineHeight * totalLines + 12);
		g.setColor(0x999999);
		g.drawRect(popUpWindowX1, popUpWindowY1, this.screenWidth - popUpWindowX1 * 2, lineHeight * totalLines + 12);
		g.setColor(0x000000);
		int y = popUpWindowY1 + 6;
		g.setFont(headlineFont);
		for (int i = 0; i < headlineLines.length; i++) {
			g.drawString(headlineLines[i], screenWidth / 2, y, 16 | 1);
			y += lineHeight;
		}
		g.setFont(pathFont);
		for (int i = 0; i < relativePaths.length; i++) {
			g.drawString(relativePaths[i], screenWidth / 2, y, 16 | 1);
			y += lineHeight;
		}
		g.setFont(headlineFont);
		g.drawString(location, screenWidth / 2, y, 16 | 1);

	}

	protected void KEYPRESSED(int key) {

		if (active) {
			if (language == -1) { // 语言选择界面

				if (key == MenuPanel.keyUp || key == MenuPanel.keyLeft) {
					// Up and left, or down and right, move the selection. Adding languageCount
					// keeps the remainder non-negative.
					selectedItem = (selectedItem - 1 + Localizer.languageCount) % Localizer.languageCount;
				}
				if (key == MenuPanel.keyDown || key == MenuPanel.keyRight) {
					selectedItem = (selectedItem + 1 + Localizer.languageCount) % Localizer.languageCount;
				}
				if (key == MenuPanel.keyFire || key == MenuPanel.keySoftLeft || key == MenuPanel.keySoftRight) {
					language = selectedItem;

					// The selection is replaced by the value loadStrings returns before the path
					// panel is shown.
					language = Localizer.loadStrings(language);

					phase = 1;
				}

			} else {
				if (phase == 1) {
					// on to the info panel
					phase = 2;
					// The default directories are created when leaving the path panel.
					StorageUtil.createDefaultDirs();
				} else if (phase == 2) {
					// on to the wave animation
					phase = 3;
					// The app gets the chosen language only when the wave phase begins.
					app.setLanguage(language);
				} else {
					// In phase 3 keys are ignored here, so while active they neither repaint nor
					// leave the screensaver.
					return;
				}
			}
		}

		// A key that reaches here leaves the screensaver, or else repaints.
		if (screensaverOn) {
			app.resumeScreen();
		} else {
			repaint();
		}

	}

	private void loadLanguage() {
		RecordStore store = null;
		byte[] langdata = new byte[32];

		try {
			// Opened with create set, so the first start gets an empty store.
			store = RecordStore.openRecordStore("LYRIC_LANGV085", true);

			if (store.getNumRecords() <= 0) {
				language = -1; // 启动语言选择界面
				// Adds 32 zero bytes as the first record, which is record 1 in a new store, so
				// saveLanguage can later overwrite record 1.
				store.addRecord(langdata, 0, langdata.length);
				this.repaint();
			} else {

				byte[] data = store.getRecord(1);

				// Byte 0 holds the language and byte 1 the phase, each read as a value from 0 to
				// 255.
				language = data[0] & 0xFF;

				language = Localizer.loadStrings(language);

				phase = data[1] & 0xFF;

				// A stored phase below 3 restarts at the path panel. Otherwise the phase is kept
				// and the app gets the language at once.
				if (phase < 3) {
					phase = 1;
				} else {
					ElsaRex.instance.setLanguage( language );
				}
			}

		} catch (Exception e) {

		} finally {
			try {
				if (store != null) {
					// The store is closed in every outcome, and errors from closing are ignored.
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		System.out.println("langType = " + language);
	}

	protected void paint(Graphics g) {
		if (active) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);

			if (logoImage != null) {
				g.drawImage(this.logoImage, (this.screenWidth - logoImage.getWidth()) / 2, 0, 0);
			}
			if (language == -1) {
				this.paintLanguageMenu(g);
			} else if (phase == 1) {
				this.paintPaths(g);
			} else if (phase == 2) {
				this.paintInfo(g);
			} else {
				this.paintWave(g);
			}
		}
		// The screensaver is painted last, over anything drawn above, and also after
		// releaseImages.
		if (screensaverOn) {
			paintScreensaver(g);
		}

	}

	public void stop() {
		this.running = false;
		// Saving here stores the phase reached, which loadLanguage reads at the next start.
		this.saveLanguage();
	}

	public void setScreensaverMode(int mode) {
		this.screensaverOn = true;
		this.screensaverMode = mode;
	}

	public void run() {
		while (this.running) {
			// The wave band is repainted on every pass; serviceRepaints makes the paint finish
			// before the sleep.
			if (this.active && language != -1 && phase == 3) {			
				if( waveHeight != 0) {
					this.repaint(0, waveTop, screenWidth, waveHeight);
				} else {
					this.repaint();
				}		
				this.serviceRepaints();
			} else if (screensaverOn && (this.screensaverMode >= 2) && isShown()) {
				currentTime = System.currentTimeMillis();
				// The clock band is repainted only when more than 9.8 s have passed and the canvas
				// is shown.
				if (currentTime - lastRepaint > 9800) {
					this.repaint(0, (this.screenHeight - this.titleFont.getHeight()) / 2, this.screenWidth, this.titleFont.getHeight());
					lastRepaint = currentTime;
				}
			}
			try {
				// The loop wakes about three times a second and ends within one sleep after stop.
				Thread.sleep(330);
			} catch (InterruptedException ie) {
			}
		}

	}

	private void saveLanguage() {
		RecordStore store = null;
		byte[] langdata = new byte[32];

		// The stored language is the one the app reports, not this screen's own field.
		language = app.getLanguage();

		try {
			store = RecordStore.openRecordStore("LYRIC_LANGV085", true);
			// Each value is stored in one byte, so only values from 0 to 255 read back unchanged
			// through loadLanguage.
			langdata[0] = (byte) language;
			langdata[1] = (byte) phase;
			// Record 1 must exist, and loadLanguage adds it on first start. Any failure here is
			// dropped.
			store.setRecord(1, langdata, 0, langdata.length);
		} catch (Exception e) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * After this, paint draws only the screensaver and keys skip menu and phase handling.
	 */
	public void releaseImages() {
		this.logoImage = null;
		this.waveImage = null;
		this.loadingImage = null;
		this.active = false;
		
	}

}
