/*
 * Shows text in a clipped, optionally bordered and filled rectangle, one page of lines at a time.
 * setText and setTextWrapped split the text with App.splitLines to the width left after padX on
 * each side, then derive linesPerPage and maxScroll from font.maxHeight, so font must be set
 * before either is called. draw renders the page picked by scrollIndex, which scrollUp and
 * scrollDown keep within 0..maxScroll, plus an optional cursor character taken from a TextInput.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

public final class TextBox {

	public int originX;
	public int originY;
	public int align, valign;
	
	public TextInput cursor;
    public int scrollIndex, linesPerPage;
    public int maxScroll;

	public int padX;

	public int color, borderColor;
	public byte borderWidth;
	
	public int maxWidth, maxHeight;
	public String[] lines;
	public BitmapFont font;
	
	
	public TextBox(int x, int y, int width, int height) {
		originX = x;
		originY = y;
		maxWidth = width;
		maxHeight = height;
	}

	public final void clear() {
		int i = lines != null ? lines.length - 1 : -1;
		for (; i >= 0; i--)
			lines[i] = null;
		
		lines = null;
		font = null;
		cursor = null;
	}
	
	public final void setTextWrapped(String text, boolean wrapHeight) {
		lines = App.splitLines(null, font, maxWidth - (padX << 1), text);
		
		// Grows or shrinks the box to fit every line, so 5 lines with font.maxHeight 12 give 60
		// and a single page.
		if (wrapHeight)
			maxHeight = lines.length * font.maxHeight;
		
		linesPerPage = maxHeight / font.maxHeight;
		if (lines.length < linesPerPage)
			linesPerPage = lines.length;
		
		scrollIndex = 0;
		maxScroll = (lines.length - 1) / linesPerPage;
	}

	public final void setText(String text) {
		lines = App.splitLines(text, font, maxWidth - (padX << 1), null);

		linesPerPage = maxHeight / font.maxHeight;
		if (lines.length < linesPerPage)
			linesPerPage = lines.length;
		
		scrollIndex = 0;
		maxScroll = (lines.length - 1) / linesPerPage;
	}

	public final void setStyle(int align, int valign, int borderWidth, int borderColor, int color) {
		this.color = color;
		this.borderColor = borderColor;
		this.borderWidth = (byte) borderWidth;
		this.align = align;
		this.valign = valign;
	}	
	
	/**
	 * Saves the clip and restores it on every exit, including after a caught exception.
	 */
	public final void draw(Graphics g) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		
		try {
			g.clipRect(originX - borderWidth, originY - borderWidth, maxWidth + (borderWidth << 1), maxHeight + (borderWidth << 1));
			
			g.setColor(borderColor);
			// Draws borderWidth nested one-pixel rectangles just outside the box, outermost first.
			for (int i = borderWidth; i > 0; i--)
				g.drawRect(originX - i, originY - i, maxWidth + (i << 1) - 1, maxHeight + (i << 1) - 1);
	
			// A negative color leaves the interior unfilled.
			if (color >= 0) {
				g.setColor(color);
				g.fillRect(originX, originY, maxWidth, maxHeight);
			}
	
			if (lines == null) {
				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
				return;
			}
			
			int start = scrollIndex * linesPerPage;
			int x = originX;
			int y = originY;
			int cursorX, w;
			
			// Any alignment other than HCENTER anchors text padX from the left edge.
			if (align != Graphics.HCENTER)
				cursorX = x + padX;
			else
				cursorX = x + (maxWidth >> 1);
			
			// this vertical alignment value centres the page in the box
			if (valign == 16)
				y += ((maxHeight - (linesPerPage * font.maxHeight)) >> 1);
			
			w = 0;
			for (int j = 0; start < lines.length && j < linesPerPage;) {
				w = font.drawString(g, lines[start], cursorX, y, align | valign);
				
				start++;
				j++;
				y += font.maxHeight;
			}
	
			// Placed after the last drawn line, shifted by half that line's width, as returned by
			// drawString, plus 3 pixels; an underscore is shown when currentChar is 0 or less.
			if (cursor != null) {
				if (cursor.currentChar > 0)
					font.drawString(g, cursor.currentChar + "", cursorX + (w >> 1) + 3, y - font.maxHeight, valign);
				else
					font.drawString(g, "_", cursorX + (w >> 1) + 3, y - font.maxHeight, valign);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

    public final void scrollUp() {
		if (--scrollIndex < 0)
			scrollIndex = 0;
	}
	
    /**
     * Clamps to the maxScroll computed by the last setText or setTextWrapped call.
     */
    public final void scrollDown() {
		if (++scrollIndex > maxScroll)
			scrollIndex = maxScroll;
	}
}
