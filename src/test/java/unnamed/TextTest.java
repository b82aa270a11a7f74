/*
 * Exercises text and image helpers against the bundled /font.fnt resource. It covers BitmapFont
 * drawing and measuring, loading a font from a stream that yields one byte per read, TextWrapper
 * line breaking, TextBox scroll limits, AnimSet lookup by id and Backdrop scroll clamping. setUp
 * starts the Host before building the font.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import app.Host;

public class TextTest {

	private BitmapFont font;

	@Before
	public void setUp() throws Exception {
		Host.start();
		font = new BitmapFont("/font.fnt");
	}

	/** Draws on black and returns the first and last columns that the glyphs touched. */
	private int[] drawnColumns(String text, int x, int anchor, int[] width) {
		Image im = Image.createImage(100, 20);
		Graphics g = im.getGraphics();
		g.fillRect(0, 0, 100, 20);
		width[0] = font.drawString(g, text, x, 5, anchor);
		int[] px = new int[100 * 20];
		im.getRGB(px, 0, 100, 0, 0, 100, 20);
		// A pixel that differs from the top-left one counts as drawn; if nothing differs, the
		// result stays {100, -1}.
		int first = 100, last = -1;
		for (int i = 0; i < px.length; i++)
			if (px[i] != px[0]) {
				first = Math.min(first, i % 100);
				last = Math.max(last, i % 100);
			}
		return new int[] { first, last };
	}

	@Test
	public void drawStringAnchorsAndAdvance() {
		int[] w = new int[1];
		int[] cols = drawnColumns("A B", 50, 0, w);
		assertEquals(font.charWidth('A') + font.spaceWidth + font.charWidth('B'), w[0]);
		assertEquals(50, cols[0]);
		int ab = font.charWidth('A') + font.charWidth('B');
		// Anchor 0 starts the text at x, anchor 1 centres it so it starts ab/2 left of x, and
		// anchor 2 ends it before x.
		assertEquals(50 - ab / 2, drawnColumns("AB", 50, 1, w)[0]);
		cols = drawnColumns("AB", 50, 2, w);
		assertEquals(50 - ab, cols[0]);
		assertTrue(cols[1] < 50);
	}

	/** Hands out one byte per read, as a resource stream in a jar may. */
	static final class OneByteReads extends FilterInputStream {
		OneByteReads(InputStream in) {
			super(in);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			// Capping each bulk read at one byte means the font loads whole only if the loader
			// keeps reading until it has every byte it asked for.
			return super.read(b, off, Math.min(len, 1));
		}
	}

	@Test
	public void aFontReadInPiecesLoadsWholeAndMeasuresItsExtendedGlyphs() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream res = getClass().getResourceAsStream("/font.fnt");
		for (int c; (c = res.read()) != -1;)
			out.write(c);
		// one more glyph, the file's last: extended char 256 + 0xAC, plain, 5 wide and 7 high
		out.write(new byte[] { (byte) 0xAC, 0, 0, 0, 5, 7, 0 });
		byte[] f = out.toByteArray();
		// Skips the 6-byte header, the block whose length the int at offset 2 gives, and two more
		// bytes. The byte after that offset is then raised by one to count the appended glyph.
		int countOffset = 6 + GameScreen.readInt(f, 2) + 2;
		f[countOffset + 1]++;
		f[countOffset + 2] = f[countOffset + 3] = 1;

		Constructor<BitmapFont> c = BitmapFont.class.getDeclaredConstructor(InputStream.class, int.class, boolean.class);
		c.setAccessible(true);
		// The constructor is reached by reflection so the test can hand it the piecewise stream.
		BitmapFont pieces = c.newInstance(new OneByteReads(new ByteArrayInputStream(f)), 0, true);
		assertEquals(font.spaceWidth, pieces.spaceWidth);
		assertEquals(font.maxHeight, pieces.maxHeight);
		assertEquals(font.charWidth('A'), pieces.charWidth('A'));
		// measured as drawString indexes it, not by its raw code
		assertEquals(5 + font.spacing, pieces.charWidth('\u20AC'));
	}

	@Test
	public void wrapTextBreaksAtSpacesCutsLongWordsAndHonoursNewlines() {
		// every glyph of the font is 6 wide, a space 3
		assertArrayEquals(new String[] { "ab cd", "ef" }, TextWrapper.wrapText("ab cd ef", font, 30));
		// Four glyphs measure 24 > 20, so a word with no space is cut every three glyphs (18).
		assertArrayEquals(new String[] { "abc", "def", "gh" }, TextWrapper.wrapText("abcdefgh", font, 20));
		// At width 27, "ab cd" fits exactly, so this break comes from the newline.
		assertArrayEquals(new String[] { "ab cd", "ef" }, TextWrapper.wrapText("ab cd\nef", font, 27));
	}

	@Test
	public void textBoxPagesStopAtTheEnds() {
		TextBox box = new TextBox(0, 0, 100, 2 * font.maxHeight);
		box.font = font;
		box.setText("a\nb\nc\nd\ne");
		// Five lines in a box two lines high give maxScroll 2; three scrolls each way stop at 2
		// and at 0.
		assertEquals(2, box.maxScroll);
		for (int i = 0; i < 3; i++)
			box.scrollDown();
		assertEquals(2, box.scrollIndex);
		for (int i = 0; i < 3; i++)
			box.scrollUp();
		assertEquals(0, box.scrollIndex);
	}

	@Test
	public void animSetLoadsFramesAndFindsThemById() throws Exception {
		AnimSet set = new AnimSet().load("/ficha0.ani", new SpriteSheet().load("/ficha0.s"));
		Frame f = set.frames[set.findFrame(4)];
		assertEquals(4, f.id);
		assertEquals(-1, f.loopStart);
		// the fourth short of a part is read low byte first: flags 1, duration 6
		assertEquals(0x106, set.frames[set.findFrame(16)].data[3]);
		assertEquals(-1, set.findFrame(3));
	}

	@Test
	public void backdropScrollIsClampedToTheImage() {
		Backdrop b = new Backdrop();
		b.width = 400;
		b.height = 300;
		b.setBounds(0, 0, 177, 121);
		// Offsets stay between view minus image size (177 - 400 = -223, 121 - 300 = -179) and 0.
		b.scrollTo(-1000, -1000);
		assertEquals(0, b.offsetX);
		assertEquals(0, b.offsetY);
		b.scrollTo(9999, 9999);
		assertEquals(177 - 400, b.offsetX);
		assertEquals(121 - 300, b.offsetY);
	}
}
