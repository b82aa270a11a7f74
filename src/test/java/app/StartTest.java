/*
 * After Host.start, the main menu is the shared screen's current and active scene.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameScreen;

public class StartTest {

	@Test
	public void startShowsTheMainMenu() throws Exception {
		GameScreen screen = Host.start();
		assertSame(App.mainMenu, screen.currentScreen);
		assertTrue(App.mainMenu.active);
	}
}
