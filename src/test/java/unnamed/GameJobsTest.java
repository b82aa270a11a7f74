/*
 * The tests call update and paint directly instead of waiting for the loop, so each frame() is one
 * step of the match. The phases seen are 4 while a message shows, 1 in play, 5 while the dice roll
 * and 2 after the match ends. Squad state 3 means a unit is moving and 4 means a message shows.
 * The place helper moves units between cells through releaseCell and claimCell, so the occupancy
 * that claimCell and nextCell read stays right.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import app.Host;

/**
 * A match built the way the main menu builds it, driven frame by frame.
 */
public class GameJobsTest {

	private GameScreen screen;
	private GameCanvas game;
	private Graphics g;

	@Before
	public void setUp() throws Exception {
		game = Host.newMatch();
		screen = GameScreen.instance;
		game.ready();
		g = Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics();
	}

	private void frame() {
		game.update();
		game.paint(g);
	}

	/**
	 * keys[12] closes the shown message, and the paint runs before the assertions read phase and
	 * menu.
	 */
	private void closeMessage() {
		game.onKey(screen.keyMap[12]);
		game.paint(g);
	}

	private void place(Unit u, int cell) {
		// The old cell is released before the new one is claimed. stepsLeft 0 means the unit never
		// waits on a full cell.
		game.releaseCell(u.cell, u.slot);
		u.cell = cell;
		game.claimCell(cell, u.slot, 0);
		u.setTarget(game.cellX(cell, 0), game.cellY(cell, 0), true);
	}

	@Test
	public void matchStartsWithBoardUnitsAndAMessageThatAKeyOrTapCloses() {
		assertNotNull(game.camera.leftImage);
		// There is one sprite for each unit of the four squads, plus three more.
		assertEquals(4 * Squad.unitCount + 3, game.sprites.count);
		assertEquals(4, game.phase);
		// Only the first five characters are compared against the first line of the shown message.
		assertEquals(GameCanvas.ingameTexts[5].substring(0, 5), game.menu.items[0].substring(0, 5));
		closeMessage();
		assertEquals(0, game.menu.count);
		assertEquals(1, game.phase);

		game.showMessage(GameCanvas.ingameTexts[5], 0);
		// A tap anywhere closes the message as well.
		game.onPointerReleased(10, 10);
		game.paint(g);
		assertEquals(0, game.menu.count);
	}

	@Test
	public void aTurnRollsTheDiceAndTheRollDecidesTheMove() {
		closeMessage();
		boolean rolled = false;
		// Runs up to 2000 frames, closing messages, until a roll (phase 5) has been seen and the
		// phase has left both 5 and 4.
		for (int i = 0; i < 2000 && !(rolled && game.phase != 5 && game.phase != 4); i++) {
			if (game.phase == 4)
				closeMessage();
			rolled |= game.phase == 5;
			frame();
		}
		Squad s = game.squads[game.currentSquad];
		assertTrue(rolled);
		assertEquals(46, game.spinner.tick);
		// A six gives 7 steps, and any other roll gives as many steps as it shows.
		assertTrue(s.steps == game.spinner.roll || game.spinner.roll == 6 && s.steps == 7);
	}

	@Test
	public void aPersonCyclesUnitsMovesOneAndIsToldWhenNothingMoves() {
		closeMessage();
		game.currentSquad = 0;
		Squad s = game.squads[0];
		// Side 0's unit 1 is put on cell 40. One tick with keys[13] held moves the selection to
		// another unit that is not blocked.
		place(s.units[1], 40);
		s.setRoll(3);
		int first = s.current;
		screen.keyPressed(screen.keyMap[13]);
		s.tick();
		screen.keyReleased(screen.keyMap[13]);
		assertTrue(s.current != first && !s.units[s.current].blocked);

		Unit u = s.units[s.current];
		int from = u.cell;
		// keys[12] starts the move, and state 3 lasts until the unit has gone 3 cells on.
		screen.keyPressed(screen.keyMap[12]);
		s.tick();
		screen.keyReleased(screen.keyMap[12]);
		assertEquals(3, s.state);
		for (int i = 0; i < 200 && s.state == 3; i++)
			frame();
		assertEquals(from + 3, u.cell);

		// With one unit free it moves without a key.
		place(s.units[1], 1);
		s.setRoll(2);
		s.tick();
		assertEquals(3, s.state);
		assertSame(s.units[0], s.units[s.current]);
		for (int i = 0; i < 200 && s.state == 3; i++)
			frame();

		// With every unit at home and a roll of 3 nothing can move, so the squad goes to state 4
		// and shows a message.
		place(s.units[0], 0);
		s.setRoll(3);
		s.tick();
		assertEquals(4, s.state);
		assertTrue(game.menu.count > 0);
	}

