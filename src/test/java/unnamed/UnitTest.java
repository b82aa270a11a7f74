/*
 * Drives Unit movement on a fresh match, mostly with the side-1 squad. place moves a unit's cell
 * claim and aims its target at that cell. run calls advance until it returns a nonzero code. Codes
 * seen here are 1 on reaching the goal, 2 for a plain move, 3 when the move captures, and 5 when a
 * walk home ends.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import app.Host;

public class UnitTest {

	private GameCanvas game;
	private Squad s;

	@Before
	public void setUp() throws Exception {
		game = Host.newMatch();
		s = game.squads[1];
	}

	private void place(Unit u, int cell) {
		game.releaseCell(u.cell, u.slot);
		u.cell = cell;
		game.claimCell(cell, u.slot, 0);
		u.setTarget(game.cellX(cell, 0), game.cellY(cell, 0), true);
	}

	/** Advances the unit until it reports something; 0 if it never does. */
	private static int run(Unit u) {
		// The 500-call cap keeps a unit that never reports from hanging the test.
		for (int i = 0; i < 500; i++) {
			int code = u.advance();
			if (code != 0)
				return code;
		}
		return 0;
	}

	@Test
	public void advanceCodes() {
		Unit u = s.units[0];
		Unit passed = game.squads[2].units[1];
		Unit hit = game.squads[2].units[2];
		place(passed, 38);
		place(hit, 40);
		// Unit 0 starts on 37, so 3 steps aim at 40; the code arrives while it is still on 39.
		s.moveUnit(0, 3);
		assertEquals(3, run(u));
		assertEquals("reported on the step onto 40", 39, u.cell);
		assertEquals(6, hit.mode);
		// Index 4 of a cell's row holds slot + 1 of the unit claimed there, and 0 once released.
		assertEquals("an enemy passed over stays", passed.slot + 1, game.cells[38][4]);

		// a normal move; the own unit it joins on 45 is moved aside and reports nothing
		Unit v = s.units[1];
		Unit joined = s.units[2];
		place(v, 43);
		place(joined, 45);
		s.moveUnit(1, 2);
		assertEquals(2, run(v));
		assertEquals(45, v.cell);
		assertFalse(v.selected);
		assertEquals(0, run(joined));

		// from the last stretch cell 97 into the goal
		Unit w = s.units[3];
		place(w, 97);
		s.moveUnit(3, 1);
		assertEquals(1, run(w));
		assertTrue(w.cell >= 112);
		assertNotEquals(1, w.advance());
	}

	@Test
	public void advanceOntoACellHoldingTwo() {
		// on the track: the older occupant is the enemy and goes home; the own unit stays
		Unit u = s.units[2];
		Unit enemy = game.squads[2].units[1];
		Unit own = s.units[3];
		place(enemy, 40);
		game.releaseCell(own.cell, own.slot);
		own.cell = 40;
		// Claimed with index 1 after the enemy, so the enemy is the older occupant. The
		// home-leaving case below reverses the order, and the enemy still goes home.
		game.claimCell(40, own.slot, 1);
		place(u, 38);
		s.moveUnit(2, 2);
		assertEquals(3, run(u));
		assertEquals(6, enemy.mode);
		assertNotEquals(6, own.mode);
		assertEquals("celebrates on 39", 5, u.mode);

		// leaving home: the newer occupant of the entry cell is the enemy and goes home
		Unit v = s.units[1];
		Unit other = game.squads[3].units[1];
		game.releaseCell(other.cell, other.slot);
		other.cell = 37;
		game.claimCell(37, other.slot, 1);
		s.moveUnit(1, 5);
		assertEquals(3, run(v));
		assertEquals(6, other.mode);
		assertNotEquals(6, s.units[0].mode);
		assertTrue(v.cell < 16);
		assertEquals("keeps its hop and waits", 1, v.moveBudget);
		assertEquals(10, v.mode);
	}

	@Test
	public void respawn() {
		// currentLevel is static, so finally restores it for the other tests.
		int level = GameCanvas.currentLevel;
		Unit u = s.units[0];
		try {
			GameCanvas.currentLevel = 1;
			place(s.units[1], 4);
			// At level 1, the unit moves at once: unit 1 holds 4, so it takes 5, frees 37 and gets
			// that cell's Y immediately.
			assertTrue(u.respawn());
			assertEquals("the first free home cell", 5, u.cell);
			assertEquals(u.slot + 1, game.cells[5][4]);
			assertEquals(0, game.cells[37][4]);
			assertEquals(game.cellY(5, 0), u.curY);
			assertEquals(0, u.mode);
		} finally {
			GameCanvas.currentLevel = level;
		}

		Unit v = s.units[2];
		place(v, 50);
		// At the match's own level, respawn returns false and the unit walks home selected, with
		// the cursor lifted to its screen height until code 5 clears the selection.
		assertFalse(v.respawn());
		assertEquals(6, v.cell);
		assertEquals(8, v.mode);
		assertSame(v, game.selectedUnit);
		assertEquals(2, game.cursor.type);
		assertEquals(1, game.cursor.frame);
		assertEquals(v.screenY, game.cursor.lift);
		assertNotEquals("walks home", game.cellY(6, 0), v.curY);
		assertEquals(5, run(v));
		assertEquals(game.cellY(6, 0), v.curY);
		assertNull(game.selectedUnit);
	}

	@Test
	public void respawnDuringThePauseBelowView2() {
		int level = GameCanvas.currentLevel;
		Unit u = s.units[0];
		try {
			GameCanvas.currentLevel = 0;
			// as showPause starts it
			u.mode = 4;
			// Flag 0x40 has the animation's end call reset on the unit. After respawn, step must
			// stay within the parts of the animation the unit then holds.
			game.sprites.add(u, u.anims, 4 + u.frameBase, u.frameFlags | 0x40, 0, 2);
			assertTrue(u.respawn());
			for (int i = 0; i < 1000; i++)
				game.sprites.update();
			assertTrue(u.step >= 0 && u.step < u.animation.data.length >> 2);
		} finally {
			GameCanvas.currentLevel = level;
		}
	}
}
