package app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.GameScreen;
import unnamed.TextWrapper;

/**
 * The MIDlet: opens the game screen, the main menu and the looping music, and holds the helpers
 * that the other classes share.
 */
public final class App extends MIDlet {

	/** Music volume, 0 (silent) to 3. */
	public static int volume = 3;
	public static MainMenu mainMenu;

	static Object music;
	private static final Random random = new Random();

	protected void startApp() {
		if (GameScreen.instance == null) {
			GameScreen.create(this);
			mainMenu = new MainMenu();
			music = GameScreen.instance.openPlayer("/music.mid", "audio/midi");
			setVolume(volume);
			GameScreen.instance.setScreen(mainMenu);
		}
		GameScreen.instance.loopPlayer(music, -1, 0);
	}

	protected void pauseApp() {
		GameScreen.instance.stopPlayer(music);
	}

	protected void destroyApp(boolean unconditional) {
		if (GameScreen.instance != null) {
			GameScreen.instance.releasePlayer(music);
			GameScreen.instance.stop(false);
		}
		music = null;
	}

	/**
	 * Sets the music player to level 0-3 (0 mutes) without changing volume.
	 */
	public static void setVolume(int level) {
		if (music != null)
			GameScreen.setVolume(music, level * 100 / 3);
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	/** Returns 0..n-1. */
	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	public static int random(int n) {
		return randomInt(n);
	}

	/**
	 * The lines of a UTF-8 text resource, empty lines kept. The last three arguments are not used.
	 */
	public static String[] loadStrings(String file, Object unusedList, int unusedIndex, Object unusedText) {
		InputStream in = App.class.getResourceAsStream(file);
		byte[] data = new byte[0];
		try {
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				byte[] grown = new byte[data.length + n];
				System.arraycopy(data, 0, grown, 0, data.length);
				System.arraycopy(buffer, 0, grown, data.length, n);
				data = grown;
			}
			in.close();
			return split(new String(data, "UTF-8"));
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * TextBox passes the text first to split it at line ends, or last to wrap it to width.
	 */
	public static String[] splitLines(String text, BitmapFont font, int width, String wrapText) {
		if (text == null)
			return TextWrapper.wrapText(wrapText, font, width);
		return split(text);
	}

	private static String[] split(String text) {
		Vector lines = new Vector();
		int start = 0;
		for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1)
			lines.addElement(text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end));
		if (start < text.length())
			lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
