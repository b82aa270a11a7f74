/*
 * A board piece that walks cell by cell along the path from board.nextCell. It claims and releases
 * board cells under its slot and drives its sprite through board.sprites. advance is called each
 * animation step and returns an event code: 1 on first reaching cell 112 or beyond, 2 when a
 * selected move ends, 3 on a capture, 5 when a drop-in lands, and 0 otherwise. setTarget starts
 * motion toward pixel coordinates. respawn moves the unit to a cell from findFreeSlot, with the
 * drop-in animation only on the last level.
 */
package unnamed;

import app.App;

// 4 copias para cada equipo
public final class Unit extends Entity
{

	public GameCanvas board;
	public int side;
	public int slot;

	public boolean blocked;
	/**
	 * Becomes true once the path wraps from a cell at or above 84 to a lower one, is passed to
	 * nextCell, and is cleared when the move ends.
	 */
	public boolean backward;
			
	/**
	 * Keeps advance from returning 1 more than once.
	 */
	public boolean retired;
	public boolean skipMove;

	// current cell index
	public int cell;

	// default stopping cell
	public int targetCell;
	
	/**
	 * Cells left to walk; advance lowers it by one for each cell.
	 */
	public int moveBudget;

	// current location
	public int curX;
	public int curY;
	public int elevation;

	// target location
	public int targetX;
	public int targetY;
	public int stepX;
	public int stepY;

	/**
	 * Phase 0 to 3 of the mode 8 and 9 drop-in sequence in advance.
	 */
	public int substate;
	public boolean selected;
	
	public AnimSet anims;
	public int frameFlags;
	public int frameBase;
	/**
	 * Chooses the branch advance takes and is added to frameBase to pick the animation row.
	 */
	public byte mode;
		
	/**
	 * slot is the per-unit id (4*side + i) used to claim cells.
	 */
	public Unit ( int cell, GameCanvas board, int side, int slot )
	{
		this.board = board;
		this.cell = cell;
		this.side = side;
		this.slot = slot;
	}
	
