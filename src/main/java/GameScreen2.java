/*
 * Runs the game's screen states, from intro, title, help, play, retry, pause, game over to ending,
 * as one set of static methods driven once per frame by tick, which dispatches on state and then
 * draws any running block-wipe transition over the frame. Play keeps shared globals for the
 * player, enemies, pickups, doors and dialogs; updateEntity is called per object, sorts it by the
 * type byte in the top of its flags and updates movement, collisions and counters. Dialog and help
 * text are typed out line by line through the track fields and drawTrackStep, which also freezes
 * play while open. Positions are fixed point with 7 fraction bits, and tiles are 22 pixels square.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends GameScreen {

	public static String[]	pauseMenuItems			= { "BACK TO GAME", "", "EXIT" };
	/**
	 * While the title menu is up, menuItems points at this array, so updateTitle writes the sound
	 * label into the blank entry 2 here; entry 1 of pauseMenuItems is filled the same way by
	 * updateOptions.
	 */
	public static String[]	mainMenuItems			= { "START GAME", "CONTINUE", "", "HELP", "EXIT" };
	/**
	 * Indexed by state. A false entry makes that state's show method run on its next update, and
	 * tick first calls SpriteSheet.flushPending and SpritePool.resetAll for it.
	 */
	public static boolean[] stateInitialized		= new boolean[ 10 ];
	public static boolean	cheatsOn			= false;
	public static boolean	freeMove				= false;
	public static int		introTimer;
	public static String	message;
	public static boolean	redrawRequested			= false;
	/**
	 * Values follow the switch in tick: 1 intro, 2 title, 3 help, 4 play, 5 level restart, 6 pause
	 * menu, 7 game over, 8 ending.
	 */
	public static int		state					= 0;
	public static final int[] palette				= { 0x00FFFF00, 0x0000FF00, 0x000000FF, 0x00FF0000, 0xFFFF00FF,
														0xFF00FFFF, 0xFF990099, 0xFF009900, 0xFF440099, 0x55002233,
														0xFF886600, 0xFF777711 };
	/**
	 * Wipe state: a positive transitionTarget is the state to switch to when transitionFrames hits
	 * zero, a negative one only reveals the current screen.
	 */
	public static int		transitionZoom;
	public static int		transitionTarget;
	public static int		transitionFrames;
	/**
	 * Text reader state: trackOffset is the text start given to GameData.skipBlocks (zero means no
	 * text open), trackStart and trackEnd are the first and current line of the page, trackIndex
	 * the number of revealed characters.
	 */
	public static int		trackStart;
	public static int		trackEnd;
	public static int		trackIndex;
	public static boolean	trackDone;
	public static boolean	trackDirty;
	public static int		trackOffset;
	public static int		trackPhase;
	public static int		trackFlag;
	public static byte[]	trackBuffer						= new byte[ 64 ];
	/**
	 * questGiver holds the NPC whose dialog is open so it does not restart every frame;
	 * rewardGiver gets a pickup spawned when that dialog closes.
	 */
	public static GameObject questGiver;
	public static GameObject rewardGiver;
	public static int		menuSelection;
	public static String[]	menuItems;
	public static boolean	menuRedraw;
	public static final byte[] turnMask					= { 0, 1, 2, 4 };
	public static boolean	titleActive;
	/**
	 * Result of the last tryMoveVertical: true while standing on a surface.
	 */
	public static int		poundPresses;
	public static boolean	blockedFlag;
	public static boolean	horizontalBlocked;
	/**
	 * Flag of the tile in the body row, set only when a move stays in the same column;
	 * updatePlayer uses value 1 with the up bit to start climbing.
	 */
	public static int		lastTile;
	/**
	 * Flag of the surface landed on, or of the tile at the feet while on a ladder.
	 */
	public static int		contactType;
	/**
	 * Scratch tile coordinates of the object being moved; the movement helpers and turnAround
	 * change them as they go.
	 */
	public static int		tileX;
	public static int		tileY;
	/**
	 * Set by updateEntity from the flags of the object being updated: top byte as type, type
	 * divided by 8 as class, bits 8 to 15 as state.
	 */
	public static int		spriteType;
	public static int		spriteState;
	public static int		spriteClass;
	public static boolean	onLadder;
	/**
	 * Per tile id, as read by the movement code: 4 blocks sideways movement in the body row, 2 and
	 * up can be landed on, 3 lets the player climb down, nonzero under the feet counts as floor
	 * for turnAround.
	 */
	public static final byte[] tileFlags			=
													{ 0, 2, 2, 2, 2, 2, 2, 4, 4, 0, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0, 0, 0,
															0, 4, 4, 2, 4, 4, 2, 2, 2, 3, 3, 2, 2, 2, 0, 0, 0, 1, 1, 0,
															2, 0, 0, 0, 0, 3, 1 };
	/**
	 * Camera goal in fixed point; updatePlayer eases TileMap.camX and camY toward it.
	 */
	public static int		cameraTargetX;
	public static int		cameraTargetY;
	/**
	 * Camera lead: 0 keeps the player 44 pixels from the left, 1 centres him, 2 places him 132
	 * pixels from the left.
	 */
	public static int		facing							= 0;
	public static int		turnCounter						= 0;
	public static int		cameraOffsetY					= 0;
	public static int		lives;
	public static int		energy;
	public static int		keys;
	public static int		questDone;
	/**
	 * Frames of flicker after a hit during which enemy contact costs no energy.
	 */
	public static int		invulnTimer;
	public static int		bilyeCount;
	/**
	 * The player's state at the start of updatePlayer; enemy, pickup and door code later in the
	 * same frame reads it.
	 */
	public static int		previousState;
	public static int		stage;
	public static int		questTotal;
	public static int		bilyeTotal;
	public static boolean	jumping							= false;
	/**
	 * Countdown started by death or level clear; when updateGame brings it to zero it restarts,
	 * ends the game or moves to the next stage.
	 */
	public static int		stateTimer;
	public static int		tickCount;
	public static GameObject player;
	/**
	 * Scratch array of two filled by SpritePool.collectObjects for the player start pair, key and
	 * door pairs.
	 */
	public static GameObject[] keyItems				= new GameObject[ 2 ];
	/**
	 * Fixed pool of six shots; bit 1 of flags marks a slot in use.
	 */
	public static GameObject[] fireballs			= new GameObject[ 6 ];
	/**
	 * Rebuilt each frame from zero with every enemy updated.
	 */
	public static GameObject[] sprites				= new GameObject[ 16 ];
	/**
	 * Object the player respawns on; pickup type 22 replaces it.
	 */
	public static GameObject checkpoint;
	public static int		fireballsActive;
	public static int		spriteCount;
	/**
	 * Two layers of coordinate pairs, each pair passed to drawFrame with the layer index as frame
	 * when the level backdrop is built.
	 */
	public static final short[][][] levelLayout		=
													{
															{ { 0x0084, 0x0016 }, { 0x0000, 0x0042 }, { 0x0058, 0x0084 } },
															{ { 0x0016, 0x0016 }, { 0x0058, 0x002c }, { 0x002c, 0x0058 },
																	{ 0x009A, 0x0058 } } };
	/**
	 * Static 176 by 176 backdrop built once per level and copied to the screen at the start of
	 * each play frame.
	 */
	public static Image		offscreenImage					= Image.createImage( 176, 176 );
	public static Random	random							= new Random( System.currentTimeMillis() );

	public static final void fillRectColor( int x, int y, int width, int height, int color ) {
		graphics.setColor( color );
		graphics.fillRect( x, y, width, height );
	}

	/**
	 * Two nested outlines give a border two pixels thick around the filled area.
	 */
	public static final void drawFramedBox( int x, int y, int width, int height, int borderColor, int fillColor ) {
		graphics.setColor( fillColor );
		graphics.fillRect( x, y, width, height );
		graphics.setColor( borderColor );
		graphics.drawRect( x, y, width, height );
		graphics.drawRect( x + 1, y + 1, width - 2, height - 2 );
	}

	public static final void clearInput() {
		redrawRequested = true;
		pressedKeys = 0;
	}

	/**
	 * Does nothing while paused. Graphics are handed to GameData first so scripts run by the
	 * state's code draw to the current frame.
	 */
	public static final void tick() {
		if( paused ) {
			return;
		}
		GameData.graphics = graphics;
		GameData.directGraphics = directGraphics;

		// Runs on the first tick of a state whose setup has not run yet, before that state's
		// setup.
		if( !stateInitialized[ state ] ) {
			SpriteSheet.flushPending();
			SpritePool.resetAll();
		}

		switch( state ) {
			case 1:
				updateIntro();
				break;
			case 2:
				updateTitle();
				break;
			case 3:
				updateHelp();
				break;
			case 4:
				updateGame();
				break;
			case 5:
				startLevel();
				break;
			case 6:
				updateOptions();
				break;
			case 7:
				updateGameOver();
				break;
			case 8:
				updateEnding();
				break;
		}

		// The wipe is drawn over the state's frame, in untranslated screen coordinates, on a 16 by
		// 16 pixel grid.
		if( transitionTarget != 0 ) {
			graphics.translate( -offsetX, -offsetY );
			graphics.setClip( 0, 0, screenWidth, screenHeight );

			// Trace for startTransitionIn: zoom goes 1, 2, 4, 8, so four frames draw growing black
			// squares; on the fifth zoom is 16 and the else branch paints a full black label
			// screen. Going out starts at 16 and halves each frame, shrinking the squares.
			if( transitionZoom < 16 || transitionTarget <= 0 ) {
				for( int y = 0; y < screenHeight; y += 16 ) {
					for( int x = 0; x < screenWidth; x += 16 ) {
						int size = Math.min( transitionZoom, 16 );
						fillRectColor( x + ( 16 - size ) / 2, y + ( 16 - size ) / 2, size, size, 0 );
					}
				}
				if( transitionTarget > 0 ) {
					transitionZoom <<= 1;
				} else {
					transitionZoom >>= 1;
				}
			} else {
				// Clears GameScreen.timing for the label frame and sets it again when the wipe
				// ends.
				GameScreen.timing = false;
				fillRectColor( 0, 0, screenWidth, screenHeight, 0 );

				// Stage -1 is used for non-level states so the label reads LOADING; stage 0 is the
				// training level.
				if( stage < 0 || stage >= 12 ) {
					TextRenderer.setText( "LOADING..." );
				} else {
					if( stage == 0 ) {
						TextRenderer.setText( "TRAINING" );
					} else {
						TextRenderer.setText( "STAGE " ).append( stage );
					}
				}

				TextRenderer.drawText( screenWidth / 2, screenHeight / 2, 0, 12 );
			}

			// On the last frame the state switch happens, and the old state's setup flag is
			// cleared so it runs setup again if entered later.
			if( --transitionFrames == 0 ) {
				GameScreen.timing = true;
				if( transitionTarget > 0 ) {
					stateInitialized[ state ] = false;
					state = transitionTarget;
				}
				transitionTarget = 0;
			}
			graphics.translate( offsetX, offsetY );
		}

		// Pause is allowed only in play with no text open. Marking state 6 as set up stops the
		// next tick from resetting the sprite pool, so the level is kept.
		if( state == 4 && ( pressedKeys & 0x600000 ) != 0 && trackOffset == 0 ) {
			pressedKeys = 0;
			setMenu( pauseMenuItems );
			state = 6;
			stateInitialized[ 6 ] = true;
		}

		// Bits added to releasedKeys during the frame are dropped here, so code that ORs a key
		// into releasedKeys makes the player press it again.
		pressedKeys &= ~releasedKeys;
		releasedKeys = 0;
	}

	/**
	 * Only ever negative targets are produced here for a positive delta, so the wipe uncovers the
	 * current state without switching.
	 */
	public static final void startTransitionOut( int delta ) {
		transitionZoom = 16;
		transitionTarget = -delta;
		transitionFrames = 5;
	}

	/**
	 * Five frames later tick switches to targetState.
	 */
	public static final void startTransitionIn( int targetState ) {
		transitionZoom = 1;
		transitionTarget = targetState;
		transitionFrames = 5;
	}

	/**
	 * Loads settings and data before the intro runs its scripts; progress starts at stage 1, lives
	 * 3.
	 */
	public static final void startGame() {
		loadSettings();
		GameData.loadData();
		state = 1;
		resetProgress();
	}

	/**
	 * Positions GameData on line index of the current text; GameData.currentLength is that line's
	 * length, zero for a blank line.
	 */
	public static final byte[] loadTrack( int index ) {
		GameData.skipBlocks( trackOffset, index );
		return GameData.buffer;
	}

	/**
	 * The text starts with one character shown and the reader in phase 1; trackDirty asks the
	 * caller to repaint the background.
	 */
	public static final void startTrack( int slot ) {
		trackEnd = trackStart = 0;
		trackIndex = 1;
		trackOffset = slot;
		trackPhase = 1;
		trackFlag = 0;
		trackDirty = true;
		trackDone = false;
	}

	/**
	 * Types out the open text one line per 8 pixels from y, at most maxIndex plus one lines per
	 * page, and handles the keys that page, skip or close it.
	 */
	public static final void drawTrackStep( int x, int y, int maxIndex ) {
		if( trackOffset == 0 ) {
			return;
		}

		// Next page after a full one: a single blank line ends a page and toggles trackPhase, two
		// blank lines in a row close the text. A page stopped by maxIndex continues on the next
		// line with the same phase.
		if( trackDone && ( ( pressedKeys & 0x50000 ) != 0 || ( pressedKeys & 0x4010 ) != 0 ) ) {
			pressedKeys = 0;
			trackDone = false;
			trackIndex = 1;
			trackEnd++;
			loadTrack( trackEnd );
			trackDirty = true;
			if( GameData.currentLength == 0 ) {
				loadTrack( trackEnd + 1 );
				if( GameData.currentLength == 0 ) {
					trackOffset = 0;
					return;
				}
				trackPhase ^= 1;
				trackEnd++;
				loadTrack( trackEnd );
			}
			trackStart = trackEnd;
		}

		// Reached with the 0x4010 bits only while the page is still typing, since a finished page
		// already cleared pressedKeys above; it closes the text at once.
		if( ( pressedKeys & 0x4010 ) != 0 ) {
			pressedKeys = 0;
			trackOffset = 0;
			return;
		}

		// Moves y down 8 pixels for every finished line so the line being typed is drawn below
		// them.
		int drawEnd = trackStart;
		while( drawEnd < trackEnd ) {
			++drawEnd;
			y += 8;
		}

		byte[] drawBuffer = loadTrack( drawEnd );
		// Puts a zero byte after the revealed characters before drawing, cutting the line off
		// there.
		drawBuffer[ trackIndex + 1 ] = 0;
		TextRenderer.drawBytes( drawBuffer, x, y, trackFlag, 0 );

		if( trackDone ) {
			return;
		}

		// Reveals four characters per frame while a 0x50000 bit is held, one otherwise.
		trackIndex += ( pressedKeys & 0x50000 ) != 0 ? 4 : 1;

		// The line is complete: move on, or stop when the page is full or the next line is blank.
		// Stepping trackEnd back keeps it on the last drawn line, and releasing 0x50000 stops a
		// held key from paging at once.
		if( trackIndex > GameData.currentLength ) {
			trackIndex = GameData.currentLength;
			trackEnd++;
			loadTrack( trackEnd );

			if( ( trackEnd - trackStart >= maxIndex ) || ( GameData.currentLength == 0 ) ) {
				trackEnd--;
				releasedKeys |= 0x50000;
				trackDone = true;
			} else {
				trackIndex = 1;
			}
		}
	}

	public static final void setMenu( String[] items ) {
		menuItems = items;
		menuSelection = 0;
		menuRedraw = true;
	}

	/**
	 * Draws the boxes 16 pixels apart starting at y, and returns the confirmed index or -1. Only
	 * the highlighted entry is redrawn unless menuRedraw is set, which a move sets so the old
	 * highlight is repainted grey.
	 */
	public static final int selectMenuItem( int x, int y, boolean interactive ) {
		int spacing = 16;

		for( int i = 0; i < menuItems.length; ++i ) {
			int borderColor;
			int fillColor;

			if( menuSelection == i ) {
				borderColor = 0x00FFEE0C;
				fillColor = 0x00FF7A0C;
				TextRenderer.wobble = true;
			} else {
				borderColor = 0x002f2f2f;
				fillColor = 0x00646464;
				TextRenderer.wobble = false;
			}

			if( menuRedraw || menuSelection == i ) {
				drawFramedBox( 34, y - 4 - 3, 108, 14, borderColor, fillColor );
				TextRenderer.drawText( menuItems[ i ], x, y, 0, 12 );
			}
			y += spacing;
		}
		TextRenderer.wobble = false;
		menuRedraw = false;

		if( interactive ) {
			if( ( pressedKeys & 0x50000 ) != 0 || ( pressedKeys & 0x4010 ) != 0 ) {
				pressedKeys = 0;
				return menuSelection;
			} else if( ( pressedKeys & 4 ) != 0 ) {
				pressedKeys = 0;
				// Up and down wrap around: moving up from entry 0 selects the last entry.
				if( --menuSelection < 0 ) {
					menuSelection = menuItems.length - 1;
				}
				menuRedraw = true;
			} else if( ( pressedKeys & 8 ) != 0 ) {
				if( ++menuSelection >= menuItems.length ) {
					menuSelection = 0;
				}
				pressedKeys = 0;
				menuRedraw = true;
			}
		} else {
			frameCounter++;
		}
		return -1;
	}

	public static final void showTitle() {
		GameData.runScript( "title" );
		startTransitionOut( 1 );
		setMenu( mainMenuItems );
		titleActive = true;
		stateInitialized[ 2 ] = true;
		// Preselects CONTINUE when saved progress exists; loadProgress also sets stage and lives
		// from the save.
		menuSelection = ( loadProgress() ? 1 : 0 );
	}

	public static final void updateTitle() {
		if( !stateInitialized[ 2 ] ) {
			showTitle();
		}
		final SpriteSheet sheet = SpriteSheet.pendingPool[ 0 ];
		if( titleActive || transitionFrames > 0 ) {
			sheet.drawAt( 0, 0 );
		}

		if( transitionFrames > 0 ) {
			return;
		}

		if( titleActive ) {
			if( blinkOn ) {
				TextRenderer.drawText( "PRESS ANY KEY", 88, 104, 0, 12 );
			}

			if( pressedKeys != 0 ) {
				pressedKeys = 0;
				titleActive = false;
			}

			return;
		}

		// Written through menuItems into mainMenuItems each frame, so the label follows the
		// current setting.
		menuItems[ 2 ] = ( settings[ 0 ] == 0 ? "SOUND OFF" : "SOUND ON" );
		final int selection = selectMenuItem( 88, 98, true );

		switch( selection ) {
			case -1:
				break;
			// resetProgress sets stage 1, and it is then overridden so a new game starts with the
			// training level.
			case 0:
				resetProgress();
				stage = 0;
				startTransitionIn( 4 );
				break;
			case 1:
				loadProgress();
				startTransitionIn( 4 );
				break;
			case 2:
				toggleSound();
				break;
			case 3:
				// Stage -1 makes the wipe read LOADING rather than a stage name.
				stage = -1;
				startTransitionIn( 3 );
				break;
			case 4:
				exitGame();
				break;
		}
	}

	public static final void showHelp() {
		GameData.runScript( "help" );
		startTransitionOut( 1 );
		// The text start comes from GameData.variables[1] after the help script has run.
		startTrack( GameData.variables[ 1 ] );
		stateInitialized[ 3 ] = true;
	}

	public static final void updateHelp() {
		if( !stateInitialized[ 3 ] ) {
			showHelp();
		}

		if( transitionFrames > 0 ) {
			return;
		}

		if( trackDirty ) {
			SpriteSheet.pendingPool[ 0 ].drawAt( 0, 0 );
			trackDirty = false;
		}
		// Help pages hold up to 23 lines from pixel 16; when the text closes, trackOffset is zero
		// and the title comes back.
		drawTrackStep( 5, 16, 22 );

		if( trackOffset == 0 ) {
			startTransitionIn( 2 );
		}
	}

	public static final void showGameOver() {
		// Reuses the help script, whose first pending sheet is drawn as the background.
		GameData.runScript( "help" );
		startTransitionOut( 1 );
		stateInitialized[ 7 ] = true;
	}

	public static final void updateGameOver() {
		if( !stateInitialized[ 7 ] ) {
			showGameOver();
		}

		// The background is drawn even during the wipe so it is visible as the squares shrink.
		final Image image = SpriteSheet.pendingPool[ 0 ].image;
		if( image != null ) {
			graphics.drawImage( image, 0, 0, Graphics.TOP | Graphics.LEFT );
		}

		if( transitionFrames > 0 ) {
			return;
		}

		TextRenderer.wobble = true;
		TextRenderer.drawText( "GAME OVER", 88, 104, 0, 12 );
		TextRenderer.wobble = false;

		if( ( pressedKeys & 0x50000 ) != 0 || ( pressedKeys & 0x4010 ) != 0 ) {
			pressedKeys = 0;
			startTransitionIn( 2 );
		}
	}

	public static final void showIntro() {
		GameData.runScript( "intro" );

		introTimer = 25;
		stage = -1;
		stateInitialized[ 1 ] = true;
		// Undoes the current translation so the whole canvas is cleared.
		fillRectColor( -graphics.getTranslateX(), -graphics.getTranslateY(), MainMidlet.engine.getWidth(),
				MainMidlet.engine.getHeight(), 0 );
	}

	public static final void updateIntro() {
		if( !stateInitialized[ 1 ] ) {
			showIntro();
		}

		if( transitionFrames > 0 ) {
			return;
		}

		SpriteSheet sheet = SpriteSheet.pendingPool[ 0 ];
		// Centres the first pending sheet on a 176 by 208 screen.
		sheet.drawAt( ( 176 - sheet.width ) / 2, ( 208 - sheet.height ) / 2 );

		// 25 frames after the wipe, the init script runs and the title follows.
		if( introTimer > 0 ) {
			if( --introTimer == 0 ) {
				GameData.runScript( "init" );
				startTransitionIn( 2 );
			}
		}
	}

	public static final void showEnding() {
		GameData.runScript( "ending" );
		startTrack( GameData.variables[ 1 ] );
		startTransitionOut( 1 );
		stateInitialized[ 8 ] = true;
	}

	public static final void updateEnding() {
		if( !stateInitialized[ 8 ] ) {
			showEnding();
		}

		if( transitionFrames > 0 ) {
			SpriteSheet.pendingPool[ 0 ].drawAt( 0, 0 );
			return;
		}

		if( trackDirty ) {
			SpriteSheet.pendingPool[ 0 ].drawAt( 0, 0 );
			SpriteSheet.pendingPool[ 1 ].drawTile( 0, 77, 41 );
			trackDirty = false;
		}

		// Limits drawing to the screen before typing the ending text, 11 lines per page from pixel
		// 104.
		graphics.setClip( 0, 0, 176, 208 );
		drawTrackStep( 1, 104, 10 );

		if( trackOffset == 0 ) {
			stage = -1;
			startTransitionIn( 2 );
		}
	}

	public static final void updateOptions() {
		pauseMenuItems[ 1 ] = ( settings[ 0 ] == 0 ? "SOUND OFF" : "SOUND ON" );

		// The menu is drawn during the wipe, but selections are ignored until it ends.
		final int selection = selectMenuItem( 88, 69, true );

		if( transitionFrames > 0 ) {
			return;
		}

		// The cheat keys turn on after more than 4 presses of '#' while in the menu.
		// updatePlayer reads it to allow free movement and the timer shortcut.
		if( ( pressedKeys & 0x100000 ) != 0 && ++poundPresses > 4 ) {
			cheatsOn = true;
		}

		switch( selection ) {
			case -1:
				break;
			// Returns to play without a wipe; state 4 is still set up, so the level goes on as it
			// was.
			case 0:
				state = 4;
				break;
			case 1:
				toggleSound();
				break;
			// Clearing the play flag makes the next game run initLevel again.
			case 2:
				stage = -1;
				startTransitionIn( 2 );
				stateInitialized[ 4 ] = false;
				break;
		}
	}

	/**
	 * Returns true and puts x back to the saved params[0] when the body row meets a tile of flag 4
	 * anywhere from the saved column to the new one. Example: saved x 30 pixels is column 1, new x
	 * 70 pixels is column 3, so columns 1, 2 and 3 are checked. Otherwise the new x is saved.
	 */
	public static final boolean tryMoveHorizontal( GameObject obj ) {
		int nextX = ( ( obj.params[ 0 ] >> 7 ) / 22 );
		int step = sign( tileX - nextX );

		// Staying in one column only checks that column, and only here is lastTile updated.
		if( step == 0 ) {
			lastTile = tileFlags[ TileMap.tileAt( tileX, tileY - 1 ) ];
			if( lastTile == 4 ) {
				obj.x = obj.params[ 0 ];
				tileX = nextX;
				return true;
			}
		} else {
			// end is one past the new column, so the loop checks the new column too; after a clear
			// walk tileX steps back onto it.
			int end = tileX + step;
			lastTile = 0;
			tileX = nextX;
			while( tileX != end ) {
				if( tileFlags[ TileMap.tileAt( tileX, tileY - 1 ) ] == 4 ) {
					obj.x = obj.params[ 0 ];
					tileX = nextX;
					return true;
				}
				tileX += step;
			}
			tileX -= step;
		}
		obj.params[ 0 ] = obj.x;
		return false;
	}

	/**
	 * Returns true when landing: obj.y is snapped to the top of the surface row and saved in
	 * params[1]. Standing still scans the same pixel each frame, so it keeps returning true.
	 */
	public static final boolean tryMoveVertical( GameObject obj ) {
		contactType = 0;

		// A climbing player does not collide vertically; only the flag under his feet is noted.
		if( spriteType == 1 && onLadder ) {
			contactType = tileFlags[ TileMap.tileAt( tileX, tileY ) ];
		} else if( obj.y < obj.params[ 1 ] ) {
			// Hitting a flag-4 tile while rising flips and halves velY, for example -1024 becomes
			// 512.
			if( spriteType == 1 && tileFlags[ TileMap.tileAt( tileX, tileY - 1 ) ] == 4 ) {
				obj.velY = -( obj.velY >> 1 );
			}
		} else {
			int top = obj.params[ 1 ] >> 7;
			int bottom = obj.y >> 7;
			// Falling scans from the old to the new pixel row in steps of 2; a 5-pixel landing
			// window at the top of each tile cannot fall between two samples.
			for( int y = top; y <= bottom; y += 2 ) {
				int row = y / 22;
				int flag = tileFlags[ TileMap.tileAt( tileX, row ) ];
				if( flag >= 2 && ( y % 22 ) < 5 ) {
					contactType = flag;
					obj.y = ( row * 22 ) << 7;
					obj.params[ 1 ] = obj.y;
					return true;
				}
			}
		}
		obj.params[ 1 ] = obj.y;
		return false;
	}

	/**
	 * tileY is the row under the feet, since landing puts y on a row's top edge; the row above it
	 * is the one the body is in.
	 */
	public static final void moveSprite( GameObject obj ) {
		tileX = ( ( obj.x >> 7 ) / 22 );
		tileY = ( ( obj.y >> 7 ) / 22 );

		// Horizontal is resolved first, because tryMoveVertical reads the tileX it leaves behind.
		horizontalBlocked = tryMoveHorizontal( obj );
		blockedFlag = tryMoveVertical( obj );
	}

	public static final void saveLastPosition( GameObject obj ) {
		obj.params[ 0 ] = obj.x;
		obj.params[ 1 ] = obj.y;
	}

	public static final void setPosition( GameObject obj, int x, int y ) {
		obj.x = x;
		obj.y = y;
		saveLastPosition( obj );
	}

	/**
	 * Looks one tile ahead. With floor there and no flag-4 wall, it only turns at the patrol
	 * bounds in params[4] and params[5]; at a ledge or wall it always turns.
	 */
	public static final void turnAround( GameObject obj ) {
		if( obj.facingLeft ) {
			tileX--;
		} else {
			tileX++;
		}
		if( tileFlags[ TileMap.tileAt( tileX, tileY ) ] != 0
				&& ( tileFlags[ TileMap.tileAt( tileX, tileY - 1 ) ] != 4 ) ) {
			if( tileX <= obj.params[ 4 ] ) {
				obj.facingLeft = false;
			} else if( tileX >= obj.params[ 5 ] ) {
				obj.facingLeft = true;
			}
		} else {
			obj.facingLeft = !obj.facingLeft;
		}
	}

	/**
	 * Horizontal test in pixels: the subtraction comes before the shift. With sizes 22 and 22 the
	 * limit is 44 / 3 = 14, so a gap of 10 pixels passes. The vertical gap is scaled by 5/4, and
	 * the tile width of the lower object is the limit.
	 */
	public static final boolean overlaps( GameObject a, GameObject b ) {
		int sizeA = a.sheet.tileH;
		int sizeB = b.sheet.tileW;

		if( absValue( a.x - b.x >> 7 ) < ( sizeA + sizeB ) / 3 ) {
			int dy = ( ( a.y - b.y ) >> 7 ) * 5 >> 2;
			if( dy < 0 ) {
				return ( -dy < b.sheet.tileW );
			}
			return ( dy < a.sheet.tileW );
		}
		return false;
	}

	/**
	 * Enemy handlers return an action number, or -1 to leave the action alone. Flag 0x80 makes
	 * this one turn toward the player once, on the first walking frame.
	 */
	public static final int chaseStep( GameObject obj ) {
		if( spriteState == 3 ) {
			if( ( obj.flags & 0x80 ) != 0 ) {
				obj.facingLeft = player.x < obj.x;
				obj.flags &= ~0x80;
			}
			turnAround( obj );
		}
		return -1;
	}

	/**
	 * Steps the scratch column forward and clears bit 2 of the flags at either patrol bound.
	 */
	public static final int patrolStep( GameObject obj ) {
		if( obj.facingLeft ) {
			tileX--;
		} else {
			tileX++;
		}
		if( tileX <= obj.params[ 4 ] || tileX >= obj.params[ 5 ] ) {
			obj.flags &= ~2;
		}
		return -1;
	}

	/**
	 * roll is 0 to 127: below 32 walk left, 32 to 63 walk right, 111 to 127 face the player with
	 * action 7, otherwise no change.
	 */
	public static final int aimStep( GameObject obj ) {
		if( spriteState == 2 && ( obj.flags & 0x80 ) != 0 ) {
			int roll = randomMask( 127 );
			obj.flags &= ~0x80;
			if( roll < 64 ) {
				obj.facingLeft = roll < 32;
				turnAround( obj );
				return 3;
			} else if( roll > 110 ) {
				obj.facingLeft = player.x < obj.x;
				return 7;
			}
		}
		return -1;
	}

	/**
	 * The low bit of the roll picks the direction; half the rolls, those below 64, start walking
	 * with action 3.
	 */
	public static final int wanderStep( GameObject obj ) {
		if( spriteState == 2 ) {
			if( ( obj.flags & 0x80 ) != 0 ) {
				int roll = randomMask( 127 );
				obj.facingLeft = ( roll & 1 ) == 0;
				obj.flags &= ~0x80;
				if( roll < 64 ) {
					return 3;
				}
			}
		} else if( spriteState == 3 ) {
			turnAround( obj );
		}
		return -1;
	}

	/**
	 * params[3] counts the hits left. At zero the enemy turns toward the player and takes action
	 * 11; otherwise it plays the given hit frame.
	 */
	public static final void decrementStun( GameObject obj, int frame ) {
		if( --obj.params[ 3 ] <= 0 ) {
			obj.facingLeft = ( obj.x > player.x );
			obj.setAction( 11, true );
		} else {
			obj.setAction( frame, true );
		}
	}

	/**
	 * State 11 is the death action set here, so a second call while dying costs no life.
	 * updateGame sees state 11 when stateTimer runs out and calls gameOverOrRetry.
	 */
	public static final void loseLife() {
		if( previousState != 11 ) {
			lives--;
			stateTimer = 40;
			player.setAction( 11, true );
			message = "NEVER GIVE UP!!!";
			introTimer = 30;
		}
	}

	/**
	 * The player is turned toward the one who hit him. The last point of energy costs a life;
	 * other hits give 32 frames of invulnerability.
	 */
	public static final void onHitPlayer( GameObject obj ) {
		onLadder = false;
		player.facingLeft = player.x > obj.x;

		if( --energy == 0 ) {
			loseLife();
		} else {
			invulnTimer = 32;
			player.setAction( 9, false );
		}
	}

	public static final void gameOverOrRetry() {
		if( lives == 0 ) {
			stage = -1;
			startTransitionIn( 7 );
		} else {
			startTransitionIn( 5 );
			// Marking state 5 as set up stops tick from resetting the sprite pool, so startLevel
			// can reset the existing level objects.
			stateInitialized[ 5 ] = true;
		}
	}

	/**
	 * Runs once per frame for the player object, from updateEntity, which may hide the keys. Order
	 * matters: previousState is taken before anything changes the state, and moveSprite runs
	 * before the ladder and ground logic that reads its results.
	 */
	public static final void updatePlayer( GameObject obj ) {
		int movement;

		if( cheatsOn ) {
			if( ( pressedKeys & 0x200 ) != 0 ) {
				pressedKeys = 0;
				freeMove = !freeMove;
				if( !freeMove ) {
					saveLastPosition( obj );
				}
			}

			if( ( pressedKeys & 0x80000 ) != 0 ) {
				stateTimer = 5;
			}
		}

		previousState = spriteState;

		// Toggles bit 0x10 each frame during invulnerability and leaves it set when the timer
		// ends.
		if( invulnTimer > 0 ) {
			if( --invulnTimer == 0 || toggle ) {
				obj.flags |= 0x10;
			} else {
				obj.flags &= ~0x10;
			}
		}

		// 1408 is 11 pixels, half a tile, so the player stays that far from either world edge.
		// Falling 104 pixels below the world costs a life.
		if( spriteState <= 9 ) {
			if( obj.x < 1408 ) {
				obj.x = 1408;
			} else {
				obj.x = Math.min( TileMap.worldWidth - 1408, obj.x );
			}

			if( obj.y > TileMap.worldHeight + 13312 ) {
				obj.flags &= ~2;
				loseLife();
				return;
			}

			if( !freeMove ) {
				moveSprite( obj );
			}
		}

		// 176 times 32 is 44 pixels in fixed point, so facing 0, 1 and 2 put the player 44, 88 or
		// 132 pixels from the left. Vertically he sits (176 - cameraOffsetY) / 2 pixels from the
		// top.
		cameraTargetX = obj.x - 176 * ( 32 + facing * 32 );
		cameraTargetY = obj.y - ( 176 - cameraOffsetY << 6 );
		// The camera closes a quarter of the horizontal and half of the vertical gap each frame.
		TileMap.camX += ( cameraTargetX - TileMap.camX >> 2 );
		TileMap.camY += ( cameraTargetY - TileMap.camY >> 1 );
		TileMap.clampCamera();

		// Free move shifts the player 8 pixels per frame with the direction bits and skips all
		// other rules.
		if( freeMove ) {
			if( ( pressedKeys & 1 ) != 0 ) {
				player.x -= 1024;
			} else if( ( pressedKeys & 2 ) != 0 ) {
				player.x += 1024;
			}
			if( ( pressedKeys & 4 ) != 0 ) {
				player.y -= 1024;
			} else if( ( pressedKeys & 8 ) != 0 ) {
				player.y += 1024;
			}
			player.setAction( 2, false );
			return;
		}

		// States 11 and up, as set by death, doors and level clear, take no input.
		if( spriteState >= 11 ) {
			return;
		}

		// Lowering delay from 4 makes the shot spawn once per throw, in the first free slot, 5.5
		// pixels above the feet.
		if( ( spriteState == 7 || spriteState == 8 ) && obj.delay == 4 ) {
			obj.delay--;
			for( int i = 0; i < 6; i++ ) {
				GameObject fireball = fireballs[ i ];
				if( ( fireball.flags & 1 ) == 0 ) {
					setPosition( fireball, player.x, player.y - 704 );
					fireball.flags |= 1;
					fireball.flags &= ~0xC0;
					fireball.facingLeft = player.facingLeft;
					fireball.setAction( 2, true );
					fireballsActive++;
					break;
				}
			}
		}

		// On a ladder: down on flag 2 or 4, or up on flag 3, puts the player on the tile's top
		// row; a 0x5410 bit jumps off instead.
		if( onLadder ) {
			if( ( ( contactType == 2 || contactType == 4 ) && ( pressedKeys & 8 ) != 0 )
					|| ( ( contactType == 3 ) && ( pressedKeys & 4 ) != 0 ) ) {
				obj.y = ( tileY * 22 ) << 7;
				obj.setAction( 2, true );
				onLadder = false;
				facing = 1;
				return;
			}
			if( ( movement = pressedKeys & 0x5410 ) != 0 ) {
				if( ( movement & 0x4010 ) == 0 ) {
					obj.facingLeft = ( ( movement & 0x400 ) != 0 ) || facing == 2;
					jumping = true;
				} else {
					jumping = false;
				}
				releasedKeys |= 0x5410;
				obj.setAction( 4, true );
				onLadder = false;
				return;
			}
		}

		// The ladder branch is taken when the body row has flag 1 and up is held, or the surface
		// has flag 3 and down is held.
		if( !onLadder && ( lastTile != 1 || ( pressedKeys & 4 ) == 0 )
				&& ( contactType != 3 || ( pressedKeys & 8 ) == 0 ) ) {
			if( !blockedFlag ) {
				// In the air the fall speed is capped at 12 pixels per frame.
				obj.velY = Math.min( obj.velY, 1536 );

				if( spriteState != 9 ) {
					obj.velX = 660;

					if( spriteState != 4 && spriteState != 8 ) {
						obj.setAction( 5, false );
					}

					// A mid-air throw uses one of keys and keeps the current motion; without a
					// running jump, it also stops sideways speed.
					if( ( spriteState == 4 ) && keys > 0 && ( pressedKeys & 0x50000 ) != 0 ) {
						releasedKeys |= 0x50000;
						keys--;
						obj.setActionKeepingMotion( 8 );
						if( !jumping ) {
							obj.velX = 0;
						}
					} else if( ( pressedKeys & 1 ) != 0 ) {
						obj.facingLeft = true;
					} else if( ( pressedKeys & 2 ) != 0 ) {
						obj.facingLeft = false;
					} else if( !jumping ) {
						obj.velX = 0;
					}
				}
			} else {
				// Landing from a fall or jump: the jump keys are released so holding them does not
				// jump again at once.
				if( spriteState == 5 || ( ( spriteState == 4 || spriteState == 9 || spriteState == 8 ) && obj.velY > 0 ) ) {
					releasedKeys |= 0x5410;
					obj.setAction( 3, true );
					spriteState = 3;
					obj.velX = 640;
					facing = obj.facingLeft ? 2 : 0;
					jumping = false;
				}

				if( spriteState <= 3 ) {
					obj.velX = Math.min( 640, obj.velX );

					// A 0x5410 bit jumps; without the 0x4010 bits it is a running jump, leftward
					// if the 0x400 bit is set.
					if( ( pressedKeys & 0x5410 ) != 0 ) {
						obj.velX = 0;
						if( ( pressedKeys & 0x4010 ) == 0 ) {
							jumping = true;
							obj.facingLeft = ( pressedKeys & 0x400 ) != 0;
						}
						releasedKeys |= 0x5410;
						obj.setAction( 4, false );
					} else if( keys > 0 && ( pressedKeys & 0x50000 ) != 0 ) {
						obj.velX = 0;
						releasedKeys |= 0x50000;
						keys--;
						obj.setAction( 7, true );
					} else if( ( pressedKeys & 1 ) != 0 ) {
						if( !obj.facingLeft ) {
							// Turning moves the camera to the centre first; the new side is taken
							// on the third frame of holding, when turnCounter drops below zero.
							turnCounter = 2;
							facing = 1;
						} else {
							if( --turnCounter < 0 ) {
								turnCounter = 0;
								facing = 2;
							}
						}
						obj.facingLeft = true;
						if( previousState == 2 ) {
							obj.velX = 0;
						}
						obj.setAction( 3, false );
					} else if( ( pressedKeys & 2 ) != 0 ) {
						if( obj.facingLeft ) {
							facing = 1;
							turnCounter = 2;
						} else {
							if( --turnCounter < 0 ) {
								turnCounter = 0;
								facing = 0;
							}
						}
						obj.facingLeft = false;
						if( previousState == 2 ) {
							obj.velX = 0;
						}
						obj.setAction( 3, false );
					} else {
						// Standing still, up and down pan the view by 11 pixels up to 104 each
						// way; with neither, it halves back toward zero.
						if( ( pressedKeys & 8 ) != 0 ) {
							cameraOffsetY = Math.min( cameraOffsetY + 11, 104 );
						} else if( ( pressedKeys & 4 ) != 0 ) {
							cameraOffsetY = Math.max( cameraOffsetY - 11, -104 );
						} else {
							cameraOffsetY >>= 1;
						}

						obj.velX = 0;
						obj.setAction( 2, false );
					}
				}
			}
		} else {
			obj.setAction( 6, false );
			// Centres the climber on the tile: the tile's left edge plus 1408, which is 11 pixels.
			obj.x = ( tileX * 22 << 7 ) + 1408;
			obj.delay = 0;

			if( ( pressedKeys & 1 ) != 0 ) {
				facing = 2;
			} else if( ( pressedKeys & 2 ) != 0 ) {
				facing = 0;
			}

			// Climbing speed is 5.5 pixels per frame; a flag-4 tile above stops the climb up.
			if( ( pressedKeys & 4 ) != 0 ) {
				if( lastTile == 4 ) {
					obj.velY = 0;
				} else {
					obj.velY = -704;
				}
				obj.flags |= 6;
			} else if( ( pressedKeys & 8 ) != 0 ) {
				obj.velY = 704;
				obj.flags |= 6;
			} else {
				obj.flags &= ~6;
				obj.velY = 0;
			}

			onLadder = true;
		}
	}

	/**
	 * Moves a bouncing object: the first wall hit reverses it once and sets 0x40. The first
	 * landing bounces it up at 10 pixels per frame and sets 0x80; the second clears 0x40, 0x80 and
	 * bit 1, the in-use bit tested for shots.
	 */
	public static final void updateItem( GameObject obj ) {
		tileX = ( ( obj.x >> 7 ) / 22 );
		tileY = ( ( obj.y >> 7 ) / 22 );

		if( ( obj.flags & 0x40 ) == 0 && tryMoveHorizontal( obj ) ) {
			obj.flags |= 0x40;
			obj.facingLeft = !obj.facingLeft;
		}

		if( tryMoveVertical( obj ) ) {
			if( ( obj.flags & 0x80 ) != 0 ) {
				obj.flags &= ~0xC1;
			} else {
				obj.flags |= 0x80;
				obj.velY = -1280;
			}
		}
	}

	public static final void updateEntity( GameObject obj ) {
		// Type 0 objects are skipped, which is how initLevel hides the start platform.
		spriteType = obj.flags >>> 24;

		if( spriteType == 0 ) {
			return;
		}

		spriteClass = spriteType >>> 3;
		spriteState = obj.flags >>> 8 & 0xff;

		// While params[2] counts down, x moves 2 pixels in alternating directions each frame.
		if( obj.params != null && obj.params[ 2 ] > 0 ) {
			obj.params[ 2 ]--;
			obj.x += toggle ? -256 : 256;
		}

		if( spriteType == 1 ) {
			// During a dialog (trackOffset > 0) or a level-end or death countdown (stateTimer
			// > 0), the player is still updated but sees no keys; the saved bits are restored
			// afterwards.
			if( trackOffset <= 0 && stateTimer <= 0 ) {
				updatePlayer( obj );
			} else {
				int saved = pressedKeys;
				pressedKeys = 0;
				updatePlayer( obj );
				pressedKeys = saved;
			}
		} else if( spriteType == 2 ) {
			updateItem( obj );
		} else if( spriteClass == 1 ) {
			// Enemies are listed in sprites whatever their state; the rest only runs below state
			// 9.
			sprites[ spriteCount++ ] = obj;

			if( spriteState < 9 ) {
				// Stomp: if the player is above, falling, and in jump state 4, the enemy is
				// stunned and the player bounces, unless enemy flag 8 is set. Otherwise contact
				// costs energy, except while invulnerable or in a dialog.
				if( previousState < 9 && overlaps( player, obj ) ) {
					if( player.y < obj.y && previousState == 4 && player.velY > 0 && ( obj.flags & 8 ) == 0 ) {
						player.setAction( 4, true );
						decrementStun( obj, 10 );
						return;
					} else if( invulnTimer == 0 && trackOffset == 0 ) {
						onHitPlayer( obj );
					}
				}

				// remaining stops the scan after the known number of active shots. If none is
				// found, the count is reset. A shot hitting an enemy with flag 0x40 is turned back
				// instead of stunning it.
				if( fireballsActive > 0 ) {
					boolean expired = true;
					int remaining = fireballsActive;
					for( int i = 0; i < 6 && remaining > 0; i++ ) {
						GameObject fireball = fireballs[ i ];
						if( ( fireball.flags & 1 ) != 0 ) {
							if( overlaps( fireball, obj ) ) {
								if( ( obj.flags & 0x40 ) != 0 ) {
									fireball.facingLeft = !fireball.facingLeft;
									fireball.flags |= 0x40;
								} else {
									fireball.flags &= ~1;
									decrementStun( obj, 9 );
								}
								return;
							}
							expired = false;
							remaining--;
						}
					}
					if( expired ) {
						fireballsActive = 0;
					}
				}

				int action = -1;
				tileX = ( ( obj.x >> 7 ) / 22 );
				tileY = ( ( obj.y >> 7 ) / 22 );

				switch( spriteType ) {
					case 8:
						action = chaseStep( obj );
						break;
					case 9:
						action = patrolStep( obj );
						break;
					case 10:
						action = wanderStep( obj );
						break;
					case 11:
						action = aimStep( obj );
						break;
				}

				if( action >= 0 ) {
					obj.setAction( action, true );
				}
			}
		} else if( spriteClass == 2 || spriteClass == 3 || spriteClass == 5 ) {
			// Pickups work within 11 pixels on both axes.
			if( absValue( player.y - obj.y ) < 1408
					&& absValue( player.x - obj.x ) < 1408 ) {
				if( spriteClass == 3 ) {
					// A key of type t unlocks the door pair of type t + 8, for example 25 opens
					// doors of type 33. Exactly two doors must exist; then both get flag 0x80.
					int keyType = spriteType - 24 + 32;
					if( SpritePool.collectObjects( keyItems, keyType, keyType ) == 2 ) {
						for( int i = 2; i-- > 0; ) {
							GameObject key = keyItems[ i ];
							key.setAction( 2, true );
							key.flags |= 0x80;
						}
						obj.setAction( 2, true );
						message = "KEY!";
						introTimer = 15;
						return;
					}
				} else if( spriteClass == 5 ) {
					// Types 40 to 47 each open their own entry of the bilye text.
					bilyeCount++;
					showDialog( "bilye_texts", 1, spriteType - 40 );
					obj.setAction( 2, true );
				} else {
					switch( spriteType ) {
						case 16:
							// keys caps at 25, energy at 5 and lives at 5; type 18 refills energy.
							if( keys < 25 ) {
								keys++;
							}
							break;
						case 17:
							if( energy < 5 ) {
								energy++;
							}
							break;
						case 18:
							energy = 5;
							message = "FULL ENERGY!";
							introTimer = 15;
							break;
						case 19:
							questDone++;
							break;
						case 21:
							message = "LIFE UP!";
							introTimer = 15;
							if( lives < 5 ) {
								lives++;
							}
							break;
						case 22:
							checkpoint = obj;
							break;
						case 23:
							// The exit works only with all quest items and bilye collected, and
							// only from a state below 4. It starts the 40-frame level clear
							// countdown.
							if( questDone == questTotal && bilyeCount == bilyeTotal ) {
								if( stateTimer == 0 && previousState < 4 ) {
									stateTimer = 40;
									message = "LEVEL CLEAR!";
									introTimer = 40;
									player.setAction( 13, true );
								}
							} else {
								message = "COLLECT ALL QUEST ITEMS!";
								introTimer = 15;
							}
							// The exit returns before action 2, so it stays in place, unlike the
							// other pickups.
							return;
					}
					obj.setAction( 2, true );
				}
			}
		} else if( spriteClass >= 4 ) {
			// Doors are every class from 4 up other than 5, 6 and 7. The player must stand on the
			// same y and within 11 pixels.
			if( spriteClass != 6 && spriteClass != 7 ) {
				// door: opens with a key when standing at it, then moves the player to its pair
				if( player.y == obj.y && absValue( player.x - obj.x ) < 1408 ) {
					// Up opens a door with flag 0x80 by putting the player in action 12; the move
					// to the paired door follows.
					if( previousState < 6 && ( pressedKeys & 4 ) != 0 ) {
						pressedKeys = 0;
						if( ( obj.flags & 0x80 ) != 0 ) {
							player.setAction( 12, true );
							facing = 1;
						} else {
							message = "KEY NOT FOUND!";
							introTimer = 15;
						}
					} else if( previousState == 12 && ( player.flags & 0x80 ) != 0 ) {
						// The move happens once: player flag 0x80 is cleared, and the player is
						// put on the other object of the same door type.
						player.flags &= ~0x80;
						if( SpritePool.collectObjects( keyItems, spriteType, spriteType ) == 2 ) {
							GameObject target = keyItems[ 0 ] == obj ? keyItems[ 1 ] : keyItems[ 0 ];
							setPosition( player, target.x, target.y );
						}
					}
				}
			} else if( overlaps( player, obj ) ) {
				// Class 6 opens the exclam text for this stage. Phase 2 matches neither case in
				// drawDialog, so no portrait is drawn.
				if( spriteClass == 6 ) {
					int i = spriteType - 48;
					showDialog( new StringBuffer().append( "exclam" ).append( stage ).toString(), 0, i );
					trackPhase = 2;
					obj.setAction( 2, true );
				} else {
					if( questGiver == null ) {
						// i is 0 to 7: above 3 uses the b texts, i >> 2 plus 2 goes to the dialog
						// script as its argument, and i & 3 picks the entry.
						int i = spriteType - 56;
						String dialogKey = i > 3 ? "quest_b" : "quest_a";

						// The finish dialog applies only if the level has something to collect.
						// Odd indices give the item on finish and even ones give it before,
						// through rewardGiver.
						if( questDone == questTotal && bilyeCount == bilyeTotal && ( bilyeTotal | questTotal ) > 0 ) {
							dialogKey = i > 3 ? "finish_b" : "finish_a";
							rewardGiver = ( i & 0x01 ) != 0 ? obj : null;
						} else {
							rewardGiver = ( i & 0x01 ) == 0 ? obj : null;
						}

						showDialog( new StringBuffer().append( dialogKey ).append( stage ).toString(), ( i >> 2 ) + 2,
								i & 3 );
						questGiver = obj;
						return;
					}
				}
			} else if( spriteClass == 7 ) {
				// Out of reach the NPC faces the player, and clearing questGiver lets its dialog
				// open again on the next contact.
				obj.facingLeft = obj.x < player.x;
				if( questGiver == obj ) {
					questGiver = null;
				}
			}
		}
	}

	public static final int emptyHandler( GameData game, int first, int second, int third ) {
		return 0;
	}

	/**
	 * 11264 is 88 pixels, half of the 176-pixel view, so the object is centred at once without
	 * easing.
	 */
	public static final void centerCamera( GameObject obj ) {
		TileMap.camX = cameraTargetX = obj.x - 11264;
		TileMap.camY = cameraTargetY = obj.y - 11264;
	}

	/**
	 * Draws into offscreenImage by pointing GameData's graphics at it, then restores the screen
	 * graphics; drawing code that uses GameData in between would land in the backdrop.
	 */
	public static final void loadLevelGraphics() {
		SpriteSheet sheet = SpriteSheet.pendingPool[ 0 ];
		GameData.graphics = offscreenImage.getGraphics();
		GameData.graphics.setClip( 0, 0, 176, 176 );
		GameData.directGraphics = DirectUtils.getDirectGraphics( GameData.graphics );

		// The background sheet is tiled horizontally across the 176-pixel buffer.
		for( int x = 0; x < 176; x += sheet.width ) {
			sheet.drawAt( x, 0 );
		}

		// Layer 1 is drawn before layer 0, so layer 0 ends up on top.
		sheet = SpriteSheet.pendingPool[ 1 ];
		int i = 2;
		while( i-- > 0 ) {
			short[][] layer = levelLayout[ i ];
			for( int j = 0; j < layer.length; j++ ) {
				sheet.drawFrame( i, layer[ j ][ 0 ], layer[ j ][ 1 ], false, 0 );
			}
		}

		GameData.graphics = graphics;
		GameData.directGraphics = directGraphics;
	}

	/**
	 * The HUD fills the 32-pixel band under the 176-pixel play area.
	 */
	public static final void drawHud() {
		int iconFrame;
		fillRectColor( 0, 176, 176, 32, 0 );
		if( previousState == 9 || previousState == 11 || energy < 2 ) {
			iconFrame = 1;
		} else {
			// The extra frame shows for 4 frames out of every 128, when bits 2 to 6 of
			// frameCounter equal 20.
			iconFrame = ( ( frameCounter >> 2 ) & 31 ) != 20 ? 0 : 2;
		}
		SpriteSheet.pendingPool[ 5 ].drawTile( iconFrame, 1, 1 );
		TextRenderer.setText( " X " ).append( lives );
		TextRenderer.drawText( 22, 29, 0, 0 );

		TextRenderer.setText( "" );
		for( int i = 0; i < energy; ++i ) {
			TextRenderer.textBuffer.append( "~06" );
		}
		TextRenderer.drawText( 22, 9, 0, 0 );

		TextRenderer.setText( "~27 " ).append( keys );
		TextRenderer.drawText( 5, 188, 0, 0 );

		TextRenderer.setText( "" );

		if( questTotal > 0 ) {
			TextRenderer.textBuffer.append( "  ~45 " ).append( questDone ).append( "/" ).append( questTotal );
		}
		if( bilyeTotal > 0 ) {
			TextRenderer.textBuffer.append( "  " ).append( "~21 " ).append( bilyeCount ).append( "/" ).append( bilyeTotal );
		}
		TextRenderer.drawText( 170, 188, 0, 1 );

		// introTimer also counts down how long message stays on screen.
		if( introTimer > 0 ) {
			introTimer--;
			TextRenderer.drawText( message, 88, 104, 0, 12 );
		}
	}

	/**
	 * Does nothing if the key is unknown, when lookupIndex returns 0, or if its entry at offset is
	 * zero. arg goes to the dialog script in GameData.variables[0].
	 */
	public static final void showDialog( String key, int arg, int offset ) {
		int keyIndex = GameData.lookupIndex( key );
		if( keyIndex == 0 ) {
			return;
		}

		short entry = GameData.scriptData[ keyIndex + offset ];
		if( entry == 0 ) {
			return;
		}
		GameData.variables[ 0 ] = (short) arg;
		GameData.runScript( "dialog" );
		startTrack( entry );
		trackFlag = 1;
	}

	/**
	 * Runs instead of the play update while text is open, so the level is frozen. Phase 0 puts a
	 * left portrait and moves the text to x 44, phase 1 a right portrait; the portrait frame
	 * changes every 4 frames.
	 */
	public static final void drawDialog() {
		int blink = ( frameCounter >> 2 ) & 1;
		int trackY = 11;

		if( trackDirty ) {
			SpriteSheet.pendingPool[ 2 ].drawAt( 11, 11 );
			trackDirty = false;
		}

		switch( trackPhase ) {
			case 0:
				SpriteSheet.pendingPool[ 3 ].drawTile( blink, 22, 22 );
				trackY = 44;
				break;
			case 1:
				SpriteSheet.pendingPool[ 4 ].drawTile( blink, 22 * 6, 22 );
				break;
		}

		// Passes trackY as the x position, with 7 lines per page from pixel 22.
		drawTrackStep( trackY, 22, 6 );
		// A reward is spawned at the NPC when the text closes, and its bit 1 is cleared.
		if( trackOffset == 0 && rewardGiver != null ) {
			SpritePool.createObject( "PickSp", rewardGiver.x, rewardGiver.y );
			rewardGiver.flags &= ~0x01;
			rewardGiver = null;
			questGiver = null;
		}
	}

	public static final void startLevel() {
		for( int i = 0; i < TileMap.objectCount; ++i ) {
			final GameObject obj = SpritePool.objects[ i ];

			// Each object's script is run again from the start before the reset below.
			obj.setPcAndRun( 0, obj );
			int kind = obj.flags >>> 24;
			// Reset on retry: class 4 objects with flag 0x80 get action 2, and enemies plus types
			// 16 and 17 are revived at their start positions from scriptData, with 3 shorts per
			// object.
			if( ( kind >> 3 ) == 4 && ( obj.flags & 0x80 ) != 0 ) {
				obj.setAction( 2, true );
			} else if( ( kind >> 3 ) == 1 || kind == 16 || kind == 17 ) {
				obj.flags |= 1;
				obj.setAction( 1, true );
				final int data = TileMap.dataStart + i * 3;
				TileMap.placeObject( obj, GameData.scriptData[ data + 1 ], GameData.scriptData[ data + 2 ] );
			}
		}

		// The player respawns at the start platform stored in checkpoint by initLevel. This also
		// resets energy and keys, but not collected counts.
		setPosition( player, checkpoint.x, checkpoint.y );
		// Energy and keys come back to 5; collected items and counters stay as they are.
		player.setAction( 2, true );
		player.facingLeft = false;
		energy = 5;
		keys = 5;
		facing = 1;
		onLadder = false;
		questGiver = null;
		centerCamera( player );
		// Play is marked set up so updateGame does not run initLevel again.
		state = 4;
		stateInitialized[ 4 ] = true;
		startTransitionOut( 1 );
	}

	/**
	 * Loads the map for stage, counts what must be collected, finds the player and start platform,
	 * fills the shot pool and builds the backdrop.
	 */
	public static final void initLevel() {
		stateInitialized[ 4 ] = true;
		GameData.runScript( stage, "maps" );
		GameData.runScript( "mapInit" );
		SpritePool.drawOffsetX = 0;
		SpritePool.drawOffsetY = 0;
		questDone = 0;
		bilyeCount = 0;
		energy = 5;
		keys = 5;
		facing = 1;
		onLadder = false;
		questGiver = null;
		// Counts types 40 to 47 for the bilye total and type 19 for the quest total.
		bilyeTotal = SpritePool.collectObjects( null, 40, 47 );
		questTotal = SpritePool.collectObjects( null, 19, 19 );
		message = "";
		introTimer = 0;

		// Type 1 must appear exactly twice: the first object becomes the start platform, and the
		// second is the player.
		if( SpritePool.collectObjects( keyItems, 1, 1 ) == 2 ) {
			GameObject platform = keyItems[ 0 ];
			// Flags 32 leaves a type byte of 0, so updateEntity skips the platform.
			platform.flags = 32;
			player = keyItems[ 1 ];
			setPosition( player, platform.x, platform.y );
			checkpoint = platform;

			for( int i = 0; i < fireballs.length; ++i ) {
				GameObject fireball = SpritePool.createObject( "FireBall", 0, 0 );
				fireball.flags &= ~1;
				fireballs[ i ] = fireball;
			}
			fireballsActive = 0;
		}

		loadLevelGraphics();
		centerCamera( player );
		startTransitionOut( 1 );
		stateTimer = tickCount = 0;
	}

	/**
	 * Each frame copies the backdrop, updates all objects through SpritePool and then draws the
	 * HUD on top.
	 */
	public static final void updateGame() {
		if( trackOffset > 0 ) {
			drawDialog();
			return;
		}

		if( !stateInitialized[ 4 ] ) {
			initLevel();
		}
		graphics.drawImage( offscreenImage, 0, 0, 0 );
		spriteCount = 0;
		SpritePool.updateAll();
		drawHud();

		// When the countdown ends, a death retries or ends the game. A clear saves and loads the
		// next stage, and after stage 11 it shows the ending.
		if( stateTimer > 0 && --stateTimer == 0 ) {
			if( previousState == 11 ) {
				gameOverOrRetry();
			} else {
				stage++;
				if( stage >= 12 ) {
					startTransitionIn( 8 );
				} else {
					saveProgress();
					startTransitionIn( 4 );
				}
			}
		}
	}

	public static final void resetProgress() {
		energy = 5;
		lives = 3;
		questDone = 0;
		keys = 5;
		bilyeCount = 0;
		stage = 1;
	}

	/**
	 * Byte 0 is a marker that loadProgress checks before trusting the rest.
	 */
	public static final void saveProgress() {
		stateBytes[ 0 ] = -4;
		stateBytes[ 1 ] = (byte) lives;
		stateBytes[ 2 ] = (byte) stage;
		saveState();
	}

	/**
	 * Without the marker, progress stays as set by resetProgress and false is returned. With it,
	 * stage comes from byte 2 and lives are set to 3.
	 */
	public static final boolean loadProgress() {
		resetProgress();
		loadState();
		if( stateBytes[ 0 ] == -4 ) {
			lives = 3;
			stage = stateBytes[ 2 ];
			return true;
		}
		return false;
	}

	public static final int sign( int value ) {
		return value > 0 ? 1 : ( ( value == 0 ) ? 0 : -1 );
	}

	public static final int absValue( int value ) {
		return value < 0 ? -value : value;
	}

	/**
	 * Floor of log base 2, for example 40 gives 5; zero and negatives give 0.
	 */
	public static final int log2( int value ) {
		int result = 0;
		while( value > 1 ) {
			value >>= 1;
			result++;
		}
		return result;
	}

	/**
	 * With a mask of the form 2^n - 1 the result is 0 to mask; the mask also clears the sign bit
	 * Math.abs leaves on Integer.MIN_VALUE.
	 */
	public static final int randomMask( int mask ) {
		return Math.abs( random.nextInt() ) & mask;
	}

	/**
	 * paused is set first so tick stops running game code while resources are closed.
	 */
	public static final void exitGame() {
		paused = true;
		running = false;
		GameData.closeResource();
		shutdown();
	}

}
