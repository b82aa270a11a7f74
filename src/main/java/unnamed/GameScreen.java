/*
 * Drives the game as a full-screen MIDP canvas whose own thread calls update on the current Scene,
 * repaints and sleeps so each frame lasts at least frameDelay milliseconds. create stores the
 * single instance, makes it current and starts that thread. setScreen only records nextScreen and
 * clears ready; the loop performs the switch after a frame, deactivating the old scene and
 * activating the new one, and paint and input are dropped while ready is false. Key presses become
 * bits of keyState through keyMap, loaded from a resource, and further helpers wrap media players,
 * record stores and resource reading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

	public static GameScreen instance;
	
	/**
	 * Set by stop and checked once per loop pass; after the loop ends it is cleared again and the
	 * MIDlet may be destroyed.
	 */
	private boolean quit;
	public boolean visible;
	public boolean paused;	
	
	/**
	 * Target frame length in milliseconds; 66 gives about 15 frames per second when update and
	 * paint finish in time.
	 */
	public long frameDelay;

	/**
	 * False while a scene switch is pending or in progress, so paint and input forwarding never
	 * reach a scene that is still being activated.
	 */
	private boolean ready;	
	/**
	 * Whether the current scene was already active when the loop switched to it; this decides
	 * whether it is deactivated when it is left.
	 */
	private boolean wasActive;
	/**
	 * When false, paint draws into backBuffer and copies it to the screen.
	 */
	private boolean doubleBuffered;
	
	/**
	 * Platform key codes by logical key: entries 0..14 map to bits 0..14 of keyState, and 15..18
	 * are diagonals; every entry stays 0 if the resource is missing or has another length.
	 */
	public short[] keyMap;
	public short keyState;
	
	public MIDlet midlet;
	public Thread thread;
	public Scene currentScreen;
	public Scene nextScreen;

	private Image backBuffer;
	private Graphics backGraphics;

	/**
	 * Chosen by stop; when true the loop calls notifyDestroyed after it ends.
	 */
	private boolean exitOnDestroy;
	
	
	/**
	 * Overwrites the static instance, and the thread is started only after the canvas has been
	 * made current.
	 */
	public static GameScreen create(MIDlet midlet) {
		instance = new GameScreen(midlet);
		Display.getDisplay(midlet).setCurrent(instance);
		instance.thread = new Thread(instance);
		instance.thread.start();
		
		return instance;
	}
	
	private GameScreen(MIDlet midlet) {
		this.midlet = midlet;
		this.exitOnDestroy = true;
		this.quit = false;
		this.paused = false;
		this.visible = true;		
		this.keyState = 0;
		this.frameDelay = 66;
		
		setFullScreenMode(true);
		// Queried once, after full-screen mode is set; the answer fixes paint's path for the
		// canvas's lifetime.
		doubleBuffered = isDoubleBuffered();
		
		keyMap = new short[19];
		
		// the key map holds 19 codes, either one byte each or big-endian shorts
		byte[] b;
		b = readResource("/keymap.bin");
		// The length picks the format: 38 bytes are read as pairs, so bytes FF F9 give (-1 << 8) |
		// 0xF9 = -7; 19 bytes are read singly with sign kept, so F9 also gives -7.
		switch (b == null ? 0 : b.length) {
		case 2 * 19:
			for (int i = 0, ofs = 0; i < 19; i++, ofs += 2)
				keyMap[i] = (short) ((b[ofs] << 8) | (b[ofs + 1] & 0xFF));
			
			break;
		case 19:
			for (int i = 0; i < 19; i++)
				keyMap[i] = (short) b[i];
			
			break;			
		default:
			break;
		}
		
		ready = false;
	}

	/**
	 * Each pass runs one frame, or a 1 ms sleep while hidden, then applies any pending screen
	 * change; the loop ends only once quit is set.
	 */
	public final void run() {
		while (!quit) {
			if (visible) {
				long startTime = System.currentTimeMillis();
				
				// Update is skipped while paused, with no scene, or during a switch, but repaint
				// still runs.
				if (!paused && currentScreen != null && ready)
					currentScreen.update();
				
			    repaint();
				// Blocks until paint has run, so the measured time includes drawing.
				serviceRepaints();
				
				long endTime = System.currentTimeMillis() - startTime;
				// Sleeps the rest of the budget: with frameDelay 66 and a 20 ms frame it sleeps 46
				// ms, and a frame of 66 ms or more gets no sleep.
				if (endTime < frameDelay) try { Thread.sleep(frameDelay - endTime); } catch (final InterruptedException ex) { }
			} else try { Thread.sleep(1); } catch (final InterruptedException ex) { }
			
			if (currentScreen != nextScreen) {
				ready = false;
				
				if (currentScreen != null) {
					// A scene that was already active when it came in (wasActive) is left active
					// on the way out; only scenes this loop activated are deactivated.
					if (!wasActive)
						currentScreen.deactivate();
				}
				currentScreen = nextScreen;
				
				if (currentScreen != null) {
					// Recorded before activation so the next switch knows whether this loop
					// activated the scene.
					wasActive = currentScreen.active;
					if (!currentScreen.active)
						currentScreen.activate();
					
					// The focus notice and onShow are sent only if the scene reports ready after
					// activation.
					if (currentScreen.ready()) {
						// A scene that becomes current while the canvas is hidden never got
						// hideNotify's onFocus(false), so it is sent here.
						if (!visible)
							currentScreen.onFocus(false);
						
						currentScreen.onShow();
					}
				}
				// From here paint and input reach the new scene.
				ready = true;
			}
		}
		
		// The flags are reset and instance is cleared so no stopped canvas stays reachable through
		// it; notifyDestroyed is skipped when stop was given false.
		if (quit) {
			paused = quit = false;
			
			if (exitOnDestroy)
				midlet.notifyDestroyed();
			
			instance = null;
		}
	}

	/**
	 * Also clears nextScreen, so if the loop's switch check runs after this call, the current
	 * scene leaves through the normal deactivation path before the loop exits.
	 */
	public final synchronized void stop(boolean exitOnDestroy) {
		setScreen(null);
		this.exitOnDestroy = exitOnDestroy;
		quit = true;
	}
	
	/**
	 * Only records the request for the run thread; clearing ready at once keeps paint and input
	 * away from the old scene until the switch is done.
	 */
	public final synchronized void setScreen(Scene screen) {
		ready = false;
		nextScreen = screen;
	}
	
    /**
     * Draws nothing while ready is false.
     */
    public final void paint(Graphics gl) {
    	if (!ready)
    		return;
    	
        if (visible && currentScreen != null) {
            if (doubleBuffered)
                currentScreen.paint(gl);
            else {
                // Created on the first unbuffered paint at the canvas's size then, and never
                // resized.
                if (backBuffer == null) {
                    backBuffer = Image.createImage(getWidth(), getHeight());
                    backGraphics = backBuffer.getGraphics();
                }
                
                currentScreen.paint(backGraphics);
                // The finished frame is copied in one call, so partial drawing does not show.
                gl.drawImage(backBuffer, 0, 0, 0);
            }
        }
    }
    
    /**
     * Sets the bit of the matching entry among 0..14; only when none matches are diagonals tried,
     * e.g. keyMap[15] sets bits 0 and 2 (0x05). The raw code is forwarded to the scene either way.
     */
    public final void keyPressed(final int keyCode) {
    	boolean handled = false;
    	
    	// Searching downward means a code listed twice sets only the higher index.
    	for (byte i = 14; i >= 0; i--) {
			if (keyCode == keyMap[i]) {
				keyState |= 1 << i;
				handled = true;
				break;
			}
		}
    	
    	// entries 15..18 set two direction bits at once (diagonals)
    	if (!handled) {
    		if (keyCode == keyMap[15])
    			keyState |= 0x01 | 0x04;
    		else if (keyCode == keyMap[16])
    			keyState |= 0x01 | 0x08;
    		else if (keyCode == keyMap[17])
    			keyState |= 0x02 | 0x04;
    		else if (keyCode == keyMap[18])
    			keyState |= 0x02 | 0x08;
    	}
    	
        if (visible && ready && currentScreen != null)
            currentScreen.onKey(keyCode);
    }

    /**
     * Clears the same bits keyPressed set; releasing a diagonal clears both its directions even if
     * a single direction key is still held. Releases are not forwarded to the scene.
     */
    public final void keyReleased(final int keyCode) {
    	boolean handled = false;
    	
        for (byte i = 14; i >= 0; i--) {
			if (keyCode == keyMap[i]) {
				keyState &= ~(1 << i);
				handled = true;
				break;
			}
		}
        
        if (!handled) {
        	if (keyCode == keyMap[15])
    			keyState &= ~(0x01 | 0x04);
    		else if (keyCode == keyMap[16])
    			keyState &= ~(0x01 | 0x08);
    		else if (keyCode == keyMap[17])
    			keyState &= ~(0x02 | 0x04);
    		else if (keyCode == keyMap[18])
    			keyState &= ~(0x02 | 0x08);
        }
    }
    
	/**
	 * Repeats are ignored; a held key stays set in keyState until release.
	 */
	public final void keyRepeated(int keyCode) {
		
	}

	public final void pointerDragged(int x, int y) {
        if (visible && ready && currentScreen != null)
            currentScreen.onPointerDragged(x, y);
	}

    public final void pointerPressed(int x, int y) {
        if (visible && ready && currentScreen != null)
            currentScreen.onPointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        if (visible && ready && currentScreen != null)
            currentScreen.onPointerReleased(x, y);
    }
    
    /**
     * Takes a logical index 0..14, a keyMap position, not a platform key code; isKeyDown(2) tests
     * bit 0x04.
     */
    public final boolean isKeyDown(int keyCode) {
		if ((keyState & (1 << keyCode)) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Pauses updates; the scene hears of lost focus only when no switch is pending.
	 */
	public final void hideNotify() {
        visible = false;
        paused = true;
        
        if (ready && currentScreen != null)
        	currentScreen.onFocus(false);
    }

    /**
     * paused is cleared here only when there is no ready scene; otherwise the scene gets
     * onFocus(true) and paused stays as hideNotify left it.
     */
    public final void showNotify() {
        visible = true;
        
        if (ready && currentScreen != null)
        	currentScreen.onFocus(true);
        else
        	paused = false;
    }
    
    
    /**
     * obj must be a Player; without a VolumeControl the call does nothing.
     */
    public static void setVolume(Object obj, int volume) {
		Player st = (Player) obj;
    	VolumeControl sv = (VolumeControl) st.getControl("VolumeControl");
		if (sv != null)
			sv.setLevel(volume);
	}

    /**
     * Returns null when the resource is missing or the player cannot be created.
     */
    private Object createPlayer(final String filename, final String type) {
		Player s = null;
		
		try {
			final InputStream in = getClass().getResourceAsStream(filename);
			if (in != null)
				s = Manager.createPlayer(in, type);
		} catch (Exception e) {}
		
		return s;
	}

	/**
	 * Stops and deallocates before closing; null is ignored.
	 */
	private void closePlayer(final Object o) {
		if (o != null) {
			deallocatePlayer(o);
			((Player)o).close();
		}
	}

	/**
	 * Does nothing on a started player, so repeated calls do not restart the sound; l goes to
	 * setLoopCount, where -1 loops forever, and errors are ignored.
	 */
	private static void playLoop(final Object o, final int l) {
		if (o == null)
			return;
		
		Player s = (Player) o;	
		
		if (s.getState() != Player.STARTED)
			try {
				s.setLoopCount(l);
				s.prefetch();
				s.start();
			} catch (final Exception e) { }
	}

	/**
	 * Errors from stop or deallocate are swallowed, leaving the player in whatever state it
	 * reached.
	 */
	public static void deallocatePlayer(final Object o) {
		if (o != null)
			try {
				((Player)o).stop();
				((Player)o).deallocate();
			} catch (final Exception e) { }
	}

	public final Object openPlayer(final String filename, final String type) {
		return createPlayer(filename, type);
	}

	public final void releasePlayer(final Object sound) {
		closePlayer(sound);
	}

	public final void loopPlayer(final Object sound, int loop, final int i) {
		playLoop(sound, loop);
	}

	public final void stopPlayer(final Object sound) {
		deallocatePlayer(sound);
	}

	 /**
	  * Stores i big-endian in four bytes from j, so 0x01020304 becomes 01 02 03 04; readInt
	  * reverses it.
	  */
	 public static void writeInt(int i, byte[] byte0, int j) {
		 byte0[j] = (byte)(i >>> 24);
		 byte0[j + 1] = (byte)(i >>> 16);
		 byte0[j + 2] = (byte)(i >>> 8);
		 byte0[j + 3] = (byte)i;
	 }

	 /**
	  * Masking each byte with 0xff stops sign extension, so bytes FF FF FF FE read back as -2.
	  */
	 public static int readInt(byte[] byte0, int i) {
		 return ((byte0[i] & 0xff) << 24) | ((byte0[i + 1] & 0xff) << 16) | ((byte0[i + 2] & 0xff) << 8) | (byte0[i + 3] & 0xff);
	 }

	 /**
	  * Reads record ids 1 to n, n being the record count, into slots 0 to n-1; returns null if the
	  * store does not exist, and an error part-way leaves later slots null.
	  */
	 public static byte[][] readRecords(String strName) {
		 RecordStore store = null;
		 byte[][] data = null;
		 int i;

		 try  {
			 store = RecordStore.openRecordStore(strName, false);
			 i = store.getNumRecords();
			 data = new byte[i][];

			 for (int i1 = 0, i2 = 1; i1 < i; i1++, i2++)
				 data[i1] = store.getRecord(i2);
			 
		 } catch (Exception e) { }
		 // The store is closed whether reading succeeded or not.
		 if (store != null) try { store.closeRecordStore(); } catch (Exception e) { }
		 
		 return data;
	 }

	 /**
	  * Writes data[i] to record id i+1, overwriting existing records and adding the rest: a store
	  * of 2 records given 3 arrays has ids 1 and 2 replaced and a third added. Records past
	  * data.length are kept, and errors are ignored.
	  */
	 public static void writeRecords(String strName, byte[][] data) {
		 RecordStore recordStore = null;
		 try {
			 recordStore = RecordStore.openRecordStore(strName, true);
			 int len = data.length;
			 
			 for (int i = 0, j = 1; i < len; i++, j++) {
				 if (recordStore.getNumRecords() < j)
					 recordStore.addRecord(data[i], 0, data[i].length);
				 else
					 recordStore.setRecord(j, data[i], 0, data[i].length);
			 }
		 } catch (Exception e) { }
		 if (recordStore != null) try { recordStore.closeRecordStore(); } catch (Exception e) { }
	 }
	 
	 /**
	  * Returns null for a missing resource.
	  */
	 public final DataInputStream openStream(final String filename) {
			InputStream in = null;
			
			in = getClass().getResourceAsStream(filename);
			if (in != null)
				return new DataInputStream(in);
			else
				return null;
		}

		/**
		 * Loops because read may return fewer bytes than asked; reaching end of stream before len
		 * bytes throws EOFException.
		 */
		public static final void readFully(final InputStream in, final byte[] b, int ofs, int len) throws IOException {
			while (len > 0) {
				final int l = in.read(b, ofs, len);
				if (l < 0)
					throw new EOFException();
				ofs += l;
				len -= l;
			}
		}

	    /**
	     * Reads in 1024-byte chunks, copying into a larger array each time; returns null for a
	     * missing or empty resource, and an IOException keeps what was read so far.
	     */
	    private byte[] readResource(final String filename) {
	    	InputStream in;
	    	byte[] t = null;
	    	int readed;
	    	byte[] b;
	    	in = getClass().getResourceAsStream(filename);
	    	
	    	if (in != null) {
	    		try {
	    			b = new byte[1024];	    			
	    			while ((readed = in.read(b)) != -1) {
	    				final byte[] tmp = new byte[(t != null ? t.length : 0) + readed];
	    				if (t != null)
	    					System.arraycopy(t, 0, tmp, 0, t.length);
	    				
	    				System.arraycopy(b, 0, tmp, (t != null ? t.length : 0), readed);
	    				t = tmp;
	    				
	    				// Any read shorter than the buffer is treated as the end of the data.
	    				if (readed < b.length)
	    					break;
	    			}
	    			in.close();
	    		} catch (final IOException ex) { }
	    	}
	    	
	    	return t;
	    }
	    
		/**
		 * Adds a missing leading slash and always appends .png, so "hero" and "/hero" both load
		 * "/hero.png"; returns null on IOException, and an empty name throws from charAt.
		 */
		public static Image loadImage(String filename) {
			if (filename.charAt(0) != '/')
				filename = '/' + filename;
			
			filename = filename + ".png";
			
			Image img = null;		
			try {
				img = Image.createImage(filename);
			} catch (final IOException ex) { }
			
			return img;
		}    
}
