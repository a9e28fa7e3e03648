package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The world of a run: a copy of the map's Model that knows its car and the game's items. The
 * parts are found by shape, since the model keeps its bodies sorted by position: the car is the
 * dynamic polygon, its wheels the dynamic circles (rear and front by their x at the start); of the
 * bodies that are not dynamic and do not collide, a tall one marks the track's end and the others
 * are fuel cans. World units are screen pixels.
 */
public final class GameWorld extends Model {
	private Body car, rearWheel, frontWheel, finish;
	private Body[] cans;
	private boolean[] taken;
	private int canCount;

	public GameWorld(Model model) {
		super(model);
		// Sized for every body, since any body could be a can; canCount tells how many slots are
		// filled.
		this.cans = new Body[this.nodeCount];
		this.taken = new boolean[this.nodeCount];
		for (int i = 0; i < this.nodeCount; i++) {
			Body b = this.nodes[i];
			// A one-vertex shape is a circle. The first circle found becomes the rear wheel and
			// any later one overwrites the front; the swap below sets their order.
			if (b.dynamic && b.shape.vertices.length == 1) {
				if (this.rearWheel == null) {
					this.rearWheel = b;
				} else {
					this.frontWheel = b;
				}
			} else if (b.dynamic) {
				this.car = b;
			} else if (!b.collidable && b.maxY - b.minY > 2 * (b.maxX - b.minX)) {
				this.finish = b;
			} else if (!b.collidable) {
				this.cans[this.canCount++] = b;
			}
		}
		// the car drives towards larger x
		if (this.frontWheel.position.x < this.rearWheel.position.x) {
			Body rear = this.frontWheel;
			this.frontWheel = this.rearWheel;
			this.rearWheel = rear;
		}
	}

	/**
	 * One step of the world, then, while the run is on (running or showing "fuel full"): a fuel
	 * can the car touches is taken and fills the tank; past the track's end the run is won; a car
	 * turned more than a quarter turn has rolled over.
	 */
	public final void update() {
		// Solve first, so the overlap tests below use this step's bounds.
		solve();
		int state = GameCanvas.gameState;
		// Once won or rolled over, the state is neither of these, so it stays as it is.
		if (state != GameCanvas.stateRunning && state != GameCanvas.stateFuelFull) {
			return;
		}
		for (int i = 0; i < this.canCount; i++) {
			// Bounding boxes are compared, not shapes; taken keeps one can from filling the tank
			// twice.
			if (!this.taken[i] && (touches(this.car, this.cans[i]) || touches(this.rearWheel, this.cans[i])
					|| touches(this.frontWheel, this.cans[i]))) {
				this.taken[i] = true;
				GameCanvas.gameState = GameCanvas.stateFuelFull;
				// Two thirds of the screen width: 160 on a 240-pixel-wide screen.
				GameCanvas.progressWidth = 2 * GameCanvas.screenWidth / 3;
			}
		}
		// The end is tested first, so a car past the end that has also turned over still wins.
		if (this.car.position.x > this.finish.position.x) {
			GameCanvas.gameState = GameCanvas.stateWon;
		} else if (Math.abs(MathUtil.angleDifference(0, this.car.angle)) > MathUtil.FULL_TURN / 4) {
			GameCanvas.gameState = GameCanvas.stateRolledOut;
		}
	}

	private static boolean touches(Body a, Body b) {
		// Inclusive on every side, so boxes whose edges only meet count as touching.
		return a.minX <= b.maxX && b.minX <= a.maxX && a.minY <= b.maxY && b.minY <= a.maxY;
	}

