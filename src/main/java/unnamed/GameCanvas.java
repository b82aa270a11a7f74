/*
 * Runs the board screen of a game for up to four sides, each a squad of units that move along a
 * table of cells and can share or capture them. startGame builds the squads and a flat units
 * array, and enterGame loads images and texts; after that, update and paint run each frame. update
 * passes turns, advances the spinner and scrolls the camera. paint projects units flat or
 * isometric, draws pointers, labels and the menu, and then applies any pendingAction queued by
 * onKey. The integer phase steers both methods and all input handlers, and savedPhase holds the
 * phase to return to when a message or the menu closes. The public cell methods (claimCell,
 * releaseCell, nextCell and the position helpers) share the cells table, where occupants are
 * stored as slot numbers plus one.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board screen where up to four squads of units take turns moving along a track of cells.
 * Manages unit placement, movement, view switching, and the in-game menu.
 */
public final class GameCanvas extends Scene {
    /**
     * menuItems is the five-row in-game menu that enterGame builds from menuTexts entries. onKey
     * keeps menu.selected within 1 to length-1, so row 0 is never selected. Rows 2 and 3 are
     * rebuilt whenever the level or the volume changes.
     */
    public String[] menuItems, menuTexts;
    /**
     * Holds the items the menu showed when openMenu ran. When pendingAction 2 closes the menu,
     * they are handed to showMessageList, which shows them again if they are not null.
     */
    public String[] savedMenuItems;
    /**
     * Loaded by each constructor call. Entries 0 to 3 replace colorNames, and entry 5 is the
     * opening message that ready shows.
     */
    public static String[] ingameTexts;
    public String[] colorNames = new String[]{"Azul", "Amarillo", "Verde", "Rojo"};
    /**
     * Progress value for loading, raised in steps from 0 to 100 by enterGame. The squad loop adds
     * 5 per squad from 70, for example reaching 80 with two squads, before the value is set to 90.
     */
    public static byte loadStep;
    public Entity flagSprite;
    public Backdrop camera;
    public Image pointerImage;
    public SpriteSheet fpSheet;
    public SpriteSheet gameSheet;
    public IntroAnim spinner;
    public Menu menu;
    public Entity cursor;
    public Entity centerPiece;
    /**
     * Scroll target passed to camera.scrollTo at the end of each update. Held keys move it 10
     * pixels, a drag moves it by the pointer delta, and followCamera eases it toward the current
     * unit.
     */
    public int cameraX;
    public int cameraY;
    public int screenWidth;
    public int screenHeight;
    public Unit selectedUnit;
    public SpriteSheet flagSheet;
    /**
     * Vertical offset of the winner flag, which enterGame starts at -35. paint first draws the
     * flag 36 pixels below the centre piece, then lifts it 2 pixels a frame until the offset
     * settles at 0, and only then starts the wave frames.
     */
    public int flagSwing;
    /**
     * Counts 0 to 5 and then wraps. paint shows frame 2 + flagFrame/2, so the frames 2, 2, 3, 3,
     * 4, 4 repeat.
     */
    public byte flagFrame = 0;
    /**
     * Position, frame and drift side of each of the 80 particles drawn in phase 2. loadFlagSprite
     * fills these arrays and paint moves the particles.
     */
    public short[] dropY;
    public short[] dropX;
    public byte[] dropFrame;
    public byte[] dropDir;
    /**
     * Size of one corner piece of the pointer image. enterGame sets it from half the image width
     * and an eighth of the image height.
     */
    public byte pointerHalfWidth;
    public byte pointerHalfHeight;
    /**
     * Spread of the selection pointers. paint animates it from 0 toward 12 while the current squad
     * is in state 2.
     */
    public byte pointerOffset;
    /**
     * Set to 1 when a release lands on the left or right label, and paint then draws that label
     * one pixel down and right. The next press clears both values.
     */
    public byte leftLabelPress;
    public byte rightLabelPress;
    public ParticleSet sprites;
    /**
     * Cleared by each press and set by each release. followCamera moves the camera only while this
     * is false.
     */
    public boolean dragging;
    public int lastX;
    public int lastY;
    /**
     * squads holds only the sides that play, in side order, in its first squadCount entries.
     * squadIndex maps a side 0..3 to that side's index in squads, or to -1.
     */
    public Squad[] squads;
    public byte[] squadIndex;
    /**
     * Maps side*4+unit to the index of that unit in units. The 16 entries cover four sides of up
     * to four units each.
     */
    public byte[] unitSlots;
    public Unit[] units;
    /**
     * Equals squadCount * Squad.unitCount once startGame runs, and is 0 before that. The
     * loadLayout call in the constructor relies on the 0.
     */
    public byte unitCount;
    public int squadCount;
    /**
     * An index into squads, not a side number; squads[currentSquad].index gives the side.
     */
    public int currentSquad;
    /**
     * Reset to 5 on each turn change. paint counts it down while the current squad is in state 1
     * and timerEnabled is false, and calls chooseMove once it drops below 0.
     */
    public int delayTicks;
    /**
     * Level picked in the menu. It is applied when paint handles pendingAction 2 and it differs
     * from currentLevel.
     */
    public int pendingLevel;
    /**
     * Work that onKey queues for the end of paint: 1 closes the message and 2 closes the menu.
     * showMessage and showMessageList reset it to 0.
     */
    public byte pendingAction = 0;
    public Image[] labels;
    /**
     * Updates left before the turn passes while the current squad is in state 6. It is 0 at the
     * start, so the first pass happens on the first such update; after each pass it is reset to
     * 20.
     */
    public byte turnTimer;
    public byte savedPhase;
    /**
     * Drives update, paint and input handling. It is set to 1 by startGame and by the finished
     * spinner, 2 by showWinner, 3 by openMenu, 4 by showMessage and 5 by startSpinner.
     */
    public int phase;
    public boolean timerEnabled = true;
    /**
     * Levels run from minLevel to maxLevel. minLevel draws the board flat and every other level
     * draws it isometric. Only maxLevel uses the second home layout, the centre piece and the
     * flag.
     */
    public static int minLevel = 0;
    public static int maxLevel = 2;
    public static int currentLevel = maxLevel;
    /**
     * Set by ready and cleared by showWinner, so the opening message appears once per match.
     */
    public boolean started;

    /**
     * Constructor: loads the in-game texts, creates the camera and prepares cells for drawing.
     */
    public GameCanvas() {
        ingameTexts = App.loadStrings("/ingame.txt", null, 0, null);
        colorNames[0] = ingameTexts[0];
        colorNames[1] = ingameTexts[1];
        colorNames[2] = ingameTexts[2];
        colorNames[3] = ingameTexts[3];

        camera = new Backdrop();
        loadStep = 20;
        // units is still null here, but unitCount is 0, so loadLayout's unit loop does not run and
        // only the home rows for currentLevel are copied.
        loadLayout(currentLevel);
        for (int i = 16; i < this.cells.length; i++) {
            // This runs once, so every cell past the home cells shifts 2 grid units (16 pixels)
            // right and down. loadLayout gives the home cells the same shift on every copy.
            this.cells[i][0] += 2;
            this.cells[i][1] += 2;
        }
    }

