package unnamed;

import javax.microedition.lcdui.Graphics;

// Clase base de cualquier escena
public abstract class Scene
{
	/**
	 * Starts inactive; only activate and deactivate change it here.
	 */
	public boolean active = false;

	/**
	 * Default hooks do nothing, so subclasses override only the events they handle.
	 */
	public void onShow ()
	{
		return;
	}
	
	// Marca la escena como activa
	public void activate ()
	{
		active = true;
		return;
	}

	// Marca la escena como inactiva
	public void deactivate ()
	{
		active = false;
		return;
	}
	
	public void onFocus ( boolean hasFocus )
	{
		return;
	}

	public void onKey ( int keyCode )
	{
		return;
	}
	
	public abstract void update ();

	public abstract void paint ( Graphics g );
	
	public abstract boolean ready ();
	
	public void onPointerReleased ( int x, int y ) { return; }
	public void onPointerPressed ( int x, int y ) { return; }
	public void onPointerDragged ( int x, int y ) { }
	
}
