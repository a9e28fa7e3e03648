/*
 * Timer task for MenuCanvas: each run repaints it, cycles the static animFrame through
 * 0..animFrameCount-1, and builds the ad image, URL and sprite from GameCanvas2.addImage whenever
 * MenuCanvas.adImage is null.
 */
package unnamed;

import Midlet.ApplicationMidlet;

import java.util.TimerTask;

import javax.microedition.lcdui.game.Sprite;

final class RefreshTask extends TimerTask {

    private MenuCanvas canvas;
    private int tickCount = 1;

    public RefreshTask(MenuCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        canvas.repaintNow();

        if (MenuCanvas.animFrame < MenuCanvas.animFrameCount - 1) {
            MenuCanvas.animFrame++;
        } else {
            MenuCanvas.animFrame = 0;
        }
        if (MenuCanvas.adImage == null) {
            MenuCanvas.adImage = GameCanvas2.addImage;
            MenuCanvas.adUrl = new StringBuffer("http://").append(AppConfig.appName).toString();
            MenuCanvas.adSprite = new Sprite(MenuCanvas.adImage);
        }

        // Resetting to 0 makes loadAd run every 25th run while ads are on.
        if (tickCount % 25 == 0 && ApplicationMidlet.isAdOn.equals("true")) {
            canvas.loadAd();
            tickCount = 0;
        }
        tickCount++;
    }
}
