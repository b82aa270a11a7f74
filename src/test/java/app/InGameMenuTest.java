/*
 * Drives the pause menu of a fresh match with keys and the pointer. setUp closes the opening
 * message with keys[12] and paints into an off-screen image, so each test starts in play. The rows
 * seen here are 1 resume, 2 view level and 3 volume.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameScreen;

public class InGameMenuTest {

	/** Records the level the game sets; the emulator's MIDI volume control keeps none. */
	static final class VolumeRecorder implements Player, VolumeControl {
		/**
		 * -1 shows that the game has set no level yet.
		 */
		int level = -1;
		public int setLevel(int l) { return level = l; }
		public int getLevel() { return level; }
		public void setMute(boolean m) { }
		public boolean isMuted() { return false; }
		public Control getControl(String type) { return this; }
		public Control[] getControls() { return new Control[] { this }; }
		public void realize() { }
		public void prefetch() { }
		public void start() { }
		public void stop() { }
		public void deallocate() { }
		public void close() { }
		public long setMediaTime(long t) { return t; }
		public long getMediaTime() { return 0; }
		public int getState() { return STARTED; }
		public long getDuration() { return 0; }
		public String getContentType() { return "audio/midi"; }
		public void setLoopCount(int c) { }
		public void addPlayerListener(PlayerListener l) { }
		public void removePlayerListener(PlayerListener l) { }
	}

	private GameScreen screen;
	private GameCanvas game;
	private Graphics g;
	private short[] keys;

	@Before
	public void setUp() throws Exception {
		game = Host.newMatch();
		screen = GameScreen.instance;
		keys = screen.keyMap;
		game.ready();
		g = Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics();
		game.onKey(keys[12]);
		game.paint(g);
	}

	@Test
	public void musicLoopsAndIsMutedWhileTheMenuIsOpen() {
		// The real player started by startApp is swapped for the recorder, so the levels that the
		// game sets can be read back.
		assertEquals(Player.STARTED, ((Player) App.music).getState());
		VolumeRecorder player = new VolumeRecorder();
		App.music = player;
		App.volume = 2;
		// Opening the menu with keys[14] sets the music to level 0 while App.volume stays 2.
		game.onKey(keys[14]);
		assertEquals(0, player.level);
		game.onKey(keys[3]);
		// Two rows down is the volume row, where keys[3] raises 2 to 3. Two rows up and keys[4]
		// choose resume. After the paint, 3 * 100 / 3 gives 100.
		game.onKey(keys[1]);
		game.onKey(keys[1]);
		game.onKey(keys[3]);
		game.onKey(keys[0]);
		game.onKey(keys[0]);
		game.onKey(keys[4]);
		game.paint(g);
		assertEquals(3, App.volume);
		assertEquals(100, player.level);
	}

	@Test
	public void menuChangesViewAndVolumeByKeysAndPointerAndResumeAppliesTheView() {
		// A press near the bottom-right corner opens the menu in phase 3, showing menuItems with
		// row 1 selected.
		game.onPointerPressed(screen.getWidth() - 2, screen.getHeight() - 2);
		assertEquals(3, game.phase);
		assertSame(game.menuItems, game.menu.items);
		assertEquals(1, game.menu.selected);

		game.onKey(keys[9]);
		assertEquals(2, game.menu.selected);
		// keys[2] on the view row changes only the pending level, and the row text is rebuilt with
		// its arrow.
		game.onKey(keys[2]);
		assertEquals(1, game.pendingLevel);
		assertTrue(game.menu.box.lines[2].endsWith(game.menuTexts[11] + " >"));

		int line = game.menu.box.font.maxHeight;
		// This is the middle of row 3: one margin line plus three rows plus half a line below top
		// - scrollY.
		int volumeRow = game.menu.top - game.menu.scrollY + 4 * line + line / 2;
		App.volume = 1;
		game.onPointerReleased(20, volumeRow);
		// A 25-pixel drag to the right along the volume row raises the volume from 1 to 2.
		game.onPointerDragged(45, volumeRow);
		assertEquals(2, App.volume);

		// A tap on row 1 resumes. The paint then applies the pending level, returns to phase 1 and
		// closes the panel.
		game.onPointerReleased(20, game.menu.top - game.menu.scrollY + 2 * line + line / 2);
		game.paint(g);
		assertEquals(1, GameCanvas.currentLevel);
		// home cells keep the board's shift of 2 grid units: set 0 has cell 0 on (5, 5)
		assertEquals((5 + 2) * 8, game.cellX(0, 0));
		assertEquals(1, game.phase);
		assertEquals(0, game.menu.count);
		// currentLevel is static, so it is put back for the tests that follow.
		GameCanvas.currentLevel = GameCanvas.maxLevel;

		// Losing focus reopens the menu and pauses the shared screen, which is unpaused again for
		// later tests.
		game.onFocus(false);
		assertEquals(3, game.phase);
		assertTrue(screen.paused);
		screen.paused = false;
	}
}
