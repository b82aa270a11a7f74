package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one PNG. A .s file holds a short frame count, then per frame the shorts image
 * number, x, y, width, height, offset x and offset y, then an int length and the PNG. A .pal file
 * holds the RGB bytes that replace the PNG's palette chunk, which must follow IHDR.
 */
public final class SpriteSheet
{
	public static final class Region
	{
		public short image, x, y, width, height, offsetX, offsetY;
	}

	public Region [] frames;
	public Image image;

	public final SpriteSheet load ( String sheet ) throws IOException
	{
		return load ( sheet, null, -1, -1 );
	}

	/**
	 * The two ints are not used.
	 */
	public final SpriteSheet load ( String sheet, String palette, int first, int last ) throws IOException
	{
		DataInputStream in = open ( sheet );
		frames = new Region [ in.readShort () ];
		for ( int f = 0; f < frames.length; f++ )
		{
			Region r = frames [ f ] = new Region ();
			r.image = in.readShort ();
			r.x = in.readShort ();
			r.y = in.readShort ();
			r.width = in.readShort ();
			r.height = in.readShort ();
			r.offsetX = in.readShort ();
			r.offsetY = in.readShort ();
		}
		byte [] png = new byte [ in.readInt () ];
		in.readFully ( png );
		in.close ();

		if ( palette != null )
		{
			// The palette bytes overwrite the chunk data at 41, and its CRC is written after it.
			int length = GameScreen.readInt ( png, 0x21 );
			in = open ( palette );
			in.readFully ( png, 0x29, length );
			in.close ();
			GameScreen.writeInt ( Decoder.decode ( png, 0x25, length + 4 ), png, 0x29 + length );
		}
		image = Image.createImage ( png, 0, png.length );
		return this;
	}

	private DataInputStream open ( String name ) throws IOException
	{
		InputStream in = getClass ().getResourceAsStream ( name );
		if ( in == null )
			throw new IOException ( name );
		return new DataInputStream ( in );
	}

	/**
	 * Returns the index of the frame that holds the given image number, or -1.
	 */
	public final int remap ( int imageNumber )
	{
		int f = frames.length - 1;
		for ( ; f >= 0 && frames [ f ].image != imageNumber; f-- );
		return f;
	}

	/**
	 * Bit 0 of flip mirrors left-right and bit 1 top-bottom; the offset is mirrored with them.
	 */
	public final void draw ( Graphics g, int frame, int x, int y, int flip )
	{
		Region r = frames [ frame ];
		int dx = ( flip & 1 ) != 0 ? -r.offsetX - r.width : r.offsetX;
		int dy = ( flip & 2 ) != 0 ? -r.offsetY - r.height : r.offsetY;
		int transform = ( flip & 1 ) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		if ( ( flip & 2 ) != 0 )
			transform = transform == Sprite.TRANS_MIRROR ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
		g.drawRegion ( image, r.x, r.y, r.width, r.height, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT );
	}

	public final void unload ()
	{
		frames = null;
		image = null;
	}
}