    /**
     * Sets up the squads and their units for a new match and picks the squad that
     * moves first.
     * @param party0 who plays side 0: 1 a person, 2 the computer (0 or less leaves it out).
     * @param party1 who plays side 1.
     * @param party2 who plays side 2.
     * @param party3 who plays side 3.
     */
    public final void startGame(int party0, int party1, int party2, int party3,
                         int difficulty0, int difficulty1, int difficulty2, int difficulty3,
                         int stage0, int stage1, int stage2, int stage3) {
        // The camera gets the stored scroll target and the full screen as its bounds before any
        // squad is built.
        this.camera.scrollTo(this.cameraX, this.cameraY);
        this.camera.setBounds(0, 0, GameScreen.instance.getWidth(), GameScreen.instance.getHeight());

        // Columns 4 and 5 hold occupants as slot+1, so zeroing them empties every cell; column 6
        // is left unchanged.
        for (int i = 0; i < this.cells.length; i++) {
            this.cells[i][4] = 0;
            this.cells[i][5] = 0;
        }

        this.squadIndex = new byte[4];
        this.squadCount = 0;
        this.squads = new Squad[4];

        // Each side that plays takes the next free entry of squads. For example, parties 1, 0, 2,
        // 0 give squadIndex {0, -1, 1, -1} and squadCount 2.
        if (party0 > 0) {
            this.squadIndex[0] = (byte) this.squadCount;
            this.squads[this.squadCount++] = new Squad();
            this.squads[this.squadIndex[0]].setup(this, party0, 0, difficulty0, stage0);
        } else {
            this.squadIndex[0] = -1;
        }

        if (party1 > 0) {
            this.squadIndex[1] = (byte) this.squadCount;
            this.squads[this.squadCount++] = new Squad();
            this.squads[this.squadIndex[1]].setup(this, party1, 1, difficulty1, stage1);
        } else {
            this.squadIndex[1] = -1;
        }

        if (party2 > 0) {
            this.squadIndex[2] = (byte) this.squadCount;
            this.squads[this.squadCount++] = new Squad();
            this.squads[this.squadIndex[2]].setup(this, party2, 2, difficulty2, stage2);
        } else {
            this.squadIndex[2] = -1;
        }

        if (party3 > 0) {
            this.squadIndex[3] = (byte) this.squadCount;
            this.squads[this.squadCount++] = new Squad();
            this.squads[this.squadIndex[3]].setup(this, party3, 3, difficulty3, stage3);
        } else {
            this.squadIndex[3] = -1;
        }

        // At least one party must be positive. With none, squadCount is 0 and the modulo
        // throws ArithmeticException.
        this.currentSquad = (int) (System.currentTimeMillis() % this.squadCount);
        // update waits on state 6 in phase 1 to pass the turn. When it next sees that state,
        // turnTimer is still 0, so currentSquad advances before startTurn. The squad after this
        // pick therefore starts, for example squad 0 when the pick is 1 of 2.
        this.squads[this.currentSquad].state = 6;
        this.phase = 1;

        GameScreen.instance.keyState = 0;

        this.unitCount = (byte) (this.squadCount * Squad.unitCount);
        this.units = new Unit[this.unitCount];
        // Slots use side*4+unit, the numbering that claimCell and releaseCell decode with /4 and
        // %4. This numbering holds only while Squad.unitCount is at most 4.
        this.unitSlots = new byte[16];

        // Units are copied side by side. With sides 0 and 2 playing and four units each, side 2's
        // units land at indexes 4 to 7, and unitSlots[8..11] holds 4 to 7.
        int idx = 0;
        for (int sideIdx = 0; sideIdx < 4; sideIdx++) {
            if (this.squadIndex[sideIdx] >= 0) {
                for (int unitIdx = 0; unitIdx < Squad.unitCount; unitIdx++) {
                    this.unitSlots[sideIdx * 4 + unitIdx] = (byte) idx;
                    this.units[idx++] = this.squads[this.squadIndex[sideIdx]].units[unitIdx];
                }
            }
        }

        // enterGame loads the spinner and menu created here, and deactivate releases them, so
        // startGame must run before both.
        this.spinner = new IntroAnim();
        this.menu = new Menu();
    }

    /**
     * Frees all game resources such as the camera, images, and sprites when
     * exiting the screen.
     */
    public final void deactivate() {
        this.camera.clearImages();
        this.menu.release();
        this.gameSheet.unload();
        this.gameSheet = null;
        this.fpSheet.unload();

        // Only the first squadCount entries of squads are filled.
        for (int i = 0; i < this.squadCount; i++) {
            this.squads[i].release();
        }

        this.labels[0] = null;
        this.labels[1] = null;
        this.labels = null;

        this.spinner.unload();
        this.pointerImage = null;

        // The text arrays are emptied entry by entry before System.gc, so the strings are no
        // longer reachable through them.
        for (int i = this.menuTexts.length - 1; i >= 0; i--) {
            this.menuTexts[i] = null;
        }

        for (int i = this.menuItems.length - 1; i >= 0; i--) {
            this.menuItems[i] = null;
        }

        System.gc();
        super.deactivate();
    }

