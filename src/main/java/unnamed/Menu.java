package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A panel centred on the screen that shows either a list (items[0] a heading, the selected row
 * highlighted) or a message. Row r lies from top - scrollY + (r + 1) * line height, below one
 * empty line of margin. count is 0 while nothing is shown.
 */
public final class Menu
{
	public int selected;
	public int count;
	public String [] items;
	public int left, width, top, scrollY;
	public TextBox box;

	private int screenHeight;

	public final void init ()
	{
		box = new TextBox ( 0, 0, 0, 0 );
		box.font = new BitmapFont ( "/font.fnt" );
		box.padX = 4;
		box.setStyle ( Graphics.HCENTER, 0, 0, 0, -1 );
	}

	public final void setSize ( int w, int h )
	{
		screenHeight = h;
	}

	public final void setPosition ( int left, int width )
	{
		this.left = box.originX = left;
		this.width = box.maxWidth = width;
	}

	/**
	 * The rows are drawn from list itself, a line each, so a row that the caller changes shows at
	 * once.
	 */
	public final void show ( String [] list )
	{
		box.maxHeight = list.length * box.font.maxHeight;
		box.lines = list;
		box.linesPerPage = list.length;
		box.scrollIndex = 0;
		place ( list );
	}

	/**
	 * mode is the box height in lines, 0 fits the text; null text closes the panel.
	 */
	public final void show ( String text, int mode )
	{
		if ( text == null )
		{
			items = null;
			count = 0;
			return;
		}
		box.maxHeight = mode * box.font.maxHeight;
		box.setTextWrapped ( text, mode == 0 );
		place ( box.lines );
	}

	private void place ( String [] list )
	{
		items = list;
		count = list.length;
		top = ( screenHeight - box.maxHeight >> 1 ) - box.font.maxHeight;
		scrollY = 0;
	}

	public final void draw ( Graphics g )
	{
		if ( count == 0 )
			return;
		int lineHeight = box.font.maxHeight;
		int y = top - scrollY;
		g.setColor ( 0x102060 );
		g.fillRect ( left, y, width, box.maxHeight + ( lineHeight << 1 ) );
		g.setColor ( 0xFFFFFF );
		g.drawRect ( left, y, width - 1, box.maxHeight + ( lineHeight << 1 ) - 1 );
		if ( selected > 0 )
		{
			g.setColor ( 0x3070D0 );
			g.fillRect ( left + 2, y + ( selected + 1 ) * lineHeight, width - 4, lineHeight );
		}
		box.originY = y + lineHeight;
		box.draw ( g );
	}

	public final void release ()
	{
		box.font.dispose ();
		box.clear ();
		items = null;
		count = 0;
	}
}
