/*
 * Plays a short animation from the sprite sheet that load reads, and load must run before draw.
 * reset picks a random roll of 1 to 6 and clears the counters, and advance counts ticks up to 46
 * and then reports that the run is done. draw shows fixed frames that shake vertically for the
 * first 14 ticks, then moves a sprite right in 12 steps along a curved path and holds it there
 * with the frame chosen by the roll.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class IntroAnim
{
	public IntroAnim()
	{
		// stepWidth is static, so each new instance resets it from the screen width, for example
		// 240 / 30 = 8.
		stepWidth = GameScreen.instance.getWidth() / 30;
	}

	public final void load()throws IOException
	{
		this.sprite = new SpriteSheet();
		this.sprite.load( "/dado.s" );
		this.jumpHeight = this.sprite.frames[ 0 ].height * 8 / 20;
	}

	public final void unload()
	{
		this.sprite.unload();
		this.sprite = null;
	}

	public final void reset()
	{
		this.roll = App.randomInt( 6 ) + 1;
		this.tick = 0;
		this.spawnCount = 0;
	}

	public final boolean advance()
	{
		if( this.tick < 46 )
		{
			this.tick++;
			return false;
		}
		return true;
	}

	public final void draw( Graphics g, int frameOffset )
	{
		int
			height = GameScreen.instance.getHeight(),
			dy = -10 * ( this.tick & 2 );

		if( this.tick < 14 )
		{
			this.sprite.draw( g, 0, dy, height, 0 );
			this.sprite.draw( g, 3 + frameOffset, dy, height, 0 );
			this.sprite.draw( g, 1, dy, height, 0 );
		}
		else
		{
			this.sprite.draw( g, 0, 0, height, 0 );
			this.sprite.draw( g, 3 + frameOffset, 0, height, 0 );
			this.sprite.draw( g, 2, 0, height, 0 );

			int
				k = this.tick - 14,
				frameIndex = k / 5,
				dx;

			// From tick 26 on, the motion is held at its end point, step 12 with frame 5.
			if( this.tick >= 26 )
			{
				k = 12;
				frameIndex = 5;
			}

			dx = k * stepWidth;

			// parabolic arc, peaking at step 8
			if( k > 4 ) k -= 8;
			// At k 12 the shifted k is 4, so dy = height + jumpHeight; at k 8 it is 0, so dy =
			// height.
			dy = height + ( k * k * this.jumpHeight ) / 16;

			if( this.tick >= 26 )
			{
				// The first three draw calls after tick 26 each add one of frames 14, 15 and 16.
				if( this.spawnCount < 3 )
				{
					this.sprite.draw( g, 14 + this.spawnCount, dx, dy, 0 );
					this.spawnCount++;
				}
				this.sprite.draw( g, 7 + frameIndex, dx, dy, 0 );
				drawFrame( g, this.roll, dx, dy );
			}
			else
				this.sprite.draw( g, 7 + frameIndex, dx, dy, 0 );
		}
	}

	private void drawFrame( Graphics g, int frame, int x, int y )
	{
		// roll 1..6 selects frames 18..23.
		this.sprite.draw( g, 17 + frame, x, y, 0 );
	}

	public int roll;
	public int tick;
	public SpriteSheet sprite;
	public static int stepWidth = 8;
	public int spawnCount;
	public int jumpHeight;
}
