package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.Host;

/**
 * Cell rules of the board. startGame(1, 2, 2, 2, ...) puts unit 0 of side s on cell 20+17*s
 * (stored 4*s+1) and units 1-3 on home cells 4*s+1..4*s+3; home cell 4*s stays free.
 */
public class GameCanvasCellsTest {

	private GameCanvas game;

	@Before
	public void setUp() throws Exception {
		game = Host.newMatch();
	}

	@After
	public void tearDown() {
		GameCanvas.currentLevel = GameCanvas.maxLevel;
	}

	private Unit unit(int side, int i) {
		return game.squads[game.squadIndex[side]].units[i];
	}

	private void assertCell(int cell, int first, int second, int waiting) {
		assertEquals(first, game.cells[cell][4]);
		assertEquals(second, game.cells[cell][5]);
		assertEquals(waiting, game.cells[cell][6]);
	}

	@Test
	public void claimAndReleaseCell() {
		assertEquals(0, game.claimCell(30, 6, 0));
		assertCell(30, 7, 0, 0);

		// Same side on cell 20 (18, 11): the earlier unit becomes second, at position 2.
		assertEquals(1, game.claimCell(20, 1, 0));
		assertCell(20, 2, 1, 0);
		assertEquals(152, unit(0, 0).targetX);
		assertEquals(88, unit(0, 0).targetY);

		// Another side on safe cell 37 shares instead of capturing.
		assertEquals(1, game.claimCell(37, 0, 0));
		assertCell(37, 1, 5, 0);

		// A third unit waits only when stepsLeft > 0.
		assertEquals(0, game.claimCell(20, 2, 0));
		assertCell(20, 2, 1, 0);
		assertEquals(4, game.claimCell(20, 2, 1));
		assertCell(20, 2, 1, 3);

		game.releaseCell(20, 2);
		assertCell(20, 2, 1, 0);
		game.releaseCell(20, 1);
		assertCell(20, 1, 0, 0);
		assertEquals(144, unit(0, 0).targetX);
	}

	@Test
	public void claimCellCapturesOnOpenCell() {
		Unit u = unit(2, 0);
		game.releaseCell(54, 8);
		game.claimCell(57, 8, 0);
		u.cell = 57;
		// Below the max level a captured unit goes home at once.
		GameCanvas.currentLevel = 0;
		assertEquals(3, game.claimCell(57, 0, 0));
		assertCell(57, 1, 0, 0);
		assertEquals(8, u.cell);
		assertEquals(9, game.cells[8][4]);
		assertTrue(game.squads[game.squadIndex[0]].captureBonus);
		assertFalse(game.squads[game.squadIndex[2]].captureBonus);
	}

	@Test
	public void barriersAreTwoUnitsOfOneSide() {
		game.claimCell(20, 1, 0);
		game.claimCell(37, 0, 0);
		assertTrue(game.isBarrier(20));
		assertFalse(game.isBarrier(37));
		assertFalse(game.isBarrier(21));
		assertTrue(game.isBarrierOf(20, 0));
		assertFalse(game.isBarrierOf(20, 1));
		assertFalse(game.isBarrierOf(37, 0));
	}

	@Test
	public void nextCellFollowsEachSidePath() {
		assertEquals(37, game.nextCell(5, false, 1, 1));
		assertEquals(41, game.nextCell(40, false, 1, 1));
		assertEquals(16, game.nextCell(83, false, 1, 1));
		assertEquals(83, game.nextCell(16, true, 1, 1));
		assertEquals(82, game.nextCell(83, true, 1, 1));
		assertEquals(84, game.nextCell(83, false, 1, 0));
		assertEquals(98, game.nextCell(49, false, 1, 2));
		assertEquals(48, game.nextCell(49, true, 1, 2));
		assertEquals(83, game.nextCell(84, true, 1, 0));
		assertEquals(49, game.nextCell(98, true, 1, 2));
		assertEquals(110, game.nextCell(111, true, 1, 3));
		assertEquals(127, game.nextCell(127, false, -1, 3));
		assertEquals(111, game.nextCell(127, false, 1, 3));

		// The stretch end leads to a free final cell, tried as +3, +1, +2, then +0.
		assertEquals(127, game.nextCell(111, false, 1, 3));
		game.claimCell(127, 12, 0);
		assertEquals(125, game.nextCell(111, false, 1, 3));
		game.claimCell(125, 13, 0);
		assertEquals(126, game.nextCell(111, false, 1, 3));
		game.claimCell(126, 14, 0);
		assertEquals(124, game.nextCell(111, false, 1, 3));
	}

	@Test
	public void findNextCellCountsStepsToAnotherSide() {
		assertEquals(12, game.findNextCell(false, 25, 0));
		// Backward it passes side 0's own cell 20 and wraps 16 -> 83 to reach side 3 on 71.
		assertEquals(22, game.findNextCell(true, 25, 0));

		// Another side as second occupant also counts.
		game.claimCell(30, 4, 0);
		game.claimCell(30, 0, 1);
		assertEquals(5, game.findNextCell(false, 25, 0));

		game.releaseCell(30, 4);
		game.releaseCell(37, 4);
		game.releaseCell(54, 8);
		game.releaseCell(71, 12);
		assertEquals(68, game.findNextCell(false, 20, 0));
		// From a stretch cell it also ends.
		assertEquals(68, game.findNextCell(true, 91, 0));
	}

	@Test
	public void cellPositionsInPixels() {
		// Centre: (grid + 2) * 8, also where the centre code is a shifting one.
		assertEquals(144, game.cellX(16, 0));
		assertEquals(144, game.cellY(24, 0));
		// Home cell 12 comes from layout set 1 (31, 13), not the table's (31, 14).
		assertEquals(120, game.cellY(12, 0));

		// Cell 16 (18, 3) code 16, cell 75 (26, 17) code 0.
		assertEquals(136, game.cellX(16, 1));
		assertEquals(152, game.cellX(16, 2));
		assertEquals(24, game.cellY(16, 1));
		assertEquals(216, game.cellX(75, 1));
		assertEquals(200, game.cellX(75, 2));

		// Cell 34 (5, 26) code 17, cell 24 (17, 18) code 1.
		assertEquals(200, game.cellY(34, 1));
		assertEquals(216, game.cellY(34, 2));
		assertEquals(40, game.cellX(34, 1));
		assertEquals(152, game.cellY(24, 1));
		assertEquals(136, game.cellY(24, 2));
	}

	@Test
	public void findFreeSlotSkipsHeldHomeCells() {
		game.claimCell(8, 8, 0);
		game.releaseCell(10, 10);
		assertEquals(10, game.findFreeSlot(2));
	}
}