	@Test
	public void theComputerTakesAUnitOutOnAFive() {
		// On a 5 the computer takes a home unit out (mode 7) to cell 37, side 1's board cell 20 +
		// 17 * 1, where unit 0 already stands.
		Squad s = game.squads[1];
		s.setRoll(5);
		s.tick();
		assertEquals(3, s.state);
		assertEquals(7, s.units[s.current].mode);
		assertTrue(s.current != 0);
		assertEquals(37, s.units[s.current].targetCell);
	}

	@Test
	public void theFourthUnitInTheGoalEndsTheMatchWithTheFlag() {
		closeMessage();
		Squad s = game.squads[0];
		for (int i = 1; i < 4; i++)
			place(s.units[i], 111 + i);
		place(s.units[0], 90);
		s.finished = 3;
		s.moveUnit(0, 1);
		for (int i = 0; i < 200 && game.phase != 2; i++)
			frame();
		assertEquals(2, game.phase);
		assertEquals(2, game.flagSprite.type);
		assertTrue(s.units[0].cell >= 112);
		frame();

		// After the end, keys[14] sets mode 1 and queues the main menu. mode is then reset so that
		// the shared main menu is left as it was.
		game.onKey(screen.keyMap[14]);
		assertEquals(1, app.App.mainMenu.mode);
		assertSame(app.App.mainMenu, screen.nextScreen);
		app.App.mainMenu.mode = 0;
	}

	@Test
	public void theFourthUnitInTheGoalOnASixEndsTheMatchToo() {
		closeMessage();
		Squad s = game.squads[0];
		for (int i = 1; i < 4; i++)
			place(s.units[i], 111 + i);
		place(s.units[0], 84);
		s.finished = 3;
		s.setRoll(6);
		// Seven steps stand for a six, matching what a roll of 6 gives.
		s.moveUnit(0, 7);
		for (int i = 0; i < 200 && s.state == 3; i++)
			frame();
		// More frames after the move let the end of the match be reached.
		for (int i = 0; i < 50; i++)
			frame();
		assertTrue(s.units[0].cell >= 112);
		assertEquals(2, game.phase);

		game.onKey(screen.keyMap[14]);
		assertSame(app.App.mainMenu, screen.nextScreen);
		app.App.mainMenu.mode = 0;
	}

	@Test
	public void theCameraFollowsTheUnitAndKeysAndDragsPanIt() {
		closeMessage();
		Squad s = game.squads[game.currentSquad];
		game.paint(g);
		Unit u = s.units[s.current];
		// In state 6 with turnTimer running, each update closes a quarter of the gap: from 100
		// behind the unit to 75.
		s.state = 6;
		game.turnTimer = 20;
		int target = u.screenX - game.camera.offsetX;
		game.cameraX = target - 100;
		game.update();
		assertEquals(target - 75, game.cameraX);

		s.state = 8;
		game.cameraX = game.cameraY = 300;
		// In state 8, keys[3] pans 10 right, and keys[15] pans 10 left and 10 up. The camera
		// offset stays at centerX - cameraX.
		screen.keyPressed(screen.keyMap[3]);
		game.update();
		screen.keyReleased(screen.keyMap[3]);
		assertEquals(310, game.cameraX);
		screen.keyPressed(screen.keyMap[15]);
		game.update();
		screen.keyReleased(screen.keyMap[15]);
		assertEquals(300, game.cameraX);
		assertEquals(290, game.cameraY);
		assertEquals(game.camera.centerX - 300, game.camera.offsetX);

		// The release sets the drag anchor. Dragging the pointer 20 left and 10 down moves the
		// camera 20 right and 10 up.
		game.onPointerReleased(100, 100);
		game.onPointerDragged(80, 110);
		assertEquals(320, game.cameraX);
		assertEquals(280, game.cameraY);
		// a press elsewhere starts the next drag where it is
		game.onPointerPressed(40, 40);
		game.onPointerDragged(42, 41);
		assertEquals(318, game.cameraX);
		assertEquals(279, game.cameraY);
	}
}
