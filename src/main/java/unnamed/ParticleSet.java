package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleSet
{
	public ParticleSet( int capacity )
	{
		this.capacity = capacity;
		this.items = new Entity[ this.capacity ];
		this.count = 0;
	}

	public final void add( Entity pe )
	{
		// An entity added to a full set is dropped without notice.
		if( this.count < this.capacity )
			this.items[ this.count++ ] = pe;
	}

	/**
	 * Starts the animation and puts the entity into the set unless it is there already.
	 */
	public final void add( Entity pe, AnimSet set, int keyframe, int flags, int frame, int durationScale )
	{
		spawn( pe, set, keyframe, flags, frame, durationScale );
		for( int i = this.count - 1; i >= 0; i-- )
			if( this.items[ i ] == pe ) return;
		add( pe );
	}

	public final void remove( Entity pe )
	{
		for( int i = this.count - 1; i >= 0; i-- )
			if( this.items[ i ] == pe )
			{
				this.items[ i ] = this.items[ --this.count ];
				this.items[ this.count ] = null;
				return;
			}
	}

	private void sortByScreenY()
	{
		// This is a single backward pass. It carries the greatest screenY to index 0, which render
		// draws last.
		for( int i = this.count - 1; i > 0; i-- )
		{
			if( this.items[ i ].screenY > this.items[ i - 1 ].screenY )
			{
				Entity pe = this.items[ i ];
				this.items[ i ] = this.items[ i - 1 ];
				this.items[ i - 1 ] = pe;
			}
		}
	}

	public final void render( Graphics g )
	{
		sortByScreenY();
		for( int i = this.count - 1; i >= 0; i-- )
		{
			Entity pe = this.items[ i ];

			if( pe.type == 2 )
			{
				pe.sheet.draw( g, pe.frame, pe.offsetX + pe.screenX, pe.offsetY + pe.screenY - pe.lift, pe.flip & 15 );
			}
		}
	}

	public final void update()
	{
		for( int i = this.count - 1; i >= 0; i-- )
		{
			if( this.items[ i ].type != 2 ) continue;

			Entity pe = this.items[ i ];

			pe.screenX += pe.speedX;
			pe.screenY += pe.speedY;

			if( pe.animation != null )
			{
				if( pe.ticks > 0 ) pe.ticks--;
				if( pe.ticks == 0 )
				{
					// Each animation frame takes 4 ints in data.
					if( ++pe.step >= ( pe.animation.data.length >> 2 ) )
					{
						if( pe.animation.loopStart < 0 )
						{
							// The high nibble of flags picks the end action. 0x10 makes the
							// entity type 1, 0x20 holds the last frame, 0x40 calls reset(), and
							// anything else makes it type 0.
							switch( pe.flags & 0xF0 )
							{
								case 0x10:
									pe.type = 1;
									break;
								case 0x20:
									// ticks -1 is neither > 0 nor 0, so the frame stays frozen.
									pe.ticks = ( byte )( -1 );
									pe.step--;
									break;
								case 0x40:
									pe.reset();
									break;
								default:
									pe.type = 0;
									break;
							}
							continue;
						}
						pe.step = pe.animation.loopStart;
					}
					initFrame( pe );
				}
			}
		}
	}

	private static void initFrame( Entity pe )
	{
		int data = pe.step << 2;

		pe.frame = pe.animation.data[ data ];

		// Bits 8..15 of the fourth int are flip flags, XORed with flags bits 0..1. Those bits
		// also negate the x and y offsets below.
		pe.flip = ( byte )( ( pe.flags & 3 ) ^ ( ( pe.animation.data[ data + 3 ] >> 8 ) & 0xFF ) );
		pe.offsetX = ( byte )pe.animation.data[ data + 1 ];
		pe.offsetY = ( byte )pe.animation.data[ data + 2 ];
		if( ( pe.flags & 1 ) != 0 ) pe.offsetX = ( byte )( -pe.offsetX );
		if( ( pe.flags & 2 ) != 0 ) pe.offsetY = ( byte )( -pe.offsetY );

		// The low byte is the duration, scaled by durationScale. For example, 3 * 2 = 6 ticks. A
		// negative durationScale freezes the frame, and products above 127 wrap in the byte.
		pe.ticks = ( byte )( ( pe.animation.data[ data + 3 ] & 0xFF ) * pe.durationScale );
	}

	public final void spawn( Entity pe, AnimSet set, int keyframe, int flags, int frame, int durationScale )
	{
		pe.type = 2;
		pe.sheet = set.sheet;
		pe.animation = set.frames[ set.findFrame( keyframe ) ];
		pe.flags = ( byte )flags;
		pe.durationScale = ( byte )durationScale;
		pe.step = 0;
		initFrame( pe );
	}

	public int count;
	public int capacity;
	public Entity[] items;
}
