/*
 * Draws a level background made of two images placed side by side and scrolled inside a clip
 * rectangle. loadImages must run before scrollTo and paint, because width and height come from the
 * images. setBounds sets the clip and its half-size center, which scrollTo uses to keep the view
 * inside the board.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Backdrop
{
	public Image leftImage;
	public Image rightImage;
	public int offsetX; // posición de dibujo, esquina superior izquierda
	public int offsetY; // posición de dibujo, esquina superior izquierda
	public short clipX, clipY, clipW, clipH;
	public short centerX;
	public short centerY;
	
	public int width;
	public int height;
	
	public final void clearImages ()
	{
		leftImage = rightImage = null;
		System.gc ();
		return;
	}
	
	public final void loadImages ( int level )
	{
		clearImages ();
		leftImage = GameScreen.loadImage ( '/' + "board" + level + 'a' );
		rightImage = GameScreen.loadImage ( '/' + "board" + level + 'b' );
		// The full width assumes both halves are as wide as the left image, and the height is
		// taken from the right image.
		width = leftImage.getWidth () << 1;
		height = rightImage.getHeight ();
		return;
	}

	public final void setBounds ( int x, int y, int w, int h )
	{
		clipX = (short) x;
		clipY = (short) y;
		clipW = (short) w;
		clipH = (short) h;
		centerX = (short) ( clipW >> 1 );
		centerY = (short) ( clipH >> 1 );		
		System.gc ();
		return;
	}

	public final void scrollTo ( int x, int y )
	{
		// Clamps the focus point so the view stays inside the board. With clipW 240, centerX is
		// 120; for width 480, x is held to 120 through 359, so offsetX ranges from 0 down to -239.
		x = App.clamp ( x, centerX, width - centerX - 1 );
		y = App.clamp ( y, centerY, height - centerY - 1 );

		offsetX = centerX - x;
		offsetY = centerY - y;
		return;
	}

	public final void paint ( Graphics g )
	{
		final int prevClipX = g.getClipX ();
		final int prevClipY = g.getClipY ();
		final int prevClipW = g.getClipWidth ();
		final int prevClipH = g.getClipHeight ();
		
		g.setClip ( clipX, clipY, clipW, clipH );
		// When the board is smaller than the clip, the uncovered area is first filled with black.
		if ( height < clipH || width < clipW )
		{
			g.setColor ( 0 );
			g.fillRect ( clipX, clipY, clipW, clipH );
		}
		g.drawImage ( leftImage, offsetX, offsetY, 0 );
		g.drawImage ( rightImage, offsetX + ( width >> 1 ), offsetY, 0 );
		
		// Restores the caller's clip so later drawing is not confined to the backdrop area.
		g.setClip ( prevClipX, prevClipY, prevClipW, prevClipH );
		return;
	}
}
