package unnamed;

import app.App;

import java.io.IOException;

// Team de juego
public final class Squad
{

	/**
	 * Only the first side's color carries no green or red byte; indexing follows the side number.
	 */
	public final static int [] colors = { 0xFF, 0xFFFF00, 0x00FF00, 0xFF0000 };

	public static int unitCount = 4;
	
	public GameCanvas board;
	public byte party;
	public int index;
	public byte difficulty;
	public byte stage;
	public Unit [] units;

	public SpriteSheet sheet;		
	public AnimSet anims;

	
	public int steps;
	public int state;
	public boolean rollAgain;
	public byte current;
	public byte blockedCount;
	public byte repeatCount;
	public byte finished;
	public int timer;
	public boolean goalBonus;
	public boolean captureBonus;
	public long lastTime;
	
	// Pre : no pre. Constructor. Liberar con release()
	// Con party = 2 el equipo lo controla la AI.
	public final void setup ( GameCanvas board, int party, int side, int difficulty, int stage )
	{
		// Unit 0 starts on cell 20 + 17*side and units 1..3 on cells i + 4*side; side 1 gives
		// cells 37, 5, 6 and 7. Each unit's slot is 4*side + i, so slot >> 2 gives back the side.
		int cell;
		this.stage = (byte) stage;
		this.board = board;
		this.party = (byte) party;
		index = side;
		this.difficulty = (byte) difficulty;
		units = new Unit [ unitCount ];
		for ( int i = 0; i < unitCount; i++ )
		{
			if ( i == 0 )
				cell = 20 + 17 * side;
			else
				cell = i + 4 * side;
			units[i] = new Unit ( cell, board, side, 4 * side + i );
			int position = board.claimCell ( cell, 4 * side + i, 0 );
			// Jump is true, so the unit is placed on its position at once with no walk animation.
			units[i].setTarget ( board.cellX ( cell, position ), board.cellY ( cell, position ), true );
		}
				
		state = 0;
	}

	// Post: libera los recursos usados
	// Llamar cuando ya no vaya a usarse la instancia
	public final void release ()
	{
		sheet.unload ();		
		anims.unload ();
		return;
	}

	// Post: se cargan los recursos y las unidades se añaden al GameCanvas
	public final void loadSprites ()
	{
		try
		{
			// Stage 2, index 1 loads "/ficha2.s", "/f2_1.pal" and "/ficha2.ani". The palette
			// depends on the team; the sheet and animations depend only on the stage.
			sheet = new SpriteSheet ().load ( '/' + "ficha" + stage + ".s", '/' + "f" + stage + '_' + index + ".pal" , -1, -1 );
			anims = new AnimSet ().load ( '/' + "ficha" + stage + ".ani", sheet );
		}
		catch ( IOException e )
		{
			 e.printStackTrace ();
		}

		for ( int i = 0; i < unitCount; i++ )
		{
			units[i].anims = anims;
			units[i].frameBase = board.cellFrameBase ( units[i].cell, false );
			units[i].frameFlags = board.cellFrameFlags ( units[i].cell, false );
			// The unit is removed first and then added again with the new animation set.
			board.sprites.remove ( units[i] );
			board.sprites.add ( units[i], anims, 0 + units[i].frameBase, 0x20 | units[i].frameFlags, 0, 3 );
		}
	}

	// Marca el inicio del turno con la tirada roll, y resetea el contador
	public final void setRoll ( int roll )
	{		
		steps = roll;
		rollAgain = false;
		
		// A roll of 6 counts consecutive repeats; any other roll resets the count, so only an
		// unbroken run reaches 3.
		if ( steps == 6 )
		{
			rollAgain = true;
			repeatCount++;
			int home = countHome ();
			if ( repeatCount == 3 && home < unitCount )
			{
				// tercera repetición seguida: la unidad actual vuelve a salir
				rollAgain = false;
				board.showMessage ( GameCanvas.ingameTexts[ 4 ] + ' ' + ( index + 1 ) + ':' + '\n' + GameCanvas.ingameTexts[ 6 ], 3 );
				// True means the unit was placed instantly (below max level). False means it is
				// animating back, and tick moves state 9 to 10 when advance returns 5.
				if ( units[current].respawn () )
				{
					state = 10;
					announce ();
				}
				else state = 9;
				steps = 0;
				return;
			}
			// With every unit at home there is nothing to move on a 6, so it is played as a 7.
			if ( home == 0 )
				steps++;
		}
		else repeatCount = 0;

		refreshMoves ();
		state = 2;
		
		return;
	}
	
