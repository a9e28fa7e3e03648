/*
 * Full-screen MIDP canvas that draws the main menu and hosts the help, about and disclaimer
 * screens. It switches between them through currentState: 1 menu, 2 help, 3 about, 4 disclaimer.
 * Canvas size flows through computeDimensions into shortSide and longSide, and startTimer then
 * derives the ad margins, the first row position, the selectable range, the default banner and a
 * periodic timer. paint chooses rotated or unrotated drawing from layoutMode. Key and pointer
 * events either move selectedIndex within the menu or are passed to the active screen, and each
 * event ends with an immediate repaint. Ad banners arrive through the AdListener callbacks.
 */
package unnamed;

import Midlet.ApplicationMidlet;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuCanvas extends Canvas implements AdListener {

    /**
     * State codes compared with currentState. menuState is package-visible so that sub-screens can
     * set currentState back to it.
     */
    int menuState = 1;
    private int helpState = 2;
    private int aboutState = 3;
    private int disclaimerState = 4;
    /**
     * Layout codes for layoutMode. Portrait and landscape rotate the drawing when the screen has
     * the other orientation; fixed never rotates.
     */
    private int portraitLayout = 1;
    private int landscapeLayout = 2;
    private int fixedLayout = 3;
    /**
     * Set to fixedLayout by the constructor.
     */
    private int layoutMode;
    /**
     * Created only once; the null check in startTimer stops repeated size changes from adding more
     * timers.
     */
    private Timer animTimer;
    int currentState;
    private int canvasHeight;
    private int canvasWidth;
    /**
     * The portrait and landscape modes order these by size. In fixed mode shortSide is always the
     * height and longSide the width, whichever is smaller. The background is scaled to longSide by
     * shortSide.
     */
    private int shortSide;
    private int longSide;
    /**
     * Starts at 30; startTimer replaces it with the custom font's line height, so it then equals
     * the row step that paint uses.
     */
    private int itemHeight = 30;
    private static int itemSpacing = 10;
    public static int frameMargin = 5;
    /**
     * Number of menu rows. selectedIndex 1..itemCount are rows, while 0 and itemCount+1 are the
     * two ad slots.
     */
    private static int itemCount = 5;
    private int firstItemY;
    private int selectedIndex;
    /**
     * [0] is the first (top or left) ad slot and [1] the second. Both are cleared when ads are
     * off, and HelpScreen reads them to draw its highlight bars.
     */
    public boolean[] arrowVisible;
    public static String adUrl = "";
    /**
     * Current banner image. It is static and shared with the sub-screens, which size their bars
     * from it.
     */
    public static Image adImage = null;
    private static Image menuAnimImage;
    /**
     * One frame image per menu row, each sized to fit its own label.
     */
    private static Image[] itemFrames = new Image[itemCount];
    public static Sprite adSprite = null;
    private static Sprite selectorSprite;
    public static int animFrameCount = 8;
    public static int animFrame = 0;
    private AdView adView;
    /**
     * Selection wraps between these bounds: 0 or 1 at the start, and itemCount+1 or itemCount at
     * the end, depending on which ad slots are visible.
     */
    private int firstSelectable;
    private int lastSelectable;
    ApplicationMidlet midlet;
    private final HelpScreen helpScreen;
    private final AboutScreen aboutScreen;
    private final DisclaimerScreen disclaimerScreen;
    private String[][] menuItems;
    private static Font menuFont;
    /**
     * Height of the ad bands at the top and bottom of the screen. It stays 0 until startTimer sets
     * it to 35 or 50.
     */
    public static int edgeMargin = 0;
    public static boolean pointerDown;

    @Override
    public final void sizeChanged(int width, int height) {
        // The size is read from the canvas rather than from the parameters, then pushed straight
        // into the three sub-screens. In fixed mode the images are reloaded so the background is
        // scaled to the new size, and startTimer recomputes the layout before the repaint.
        int newHeight = getHeight();
        this.aboutScreen.screenHeight = newHeight;
        this.disclaimerScreen.screenHeight = newHeight;
        this.helpScreen.screenHeight = newHeight;
        this.canvasHeight = newHeight;
        int newWidth = getWidth();
        this.aboutScreen.screenWidth = newWidth;
        this.disclaimerScreen.screenWidth = newWidth;
        this.helpScreen.screenWidth = newWidth;
        this.canvasWidth = newWidth;
        computeDimensions();
        if (this.layoutMode == this.fixedLayout) {
            loadImages();
        }
        startTimer();
        repaintNow();
    }

    /**
     * firstItemY is computed here while canvasHeight is still 0, so its value is temporary;
     * startTimer recomputes it.
     */
    public MenuCanvas(ApplicationMidlet application) {
        // The step order matters: the size is read after full-screen mode is set,
        // computeDimensions supplies the sides that AdView and loadImages use, and the sub-screens
        // are built once the canvas size is known. loadAd uses the same ads-on test that decides
        // whether adView exists.
        this.layoutMode = this.fixedLayout;
        this.currentState = this.menuState;

        // firstItemY = (canvasHeight/2) - ((itemHeight * itemCount) + (itemSpacing * (itemCount - 1))) / 2
        this.firstItemY = (this.canvasHeight / 2)
                - ((this.itemHeight * itemCount)
                + (itemSpacing * (itemCount - 1))) / 2;

        // The menu opens with Play selected.
        this.selectedIndex = 1;
        this.arrowVisible = new boolean[]{true, true};
        this.menuItems = new String[][]{
            {"Play", "Disclaimer", "Help", "About", "Exit"}
        };
        this.setFullScreenMode(true);
        this.midlet = application;
        this.canvasHeight = this.getHeight();
        this.canvasWidth = this.getWidth();
        computeDimensions();
        this.helpScreen = new HelpScreen(this);
        this.aboutScreen = new AboutScreen(this);
        this.disclaimerScreen = new DisclaimerScreen(this);
        if (ApplicationMidlet.isAdOn.equals("true")) {
            this.adView = new AdView(this.midlet, AppConfig.appId, this.longSide, this.shortSide, this, AppConfig.storeName, "false");
        }
        loadAd();
        loadImages();
    }

    private void computeDimensions() {
        // Example for a 240x320 canvas (width 240): portrait gives short 240 and long 320,
        // landscape gives short 320 and long 240, and fixed gives short 320 and long 240.
        if (this.layoutMode == portraitLayout) {
            if (this.canvasHeight >= this.canvasWidth) {
                this.shortSide = this.canvasWidth;
                this.longSide = this.canvasHeight;
            } else {
                this.shortSide = this.canvasHeight;
                this.longSide = this.canvasWidth;
            }
        } else if (this.layoutMode == landscapeLayout) {
            if (this.canvasHeight >= this.canvasWidth) {
                this.shortSide = this.canvasHeight;
                this.longSide = this.canvasWidth;
            } else {
                this.shortSide = this.canvasWidth;
                this.longSide = this.canvasHeight;
            }
        } else if (this.layoutMode == fixedLayout) {
            this.shortSide = this.canvasHeight;
            this.longSide = this.canvasWidth;
        }
    }

    public final void startTimer() {
        // In fixed mode shortSide is the canvas height, so a height of 320 gives margins of 50 and
        // a height of 240 gives 35.
        if (this.shortSide <= 240) {
            edgeMargin = 35;
        } else {
            edgeMargin = 50;
        }
        // Default banner and link, used until adsReceived supplies real ones.
        adImage = GameCanvas2.addImage;
        adUrl = new StringBuffer("http://").append(AppConfig.domain).toString();
        adSprite = new Sprite(adImage);
        itemSpacing = this.midlet.customFont.lineHeight;
        this.itemHeight = this.midlet.customFont.lineHeight;
        // Centres the block of rows within shortSide using integer division. Example: line height
        // 20 gives 5*20 + 4*20 = 180, so shortSide 320 puts the first row at 160 - 90 = 70.
        this.firstItemY = (this.shortSide / 2)
                - ((this.itemHeight * itemCount)
                + (itemSpacing * (itemCount - 1))) / 2;
        // With ads off, both slots are hidden, so the selection stays within 1..itemCount.
        if (!ApplicationMidlet.isAdOn.equals("true")) {
            this.arrowVisible[0] = false;
            this.arrowVisible[1] = false;
        }
        if (this.arrowVisible[0]) {
            this.firstSelectable = 0;
        } else {
            this.firstSelectable = 1;
        }
        if (this.arrowVisible[1]) {
            this.lastSelectable = itemCount + 1;
        } else {
            this.lastSelectable = itemCount;
        }
        // The same rule sets the about screen's navigation range from its two link flags.
        if (this.aboutScreen.linkEnabled[0]) {
            this.aboutScreen.firstIndex = 0;
        } else {
            this.aboutScreen.firstIndex = 1;
        }
        if (this.aboutScreen.linkEnabled[1]) {
            this.aboutScreen.lastIndex = (this.aboutScreen.linkIndex + 1);
        } else {
            this.aboutScreen.lastIndex = this.aboutScreen.linkIndex;
        }
        // RefreshTask is scheduled 200 ms after the first call and then every 200 ms.
        if (this.animTimer == null) {
            this.animTimer = new Timer();
            this.animTimer.schedule(new RefreshTask(this),
                    200, 200);
        }
    }

    private void loadImages() {
        try {
            // The animation strip is scaled to animFrameCount squares of the line height, and the
            // sprite cuts it into frames of that size.
            menuAnimImage = GameCanvas2.scaleImage(Image.createImage("/res/menu/anim.png"),
                    animFrameCount * this.midlet.customFont.lineHeight, this.midlet.customFont.lineHeight);
            selectorSprite = new Sprite(menuAnimImage,
                    this.midlet.customFont.lineHeight,
                    this.midlet.customFont.lineHeight);
            GameCanvas2.backgroundImage = GameCanvas2.scaleImage(Image.createImage("/res/common/background.png"), this.longSide, this.shortSide);
            GameCanvas2.backgroundSprite = new Sprite(GameCanvas2.backgroundImage);
            for (int i = 0; i < itemCount; i++) {
                // Each frame is (label length + 2) character widths wide and frameMargin taller
                // than the text above and below. paintMenu draws it at the row y minus
                // frameMargin. Any load failure returns at once, so images after the failing one
                // stay unset.
                itemFrames[i] = GameCanvas2.scaleImage(Image.createImage("/res/menu/frame.png"),
                        (this.menuItems[0][i].length() + 2) * this.midlet.customFont.font.getWidth(),
                        this.midlet.customFont.font.getHeight() + (2 * frameMargin));
            }
        } catch (Exception e) {
            return;
        }
    }

    public final void loadAd() {
        if (ApplicationMidlet.isAdOn.equals("true")) {
            // adView exists only when ads are on, so this test and the constructor's test must
            // match.
            this.adView.load();
        }
    }

    /**
     * Used by the portrait mode when the screen is at least as tall as it is wide. The ad slots
     * sit at the right and left edges rotated by 90 degrees, and a 2-pixel vertical bar marks a
     * selected slot. Exceptions are ignored.
     */
    private void paintArrowsVertical(Graphics graphics) {
        try {
            if (this.selectedIndex == 0 && this.arrowVisible[0]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect(this.canvasWidth
                        - (edgeMargin + 2),
                        (this.canvasHeight
                        - adImage.getWidth()) / 2, 2, adImage.getWidth());
            }
            if (this.selectedIndex == itemCount + 1 && this.arrowVisible[1]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect(edgeMargin, (this.canvasHeight - adImage.getWidth()) / 2, 2, adImage.getWidth());
            }
            if (this.arrowVisible[0]) {
                adSprite.setFrame(0);
                adSprite.setTransform(Sprite.TRANS_ROT90);
                adSprite.setPosition(this.canvasWidth - edgeMargin,
                        (this.canvasHeight - adSprite.getHeight()) / 2);
                adSprite.paint(graphics);
            }
            if (this.arrowVisible[0]) {
                adSprite.setFrame(0);
                adSprite.setTransform(Sprite.TRANS_ROT90);
                adSprite.setPosition(edgeMargin - adSprite.getWidth(), (this.canvasHeight - adSprite.getHeight()) / 2);
                adSprite.paint(graphics);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Rotated counterpart for the landscape mode: slot 0 on the left and slot 1 on the right,
     * rotated by 270 degrees.
     */
    private void paintArrowsHorizontal(Graphics graphics) {
        try {
            if (this.selectedIndex == itemCount + 1 && this.arrowVisible[1]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect(this.canvasWidth - (edgeMargin + 2), (this.canvasHeight - adImage.getWidth()) / 2, 2, adImage.getWidth());
            }
            if (this.selectedIndex == 0 && this.arrowVisible[0]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect(edgeMargin, (this.canvasHeight - adImage.getWidth()) / 2, 2, adImage.getWidth());
            }
            if (this.arrowVisible[0]) {
                adSprite.setFrame(0);
                adSprite.setTransform(Sprite.TRANS_ROT270);
                adSprite.setPosition(edgeMargin - adSprite.getWidth(), (this.canvasHeight - adSprite.getHeight()) / 2);
                adSprite.paint(graphics);
            }
            if (this.arrowVisible[1]) {
                adSprite.setFrame(0);
                adSprite.setTransform(Sprite.TRANS_ROT270);
                adSprite.setPosition(this.canvasWidth - edgeMargin, (this.canvasHeight - adSprite.getHeight()) / 2);
                adSprite.paint(graphics);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void adsReceived(Vector bannerImageVector) {

        // Element 0 is the image and element 1 the link. A null image brings back the default
        // banner and link, and the sprite is rebuilt so its size matches the new image.
        adImage = (Image) bannerImageVector.elementAt(0);
        adUrl = (String) bannerImageVector.elementAt(1);
        if (adImage == null) {
            adImage = GameCanvas2.addImage;
            adUrl = new StringBuffer("http://").append(AppConfig.domain).toString();
        }
        adSprite = new Sprite(adImage);
        this.repaintNow();
    }

    @Override
    public final void adsReceivedError(int errorCode) {
    }

    @Override
    public final void paint(Graphics graphics) {
        // Clears to white and resets the clip before dispatching. Portrait mode rotates only when
        // height >= width, landscape mode only when width > height, and every other case,
        // including fixed mode, uses paintMenu.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        graphics.setColor(255, 255, 255);
        if (this.layoutMode == this.portraitLayout) {
            if (this.canvasHeight < this.canvasWidth) {
                paintMenu(graphics);
            } else {
                this.paintBackground(graphics, Sprite.TRANS_ROT90);
                paintArrowsVertical(graphics);
                if (GameCanvas.titleScreen.animTimer != null) {
                    GameCanvas.screenState = 2;
                }
                if (this.currentState == this.menuState) {
                    // In the 90-degree layout the rows run leftwards from the right edge. Each
                    // row's x is canvasWidth minus an offset that grows by itemSpacing plus line
                    // height.
                    int itemRemainingHeight = this.firstItemY;
                    for (int i = 0; i < itemCount; i++) {
                        if (this.selectedIndex == i + 1) {
                            this.midlet.customFont.drawText(graphics,
                                    this.menuItems[0][i], this.canvasWidth - itemRemainingHeight,
                                    this.canvasHeight / 2, 3, 6, Sprite.TRANS_ROT90, 2);
                            selectorSprite.setFrame(animFrame);
                            selectorSprite.setTransform(Sprite.TRANS_ROT90);
                            selectorSprite.setPosition(this.canvasWidth
                                    - itemRemainingHeight
                                    - this.midlet.customFont.charWidth,
                                    ((this.canvasHeight
                                    + (this.menuItems[0][i].length() * this.midlet.customFont.charWidth)) / 2) + frameMargin);
                            selectorSprite.paint(graphics);
                        } else {
                            this.midlet.customFont.drawText(graphics,
                                    this.menuItems[0][i], this.canvasWidth - itemRemainingHeight,
                                    this.canvasHeight / 2, 3, 6, Sprite.TRANS_ROT90, 3);
                        }
                        graphics.setFont(menuFont);
                        graphics.setColor(255, 255, 255);
                        itemRemainingHeight += itemSpacing + this.midlet.customFont.lineHeight;
                    }
                } else if (this.currentState == this.helpState) {
                    this.helpScreen.paintHelp(graphics);
                } else if (this.currentState == this.aboutState) {
                    this.aboutScreen.paintAbout(graphics);
                } else if (this.currentState == this.disclaimerState) {
                    this.disclaimerScreen.paintDisclaimer(graphics);
                }
            }
        } else if (this.layoutMode == this.landscapeLayout) {
            if (this.canvasHeight < this.canvasWidth) {
                this.paintBackground(graphics, Sprite.TRANS_ROT270);
                paintArrowsHorizontal(graphics);
                if (this.currentState == this.menuState) {
                    // In the 270-degree layout the rows run rightwards from firstItemY along x.
                    int itemPosition = this.firstItemY;
                    for (int i = 0; i < itemCount; i++) {
                        if (this.selectedIndex == i + 1) {
                            this.midlet.customFont.drawText(graphics,
                                    this.menuItems[0][i],
                                    itemPosition, this.canvasHeight / 2,
                                    3, 6, Sprite.TRANS_ROT270, 2);
                            selectorSprite.setFrame(animFrame);
                            selectorSprite.setTransform(Sprite.TRANS_ROT270);
                            selectorSprite.setPosition(itemPosition,
                                    ((this.canvasHeight
                                    - (this.menuItems[0][i].length() * this.midlet.customFont.charWidth)) / 2)
                                    - frameMargin - this.midlet.customFont.charWidth);
                            selectorSprite.paint(graphics);
                        } else {
                            this.midlet.customFont.drawText(graphics,
                                    this.menuItems[0][i],
                                    itemPosition,
                                    this.canvasHeight / 2, 3, 6, Sprite.TRANS_ROT270, 3);
                        }
                        graphics.setFont(menuFont);
                        graphics.setColor(255, 255, 255);
                        itemPosition += itemSpacing + this.midlet.customFont.lineHeight;
                    }
                } else if (this.currentState == this.helpState) {
                    this.helpScreen.paintHelp(graphics);
                } else if (this.currentState == this.aboutState) {
                    this.aboutScreen.paintAbout(graphics);
                } else if (this.currentState == this.disclaimerState) {
                    this.disclaimerScreen.paintDisclaimer(graphics);
                }
            } else {
                paintMenu(graphics);
            }
        } else if (this.layoutMode == this.fixedLayout) {
            paintMenu(graphics);
        }
    }

    /**
     * Unrotated layout. The top ad sprite sits just above y=edgeMargin and the bottom one starts
     * at canvasHeight-edgeMargin. The selection bars are drawn just inside those bands. Exceptions
     * in the ad drawing are ignored, so the menu rows still paint.
     */
    private void paintMenu(Graphics graphics) {
        this.paintBackground(graphics, Sprite.TRANS_NONE);

        try {
            if (this.selectedIndex == 0 && this.arrowVisible[0]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect((this.canvasWidth - adImage.getWidth()) / 2, edgeMargin, adImage.getWidth(), 2);
            }
            if (this.selectedIndex == itemCount + 1 && this.arrowVisible[1]) {
                graphics.setColor(255, 255, 0);
                graphics.fillRect((this.canvasWidth - adImage.getWidth()) / 2,
                        (this.canvasHeight - (edgeMargin + 2)),
                        adImage.getWidth(), 2);
            }

            if (this.arrowVisible[0]) {
                adSprite.setFrame(0);
                adSprite.setPosition((this.canvasWidth - adSprite.getWidth()) / 2,
                        edgeMargin - adSprite.getHeight());
                adSprite.paint(graphics);
            }
            if (this.arrowVisible[1]) {
                adSprite.setFrame(0);
                adSprite.setPosition((this.canvasWidth - adSprite.getWidth()) / 2,
                        this.canvasHeight - edgeMargin);
                adSprite.paint(graphics);
            }
        } catch (Exception e) {
        }

        if (this.currentState == this.menuState) {
            // Each row's y is firstItemY + i*(itemSpacing + line height), which is the same step
            // pointerPressed uses for hit testing.
            int itemdy = this.firstItemY;
            for (int i = 0; i < itemCount; i++) {
                if (this.selectedIndex == i + 1) {
                    graphics.drawImage(itemFrames[i],
                            (this.canvasWidth / 2), itemdy - frameMargin,
                            Graphics.TOP | Graphics.HCENTER);

                    this.midlet.customFont.drawText(graphics,
                            this.menuItems[0][i], this.canvasWidth / 2,
                            itemdy, 5, 1, 0, 3);

                    selectorSprite.setFrame(animFrame);
                    selectorSprite.setTransform(Sprite.TRANS_NONE);
                    // The selector sits frameMargin to the right of the centred label. Example:
                    // width 240, "Play" and charWidth 10 give (240+40)/2 + 5 = 145.
                    selectorSprite.setPosition((this.canvasWidth + (this.menuItems[0][i].length()
                            * this.midlet.customFont.charWidth)) / 2
                            + frameMargin,
                            itemdy);
                    selectorSprite.paint(graphics);
                } else {
                    this.midlet.customFont.drawText(graphics,
                            this.menuItems[0][i], this.canvasWidth / 2,
                            itemdy, 5, 1, 0, 2);
                }
                graphics.setFont(menuFont);
                graphics.setColor(255, 255, 255);
                itemdy += itemSpacing + this.midlet.customFont.lineHeight;
            }
        } else if (this.currentState == this.helpState) {
            this.helpScreen.paintHelp(graphics);
        } else if (this.currentState == this.aboutState) {
            this.aboutScreen.paintAbout(graphics);
        } else if (this.currentState == this.disclaimerState) {
            this.disclaimerScreen.paintDisclaimer(graphics);
        }
    }

    /**
     * Draws the single background sprite shared with GameCanvas2 at the origin, with the given
     * rotation.
     */
    private static void paintBackground(Graphics graphics, int transform) {
        GameCanvas2.backgroundSprite.setFrame(0);
        GameCanvas2.backgroundSprite.setTransform(transform);
        GameCanvas2.backgroundSprite.setPosition(0, 0);
        GameCanvas2.backgroundSprite.paint(graphics);
    }

    public final void repaintNow() {
        // serviceRepaints blocks until the queued paint finishes, so the new state is on screen
        // before the event handler returns.
        repaint();
        serviceRepaints();
    }

    /**
     * In the menu, selectedIndex maps as follows: 0 and 6 are ad links, 1 Play, 2 Disclaimer, 3
     * Help, 4 About, 5 Exit.
     */
    @Override
    protected final void keyPressed(int keyCode) {
        // Up/left (-1, -3) decrements and down/right (-2, -4) increments, wrapping between
        // firstSelectable and lastSelectable. Example: with ads off the bounds are 1..5, so Up on
        // Play goes to 0, which is below 1, and wraps to Exit.
        if (this.currentState == this.menuState) {
            switch (keyCode) {
                case -5:
                    if (this.selectedIndex == 0) {
                        this.openUrl();
                    } else if (this.selectedIndex == 1) {
                        this.midlet.StartGameScreen();
                    } else if (this.selectedIndex == 2) {
                        this.currentState = this.disclaimerState;
                    } else if (this.selectedIndex == 3) {
                        this.currentState = this.helpState;
                    } else if (this.selectedIndex == 4) {
                        this.currentState = this.aboutState;
                    } else if (this.selectedIndex == 5) {
                        // With ads on, Exit shows the midlet's wrapper display with its ad hidden;
                        // otherwise it stops the midlet.
                        if (ApplicationMidlet.isAdOn.equals("true")) {
                            this.midlet.wrapper.setAdVisible(false);                                
                            Display.getDisplay(this.midlet).setCurrent(this.midlet.wrapper);
                        } else {
                            this.midlet.midpStop();
                        }
                    } else if (this.selectedIndex == 6) {
                        this.openUrl();
                    }
                    break;
                case -3:
                    this.selectedIndex--;
                    if (this.selectedIndex < this.firstSelectable) {
                        this.selectedIndex = this.lastSelectable;
                    }
                    break;
                case -4:
                    this.selectedIndex++;
                    if (this.selectedIndex > this.lastSelectable) {
                        this.selectedIndex = this.firstSelectable;
                    }
                    break;
                case -2:
                    this.selectedIndex++;
                    if (this.selectedIndex > this.lastSelectable) {
                        this.selectedIndex = this.firstSelectable;
                    }
                    break;
                case -1:
                    this.selectedIndex--;
                    if (this.selectedIndex < this.firstSelectable) {
                        this.selectedIndex = this.lastSelectable;
                    }
                    break;
            }
        } else if (this.currentState == this.helpState) {
            // The other screens handle their own keys. HelpScreen's Back key sets currentState to
            // menuState.
            this.helpScreen.handleKey(keyCode);
        } else if (this.currentState == this.aboutState) {
            this.aboutScreen.handleKey(keyCode);
        } else if (this.currentState == this.disclaimerState) {
            this.disclaimerScreen.handleKey(keyCode);
        }
        this.repaintNow();
    }

    public final void openUrl() {
        // platformRequest failures are ignored. Nothing happens when ads are off.
        if (ApplicationMidlet.isAdOn.equals("true")) {
            try {
                this.midlet.platformRequest(adUrl);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected final void pointerPressed(int px, int py) {
        pointerDown = true;
        if (this.currentState == this.menuState) {
            // Taps in the top or bottom band select that ad slot and fire it through keyPressed,
            // which also repaints.
            if ((py) < edgeMargin && this.arrowVisible[0]) {
                this.selectedIndex = 0;
                keyPressed(-5);
            } else if ((py) >= (this.canvasHeight
                    - edgeMargin)
                    && this.arrowVisible[1]) {
                this.selectedIndex = itemCount + 1;
                this.keyPressed(-5);
            } else if ((px)
                    > ((this.canvasWidth
                    - (this.menuItems[0][1].length()
                    * this.midlet.customFont.charWidth)) / 2)
                    && (px)
                    < ((this.canvasWidth + (this.menuItems[0][1].length()
                    * this.midlet.customFont.charWidth)) / 2)
                    && (py) >= this.firstItemY
                    && (py) < this.firstItemY + itemCount * (this.itemHeight + itemSpacing)) {
                // A tap above firstItemY or below the last row chooses nothing.
                this.selectedIndex = ((py)
                        - this.firstItemY)
                        / (this.itemHeight + itemSpacing) + 1;
                this.keyPressed(-5);
            }
        } else if (this.currentState == this.helpState) {
            // The help screen reacts to taps on release
        } else if (this.currentState == this.aboutState) {
            // On the about screen the press only moves focusIndex: 0 for the top band, 2 for the
            // bottom band, and 1 for a strip one font height plus 5 pixels tall just above the
            // bottom band. The action itself comes on release.
            if ((py) < edgeMargin) {
                this.aboutScreen.focusIndex = 0;
            } else if ((py) >= (this.aboutScreen.screenHeight
                    - edgeMargin)) {
                this.aboutScreen.focusIndex = 2;
            } else if ((py)
                    >= ((this.aboutScreen.screenHeight - edgeMargin) - (this.aboutScreen.font.getHeight() + 5))) {
                if ((py)
                        < ((this.aboutScreen.screenHeight - edgeMargin))) {
                    this.aboutScreen.focusIndex = 1;
                }
            }
        } else if (this.currentState == this.disclaimerState) {
            if ((py) < edgeMargin) {
                System.out.println("Top ADS");
            } else if ((py) >= (this.disclaimerScreen.screenHeight
                    - edgeMargin)) {
                System.out.println("Bottum ADS");
            }
        }
        this.repaintNow();
    }

    @Override
    protected final void pointerReleased(int px, int py) {
        if (this.currentState == this.menuState) {
            // Menu items are selected on press
        } else if (this.currentState == this.helpState) {
            // Help, about and disclaimer act on release, after any focus change made on press.
            this.helpScreen.handlePointer(px, py);
        } else if (this.currentState == this.aboutState) {
            this.aboutScreen.handlePointer(px, py);
        } else if (this.currentState == this.disclaimerState) {
            this.disclaimerScreen.handlePointer(px, py);
        }
        this.repaintNow();
    }

    @Override
    protected final void pointerDragged(int x, int y) {
        // Dragging has no effect on any screen
        this.repaintNow();
    }
    
    static 
    {
        // This font is set on the Graphics after each custom-font row drawn in the menu.
        menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        edgeMargin = 0;
        pointerDown = false;
    }
}
