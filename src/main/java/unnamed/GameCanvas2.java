/*
 * Shows a startup splash. Images are first scaled to the screen; then each paint draws a logo, a
 * red progress bar that gains 20 pixels of its 100 per paint, and the app name. From the seventh
 * paint on it paints the full main image and cancels its timer. The constructor stores the size in
 * AppConfig, runs updateLayout (which in auto orientation sets shortSide/longSide and calls
 * loadImages) and starts the timer, and sizeChanged repeats the layout step. After more than six
 * paints a tap or fire calls midlet.StartMenuScreen. scaleImage is an alpha-aware bilinear
 * resampler used for every image here.
 */
package unnamed;

import Midlet.ApplicationMidlet;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas2 extends Canvas {

    /**Variables declaration start*/
    private Gauge gauge;
    private Timer timer;
    /**
     * These values select both how updateLayout picks shortSide/longSide and which drawing branch
     * paint takes.
     */
    private int orientationLandscape = 1;
    private int orientationPortrait = 2;
    private int orientationAuto = 3;
    private int orientation = orientationAuto;

    private static javax.microedition.lcdui.Image logoImage;
    /**
     * Static and public so other screens, such as the about page and RefreshTask, can use the
     * scaled images; in auto mode every layout pass replaces them.
     */
    public static javax.microedition.lcdui.Image addImage;
    public static javax.microedition.lcdui.Image backgroundImage;
    private static javax.microedition.lcdui.Image mainImage;
    public static javax.microedition.lcdui.Image backImage;

    private static javax.microedition.lcdui.game.Sprite logoSprite;
    public static javax.microedition.lcdui.game.Sprite backgroundSprite;
    private static javax.microedition.lcdui.game.Sprite mainSprite;

    public static int screenHeight;
    /**
     * shortSide and longSide are the scaling and layout targets. Which screen dimension each one
     * takes depends on orientation, as set in updateLayout.
     */
    private static int shortSide;
    public static int screenWidth;
    private static int longSide;

    private static int idleCount = 0;

    /**
     * barOffset is half the bar's 100-pixel length, so the bar is centred on a midpoint. barX
     * places the bar 80 pixels from an edge, the bottom in drawLoadingScreen.
     */
    private int barOffset = 50;
    /**
     * Grows by progressStep each early paint, up to 20. The fill is 5 * barProgress pixels, so 20
     * fills the 100-pixel border.
     */
    private int barProgress = 0;
    /**
     * Counts paints: paints 0 to 5 advance the bar, from 6 on the main image is drawn, and input
     * is taken once the count exceeds 6.
     */
    private int frameCount = 0;
    private int barX = 80;

    private int progressStep = 4;
    /**Variables declaration end */

    private ApplicationMidlet midlet;


    public GameCanvas2(ApplicationMidlet midlet) {
        Font.getFont(
                Font.FACE_MONOSPACE,
                Font.STYLE_BOLD,
                Font.SIZE_SMALL);

        // Set before the size is read, since full-screen mode can change the area
        // getHeight/getWidth report.
        setFullScreenMode(true);

        screenHeight = getHeight();
        AppConfig.screenHeight = screenHeight;
        screenWidth = getWidth();
        AppConfig.screenWidth = screenWidth;
        UiConfig.pointerEnabled = hasPointerEvents();
        updateLayout();
        gauge = new Gauge();
        this.midlet = midlet;
        // In auto mode updateLayout has already loaded the images, so they are loaded here only
        // for fixed orientations.
        if (orientation != orientationAuto) {
            loadImages();
        }


        // Runs a RepaintTask on this canvas every 500 ms after a 10 ms delay; stopTimer cancels it
        // and clears the field.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new RepaintTask(this), 10, 500);
        }

    }

    /**
     * Called when the canvas area changes; in auto mode this rescales every image to the new size.
     */
    protected final void sizeChanged(int w, int h) {
        screenHeight = getHeight();
        AppConfig.screenHeight = screenHeight;
        screenWidth = getWidth();
        AppConfig.screenWidth = screenWidth;
        updateLayout();
    }

    /**
     * Each image is scaled to a fraction of longSide/shortSide: with 320 and 240 the logo becomes
     * 177 x 17 and the back image 66 x 18. One exception ends the whole block, and the later
     * images keep their previous value (null on first run).
     */
    private static void loadImages() {
        try {
            logoImage = scaleImage(
                    Image.createImage("/res/loading/logo.png"),
                    (int) (longSide * 0.5555555555555556),
                    (int) (shortSide * 0.071875));
            mainImage = scaleImage(
                    Image.createImage("/res/loading/main.png"),
                    longSide,
                    shortSide);
            backImage = scaleImage(
                    Image.createImage("/res/common/back.png"),
                    (int) (longSide * 0.20833333333333337),
                    (int) (shortSide * 0.075));
            addImage = scaleImage(
                    Image.createImage("/res/common/add.png"),
                    longSide,
                    50);
            backgroundImage = scaleImage(
                    Image.createImage("/res/common/background.png"),
                    longSide,
                    shortSide);

            logoSprite = new Sprite(logoImage);
            new Sprite(addImage);
            backgroundSprite = new Sprite(backgroundImage);
            mainSprite = new Sprite(mainImage);
            new Sprite(backImage);
        } catch (Exception e) {
        }
    }

    /**
     * Landscape gives shortSide the smaller dimension and longSide the larger. Portrait does the
     * reverse. Auto takes height as shortSide and width as longSide without comparing them, then
     * reloads the images.
     */
    private void updateLayout() {
        if (orientation == orientationLandscape) {
            if (screenHeight >= screenWidth) {

                shortSide = screenWidth;
                longSide = screenHeight;
            } else {

                shortSide = screenHeight;
                longSide = screenWidth;
            }

        } else if (orientation == orientationPortrait) {

            if (screenHeight >= screenWidth) {

                shortSide = screenHeight;
                longSide = screenWidth;
            } else {
                shortSide = screenWidth;
                longSide = screenHeight;
            }
        } else if (orientation == orientationAuto) {

            shortSide = screenHeight;
            longSide = screenWidth;
            loadImages();
        }
    }

    /**
     * The timer is cancelled from frame 6 on, by the paint that has just drawn the main image, so
     * taps and fire, which wait for that paint, leave no timer running.
     */
    private void stopTimer() {
        if (frameCount > 5) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        // Clears to white first, since every branch draws only the logo, bar and text on top.
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (orientation == orientationLandscape) {
            // In landscape mode a tall screen gets the whole splash rotated 90 degrees; a wide one
            // uses the unrotated drawLoadingScreen.
            if (screenHeight >= screenWidth) {
                logoSprite.setFrame(0);
                logoSprite.setTransform(Sprite.TRANS_ROT90); // Rotate 90 on clockwise direction.
                logoSprite.setPosition(shortSide * 3 / 4 - logoSprite.getWidth(), (longSide - logoSprite.getHeight()) / 2);
                logoSprite.paint(g);

                g.setColor(255, 0, 0);
                // A vertical bar grows downward from longSide/2 - barOffset, 5 * barProgress
                // pixels long, inside its 100-pixel border.
                g.fillRect(barX - 5, longSide / 2 - barOffset, 5, 5 * barProgress); // progressBarOffSet
                g.setColor(0, 0, 0);
                g.drawRect(barX - 5, longSide / 2 - barOffset, 5, 100); // Rectangle Border
                g.setColor(255, 0, 0);
                gauge.drawText(g, AppConfig.appName, barX, longSide / 2, 4, 6, Sprite.TRANS_ROT90, 1);




                if (frameCount < 6) {
                    if (barProgress < 20) {
                        barProgress = barProgress + progressStep;
                    }
                } else if (frameCount > 5) {

                    mainSprite.setFrame(0);
                    mainSprite.setTransform(Sprite.TRANS_ROT90);
                    mainSprite.setPosition(0, 0);
                    mainSprite.paint(g);
                    this.stopTimer();
                }

                frameCount++;
            } else {
                drawLoadingScreen(g);
            }

        } else if (orientation == orientationPortrait) {

            // In portrait mode a tall screen is drawn unrotated; a wide one gets the splash
            // rotated 270 degrees.
            if (screenHeight >= screenWidth) {

                drawLoadingScreen(g);
            } else {
                logoSprite.setFrame(0);
                logoSprite.setTransform(Sprite.TRANS_ROT270);
                logoSprite.setPosition(shortSide / 4, (longSide - logoSprite.getHeight()) / 2);
                logoSprite.paint(g);

                g.setColor(255, 0, 0);
                //progress bar fill in background
                g.fillRect(shortSide - barX - 10, longSide / 2 - barOffset, 5, 5 * (20)); // progressBarOffSet
                g.setColor(0xffffff);
                //progress bar fill out background show min to max progress
                g.fillRect(shortSide - barX - 10, longSide / 2 - barOffset, 5, 5 * (20 - barProgress));
                g.setColor(0, 0, 0);
                //progress border
                g.drawRect(shortSide - barX - 10, longSide / 2 - barOffset, 5, 100); // Rectangle Border
                g.setColor(255, 0, 0);
                gauge.drawText(g, AppConfig.appName, shortSide - barX, longSide / 2, 3, 6, Sprite.TRANS_ROT270, 1);




                if (frameCount < 6) {
                    if (barProgress < 20) {
                        barProgress = barProgress + progressStep;
                    }
                } else if (frameCount > 5) {

                    mainSprite.setFrame(0);
                    mainSprite.setTransform(Sprite.TRANS_ROT270);
                    mainSprite.setPosition(0, 0);
                    mainSprite.paint(g);
                    this.stopTimer();
                }

                frameCount++;
            }
        } else if (orientation == orientationAuto) {
            //Logo over white back ground
            drawLoadingScreen(g);
        }

    }

    /**
     * Draws the unrotated splash and advances the bar; used by auto mode and by the fixed modes
     * when no rotation is needed.
     */
    private void drawLoadingScreen(Graphics g) {
        g.setColor(255, 255, 255);
        logoSprite.setFrame(0);
        logoSprite.setTransform(Sprite.TRANS_NONE);
        logoSprite.setPosition((longSide - logoSprite.getWidth()) / 2, shortSide / 2);
        logoSprite.paint(g);

        g.setColor(255, 0, 0);
        //progress bar fill background
        g.fillRect(longSide / 2 - barOffset, shortSide - barX, 5 * barProgress, 5);
        g.setColor(0, 0, 0);
        //progress border
        g.drawRect(longSide / 2 - barOffset, shortSide - barX, 100, 5); // Rectangle Border
        g.setColor(255, 0, 0);
        g.drawString(AppConfig.appName, longSide / 2, shortSide - barX + 10, Graphics.TOP | Graphics.HCENTER);


        // Paints 0 to 4 raise barProgress by 4 after drawing, so paints 0 to 5 show 0, 20, 40, 60,
        // 80 and 100 pixels of fill. Paint 5 leaves it at 20, and from paint 6 the main image
        // covers the screen.
        if (frameCount < 6) {
            if (barProgress < 20) {
                barProgress = barProgress + progressStep;
            }
        } else if (frameCount > 5) {

            mainSprite.setFrame(0);
            mainSprite.setTransform(Sprite.TRANS_NONE);
            mainSprite.setPosition(0, 0);
            mainSprite.paint(g);
            this.stopTimer();
        }

        // Still counts any repaint after the timer stops.
        frameCount++;
    }

    /**
     * Taps are ignored until the main image has been painted (frameCount above 6).
     */
    protected final void pointerReleased(int x, int y) {
        if (frameCount > 6) {
            midlet.StartMenuScreen();
        }

    }

    protected final void keyPressed(int keyCode) {

        switch (keyCode) {
            // Fire needs the same frameCount > 6 as taps; other keys are ignored.
            case -5: {
                if (frameCount > 6) {
                    midlet.StartMenuScreen();

                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * repaint only queues a paint, and serviceRepaints blocks until it has run, so the caller
     * returns after the frame is drawn.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Resamples with 2x2 bilinear weights in 1/16-pixel fixed point, averaging colour by alpha. A
     * zero target dimension skips the loops and leaves createRGBImage to reject the size.
     */
    public static Image scaleImage(Image img, int newWidth, int newHeight) {

        // The whole source is copied into one row-major ARGB array with stride width.
        int[] rgbSrc = new int[img.getHeight() * img.getWidth()];
        img.getRGB(rgbSrc, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int[] rgbDest = new int[newWidth * newHeight];

        final int ONE8th = 1 << 3;
        // x-axis
        int width = img.getWidth();

        int[] xPts = new int[newWidth];
        // Pre-calculate the x's we're going to use
        // Subtract 8 to centre the pixel
        int maxX = (width - 1) << 4;
        for (int xPxl = 0; xPxl < newWidth; xPxl++) {
            // Maps the centre of destination column x to source space in sixteenths, less half a
            // source pixel: 16 * ((x + 0.5) * width / newWidth - 0.5). With width 100, newWidth 50
            // and x 0 this gives 800/50 - 8 = 8, halfway between source columns 0 and 1.
            int f = ((((xPxl << 1) + 1) * width << 3) / newWidth) - ONE8th;// This
            // could
            // be
            // simplified
            if (f < 0) {
                // Clamping to 0..(width-1)*16 keeps both neighbours in range: at either limit the
                // fraction is 0, so the second neighbour equals the first.
                f = 0;
            } else if (f > maxX) {
                f = maxX;
            }
            xPts[xPxl] = f;
        }


        int height = img.getHeight();

        // y-axis
        int[] yPts = new int[newHeight];
        int maxY = (height - 1) << 4;
        for (int yPxl = 0; yPxl < newHeight; yPxl++) {
            // The same mapping is applied to rows.
            int f = ((((yPxl << 1) + 1) * height << 3) / newHeight) - ONE8th;
            if (f < 0) {
                f = 0;
            } else if (f > maxY) {
                f = maxY;
            }
            yPts[yPxl] = f;
        }

        // Start at the top row and work down
        int[] xCeil = new int[2];
        int[] yCeil = new int[2];
        int[] xWeight = new int[2];
        int[] yWeight = new int[2];

        for (int yPxl = 0; yPxl < newHeight; yPxl++) {
            yCeil[0] = yPts[yPxl] >>> 4;
            // The low 4 bits are the fraction. The weights 16 - frac and frac sum to 16, so the
            // four products sum to 256.
            yWeight[1] = yPts[yPxl] & 0xf;
            yWeight[0] = 16 - yWeight[1];
            // A zero fraction gives the same row with weight zero, so it is never read past the
            // last row.
            yCeil[1] = (yWeight[1] == 0) ? yCeil[0] : yCeil[0] + 1;

            // if y is whole number, bottom = top

            // Now X
            for (int xPxl = 0; xPxl < newWidth; xPxl++) {
                xCeil[0] = xPts[xPxl] >>> 4;
                xWeight[1] = xPts[xPxl] & 0xf;
                xWeight[0] = 16 - xWeight[1];
                xCeil[1] = (xWeight[1] == 0) ? xCeil[0] : xCeil[0] + 1;

                // Overlap of Top Left, Top Right, Bottom Left, Bottom Right
                // respectively.
                // Weight as if grid cells are 1x1.
                int ac = 0; // alpha
                int tot = 0;
                int alpha = 0;
                int r = 0;
                int b = 0;
                int g = 0;
                for (int py = 0; py < 2; py++) {
                    for (int px = 0; px < 2; px++) {
                        // Zero-weight neighbours are skipped and never read.
                        if ((yWeight[py] != 0) && (xWeight[px] != 0)) {
                            int w = (xWeight[px] * yWeight[py]); /*
																 * gives weight
																 * out of 256
																 * [don't forget
																 * (255,255,255,
																 * 255)]
																 */
                            tot += w;// Could be simplified, it's basically 1 -
                            // unused space.

                            // Get ARGB
                            int c = rgbSrc[xCeil[px] + (yCeil[py] * img.getWidth())];

                            // Fully transparent pixels add nothing, so their RGB does not tint the
                            // average.
                            int tsparency = c >>> 24;
                            if (tsparency != 0) {
                                // Scale by alpha
                                // Get separate colour args
                                int _a = w * tsparency;
                                ac += _a;// Add only alpha to average.
                                int _r = c >>> 16 & 0xFF;
                                int _g = c >>> 8 & 0xFF;
                                int _b = c & 0xFF;
                                // Colour is weighted by w * alpha. At worst that is 256 * 255 *
                                // 255 = 16,646,400 per neighbour, or 66,585,600 for four, which
                                // fits in an int.
                                r += _a * _r;
                                g += _a * _g;
                                b += _a * _b;
                            }
                        }
                    }
                }
                if (ac > 0) {
                    // alpha is the mean of the four alphas weighted by position (tot is 256,
                    // transparent ones counting as 0); r, g and b are divided by ac to give an
                    // alpha-weighted mean colour.
                    alpha = ac / tot;
                    r /= ac;
                    g /= ac;
                    b /= ac;

                } else {
                    // If all four neighbours are transparent, the output pixel is 0, transparent
                    // black.
                    ac = 0;
                    r = 0;
                    g = 0;
                    b = 0;
                }

                rgbDest[xPxl + (yPxl * newWidth)] = alpha << 24 | r << 16 | g << 8 | b;
            }
        }
        // The true flag keeps the computed alpha channel.
        return Image.createRGBImage(rgbDest, newWidth, newHeight, true);
    }
}