	/**
	 * Draws the world with the car a third of the way across the screen and half way down:
	 * ground, the end post, fuel cans, bodies, wheels, and the exhaust while right is held.
	 */
	public final void paint(Graphics g) {
		int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
		// Shifting by 12 turns fixed point into pixels. A car at x = 409600 (100 px) on a 240-wide
		// screen gives left = 20, so the car is drawn at x 80, a third across.
		int left = (this.car.position.x >> 12) - w / 3, top = (this.car.position.y >> 12) - h / 2;
		boolean alt = GameCanvas.themeMode == 2;

		ContactManager ground = getGround();
		for (int i = 0; i < ground.getCount(); i++) {
			Vec2 a = ground.getPointA(i), b = ground.getPointB(i);
			int ax = (a.x >> 12) - left, ay = (a.y >> 12) - top, bx = (b.x >> 12) - left, by = (b.y >> 12) - top;
			// Skips segments lying wholly left or right of the screen.
			if (bx < 0 || ax > w) {
				continue;
			}
			g.setColor(alt ? 0x5A4632 : 0x7A3C1E);
			// Two triangles fill the area between the segment and the bottom of the screen.
			g.fillTriangle(ax, ay, bx, by, bx, h);
			g.fillTriangle(ax, ay, bx, h, ax, h);
			g.setColor(0x206010);
			g.drawLine(ax, ay, bx, by);
			GameCanvas.grassSprite.setPosition(ax, ay - GameCanvas.grassSprite.getHeight() / 2);
			GameCanvas.grassSprite.paint(g);
		}

		Sprite wood = GameCanvas.woodSprite;
		wood.setPosition((this.finish.position.x >> 12) - left - wood.getWidth() / 2,
				(this.finish.maxY >> 12) - top - wood.getHeight());
		wood.paint(g);

		Sprite tank = GameCanvas.tankSprite;
		tank.setFrame(0);
		for (int i = 0; i < this.canCount; i++) {
			if (!this.taken[i]) {
				tank.setPosition((this.cans[i].position.x >> 12) - left - tank.getWidth() / 2,
						(this.cans[i].maxY >> 12) - top - tank.getHeight());
				tank.paint(g);
			}
		}

		for (int i = 0; i < this.nodeCount; i++) {
			Body b = this.nodes[i];
			// Only collidable polygons are filled here; wheels, cans and the end post are drawn as
			// sprites.
			if (b.collidable && b.vertices.length > 1) {
				g.setColor(b != this.car ? 0x404040 : alt ? 0x2050C0 : 0xC02020);
				Vec2[] v = b.vertices;
				// A fan from vertex 0, which covers the polygon only when it is convex.
				for (int k = 2; k < v.length; k++) {
					g.fillTriangle((v[0].x >> 12) - left, (v[0].y >> 12) - top, (v[k - 1].x >> 12) - left,
							(v[k - 1].y >> 12) - top, (v[k].x >> 12) - left, (v[k].y >> 12) - top);
				}
			}
		}

		drawCentred(g, GameCanvas.wheelSprite, this.rearWheel.position, left, top);
		drawCentred(g, GameCanvas.wheel2Sprite, this.frontWheel.position, left, top);

		if (GameCanvas.rightHeld) {
			// the exhaust leaves the car's rear end, at the height of its middle
			int rear = 0;
			Vec2[] v = this.car.shape.vertices;
			for (int k = 0; k < v.length; k++) {
				rear = Math.min(rear, v[k].x);
			}
			Vec2 pipe = new Vec2();
			this.car.getWorldPoint(new Vec2(rear, 0), pipe);
			Sprite fire = alt ? GameCanvas.fireAltSprite : GameCanvas.fireSprite;
			// The flame's right edge is on the pipe, so it trails behind the car.
			fire.setPosition((pipe.x >> 12) - left - fire.getWidth(), (pipe.y >> 12) - top - fire.getHeight() / 2);
			fire.paint(g);
		}
	}

	private static void drawCentred(Graphics g, Sprite s, Vec2 at, int left, int top) {
		s.setPosition((at.x >> 12) - left - s.getWidth() / 2, (at.y >> 12) - top - s.getHeight() / 2);
		s.paint(g);
	}
}
