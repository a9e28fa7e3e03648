package unnamed;

import java.util.TimerTask;

/**
 * Timer task for the splash screen: each run paints the next frame (RefreshTask is its twin for
 * the menu).
 */
final class RepaintTask extends TimerTask {

    private GameCanvas2 canvas;

    public RepaintTask(GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // Runs on the timer's thread, not the one handling events.
        canvas.refresh();
    }
}