	// Avanza un frame el funcionamiento de la instancia
	public final void tick ()
	{
		switch ( state )
		{
			case 2:
				chooseMove ();
				break;
			
			case 4:
				// State 4 (no unit can move) holds for just over 100 ms before the squad goes idle
				// in state 6.
				if ( System.currentTimeMillis () - lastTime > 100 )
					state = 6;
				break;

			case 5:
				// From startTurn the timer is 6, so state 1 begins on the 7th tick, when it
				// reaches -1.
				timer--;
				if ( timer < 0 )
				{
					state = 1;
					board.startSpinner ();
					if ( party == 1 )
						board.showMessage ( GameCanvas.ingameTexts[ 4 ] + ' ' + ( index + 1 ) + ':' + '\n' + GameCanvas.ingameTexts[ 7 ] + '\n' + GameCanvas.ingameTexts[ 8 ], 4 );
				}
				break;
			
			case 6:
				if ( timer > 0 )
					timer--;
				break;
		}
		
		// Advance codes: 1 = a unit reached cell 112 or beyond, 2 = the selected unit finished its
		// move, 3 = a capture, 5 = a respawn animation ended.
		for ( int i = unitCount - 1; i >= 0; i-- )
			switch ( units[i].advance () )
			{
			case 1:
				finished++;
				// The fourth finished unit calls board.showWinner instead of granting a bonus move.
				if ( finished == 4 )
				{
					rollAgain = false;
					board.showWinner ();
				}
				else
				{
					goalBonus = true;
					units[i].showHit ();
					announce ();
				}
				break;
			
			case 2:
				announce ();
				break;
			
			case 3:
				captureBonus = true;
				break;
			
			case 5:
				if ( state == 9 )
				{
					state = 10;
					announce ();						
				}
			}

		return;
	}

	// Marca que hay que avisar a las unidades
	public final void flagCapture ()
	{
		captureBonus = true;
		return;
	}
	
	// Pre no pre:	
	// Revisa que unidades tienen disponibles para mover y sus objetivos
	private void refreshMoves ()
	{
		final boolean isTurn5 = steps == 5;
		boolean isTurn5UnitOut;
		boolean foundConflict;
		int dist;
		int orgIndex;
		boolean backward;
		int i;
		Unit u;

		// Checks whether the entry cell is already held by this team. Cells below 16 are home, and
		// cells from 112 up are finished.
		isTurn5UnitOut = board.isBarrierOf ( 20 + index * 17, index );
		final int homeCount = countHome ();
		for ( i = unitCount - 1; i >= 0; i-- )
		{
			u = units[i];
			u.blocked = false;
			dist = steps;
			orgIndex = u.cell;
			
			// On a 5, a home unit may not leave while its own team holds the entry cell.
			if ( isTurn5 && orgIndex < 16 && isTurn5UnitOut )
			{
				u.blocked = true;
				continue;
			}
			else if ( isTurn5 && homeCount > 0 && homeCount < unitCount && !isTurn5UnitOut && orgIndex >= 16 )
			{
				u.blocked = true;
				continue;
			}
			
			if ( orgIndex < 16 && !isTurn5 || orgIndex >= 112 )
			{
				u.blocked = true;
				continue;
			}

			if ( orgIndex < 16 )
			{
				if ( isTurn5UnitOut )
					u.blocked = true;
				else
					u.targetCell = 20 + 17 * index;
				continue;
			}
			
			backward = false;

			// Walks the steps one cell at a time. backward turns true once the path wraps back from a
			// cell at or above 84. Crossing a barrier cell before that blocks the move.
			for ( ; dist > 0; dist-- )
			{
				int nextIndex = board.nextCell ( orgIndex, backward, dist, index );
				if ( nextIndex < orgIndex && orgIndex >= 84 )
					backward = true;
				orgIndex = nextIndex;
				if ( board.isBarrier ( orgIndex ) && !backward )
				{
					u.blocked = true;
					break;
				}
			}

			u.targetCell = orgIndex;
		}

		// On a 6 or 7, if any movable unit stands on a cell for which isBarrierOf holds, all units on
		// other cells are blocked.
		if ( steps == 6 || steps == 7 )
		{
			foundConflict = false;
			for ( i = unitCount - 1; i >= 0; i-- )
			{
				u = units[i];
				if ( u.blocked )
					continue;
				if ( board.isBarrierOf ( u.cell, index ) )
				{
					foundConflict = true;
					break;
				}
			}
			for ( i = unitCount - 1; i >= 0; i-- )
			{
				u = units[i];
				if ( board.isBarrierOf ( u.cell, index ) )
					continue;
				if ( foundConflict )
				{
					u.blocked = true;
					continue;
				}
			}
		}
		
		// Usar el primero que no este bloqueado		
		final byte first = current;
		// Moves current on to the next unblocked unit. If every unit is blocked, current ends
		// where it began.
		do
		{
			if ( !units[current].blocked )
				return;
			if ( ++current >= unitCount )
				current = 0;
		} while ( first != current );

		return;
	}

