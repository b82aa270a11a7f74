package unnamed;

/**
 * PNG's CRC-32 (polynomial 0xEDB88320) of a chunk's type and data, which BitmapFont and
 * SpriteSheet write back after they replace a palette chunk.
 */
public final class Decoder
{
	private static int [] table;

	public static int decode ( byte [] data, int offset, int length )
	{
		if ( table == null )
		{
			table = new int [ 256 ];
			for ( int n = 0; n < 256; n++ )
			{
				int c = n;
				for ( int k = 0; k < 8; k++ )
					c = ( c & 1 ) != 0 ? 0xEDB88320 ^ ( c >>> 1 ) : c >>> 1;
				table [ n ] = c;
			}
		}
		int crc = 0xFFFFFFFF;
		for ( int i = offset; i < offset + length; i++ )
			crc = table [ ( crc ^ data [ i ] ) & 0xFF ] ^ ( crc >>> 8 );
		return crc ^ 0xFFFFFFFF;
	}
}
