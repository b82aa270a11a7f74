package app;

import org.microemu.app.Headless;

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