	// Elige la unidad a mover: por teclado con party = 1, por puntuación con party = 2
	final void chooseMove ()
	{
		int i = unitCount - 1;

		blockedCount = 0;
		for ( ; i >= 0; i-- )
			if ( units[i].blocked )
				blockedCount++;

		if ( blockedCount == unitCount )
		{
			if ( party == 1 )
				board.showMessage ( GameCanvas.ingameTexts[ 4 ] + ' ' + ( index + 1 ) + ':' + '\n' + GameCanvas.ingameTexts[ 9 ], 3 );
			state = 4;
			lastTime = System.currentTimeMillis ();
			return;
		}				

		switch ( party )
		{			
		case 1:
			// Three blocked units means one is free, and it moves without waiting for a key.
			if ( blockedCount == 3 )
			{
				for ( i = unitCount - 1; i >= 0; i-- )
				{
					if ( units[i].blocked )
						continue;
					moveUnit ( i, steps );
				}
			}
			else if ( GameScreen.instance.isKeyDown ( 12 ) )
				moveUnit ( current, steps );
			else if ( GameScreen.instance.isKeyDown ( 13 ) )
			{
				// Ends because at least one unit is unblocked. keyState is cleared so a held key
				// steps only once.
				do
				{
					if ( ++current >= unitCount )
						current = 0;
				} while ( units[current].blocked );
				GameScreen.instance.keyState = 0;
			}			
			break;
			
		case 2:
			
			int [] scores = new int [ unitCount ];
			
			for ( i = 0; i < unitCount; i++ )
			{				
				Unit u = units[i];
				scores[i] = 0;
				
				if ( u.blocked )
				{
					// Every unblocked score is well above -1000, so a blocked unit is never picked
					// while a free one exists.
					scores[i] = -1000;
					continue;
				}

				int a, b;

				scores[i] = App.randomInt ( 10 );
				
				// Cell entries 4 and 5 hold occupant slot + 1. After subtracting 1 and shifting
				// right by 2 they give the side, for example slot 9 gives side 2, and empty gives
				// -1.
				a = board.cells [ u.targetCell ] [ 4 ] - 1; 
				b = board.cells [ u.targetCell ] [ 5 ] - 1; 
				if ( a > 0 ) a = a >> 2;
				if ( b > 0 ) b = b >> 2;

				if ( steps == 5 && u.cell < 16 && ( a != index || b != index ) )
				{
					moveUnit ( i, steps );
					return;
				}
				
				if ( board.isBarrier ( u.cell ) )
				{
					if ( steps == 6 || steps == 7 )
						scores[i] += 5000;
					else
						scores[i] -= 50;
				}

				if ( difficulty >= 1 )
				{
					if ( board.cells [ u.targetCell ] [ 3 ] == 1 )
						scores[i] += 10;

					if ( board.cells [ u.cell ] [ 3 ] == 0 )
						scores[i] += 10;

					if ( a >= 0 )
					{							
						if ( a != index )
							scores[i] += 100;
					}

					if ( u.cell < 83 
							&& ( u.targetCell >= 84 
							|| ( u.targetCell == 15 + 17 * index && index != 0 )
							|| ( index == 0 && u.targetCell == 83 ) ) )
					{
						scores[i] += 20;
					}

					if ( u.cell + steps > 90 + 7 * index )
						scores[i] -= 40;
				
					if ( a == index || b == index )
						scores [i] += 10;

					if ( difficulty >= 2 )
					{
						int distToSafety, battleScore;
						distToSafety = board.findNextCell ( true, u.cell, index );
						if ( distToSafety < 12 && board.cells [ u.cell ] [ 3 ] == 0  )
						{
							scores[i] += 50;
							if ( board.isBarrierOf ( u.cell, index ) )
								scores[i] -= 50;
						}
						else if ( distToSafety > 11 && board.cells [ u.cell ] [ 3 ] != 0 )
							scores[i] += 50;
							
						// A safe cell 7 steps away costs 14 points.
						scores[i] -= distToSafety << 1; // dos puntos por casilla

						if ( difficulty >= 3 )
						{
							distToSafety = board.findNextCell ( true, u.targetCell, index );
							if ( distToSafety < 12 && board.cells [ u.targetCell ] [ 3 ] == 0  )
								scores[i] -= 60;
							else if ( distToSafety > 11 && board.cells [ u.targetCell ] [ 3 ] != 0 )
								scores[i] += 60;
							
							// Scores 20 minus 2 per step to the nearest battle. 4 steps gives +12,
							// and 10 or more gives nothing.
							battleScore = 20 - ( ( board.findNextCell ( false, u.targetCell, index ) ) << 1 );
							if ( battleScore > 0 ) scores[i] += battleScore;
														
						}
					}
				}
			}			
			int highScore = scores[0];
			int bestUnit = 0;
			for ( i = 1; i < unitCount; i++ )
			{
				// A strict greater-than keeps the lowest index on ties.
				if ( scores[i] > highScore )
				{
					highScore = scores[i];
					bestUnit = i;
				}
			}			
						
			moveUnit ( bestUnit, steps );
			break;
		}

		return;
	}

