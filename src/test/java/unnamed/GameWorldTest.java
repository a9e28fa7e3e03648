package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The game world as Play starts it from the shipped map (made by MapMaker), stepped one frame at
 * a time: the world's update, then the canvas's paint, which pushes the car while right is held.
 */
public class GameWorldTest {
	static Body[] car(GameWorld w) {
		Body[] car = new Body[3];
		int wheels = 1;
		for (int i = 0; i < w.getNodeCount(); i++) {
			Body b = w.getNodes()[i];
			if (b.dynamic) {
				car[b.shape.vertices.length == 1 ? wheels++ : 0] = b;
			}
		}
		return car;
	}

	@Test
	public void rightDrivesOverTheHillsTakingFuelCansToTheEnd() throws Exception {
		Phone.start("game.jad").MC.keyPressed(-5); // Play
		Phone.waitFor(() -> Phone.current() instanceof GameCanvas);
		GameCanvas canvas = (GameCanvas) Phone.current();
		canvas.keyPressed(-4); // blue theme
		assertEquals(2, GameCanvas.themeMode);
		GameWorld world = canvas.scene;
		canvas.scene = null; // ends the canvas's own loop: the test steps the world itself
		Thread.sleep(300);
		canvas.scene = world;
		Graphics g = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
		while (GameCanvas.gameState < GameCanvas.stateRunning) {
			canvas.keyPressed(-5); // through the welcome frames
		}
		canvas.keyPressed(-4);
		Body[] car = car(world);
		int full = 2 * GameCanvas.screenWidth / 3, cans = 0, steps = 0;
		while (GameCanvas.gameState != GameCanvas.stateWon && steps++ < 1500) {
			int fuel = GameCanvas.progressWidth;
			world.update();
			if (GameCanvas.gameState == GameCanvas.stateFuelFull) {
				assertTrue("fuel drains before the first can", cans > 0 || fuel < full);
				int x = car[0].position.x >> 12;
				assertEquals(MapMaker.CANS[cans++], x, 60);
				assertEquals(full, GameCanvas.progressWidth);
				canvas.keyPressed(-5); // back to the run: a can taken is gone
			}
			for (int i = 0; i < 3; i++) {
				int x = car[i].position.x >> 12, bottom = car[i].position.y + (i > 0 ? car[i].shape.radius : 0) >> 12;
				assertTrue("below the ground at step " + steps, bottom <= MapMaker.groundY(x) + 3);
			}
			assertTrue("rolled over", GameCanvas.gameState != GameCanvas.stateRolledOut);
			canvas.paint(g);
		}
		assertEquals(GameCanvas.stateWon, GameCanvas.gameState);
		assertEquals(MapMaker.CANS.length, cans);
		assertTrue(car[0].position.x > MapMaker.END << 12);
	}

	@Test
	public void rollOverPastAQuarterTurnWhilePlaying() throws Exception {
		GameWorld w = new GameWorld(Model.read(new BitReader("/res/map/mapnew_2_1.phy")));
		Body body = car(w)[0];
		int[] angles = { MathUtil.FULL_TURN / 5, MathUtil.FULL_TURN * 4 / 5, MathUtil.FULL_TURN / 2, MathUtil.FULL_TURN / 2 };
		int[] before = { GameCanvas.stateRunning, GameCanvas.stateRunning, 6 /* paused */, GameCanvas.stateFuelFull };
		int[] after = { GameCanvas.stateRunning, GameCanvas.stateRunning, 6, GameCanvas.stateRolledOut };
		for (int i = 0; i < angles.length; i++) {
			body.angle = angles[i];
			body.angularVelocity = 0;
			GameCanvas.gameState = before[i];
			w.update();
			assertEquals("case " + i, after[i], GameCanvas.gameState);
		}
	}
}
