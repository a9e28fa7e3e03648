package unnamed;

import java.util.Random;

/**
 * One drifting speck of the game screen's particle pool. GameCanvas moves it by speed each tick
 * and frees it (life -1) once it leaves the screen.
 */
public final class Particle {

    private static Random random = new Random();

    /**
     * -1 while the slot is free, 0 from spawn on.
     */
    public int life = -1;
    public int x;
    public int y;
    public int width;
    public int height;
    public int color;
    public int speed;

    /**
     * Brings the particle to life at (x, y) with a size of 2 to 5 pixels, a light grey-blue
     * colour and a speed of 1 to 3 pixels a tick.
     */
    public final void spawn(int x, int y) {
        this.x = x;
        this.y = y;
        // nextInt(4) gives 0 to 3, so the square side is 2 to 5.
        width = 2 + random.nextInt(4);
        height = width;
        int shade = 170 + random.nextInt(86);
        // Red sits 40 and green 20 below blue; with shade 170 to 255 each channel stays between
        // 130 and 255.
        color = (shade - 40) << 16 | (shade - 20) << 8 | shade;
        speed = 1 + random.nextInt(3);
        // Set last: life 0 marks the slot as taken.
        life = 0;
    }
}
