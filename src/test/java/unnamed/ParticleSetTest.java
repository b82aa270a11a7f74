/*
 * Tests ParticleSet's frame timing, end-of-animation actions and membership list. anim builds a
 * one-frame AnimSet whose parts carry only a duration, and tick runs update a given number of
 * times. Each test then reads the entity's step and type after a counted number of ticks.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParticleSetTest {

	/**
	 * Counts reset calls, so the flag 0x40 case can see the end action reach the entity.
	 */
	static final class Resettable extends Entity {
		int resets;

		public void reset() {
			resets++;
		}
	}

	/** One animation with id 7; each part lasts its duration in ticks (times the durationScale). */
	private static AnimSet anim(int loopStart, int[] durations) {
		Frame f = new Frame();
		f.id = 7;
		f.loopStart = (byte) loopStart;
		// Each part takes four shorts; only the fourth, the duration, is set.
		f.data = new short[durations.length << 2];
		for (int i = 0; i < durations.length; i++)
			f.data[(i << 2) + 3] = (short) durations[i];
		AnimSet set = new AnimSet();
		set.frames = new Frame[] { f };
		return set;
	}

	private static void tick(ParticleSet ps, int n) {
		for (int i = 0; i < n; i++)
			ps.update();
	}

	@Test
	public void framesLastDurationTimesSignAndLoopBackToLoopStart() {
		ParticleSet ps = new ParticleSet(4);
		Entity e = new Entity();
		// With scale 2, part 0 lasts 3*2 = 6 ticks and parts 1 and 2 last 2 each. So step becomes
		// 1 after tick 6 and 2 after tick 8, and after tick 10 it wraps to loopStart 1, not 0.
		ps.add(e, anim(1, new int[] { 3, 1, 1 }), 7, 0, 0, 2);
		tick(ps, 5);
		assertEquals(0, e.step);
		tick(ps, 1);
		assertEquals(1, e.step);
		tick(ps, 2);
		assertEquals(2, e.step);
		tick(ps, 2);
		assertEquals(1, e.step);
		assertEquals(2, e.type);
	}

	/** Plays a two-frame animation without loop to its end with the given flags. */
	private static Entity playToEnd(Entity e, int flags) {
		ParticleSet ps = new ParticleSet(4);
		ps.add(e, anim(-1, new int[] { 1, 1 }), 7, flags, 0, 1);
		tick(ps, 1);
		assertEquals(2, e.type);
		tick(ps, 1);
		return e;
	}

	@Test
	public void endActionFollowsHighNibbleOfPriority() {
		assertEquals(1, playToEnd(new Entity(), 0x10).type);
		assertEquals(0, playToEnd(new Entity(), 0x00).type);

		Resettable r = new Resettable();
		playToEnd(r, 0x40);
		assertEquals(1, r.resets);

		ParticleSet ps = new ParticleSet(4);
		Entity held = new Entity();
		ps.add(held, anim(-1, new int[] { 1, 1 }), 7, 0x20, 0, 1);
		tick(ps, 5);
		assertEquals(2, held.type);
		assertEquals(1, held.step);
	}

	@Test
	public void addPutsAnEntityInOnceAndRemoveTakesItOut() {
		ParticleSet ps = new ParticleSet(4);
		AnimSet set = anim(0, new int[] { 1 });
		Entity a = new Entity(), b = new Entity();
		ps.add(a, set, 7, 0, 0, 1);
		ps.add(a, set, 7, 0, 0, 1);
		// A second add of the same entity leaves count at 1. Remove shifts later items down and
		// clears the freed slot.
		assertEquals(1, ps.count);
		ps.add(b, set, 7, 0, 0, 1);
		ps.remove(a);
		assertEquals(1, ps.count);
		assertSame(b, ps.items[0]);
		assertNull(ps.items[1]);
	}
}