    /**
     * Loads all game resources and puts everything in place so you can start
     * playing.
     */
    public final void enterGame() {
        // Each loadStep assignment marks loading progress, and the values only rise.
        loadStep = 0;
        // The three extra places hold the cursor, center piece and flag entities added below.
        this.sprites = new ParticleSet(4 * Squad.unitCount + 3);
        // The backdrop images follow the static currentLevel, and the scroll target starts at
        // their centre.
        this.camera.loadImages(currentLevel);
        loadStep = 25;
        this.cameraX = this.camera.width >> 1;
        this.cameraY = this.camera.height >> 1;
        this.menu.init();

        int screenW = GameScreen.instance.getWidth();
        this.menu.setSize(screenW, GameScreen.instance.getHeight());
        loadStep = 40;
        // For a 240-pixel-wide screen this passes 12 and 216.
        this.menu.setPosition((screenW >> 1) - screenW * 9 / 20, screenW * 9 / 10);
        this.pointerImage = GameScreen.loadImage("/pointers");
        loadStep = 42;

        try {
            this.gameSheet = new SpriteSheet().load("/game.s");
            loadStep = 50;
            this.labels = new Image[2];
            this.labels[0] = GameScreen.loadImage("/label0");
            this.labels[1] = GameScreen.loadImage("/label1");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The height is split into eighths because drawPointer reads the image as four stacked
        // frames, each two corner pieces tall.
        this.pointerHalfWidth = (byte) (this.pointerImage.getWidth() >> 1);
        this.pointerHalfHeight = (byte) (this.pointerImage.getHeight() >> 3);
        loadStep = 52;

        // Row 0 takes menuTexts[13]. The level row joins entry 9 with one of entries 10 to 12, and
        // the volume row joins entry 4 with one of entries 5 to 8. For example, level 2 shows
        // menuTexts[12] and volume 0 shows menuTexts[5].
        this.menuTexts = App.loadStrings("/gmenu.txt", null, 0, null);
        this.menuItems = new String[5];
        this.menuItems[0] = this.menuTexts[13];
        this.menuItems[1] = this.menuTexts[0];
        this.menuItems[2] = this.menuTexts[9] + "  < " + this.menuTexts[10 + currentLevel] + " >";
        this.menuItems[3] = this.menuTexts[4] + "  < " + this.menuTexts[5 + App.volume] + " >";
        this.menuItems[4] = this.menuTexts[3];

        try {
            this.fpSheet = new SpriteSheet();
            this.fpSheet.load("/fp.s");
            this.spinner.load();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        loadStep = 70;

        for (int i = 0; i < this.squadCount; i++) {
            this.squads[i].loadSprites();
            loadStep += 5;
        }

        loadStep = 90;
        this.cursor = new Entity();
        this.sprites.add(this.cursor);
        this.cursor.sheet = this.gameSheet;

        this.centerPiece = new Entity();
        this.centerPiece.sheet = this.gameSheet;
        this.sprites.add(this.centerPiece);
        // Frame 4 of game.s is used for the centre piece, and ready gives it type 2 only on
        // maxLevel.
        this.centerPiece.frame = 4;

        // The flag starts with type 0 and no sheet. loadFlagSprite gives it a sheet and type 2,
        // and paint checks for type 2 before animating it.
        this.flagSprite = new Entity();
        this.flagSprite.type = 0;
        this.sprites.add(this.flagSprite);
        this.flagSprite.frame = 1;
        this.flagSwing = -35;
        loadStep = 100;
        super.activate();
    }

    /**
     * The centre piece shows only on maxLevel, and the opening message appears unless a match is
     * already running. The method always returns true.
     */
    public final boolean ready() {
        if (currentLevel == maxLevel) {
            this.centerPiece.type = 2;
        } else {
            this.centerPiece.type = 0;
        }

        if (!this.started) {
            showMessage(ingameTexts[5], 0);
        }

        this.started = true;
        // Reapplies App.volume, which openMenu replaces with 0 while the menu is open.
        App.setVolume(App.volume);
        return true;
    }

    /**
     * Builds the winner display for squads[currentSquad], so currentSquad must name the winner
     * before showWinner calls this.
     */
    private void loadFlagSprite() {
        try {
            // The palette file is picked by the winning squad's side. Side 0 keeps the sheet's own
            // colours.
            if (this.squads[this.currentSquad].index == 0) {
                this.flagSheet = new SpriteSheet().load("/flag.s");
            } else {
                this.flagSheet = new SpriteSheet().load("/flag.s", "/flag" + this.squads[this.currentSquad].index + ".pal", -1, -1);
            }

            this.flagSprite.sheet = this.flagSheet;
            this.flagSprite.type = 2;
            this.dropY = new short[80];
            this.dropX = new short[80];
            this.dropFrame = new byte[80];
            this.dropDir = new byte[80];
            int screenH = GameScreen.instance.getHeight();
            int screenW = GameScreen.instance.getWidth();

            for (int i = 0; i < 80; i++) {
                // Subtracting screenH lifts each particle a full screen higher, so the particles
                // fall into view at staggered times. dropDir holds 0 or 1 and picks both the drift
                // side and the mirroring flag that paint uses.
                this.dropY[i] = (short) (App.random(screenH) - screenH);
                this.dropX[i] = (short) App.random(screenW);
                this.dropFrame[i] = (byte) App.random(3);
                this.dropDir[i] = (byte) App.random(2);
            }
        } catch (IOException ex) {
            // without its sprites the flag stays hidden
        }
    }

    /**
     * With curX 160, curY 80 and no camera offset, isometric levels give (432, 120) before
     * elevation, while the flat level uses the position as is. Elevation raises a unit on
     * isometric levels but is added downward on the flat level.
     */
    private void updateUnits() {
        if (currentLevel != minLevel) {
            for (int i = this.unitCount - 1; i >= 0; i--) {
                Unit u = this.units[i];
                u.screenX = isoX(u.curX, u.curY) + this.camera.offsetX;
                u.screenY = isoY(u.curX, u.curY) + this.camera.offsetY - u.elevation;
            }
        } else {
            for (int i = this.unitCount - 1; i >= 0; i--) {
                Unit u = this.units[i];
                u.screenX = u.curX + this.camera.offsetX;
                u.screenY = u.curY + this.camera.offsetY + u.elevation;
            }
        }
    }

    /**
     * Besides drawing, paint advances the pointer spread, the flag lift, the cursor bar, the
     * particles, the computer delay and any queued action. The rate of paint calls therefore sets
     * the speed of all of these.
     */
    public final void paint(Graphics g) {
        this.camera.paint(g);
        this.screenWidth = GameScreen.instance.getWidth();
        this.screenHeight = GameScreen.instance.getHeight();
        int squadIdx = this.squads[this.currentSquad].index;

        // In state 2, one pointer frames the current unit and another frames its target cell, and
        // their spreads always sum to 12.
        switch (this.squads[this.currentSquad].state) {
            case 2:
                Squad s = this.squads[this.currentSquad];
                Unit u = s.units[s.current];
                drawPointer(g, 0, u.screenX, u.screenY, this.pointerOffset, u.side);
                drawPointer(g, 1, cellScreenX(u.targetCell), cellScreenY(u.targetCell), 12 - this.pointerOffset, u.side);
                // The expression parses as (12 - offset) >> 2, so the spread runs 0, 3, 5, 6, 7,
                // 8, 9 and then, with a step of 0, starts again at 0.
                int delta = 12 - this.pointerOffset >> 2;
                this.pointerOffset += delta;
                if (delta == 0) {
                    this.pointerOffset = 0;
                }
                break;
            default:
                break;
        }

        updateUnits();
        int offX;
        int offY;
        // Only maxLevel draws through the sprite set. The centre piece sits at the backdrop
        // centre, 9 pixels up.
        if (currentLevel == maxLevel) {
            this.centerPiece.screenX = (this.camera.width >> 1) + this.camera.offsetX;
            this.centerPiece.screenY = (this.camera.height >> 1) + this.camera.offsetY - 9;
            if (this.selectedUnit != null) {
                this.cursor.screenX = this.selectedUnit.screenX;
                this.cursor.screenY = this.selectedUnit.screenY - 1;
                this.gameSheet.draw(g, 3, this.cursor.screenX, this.cursor.screenY, 0);
            }

            if (this.flagSprite.type == 2) {
                this.flagSprite.screenY = this.centerPiece.screenY - this.flagSwing + 1;
                this.flagSprite.screenX = this.centerPiece.screenX;
                if (this.flagSwing < 0) {
                    this.flagSwing += 2;
                } else {
                    this.flagSwing = 0;
                }

                if (this.flagSwing == 0) {
                    this.flagSprite.frame = (short) (2 + (this.flagFrame >> 1));
                    this.flagFrame = (byte) (this.flagFrame + 1);
                    if (this.flagFrame == 6) {
                        this.flagFrame = 0;
                    }
                }
            }

            this.sprites.render(g);
            // A cursor of type 2 draws a 6-pixel-wide vertical bar from the top of the screen down
            // to 61 pixels above its lifted position. The bar has a 2-pixel white core with
            // one-pixel bands in two other colours on each side.
            if (this.cursor.type == 2) {
                offX = this.cursor.screenY - this.cursor.lift - 61;
                g.setColor(16777215);
                g.fillRect(this.cursor.screenX, 0, 2, offX);
                g.setColor(10537177);
                g.fillRect(this.cursor.screenX - 1, 0, 1, offX);
                g.fillRect(this.cursor.screenX + 2, 0, 1, offX);
                g.setColor(1920870);
                g.fillRect(this.cursor.screenX - 2, 0, 1, offX);
                g.fillRect(this.cursor.screenX + 3, 0, 1, offX);
                if (this.selectedUnit == null) {
                    // The lift closes half the remaining gap per frame. For example, 40 gives
                    // steps of 20, 10, 5, 2, 1, 1. At 0 the bar ends and units in mode 10 start
                    // moving.
                    offY = this.cursor.screenY - this.cursor.lift >> 1;
                    if (offY == 0) {
                        this.cursor.type = 0;

                        for (int i = this.unitCount - 1; i >= 0; i--) {
                            if (this.units[i].mode == 10) {
                                this.units[i].showMoving();
                            }
                        }
                    } else {
                        this.cursor.lift += offY;
                    }
                }
            }
        } else {
            // Other levels draw each unit straight from fp.s in side order with frame 1 + side*2 +
            // currentLevel; for example, side 2 on level 1 uses frame 6.
            for (offX = 0; offX < 4; offX++) {
                if (this.squadIndex[offX] >= 0) {
                    Squad s = this.squads[this.squadIndex[offX]];

                    for (offY = 0; offY < Squad.unitCount; offY++) {
                        this.fpSheet.draw(g, 1 + offX * 2 + currentLevel, s.units[offY].screenX, s.units[offY].screenY, 0);
                    }
                }
            }
        }

        switch (this.squads[this.currentSquad].state) {
            case 1:
                // Because of the && short-circuit, delayTicks counts down only while timerEnabled
                // is false.
                if (!this.timerEnabled && --this.delayTicks < 0) {
                    this.squads[this.currentSquad].chooseMove();
                    showMessage(null, 0);
                }
                break;
            case 2:
                // The left label is shown only in state 2 during phase 1, and sits one pixel down
                // and right while pressed.
                if (this.phase == 1) {
                    g.drawImage(this.labels[0], 1 + this.leftLabelPress, this.screenHeight - 1 - this.labels[0].getHeight() + this.leftLabelPress, 0);
                }
                break;
            default:
                break;
        }

        switch (this.phase) {
            case 2:
                // Each particle falls 1 pixel a frame and restarts at the top at a new random x.
                // It drifts by App.random(3)-1 plus 1 toward its dropDir side, and it wraps across
                // the side edges. Its frame cycles through 5, 6 and 7, and the drift side flips
                // after each cycle.
                for (int i = 79; i >= 0; i--) {
                    if (++this.dropY[i] > this.screenHeight) {
                        this.dropY[i] = 0;
                        this.dropX[i] = (short) App.random(this.screenWidth);
                    }

                    this.dropX[i] += (short) (App.random(3) - 1 + (this.dropDir[i] == 0 ? -1 : 1));
                    if (this.dropX[i] < 0) {
                        this.dropX[i] += (short) this.screenWidth;
                    } else if (this.dropX[i] > this.screenWidth) {
                        this.dropX[i] -= (short) this.screenWidth;
                    }

                    this.flagSprite.sheet.draw(g, this.dropFrame[i] + 5, this.dropX[i], this.dropY[i], this.dropDir[i]);
                    if (++this.dropFrame[i] == 3) {
                        this.dropDir[i] = (byte) (this.dropDir[i] == 0 ? 1 : 0);
                        this.dropFrame[i] = 0;
                    }
                }

                g.drawImage(this.labels[1], this.screenWidth - 2, this.screenHeight - 1 - this.labels[0].getHeight(), Graphics.RIGHT | Graphics.TOP);
                break;
            case 5:
                this.spinner.draw(g, squadIdx);
        }

        g.drawImage(this.labels[1], this.screenWidth - 1 + this.rightLabelPress, this.screenHeight - 1 - this.labels[0].getHeight() + this.rightLabelPress, Graphics.RIGHT | Graphics.TOP);
        this.menu.draw(g);
        // Queued actions run after the frame is drawn. Action 1 closes the message and moves state
        // 8 to 2 and state 10 to 6. Action 2 closes the menu, restores the volume and switches
        // level if a new one was picked.
        if (pendingAction > 0) {
            if (pendingAction == 1) {
                showMessage(null, 0);
                if (this.squads[this.currentSquad].state == 8) {
                    this.squads[this.currentSquad].state = 2;
                } else if (this.squads[this.currentSquad].state == 10) {
                    this.squads[this.currentSquad].state = 6;
                }
            } else {
                // savedPhase is restored first because showMessageList saves the current phase
                // again. When savedMenuItems is not null, this puts the covered message back in
                // phase 4, with the restored phase as the one to return to.
                this.phase = this.savedPhase;
                this.showMessageList(this.savedMenuItems);
                App.setVolume(App.volume);
                this.menu.selected = -1;
                // loadLayout takes pendingLevel before currentLevel changes, so the home cells and
                // the units parked there move to the new layout.
                if (this.pendingLevel != currentLevel) {
                    loadLayout(this.pendingLevel);
                    this.camera.loadImages(this.pendingLevel);
                    currentLevel = this.pendingLevel;
                    if (currentLevel == maxLevel) {
                        this.centerPiece.type = 2;
                    } else {
                        this.centerPiece.type = 0;
                    }
                }
            }

            pendingAction = 0;
        }
    }

    /**
     * Phase 3 returns at once, so the open menu freezes sprites, squads and camera. Every other
     * phase ends by updating the sprites, ticking each squad and applying the scroll keys.
     */
    public final void update() {
        switch (this.phase) {
            case 1:
                if (this.squads[this.currentSquad].state == 6) {
                    // The turn passes when turnTimer runs out: currentSquad wraps to 0 after the
                    // last squad, the new squad starts its turn, and both timers restart. The next
                    // pass then needs 20 more updates in state 6.
                    if (--this.turnTimer <= 0) {
                        if (++this.currentSquad >= this.squadCount) {
                            this.currentSquad = 0;
                        }

                        this.squads[this.currentSquad].startTurn();
                        this.delayTicks = 5;
                        this.turnTimer = 20;
                    } else {
                        followCamera();
                    }
                } else if ((this.squads[this.currentSquad].state == 3
                        || this.squads[this.currentSquad].state == 2
                        || this.squads[this.currentSquad].state == 5
                        || this.squads[this.currentSquad].state == 6)
                        && GameScreen.instance.keyState == 0) {
                    followCamera();
                }
                break;
            case 2:
                // In phase 2, each idle unit (mode 0) of squads[currentSquad] plays showHit when
                // App.random(12) returns 6. Idle units of other squads retreat when App.random(70)
                // returns 40.
                for (int s = 0; s < this.squadCount; s++) {
                    for (int u = 0; u < Squad.unitCount; u++) {
                        if (this.squads[s].units[u].mode == 0) {
                            if (this.currentSquad == s) {
                                if (App.random(12) == 6) {
                                    this.squads[s].units[u].showHit();
                                }
                            } else if (App.random(70) == 40) {
                                this.squads[s].units[u].startRetreat(false);
                            }
                        }
                    }
                }
                break;
            case 3:
                return;
            case 5:
                // When the spinner finishes, play resumes in phase 1 and the current squad
                // receives its roll. The case then falls through to the default break.
                if (this.spinner.advance()) {
                    this.phase = 1;
                    this.squads[this.currentSquad].setRoll(this.spinner.roll);
                }
            default:
                break;
        }

        this.sprites.update();

        for (int i = this.squadCount - 1; i >= 0; i--) {
            this.squads[i].tick();
        }

        // Each held key pair moves the scroll target 10 pixels per update, and opposite pairs
        // cancel out.
        if (GameScreen.instance.isKeyDown(11) || GameScreen.instance.isKeyDown(3)) {
            this.cameraX += 10;
        }

        if (GameScreen.instance.isKeyDown(10) || GameScreen.instance.isKeyDown(2)) {
            this.cameraX -= 10;
        }

        if (GameScreen.instance.isKeyDown(8) || GameScreen.instance.isKeyDown(0)) {
            this.cameraY -= 10;
        }

        if (GameScreen.instance.isKeyDown(9) || GameScreen.instance.isKeyDown(1)) {
            this.cameraY += 10;
        }

        this.camera.scrollTo(this.cameraX, this.cameraY);
    }

    /**
     * Each call moves the scroll target a quarter of the way toward the current unit; a gap of 80
     * gives a step of 20. Because >> rounds down, a gap of 1 to 3 pixels to the right gives 0 and
     * leaves the camera short, while gaps to the left close fully.
     */
    private void followCamera() {
        if (!this.dragging) {
            int tx = this.squads[this.currentSquad].units[this.squads[this.currentSquad].current].screenX - this.camera.offsetX;
            int ty = this.squads[this.currentSquad].units[this.squads[this.currentSquad].current].screenY - this.camera.offsetY;
            this.cameraX += tx - this.cameraX >> 2;
            this.cameraY += ty - this.cameraY >> 2;
        }
    }

    /**
     * Screen x of a board point on isometric levels, before the camera offset; x and y move it in
     * opposite directions.
     */
    private static int isoX(int x, int y) {
        // For example, (160, 80) gives 432.
        return 352 + x - y;
    }

    /**
     * Screen y on isometric levels is half of each coordinate, so (160, 80) gives 120; each
     * coordinate loses its low bit separately.
     */
    private static int isoY(int x, int y) {
        return (x >> 1) + (y >> 1);
    }

    /**
     * Taps in the bottom strip, as tall as labels[0] plus 2 pixels, act as buttons. Elsewhere, a
     * tap during a state 2 turn of a party 1 squad selects or moves a unit.
     */
    public final void onPointerPressed(int x, int y) {
        this.dragging = false;
        this.lastX = x;
        this.lastY = y;
        int i;
        if (y > this.screenHeight - this.labels[0].getHeight() - 2) {
            // During that turn, the left label makes the next unit that is not blocked current,
            // wrapping to 0. In any other case the tap acts as keyMap[13].
            if (x < this.labels[0].getWidth()) {
                Squad s = this.squads[this.currentSquad];
                if (s.state == 2 && s.party == 1) {
                    do {
                        s.current = (byte) (s.current + 1);
                        if (s.current >= Squad.unitCount) {
                            s.current = 0;
                        }
                    } while (s.units[s.current].blocked);
                } else {
                    this.onKey(GameScreen.instance.keyMap[13]);
                }
            } else if (x > this.screenWidth - this.labels[1].getWidth()) {
                // The right label acts as keyMap[14], which makes onKey open the menu.
                this.onKey(GameScreen.instance.keyMap[14]);
            }
        } else if (this.squads[this.currentSquad].state == 2 && this.squads[this.currentSquad].party == 1) {
            Squad s = this.squads[this.currentSquad];
            for (i = 0; i < Squad.unitCount; i++) {
                Unit u = s.units[i];
                // A unit counts as hit inside a 16 by 12 pixel box around its screen point.
                // Tapping the current unit moves it by the squad's steps, and tapping another unit
                // makes it current.
                if (x > u.screenX - 8 && x < u.screenX + 8 && y > u.screenY - 6 && y < u.screenY + 6 && !u.blocked) {
                    if (i == s.current) {
                        s.moveUnit(i, s.steps);
                    } else {
                        s.current = (byte) i;
                    }

                    return;
                }
            }
        }

        // leftLabelPress and rightLabelPress offset the labels by one pixel after a release over
        // them, and they are cleared here. A tap that hits a unit returns before this point.
        this.leftLabelPress = 0;
        this.rightLabelPress = 0;
    }

    /**
     * In phase 3, a horizontal drag over a menu row changes that row's value one step per 20
     * pixels. In other phases a drag pans the camera.
     */
    public final void onPointerDragged(int x, int y) {
        if (this.phase == 3) {
            if (this.menu != null && this.menu.count != 0
                    && x > this.menu.left
                    && x < this.menu.left + this.menu.width) {
                // The index is reduced by one so that it matches onKey's menu.selected - 1 cases:
                // 1 is the level row and 2 the volume row. Rows are font.maxHeight tall and start
                // one row below menu.top - scrollY.
                int selectedIndex = (y - (this.menu.top - this.menu.scrollY + this.menu.box.font.maxHeight)) / this.menu.box.font.maxHeight - 1;
                int delta = 0;
                // lastX resets after each step, so dragging from x 100 to 125 gives one step, and
                // the next step needs 20 more pixels.
                if (x - this.lastX > 20) {
                    this.lastX = x;
                    delta = 1;
                } else if (this.lastX - x > 20) {
                    this.lastX = x;
                    delta = -1;
                }

                // Volume wraps within 0 to 3 and the level within minLevel to maxLevel, the same
                // ranges onKey uses.
                if (selectedIndex == 2) {
                    App.volume += delta;
                    if (App.volume < 0) {
                        App.volume = 3;
                    }

                    if (App.volume > 3) {
                        App.volume = 0;
                    }

                    this.menuItems[3] = this.menuTexts[4] + "  < " + this.menuTexts[5 + App.volume] + " >";
                }

                if (selectedIndex == 1) {
                    this.pendingLevel += delta;
                    if (this.pendingLevel < minLevel) {
                        this.pendingLevel = maxLevel;
                    }

                    if (this.pendingLevel > maxLevel) {
                        this.pendingLevel = minLevel;
                    }

                    this.menuItems[2] = this.menuTexts[9] + "  < " + this.menuTexts[10 + this.pendingLevel] + " >";
                }
                return;
            }
        } else {
            // The scroll target moves opposite to the pointer, so the board follows the drag.
            this.cameraX -= x - this.lastX;
            this.lastX = x;
            this.cameraY -= y - this.lastY;
            this.lastY = y;
        }
    }

    /**
     * A release sets dragging, closes a message in phase 4, picks a menu row in phase 3 and marks
     * a label as pressed for paint.
     */
    public final void onPointerReleased(int x, int y) {
        this.dragging = true;
        this.lastX = x;
        this.lastY = y;
        if (this.phase == 4) {
            this.onKey(GameScreen.instance.keyMap[12]);
        }

        int selectedIndex;
        if (this.phase == 3
                && this.menu != null
                && this.menu.count != 0
                && x > this.menu.left
                && x < this.menu.left + this.menu.width) {
            // Here the index is not reduced by one, so row 1 closes the menu and row 4 leaves to
            // the main menu. Row 0 and rows past the menu are ignored.
            selectedIndex = (y - (this.menu.top - this.menu.scrollY + this.menu.box.font.maxHeight)) / this.menu.box.font.maxHeight;
            if (selectedIndex > 0 && selectedIndex < this.menuItems.length) {
                this.menu.selected = selectedIndex;
                this.onKey(GameScreen.instance.keyMap[12]);
            }
        }

        if (y > this.screenHeight - this.labels[0].getHeight() - 2) {
            if (x < this.labels[0].getWidth()) {
                this.leftLabelPress = 1;
            } else if (x > this.screenWidth - this.labels[1].getWidth()) {
                this.rightLabelPress = 1;
            }
        }
    }

    /**
     * Handles a key press according to the current phase.
     */
    public final synchronized void onKey(int key) {
        // Phases 2 and 3 always return inside the switch. Phase 4 and every other phase reach the
        // shared checks below, which start the spinner on a confirm key in state 1 and open the
        // menu on keyMap[14].
        switch (this.phase) {
            case 2:
                if (key == GameScreen.instance.keyMap[14]) {
                    App.mainMenu.mode = 1;
                    GameScreen.instance.setScreen(App.mainMenu);
                }
                return;
            case 3:
                // Up and down move menu.selected within 1 to length-1 and wrap at both ends.
                if (key == GameScreen.instance.keyMap[9] || key == GameScreen.instance.keyMap[1]) {
                    this.menu.selected++;
                    if (this.menu.selected >= this.menuItems.length) {
                        this.menu.selected = 1;
                    }
                }

                if (key == GameScreen.instance.keyMap[8] || key == GameScreen.instance.keyMap[0]) {
                    this.menu.selected--;
                    if (this.menu.selected < 1) {
                        this.menu.selected = this.menuItems.length - 1;
                    }
                }

                // Left and right change only the level row (selected 2) and the volume row
                // (selected 3), because the switch is on selected - 1.
                if (key == GameScreen.instance.keyMap[10] || key == GameScreen.instance.keyMap[2]) {
                    switch (this.menu.selected - 1) {
                        case 1:
                            if (--this.pendingLevel < minLevel) {
                                this.pendingLevel = maxLevel;
                            }

                            this.menuItems[2] = this.menuTexts[9] + "  < " + this.menuTexts[10 + this.pendingLevel] + " >";
                            break;
                        case 2:
                            App.volume--;
                            if (App.volume < 0) {
                                App.volume = 3;
                            }

                            this.menuItems[3] = this.menuTexts[4] + "  < " + this.menuTexts[5 + App.volume] + " >";
                    }
                }

                if (key == GameScreen.instance.keyMap[11] || key == GameScreen.instance.keyMap[3]) {
                    switch (this.menu.selected - 1) {
                        case 1:
                            if (++this.pendingLevel > maxLevel) {
                                this.pendingLevel = minLevel;
                            }

                            this.menuItems[2] = this.menuTexts[9] + "  < " + this.menuTexts[10 + this.pendingLevel] + " >";
                            break;
                        case 2:
                            App.volume++;
                            if (App.volume > 3) {
                                App.volume = 0;
                            }

                            this.menuItems[3] = this.menuTexts[4] + "  < " + this.menuTexts[5 + App.volume] + " >";
                    }
                }

                // Confirm on row 1 queues pendingAction 2, so paint closes the menu. Row 4 returns
                // to the main menu with mode 1 and then falls through to the return.
                if (key == GameScreen.instance.keyMap[12] || key == GameScreen.instance.keyMap[4]) {
                    switch (this.menu.selected - 1) {
                        case 0:
                            pendingAction = 2;
                            GameScreen.instance.keyState = 0;
                            return;
                        case 3:
                            App.mainMenu.mode = 1;
                            GameScreen.instance.setScreen(App.mainMenu);
                        default:
                            return;
                    }
                } else {
                    return;
                }
            case 4:
                // A message closes on a confirm key unless the squad is in state 9. The close
                // itself waits for paint through pendingAction 1.
                if ((key == GameScreen.instance.keyMap[12]
                        || key == GameScreen.instance.keyMap[13]
                        || key == GameScreen.instance.keyMap[4])
                        && this.squads[this.currentSquad].state != 9) {
                    pendingAction = 1;
                    GameScreen.instance.keyState = 0;
                }
        }

        if (key == GameScreen.instance.keyMap[12] || key == GameScreen.instance.keyMap[4]) {
            switch (this.squads[this.currentSquad].state) {
                case 1:
                    this.startSpinner();
            }
        }

        if (key == GameScreen.instance.keyMap[14]) {
            this.openMenu();
        }
    }

    /**
     * Saves what closing the menu needs: the level, the phase and the items on screen. Volume is
     * set to 0 while the menu is open and restored from App.volume when it closes.
     */
    private void openMenu() {
        this.pendingLevel = currentLevel;
        // In phase 4, savedPhase already holds the phase under the message, so it is kept and
        // closing the menu brings the message back over that phase.
        if (this.phase != 4) {
            this.savedPhase = (byte) this.phase;
        }

        App.setVolume(0);
        this.savedMenuItems = this.menu.items;
        this.menu.show(this.menuItems);
        this.menu.selected = 1;
        this.phase = 3;
    }

    /**
     * Copies grid x, grid y and the offset code of the 16 home cells from homeLayouts, adding the
     * same 2-unit shift that the constructor gives the other cells. Only maxLevel uses layout 1;
     * lower levels share layout 0. Values from column 3 on are left unchanged.
     */
    private void loadLayout(int layout) {
        int layoutIdx = 0;
        if (layout == maxLevel) {
            layoutIdx++;
        }

        for (int i = 0; i < this.homeLayouts[layoutIdx].length; i++) {
            this.cells[i][0] = (byte) (this.homeLayouts[layoutIdx][i][0] + 2);
            this.cells[i][1] = (byte) (this.homeLayouts[layoutIdx][i][1] + 2);
            this.cells[i][2] = this.homeLayouts[layoutIdx][i][2];
        }

        // Units still at home are sent to the new centre of their cell. This call passes true as
        // the third argument, while claimCell and releaseCell pass false.
        for (int i = this.unitCount - 1; i >= 0; i--) {
            Unit u = this.units[i];
            if (u.cell < 16) {
                u.setTarget(this.cellX(u.cell, 0), this.cellY(u.cell, 0), true);
            }
        }
    }

    /**
     * Tries to assign a cell to a unit.
     */
    public final int claimCell(int cellIdx, int slot, int stepsLeft) {
        // Slots are stored plus one so that 0 can mean empty; for example, slot 9 (side 2, unit 1)
        // is stored as 10.
        slot++;
        int occupantSlot;
        int occupantSide;
        Unit u;
        // Returns 0 when the cell was empty and is now held by this unit alone.
        if (this.cells[cellIdx][4] == 0) {
            this.cells[cellIdx][4] = (byte) slot;
            this.cells[cellIdx][5] = 0;
            return 0;
        } else if (this.cells[cellIdx][5] == 0) {
            // Example: with 3 in column 4, the occupant is slot 2, side 0 unit 2. A newcomer with
            // slot 9 is side 2, so with stepsLeft 0 and column 3 at 0 it captures the cell and 3
            // is returned.
            occupantSlot = this.cells[cellIdx][4] - 1;
            occupantSide = occupantSlot / 4;
            int occupantUnit = occupantSlot % 4;
            u = this.squads[this.squadIndex[occupantSide]].units[occupantUnit];
            // A capture needs the unit to stop here (stepsLeft == 0), an occupant from another
            // side, and column 3 at 0. The occupant retreats, the newcomer takes column 4, and 3
            // is returned.
            if (stepsLeft == 0 && occupantSide != (slot - 1) / 4 && this.cells[cellIdx][3] == 0) {
                this.squads[this.squadIndex[(slot - 1) / 4]].flagCapture();
                this.squads[this.squadIndex[occupantSide]].units[occupantUnit].startRetreat(true);
                this.cells[cellIdx][4] = (byte) slot;
                return 3;
            } else {
                // The cell is shared instead. The earlier occupant moves to position 2 and becomes
                // the second occupant, the newcomer takes column 4, and 1 is returned. A stepsLeft
                // value above 1 also sets skipMove on the displaced unit.
                u.setTarget(this.cellX(cellIdx, 2), this.cellY(cellIdx, 2), false);
                u.selected = false;
                u.skipMove = stepsLeft > 1;
                this.cells[cellIdx][5] = this.cells[cellIdx][4];
                this.cells[cellIdx][4] = (byte) slot;
                return 1;
            }
        } else {
            // With both places taken, a third unit is only recorded as waiting in column 6 (return
            // 4) when stepsLeft > 0. Otherwise nothing changes and 0 is returned.
            if (stepsLeft > 0) {
                this.cells[cellIdx][6] = (byte) slot;
                return 4;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns the first home cell from 4*squad upward whose column 4 is empty, so the parameter
     * works as a side index; with cells 4 and 5 held, side 1 gets 6. The loop has no upper bound,
     * so at least one of the side's four cells must be empty.
     */
    public final int findFreeSlot(int squad) {
        int cell;
        for(cell = 4 * squad; this.cells[cell][4] != 0; ++cell) {
        }

        return cell;
    }

    /**
     * Releases a unit's hold on a grid cell.
     * @param cellIdx index of the cell to release.
     * @param slot slot of the unit that leaves the cell.
     */
    public final void releaseCell(int cellIdx, int slot) {
        // Slots are compared plus one, matching how claimCell stores them.
        slot++;
        // A unit waiting in column 6 leaves without touching the two occupants.
        if (this.cells[cellIdx][6] == slot) {
            this.cells[cellIdx][6] = 0;
        } else {
            // If the leaving unit held column 4, the second occupant moves up, and in either case
            // column 5 is cleared. For example, with 3 and 7 stored, releasing slot 2 leaves 7
            // alone, and that unit is sent back to the cell centre.
            if (this.cells[cellIdx][4] == slot) {
                this.cells[cellIdx][4] = this.cells[cellIdx][5];
            }

            this.cells[cellIdx][5] = 0;
            if (this.cells[cellIdx][4] > 0) {
                int ownerSlot = this.cells[cellIdx][4] - 1;
                int ownerSquad = ownerSlot / 4;
                int ownerUnit = ownerSlot % 4;
                Unit owner = this.squads[this.squadIndex[ownerSquad]].units[ownerUnit];
                owner.setTarget(this.cellX(cellIdx, 0), this.cellY(cellIdx, 0), false);
                owner.selected = false;
            }

        }
    }

    /**
     * True when both places hold units of one side, since (stored - 1) >> 2 recovers the side; for
     * example, stored values 6 and 8 are both side 1.
     */
    public final boolean isBarrier(int cell) {
        if (this.cells[cell][4] > 0 && this.cells[cell][5] > 0 && (this.cells[cell][4] - 1 >> 2) == (this.cells[cell][5] - 1 >> 2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty place decodes to (0 - 1) >> 2 = -1, so for any side from 0 to 3 both places must be
     * held by that side.
     */
    public final boolean isBarrierOf(int cell, int side) {
        if ((this.cells[cell][4] - 1 >> 2) == side && (this.cells[cell][5] - 1 >> 2) == side) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Position 0 is the cell centre and reads column 2, while positions 1 and 2 are the shared
     * places and read column 7. Position 0 matches no switch case and always gets the centre, and
     * grid units are 8 pixels. Codes 0 and 16 put the places one unit left and right, with 16
     * putting place 1 on the left, while codes 1 and 17 leave x centred. For cell 20, at grid (18,
     * 11) with column 7 at 16, positions 0, 1 and 2 give 144, 136 and 152.
     */
    public final int cellX(int cell, int position) {
        int column = position == 0 ? 2 : 7;
        int result;
        if (this.cells[cell][column] != 1 && this.cells[cell][column] != 17) {
            if (this.cells[cell][column] == 16) {
                switch(position) {
                    case 1:
                        result = (this.cells[cell][0] - 1) * 16 >> 1;
                        return result;
                    case 2:
                        result = (this.cells[cell][0] + 1) * 16 >> 1;
                        return result;
                }
            } else {
                switch(position) {
                    case 1:
                        result = (this.cells[cell][0] + 1) * 16 >> 1;
                        return result;
                    case 2:
                        result = (this.cells[cell][0] - 1) * 16 >> 1;
                        return result;
                }
            }
        }

        result = this.cells[cell][0] * 16 >> 1;
        return result;
    }

    /**
     * Works the same way on y: codes 1 and 17 place the shared spots one unit apart vertically,
     * with 17 putting place 1 above, while codes 0 and 16 leave y centred. For these four codes, 1
     * picks the axis and 16 flips the order. Cell 33, at grid (3, 26) with column 7 at 17, gives
     * 208, 200 and 216.
     */
    public final int cellY(int cell, int position) {
        int column = position == 0 ? 2 : 7;
        int result;
        if (this.cells[cell][column] != 0 && this.cells[cell][column] != 16) {
            if (this.cells[cell][column] == 17) {
                switch(position) {
                    case 1:
                        result = (this.cells[cell][1] - 1) * 16 >> 1;
                        return result;
                    case 2:
                        result = (this.cells[cell][1] + 1) * 16 >> 1;
                        return result;
                }
            } else {
                switch(position) {
                    case 1:
                        result = (this.cells[cell][1] + 1) * 16 >> 1;
                        return result;
                    case 2:
                        result = (this.cells[cell][1] - 1) * 16 >> 1;
                        return result;
                }
            }

            result = this.cells[cell][1] * 16 >> 1;
            return result;
        } else {
            result = this.cells[cell][1] * 16 >> 1;
            return result;
        }
    }

    /**
     * Returns a step of 4 toward the target, or 0 when already there.
     */
    public static int stepTowardX(int current, int target) {
        // The step is fixed at 4, so a moving value lands exactly on its target only when the gap
        // is a multiple of 4. cellX and cellY always return multiples of 8.
        if (target > current) {
            return 4;
        }
        if (target < current) {
            return -4;
        }
        return 0;
    }

    /**
     * Returns a step of 4 toward the target, or 0 when already there.
     */
    public static int stepTowardY(int current, int target) {
        if (target > current) {
            return 4;
        }
        if (target < current) {
            return -4;
        }
        return 0;
    }

    /**
     * phase 2 starts the particle display, and clearing started makes ready show the opening
     * message again.
     */
    public final void showWinner() {
        this.phase = 2;
        this.started = false;
        this.loadFlagSprite();
    }

    /**
     * Counts the steps along the outer track (cells 16 to 83) from a cell to the next
     * one held by a unit of another squad, or back to the starting cell.
     */
    public final int findNextCell(boolean backward, int cell, int side) {
        int direction = backward ? -1 : 1;
        int count = 0;
        int current = cell;

        // This walks the track 16..83 with wrap-around and stops at the first cell where either
        // occupant belongs to a side other than the given one. If no such cell exists, it stops on
        // the return to cell, giving 68 steps; it also stops after 68 steps from a stretch or goal
        // cell, which the computer's scoring passes too.
        do {
            ++count;
            current += direction;
            if (current < 16) {
                current = 83;
            } else if (current > 83) {
                current = 16;
            }
        } while ((this.cells[current][4] - 1 < 0 || (this.cells[current][4] - 1 >> 2) == side)
                && (this.cells[current][5] - 1 < 0
                || (this.cells[current][5] - 1 >> 2) == side)
                && count < 68);

        // Example: going forward from cell 20 with 21 to 24 clear of other sides and another
        // side's unit on 25 returns 5. From 83, the next step wraps to 16.
        return count;
    }

    /**
     * Opens a message by saving the phase and switching to phase 4, or closes it with null by
     * returning to savedPhase. A call while a message is already up saves 4 as the phase to return
     * to. Any queued pendingAction is dropped.
     */
    public final void showMessage(String text, int mode) {
        if (text == null) {
            this.phase = this.savedPhase;
            this.menu.show(null, 0);
        } else {
            this.savedPhase = (byte) this.phase;
            this.phase = 4;
            this.menu.show(text, mode);
        }
        pendingAction = 0;
    }

    /**
     * Works like showMessage but for a list of items; paint uses it to bring back what the menu
     * covered.
     */
    private void showMessageList(String[] items) {
        if (items == null) {
            this.phase = this.savedPhase;
            this.menu.show(null, 0);
        } else {
            this.savedPhase = (byte) this.phase;
            this.phase = 4;
            this.menu.show(items);
        }
        pendingAction = 0;
    }

    /**
     * Switches to the spinner phase and restarts its animation.
     */
    public final void startSpinner() {
        // The guard keeps a running spin from restarting when confirm is pressed again.
        if (this.phase != 5) {
            this.phase = 5;
            this.spinner.reset();
        }
    }

    /**
     * Every focus change clears held keys and sets paused to the opposite of hasFocus. Gaining and
     * losing focus both open the menu unless it is already open.
     */
    public final void onFocus(boolean hasFocus) {
        GameScreen.instance.keyState = 0;
        GameScreen.instance.paused = !hasFocus;
        if (this.phase != 3) {
            this.openMenu();
        }
    }

    public final int cellFrameBase(int idx, boolean ignoreSharing) {
        // Column 7 is used only when the cell is shared and ignoreSharing is false. The high nibble
        // of the offset code is returned here, and the low nibble by cellFrameFlags.
        if (this.cells[idx][4] == 0 || this.cells[idx][5] == 0 || ignoreSharing) {
            return this.cells[idx][2] & 240;
        } else {
            return this.cells[idx][7] & 240;
        }
    }

    /**
     * This uses the same column choice as cellFrameBase, so a code of 17 splits into 16 there and
     * 1 here.
     */
    public final int cellFrameFlags(int idx, boolean ignoreSharing) {
        if (this.cells[idx][4] == 0 || this.cells[idx][5] == 0 || ignoreSharing) {
            return this.cells[idx][2] & 15;
        } else {
            return this.cells[idx][7] & 15;
        }
    }

    /**
     * Draws four corner pieces around (x, y), spacing*2 apart across and about spacing apart down,
     * each through a clip one piece in size. The caller's clip is saved first and restored at the
     * end. Shape 1 puts each corner piece of the frame in its own corner, and shape 0 puts the
     * diagonally opposite piece there.
     */
    private void drawPointer(Graphics g, int shape, int x, int y, int spacing, int side) {
        int previousClipX = g.getClipX();
        int previousClipY = g.getClipY();
        int previousClipWidth = g.getClipWidth();
        int previousClipHeight = g.getClipHeight();
        int startX = x - spacing - this.pointerHalfWidth;
        int startY = y - (spacing >> 1) - this.pointerHalfHeight;
        // The image holds stacked frames, each 2*pointerHalfHeight tall (a quarter of the image
        // height), and side picks the frame. Each frame is a 2x2 block of corner pieces, each
        // pointerHalfWidth by pointerHalfHeight.
        int frameOffset = side * (this.pointerHalfHeight << 1);
        g.setClip(startX, startY, this.pointerHalfWidth, this.pointerHalfHeight);
        if (shape == 0) {
            // For the top-left corner, shape 0 shifts the image so that the clip shows the frame's
            // bottom-right piece, while shape 1 shows its top-left piece.
            g.drawImage(this.pointerImage, startX - this.pointerHalfWidth, startY - frameOffset - this.pointerHalfHeight, 0);
        } else {
            g.drawImage(this.pointerImage, startX, startY - frameOffset, 0);
        }

        startX = x + spacing;
        g.setClip(startX, startY, this.pointerHalfWidth, this.pointerHalfHeight);
        if (shape == 0) {
            g.drawImage(this.pointerImage, startX, startY - frameOffset - this.pointerHalfHeight, 0);
        } else {
            g.drawImage(this.pointerImage, startX - this.pointerHalfWidth, startY - frameOffset, 0);
        }

        startX = x - spacing - this.pointerHalfWidth;
        startY = y + (spacing >> 1);
        g.setClip(startX, startY, this.pointerHalfWidth, this.pointerHalfHeight);
        if (shape == 0) {
            g.drawImage(this.pointerImage, startX - this.pointerHalfWidth, startY - frameOffset, 0);
        } else {
            g.drawImage(this.pointerImage, startX, startY - this.pointerHalfHeight - frameOffset, 0);
        }

        startX = x + spacing;
        g.setClip(startX, startY, this.pointerHalfWidth, this.pointerHalfHeight);
        if (shape == 0) {
            g.drawImage(this.pointerImage, startX, startY - frameOffset, 0);
        } else {
            g.drawImage(this.pointerImage, startX - this.pointerHalfWidth, startY - this.pointerHalfHeight - frameOffset, 0);
        }

        g.setClip(previousClipX, previousClipY, previousClipWidth, previousClipHeight);
    }

    /**
     * Pixel centre of a cell, using the same projection as updateUnits but without elevation.
     */
    private int cellScreenX(int cell) {
        int x = this.cellX(cell, 0);
        int y = this.cellY(cell, 0);
        return currentLevel != minLevel ? isoX(x, y) + this.camera.offsetX : x + this.camera.offsetX;
    }

    private int cellScreenY(int cell) {
        int x = this.cellX(cell, 0);
        int y = this.cellY(cell, 0);
        return currentLevel != minLevel ? isoY(x, y) + this.camera.offsetY : y + this.camera.offsetY;
    }

    /**
     * Picks one of the squad's four end cells from 112 + 4*squad. An empty column 4 decodes to -1
     * because Java's % keeps the sign of -1. The fourth cell is tried first, then the second, then
     * the third, and if all three are held the first cell is returned whether or not it is free.
     * For squad 1 with 119 held and 117 empty, the result is 117.
     */
    private int freeCellInRow(int squad) {
        int firstCell = 112 + 4 * squad;
        int second = (this.cells[firstCell + 1][4] - 1) % 4;
        int third = (this.cells[firstCell + 2][4] - 1) % 4;
        int fourth = (this.cells[firstCell + 3][4] - 1) % 4;
        if (fourth < 0) {
            return firstCell + 3;
        } else if (second < 0) {
            return firstCell + 1;
        } else if (third < 0) {
            return firstCell + 2;
        } else {
            return firstCell;
        }
    }

    /**
     * Returns the cell that follows {@code cell} on the path of the given squad.
     * @param backward true to step backward along the path.
     * @param step a negative value keeps a unit in its home cells.
     * @param squad the squad whose path is followed.
     */
    public final int nextCell(int cell, boolean backward, int step, int squad) {
        // Path of squad s: home cells (below 16) lead to 20 + 17s, and the track 16 to 83 wraps.
        // At 15 + 17s (83 for squad 0, whose 15 is a home cell), a forward step enters the stretch
        // 84 + 7s to 90 + 7s, and the last stretch cell leads to freeCellInRow. For squad 1, home
        // leads to 37, 32 to 91, and 97 to one of 116 to 119.
        if (!backward && cell == 90 + 7 * squad) {
            return this.freeCellInRow(squad);
        } else if (backward && cell == 84 + 7 * squad) {
            if (squad == 0) {
                return 83;
            } else {
                return 15 + 17 * squad;
            }
        } else if (cell < 16) {
            return 20 + 17 * squad;
        } else if (cell != 15 + 17 * squad && (squad != 0 || cell != 83)) {
            if (cell != 84 + 7 * squad + 6) {
                if (cell == 83 && !backward) {
                    return 16;
                } else if (cell == 16 && backward) {
                    return 83;
                } else if (cell >= 112) {
                    if (step < 0) {
                        return cell;
                    } else {
                        return 84 + 7 * squad + 6;
                    }
                } else if (backward) {
                    return cell - 1;
                } else {
                    return cell + 1;
                }
            } else if (backward) {
                return cell - 1;
            } else {
                return 112 + 4 * squad;
            }
        } else if (!backward) {
            return 84 + 7 * squad;
        } else {
            return cell - 1;
        }
    }

    /**
     * Two sets of 16 home rows. loadLayout reads only the first three values of each row, so the
     * shorter rows are enough.
     */
    public byte[][][] homeLayouts = new byte[][][]{{{5, 5, 0, 1, 0, 0, 0}, {13, 5, 0, 1, 0, 0, 0}, {13, 13, 0, 1, 0, 0, 0}, {5, 13, 0, 1, 0, 0, 0}, {13, 31, 0, 1, 0, 0, 0}, {13, 39, 0, 1, 0, 0, 0}, {5, 39, 0, 1, 0, 0, 0}, {5, 31, 0, 1, 0, 0, 0}, {31, 31, 0, 1, 0, 0, 0}, {39, 31, 0, 1, 0, 0, 0}, {39, 39, 0, 1, 0, 0, 0}, {31, 39, 0, 1, 0, 0, 0}, {31, 5, 0, 1, 0, 0}, {39, 5, 0, 1, 0, 0}, {39, 13, 0, 1, 0, 0}, {31, 13, 0, 1, 0, 0}}, {{7, 9, 1, 1, 0, 0}, {9, 9, 1, 1, 0, 0}, {11, 9, 1, 1, 0, 0}, {13, 9, 1, 1, 0, 0}, {9, 38, 16, 1, 0, 0}, {9, 35, 16, 1, 0, 0}, {9, 32, 16, 1, 0, 0}, {9, 29, 16, 1, 0, 0}, {31, 33, 17, 1, 0, 0}, {33, 33, 17, 1, 0, 0}, {31, 36, 17, 1, 0, 0}, {33, 36, 17, 1, 0, 0}, {31, 13, 0, 1, 0, 0}, {31, 11, 0, 1, 0, 0}, {31, 8, 0, 1, 0, 0}, {31, 6, 0, 1, 0, 0}}} ;
    /**
     * Each row holds grid x and y (8 pixels per unit), the centre offset code, a value that must
     * be 0 for a capture, the first and second occupant, a waiting slot and, for rows 16 up, the
     * shared-place code. Rows 0 to 15 are home cells that loadLayout rewrites. Rows 16 to 83 are
     * the track, 84 to 111 are four stretches of 7, and 112 to 127 are four end groups of 4.
     */
    public byte[][] cells = new byte[][]{{5, 9, 1, 1, 0, 0, 0}, {9, 9, 1, 1, 0, 0, 0}, {11, 9, 1, 1, 0, 0, 0}, {13, 9, 1, 1, 0, 0, 0}, {9, 38, 16, 1, 0, 0, 0}, {9, 35, 16, 1, 0, 0, 0}, {9, 32, 16, 1, 0, 0, 0}, {9, 29, 16, 1, 0, 0, 0}, {31, 33, 17, 1, 0, 0, 0}, {33, 33, 17, 1, 0, 0, 0}, {31, 36, 17, 1, 0, 0, 0}, {33, 36, 17, 1, 0, 0, 0}, {31, 14, 0, 1, 0, 0, 0}, {31, 11, 0, 1, 0, 0, 0}, {31, 8, 0, 1, 0, 0, 0}, {31, 6, 0, 1, 0, 0, 0}, {16, 1, 0, 0, 0, 0, 0, 16}, {16, 3, 0, 0, 0, 0, 0, 16}, {16, 5, 0, 0, 0, 0, 0, 16}, {16, 7, 0, 0, 0, 0, 0, 16}, {16, 9, 0, 1, 0, 0, 0, 16}, {16, 11, 0, 0, 0, 0, 0, 16}, {16, 13, 0, 0, 0, 0, 0, 16}, {16, 15, 0, 0, 0, 0, 0, 16}, {15, 16, 17, 0, 0, 0, 0, 1}, {13, 16, 17, 0, 0, 0, 0, 1}, {11, 16, 17, 0, 0, 0, 0, 1}, {9, 16, 17, 1, 0, 0, 0, 1}, {7, 16, 17, 0, 0, 0, 0, 1}, {5, 16, 17, 0, 0, 0, 0, 1}, {3, 16, 17, 0, 0, 0, 0, 1}, {1, 16, 0, 0, 0, 0, 0, 1}, {1, 20, 0, 1, 0, 0, 0, 1}, {1, 24, 1, 0, 0, 0, 0, 17},
            {3, 24, 1, 0, 0, 0, 0, 17}, {5, 24, 1, 0, 0, 0, 0, 17}, {7, 24, 1, 0, 0, 0, 0, 17}, {9, 24, 1, 1, 0, 0, 0, 17}, {11, 24, 1, 0, 0, 0, 0, 17}, {13, 24, 1, 0, 0, 0, 0, 17}, {15, 24, 1, 0, 0, 0, 0, 17}, {16, 25, 0, 0, 0, 0, 0, 16}, {16, 27, 0, 0, 0, 0, 0, 16}, {16, 29, 0, 0, 0, 0, 0, 16}, {16, 31, 0, 1, 0, 0, 0, 16}, {16, 33, 0, 0, 0, 0, 0, 16}, {16, 35, 0, 0, 0, 0, 0, 16}, {16, 37, 0, 0, 0, 0, 0, 16}, {16, 39, 1, 0, 0, 0, 0, 16}, {20, 39, 1, 1, 0, 0, 0, 16}, {24, 39, 16, 0, 0, 0, 0, 0}, {24, 37, 16, 0, 0, 0, 0, 0}, {24, 35, 16, 0, 0, 0, 0, 0}, {24, 33, 16, 0, 0, 0, 0, 0}, {24, 31, 16, 1, 0, 0, 0, 0}, {24, 29, 16, 0, 0, 0, 0, 0}, {24, 27, 16, 0, 0, 0, 0, 0}, {24, 25, 16, 0, 0, 0, 0, 0}, {25, 24, 1, 0, 0, 0, 0, 17}, {27, 24, 1, 0, 0, 0, 0, 17}, {29, 24, 1, 0, 0, 0, 0, 17}, {31, 24, 1, 1, 0, 0, 0, 17}, {33, 24, 1, 0, 0, 0, 0, 17}, {35, 24, 1, 0, 0, 0, 0, 17}, {37, 24, 1, 0, 0, 0, 0, 17}, {39, 24, 16, 0, 0, 0, 0, 17}, {39, 20, 16, 1, 0, 0, 0, 17}, {39, 16, 17, 0, 0, 0, 0, 1}, {37, 16, 17, 0, 0, 0, 0, 1}, {35, 16, 17, 0, 0, 0, 0, 1}, {33, 16, 17, 0, 0, 0, 0, 1}, {31, 16, 17, 1, 0, 0, 0, 1}, {29, 16, 17, 0, 0, 0, 0, 1}, {27, 16, 17, 0, 0, 0, 0, 1}, {25, 16, 17, 0, 0, 0, 0, 1}, {24, 15, 16, 0, 0, 0, 0, 0}, {24, 13, 16, 0, 0, 0, 0, 0}, {24, 11, 16, 0, 0, 0, 0, 0}, {24, 9, 16, 1, 0, 0, 0, 0}, {24, 7, 16, 0, 0, 0, 0, 0}, {24, 5, 16, 0, 0, 0, 0, 0}, {24, 3, 16, 0, 0, 0, 0, 0}, {24, 1, 17, 0, 0, 0, 0, 0}, {20, 1, 17, 1, 0, 0, 0, 0}, {20, 3, 0, 1, 0, 0, 0, 16}, {20, 5, 0, 1, 0, 0, 0, 16}, {20, 7, 0, 1, 0, 0, 0, 16}, {20, 9, 0, 1, 0, 0, 0, 16}, {20, 11, 0, 1, 0, 0, 0, 16}, {20, 13, 0, 1, 0, 0, 0, 16}, {20, 15, 0, 1, 0, 0, 0, 16}, {3, 20, 1, 1, 0, 0, 0, 1}, {5, 20, 1, 1, 0, 0, 0, 1}, {7, 20, 1, 1, 0, 0, 0, 1}, {9, 20, 1, 1, 0, 0, 0, 1}, {11, 20, 1, 1, 0, 0, 0, 1}, {13, 20, 1, 1, 0, 0, 0, 1}, {15, 20, 1, 1, 0, 0, 0, 1}, {20, 37, 16, 1, 0, 0, 0, 0}, {20, 35, 16, 1, 0, 0, 0, 0}, {20, 33, 16, 1, 0, 0, 0, 0}, {20, 31, 16, 1, 0, 0, 0, 0}, {20, 29, 16, 1, 0, 0, 0, 0}, {20, 27, 16, 1, 0, 0, 0, 0}, {20, 25, 16, 1, 0, 0, 0, 0}, {37, 20, 17, 1, 0, 0, 0, 1}, {35, 20, 17, 1, 0, 0, 0, 1}, {33, 20, 17, 1, 0, 0, 0, 1}, {31, 20, 17, 1, 0, 0, 0, 1}, {29, 20, 17, 1, 0, 0, 0, 1}, {27, 20, 17, 1, 0, 0, 0, 1}, {25, 20, 17, 1, 0, 0, 0, 1}, {20, 17, 0, 1, 0, 0, 0, 0}, {18, 17, 0, 1, 0, 0, 0, 0}, {22, 17, 0, 1, 0, 0, 0, 0}, {20, 19, 0, 1, 0, 0, 0, 0}, {17, 20, 1, 1, 0, 0, 0, 1}, {17, 22, 1, 1, 0, 0, 0, 1}, {17, 18, 1, 1, 0, 0, 0, 1}, {19, 20, 1, 1, 0, 0, 0, 1}, {20, 23, 0, 1, 0, 0, 0, 0}, {22, 23, 0, 1, 0, 0, 0, 0}, {18, 23, 0, 1, 0, 0, 0, 0}, {20, 21, 0, 1, 0, 0, 0, 0}, {23, 20, 1, 1, 0, 0, 0, 1}, {23, 18, 1, 1, 0, 0, 0, 1}, {23, 22, 1, 1, 0, 0, 0, 1}, {21, 20, 1, 1, 0, 0, 0, 1}};
}
