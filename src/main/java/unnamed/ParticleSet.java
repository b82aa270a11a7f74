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
	public final void add( Entity pe, AnimSet set, int keyframe, int priority, int frame, int sign )
	{
		spawn( pe, set, keyframe, priority, frame, sign );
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

	private void sortByPriority()
	{
		// This is a single backward pass. It carries the greatest height to index 0, which render
		// draws last.
		for( int i = this.count - 1; i > 0; i-- )
		{
			if( this.items[ i ].height > this.items[ i - 1 ].height )
			{
				Entity pe = this.items[ i ];
				this.items[ i ] = this.items[ i - 1 ];
				this.items[ i - 1 ] = pe;
			}
		}
	}

	public final void render( Graphics g )
	{
		sortByPriority();
		for( int i = this.count - 1; i >= 0; i-- )
		{
			Entity pe = this.items[ i ];

			if( pe.type == 2 )
			{
				pe.state.draw( g, pe.score, pe.layer + pe.width, pe.flags + pe.height - pe.timer, pe.frame & 15 );
			}
		}
	}

	public final void update()
	{
		for( int i = this.count - 1; i >= 0; i-- )
		{
			if( this.items[ i ].type != 2 ) continue;

			Entity pe = this.items[ i ];

			pe.width += pe.speed;
			pe.height += pe.health;

			if( pe.animation != null )
			{
				if( pe.alpha > 0 ) pe.alpha--;
				if( pe.alpha == 0 )
				{
					// Each animation frame takes 4 ints in data.
					if( ++pe.direction >= ( pe.animation.data.length >> 2 ) )
					{
						if( pe.animation.loopStart < 0 )
						{
							// The high nibble of priority picks the end action. 0x10 makes the
							// entity type 1, 0x20 holds the last frame, 0x40 calls reset(), and
							// anything else makes it type 0.
							switch( pe.priority & 0xF0 )
							{
								case 0x10:
									pe.type = 1;
									break;
								case 0x20:
									// alpha -1 is neither > 0 nor 0, so the frame stays frozen.
									pe.alpha = ( byte )( -1 );
									pe.direction--;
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
						pe.direction = pe.animation.loopStart;
					}
					initFrame( pe );
				}
			}
		}
	}

	private static void initFrame( Entity pe )
	{
		int data = pe.direction << 2;

		pe.score = pe.animation.data[ data ];

		// Bits 8..15 of the fourth int are flip flags, XORed with priority bits 0..1. Those bits
		// also negate the x and y offsets below.
		pe.frame = ( byte )( ( pe.priority & 3 ) ^ ( ( pe.animation.data[ data + 3 ] >> 8 ) & 0xFF ) );
		pe.layer = ( byte )pe.animation.data[ data + 1 ];
		pe.flags = ( byte )pe.animation.data[ data + 2 ];
		if( ( pe.priority & 1 ) != 0 ) pe.layer = ( byte )( -pe.layer );
		if( ( pe.priority & 2 ) != 0 ) pe.flags = ( byte )( -pe.flags );

		// The low byte is the duration, scaled by team. For example, 3 * 2 = 6 ticks. A negative
		// team freezes the frame, and products above 127 wrap in the byte.
		pe.alpha = ( byte )( ( pe.animation.data[ data + 3 ] & 0xFF ) * pe.team );
	}

	public final void spawn( Entity pe, AnimSet set, int keyframe, int priority, int frame, int sign )
	{
		pe.type = 2;
		pe.state = set.sheet;
		pe.animation = set.frames[ set.findFrame( keyframe ) ];
		pe.priority = ( byte )priority;
		pe.team = ( byte )sign;
		pe.direction = 0;
		initFrame( pe );
	}

	public int count;
	public int capacity;
	public Entity[] items;
}
