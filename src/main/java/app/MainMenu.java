/*
 * Shows a list panel on a black screen and turns keys or taps into one of two actions: row 1
 * builds a GameCanvas match and hands it to the screen, row 2 stops the GameScreen. activate runs
 * each time the menu is shown. It first drops a finished match when mode is 1, then builds the
 * texts and panel only on first use, and then shows the rows again with the highlight on row 1.
 * Row 0 is the heading, so the highlight and taps only ever reach rows 1 to count - 1.
 */
package app;

import javax.microedition.lcdui.Graphics;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.Menu;
import unnamed.Scene;

/**
 * The first screen: new match or exit. A match that ends sets mode to 1 before it comes back here,
 * and the menu then releases it.
 */
public final class MainMenu extends Scene {

	public int mode;

	private Menu menu;
	private String[] texts;
	private GameCanvas game;

	public void activate() {
		// mode 1 is cleared here so that the next activate does not release the same match again.
		if (mode == 1) {
			game.deactivate();
			game = null;
			mode = 0;
		}
		if (menu == null) {
			texts = App.loadStrings("/gmenu.txt", null, 0, null);
			menu = new Menu();
			menu.init();
			int w = GameScreen.instance.getWidth();
			menu.setSize(w, GameScreen.instance.getHeight());
			// With a screen width of 240 the panel starts at 120 - 108 = 12 and is 216 wide,
			// leaving 12 pixels on each side.
			menu.setPosition((w >> 1) - w * 9 / 20, w * 9 / 10);
		}
		// The list is rebuilt on every activate, and the selection goes back to the first choice.
		menu.show(new String[] { texts[13], texts[1], texts[3] });
		menu.selected = 1;
		super.activate();
	}

	public boolean ready() {
		return true;
	}

	public void update() {
	}

	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.instance.getWidth(), GameScreen.instance.getHeight());
		menu.draw(g);
	}

	public void onFocus(boolean hasFocus) {
		GameScreen.instance.paused = !hasFocus;
	}

	public void onKey(int key) {
		short[] keys = GameScreen.instance.keyMap;
		// Down wraps from the last row to row 1 and up wraps from row 1 to the last row. With
		// count 3, row 2 plus down gives row 1.
		if (key == keys[1] || key == keys[9]) {
			if (++menu.selected >= menu.count)
				menu.selected = 1;
		} else if (key == keys[0] || key == keys[8]) {
			if (--menu.selected < 1)
				menu.selected = menu.count - 1;
		} else if (key == keys[4] || key == keys[12])
			choose(menu.selected);
	}

	public void onPointerReleased(int x, int y) {
		int lineHeight = menu.box.font.maxHeight;
		// Rows start one line below top - scrollY. With top 100, scrollY 0 and line height 12, a
		// tap at y 130 gives (130 - 112) / 12 = 1. A tap less than a line above that truncates to
		// 0 and is rejected.
		int row = (y - (menu.top - menu.scrollY + lineHeight)) / lineHeight;
		if (x > menu.left && x < menu.left + menu.width && row > 0 && row < menu.count)
			choose(row);
	}

	private void choose(int row) {
		if (row == 1) {
			game = new GameCanvas();
			// Side 0 is a person, sides 1-3 the computer at difficulty 3, all with units of stage 0.
			game.startGame(1, 2, 2, 2, 0, 3, 3, 3, 0, 0, 0, 0);
			game.enterGame();
			GameScreen.instance.setScreen(game);
		} else
			GameScreen.instance.stop(true);
	}
}