	// Tiene que llamar a este método a cada paso de la animación del personaje
	public final int advance ()
	{
		int next, firstOccupant;
		switch ( mode )
		{
			case 0:
				if ( App.randomInt ( 4000 ) == 1 )
					showPause ();
				break;
			
			case 9:
			case 8:
				switch ( substate )
				{
					// Halves the cursor lift each frame until it reaches 0, for example 16, 8, 4,
					// 2, 1, 0.
					case 0:
						board.cursor.lift = (short) ( board.cursor.lift >> 1 );
						if ( board.cursor.lift <= 0 )
						{
							showBounce ();
							board.cursor.frame = 2;							
							substate++;
						}
						break;
					
					case 1:
						// Lift rises by 3 per frame with the cursor and is capped at 20, for
						// example 18 then 21, which becomes 20.
						lift += 3;
						board.cursor.lift += 3;
						if ( lift >= 20 )
						{
							lift = 20;
							substate++;
						}
						break;
						
					case 2:

						// Each axis stops only when its coordinate equals the target exactly.
						curX += stepX;
						curY += stepY;
						if ( curX == targetX ) stepX = 0;
						if ( curY == targetY ) stepY = 0;
						
						if ( stepX == 0 && stepY == 0 ) 
						{
							substate++;
						}
						break;
						
					case 3:
						
						// When lift reaches 0 the unit goes idle, clears board.selectedUnit and
						// returns 5.
						lift -= 3;
						board.cursor.lift -= 3;
						if ( lift <= 0 )
						{
							lift = 0;
							board.cursor.frame = 1;
							board.selectedUnit = null;
							showIdle ();
							return 5;
							
						}												
						break;
					
				} 
				
				break;
				
			case 7:

				curX += stepX;
				curY += stepY;
				if ( curX == targetX ) stepX = 0;
				if ( curY == targetY ) stepY = 0;
				
				// A new cell is taken only after both axes have arrived.
				if ( stepX != 0 || stepY != 0 ) break;
				
				if ( moveBudget > 0 )
				{
					// From a cell below 16 the budget is zeroed before nextCell is asked, so this
					// hop normally ends the move.
					if ( cell < 16 )
						moveBudget = 0;
					next = board.nextCell ( cell, backward, moveBudget, side );
					firstOccupant = board.cells [ next ] [ 4 ] - 1; 
					final int secondOccupant = board.cells [ next ] [ 5 ] - 1; 

					// la casilla destino está ocupada
					if ( moveBudget <= 1 && firstOccupant >= 0 )
					{
						// With both entries filled, the second occupant is sent back if it is from
						// another side, otherwise the first. From a cell below 16 the unit regains
						// one step and waits instead of moving. In both cases advance returns 3
						// without changing cell.
						if ( secondOccupant >= 0 )
						{
							if ( secondOccupant >> 2 != side )
							{
								board.units [ board.unitSlots [ secondOccupant ] ].startRetreat ( true );
								if ( cell >= 16 )
									beginVictory ();
								else 
								{
									moveBudget++;
									showWait ();
								}							
							}
							else
							{
								board.units [ board.unitSlots [ firstOccupant ] ].startRetreat ( true );
								if ( cell >= 16 )
									beginVictory ();
								else 
								{
									moveBudget++;
									showWait ();
								}
							}
							return 3;
						}
						else if ( firstOccupant >> 2 != side &&
								board.cells [ next ] [ 3 ] == 0 )
						{
							// A lone occupant from another side is captured only where entry 3 of
							// the cell is 0; otherwise the unit moves in beside it.
							beginVictory ();
							board.units [ board.unitSlots [ firstOccupant ] ].startRetreat ( true );
							return 3;
						}
					}
					moveBudget--;
					// The old cell is released before the new one is claimed, so a slot never
					// holds two cells.
					board.releaseCell ( cell, slot );	
					// For example, a step from cell 85 to cell 80 turns backward on.
					if ( next < cell && cell >= 84 )
						backward = true;
					cell = next;
					int position = board.claimCell ( cell, slot, moveBudget );
					setTarget ( board.cellX ( cell, position ), board.cellY ( cell, position ), false );
				}
				else
				{					
					// Reaching cell 112 or beyond reports 1 once, and retired keeps later stops
					// from reporting it again.
					if ( !retired && cell >= 112 )
					{
						retired = true;
						return 1;						
					}
					backward = false;
					// Stopping on a barrier cell gives mode 2 unless skipMove is set; skipMove is
					// cleared at every stop.
					if ( board.isBarrier ( cell ) && !skipMove )
						mode = 2;
					else mode = 0;			
					skipMove = false;																							
					
					frameBase = board.cellFrameBase ( cell, false );
					frameFlags = board.cellFrameFlags ( cell, false );
					board.sprites.add ( this, anims, mode + frameBase, frameFlags | 0x20, 0, 1 );

					// Only the unit marked selected returns 2; units moved in other ways stop
					// silently.
					if ( selected )
					{
						selected = false;
						return 2;
					}									
				}
				break;				
		}
		
		return 0;
	}

	public final void setTarget ( int cellX, int cellY, boolean jump ) 
	{
		targetX = cellX;
		targetY = cellY;
		if ( jump )
		{
			curX = targetX;
			curY = targetY;
			return;
		}
		// With jump, the position snaps to the target and the mode and animation are left
		// untouched.
		stepX = GameCanvas.stepTowardX ( curX, cellX );
		stepY = GameCanvas.stepTowardY ( curY, cellY );
		
		int orientation = frameFlags;
		int row = frameBase;
		// Moving up or left uses row 16 and moving down or right uses row 0, with orientation 0
		// for vertical and 1 for horizontal. Diagonal moves keep the current row and flags.
		if ( cellX == curX )
		{
			if ( cellY < curY )
			{
				row = 16;
				orientation = 0;
			}
			else
			{
				row = 0;
				orientation = 0;
			}				
		}
		else if ( cellY == curY )
		{
			if ( cellX > curX )
			{
				row = 0;
				orientation = 1;
			}
			else
			{
				row = 16;
				orientation = 1;
			}
		}
			
		// reiniciar la animación de movimiento si no está activa o cambia la dirección
		if ( mode != 7 || frameFlags != orientation || row != frameBase )
		{
			frameBase = row;
			frameFlags = orientation;
			showMoving ();
		}
		
		return;
	}

