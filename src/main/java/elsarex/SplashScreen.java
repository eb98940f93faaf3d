/*
 * Shows the player's start-up screen: a logo at the top and, below it, a language list, a folder
 * list, an info panel or an animated wave strip, chosen from languageIndex and menuState.
 * keyPressed steps through these screens, creating the default folders and applying the language
 * on the way, and then hands control back to the app. A worker thread started by the constructor
 * wakes every 330 ms to repaint the wave strip, refresh a clock drawn once setLoadState has been
 * called, and drive FileContext.tick while the static animating flag is set. The chosen language
 * and the reached screen are kept as the first two bytes of record 1 in a record store, which
 * shutdown writes.
 */
package elsarex;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Splash screen for ElsaRex player
 */
public class SplashScreen  extends Canvas implements Runnable {
    private ElsaRex app;

    private Image logoImage;

    private Image waveImage;

    private Image loadingImage;
    
    /**
     * Created at field initialisation, before the constructor body runs, and started at the end of
     * the constructor.
     */
    Thread worker = new Thread(this);
    
    /**
     * Time of the latest clock check in run; compared with lastRepaintTime to space clock repaints
     * more than 9.8 s apart.
     */
    private long lastTick;
    
    private boolean running = false;
    
    /**
     * -1 means no language is stored yet, so paint and keyPressed show and drive the language
     * list. Other values are the index returned by Localizer.loadStrings. The initial -2 only
     * means neither case has happened yet.
     */
    private int languageIndex = -2;
 
    /**
     * Highlighted row of the language list, kept in 0..languageCount-1 by keyPressed's wrap-around
     * arithmetic.
     */
    private int langSelection = 0;

    /**
     * 0 and 2 give a white screen, other values a black one. From 2 up, a clock is centred on it.
     */
    private int loadState;

    private Font titleFont;

    private long lastRepaintTime;

    /**
     * Screen shown once a language is known: 1 is the folder list, 2 the info panel, 3 the wave
     * animation.
     */
    private int menuState = 0;

    private Random random = new Random();

    /**
     * Top and height of the wave strip as last drawn, so that run can repaint only that band. They
     * stay 0 until drawWaves has run once.
     */
    private int waveHeight;

    private int waveTop;

    private Image spareImageOne;

    private Image spareImageTwo;

    /**
     * Milliseconds added up in 330 ms steps by run while animating is set, then reset after each
     * FileContext.tick.
     */
    private int elapsedTime;

    /**
     * A static flag, shared by all instances. While set, run() calls FileContext.tick roughly every 9.9
     * s.
     */
    private static boolean animating = false;

    public SplashScreen(ElsaRex owner) {
        titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        
        elapsedTime = 0;

        setFullScreenMode(true);
        app = owner;
        screenWidth = getWidth();
        screenHeight = getHeight();
       
         try {
                logoImage = Image.createImage("/icons/logo.png");
         } catch (Exception e) {
         }

         // When the logo resource cannot be loaded, a screen-sized image is built with two centred
         // text labels, so paint always has a logo to draw.
         if (logoImage == null) {
                logoImage = Image.createImage(getWidth(), getHeight());
                Graphics g = logoImage.getGraphics();
                g.setColor(0);
                String labelOne = "\u8db4\u8db4\u6b4c\u8bcd\u79c0";
                g.drawString(labelOne, (getWidth() - 
                    g.getFont().stringWidth(labelOne)) / 2, 20, 0);

                String labelTwo = "ElsaRex PLayer";
                g.drawString(labelTwo, (getWidth() - 
                    g.getFont().stringWidth(labelTwo)) / 2, 50, 0);
            }
         
         try {
                waveImage = Image.createImage("/icons/wave.png");
         } catch (Exception e) {
         }
         
         try {
                loadingImage = Image.createImage("/icons/loading.png");
         } catch (Exception e) {
         }
         
         // running is set before start so the worker's while loop does not exit on its first
         // check.
         running = true;
         worker.start();
         long now = System.currentTimeMillis();
         lastTick = now;
         lastRepaintTime = now;
    }
    
    /**
     * Opened from the menu: the intro starts again at the folder info, in the app's language.
     */
    public void refresh() {
        languageIndex = app.getLanguage();
        menuState = 1;
        repaint();
    }

    /**
     * Setting loaded makes paint cover the whole screen with drawLoadState, and makes the next key
     * press switch to the main screen.
     */
    public void setLoadState(int state) {
        loaded = true;
        this.loadState = state;
    }
    
