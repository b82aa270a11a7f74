/*
 * Splits text into lines no wider than a pixel width, measured with a BitmapFont. wrapText turns
 * each char into one byte and passes them to wrapStream. wrapStream fills a line buffer, ends a
 * line at a newline or, when the width is passed, at the last space, and carries an unfinished
 * word over to the next line.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class TextWrapper
{
	public static String[] wrapText( String text, BitmapFont textSprite, int width )
	{
		if( text == null )
			return null;

		byte[] textData = new byte[ text.length() ];
		// Only the low byte of each char is kept, so the code of any char above 255 is reduced to
		// that byte.
		for( int i = text.length() - 1; i >= 0; i-- )
			textData[ i ] = ( byte )text.charAt( i );

		try
		{
			String[] result;
			ByteArrayInputStream finputStream;

			result = wrapStream( finputStream = new ByteArrayInputStream( textData ), textSprite, width );

			finputStream.close();
			return result;
		}
		catch( IOException ex )
		{
			return null;
		}
	}

	private static String[] wrapStream( InputStream inputStream, BitmapFont textSprite, int width )throws IOException
	{
		// A null stream or font, or a width of zero or less, gives null.
		if( inputStream == null || textSprite == null || width <= 0 )
			return null;

		Vector vResult = new Vector();

		char[] buffer;
		// One line holds at most 256 characters.
		buffer = new char[ 0x0100 ];

		// x is the pixel width of the line so far, y the number of characters buffered, and last
		// the index of the latest space.
		short x = 0, y = 0, last = 0;

		int ch = inputStream.read();

		while( ch != -1 )
		{
			char c = ( char )( ( ch ) & 0xFF );
			buffer[ y ] = c;
			// A line end takes no room, so the line before it is never cut for it.
			if( c != '\n' )
				x += textSprite.charWidth( c );

			if( c == ' ' )
			{
				// A space at the start of a line is not stored, nor counted.
				if( y == 0 )
				{
					x = 0;
					ch = inputStream.read();
					continue;
				}

				last = y;
			}

			if( x <= width )
			{
				if( c == '\n' )
				{
					vResult.addElement( new String( buffer, 0, y ) );
					x = y = last = 0;
				}
				else
					y++;
			}
			else
			{
				// With no space to break at, the line is cut just before the current character.
				if( last == 0 )
				{
					vResult.addElement( new String( buffer, 0, y ) );
					last = ( short )( y - 1 );
				}
				else
				{
					vResult.addElement( new String( buffer, 0, last ) );
				}

				if( c == ' ' || c == '\n' )
					x = y = last = 0;
				else
				{
					short temp = ( short )( last + 1 );
					x = last = 0;

					// move the unfinished word to the start of the next line
					for( int i = 0, j = temp, size = y - temp; i <= size; i++, j++ )
					{
						buffer[ i ] = buffer[ j ];
						x += textSprite.charWidth( buffer[ i ] );
					}
					y -= temp - 1;
				}
			}

			ch = inputStream.read();
		}

		// A final partial line is kept, and empty input still gives one empty string.
		if( y != 0 || vResult.size() == 0 )
			vResult.addElement( new String( buffer, 0, y ) );

		String[] result = new String[ vResult.size() ];
		vResult.copyInto( result );
		return result;
	}
}
