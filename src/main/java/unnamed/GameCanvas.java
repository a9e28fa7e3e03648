/*
 * Runs the play screen of a vehicle game on a MIDP canvas. A background thread steps the physics
 * scene and a particle pool and requests repaints. paint both draws and advances the per-frame
 * rules: fuel drain, boost, pedal forces and the fuel-out countdown. Key and pointer handlers only
 * set the flags and states (leftHeld, rightHeld, boosting, gameState, screenState, menuIndex) that
 * the next paint or run pass reads. screenState picks the view (1 play, 2 the MenuScreen title, 3
 * game over, 4 theme choice), and gameState tracks welcome pages, running, paused and message
 * states within play; many of these fields are public static and shared with other classes.
 * setScene must supply a scene before play states are painted or run can loop.
 */
package unnamed;

import Midlet.ApplicationMidlet;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Paints the left pedal has been held since the right pedal was last held; the backward push
	 * acts only while it is below 15.
	 */
	private int pressTicks = 0;
	public static int screenHeight;
	public static int screenWidth;
	private static final int MODE_UP = 1;
	private static final int MODE_DOWN = 2;
	private static final int MODE_LANDSCAPE = 3;
	/**
	 * Chooses the marker layout paint draws; it is assigned only here, so drawHorizontalMarkers is
	 * the one taken.
	 */
	private int viewMode = MODE_LANDSCAPE;
	/**
	 * View selector read by paint and every input handler: 1 play, 2 title screen, 3 game-over
	 * screen, 4 theme choice.
	 */
	public static int screenState = 1;
	/**
	 * Last in-game menu position; menuSpan + 1 is the bottom marker and 0 the top marker.
	 */
	private int menuSpan = 1;
	/**
	 * Current menu position, wrapped between menuMin and menuMax by the move methods; 1 means the
	 * game itself has focus.
	 */
	private int menuIndex = 1;
	/**
	 * Counts paints while the fuel bar is empty; game over comes at 20 and leaving the play screen
	 * at 35.
	 */
	private int endTimer = 0;
	/**
	 * Play sub-state: 0 to 2 are the welcome pages, the higher values are the state* constants
	 * below.
	 */
	public static int gameState = 0;
	/**
	 * Wrap bounds for menuIndex, set in resetGame from menuEnabled.
	 */
	private int menuMin;
	private int menuMax;

	/**
	 * Whether the top (index 0) and bottom (index 1) markers are shown and selectable.
	 */
	private static boolean[] menuEnabled = { true, true };

	private static Image pauseImage;
	private ApplicationMidlet midlet;
	/**
	 * True when the canvas size differs from the one captured in the constructor; the input
	 * handlers then ignore input.
	 */
	private boolean sizeMismatch = false;
	public static MenuScreen titleScreen;

	public GameWorld scene;
	/**
	 * Net count of right-key minus left-key presses.
	 */
	private static int fireCount = 0;
	private static boolean leftHeld;
	public static boolean rightHeld;
	private Image cloudImage;
	private int leftFrame = 0;
	private int rightFrame = 2;

	private int cylinderFrame = 0;
	/**
	 * Boost meter, drawn as the sweep in degrees of the green arc; boosting raises it toward 300,
	 * holding right toward 200, and with neither it drains by one a paint.
	 */
	private int fuel = 0;
	private static Image woodImage;
	public static Sprite grassSprite;
	public static Sprite woodSprite;
	/**
	 * Frame order for both wheel sprites, played from the last cell back to the first.
	 */
	private int[] wheelFrames = { 3, 2, 1, 0 };
	private int menuOffset = 0;
	private Image finalSpriteImage;
	private Image grassImage;
	private int boostTicks = 0;
	/**
	 * Current length in pixels of the fuel bar; paint shortens it over time and play ends when it
	 * reaches 0.
	 */
	public static int progressWidth;
	/**
	 * Paint counter that removes one pixel from progressWidth each time it reaches 6.
	 */
	private static int progressTicks;
	private static int progressMax;
	private static int progressStep;
	private Image breakImage;
	private static Sprite breakSprite;
	private static Sprite cylinderSprite;
	public static Sprite tankSprite;
	public static Sprite wheelSprite;
	public static Sprite wheel2Sprite;
	private int viewHeight;
	private int viewWidth;
	public static int shakeX = 0;
	private static int shakeY = 0;
	private static boolean boosting = false;
	private Image cylinderImage;
	private Gauge textRenderer;
	public static Image barImage;
	public static Image barActiveImage;
	/**
	 * gameState values compared by paint and the handlers; values up to stateRunning keep the
	 * scene drawn, and each other value shows its own message.
	 */
	public static int stateRunning = 3;
	private static int statePaused = 6;
	public static int stateGameOver = 8;
	public static int stateFuelFull = 9;
	public static int stateRolledOut = 10;
	private static int stateFuelEmpty = 7;
	private static int stateLevelCleared = 4;
	private static int stateNextLevel = 5;
	public static int stateWon = 11;
	private Image meterImage;
	private Image tankImage;
	private Image welcomeFrame1;
	private Image welcomeFrame2;
	private Image welcomeFrame3;
	private Image welcomeKeyPadImage;
	private Image pointImage;
	private Image collideImage;
	public static Sprite pointSprite;
	public static Sprite collideSprite;
	public static Sprite pointAltSprite;
	public static Sprite collideAltSprite;
	private Image wheelImage;
	private Thread gameThread;
	private int frameDelay;
	public static Sprite fireSprite;
	public static Sprite fireAltSprite;
	private int[] fireFrames;
	private Image fireImage;
	private Image fireAltImage;

	public static int themeMode = 0;
	private Image cloudAltImage;
	private Image pointAltImage;
	private Image collideAltImage;
	private Image mode1Image;
	private Image mode2Image;
	private Image wheel2Image;
	/**
	 * 1 while the one-time checkRateMe call on the game-over screen is still due; touches in play,
	 * and resetGame when isAdOn is not "true", set it back to 1.
	 */
	private int rateMePending;

	private Sprite pauseSprite;

	private static Random random = new Random();
	/**
	 * Static pool shared by all instances; a slot whose life is -1 is free and is skipped when
	 * drawing and moving.
	 */
	private static Particle[] particles = new Particle[30];
	private int spawnTicks;

	/**
	 * Compares against the size captured at construction, not the previous size, so returning to
	 * the original size clears the flag.
	 */
	protected final void sizeChanged(int w, int h) {
		if (w == screenWidth && h == screenHeight) {
			this.sizeMismatch = false;
		} else {
			this.sizeMismatch = true;
		}
	}

	public GameCanvas(ApplicationMidlet mid) {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		frameDelay = 50;
		fireFrames = new int[] { 0, 1, 2, 3, 4, 5 };
		setFullScreenMode(true);
		this.midlet = mid;

		// The screen size must be read before loadImages, which scales every image from it.
		screenHeight = getHeight();
		screenWidth = getWidth();
		this.viewHeight = screenHeight;
		this.viewWidth = screenWidth;
		rateMePending = 1;
		titleScreen = new MenuScreen(this.midlet);

		this.textRenderer = new Gauge();

		// Margin is 35 on screens up to 240 pixels tall and 50 above; menuOffset copies it and the
		// pedal, marker and text layouts are offset by it.
		if (screenHeight <= 240) {
			UiConfig.margin = 35;
		} else {
			UiConfig.margin = 50;
		}
		this.loadImages();

		// The bar starts at two thirds of the width, e.g. 160 pixels on a 240-wide screen; at one
		// pixel per six paints and one paint per 50 ms pass that lasts about 48 seconds.
		progressWidth = 2 * this.viewWidth / 3;
		progressMax = 2 * this.viewWidth / 3;
		progressStep = progressWidth;
		this.menuOffset = UiConfig.margin;

		// The pool is static, so slots left by an earlier canvas are reused; every slot is marked
		// free here.
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] == null) {
				particles[i] = new Particle();
			}
			particles[i].life = -1;
		}

	}

	/**
	 * Prepares a new round: shows the theme choice (screenState 4), refills the fuel bar and
	 * clears pedal, boost and shake state.
	 */
	public final void resetGame() {
		screenState = 4;
		// When isAdOn is anything but "true", both markers are hidden, so the bounds below
		// collapse to menuMin = menuMax = 1.
		if (!ApplicationMidlet.isAdOn.equals("true")) {
			menuEnabled[0] = false;
			menuEnabled[1] = false;
			rateMePending = 1;
		}
		// Frame 1 is the pause sprite's running look; paint sets frame 0 while paused.
		pauseSprite.setFrame(1);
		pauseSprite.setPosition(0, 0);
		// selectable range of the top/bottom menu markers
		if (menuEnabled[0]) {
			menuMin = 0;
		} else {
			menuMin = 1;
		}
		if (menuEnabled[1]) {
			menuMax = menuSpan + 1;
		} else {
			menuMax = menuSpan;
		}
		progressWidth = 2 * viewWidth / 3;
		progressMax = 2 * viewWidth / 3;
		progressStep = progressWidth;
		pressTicks = 0;
		leftHeld = false;
		rightHeld = false;
		shakeX = 0;
		shakeY = 0;
		boosting = false;
		leftFrame = 0;
		rightFrame = 2;
		cylinderFrame = 0;
		fireCount = 0;
		pressTicks = 0;
	}

	public final void setScene(GameWorld scene) {
		this.scene = scene;
	}

	/**
	 * A new game thread is started on every showNotify and the one before it ends; when the
	 * game-over screen (state 3) was showing, the game state is forced to game over, otherwise a
	 * pause is resumed.
	 */
	protected final void showNotify() {

		this.gameThread = new Thread(this);
		this.gameThread.start();
		if (screenState == 3) {
			gameState = stateGameOver;

		} else if (gameState == statePaused) {
			gameState = stateRunning;
		}

		// Focus returns to the game, away from either marker.
		menuIndex = 1;
	}

	protected final void hideNotify() {
		super.hideNotify();
		// The run thread keeps looping while hidden; only gameState changes.
		gameState = statePaused;
	}

	/**
	 * Drawing and rule updates share this method, so game speed follows how often paint runs, and
	 * each key press adds a paint through serviceRepaints.
	 */
	protected final void paint(Graphics g) {

		// In play, theme 2 draws cloudAltImage and theme 0 draws no background; theme 1 and every
		// other screen draw cloudImage, all offset by the boost shake.
		if (screenState == 1 && themeMode != 1) {
			if (themeMode == 2) {
				g.drawImage(cloudAltImage, shakeX, shakeY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.drawImage(cloudImage, shakeX, shakeY, Graphics.TOP | Graphics.LEFT);
		}
		// select mode menu
		if (screenState == 4) {
			// The left image stands for theme 1 and the right for theme 2, matching keys -3 and -4
			// and the left and right halves of the screen for touch.
			g.drawImage(mode1Image, screenWidth / 8, screenHeight / 4, Graphics.TOP | Graphics.LEFT);
			g.drawImage(mode2Image, screenWidth / 8 + mode2Image.getWidth(),
					screenHeight - 50 + menuOffset - 2 * mode1Image.getHeight(), Graphics.TOP | Graphics.LEFT);
			if (!UiConfig.pointerEnabled) {

				g.setColor(0, 0, 0);
				g.drawString("Press Left", screenWidth / 8, screenHeight / 4 + mode1Image.getHeight(),
						Graphics.TOP | Graphics.LEFT);
				g.drawString("Press Right", screenWidth / 8 + mode2Image.getWidth(),
						screenHeight - 50 + menuOffset - mode1Image.getHeight(), Graphics.TOP | Graphics.LEFT);

			}
		}

		// Runs on every paint while the bar is empty, so the pedals stay released and endTimer
		// keeps counting until progressWidth is positive again, as resetGame makes it.
		if (progressWidth <= 0) {
			endTimer++;
			gameState = stateFuelEmpty;
			leftHeld = false;
			rightHeld = false;
			boosting = false;
		}
		// fuel finished: show the message, then game over, then the end screen
		if (endTimer == 20) {
			endTimer++;
			gameState = stateGameOver;
		}
		// After 35 paints with an empty bar, the title screen is shown if its image exists, else
		// the game-over screen.
		if (endTimer == 35) {
			endTimer = 0;
			if (titleScreen.titleImage != null) {
				screenState = 2;
			} else {
				System.out.println("hi full screen/////////////////???????????????????????????????????");
				screenState = 3;
			}
		}

		if (screenState == 1) {

			if (gameState == 2) {
				pauseSprite.paint(g);
				pauseSprite.setVisible(true);
			}

			// The scene is drawn for the welcome pages, running, and the fuel-full, rolled-out and
			// fuel-empty messages; the paused, level, game-over and won messages show without it.
			if (gameState <= stateRunning || gameState == stateFuelFull || gameState == stateRolledOut
					|| gameState == stateFuelEmpty) {

				scene.paint(g);

				for (int i = 0; i < particles.length; i++) {
					if (particles[i].life != -1) {
						Particle p = particles[i];
						g.setColor(p.color);
						g.fillArc(p.x, p.y, p.width, p.height, 0, 360);
					}
				}

				// The bar only drains once past the first two welcome pages.
				if (gameState > 1) {
					progressTicks++;
					if (progressTicks == 6) {
						progressWidth--;
						progressTicks = 0;
					}
				}

				// A boost lasts 30 paints; each adds the large forward push, shakes the background
				// through x 0 to 3 and y 0, -2, -4, -6, and raises fuel by 10 while it is below
				// 300.
				if (boosting) {

					cylinderFrame = 1;
					// Forces are accelerations in the engine's 12-bit fixed point: 1048576 is 256.0,
					// 524288 is 128.0 and -65536 is -16.0 pixels per second squared.
					applyEffect(new Vec2(1048576, 0));
					if (shakeX == 3)
						shakeX = 0;
					else
						shakeX++;
					if (shakeY == -6)
						shakeY = 0;
					else
						shakeY -= 2;

					boostTicks++;

					if (boostTicks == 30) {
						boostTicks = 0;
						boosting = false;
					}
					if (fuel < 300) {
						fuel += 10;
					}

				} else if (!boosting && !rightHeld) {
					shakeX = 0;
					shakeY = 0;
					cylinderFrame = 0;
					if (fuel > 0) {
						applyEffect(new Vec2(-65536, 0));
						fuel--;
					}

				}

				// The backward push acts on the first 14 paints of a hold (pressTicks 1 to 14);
				// pressTicks restarts only while the right pedal is held.
				if (leftHeld) {
					leftFrame = 1;
					pressTicks++;
					if (pressTicks < 15) {
						applyEffect(new Vec2(-524288, 0));
					}

				} else {
					leftFrame = 0;
				}

				// The right pedal fills fuel toward 200 and speeds the bar drain: with the step
				// above, progressTicks ends each paint at 3, 5 and 1 in turn and reaches 6 once
				// every three paints instead of every six.
				if (rightHeld) {
					rightFrame = 3;
					if (fuel < 200) {
						fuel++;
					}
					if (progressTicks == 5)
						progressTicks = 0;
					progressTicks++;
					pressTicks = 0;

					applyEffect(new Vec2(524288, 0));
				} else {
					rightFrame = 2;
				}

				// --------------------gauge------------------------

				if (UiConfig.pointerEnabled) {

					// Touch devices get on-screen pedals from one four-frame sheet drawn twice:
					// frames 0 and 1 are the left pedal up and down, 2 and 3 the right.
					breakSprite.setFrame(leftFrame);
					breakSprite.setPosition(0, viewHeight - 100 + menuOffset - breakSprite.getHeight());
					breakSprite.paint(g);

					breakSprite.setFrame(rightFrame);
					breakSprite.setPosition(viewWidth - breakSprite.getWidth(),
							viewHeight - 100 + menuOffset - breakSprite.getHeight());
					breakSprite.paint(g);

					// The boost cylinder sits left of the two pedal widths; pointerPressed tests
					// the same x range to start a boost.
					cylinderSprite.setFrame(cylinderFrame);
					cylinderSprite.setPosition(screenWidth - 2 * breakSprite.getWidth() - cylinderSprite.getWidth(),
							screenHeight - 100 + menuOffset - cylinderImage.getHeight());
					cylinderSprite.paint(g);
				}

				int xOffset = tankSprite.getWidth();

				if (UiConfig.pointerEnabled) {
					// ------------gauge meter render ------------
					g.drawImage(meterImage, 3 * breakSprite.getWidth(),
							screenHeight - 100 + menuOffset - breakSprite.getHeight() / 2,
							Graphics.HCENTER | Graphics.VCENTER);
					g.setColor(0, 255, 0);
					// fuel is the arc's sweep in degrees, clockwise from the bottom at -90
					// degrees, so 90 fills a quarter of the dial and 300 most of it.
					g.fillArc(5 * breakSprite.getWidth() / 2 - 2,
							screenHeight - 100 + menuOffset - breakSprite.getHeight() / 2 - 2
									- meterImage.getHeight() / 4,
							30, 30, -90, -fuel);
				}

				int tempHeight;
				// When the height has not changed since construction, both branches cancel the
				// margin and tempHeight equals the tank width; e.g. a 240-wide screen gives a
				// 30-pixel tank drawn at y 45.
				if (this.getHeight() > 240) {
					tempHeight = xOffset + 50 - UiConfig.margin;
				} else {
					tempHeight = xOffset + 35 - UiConfig.margin;
				}

				tankSprite.setFrame(0);
				tankSprite.setPosition(0, tempHeight * 3 / 2);
				tankSprite.paint(g);

				// progressWidth fuel rectangle
				if (themeMode == 1) {
					g.setColor(96, 26, 15);
				} else if (themeMode == 2) {
					g.setColor(50, 125, 218);
				}

				g.fillRect(xOffset, tempHeight * 3 / 2 + tankSprite.getHeight() / 4, progressWidth,
						(int) (0.04 * screenHeight));
				// progressMax fuel rectangle

				g.drawRect(xOffset, tempHeight * 3 / 2 + tankSprite.getHeight() / 4, progressMax,
						(int) (0.04 * screenHeight));

				// Divider lines at each multiple of progressStep inside the outline.
				for (int i = 1; i < (progressMax / progressStep); i++) {
					g.drawRect(xOffset + progressStep * i, tempHeight * 3 / 2 + tankSprite.getHeight() / 4, 0,
							(int) (0.04 * screenHeight));
				}
			}

			// Touch play steps through three welcome pages, gameState 0, 1 and 2, advanced by taps
			// or the select key; keypad play has one page at gameState 0.
			if (UiConfig.pointerEnabled) {
				if (gameState == 0) {
					g.drawImage(welcomeFrame3, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				} else if (gameState == 1) {

					g.drawImage(welcomeFrame2, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				} else if (gameState == 2) {
					g.drawImage(welcomeFrame1, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
			} else {

				if (!UiConfig.pointerEnabled && gameState == 0) {
					g.drawImage(welcomeKeyPadImage, screenWidth / 2, screenHeight / 2,
							Graphics.HCENTER | Graphics.VCENTER);

				}

			}

			// The welcome states 0 to 2 match no branch here and show no message.
			if (gameState != stateRunning) {
				if (gameState == statePaused) {
					pauseSprite.setFrame(0);
					textRenderer.drawText(g, "GAME PAUSED", screenWidth / 2, screenHeight / 2, 5, 1, 0,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (gameState == stateLevelCleared) {
					textRenderer.drawText(g, "LEVEL CLEARED", screenWidth / 2, screenHeight / 2, 5, 1, 0,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (gameState == stateNextLevel) {
					textRenderer.drawText(g, "NEXT LEVEL", screenWidth / 2, screenHeight / 2, 5, 1, 0,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (gameState == stateGameOver) {
					textRenderer.drawText(g, "GAME OVER", screenWidth / 2, screenHeight / 2, 5, 1, 0,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (gameState == stateFuelEmpty) {
					textRenderer.drawText(g, "FUEL FINISH", screenWidth / 2, screenHeight / 2, 5, 1, 0,
							Graphics.HCENTER | Graphics.VCENTER);

				} else if (gameState == stateFuelFull) {
					textRenderer.drawText(g, "FUEL FULL", screenWidth / 2, screenHeight / 2, 5, 1, 0,
							Graphics.HCENTER | Graphics.VCENTER);

				} else if (gameState == stateRolledOut) {
					textRenderer.drawText(g, "OPS...CAR ROLLED OUT", screenWidth / 2, screenHeight / 2, 5, 1, 0,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (gameState == stateWon) {
					textRenderer.drawText(g, "WOW..YOU WON", screenWidth / 2, screenHeight / 2, 5, 1, 0,
							Graphics.HCENTER | Graphics.VCENTER);
				}
			}

		} else if (screenState == 2) {
			titleScreen.paint(g);
		}

		else if (screenState == 3) {
			// Focus moves to the top marker index on the game-over screen.
			menuIndex = 0;
			// checkRateMe runs once per visit to this screen, until something sets rateMePending
			// back to 1.
			if (rateMePending == 1) {
				System.out.println("java ME");
				midlet.checkRateMe();
				rateMePending = 0;
			}
			textRenderer.drawText(g, "GAME OVER", screenWidth / 2, screenHeight / 2, 5, 1, 0,
					Graphics.HCENTER | Graphics.VCENTER);

			textRenderer.drawText(g, "PRESS BACK", screenWidth / 2,
					screenHeight - 100 + UiConfig.margin - textRenderer.lineHeight * 3, 5, 1, 0,
					Graphics.HCENTER | Graphics.VCENTER);
			textRenderer.drawText(g, "TO PLAY AGAIN", screenWidth / 2,
					screenHeight - 100 + UiConfig.margin - textRenderer.lineHeight, 5, 1, 0,
					Graphics.HCENTER | Graphics.VCENTER);

			g.setColor(0, 0, 0);
		}

		// draw options menu
		if (screenState != 2) {

			if (viewMode == MODE_UP) {
				drawVerticalMarkers(g);

			} else if (viewMode == MODE_DOWN) {
				drawVerticalMarkersFlipped(g);
			} else if (viewMode == MODE_LANDSCAPE) {
				drawHorizontalMarkers(g);

			}
		}
		// GameCanvas2.backImage must be loaded before the first paint; it marks the top-right area
		// that pointerPressed maps to the menu screen.
		g.drawImage(GameCanvas2.backImage, screenWidth - GameCanvas2.backImage.getWidth(),
				GameCanvas2.backImage.getHeight(), Graphics.TOP | Graphics.LEFT);

		// Drawn last so the pause sprite sits above the play screen.
		if (screenState == 1) {
			pauseSprite.paint(g);
			pauseSprite.setVisible(true);
		}
	}

	/**
	 * Landscape markers: a sprite centred in the top margin band and one in the bottom band, with
	 * a 2-pixel yellow bar beside the one menuIndex points at. Exceptions from the MenuCanvas
	 * image or sprite are swallowed so the rest of the frame still draws.
	 */
	private void drawHorizontalMarkers(Graphics g) {

		try {
			if (menuIndex == 0 && menuEnabled[0]) {
				g.setColor(0xFFFF00);
				g.fillRect((screenWidth - MenuCanvas.adImage.getWidth()) / 2, UiConfig.margin,
						MenuCanvas.adImage.getWidth(), 2);
			} else if (menuIndex == menuSpan + 1 && menuEnabled[1]) {
				g.setColor(0xFFFF00);
				g.fillRect((screenWidth - MenuCanvas.adImage.getWidth()) / 2,
						screenHeight - (UiConfig.margin + 2), MenuCanvas.adImage.getWidth(), 2);
			}
			if (menuEnabled[0]) {
				MenuCanvas.adSprite.setFrame(0);
				MenuCanvas.adSprite.setPosition((screenWidth - MenuCanvas.adSprite.getWidth()) / 2,
						UiConfig.margin - MenuCanvas.adSprite.getHeight());
				MenuCanvas.adSprite.paint(g);
			}
			if (menuEnabled[1]) {
				MenuCanvas.adSprite.setFrame(0);
				MenuCanvas.adSprite.setPosition((screenWidth - MenuCanvas.adSprite.getWidth()) / 2,
						screenHeight - (UiConfig.margin));
				MenuCanvas.adSprite.paint(g);

			}

		} catch (Exception e) {
		}
	}

	/**
	 * Portrait layout: the sprite is rotated 90 degrees and placed at the right and left edges,
	 * with a 2-pixel vertical bar beside the selected one.
	 */
	private void drawVerticalMarkers(Graphics g) {
		try {
			if (menuIndex == 0 && menuEnabled[0]) {
				g.setColor(0xFFFF00);
				g.fillRect(screenWidth - (UiConfig.margin + 2),
						(screenHeight - MenuCanvas.adImage.getWidth()) / 2, 2,
						MenuCanvas.adImage.getWidth());
			}
			if (menuIndex == menuSpan + 1 && menuEnabled[1]) {
				g.setColor(0xFFFF00);
				g.fillRect(UiConfig.margin, (screenHeight - MenuCanvas.adImage.getWidth()) / 2, 2,
						MenuCanvas.adImage.getWidth());
			}
			if (menuEnabled[0]) {
				MenuCanvas.adSprite.setFrame(0);
				// The transform stays set on the shared MenuCanvas.adSprite, so later users of
				// that sprite draw it rotated.
				MenuCanvas.adSprite.setTransform(Sprite.TRANS_ROT90);
				MenuCanvas.adSprite.setPosition(screenWidth - UiConfig.margin,
						(screenHeight - MenuCanvas.adSprite.getHeight()) / 2);
				MenuCanvas.adSprite.paint(g);

			}

			if (menuEnabled[0]) {
				MenuCanvas.adSprite.setFrame(0);
				MenuCanvas.adSprite.setTransform(Sprite.TRANS_ROT90);
				MenuCanvas.adSprite.setPosition(UiConfig.margin - MenuCanvas.adSprite.getWidth(),
						(screenHeight - MenuCanvas.adSprite.getHeight()) / 2);
				MenuCanvas.adSprite.paint(g);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same layout for the opposite rotation, 270 degrees, with index 0 at the left edge and the
	 * bottom index at the right.
	 */
	private void drawVerticalMarkersFlipped(Graphics g) {
		try {

			if (menuIndex == menuSpan + 1 && menuEnabled[1]) {
				g.setColor(0xFFFF00);
				g.fillRect(screenWidth - (UiConfig.margin + 2),
						(screenHeight - MenuCanvas.adImage.getWidth()) / 2, 2,
						MenuCanvas.adImage.getWidth());
			}
			if (menuIndex == 0 && menuEnabled[0]) {
				g.setColor(0xFFFF00);
				g.fillRect(UiConfig.margin, (screenHeight - MenuCanvas.adImage.getWidth()) / 2, 2,
						MenuCanvas.adImage.getWidth());
			}
			if (menuEnabled[0]) {
				MenuCanvas.adSprite.setFrame(0);
				MenuCanvas.adSprite.setTransform(Sprite.TRANS_ROT270);
				MenuCanvas.adSprite.setPosition(UiConfig.margin - MenuCanvas.adSprite.getWidth(),
						(screenHeight - MenuCanvas.adSprite.getHeight()) / 2);
				MenuCanvas.adSprite.paint(g);
			}

			if (menuEnabled[1]) {
				MenuCanvas.adSprite.setFrame(0);
				MenuCanvas.adSprite.setTransform(Sprite.TRANS_ROT270);
				MenuCanvas.adSprite.setPosition(screenWidth - UiConfig.margin,
						(screenHeight - MenuCanvas.adSprite.getHeight()) / 2);
				MenuCanvas.adSprite.paint(g);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Key codes: -1 and -2 move menu focus, -5 activates it and -7 returns to the menu screen; -3
	 * and -4 pick a theme on the theme screen and press the left or right pedal elsewhere. The
	 * repaint is forced even when input is ignored.
	 */
	protected final void keyPressed(int c) {

		if (!this.sizeMismatch) {
			if (screenState == 2) {
				titleScreen.handleKey(c);
			} else if (screenState == 4) {

				switch (c) {
					case -7:
						midlet.StartMenuScreen();

						break;
					case -5:
						activateSelection();

						break;
					case -4:
						chooseBlueTheme();

						break;
					case -3:
						chooseRedTheme();

						break;
					case -2:
						moveSelectionDown();
						break;
					case -1:
						moveSelectionUp();
						break;
					default:
						break;
				}
			} else {
				switch (c) {
					case -7:
						midlet.StartMenuScreen();

						break;
					case -5:
						activateSelection();

						break;
					case -4:
						fireCount++;
						rightHeld = true;
						break;
					case -3:
						fireCount--;
						leftHeld = true;

						break;
					case -2:
						moveSelectionDown();
						break;
					case -1:
						moveSelectionUp();
						break;
					default:
						break;
				}
			}
		}

		repaint();
		serviceRepaints();

	}

	/**
	 * Only the pedal keys need release handling; on the title screen releases are ignored.
	 */
	protected final void keyReleased(int c) {
		if (this.sizeMismatch) {
			return;
		}
		if (screenState == 2) {
			return;
		}

		switch (c) {
			case -4:
				rightHeld = false;
				break;
			case -3:
				leftHeld = false;
				break;
		}

	}

	/**
	 * Wraps from below menuMin to menuMax; focus on either marker pauses play and focus on the
	 * game resumes it. E.g. with both markers on (range 0 to 2), up from 0 goes to 2 and pauses.
	 */
	private void moveSelectionUp() {
		menuIndex--;

		if (menuIndex < menuMin) {
			menuIndex = menuMax;
		}
		if (menuIndex == menuSpan + 1) {
			gameState = statePaused;
		} else if (menuIndex == 0) {
			gameState = statePaused;
		} else {
			gameState = stateRunning;
		}

	}

	/**
	 * Mirror of moveSelectionUp: with both markers on, down from 2 wraps to 0 and pauses.
	 */
	private void moveSelectionDown() {
		menuIndex++;

		if (menuIndex > menuMax) {
			menuIndex = menuMin;
		}
		if (menuIndex == menuSpan + 1) {
			gameState = statePaused;
		} else if (menuIndex == 0) {
			gameState = statePaused;
		} else {
			gameState = stateRunning;
		}
	}

	/**
	 * Both theme choices also leave the theme screen and start play on screenState 1.
	 */
	private static void chooseRedTheme() {
		themeMode = 1;
		screenState = 1;
	}

	private static void chooseBlueTheme() {
		themeMode = 2;
		screenState = 1;

	}

	/**
	 * Select on a marker opens the URL and pauses; on the theme screen it does nothing; otherwise
	 * touch devices move one welcome page per press until running, and keypad devices go straight
	 * to running.
	 */
	private void activateSelection() {

		if (menuIndex == 0 && menuEnabled[0]) {
			gameState = statePaused;
			midlet.MC.openUrl();
		} else if (menuIndex == menuSpan + 1 && menuEnabled[1]) {
			midlet.MC.openUrl();
			gameState = statePaused;
		} else if (screenState == 4) {

		} else {
			if (UiConfig.pointerEnabled) {
				if (gameState < stateRunning) {

					gameState++;
					return;
				}
				gameState = stateRunning;
			} else {
				gameState = stateRunning;
			}

		}
	}

	/**
	 * Gives every body of the scene the same push, an acceleration over one step of the model, as
	 * gravity is applied; bodies that are not dynamic stay still.
	 */
	private void applyEffect(Vec2 force) {
		// Only the first getNodeCount() entries of getNodes() are visited, each with the scene's
		// precision.
		int count = scene.getNodeCount();
		Body[] bodies = scene.getNodes();
		for (int i = 0; i < count; i++) {
			bodies[i].applyGravity(force, scene.getPrecision());
		}
	}

	/**
	 * Fixed regions are tested in order, so earlier ones win: the top strip (y 1 to 49) from x 31
	 * opens the URL, the bottom margin band opens it too, and the top-right back area returns to
	 * the menu screen. Only other touches reach the per-screen handling.
	 */
	protected final void pointerPressed(int x, int y) {
		if (this.sizeMismatch) {
			return;
		}

		if (x > 30 && x < screenWidth - 2 * GameCanvas2.backImage.getWidth() - 1 && y > 0 && y < 50) {

			System.out.println("open URL");
			gameState = statePaused;
			midlet.MC.openUrl();

		} else if (x > 0 && x < screenWidth && y > screenHeight - (UiConfig.margin)) {

			System.out.println("open Bottom");
			gameState = statePaused;
			midlet.MC.openUrl();

		} else if (x > screenWidth - GameCanvas2.backImage.getWidth() + 1 && y > 0 && y < 50) {
			System.out.println("Back key");
			midlet.StartMenuScreen();
		}

		else {
			// --------------------------for menuoption screen----------------------------

			if (screenState == 1) {
				// Any touch in play re-arms the one-time checkRateMe call.
				rateMePending = 1;
				if (gameState == stateRunning) {
					// Only top-strip touches left of x 31 get here, since the first branch above
					// takes the rest of the strip; they pause play.
					if (x > 0 && x < screenWidth - 2 * GameCanvas2.backImage.getWidth() - 1 && y > 0 && y < 50) {
						gameState = statePaused;

						System.out.println("hi game pause..............................");
					}
					// Pedal hit boxes span two sprite heights above y = viewHeight - 50 +
					// menuOffset, taller than the drawn pedals; they go through keyPressed so keys
					// and touch share one path.
					if (x > 0 && x < breakSprite.getWidth() && y > viewHeight - 2 * breakSprite.getHeight() - 50
							+ menuOffset && y < viewHeight - 50 + menuOffset) {
						keyPressed(-3);
					}
					if (x > viewWidth - breakSprite.getWidth() && x < viewWidth
							&& y > viewHeight - 2 * breakSprite.getHeight() - 50 + menuOffset
							&& y < viewHeight - 50 + menuOffset) {
						keyPressed(-4);
					}
					// Touching the cylinder lets go of both pedals and starts a 30-paint boost;
					// the return skips the remaining touch handling.
					if (x > screenWidth - 2 * breakSprite.getWidth() - cylinderSprite.getWidth()
							&& x < screenWidth - 2 * breakSprite.getWidth()
							&& y > screenHeight - 2 * cylinderSprite.getHeight() - 50 + menuOffset
							&& y < screenHeight - 50 + menuOffset) {

						keyReleased(-3);
						keyReleased(-4);
						boosting = true;

						return;
					}
					return;
				} else {

					// Here gameState is 0 to 2, so a tap in the play area moves on one welcome
					// page.
					if (gameState <= stateRunning) {
						if (x > 0 && x < screenWidth - GameCanvas2.backImage.getWidth() && y > 50 - UiConfig.margin
								&& y < screenHeight - 50 + menuOffset) {

							gameState++;
						}
					} else {

						// For any message state, a tap nearly anywhere resumes running.
						if (x > 0 && x < screenWidth && y > 50 - UiConfig.margin
								&& y < screenHeight - 50 + UiConfig.margin) {
							pauseSprite.setFrame(1);
							gameState = stateRunning;
						}

					}

				}
			} else if (screenState == 4) {

				// The left half picks theme 1 and the right half theme 2; the few pixels at the
				// centre pick neither.
				if (x > 0 && x < screenWidth / 2 - 1 && y > 50 - menuOffset && y < screenHeight - 100 + menuOffset) {
					chooseRedTheme();
				}
				if (x > screenWidth / 2 + 1 && x < screenWidth && y > 50 - menuOffset
						&& y < screenHeight - 100 + menuOffset) {
					chooseBlueTheme();
				}

				return;

			} else if (screenState == 2) {
				titleScreen.handlePointer(x, y);
			}

		}
	}

	/**
	 * Unless input is ignored or the title screen is showing, lifting the finger releases both
	 * pedals, so a touched pedal lasts as long as the touch; lifting over the bottom band also
	 * pauses.
	 */
	protected final void pointerReleased(int x, int y) {
		if (this.sizeMismatch) {
			return;
		}
		if (x > 0 && x < screenWidth - 2 * GameCanvas2.backImage.getWidth() - 1 && y > 0 && y < 50) {

		} else if (x > 0 && x < screenWidth && y > screenHeight - (UiConfig.margin)) {

			gameState = statePaused;

		}

		keyReleased(-3);
		keyReleased(-4);

	}

	/**
	 * Game loop; runs until scene becomes null or a newer game thread takes over. Each pass
	 * updates physics, spawns and moves particles, requests a repaint, then sleeps so a frame takes
	 * about frameDelay (50 ms) when the work is shorter; a slow frame sleeps 0 rather than a
	 * negative time.
	 */
	public final void run() {

		while (scene != null && this.gameThread == Thread.currentThread()) {
			long startTime = System.currentTimeMillis();

			if (scene != null) {

				scene.update();
				// Every fifth pass tries to fill every free slot, so the pool refills in bursts.
				spawnTicks++;
				if (spawnTicks >= 5) {
					for (int i = 0; i < particles.length; i++) {

						int idx = findFreeParticle();
						if (idx == -1) {
							continue;
						}
						// The test holds for 49 of the 100 remainders and picks the top edge, with
						// x rounded down to a multiple of 10, e.g. 1234 % 240 = 34 gives 30 on a
						// 240-wide screen; otherwise the particle starts on the right edge at a
						// random y.
						if (Math.abs(nextRandom()) % 100 > 50) {
							particles[idx].spawn(Math.abs(nextRandom()) % screenWidth / 10 * 10, 0);
						} else {
							particles[idx].spawn(screenWidth - 1, Math.abs(nextRandom()) % screenHeight / 10 * 10);
						}
					}
					spawnTicks = 0;

				}

				// move live particles diagonally, retire those that left the screen
				for (int i = 0; i < particles.length; i++) {
					if (particles[i].life != -1) {

						Particle p = particles[i];
						// The size is counted only at the left and bottom edges, so a particle is
						// freed once fully past the left edge but as soon as its y leaves the top.
						if (p.x + p.width < 0 || p.x > screenWidth || p.y < 0
								|| p.y - p.height > screenHeight) {
							p.life = -1;
						} else {
							p.x -= p.speed;
							p.y += p.speed;
						}

					}
				}

			}

			repaint();

			// Wheels and flames animate only while a pedal is held.
			if (leftHeld || rightHeld) {
				wheelSprite.nextFrame();
				wheel2Sprite.nextFrame();
				fireSprite.nextFrame();
				fireAltSprite.nextFrame();

			}

			long elapsed = System.currentTimeMillis() - startTime;

			// E.g. 12 ms of work leaves a 38 ms sleep.
			long waitTime = Math.max(frameDelay - elapsed, 0L);

			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns the first slot with life -1, or -1 when all 30 are live.
	 */
	private static int findFreeParticle() {
		try {
			for (int i = 0; i < particles.length; i++) {
				if (particles[i].life == -1) {
					return i;
				}
			}
		} catch (Exception e) {
			System.out.println("getEnable: " + e);
			return -1;
		}

		return -1;
	}

	/**
	 * Returns the full int range, negatives included; callers take Math.abs before using it as an
	 * offset.
	 */
	public final static int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Scales every resource to fractions of the screen size captured in the constructor. Sprite
	 * sheets are scaled to frame count times one frame width so the cells divide evenly, e.g.
	 * break1.png on a 240-wide screen becomes 4 × 30 = 120 pixels with 30-pixel frames. The try
	 * blocks swallow failures, but the single-frame sprites built after them and pauseSprite need
	 * the first block's images to have loaded.
	 */
	private void loadImages() {
		try {
			pauseImage = GameCanvas2.scaleImage(Image.createImage("/res/game/pause.png"),
					2 * (int) (0.115 * screenWidth), (int) (0.0887516 * screenHeight));
			System.out.println("1");
			welcomeFrame1 = GameCanvas2.scaleImage(Image.createImage("/res/game/welcome01.png"), screenWidth,
					(int) (0.94375 * screenHeight) * 3 / 4);
			System.out.println("2");
			welcomeFrame2 = GameCanvas2.scaleImage(Image.createImage("/res/game/welcome02.png"), screenWidth,
					(int) (0.94375 * screenHeight) * 3 / 4);
			System.out.println("3");
			welcomeFrame3 = GameCanvas2.scaleImage(Image.createImage("/res/game/welcome03.png"), screenWidth,
					(int) (0.94375 * screenHeight) * 3 / 4);
			System.out.println("4");
			welcomeKeyPadImage = GameCanvas2.scaleImage(Image.createImage("/res/game/welcomeKeyPad.png"),
					(int) (0.95 * screenWidth), (int) (0.68125 * screenHeight));
			System.out.println("4");
			System.out.println("5");
			woodImage = GameCanvas2.scaleImage(Image.createImage("/res/game/wood.png"), (int) (0.3125 * screenWidth),
					screenHeight);
			System.out.println("6");
			cloudImage = GameCanvas2.scaleImage(Image.createImage("/res/game/cloud.png"), screenWidth, screenHeight);
			System.out.println("7");
			cloudAltImage = GameCanvas2.scaleImage(Image.createImage("/res/game/cloud_1.png"), screenWidth,
					screenHeight);
			System.out.println("7");
			grassImage = GameCanvas2.scaleImage(Image.createImage("/res/game/grass.png"),
					(int) (0.20833333333333337 * screenWidth), (int) (0.06875 * screenHeight));
			System.out.println("8");
			System.out.println("9");

			meterImage = GameCanvas2.scaleImage(Image.createImage("/res/game/meter.png"),
					(int) (0.20833333333333337 * screenWidth), (int) (0.15625 * screenHeight));
			System.out.println("10");

			System.out.println("11");
			tankImage = GameCanvas2.scaleImage(Image.createImage("/res/game/tank.png"), (int) (0.125 * screenWidth),
					(int) (0.11875 * screenHeight));
			System.out.println("12");
			pointImage = GameCanvas2.scaleImage(Image.createImage("/res/game/10.png"),
					(int) (0.04166666666666667 * screenWidth / 2), (int) (0.03125 * screenHeight / 2));
			System.out.println("13");
			collideImage = GameCanvas2.scaleImage(Image.createImage("/res/game/collide.png"),
					(int) (0.04166666666666666 * screenWidth), (int) (0.03125 * screenHeight));
			pointAltImage = GameCanvas2.scaleImage(Image.createImage("/res/game/10_1.png"),
					(int) (0.04166666666666667 * screenWidth / 2), (int) (0.03125 * screenHeight / 2));
			System.out.println("13");
			collideAltImage = GameCanvas2.scaleImage(Image.createImage("/res/game/collide_1.png"),
					(int) (0.04166666666666666 * screenWidth), (int) (0.03125 * screenHeight));
			barImage = GameCanvas2.scaleImage(Image.createImage("/res/game/bar.png"),
					(int) (0.16666666666666663 * screenWidth), (int) (0.859375 * screenHeight));
			barActiveImage = GameCanvas2.scaleImage(Image.createImage("/res/game/bar_1.png"),
					(int) (0.16666666666666663 * screenWidth), (int) (0.859375 * screenHeight));
			mode1Image = GameCanvas2.scaleImage(Image.createImage("/res/game/mode1.png"), (int) (0.375 * screenWidth),
					(int) (0.21875 * screenHeight));
			mode2Image = GameCanvas2.scaleImage(Image.createImage("/res/game/mode2.png"), (int) (0.375 * screenWidth),
					(int) (0.21875 * screenHeight));
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			finalSpriteImage = GameCanvas2.scaleImage(Image.createImage("/res/game/final-sprite.png"),
					(int) (0.5083333333333333 * screenWidth) * 8, (int) (0.38125 * screenHeight));
			// The sprite is built and not kept; only the scaled image stays in finalSpriteImage.
			new Sprite(finalSpriteImage, finalSpriteImage.getWidth() / 8, finalSpriteImage.getHeight());
		} catch (Exception e) {
		}
		try {
			breakImage = GameCanvas2.scaleImage(Image.createImage("/res/game/break1.png"),
					(int) (0.125 * screenWidth) * 4, (int) (0.125 * screenHeight));

			breakSprite = new Sprite(breakImage, breakImage.getWidth() / 4, breakImage.getHeight());
		} catch (Exception e) {
		}
		try {
			cylinderImage = GameCanvas2.scaleImage(Image.createImage("/res/game/cylinder.png"),
					(int) (0.08333333333333331 * screenWidth) * 2, (int) (0.215625 * screenHeight));

			cylinderSprite = new Sprite(cylinderImage, cylinderImage.getWidth() / 2, cylinderImage.getHeight());
		} catch (Exception e) {
		}
		try {

			wheelImage = GameCanvas2.scaleImage(Image.createImage("/res/game/wheel.png"),
					(int) (0.18752 * screenWidth * 3 / 4) * 4,
					(int) (0.140625 * screenHeight * 3 / 4));

			wheelSprite = new Sprite(wheelImage, wheelImage.getWidth() / 4, wheelImage.getHeight());
			wheelSprite.setFrameSequence(wheelFrames);
			wheel2Image = GameCanvas2.scaleImage(Image.createImage("/res/game/wheel2.png"),
					(int) (0.18752 * screenWidth * 3 / 4) * 4,
					(int) (0.140625 * screenHeight * 3 / 4));

			// wheel2Sprite takes its frame height from wheelImage; both images are scaled to the
			// same size.
			wheel2Sprite = new Sprite(wheel2Image, wheel2Image.getWidth() / 4, wheelImage.getHeight());
			wheel2Sprite.setFrameSequence(wheelFrames);

		} catch (Exception e) {
		}

		pointSprite = new Sprite(pointImage, pointImage.getWidth(), pointImage.getHeight());
		collideSprite = new Sprite(collideImage, collideImage.getWidth(), collideImage.getHeight());

		pointAltSprite = new Sprite(pointAltImage, pointAltImage.getWidth(), pointAltImage.getHeight());
		collideAltSprite = new Sprite(collideAltImage, collideAltImage.getWidth(), collideAltImage.getHeight());
		tankSprite = new Sprite(tankImage, tankImage.getWidth(), tankImage.getHeight());
		grassSprite = new Sprite(grassImage, grassImage.getWidth(), grassImage.getHeight());
		woodSprite = new Sprite(woodImage, woodImage.getWidth(), woodImage.getHeight());

		// fire animation
		try {

			fireImage = GameCanvas2.scaleImage(Image.createImage("/res/game/fireEffect.png"),
					(int) (0.08333333333333331 * screenWidth) * 6,
					(int) (0.0375 * screenHeight));

			fireSprite = new Sprite(fireImage, fireImage.getWidth() / 6, fireImage.getHeight());
			fireSprite.setFrameSequence(fireFrames);
			fireAltImage = GameCanvas2.scaleImage(Image.createImage("/res/game/fireEffect_1.png"),
					(int) (0.08333333333333331 * screenWidth) * 6,
					(int) (0.0375 * screenHeight));

			fireAltSprite = new Sprite(fireAltImage, fireAltImage.getWidth() / 6, fireAltImage.getHeight());
			fireAltSprite.setFrameSequence(fireFrames);

		} catch (Exception e) {
		}

		// The pause sheet holds two frames side by side, hence the half width.
		pauseSprite = new Sprite(pauseImage, pauseImage.getWidth() / 2, pauseImage.getHeight());
		// titleScreen must already exist, which the constructor ensures by creating it before
		// calling this.
		titleScreen.setSize(screenWidth, screenHeight);
	}
}
