/*
 * Plain holder of public sprite, position, speed and animation state for one object; reset has an
 * empty body and changes nothing.
 */
package unnamed;

public class Entity {

	public byte type;
	public SpriteSheet sheet;
	
	public int x, y;
	public int screenX, screenY;
	public int speedX, speedY;
	
	public short frame;
	
	public byte flip;
	public Frame animation;
	public byte step;
	public byte offsetX;
	public byte offsetY;
	public byte ticks;
	public byte flags;
	
	public short lift;
	
	public byte durationScale;
	
	public void reset() {
		
	}
}
