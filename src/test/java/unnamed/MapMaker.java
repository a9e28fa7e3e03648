package unnamed;

/**
 * Makes the game's map, src/main/resources/res/map/mapnew_2_1.phy (run from the project root;
 * an argument gives another path). World units are screen pixels. The car is a 70x16 box with two
 * free wheels of radius 16 pinned under it (one collision mask bit, so its parts do not meet);
 * fuel cans (20x26) and the track's end (a 8x80 post) are fixed bodies that neither collide nor
 * touch the ground; the ground is one-sided segments 20 px long over hills, walled at both ends.
 */
public class MapMaker {
	static final int P = 4096, END = 3800, CAR = WorldWriter.DYNAMIC | WorldWriter.COLLIDABLE | WorldWriter.ACTIVE;
	static final int[] CANS = { 900, 1900, 2900 };

	/** The ground's height (y grows downwards) at x. */
	static int groundY(int x) {
		if (x < 300 || x > END - 100) {
			return 200;
		}
		double t = (x - 300) / (END - 400.0);
		return (int) Math.round(200 - (8 + 10 * t) * (1 - Math.cos(2 * Math.PI * 10 * t)));
	}

	static int[] box(int w, int h) {
		return new int[] { -w * P / 2, -h * P / 2, -w * P / 2, h * P / 2, w * P / 2, h * P / 2, w * P / 2, -h * P / 2 };
	}

	public static void main(String[] args) throws Exception {
		WorldWriter w = new WorldWriter();
		w.settings(0, 100 * P, 80, 400);
		w.groundMaterial(0, 4096);
		int body = w.polygon(box(70, 16), 0, 1024, 4096);
		int wheel = w.circle(16 * P, 0, 4096, 2048);
		int can = w.polygon(box(20, 26), 0, 1024, 4096);
		int post = w.polygon(box(8, 80), 0, 1024, 4096);
		int car = w.body(body, 100 * P, 170 * P, 0, CAR, 1, 0);
		w.pin(car, -26 * P, 14 * P, w.body(wheel, 74 * P, 184 * P, 0, CAR, 1, 0), 0, 0, false);
		w.pin(car, 26 * P, 14 * P, w.body(wheel, 126 * P, 184 * P, 0, CAR, 1, 0), 0, 0, false);
		for (int i = 0; i < CANS.length; i++) {
			w.body(can, CANS[i] * P, (groundY(CANS[i]) - 14) * P, 0, 0, 0, 0);
		}
		w.body(post, END * P, (groundY(END) - 40) * P, 0, 0, 0, 0);
		w.ground(-20 * P, -100 * P, 0, 200 * P, 1);
		for (int x = 0; x < END + 300; x += 20) {
			w.ground(x * P, groundY(x) * P, (x + 20) * P, groundY(x + 20) * P, 1);
		}
		w.ground((END + 300) * P, 200 * P, (END + 320) * P, -100 * P, 1);
		w.save(args.length > 0 ? args[0] : "src/main/resources/res/map/mapnew_2_1.phy");
	}
}
