/*
 * Reads a binary animation resource into an array of frames. Each frame holds a flat short array
 * with four values per part: a sprite index, an x offset, a y offset, and a 16-bit value built
 * from two bytes. The sprite index is remapped through the given sheet when one is passed. The
 * sheet reference is kept so unload can drop it along with the frames, and findFrame looks frames
 * up by id. If the resource is missing, frames is left unchanged.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Conjunto de animaciones y frames de ellas
public final class AnimSet
{
	
	public SpriteSheet sheet;
	public Frame [] frames;
	
	public final AnimSet load ( String source, SpriteSheet container ) throws IOException
	{
		InputStream iS;
		DataInputStream dataIn;

		int f;
		sheet = container; 
		final short offsetX = 0;
		final short offsetY = 0;
		if ( ( iS = getClass ().getResourceAsStream ( source ) ) != null )
		{
			dataIn = new DataInputStream ( iS );

			final short frameCount = dataIn.readShort ();
			Frame current;
			frames = new Frame [ frameCount ];
			for ( f = 0; f < frameCount; f++ )
			{
				current = new Frame ();
				current.id = dataIn.readShort ();
				current.loopStart = dataIn.readByte (); 
				short partCount = dataIn.readShort ();
				
				if ( partCount > 0 )
				{
					// Four shorts per part, so 3 parts give 12 entries at indices 0 to 11. A frame
					// with no parts keeps data null.
					current.data = new short [ partCount << 2 ];
					for ( int part = 0, prop = 0; part < partCount; part++, prop += 4 )
					{
						current.data [ prop + 0 ] = dataIn.readShort ();
						if ( container != null )
							current.data [ prop + 0 ] = (short) container.remap(current.data [ prop + 0 ]);
						current.data [ prop + 1 ] = (short) ( offsetX + dataIn.readShort () );
						current.data [ prop + 2 ] = (short) ( offsetY + dataIn.readShort () );
						byte pxLo = dataIn.readByte ();
						byte pxHi = dataIn.readByte ();
						// Bytes are read low first and combined: low 0x34 and high 0x12 give
						// 0x1234. The masks stop the sign of either byte from spreading into the
						// result.
						current.data [ prop + 3 ] = (short) ( pxLo & 0xff | ( pxHi << 8 & 0xff00 ) );
					}
				}

				frames [ f ] = current;
			}
					
			dataIn.close ();
		}

		return this;
	}
	
	public final void unload ()
	{
		Frame lastFrame;
		int f;
		if ( frames != null )
		{
			for ( f = frames.length - 1; f >= 0; f-- )
			{
				lastFrame = frames[f];
				lastFrame.data = null;
				frames [ f ] = null;
			}
			frames = null;
		}
		sheet = null;
		return;
	}
	
	public final int findFrame ( int frameId )
	{
		int p = frames.length - 1;
		// Searches from the end, so with duplicate ids the last match wins. Gives -1 when no frame
		// has the id, and needs frames to be loaded.
		for ( ; p >= 0 && frames[ p ].id != frameId; p-- );
		return p;
	}

}
