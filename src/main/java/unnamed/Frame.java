package unnamed;

/**
 * One animation frame of an AnimSet: its id, the loop start (-1 ends the animation) and four
 * shorts per part (image, x, y, flip flags and duration).
 */
public final class Frame
{
	public short id;
	public byte loopStart;
	public short [] data;
}
