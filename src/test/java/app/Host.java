package app;

import org.microemu.app.Headless;

import unnamed.GameCanvas;
import unnamed.GameScreen;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host.
 */
public final class Host {

	public static synchronized GameScreen start() throws Exception {
		if (GameScreen.instance == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "app.App" });
			waitFor(new Condition() { public boolean holds() { return GameScreen.instance != null && GameScreen.instance.currentScreen == App.mainMenu && App.mainMenu.active; } });
		}
		return GameScreen.instance;
	}

	/** A match built the way the main menu builds it, not handed to the screen. */
	public static GameCanvas newMatch() throws Exception {
		start();
		GameCanvas game = new GameCanvas();
		game.startGame(1, 2, 2, 2, 0, 3, 3, 3, 0, 0, 0, 0);
		game.enterGame();
		return game;
	}

	public interface Condition {
		boolean holds();
	}

	/** Waits up to ten seconds for the game loop to bring the condition about. */
	public static void waitFor(Condition c) throws InterruptedException {
		for (int i = 0; i < 500 && !c.holds(); i++)
			Thread.sleep(20);
		if (!c.holds())
			throw new AssertionError("timed out");
	}
}
