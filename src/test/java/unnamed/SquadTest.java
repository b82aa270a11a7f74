package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import app.Host;

public class SquadTest {

	private GameCanvas game;

	@Before
	public void setUp() throws Exception {
		game = Host.newMatch();
	}

	private void place(Unit u, int cell) {
		game.releaseCell(u.cell, u.slot);
		u.cell = cell;
		game.claimCell(cell, u.slot, 0);
	}

	private int choose(Squad s, int difficulty, int roll) {
		s.difficulty = (byte) difficulty;
		s.setRoll(roll);
		s.chooseMove();
		assertEquals(3, s.state);
		return s.current;
	}

	@Test
	public void unitsAreDrawnInTheirSideColour() throws Exception {
		int[] colour = new int[2];
		for (int k = 0; k < 2; k++) {
			Squad s = game.squads[k];
			SpriteSheet.Region r = s.sheet.frames[s.units[0].frame];
			Image im = Image.createImage(40, 40);
			s.sheet.draw(im.getGraphics(), s.units[0].frame, 20, 20, 0);
			int[] px = new int[1];
			im.getRGB(px, 0, 1, 20 + r.offsetX, 20 + r.offsetY, 1, 1);
			DataInputStream pal = new DataInputStream(getClass().getResourceAsStream("/f" + s.stage + '_' + s.index + ".pal"));
			assertEquals(pal.readUnsignedByte() << 16 | pal.readUnsignedByte() << 8 | pal.readUnsignedByte(), px[0] & 0xFFFFFF);
			colour[k] = px[0];
		}
		assertNotEquals(colour[0], colour[1]);
	}

	@Test
	public void sixes() {
		Squad s = game.squads[1];
		s.setRoll(6);
		s.setRoll(6);
		s.setRoll(3);
		s.setRoll(6);
		s.setRoll(6);
		assertEquals("another roll breaks the run", 2, s.repeatCount);
		assertEquals(37, s.units[0].cell);
		assertEquals(0, game.menu.count);
		s.setRoll(6);
		assertEquals(3, s.repeatCount);
		assertTrue(s.units[0].cell < 16);
		assertTrue(game.menu.count > 0);

		// every unit of side 2 out of home: a six counts seven
		Squad t = game.squads[2];
		place(t.units[1], 56);
		place(t.units[2], 58);
		place(t.units[3], 60);
		t.setRoll(6);
		assertEquals(7, t.steps);
		assertEquals(63, t.units[1].targetCell);
	}

	@Test
	public void movesOnAFiveAndPastBarriers() {
		Squad s = game.squads[1];
		s.setRoll(5);
		assertTrue("the unit outside waits while others can leave", s.units[0].blocked);
		for (int i = 1; i < 4; i++) {
			assertFalse(s.units[i].blocked);
			assertEquals(37, s.units[i].targetCell);
		}

		// two own units on the entry cell: nobody leaves home
		place(s.units[1], 37);
		s.setRoll(5);
		assertTrue(s.units[2].blocked);
		assertTrue(s.units[3].blocked);
		assertFalse(s.units[0].blocked);
		assertEquals(42, s.units[0].targetCell);

		// an own unit and an enemy there do not close it
		place(s.units[1], 5);
		place(game.squads[2].units[1], 37);
		s.setRoll(5);
		assertFalse(s.units[2].blocked);
		assertEquals(37, s.units[2].targetCell);

		// two units of side 0 on 74 stop side 3's unit on 71 from passing, not short of it
		Squad t = game.squads[3];
		place(game.squads[0].units[1], 74);
		place(game.squads[0].units[2], 74);
		t.setRoll(4);
		assertTrue(t.units[0].blocked);
		t.setRoll(2);
		assertFalse(t.units[0].blocked);
	}

	@Test
	public void computerChoice() {
		// On a 5 the first home unit leaves at once; by score the pick would rest on the random term, so eight tries.
		Squad s = game.squads[1];
		for (int k = 0; k < 8; k++)
			assertEquals(1, choose(s, 3, 5));
		assertEquals(5, s.units[1].moveBudget);

		// Unit 1 on 29 reaches its turn-off 32; unit 2 on 43 has an enemy just behind on 42.
		place(game.squads[0].units[0], 0);
		place(s.units[0], 4);
		place(s.units[1], 29);
		place(s.units[2], 43);
		place(game.squads[2].units[1], 42);
		assertEquals(1, choose(s, 1, 3));
		assertEquals("difficulty 2 runs from the threat", 2, choose(s, 2, 3));
		assertEquals("difficulty 3 avoids a threatened target", 1, choose(s, 3, 3));

		// an enemy on 46 to capture
		place(game.squads[3].units[1], 46);
		assertEquals(2, choose(s, 1, 3));
		place(game.squads[3].units[1], 13);

		// a barrier on 29 is kept
		place(s.units[3], 29);
		assertEquals(2, choose(s, 1, 3));
	}

	@Test
	public void captureBonusIsAnnouncedBeforeGoalBonus() {
		Squad s = game.squads[1];
		s.captureBonus = true;
		s.goalBonus = true;
		s.moveUnit(0, 0);
		s.tick();
		assertEquals(20, s.steps);
		assertEquals(8, s.state);
		s.moveUnit(0, 0);
		s.tick();
		assertEquals(10, s.steps);
		assertEquals(8, s.state);
	}
}
