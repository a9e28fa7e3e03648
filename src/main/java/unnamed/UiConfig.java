package unnamed;

/**
 * Screen settings the game canvas reads while drawing and handling input.
 */
public final class UiConfig {

    /**
     * Height of the top and bottom ad strips: 35 on screens up to 240 pixels high, else 50. Set
     * by GameCanvas.
     */
    public static int margin;

    /**
     * Whether the screen takes taps (Canvas.hasPointerEvents()); set by the splash screen,
     * GameCanvas2, before the game canvas is built.
     */
    public static boolean pointerEnabled;
}
