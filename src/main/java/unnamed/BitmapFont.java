/*
 * Loads a bitmap font from a resource stream and draws strings with it. The constructor reads a
 * header, an embedded image whose palette bytes are patched before it is decoded, and a table of
 * six-byte glyph records into glyphData, with glyphIndex mapping each character code to the offset
 * of its record. drawString and the width helpers look characters up through charCodeAt and
 * glyphIndex, then draw each glyph by clipping to its cell and drawing the whole image shifted
 * into place. A record is either plain, with its own image cell, or composite, which is a base
 * glyph plus an optional accent drawn at an offset.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	public final int charWidth( char c )
	{
		return widthOf( c );
	}

	private int widthOf( char ch )
	{
		// A space has no glyph, so it adds spaceWidth alone, without spacing.
		if( ch == ' ' )
			return spaceWidth;

		return glyphWidth( ch );
	}

	private int textWidth( String text )
	{
		int i = 0, result = 0;

		// The sum includes the spacing after the last glyph; for "ab" with widths 5 and 6 and
		// spacing 1 the result is 13.
		for( int j = text.length(); j != 0; j-- )
			result += widthOf( text.charAt( i++ ) );

		return result;
	}

	private int glyphWidth( char ch )
	{
		short glyphPtr = glyphIndex[ charCodeAt( String.valueOf( ch ), 0 ) ];
		// Byte 0 is 0 for a plain glyph, whose width is at byte 5; otherwise byte 1 holds the base
		// character's code and the base glyph's width is used. Both cases add spacing.
		return glyphData[ glyphPtr + 0 ] == 0 ? glyphData[ glyphPtr + 5 ] + spacing : glyphData[ glyphIndex[ glyphData[ glyphPtr + 1 ] & 0xFF ] + 5 ] + spacing;
	}

	private static int charCodeAt( String s, int i )
	{
		int c = s.charAt( i );
		// Codes up to 255 and from 0x100 to 0x1FF map to themselves; a higher code keeps only its
		// low byte plus 256, so 0x2019 becomes 281. Results above 255 need the 512-entry
		// glyphIndex.
		return ( c > 128 && ( c & 0xFF00 ) != 0 ? 256 + ( c & 0xFF ) : c );
	}

	private void appendPage( Image page )
	{
		// Grows pages by one and keeps earlier entries in order; when pages is null it starts a
		// one-element array.
		Image[] newPages = new Image[ pages == null ? 1 : pages.length + 1 ];
		for( int i = newPages.length - 2; i >= 0; i-- ) newPages[ i ] = pages[ i ];
		newPages[ newPages.length - 1 ] = page;
		pages = newPages;
	}

	public final int drawString( Graphics g, String text, int x, int y, int anchor )
	{
		// The low nibble of anchor multiplies half the text width, so 1 centres and 2
		// right-aligns; with width 41 and anchor 2, x moves by 40 because of the shift. The high
		// nibble does the same vertically with maxHeight.
		if( ( anchor & 0x0F ) != 0 )
			x -= ( textWidth( text ) >> 1 ) * ( anchor & 0x0F );

		if( ( anchor & 0xF0 ) != 0 )
			y -= ( maxHeight >> 1 ) * ( ( anchor >> 4 ) & 0x0F );

		// The caller's clip is saved so that every glyph starts from it, and it is put back after
		// the loop.
		int
			clipX = g.getClipX(),
			clipY = g.getClipY(),
			clipWidth = g.getClipWidth(),
			clipHeight = g.getClipHeight(),
			cx = x;

		short glyphPtr;
		int i = 0;

		for( int j = text.length(); j != 0; j-- )
		{
			int char_code = charCodeAt( text, i++ );

			switch( char_code )
			{
				case 32:
					x += spaceWidth;
					break;
				default:
					// A code with no entry reads 0 and so uses the record at offset 0, which is
					// the first glyph loaded.
					glyphPtr = glyphIndex[ char_code ];
					if( glyphData[ glyphPtr + 0 ] == 0 )
					{
						g.setClip( clipX, clipY, clipWidth, clipHeight );
						// The clip limits drawing to the glyph cell (width at byte 5, height at
						// byte 4, top at y plus byte 3). The image is shifted left by the cell's x
						// in byte 1 and up by its y in byte 2, so the cell lands at x.
						g.clipRect( x, y + glyphData[ glyphPtr + 3 ], glyphData[ glyphPtr + 5 ], glyphData[ glyphPtr + 4 ] );
						g.drawImage( image, x - ( glyphData[ glyphPtr + 1 ] & 0xFF ), y + glyphData[ glyphPtr + 3 ] - ( glyphData[ glyphPtr + 2 ] & 0xFF ), 0 );
						x += glyphData[ glyphPtr + 5 ] + spacing;
					}
					else
					{
						// composite glyph: base glyph plus an optional accent glyph
						short basePtr = glyphIndex[ glyphData[ glyphPtr + 1 ] & 0xFF ];
						g.setClip( clipX, clipY, clipWidth, clipHeight );
						g.clipRect( x, y + glyphData[ basePtr + 3 ], glyphData[ basePtr + 5 ], glyphData[ basePtr + 4 ] );
						g.drawImage( image, x - ( glyphData[ basePtr + 1 ] & 0xFF ), y + ( glyphData[ basePtr + 3 ] & 0xFF ) - ( glyphData[ basePtr + 2 ] & 0xFF ), 0 );

						// Accent code 0 means there is no accent. Otherwise the accent is drawn at
						// x and y plus the offsets in bytes 3 and 4, and it does not change the
						// advance.
						if( glyphData[ glyphPtr + 2 ] != 0 )
						{
							int char_idx = glyphData[ glyphPtr + 2 ] & 0xFF;
							char_idx = glyphIndex[ char_idx ];
							int xx, yy;
							xx = x + glyphData[ glyphPtr + 3 ];
							yy = y + glyphData[ glyphPtr + 4 ];
							g.setClip( clipX, clipY, clipWidth, clipHeight );
							g.clipRect( xx, yy + glyphData[ char_idx + 3 ], glyphData[ char_idx + 5 ], glyphData[ char_idx + 4 ] );
							g.drawImage( image, xx - ( glyphData[ char_idx + 1 ] & 0xFF ), yy + glyphData[ char_idx + 3 ] - ( glyphData[ char_idx + 2 ] & 0xFF ), 0 );
						}
						x += glyphData[ basePtr + 5 ] + spacing;
					}
					break;
			}
		}
		g.setClip( clipX, clipY, clipWidth, clipHeight );
		// Returns the advance measured from the anchored start, including the trailing spacing.
		return x - cx;
	}

	public final void dispose()
	{
		// drawString reads image, glyphIndex and glyphData, so the font cannot draw after this.
		if( pages != null )
		{
			for( int i = pages.length - 1; i >= 0; i-- )
				pages[ i ] = null;
			pages = null;
		}
		image = null;
		glyphIndex = null;
		glyphData = null;
		System.gc();
	}

	public BitmapFont( String fileName )
	{
		// Uses palette row 0 with indexed palette patching.
		this( fileName, 0, true );
	}

	public BitmapFont( String fileName, int palette, boolean indexed )
	{
		this( GameScreen.instance.openStream( fileName ), palette, indexed );
	}

	private BitmapFont( java.io.InputStream ris, int palette, boolean indexed )
	{
		try
		{
			DataInputStream dis = new DataInputStream( ris );

			// A first byte other than 2 returns at once and leaves every field at its default.
			if( 2 != dis.readByte() ) return;

			dis.readByte();

			int length = dis.readInt();
			byte[] data = new byte[ length ];
			dis.readFully( data );

			image = loadImage( new ByteArrayInputStream( data ), palette, indexed );
			appendPage( image );

			spaceWidth = dis.readByte();
			spacing = dis.readByte();
			short count = dis.readShort();

			byte extended, extendedCount;
			int plainCount;
			extended = dis.readByte();
			extendedCount = dis.readByte();
			// When extended > 0, the last extendedCount glyphs in the file are extended characters.
			if( extended <= 0 )
			{
				plainCount = count;
			}
			else plainCount = count - extendedCount;

			// Six bytes per glyph, with room for count + 2 records.
			glyphData = new byte[ ( count + 2 ) * 6 ];
			// 512 entries are needed only when extended codes get 256 added.
			if( extended > 0 && extendedCount > 0 ) glyphIndex = new short[ 512 ];
			else glyphIndex = new short[ 256 ];

			int offset = 0;
			maxHeight = 0;
			for( int i = 0; i < count; i++, offset += 6 )
			{
				int char_code = dis.readByte() & 0xFF;

				// glyphs past the first plainCount are extended characters
				if( i >= plainCount )
				{
					// Extended code 199 is stored at index 31; any other extended code moves up by
					// 256, so 65 becomes 321.
					if( char_code == 199 )
					{
						char_code = 31;
					}
					else
					{
						char_code += 256;
					}
				}

				// A plain record reads source x, source y, width, height, then y offset, filling
				// bytes 1, 2, 5, 4 and 3 in that order.
				glyphData[ offset + 0 ] = dis.readByte();
				if( glyphData[ offset + 0 ] == 0 )
				{
					glyphData[ offset + 1 ] = dis.readByte();
					glyphData[ offset + 2 ] = dis.readByte();
					glyphData[ offset + 5 ] = dis.readByte();
					glyphData[ offset + 4 ] = dis.readByte();
					glyphData[ offset + 3 ] = dis.readByte();
					// maxHeight ends as the largest y offset plus height over all plain glyphs;
					// drawString uses it for vertical anchoring.
					if( ( glyphData[ offset + 3 ] & 0xFF ) + glyphData[ offset + 4 ] > maxHeight )
						maxHeight = glyphData[ offset + 3 ] + glyphData[ offset + 4 ];
				}
				else
				{
					// A composite record reads the base code, the accent code and the accent's x
					// and y offsets; byte 5 is filled in the second pass.
					glyphData[ offset + 1 ] = dis.readByte();
					glyphData[ offset + 2 ] = dis.readByte();
					glyphData[ offset + 3 ] = dis.readByte();
					glyphData[ offset + 4 ] = dis.readByte();
				}

				// A later record with the same code replaces the earlier index entry.
				glyphIndex[ char_code ] = ( short )offset;
			}

			// This pass runs after every record is indexed, so a type 1 composite can copy its
			// base glyph's width into byte 5 whatever order the records came in.
			offset = 0;
			for( int i = 0; i < count; i++, offset += 6 )
			{
				if( glyphData[ offset + 0 ] == 1 )
				{
					int char_code = glyphData[ offset + 1 ] & 0xFF;
					if( char_code >= 0 && char_code <= glyphIndex.length )
					{
						glyphData[ offset + 5 ] = glyphData[ glyphIndex[ char_code ] + 5 ];
					}
				}
			}

			dis.close();
			System.gc();
		}
		catch( Exception ex )
		{
		}
	}

	/**
	 * The stream holds a row count, the entries per row, rows × entries × 3 palette bytes, one
	 * skipped byte, then a length-prefixed image. Any exception makes the result null.
	 */
	private Image loadImage( java.io.InputStream ris, int palette, boolean indexed )
	{
		Image result = null;
		try
		{
			DataInputStream dis = new DataInputStream( ris );

			rows = dis.readByte();

			// Only in indexed mode is a palette index past the last row clamped: with 4 rows,
			// palette 7 becomes 3.
			if( palette >= rows && indexed ) palette = rows - 1;
			byte width = dis.readByte();
			byte[] paletteData = new byte[ width * 3 * rows ];

			{
				for( int i = 0; i < paletteData.length; i++ )
					paletteData[ i ] = dis.readByte();
			}

			dis.readByte();

			int length = dis.readInt();
			byte[] pngData = new byte[ length ];
			GameScreen.readFully( ris, pngData, 0, length );

			// patch the palette chunk of the embedded image before decoding it
			if( indexed )
			{
				int d = 41;
				// Row palette starts at width × palette × 3; with width 16 and palette 2, the 48
				// bytes from 96 on are copied into the image from offset 41.
				int i0 = width * palette * 3;
				for( int i = 0; i < width * 3; i++ )
					pngData[ d++ ] = paletteData[ i0++ ];
			}
			else
			{
				int i0 = 44;
				// The low three bytes of palette are written from high to low at offsets 44 to 46.
				pngData[ i0++ ] = ( byte )( palette >> 16 );
				pngData[ i0++ ] = ( byte )( palette >> 8 );
				pngData[ i0++ ] = ( byte )( palette );
			}

			int chunkLength = GameScreen.readInt( pngData, 0x21 );
			// Decoder.decode covers chunkLength + 4 bytes from 0x25, and its result is stored at
			// 0x29 + chunkLength, which is the first byte after that span.
			int crc = Decoder.decode( pngData, 0x25, chunkLength + 4 );

			GameScreen.writeInt( crc, pngData, 0x29 + chunkLength );

			result = Image.createImage( pngData, 0, length );

			dis.close();
		}
		catch( Exception ex )
		{
		}
		return result;
	}

	public byte[] glyphData;
	public short[] glyphIndex;
	public Image image;
	public Image[] pages;
	public int maxHeight;
	public byte rows;
	public byte spaceWidth;
	public byte spacing;
}