	// Post: la unidad ha comenzado el movimiento. 
	public final void moveUnit ( int unitIndex, int range )
	{
		// The budget is used up one cell per step in Unit.advance. State 3 holds until advance
		// returns 2.
		units[unitIndex].moveBudget = range;		
		units[unitIndex].frameBase = board.cellFrameBase ( units [ unitIndex ].cell, true );
		units[unitIndex].frameFlags = board.cellFrameFlags ( units [ unitIndex ].cell, true );
		units[unitIndex].showMoving ();		
		units[unitIndex].selected = true;
		state = 3;
		current = (byte) unitIndex;
		return;
	}

	// return the count of units still in defense line
	private int countHome ()
	{
		int homeCount = 0;
		for ( int i = unitCount - 1; i >= 0; i-- )
			if ( units[i].cell < 16 ) homeCount++;
		return homeCount;
	}

	// Arranca la cuenta atrás del inicio de turno
	public final void startTurn ()
	{
		repeatCount = 0;
		state = 5;
		timer = 6;
		return;
	}

	private void announce ()
	{		
		// Priority is captureBonus (20 bonus steps), then goalBonus (10 bonus steps), then
		// rollAgain, then idle. State 10 ignores all of them.
		if ( state == 10 )
			return;
		if ( captureBonus )
		{
			captureBonus = false;
			steps = 20;
			refreshMoves ();
			state = 8;
			board.showMessage ( GameCanvas.ingameTexts[ 4 ] + ' ' + ( index + 1 ) + ':' + '\n' + GameCanvas.ingameTexts[ 10 ] + '\n' + GameCanvas.ingameTexts[ 11 ], 4 );
		}
		else if ( goalBonus )
		{
			goalBonus = false;
			steps = 10;
			refreshMoves ();
			state = 8;
			board.showMessage ( GameCanvas.ingameTexts[ 4 ] + ' ' + ( index + 1 ) + ':' + '\n' + GameCanvas.ingameTexts[ 12 ] + '\n' + GameCanvas.ingameTexts[ 13 ], 4 );
		}
		else if ( rollAgain )
		{
			state = 1;
			board.startSpinner ();
			if ( party == 1 )
				board.showMessage ( GameCanvas.ingameTexts[ 4 ] + ' ' + ( index + 1 ) + ':' + '\n' + GameCanvas.ingameTexts[ 14 ], 4 );
			return;
		}
		else
		{
			timer = 20;
			state = 6;
		}
		return;
	}	
}
