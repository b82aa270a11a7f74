/*
 * Runs the real MIDlet through a whole cycle with screen key presses, waiting for the game loop
 * after each one. A match is started and left through the in-game menu, a second match is started
 * with the other select key, and then the main menu's exit row stops the screen.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameScreen;

public class MainMenuTest {

	@Test
	public void newMatchExitToMenuAndExitTheMidlet() throws Exception {
		final GameScreen screen = Host.start();
		final short[] keys = screen.keyMap;
		// The main menu opens on row 1, so keys[4] starts a match.
		screen.keyPressed(keys[4]);
		Host.waitFor(new Host.Condition() { public boolean holds() { return screen.currentScreen instanceof GameCanvas; } });
		final GameCanvas first = (GameCanvas) screen.currentScreen;
		assertTrue(first.active);

		// The in-game menu's last row leaves to the main menu, which releases the match.
		screen.keyPressed(keys[14]);
		// Three moves down from resume reach the last row, which leaves to the main menu.
		for (int i = 0; i < 3; i++)
			screen.keyPressed(keys[1]);
		screen.keyPressed(keys[4]);
		Host.waitFor(new Host.Condition() { public boolean holds() { return screen.currentScreen == App.mainMenu && App.mainMenu.active; } });
		// On its return the main menu has deactivated the match, freed its sheet and reset mode to
		// 0.
		assertFalse(first.active);
		assertNull(first.gameSheet);
		assertEquals(0, App.mainMenu.mode);

		screen.keyPressed(keys[12]);
		Host.waitFor(new Host.Condition() { public boolean holds() { return screen.currentScreen instanceof GameCanvas && screen.currentScreen != first; } });

		screen.setScreen(App.mainMenu);
		Host.waitFor(new Host.Condition() { public boolean holds() { return screen.currentScreen == App.mainMenu && App.mainMenu.active; } });
		// One move down reaches row 2, and choosing it clears GameScreen.instance and ends the
		// loop thread.
		screen.keyPressed(keys[1]);
		screen.keyPressed(keys[4]);
		Host.waitFor(new Host.Condition() { public boolean holds() { return GameScreen.instance == null; } });
		assertFalse(screen.thread.isAlive());
	}
}