	public final void startRetreat ( boolean damageTaken ) 
	{
		// On any level but the last, the retreat animation is skipped and the unit respawns at
		// once.
		if ( GameCanvas.currentLevel != GameCanvas.maxLevel )
		{
			respawn ();
			return;
		}
		mode = 6;
		board.sprites.add ( this, anims, mode + frameBase, frameFlags | ( damageTaken ? 64 : 32 ), 0, 1 );
		return;
	}
	
	private void beginVictory ()
	{
		if ( GameCanvas.currentLevel != GameCanvas.maxLevel )
			return;
		frameBase = board.cellFrameBase ( cell, true );
		frameFlags = board.cellFrameFlags ( cell, true );
		mode = 5;
		board.sprites.add ( this, anims, mode + frameBase, frameFlags | 0x40, 0, 1 );
		return;
	}
	
	public final void showMoving ()
	{
		mode = 7;
		board.sprites.add ( this, anims, mode + frameBase, frameFlags | 0x20, 0, 1 );
		return;
	}
	
	public final void showHit ()
	{
		mode = 1;
		board.sprites.add ( this, anims, mode + frameBase, frameFlags | 0x40, 0, 1 );			
		return;
	}
	
	private void showIdle ()
	{
		mode = 0; 
		frameBase = board.cellFrameBase ( cell, false );
		frameFlags = board.cellFrameFlags ( cell, false );
		board.sprites.add ( this, anims, mode + frameBase, frameFlags | 0x20, 0, 1 );		
		return;
	}
		
	private void showWait ()
	{
		if ( GameCanvas.currentLevel != GameCanvas.maxLevel )
			return;
		mode = 10;
		// Draws row offset 0 while mode 10 keeps advance from doing anything for this unit.
		board.sprites.add ( this, anims, 0 + frameBase, frameFlags | 0x20, 0, 1 );
		return;
	}
	
	private void showPause ()
	{
		mode = 4;
		board.sprites.add ( this, anims, mode + frameBase, frameFlags | 0x40, 0, 2 );
		return;
	}
	
	private void showBounce ()
	{
		mode = 8; 
		board.sprites.add ( this, anims, mode + frameBase, frameFlags | 0x20, 0, 2 );			
		return;
	}
	
	// restablecer la animacion segun el estado actual
	public final void reset ()
	{
		switch ( mode )
		{
			case 6:
				// After respawn, mode 9 makes advance run the same drop-in phases as mode 8.
				respawn ();
				mode = 9;
				board.sprites.add ( this, anims, mode + frameBase, frameFlags | 0x20, 0, 1 );						
				break;
				
			case 5:
				showWait ();
				break;
		
			case 1:
				showIdle ();
				break;
						
			case 4:
				showIdle ();
				break;
		}

		return;
	}

	
	/**
	 * Returns true when the unit was placed at once and false when the drop-in started. The cursor
	 * lift starts at the unit's screenY and advance halves it each frame.
	 */
	public final boolean respawn ()
	{
		board.releaseCell ( cell, slot );
		cell = board.findFreeSlot ( side );
		board.claimCell ( cell, slot, 0 );
		if ( GameCanvas.currentLevel == GameCanvas.maxLevel )
		{
			setTarget ( board.cellX ( cell, 0 ), board.cellY ( cell, 0 ), false );	
			mode = 8; 
			lift = 0;
			substate = 0;
			board.cursor.lift = (short) screenY;
			board.cursor.type = 2;
			board.cursor.frame = 1;
			board.cursor.screenX = screenX;
			board.cursor.screenY = screenY - 1;
			board.selectedUnit = this;
			return false;
		}
		setTarget ( board.cellX ( cell, 0 ), board.cellY ( cell, 0 ), true );	
		showIdle ();
		return true;
	}
	

			
}
