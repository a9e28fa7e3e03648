package unnamed;

import Midlet.ApplicationMidlet;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The end screen of a run (GameCanvas screenState 2): the animated final picture and two choices,
 * play again or go back to the menu. Without the picture (titleImage null) GameCanvas shows its
 * own game-over screen instead.
 */
public final class MenuScreen {

    private static final String[] CHOICES = {"PLAY AGAIN", "MENU"};
    private static final int FRAMES = 8;

    /**
     * The final picture: FRAMES frames side by side.
     */
    public Image titleImage;
    /**
     * Steps the picture's frames while the screen is painted; null when it is not showing.
     */
    public Timer animTimer;
    private Sprite titleSprite;
    private int frame;
    private int selected;
    private int width;
    private int height;
    private Gauge text = new Gauge();
    private ApplicationMidlet midlet;

    public MenuScreen(ApplicationMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Scales the final picture to the screen, each frame 61/120 of the width and 61/160 of the
     * height; a missing picture leaves titleImage null.
     */
    public final void setSize(int w, int h) {
        width = w;
        height = h;
        try {
            // On a 240 x 320 screen each frame is 240 * 61 / 120 = 122 wide (976 for all 8) and
            // 320 * 61 / 160 = 122 high.
            titleImage = GameCanvas2.scaleImage(Image.createImage("/res/game/final-sprite.png"),
                    w * 61 / 120 * FRAMES, h * 61 / 160);
            titleSprite = new Sprite(titleImage, titleImage.getWidth() / FRAMES, titleImage.getHeight());
        } catch (IOException e) {
            // paint and handlePointer use titleSprite, so they are to be called only when
            // titleImage is set.
            titleImage = null;
        }
    }

    public final void paint(Graphics g) {
        // A timer is started on the first paint after choose has cleared it.
        if (animTimer == null) {
            animTimer = new Timer();
            animTimer.schedule(new TimerTask() {
                public void run() {
                    // Runs on the timer's thread; paint only reads frame.
                    frame = (frame + 1) % FRAMES;
                }
            }, 100, 100);
        }
        titleSprite.setFrame(frame);
        titleSprite.setPosition((width - titleSprite.getWidth()) / 2, height / 8);
        titleSprite.paint(g);
        // Choices start one line below the picture and lie two lines apart.
        int y = height / 8 + titleSprite.getHeight() + text.lineHeight;
        for (int i = 0; i < CHOICES.length; i++) {
            // drawText does not read 5 and 1; the chosen line is yellow (3), the other white (2).
            text.drawText(g, CHOICES[i], width / 2, y, 5, 1, 0, i == selected ? 3 : 2);
            y += 2 * text.lineHeight;
        }
    }

    /**
     * Up, down, left and right (-1 to -4) move between the choices; fire (-5) takes the chosen
     * one; the right soft key (-7) goes back to the menu.
     */
    public final void handleKey(int keyCode) {
        if (keyCode >= -4 && keyCode <= -1) {
            // With two choices any arrow flips between 0 and 1.
            selected = 1 - selected;
        } else if (keyCode == -5) {
            choose(selected);
        } else if (keyCode == -7) {
            choose(1);
        }
    }

    /**
     * A tap on a choice's line takes it.
     */
    public final void handlePointer(int x, int y) {
        // Must match the layout in paint; only the text line of a choice takes a tap, not the gap
        // below it.
        int top = height / 8 + titleSprite.getHeight() + text.lineHeight;
        for (int i = 0; i < CHOICES.length; i++) {
            int rowTop = top + 2 * i * text.lineHeight;
            if (y >= rowTop && y < rowTop + text.lineHeight) {
                choose(i);
            }
        }
    }

    private void choose(int choice) {
        if (animTimer != null) {
            // Stops the frame thread before leaving; null lets the next paint start a new timer.
            animTimer.cancel();
            animTimer = null;
        }
        // The next visit opens on the first choice.
        selected = 0;
        if (choice == 0) {
            midlet.StartGameScreen();
        } else {
            midlet.StartMenuScreen();
        }
    }
}