    private void drawLoadState(Graphics g) {
        if (loadState != 0 && loadState != 2) {
            g.setColor(0);
        } else {
            g.setColor(0xffffff);
        }
        g.fillRect(0, 0, getWidth(), getHeight());
        // Text colour is the inverse of the background just filled, so the clock stays readable on
        // either.
        if (loadState == 0 || loadState == 2) {
            g.setColor(0);
        } else {
            g.setColor(0xffffff);
        }
        
        // States 0 and 1 only blank the screen; the clock appears from 2 up.
        if (loadState < 2) {
            return;
        }

        g.setFont(titleFont);
        
        g.drawString(ReaderCanvas.currentClock(), screenWidth / 2, (screenHeight - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }
    
    private void drawLanguageMenu(Graphics g) {
        String[] menu = Localizer.languageNames;
        
        int[] sizes = new int[Localizer.languageCount];
        
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        
        int textHeight = font.getHeight() + 2;
        
        int dx = 6;

        
        for (int i = 0; i < sizes.length; i++) {
            // Each entry is 8 px wider than its text: 2 px lead-in before the text plus room on
            // the right.
            sizes[i] = font.stringWidth(menu[i]) + 8;
        }
  
        int startY = screenHeight > 130 ? 88 : 75;       

        // If the list would run past the bottom edge, it is moved up so it ends 2 px above it, and
        // then kept at least 2 px below the top.
        if (startY + sizes.length * textHeight + 2 > screenHeight) {
            startY = screenHeight - sizes.length * textHeight - 2;
        }
        
        if (startY < 2) {
            startY = 2;
        }
        
        // Keep the selected entry visible when the list does not fit
        if (startY + (langSelection + 1) * textHeight + 2 > screenHeight / 2
            && startY + sizes.length * textHeight + 2 > screenHeight) {
            // Scrolls so the selected row ends at mid-screen, then pulls the list back down if
            // that would leave a gap at the bottom. Example: height 120, rows 14 px, 10 languages,
            // selection 4: startY = 60 - 70 - 2 = -12, and -12 + 142 is not below 120, so -12
            // stays.
            startY = screenHeight / 2 - (langSelection + 1) * textHeight - 2;
            
            if (startY + sizes.length * textHeight + 2 < screenHeight) {
                startY = screenHeight - sizes.length * textHeight - 2;
            }
        }
        
        g.setFont(font);
        
        for (int i = 0; i < sizes.length; i++) {
            int startX = (screenWidth - sizes[i]) / 2;
           
            if (i == langSelection) {
                g.setColor(0);                
                // Right-pointing marker 6 px tall, from startX-4 to its tip at startX-1,
                // vertically centred on the selected row.
                g.fillTriangle(startX + 2 - dx, startY + i * textHeight + (textHeight - dx) / 2, 
                    startX + 2 - dx, 
                    startY + i * textHeight + (textHeight + dx) / 2, 
                    startX + 2 - dx / 2, 
                    startY + i * textHeight + textHeight / 2);                                
                g.drawString(menu[i], startX + 2, startY + i * textHeight + 2, 0);
            } else {
                g.setColor(0x555555);
                g.drawString(menu[i], startX + 2, startY + i * textHeight + 2, 0);
            }
        }        
    }
    
    private int screenWidth;
    
    private int screenHeight;
    
    private void drawWaves(Graphics g) {
        try {
            Image wave = waveImage;    
            if (waveImage != null) {           
                int waveX = screenWidth / 6;
                // The strip sits 5 px above the loading image, or 5 px above the bottom when there
                // is none.
                int waveY = screenHeight - waveImage.getHeight() - (loadingImage == null ? 0 : loadingImage.getHeight()) - 5;

                waveTop = waveY;
                waveHeight = waveImage.getHeight();
                // Tiles copies of the wave image across the middle two thirds of the screen, with
                // a 1 px gap between copies.
                for (int i = 0; i < screenWidth * 2 / 3; i += waveImage.getWidth() + 1) {
                    // Parsed as ((nextInt % h) / 2) * 2, and then made positive, which gives an
                    // even cut from 0 to h-1. For h = 10 the cut is 0, 2, 4, 6 or 8.
                    int waveAddition = random.nextInt() % waveImage.getHeight() / 2 * 2;
                    if (waveAddition < 0) {
                        waveAddition = -waveAddition;
                    }

                    // The clip removes the top waveAddition pixels of each copy while the image
                    // stays at waveY, so bars share a baseline and differ in height on every
                    // frame.
                    g.setClip(waveX + i, waveY + waveAddition, waveImage.getWidth(), waveImage.getHeight() - waveAddition);
                    g.drawImage(wave, waveX + i, waveY, 0);                    
                }
            }

            // The clip is reset so the loading image below is not cut by the last tile's clip.
            g.setClip(0, 0, screenWidth, screenHeight);
            
            if (loadingImage != null) {
                int loadingX = (screenWidth - loadingImage.getWidth()) / 2;
                int loadingY = screenHeight - loadingImage.getHeight() - 2;
                g.drawImage(loadingImage, loadingX, loadingY, 0);
            }
        } catch (Exception e) {
            
        }
    }
    
    private void drawInfoPanel(Graphics g) {
        String title = Localizer.text195;
        
        String info = Localizer.text196;
        
        String footer = Localizer.text194;

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        int textHeight = font.getHeight() + 1;
        
        // Text is wrapped to the panel's inner width, 9 px margins each side. A null result is
        // replaced by a single "..." line so the layout below still has lines to count.
        String[] titleLines = LyricBuffer.splitLines("", title.toCharArray(), screenWidth - 18, font);
        if (titleLines == null) {
            titleLines = new String[1];
            titleLines[0] = "...";
        }
        
        String[] bodyLines = LyricBuffer.splitLines("", info.toCharArray(), screenWidth - 18, font);
        if (bodyLines == null) {
            bodyLines = new String[1];
            bodyLines[0] = "...";
        }
        
        // Title lines plus body lines plus one footer line. The box gets 12 px extra height and is
        // centred vertically.
        int height = titleLines.length + bodyLines.length + 1;
        int textX = 9;
        int textY = (screenHeight - textHeight * height - 12) / 2;
        
        g.setColor(0xffffff);

        g.fillRect(textX, textY, screenWidth - textX * 2, textHeight * height + 12);

        g.setColor(0x999999);
        g.drawRect(textX, textY, screenWidth - textX * 2, textHeight * height + 12);
                
        g.setColor(0);
        // 3 px gaps come before the title, the body and the footer.
        textY += 3;
        g.setFont(font);
        for (int i = 0; i < titleLines.length; i++) {
            g.drawString(titleLines[i], screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
            textY += textHeight;
        }
        
        textY += 3;
        g.setFont(font);
        for (int i = 0; i < bodyLines.length; i++) {
            g.drawString(bodyLines[i], screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
            textY += textHeight;
        }  
        
        textY += 3;
        g.setFont(font);
        g.drawString(footer, screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);     
    }
    
    private void drawMainMenu(Graphics g) {
        String title = Localizer.text193;
        
        String footer = Localizer.text194;
        
        // Folder paths listed in bold between the wrapped title and the footer.
        String[] appLines = new String[] {
            "elsarex/",
            ".../playlists/",
            ".../bookmarks/",
            ".../lyrics/",
            ".../skins/"};
        
        Font nameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font infoFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        int textHeight = infoFont.getHeight() + 2;
        
        // Wrapped 30 px narrower than the screen, matching the 12 px box margins plus inner
        // padding.
        String[] titleLines = LyricBuffer.splitLines("", title.toCharArray(), screenWidth - 30, infoFont);
        if (titleLines == null) {
            titleLines = new String[1];
            titleLines[0] = "...";
        }
        
        int height = titleLines.length + appLines.length + 1;
        int textX = 12;
        
        int textY = (screenHeight - textHeight * height - 12) / 2;
        
        g.setColor(0xffffff);
        
        g.fillRect(textX, textY, screenWidth - textX * 2, textHeight * height + 12);
        
        g.setColor(0x999999);
        g.drawRect(textX, textY, screenWidth - textX * 2, textHeight * height + 12);
        
        g.setColor(0);
        textY += 6;
        g.setFont(infoFont);
        for (int i = 0; i < titleLines.length; i++) {
            g.drawString(titleLines[i], screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
            textY += textHeight;
        }
                
        g.setFont(nameFont);
        for (int i = 0; i < appLines.length; i++) {
            g.drawString(appLines[i], screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
            textY += textHeight;
        }
        
        g.setFont(infoFont);
        g.drawString(footer, screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        // The language list takes key presses while languageIndex is -1. Up/left and down/right
        // move the selection with wrap-around: with 3 languages, up from 0 gives (0 - 1 + 3) % 3 =
        // 2.
        if (active

        && languageIndex == -1) {
              if (keyCode == MenuPanel.keyUp 
                  || keyCode == MenuPanel.keyLeft) {
                    langSelection = (langSelection - 1 + Localizer.languageCount) % (Localizer.languageCount);
                }
                
                if (keyCode == MenuPanel.keyDown 
                    || keyCode == MenuPanel.keyRight) {
                    langSelection = (langSelection + 1 + Localizer.languageCount) % (Localizer.languageCount);
                }
                              
                if (keyCode == MenuPanel.keyFire
                    || keyCode == MenuPanel.keySoftRight
                    || keyCode == MenuPanel.keyMenu
                    ) {
                        languageIndex = langSelection;
                        // The index returned by loadStrings is kept, not the raw selection, and
                        // the folder list (state 1) is shown next.
                        languageIndex = Localizer.loadStrings(languageIndex);
                        menuState = 1;
                }               
        } else if (active) {
            // Each key advances one screen: 1 to 2 creates the folders, and 2 to 3 applies the
            // language. In state 3 a key goes back to the screen the splash was opened from.
            if (menuState == 1) {
                menuState = 2;
                StorageUtil.createDefaultDirs();
            }
            else if (menuState == 2) {
                menuState = 3;
                app.setLanguage(languageIndex);
            }
            else {
                app.resumeScreen();
                return;
            }
        }

        // Once a load state has been set, any key goes to the main screen, even from the language
        // list.
        if (loaded) {
                app.showMainScreen();
                return;
        }

        repaint();
    }
    
    private boolean loaded = false;
    
    /**
     * Read the saved language and splash state from record 1
     */
    private void loadLanguage() {
        RecordStore rs = null;
        byte[] data = new byte[32];

        try {
            rs = RecordStore.openRecordStore("LYRIC_LANGV085", true);
            // Byte 0 of record 1 is the language and byte 1 the screen reached, both read
            // unsigned. A stored state below 3 restarts at the folder list; state 3 applies the
            // language right away.
            if (rs.getNumRecords() > 0) {
                byte[] languageData = rs.getRecord(1);
                languageIndex = languageData[0] & 0xff;
                languageIndex = Localizer.loadStrings(languageIndex);
                menuState = languageData[1] & 0xff;
                if (menuState < 3) {
                    menuState = 1;
                } else {
                    ElsaRex.instance.setLanguage(languageIndex);
                }
            } else {
                // With no record yet, the language list is shown and a blank 32-byte record is
                // added, so that record 1 exists for saveLanguage's setRecord.
                languageIndex = -1;
                rs.addRecord(data, 0, data.length);
                repaint(); 
            }
        } catch (Exception e) {

        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {

            }
        }  
        
        System.out.println("langType = " + languageIndex);
    }
    
    /**
     * Draw splash in fullscreen mode
     */
    protected void paint(Graphics g) {
        // After dispose clears active, only the load-state overlay is drawn.
        if (active) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (logoImage != null) {
                g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, 
                               0, 0);        
            }

            if (languageIndex == -1) {
                drawLanguageMenu(g);
            } else {
                if (menuState == 1) {
                    drawMainMenu(g);
                } else if (menuState == 2) {
                     drawInfoPanel(g);
                } else {
                     drawWaves(g);
                }
            }
        }

        if (loaded) {
            drawLoadState(g);
        }
    }

    public void shutdown() {
        running = false;
        saveLanguage();
    }

    public void run()
    {
        while (running)
        {
            // Repaints the wave strip about three times a second while the animation screen is up.
            // Until drawWaves has set waveHeight, the whole screen is repainted.
            if (active && languageIndex != -1 && menuState == 3)
            {
                if (waveHeight != 0)
                {
                    repaint(0, waveTop, screenWidth, waveHeight);
                }
                else
                {
                     repaint();
                }

                serviceRepaints();
            }
            else if (loaded && loadState >= 2 && isShown())
            {
                lastTick = System.currentTimeMillis();
                if (lastTick - lastRepaintTime > 9800 ) {
                    // Only the band holding the centred clock is repainted.
                    repaint(0, (screenHeight - titleFont.getHeight()) / 2, screenWidth, titleFont.getHeight());

                    lastRepaintTime = lastTick;
                } 
            }

            // 30 steps of 330 ms (9900) are the first to pass 9800, which sets the tick interval.
            if (SplashScreen.animating)
            {
                 elapsedTime += 330;
                 if (elapsedTime > 9800)
                 {
                     FileContext.tick();
                     elapsedTime = 0;
                 }
            }

            try {
                Thread.sleep(330);
            } catch (InterruptedException ie) {

            }
        }
    }

    private void saveLanguage() {
        RecordStore rs = null;
        byte[] data = new byte[32];

        // The language is taken from the app rather than from this screen, so a language changed
        // elsewhere is the one stored.
        languageIndex = app.getLanguage();

        try {
            rs = RecordStore.openRecordStore("LYRIC_LANGV085", true);
            // Index and state are narrowed to bytes, matching the unsigned one-byte reads in
            // loadLanguage.
            data[0] = (byte) languageIndex;
            data[1] = (byte) menuState;
            rs.setRecord(1, data, 0, data.length);
        } catch (Exception e) {

        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {

            }
        }          
    }

    public static void setAnimating(boolean _animating)
    {
        SplashScreen.animating = _animating;
    }

    /**
     * Drops the images and clears active, which stops the splash drawing, its key handling and the
     * wave repaints in run. The worker loop itself ends only when shutdown clears running.
     */
    public void dispose() {
        logoImage = null;
        waveImage = null;
        loadingImage = null;
        active = false;
    }

    private boolean active = true;
}
