package unnamed;

/**
 * Plain data holder for one game object; reset does nothing here.
 */
public class Entity {

	public byte type;
	public SpriteSheet state;
	
	public int x, y;
	public int width, height;
	public int speed, health;
	
	public short score;
	
	public byte frame;
	public Frame animation;
	public byte direction;
	public byte layer;
	public byte flags;
	public byte alpha;
	public byte priority;
	
	public short timer;
	
	public byte team;
	
	public void reset() {
		
	}
}
