/*
 * Checks the shared GameScreen started by Host: scene switching on the loop, key bits, record
 * stores, big-endian ints and resource loading. Scenes are switched with a Stub, and each test
 * shows the main menu again in finally, so later tests find it active.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import app.App;
import app.Host;

public class GameScreenTest {

	/** Takes the keys instead of the main menu, which would start a match. */
	static final class Stub extends Scene {
		/**
		 * Counts the onShow calls.
		 */
		int shown;

		public void onShow() {
			shown++;
		}

		public void update() {
		}

		public void paint(Graphics g) {
		}

		public boolean ready() {
			return true;
		}
	}

	/**
	 * Returns only once the loop has made the scene current and active.
	 */
	private static void show(final Scene scene) throws Exception {
		GameScreen.instance.setScreen(scene);
		Host.waitFor(new Host.Condition() { public boolean holds() { return GameScreen.instance.currentScreen == scene && scene.active; } });
	}

	@Test
	public void setScreenSwitchesScenesOnTheLoop() throws Exception {
		Host.start();
		final Stub stub = new Stub();
		try {
			show(stub);
			// Switching the scene deactivates the main menu.
			assertFalse(App.mainMenu.active);
			Host.waitFor(new Host.Condition() { public boolean holds() { return stub.shown == 1; } });
		} finally {
			show(App.mainMenu);
		}
		assertFalse(stub.active);
		// the scene going out is not told that it is shown
		assertEquals(1, stub.shown);
	}

	@Test
	public void keysSetAndClearTheirBits() throws Exception {
		GameScreen s = Host.start();
		show(new Stub());
		try {
			// Key code -5 maps to bit 4, and '1' maps to bits 0 and 2 at once.
			s.keyPressed(-5);
			assertTrue(s.isKeyDown(4));
			s.keyReleased(-5);
			assertFalse(s.isKeyDown(4));

			s.keyPressed('1');
			assertTrue(s.isKeyDown(0) && s.isKeyDown(2));
			assertFalse(s.isKeyDown(1) || s.isKeyDown(3));
			s.keyReleased('1');
			assertFalse(s.isKeyDown(0) || s.isKeyDown(2));

			// code 0 is listed at 5, 6 and 7: only the highest entry counts
			s.keyPressed(0);
			assertEquals(1 << 7, s.keyState);
			s.keyReleased(0);
			assertEquals(0, s.keyState);
		} finally {
			show(App.mainMenu);
		}
	}

	@Test
	public void recordsOverwriteInPlaceAndAppend() throws Exception {
		Host.start();
		// A store that does not exist reads as null.
		assertNull(GameScreen.readRecords("noSuchStore"));
		GameScreen.writeRecords("gsTest", new byte[][] { { 1, 2 }, { 3 } });
		// Writing one record over two replaces record 0 and keeps record 1, so {9} and {3} remain.
		GameScreen.writeRecords("gsTest", new byte[][] { { 9 } });
		byte[][] r = GameScreen.readRecords("gsTest");
		assertEquals(2, r.length);
		assertArrayEquals(new byte[] { 9 }, r[0]);
		assertArrayEquals(new byte[] { 3 }, r[1]);
		// Three records over two overwrite both and append the third.
		GameScreen.writeRecords("gsTest", new byte[][] { { 4 }, { 5 }, { 6, 7 } });
		r = GameScreen.readRecords("gsTest");
		assertEquals(3, r.length);
		assertArrayEquals(new byte[] { 5 }, r[1]);
		assertArrayEquals(new byte[] { 6, 7 }, r[2]);
	}

	@Test
	public void intsRoundTripBigEndian() {
		byte[] b = new byte[6];
		// The bytes go to offsets 1 to 4, high byte first, and offsets 0 and 5 stay 0. Reading
		// them back gives the same negative int.
		GameScreen.writeInt(0xFE80FF81, b, 1);
		assertArrayEquals(new byte[] { 0, (byte) 0xFE, (byte) 0x80, (byte) 0xFF, (byte) 0x81, 0 }, b);
		assertEquals(0xFE80FF81, GameScreen.readInt(b, 1));
	}

	@Test
	public void resourcesLoadOrGiveNull() throws Exception {
		GameScreen s = Host.start();
		assertEquals(170, GameScreen.loadImage("board0a").getWidth());
		// A missing image gives null rather than throwing.
		assertNull(GameScreen.loadImage("noSuchImage"));
		assertEquals(-1, s.openStream("/keymap.bin").readByte());
		// openStream takes a resource path and gives null for a missing one.
		assertNull(s.openStream("/noSuchFile"));
		try {
			// Asking for 4 bytes from a 2-byte stream throws EOFException.
			GameScreen.readFully(new ByteArrayInputStream(new byte[2]), new byte[4], 0, 4);
			fail();
		} catch (EOFException e) {
		}
	}
}
