/*
 * Holds one loaded level of a grid-based bomb-placing game and runs it frame by frame. update
 * drives a state machine kept in packedState slot 0, steps the phases intro, item menu and play,
 * and rebuilds a depth-sorted draw list that paint merges with the tile rows. Map cells are packed
 * ints whose bit fields (shifts in mapInfo, masks in layerMasks) hold ground, tile, sprite and
 * kind layers; cellToPixel and pixelToCell convert between cells and pixels with the step vectors
 * in mapInfo, and centerView sets the shared scroll state in view. startLevel tears down the
 * outgoing level, loadLevel builds Unit objects from the map, and runEvents interprets packed
 * event words from the level or the canvas. Win, loss and clear checks count Unit types and flags,
 * and settings plus progress are kept in one RecordStore record.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Level state, rendering and game rules of the bomb game.
 */
public final class BombLevel {
    /**
     * Top-left corner of the mini-map, placed by loadLevel so that its box of 2 * columns + 5 by 2
     * * rows + 5 pixels ends exactly at the bottom-right corner of the screen.
     */
    short miniMapX;
    short miniMapY;
    private boolean suspended;
    private boolean halted;
    /**
     * Redraw request bits: paint redraws while bit 0 or bit 1 is set and then clears the whole
     * byte, and update rebuilds the draw lists while bit 1 is set. 127 requests everything.
     */
    protected byte dirty;
    /**
     * Draw list partitions rebuilt from objects: type 2 units go to overlayList or underlayList,
     * type 5 units to baseList, and all other units are binary-inserted into drawList; the
     * partitions are then spliced onto drawList's ends.
     */
    protected Vector overlayList;
    protected Vector underlayList;
    /**
     * Cached ground layer, created once by centerView at viewport size and repainted by
     * renderGround; paintBackground blits it under the tiles and objects.
     */
    protected Image mapImage;
    protected Vector baseList;
    /**
     * Tutorial prompt flags for levels 14 to 18; an entry that is false means its prompt is still
     * due, and update sets it to true after showing the prompt.
     */
    boolean[] tutorialShown;
    short[] waypoints;
    protected short[] reservedValues;
    protected MineCanvas canvas;
    protected Vector drawList;
    /**
     * Frames left before a loss is acted on; checkLose sets 50, and update counts it down in the
     * play phase, as it does clearTimer from 30 and winTimer from 50.
     */
    byte loseTimer;
    /**
     * 0 runs the intro pan, 1 shows the item menu and tutorial prompts, and 2 runs the clear, loss
     * and win checks; startPlay moves from 1 to 2.
     */
    byte phase;
    /**
     * Collision cell width and height in pixels, derived in loadLevel from mapInfo and used by
     * collide and by pixelToCell's pixel mode.
     */
    protected byte[] cellSize;
    boolean playing;
    boolean lost;
    boolean firstMenu;
    boolean cleared;
    boolean introRunning;
    boolean menuOpen;
    boolean won;
    String[] itemNames;
    /**
     * Remaining count of each item, parallel to itemNames; addScore weights the first eleven
     * entries.
     */
    short[] itemCounts;
    int[] tutorialSteps;
    /**
     * Map layout bytes as read here: [0] the map mode (below 2, or 2 to 5), [1] to [4] the bit
     * shifts of the ground, tile, sprite and kind layers, [6] to [9] pixel steps per column and
     * row, and [10] and [11] the drawn cell width and height.
     */
    protected byte[] mapInfo;
    /**
     * Ground entries come in pairs: for a ground value g, tileInfo[2g - 2] is the sprite drawn and
     * tileInfo[2g - 1] holds the blocking bits collide tests, where 15 blocks the whole cell.
     */
    protected short[] tileInfo;
    byte clearTimer;
    Player bgmPlayer;
    Player crowdPlayer;
    /**
     * Unit cell steps indexed by direction: 0 is one row forward, 1 one column forward, 2 one row
     * back and 3 one column back, as offsetPoint applies them.
     */
    static byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /**
     * [0] counts update frames and is the animation clock paintMap passes on; [1] holds the four
     * byte slots and [2] the 16-bit slots of packedState.
     */
    protected int[] counters;
    private int[] scratch;
    protected int[][] events;
    /**
     * Packed cells indexed [row][column]; each int carries every layer, read with getLayer's shift
     * and mask.
     */
    protected int[][] map;
    /**
     * Masks for layers 0 to 4, applied after shifting by mapInfo[layer + 1]; a zero mask makes
     * getLayer report 0 for that layer.
     */
    protected int[] layerMasks;
    /**
     * Per-level flag bytes, allocated by loadLevel with events.length + 1 entries all set to 1 and
     * read or written through levelFlag; slot 0 is the condition value for level events.
     */
    private byte[][] levelFlags;
    /**
     * [0] maps tile-layer values to canvas sprite ids and [1] maps sprite-layer values; layer
     * values are 1-based, so entry v - 1 is used and 0 means no sprite.
     */
    protected byte[][] spriteIndex;
    /**
     * Screen rectangle as left, top, right, bottom; the constructor sets it to the whole screen.
     */
    short[] viewport;
    /**
     * Shared scroll and scratch state: [0] and [1] receive cellToPixel, pixelToCell and
     * offsetPoint results when no array is given, [2] to [5] the visible column and row range with
     * exclusive ends, [6] and [7] the scroll offset, [8] and [9] the map's pixel extent, [10] and
     * [11] the map's column and row counts, and [16] and [17] the scroll deltas renderGround draws
     * strips for.
     */
    protected short[] view;
    protected Vector objects;
    protected MapCursor cursor;
    private Random rng;
    int score;
    private Player[] sounds;
    private String[] soundFiles;
    int level;
    /**
     * Start cell of the level; startPlay and endClearPhase recentre the view and place the cursor
     * there.
     */
    byte startX;
    byte startY;
    short panWidth;
    short panHeight;
    /**
     * Start of the intro pan in 24-pixel columns, set per level in loadLevel.
     */
    byte introLength;
    /**
     * Level strings; loadLevel reads [0][0] to [0][2], and level events pick their texts from row
     * 0 by index.
     */
    protected String[][] levelStrings;
    private String storeName = "bomb";
    byte winTimer;

    /**
     * Leaves the object halted, so update does nothing until startLevel or a successful
     * loadSettings clears halted. levelCount sizes levelFlags, so every level index used later
     * must stay below it.
     */
    public BombLevel(MineCanvas canvas, int levelCount) {
        cellSize = new byte[]{24, 24};
        dirty = 127;
        halted = true;
        scratch = new int[32];
        counters = new int[3];
        rng = new Random();
        suspended = false;
        // resource path and content type pairs
        soundFiles = new String[]{"/bomb1.wav", "audio/x-wav"};
        sounds = new Player[soundFiles.length];
        score = 0;
        this.canvas = canvas;
        view = new short[18];
        spriteIndex = new byte[2][];
        viewport = new short[4];
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = MineCanvas.screenWidth;
        viewport[3] = MineCanvas.screenHeight;
        levelFlags = new byte[levelCount][];
        objects = new Vector();
        drawList = new Vector();
        underlayList = new Vector();
        overlayList = new Vector();
        baseList = new Vector();
        cursor = new MapCursor(this);
        rng.setSeed(System.currentTimeMillis());
    }

    /**
     * Adds a weighted bonus for the items left plus (level + 1) * 10, and only below level 14; for
     * example level 3 with itemCounts[0] = 2 and every other count 0 adds 6000 + 40 = 6040.
     * itemCounts needs at least eleven entries here.
     */
    final void addScore() {
        if (level < 14) {
            score += itemCounts[0] * 3000 + itemCounts[1] * 2000 + itemCounts[2] * 3000 + itemCounts[3] * 9000
                    + itemCounts[4] * 5000 + itemCounts[5] * 7000 + itemCounts[6] * 9000 + itemCounts[7] * 11000
                    + itemCounts[8] * 15000 + itemCounts[9] * 17000 + itemCounts[10] * 13000;
            score += (level + 1) * 10;
        }
    }

    /**
     * Runs only when the player confirms text 11: it swaps the crowd track for background music,
     * pushes units into their play states, puts the cursor in mode 11 on the start cell and enters
     * phase 2.
     */
    final void startPlay() {
        if (canvas.confirm(canvas.getText(11, -1))) {
            stopCrowd();
            playBgm();
            for (int i = 0; i < objects.size(); i++) {
                Unit item;
                // Types 7, 9, 10, 12 and 13 get setState(state[9], 1), and type 5 first sets
                // state[11] to 4. Other types are left as they are.
                if ((item = (Unit) objects.elementAt(i)).type != 7 && item.type != 9 && item.type != 10
                        && item.type != 12 && item.type != 13) {
                    if (item.type == 5) {
                        item.state[11] = 4;
                        item.setState(item.state[9], 1);
                    } else if (item.type == 9) {
                        item.setState(item.state[9], 1);
                    }
                } else {
                    item.setState(item.state[9], 1);
                }
            }
            cursor.mode = 11;
            cursor.canPlace = true;
            cursor.showHint = false;
            centerView(startX, startY, true, true);
            cursor.state[0] = startX;
            cursor.state[1] = startY;
            // cellToPixel gives the start cell's centre pixel, which becomes the cursor's pixel
            // position so its cell and pixel state agree.
            short[] pos = {0, 0};
            cellToPixel(startX, startY, pos);
            cursor.pos[0] = pos[0];
            cursor.pos[1] = pos[1];
            // Phase 2 turns on the clear, loss and win checks in update.
            phase = 2;
            playing = true;
        }
    }

    /**
     * Runs when clearTimer reaches 0 and does nothing once the game is won or lost. Types 1, 3, 4,
     * 14 and 15 get setState(state[9], 0), type 8 gets setState(state[9], 18), and the view and
     * cursor return to the start cell.
     */
    final void endClearPhase() {
        if (!won && !lost) {
            for (int i = 0; i < objects.size(); i++) {
                Unit item;
                if ((item = (Unit) objects.elementAt(i)).type != 1 && item.type != 3 && item.type != 4
                        && item.type != 15 && item.type != 14) {
                    if (item.type == 8) {
                        item.setState(item.state[9], 18);
                    }
                } else {
                    item.setState(item.state[9], 0);
                }
            }
            centerView(startX, startY, true, true);
            cursor.state[0] = startX;
            cursor.state[1] = startY;
            short[] pos = {0, 0};
            cellToPixel(startX, startY, pos);
            cursor.pos[0] = pos[0];
            cursor.pos[1] = pos[1];
        }
    }

    /**
     * Sets lost with a 50-frame delay; update acts on it when loseTimer reaches 0. Levels without
     * a case lose only through the revealed check.
     */
    final void checkLose() {
        for (int i = 0; i < objects.size(); i++) {
            Unit item;
            // Any of these types reaching revealed loses at once, before the per-level counts.
            if (((item = (Unit) objects.elementAt(i)).type == 1 || item.type == 8 || item.type == 10
                    || item.type == 7 || item.type == 12 || item.type == 3 || item.type == 4 || item.type == 15
                    || item.type == 13 || item.type == 14) && item.revealed) {
                lost = true;
                loseTimer = 50;
                return;
            }
        }
        // Loss thresholds on done units are one type-9 unit on levels 1, 6, 17 and 18, two on
        // level 4, three type-2 units on levels 5 and 7, and four on level 8.
        switch (level) {
            case 1:
            case 6:
            case 17:
            case 18:
                {
                    int count = 0;
                    for (int j = 0; j < objects.size(); j++) {
                        Unit item;
                        if ((item = (Unit) objects.elementAt(j)).type == 9 && item.done) {
                            count++;
                        }
                    }
                    if (count >= 1) {
                        lost = true;
                        loseTimer = 50;
                        return;
                    }
                    break;
                }
            // Example: on level 4 one done type 9 unit leaves the count at 1 and play goes on; a
            // second one brings it to 2 and loses.
            case 4:
                {
                    int count = 0;
                    for (int j = 0; j < objects.size(); j++) {
                        Unit item;
                        if ((item = (Unit) objects.elementAt(j)).type == 9 && item.done) {
                            count++;
                        }
                    }
                    if (count >= 2) {
                        lost = true;
                        loseTimer = 50;
                        return;
                    }
                    break;
                }
            case 5:
            case 7:
                {
                    int count = 0;
                    for (int j = 0; j < objects.size(); j++) {
                        Unit item;
                        if ((item = (Unit) objects.elementAt(j)).type == 2 && item.done) {
                            count++;
                        }
                    }
                    if (count >= 3) {
                        lost = true;
                        loseTimer = 50;
                        return;
                    }
                    break;
                }
            case 8:
                {
                    int count = 0;
                    for (int j = 0; j < objects.size(); j++) {
                        Unit item;
                        if ((item = (Unit) objects.elementAt(j)).type == 2 && item.done) {
                            count++;
                        }
                    }
                    if (count >= 4) {
                        lost = true;
                        loseTimer = 50;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    final void checkCleared() {
        // Cleared once every type 7, 9, 10, 12 and 13 object is disabled or started; 30 frames later
        // endClearPhase runs.
        for (int i = 0; i < objects.size(); i++) {
            Unit item;
            if (((item = (Unit) objects.elementAt(i)).type == 7 || item.type == 9 || item.type == 10
                    || item.type == 12 || item.type == 13) && !item.isDisabled(false) && !item.started) {
                return;
            }
        }
        // With no objects of these types at all, the level counts as cleared on the first check.
        cleared = true;
        clearTimer = 30;
    }

    /**
     * Sets won with a 50-frame delay unless a required unit is still active; each level case
     * returns on the first such unit. Level numbers outside 0 to 19 reach the default case and win
     * at the first check.
     */
    final void checkWin() {
        switch (level) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 19:
                for (int i = 0; i < objects.size(); i++) {
                    Unit item;
                    if (((item = (Unit) objects.elementAt(i)).type == 1 || item.type == 8 || item.type == 3
                            || item.type == 4 || item.type == 15 || item.type == 7 || item.type == 13
                            || item.type == 12 || item.type == 14 || item.type == 10) && !item.isDisabled(false)) {
                        return;
                    }
                }
                break;
            case 1:
            case 17:
            case 18:
                for (int i = 0; i < objects.size(); i++) {
                    Unit item;
                    // Each type 9 object must be disabled, or both engaged and revealed.
                    if ((item = (Unit) objects.elementAt(i)).type == 9 && !item.isDisabled(false)
                            && (!item.engaged || !item.revealed)) {
                        return;
                    }
                }
                break;
            case 5:
                for (int i = 0; i < objects.size(); i++) {
                    Unit item;
                    if ((item = (Unit) objects.elementAt(i)).type == 7 && !item.isDisabled(false)) {
                        return;
                    }
                }
                break;
            case 6:
                for (int i = 0; i < objects.size(); i++) {
                    Unit item;
                    if (((item = (Unit) objects.elementAt(i)).type == 1 || item.type == 8 || item.type == 3
                            || item.type == 4 || item.type == 15 || item.type == 7 || item.type == 13
                            || item.type == 12 || item.type == 14 || item.type == 10) && !item.isDisabled(false)) {
                        return;
                    }
                }
                // Level 6 also needs every type 9 unit disabled, or engaged and revealed, on top
                // of the first loop's rule.
                for (int i = 0; i < objects.size(); i++) {
                    Unit item;
                    if ((item = (Unit) objects.elementAt(i)).type == 9 && !item.isDisabled(false)
                            && (!item.engaged || !item.revealed)) {
                        return;
                    }
                }
                break;
            case 9:
                for (int i = 0; i < objects.size(); i++) {
                    Unit item;
                    if ((item = (Unit) objects.elementAt(i)).type == 15 && !item.isDisabled(false)) {
                        return;
                    }
                }
                break;
            case 12:
                for (int i = 0; i < objects.size(); i++) {
                    Unit item;
                    if ((item = (Unit) objects.elementAt(i)).type == 13 && !item.isDisabled(false)) {
                        return;
                    }
                }
                break;
            default:
                break;
        }
        won = true;
        winTimer = 50;
    }

    final void restart(int index) {
        startLevel(level);
    }

    /**
     * Draws only while dirty bit 0 or 1 is set and then clears every bit, so a frame with nothing
     * requested keeps the previous picture. The mini-map appears only during play and while
     * settings[3] is on.
     */
    final void paint(Graphics graphics) {
        if (suspended) {
            return;
        }
        if ((dirty & 3) != 0) {
            paintBackground(graphics);
            paintMap(graphics);
            if (canvas.settings[3] && playing) {
                paintMiniMap(graphics);
            }
        }
        dirty = 0;
    }

    /**
     * Walks the visible rows top to bottom and, within each row, columns from the last visible one
     * down to the first, drawing the tile-layer sprite of each cell and interleaving objects from
     * drawList. Object drawing relies on drawList being in the order this walk consumes it.
     */
    private void paintMap(Graphics graphics) {
        if (map == null) {
            return;
        }
        // Centre pixel of the rightmost visible cell in the first visible row, shifted by the
        // scroll offset into screen space. One column left subtracts mapInfo[6] from x and adds
        // mapInfo[7] to y, and one row down adds mapInfo[9] and mapInfo[8], matching cellToPixel.
        cellToPixel(view[4] - 1, view[3], view);
        int rowX = view[0] + view[6];
        int rowY = view[1] + view[7];
        int next = 0;
        int halfW = mapInfo[10] >> 1;
        int halfH = mapInfo[11] >> 1;
        for (int row = view[3]; row < view[5]; row++) {
            int x = rowX;
            int y = rowY;
            // Map mode 5 shifts even rows right by half a cell width, so the cells of adjacent
            // rows interleave.
            if (mapInfo[0] == 5 && row % 2 == 0) {
                x += mapInfo[10] >> 1;
            }
            for (int col = view[4] - 1; col >= view[2]; col--) {
                boolean visible = false;
                // Map modes below 2 skip the culling test; other modes draw a cell only when its
                // half-cell box overlaps the viewport.
                if (mapInfo[0] < 2 || x + halfW > viewport[0] && y + halfH > viewport[1] && x - halfW < viewport[2]
                        && y - halfH < viewport[3]) {
                    visible = true;
                    int tile;
                    // Tile-layer value v draws sprite spriteIndex[0][v - 1], with counters[0] as
                    // the animation clock.
                    if ((tile = map[row][col] >> mapInfo[2] & layerMasks[1]) > 0) {
                        canvas.drawSpriteGroup(graphics, canvas.levelSprites[spriteIndex[0][tile - 1]][0], x, y,
                                counters[0], -1, viewport);
                    }
                }
                // draw the objects sorted before this cell
                Unit item;
                // next only moves forward, so each object is consumed once per paint: while the
                // next object lies in an earlier row, or in this row at or right of this column,
                // it is drawn if the current cell is visible and skipped otherwise.
                for (; next < drawList.size() && ((item = (Unit) drawList.elementAt(next)).state[1] <= row
                        && (item.state[1] != row || item.state[0] >= col)); next++) {
                    if (visible) {
                        item.draw(graphics, viewport);
                    }
                }
                x -= mapInfo[6];
                y += mapInfo[7];
            }
            rowX += mapInfo[9];
            rowY += mapInfo[8];
        }
        // The cursor is drawn after the whole map, so it stays above tiles and objects.
        cursor.draw(graphics, viewport);
    }

    /**
     * Clears the viewport to black, then blits the cached ground image at its top-left corner;
     * anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private void paintBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(viewport[0], viewport[1], viewport[2] - viewport[0], viewport[3] - viewport[1]);
        if (map == null) {
            return;
        }
        graphics.drawImage(mapImage, viewport[0], viewport[1], 20);
    }

    /**
     * Draws each unit as one pixel at two pixels per cell with a one-cell margin, so a unit at
     * column 3, row 5 lands at (miniMapX + 8, miniMapY + 12). Disabled units are left out.
     */
    private void paintMiniMap(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(miniMapX, miniMapY, 2 * map[0].length + 5, 2 * map.length + 5);
        for (int i = 0; i < objects.size(); i++) {
            Unit item;
            switch ((item = (Unit) objects.elementAt(i)).type) {
                case 1:
                case 3:
                case 4:
                case 7:
                case 8:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                    if (!item.isDisabled(false)) {
                        // Green marks these types, red type 2, white type 5 and yellow type 9;
                        // units of other types are not shown.
                        graphics.setColor(65280);
                        graphics.drawLine(miniMapX + (item.state[0] + 1) * 2, miniMapY + (item.state[1] + 1) * 2,
                                miniMapX + (item.state[0] + 1) * 2, miniMapY + (item.state[1] + 1) * 2);
                    }
                    break;
                case 2:
                    if (!item.isDisabled(false)) {
                        graphics.setColor(16711680);
                        graphics.drawLine(miniMapX + (item.state[0] + 1) * 2, miniMapY + (item.state[1] + 1) * 2,
                                miniMapX + (item.state[0] + 1) * 2, miniMapY + (item.state[1] + 1) * 2);
                    }
                    break;
                case 5:
                    if (!item.isDisabled(false)) {
                        graphics.setColor(16777215);
                        graphics.drawLine(miniMapX + (item.state[0] + 1) * 2, miniMapY + (item.state[1] + 1) * 2,
                                miniMapX + (item.state[0] + 1) * 2, miniMapY + (item.state[1] + 1) * 2);
                    }
                    break;
                case 9:
                    if (!item.isDisabled(false)) {
                        graphics.setColor(16776960);
                        graphics.drawLine(miniMapX + (item.state[0] + 1) * 2, miniMapY + (item.state[1] + 1) * 2,
                                miniMapX + (item.state[0] + 1) * 2, miniMapY + (item.state[1] + 1) * 2);
                    }
                    break;
                default:
                    break;
            }
        }
        // The red frame outlines the visible cell range view[2] to view[5] at the same two-pixel
        // scale.
        graphics.setColor(16711680);
        graphics.drawRect(miniMapX + view[2] * 2, miniMapY + view[3] * 2, (view[4] - view[2]) * 2,
                (view[5] - view[3]) * 2);
    }

    // Draws the ground layer into the cached map image; with a scroll offset only the new strip is drawn.
    private void renderGround(Graphics graphics) {
        if (map == null) {
            return;
        }
        // With no scroll delta the whole image is cleared and every visible ground cell drawn;
        // otherwise only the strips exposed by the delta are drawn.
        if (view[16] == 0 && view[17] == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewport[2] - viewport[0], viewport[3] - viewport[1]);
        }
        // Separate clip copies for the column strip and the row strip, each later narrowed to its
        // delta's width on the side it enters from.
        short[] clipX = new short[4];
        short[] clipY = new short[4];
        for (int i = 0; i < clipX.length; i++) {
            clipX[i] = viewport[i];
            clipY[i] = viewport[i];
        }
        cellToPixel(view[4] - 1, view[3], view);
        int rowX = view[0] + view[6];
        int rowY = view[1] + view[7];
        int halfW = mapInfo[10] >> 1;
        int halfH = mapInfo[11] >> 1;
        short firstRow = view[3];
        short endRow = view[5];
        int[] colRange = {0, 0};
        int[] rowRange = {firstRow, endRow};
        // Row strip: a positive view[17] covers the first 1 + |view[17]| / cell height rows and a
        // negative one the last rows. Example: view[17] = 30 with cell height 24 gives 1 + 1 = 2,
        // so rows firstRow to firstRow + 2.
        if (view[17] > 0) {
            int count = 1 + Math.abs(view[17] / mapInfo[11]);
            rowRange[0] = firstRow;
            rowRange[1] = firstRow + count;
        } else if (view[17] < 0) {
            rowRange[0] = endRow - (1 + Math.abs(view[17] / mapInfo[11])) - 1;
            rowRange[1] = endRow - 1;
        }
        for (int row = firstRow; row < endRow; row++) {
            int x = rowX;
            int y = rowY;
            int lastCol = view[4] - 1;
            short firstCol = view[2];
            colRange[0] = firstCol;
            colRange[1] = lastCol;
            // The column strip works the same way with view[16] and the cell width, at the first
            // columns for a positive delta and the last columns for a negative one.
            if (view[16] > 0) {
                int count = 1 + Math.abs(view[16] / mapInfo[10]);
                colRange[0] = firstCol;
                colRange[1] = firstCol + count;
            } else if (view[16] < 0) {
                colRange[0] = lastCol - (1 + Math.abs(view[16] / mapInfo[10]));
                colRange[1] = lastCol;
            }
            for (int col = lastCol; col >= firstCol; col--) {
                int tile;
                if ((mapInfo[0] < 2 || x + halfW > clipX[0] && y + halfH > clipX[1] && x - halfW < clipX[2]
                        && y - halfH < clipX[3])
                        && (tile = (map[row][col] >> mapInfo[1] & layerMasks[0]) * 2) > 0 && tile <= tileInfo.length) {
                    if (view[16] == 0 && view[17] == 0) {
                        canvas.drawSprite(graphics, tileInfo[tile - 2], x, y - viewport[1], clipX, 0);
                    } else {
                        if (col >= colRange[0] && col <= colRange[1] && view[16] != 0) {
                            if (view[16] < 0) {
                                // A negative delta keeps only the right-hand |view[16]| pixels, a
                                // positive one only the left-hand ones.
                                clipX[0] = (short) (clipX[2] + view[16]);
                            } else {
                                clipX[2] = (short) (clipX[0] + view[16]);
                            }
                            canvas.drawSprite(graphics, tileInfo[tile - 2], x, y - viewport[1], clipX, 0);
                        }
                        if (row >= rowRange[0] && row <= rowRange[1] && view[17] != 0) {
                            if (view[17] < 0) {
                                clipY[1] = (short) (clipY[3] + view[17]);
                            } else {
                                clipY[3] = (short) (clipY[1] + view[17]);
                            }
                            canvas.drawSprite(graphics, tileInfo[tile - 2], x, y - viewport[1], clipY, 0);
                        }
                    }
                }
                x -= mapInfo[6];
                y += mapInfo[7];
            }
            rowX += mapInfo[9];
            rowY += mapInfo[8];
        }
    }

    /**
     * Returns the value of layer 0 to 4 at column x, row y, and 0 for any other layer, an empty
     * mask or a cell off the map. Example: with mapInfo[2] = 8 and layerMasks[1] = 255, a cell
     * 0x1203 has tile layer (0x1203 >> 8) & 255 = 0x12.
     */
    final int getLayer(int x, int y, int layer) {
        if (layer >= 0 && layer <= 4) {
            int mask;
            if ((mask = layerMasks[layer]) == 0) {
                return 0;
            }
            byte shift = mapInfo[layer + 1];
            if (x >= 0 && y >= 0 && y < map.length && x < map[y].length) {
                return map[y][x] >> shift & mask;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Moves pixel point (x, y) by distance along DIRECTIONS[direction], where mapInfo[11] of
     * distance is one cell, turning the step into pixels with the same vectors as cellToPixel.
     * Example: mapInfo[6] = mapInfo[11] = 24, mapInfo[7] = 0, distance 12, direction 1 gives (x +
     * 12, y). The result is written into view, so it must be read before the next conversion.
     */
    final short[] offsetPoint(int x, int y, int distance, int direction) {
        int dx = distance * DIRECTIONS[direction][0];
        int dy = distance * DIRECTIONS[direction][1];
        int offsetX = dx * mapInfo[6] / mapInfo[11] + dy * mapInfo[9] / mapInfo[11];
        int offsetY = dy * mapInfo[8] / mapInfo[11] + -dx * mapInfo[7] / mapInfo[11];
        view[0] = (short) (x + offsetX);
        view[1] = (short) (y + offsetY);
        return view;
    }

    /**
     * Returns rng's value reduced modulo bound, from 0 to bound - 1; a bound of 0 or less returns
     * the absolute value unreduced.
     */
    protected final int randomInt(int bound) {
        int value = Math.abs(rng.nextInt());
        if (bound > 0) {
            value %= bound;
        }
        return value;
    }

    /**
     * Reads or writes one flag byte of a level; an index below 0 means the current level, read
     * from packedState slot 2. Returns 7 when the level has no flags or slot is out of range, the
     * value that makes runEvents skip its whole list; a write returns 0.
     */
    final byte levelFlag(int index, int slot, int value, boolean write) {
        if (index < 0) {
            index = packedState(2, 0, false);
        }
        byte[] flags;
        if ((flags = levelFlags[index]) == null) {
            return 7;
        }
        if (slot >= 0 && slot < flags.length) {
            if (flags == null) {
                return 0;
            }
            if (write) {
                flags[slot] = (byte) value;
                return 0;
            }
            return flags[slot];
        }
        return 7;
    }

    // Slots 0-3 are bytes of counters[1]; slots 4 and up are 16-bit fields of counters[2].
    final int packedState(int slot, int value, boolean write) {
        // Slot 0 holds update's run state, slot 1 the value fireEvent passes to runEvents, slot 2
        // the current level index, and slots 4 and 5 the countdowns update decrements each frame.
        int result = 0;
        if (write) {
            if (slot < 4) {
                // Write example: slot 1 with value 3 clears bits 8 to 15 of counters[1] and ors in
                // 3 << 8.
                int shift = slot * 8;
                counters[1] &= ~(255 << shift);
                counters[1] |= value << shift;
            } else {
                // Java uses only the low five bits of an int shift count, so slot 4 shifts by 64 &
                // 31 = 0 and slot 5 by 80 & 31 = 16: slot 4 is the low half of counters[2] and
                // slot 5 the high half.
                int shift = slot * 16;
                counters[2] &= ~(65535 << shift);
                counters[2] |= value << shift;
            }
        } else if (slot < 4) {
            result = counters[1] >> slot * 8 & 0xff;
        } else {
            result = counters[2] >> slot * 16 & 0xffff;
        }
        return result;
    }

    /**
     * Returns the centre pixel of cell (col, row) in map space: x = mapInfo[6] * col + mapInfo[9]
     * * row and y = mapInfo[8] * row + mapInfo[7] * (columns - col - 1), each plus half a cell.
     * Example with steps 24, 0, 24, 0, cell size 24 and 10 columns: cell (3, 2) gives (84, 60). A
     * null out writes into view.
     */
    final short[] cellToPixel(int col, int row, short[] out) {
        if (out == null) {
            out = view;
        }
        out[0] = (short) (mapInfo[6] * col + mapInfo[9] * row);
        out[1] = (short) (mapInfo[8] * row + mapInfo[7] * (view[10] - col - 1));
        // Map mode 5 adds a further half cell width to x; pixelToCell subtracts it again.
        if (mapInfo[0] == 5) {
            out[0] += mapInfo[10] >> 1;
        }
        out[0] += mapInfo[10] >> 1;
        out[1] += mapInfo[11] >> 1;
        return out;
    }

    // Binary insertion into the depth-sorted draw list.
    private boolean insertSorted(Unit item) {
        // Units not visible in the viewport stay out of the list, and false is returned.
        if (!item.updateVisible(viewport)) {
            return false;
        }
        if (drawList.size() == 0) {
            drawList.addElement(item);
        } else {
            int key = item.sortKey(mapInfo[0]);
            int low = 0;
            int high = drawList.size() - 1;
            int mid = high / 2;
            // Keys at or below the first element go to the front and keys at or above the last go
            // to the end, so only keys in between pay for the search.
            if (key <= ((Unit) drawList.elementAt(0)).sortKey(mapInfo[0])) {
                drawList.insertElementAt(item, 0);
            } else {
                if (key < ((Unit) drawList.elementAt(high)).sortKey(mapInfo[0])) {
                    // Example: keys [1, 4, 7, 9] and key 5: mid 1 (4) moves low to 1, mid 2 (7)
                    // moves high to 2, the gap closes and the unit goes in at index 2. An equal
                    // key stops the search and inserts right after that element.
                    while (high - low > 1) {
                        int midKey = ((Unit) drawList.elementAt(mid)).sortKey(mapInfo[0]);
                        if (key == midKey) {
                            low = mid;
                            break;
                        }
                        if (key > midKey) {
                            low = mid;
                        } else {
                            high = mid;
                        }
                        mid = (low + high) / 2;
                    }
                    drawList.insertElementAt(item, low + 1);
                    return true;
                }
                drawList.insertElementAt(item, high + 1);
            }
        }
        return true;
    }

    /**
     * True unless the run state in packedState slot 0 is 4, the value update treats as live play.
     */
    protected final boolean notRunning() {
        if (packedState(0, 0, false) != 4) {
            return true;
        }
        return false;
    }

    /**
     * Reads the first non-empty record of the store; declining the optional prompt returns true
     * without reading anything. The layout matches saveSettings, four booleans and an int, with
     * the first boolean read and discarded. A full read clears halted; any failure, including a
     * short record, leaves the result false.
     */
    final boolean loadSettings(boolean ask, boolean[] options, int[] progress) {
        if (ask && !canvas.confirm(canvas.getText(6, -1))) {
            return true;
        }
        boolean loaded = false;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            int id = 1;
            while (id < store.getNextRecordID()) {
                byte[] record;
                if (store.getRecordSize(id) <= 0 || (record = store.getRecord(id)) == null) {
                    id++;
                    continue;
                }
                ByteArrayInputStream bytes = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream in = new DataInputStream(bytes);
                try {
                    in.readBoolean();
                    options[1] = in.readBoolean();
                    options[2] = in.readBoolean();
                    options[3] = in.readBoolean();
                    progress[0] = in.readInt();
                    loaded = true;
                    halted = false;
                } catch (Exception e) {}
                in.close();
                break;
            }
            store.closeRecordStore();
            return loaded;
        } catch (Exception e) {}
        return loaded;
    }

    /**
     * Only startLevel calls this, after clearing every entry of levelFlags. map, mapInfo,
     * levelStrings, spriteIndex and events are read below but not assigned in this class, so
     * canvas.loadLevel must have filled them; when it fails, text 9 with the level index is shown
     * and the game halts.
     */
    private boolean loadLevel(int index, int initialState) {
        canvas.clearState(this);
        if (!canvas.loadLevel(index, this, true)) {
            String[] args = {"" + index};
            canvas.returnState = 0;
            canvas.showMessage(canvas.formatText(canvas.texts[9], args), null);
            halted = true;
            return false;
        }
        phase = 0;
        level = index;
        // Per-level tables for pan size, start cell and intro length; a level without a case keeps
        // the values of the previous level.
        switch (level) {
            case 0:
            case 7:
            case 8:
            case 10:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                panWidth = 80;
                panHeight = 80;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                panWidth = 100;
                panHeight = 120;
                break;
            case 5:
            case 6:
            case 11:
                panWidth = 120;
                panHeight = 80;
                break;
            case 19:
                panWidth = 80;
                panHeight = 80;
                break;
            default:
                break;
        }
        switch (level) {
            case 0:
            case 2:
                startX = 4;
                startY = 8;
                break;
            case 1:
                startX = 4;
                startY = 14;
                break;
            case 3:
                startX = 7;
                startY = 6;
                break;
            case 4:
                startX = 5;
                startY = 8;
                break;
            case 5:
                startX = 6;
                startY = 7;
                break;
            case 6:
                startX = 4;
                startY = 6;
                break;
            case 7:
                startX = 4;
                startY = 4;
                break;
            case 8:
                startX = 6;
                startY = 8;
                break;
            case 9:
                startX = 8;
                startY = 7;
                break;
            case 10:
                startX = 7;
                startY = 9;
                break;
            case 11:
                startX = 4;
                startY = 7;
                break;
            case 12:
                startX = 5;
                startY = 7;
                break;
            case 13:
                startX = 10;
                startY = 12;
                break;
            case 14:
            case 15:
            case 16:
                startX = 3;
                startY = 4;
                break;
            case 17:
            case 18:
                startX = 5;
                startY = 4;
                break;
            case 19:
                startX = 3;
                startY = 4;
                break;
            default:
                break;
        }
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 8:
            case 10:
                introLength = 25;
                break;
            case 3:
            case 4:
            case 5:
            case 9:
            case 11:
            case 12:
                introLength = 28;
                break;
            case 6:
                introLength = 21;
                break;
            case 13:
                introLength = 30;
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                introLength = 10;
                break;
            case 19:
                introLength = 25;
                break;
            default:
                break;
        }
        // tutorial levels
        if (level == 14) {
            tutorialShown = new boolean[7];
            tutorialShown[0] = false;
            for (int i = 1; i < tutorialShown.length; i++) {
                tutorialShown[i] = true;
            }
            tutorialSteps = new int[4];
            tutorialSteps[0] = 6;
            tutorialSteps[1] = 4;
            tutorialSteps[2] = 8;
            tutorialSteps[3] = 4;
        } else if (level == 15) {
            tutorialShown = new boolean[3];
            tutorialShown[0] = false;
            for (int i = 1; i < tutorialShown.length; i++) {
                tutorialShown[i] = true;
            }
            tutorialSteps = new int[4];
            tutorialSteps[0] = 6;
            tutorialSteps[1] = 4;
            tutorialSteps[2] = 6;
            tutorialSteps[3] = 5;
        } else if (level == 16) {
            tutorialShown = new boolean[4];
            tutorialShown[0] = false;
            for (int i = 1; i < tutorialShown.length; i++) {
                tutorialShown[i] = true;
            }
            tutorialSteps = new int[6];
            tutorialSteps[0] = 6;
            tutorialSteps[1] = 4;
            tutorialSteps[2] = 8;
            tutorialSteps[3] = 4;
            tutorialSteps[4] = 7;
            tutorialSteps[5] = 8;
        } else if (level == 17) {
            tutorialShown = new boolean[3];
            tutorialShown[0] = false;
            for (int i = 1; i < tutorialShown.length; i++) {
                tutorialShown[i] = true;
            }
            tutorialSteps = new int[4];
            tutorialSteps[0] = 6;
            tutorialSteps[1] = 4;
            tutorialSteps[2] = 8;
            tutorialSteps[3] = 4;
        } else if (level == 18) {
            tutorialShown = new boolean[2];
            tutorialShown[0] = false;
            for (int i = 1; i < tutorialShown.length; i++) {
                tutorialShown[i] = true;
            }
            tutorialSteps = new int[4];
            tutorialSteps[0] = 7;
            tutorialSteps[1] = 4;
        }
        // Level string 0 gives the waypoints as column, row pairs; strings 1 and 2 give the item
        // names and counts as parallel arrays. A non-numeric entry throws NumberFormatException
        // out of this method.
        String[] points = canvas.splitLines(levelStrings[0][0]);
        waypoints = new short[points.length];
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i] = Short.parseShort(points[i]);
        }
        String[] counts = canvas.splitLines(levelStrings[0][2]);
        itemCounts = new short[counts.length];
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = Short.parseShort(counts[i]);
        }
        itemNames = canvas.splitLines(levelStrings[0][1]);
        menuOpen = true;
        firstMenu = true;
        introRunning = false;
        playing = false;
        cleared = false;
        won = false;
        lost = false;
        clearTimer = 0;
        winTimer = 0;
        loseTimer = 0;
        // Puts the mini-map at the bottom-right corner, two pixels per cell plus a five-pixel
        // border.
        miniMapX = (short) (MineCanvas.screenWidth - 2 * map[0].length - 5);
        miniMapY = (short) (MineCanvas.screenHeight - 2 * map.length - 5);
        // Collision cells rescale the drawn cell width to a 24-pixel grid in modes 2 to 4; for
        // example mode 2 with width 44 gives 44 * 24 / 44 = 24. Mode 5 uses the width for both
        // sides, and other modes take width and height as they are.
        switch (mapInfo[0]) {
            case 2:
                cellSize[0] = cellSize[1] = (byte) (mapInfo[10] * 24 / 44);
                break;
            case 3:
                cellSize[0] = cellSize[1] = (byte) (mapInfo[10] * 24 / 42);
                break;
            case 4:
                cellSize[0] = cellSize[1] = (byte) (mapInfo[10] * 24 / 33);
                break;
            case 5:
                cellSize[0] = cellSize[1] = mapInfo[10];
                break;
            default:
                cellSize[0] = mapInfo[10];
                cellSize[1] = mapInfo[11];
                break;
        }
        // Records the level in slot 2 for levelFlag, then clears timer slots 4 and 5, which live
        // in counters[2].
        packedState(2, index, true);
        counters[2] = 0;
        // The cursor takes the first object sprite; with none listed it keeps what it had.
        if (spriteIndex[1].length > 0) {
            byte sprite = spriteIndex[1][0];
            if (startX >= 0) {
                cursor.init(startX, startY, canvas.levelSprites[sprite], canvas.levelFlags[sprite], 0, null);
                cursor.setState(initialState, 0);
            } else {
                cursor.frames = canvas.levelSprites[sprite];
                cursor.flags = canvas.levelFlags[sprite];
            }
        }
        objects.removeAllElements();
        // A first load sets run state 2, which makes update fire trigger 0 before trigger 1; a
        // level with flags left over gets state 1 and only trigger 1. Because startLevel empties
        // levelFlags first, the first branch is the one taken through it.
        if (levelFlags[index] == null) {
            levelFlags[index] = new byte[events.length + 1];
            for (int i = 0; i < levelFlags[index].length; i++) {
                levelFlags[index][i] = 1;
            }
            packedState(0, 2, true);
        } else {
            packedState(0, 1, true);
        }
        for (int row = 0; row < map.length; row++) {
            for (int col = 0; col < map[row].length; col++) {
                // Layer 2 picks a sprite through spriteIndex[1], with 0 meaning none, and layer 3
                // gives the kind. A cell with either one creates one Unit, added in row-major
                // order.
                int spriteType = map[row][col] >> mapInfo[3] & layerMasks[2];
                int kind = map[row][col] >> mapInfo[4] & layerMasks[3];
                if (spriteType > 0 || kind > 0) {
                    // A cell with only a kind gets a unit without frames; every unit of the level
                    // receives the same levelFlags array, so a flag written through one is seen by
                    // all.
                    Unit item = new Unit(this, 0, 0);
                    int flags = 0;
                    int[][] frames = null;
                    if (spriteType > 0) {
                        byte sprite = spriteIndex[1][spriteType - 1];
                        flags = canvas.levelFlags[sprite];
                        frames = canvas.levelSprites[sprite];
                    }
                    item.init(col, row, frames, flags, kind, levelFlags[index]);
                    objects.addElement(item);
                }
            }
        }
        return true;
    }

    // Scrolls across the map before play starts; soft key or fire skips it.
    private void playIntro() {
        if (level == 14) {
            canvas.returnState = 0;
            canvas.showMessage("\u5148\u6765\u73af\u89c6\u4e00\u4e0b\u5730\u56fe", null);
        }
        // Levels below 14 pan in two legs measured in 24-pixel columns: from introLength * 24 + 12
        // down to the left edge, then from 72 up to the start column's centre, 5 pixels per frame
        // counting the loop step and the extra change. With introLength 25 the first leg starts at
        // 612 and takes 123 frames.
        if (level < 14) {
            for (int x = 24 * introLength + 12; x > 0; x -= 4) {
                // Each frame rebuilds the draw lists as update does, but without the visibility
                // filter for type 2 and type 5 units, then repaints and waits through
                // canvas.sleep(10); the whole pan runs inside one update call.
                centerView(x, cursor.pos[1], false, true);
                x--;
                drawList.removeAllElements();
                underlayList.removeAllElements();
                overlayList.removeAllElements();
                baseList.removeAllElements();
                for (int i = 0; i < objects.size(); i++) {
                    Unit item;
                    if ((item = (Unit) objects.elementAt(i)).type != 2 && item.type != 5) {
                        insertSorted(item);
                    } else if (item.type == 2 && item.state[7] == 4 && item.state[6] < 8 && item.state[9] == 1) {
                        overlayList.addElement(item);
                    } else if (item.type == 2) {
                        underlayList.addElement(item);
                    } else if (item.type == 5) {
                        baseList.addElement(item);
                    }
                }
                // Type 5 units are placed before the sorted units and type 2 underlay units before
                // those, while overlay units go after everything, so paintMap draws them first and
                // last.
                for (int i = 0; i < baseList.size(); i++) {
                    drawList.insertElementAt(baseList.elementAt(i), 0);
                }
                for (int i = 0; i < underlayList.size(); i++) {
                    drawList.insertElementAt(underlayList.elementAt(i), 0);
                }
                for (int i = 0; i < overlayList.size(); i++) {
                    drawList.addElement(overlayList.elementAt(i));
                }
                int key = canvas.pollKey();
                canvas.resetKeys();
                // Key -7 or -5 ends the pan at once, centred on the start cell and in phase 1, as
                // a finished pan would leave it.
                if (key == -7 || key == -5) {
                    centerView(startX, startY, true, true);
                    phase = 1;
                    introRunning = false;
                    return;
                }
                canvas.repaintNow();
                canvas.sleep(10);
            }
            for (int x = 72; x < 24 * startX + 12; x += 4) {
                centerView(x, cursor.pos[1], false, true);
                x++;
                drawList.removeAllElements();
                underlayList.removeAllElements();
                overlayList.removeAllElements();
                baseList.removeAllElements();
                for (int i = 0; i < objects.size(); i++) {
                    Unit item;
                    if ((item = (Unit) objects.elementAt(i)).type != 2 && item.type != 5) {
                        insertSorted(item);
                    } else if (item.type == 2 && item.state[7] == 4 && item.state[6] < 8 && item.state[9] == 1) {
                        overlayList.addElement(item);
                    } else if (item.type == 2) {
                        underlayList.addElement(item);
                    } else if (item.type == 5) {
                        baseList.addElement(item);
                    }
                }
                for (int i = 0; i < baseList.size(); i++) {
                    drawList.insertElementAt(baseList.elementAt(i), 0);
                }
                for (int i = 0; i < underlayList.size(); i++) {
                    drawList.insertElementAt(underlayList.elementAt(i), 0);
                }
                for (int i = 0; i < overlayList.size(); i++) {
                    drawList.addElement(overlayList.elementAt(i));
                }
                int key = canvas.pollKey();
                canvas.resetKeys();
                if (key == -7 || key == -5) {
                    centerView(startX, startY, true, true);
                    phase = 1;
                    introRunning = false;
                    return;
                }
                canvas.repaintNow();
                canvas.sleep(10);
            }
        }
        // Reached after both legs, or at once on tutorial levels, which skip the pan.
        phase = 1;
        introRunning = false;
    }

    /**
     * Tears down the outgoing level and loads index: the old level's events and objects still
     * receive trigger 3 here, before flags, scratch and counters are wiped. Run state 4 is written
     * before trigger 3 fires, so notRunning is false during those handlers; the counter reset then
     * drops it to 0 and loadLevel sets it to 2. Draw lists are emptied and dirty set to 127 so the
     * next update rebuilds and repaints everything.
     */
    final boolean startLevel(int index) {
        cursor.restart();
        halted = false;
        packedState(0, 4, true);
        fireEvent(3, true);
        dispatch(3, 0);
        // All level flags are dropped after the outgoing level's trigger 3, so every level loaded
        // afterwards starts fresh.
        for (int i = 0; i < levelFlags.length; i++) {
            levelFlags[i] = null;
        }
        for (int i = 0; i < scratch.length; i++) {
            scratch[i] = 0;
        }
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        boolean loaded;
        if (index >= 14) {
            loaded = loadLevel(index, 0);
            if (loaded) {
                centerView(startX, startY, true, true);
            }
        } else {
            loaded = loadLevel(index, 0);
            if (loaded) {
                centerView(startX, startY, true, true);
            }
        }
        drawList.removeAllElements();
        underlayList.removeAllElements();
        overlayList.removeAllElements();
        baseList.removeAllElements();
        dirty = 127;
        stopBgm();
        return loaded;
    }

    // Returns the object hit by the box around (x, y), self when blocked by the map, or null when free.
    final Unit collide(int x, int y, int halfWidth, int halfHeight, Unit self, boolean solidOnly) {
        // pixelToCell with cells false gives the point on a uniform grid of cellSize cells; it
        // returns view, so its two values are copied before the cell indices are derived.
        short[] cell = pixelToCell(x, y, null, false);
        short px = cell[0];
        short py = cell[1];
        int col = cell[0] / cellSize[0];
        int row = cell[1] / cellSize[1];
        short[] box = {(short) (cell[0] - halfWidth), (short) (cell[1] - halfHeight), (short) (cell[0] + halfWidth),
                (short) (cell[1] + halfHeight)};
        // A box reaching past the map's edge counts as blocked and returns self.
        if (box[0] >= 0 && box[1] >= 0 && box[2] < view[10] * cellSize[0] && box[3] < view[11] * cellSize[1]) {
            // The cursor is tested before any object, and a unit never collides with itself.
            if (self != cursor && cursor.overlaps(box, col, row)) {
                return cursor;
            }
            for (int i = 0; i < objects.size(); i++) {
                Unit other;
                if ((other = (Unit) objects.elementAt(i)) != self && other.overlaps(box, col, row)) {
                    // With solidOnly, an object without a sprite only blocks when update(4, 0)
                    // returns true.
                    if (!solidOnly || other.frames != null) {
                        return other;
                    }
                    if (other.update(4, 0)) {
                        return other;
                    }
                }
            }
            // Only the 2 by 2 block of cells nearest the point is tested: a point right of or
            // below its cell's centre pairs the cell with the next one, otherwise with the
            // previous one. Example with 24-pixel cells: px = 30 lies in column 1 with dx = 30 -
            // 36 = -6, so columns 0 and 1 are tested and left starts at 0.
            byte halfCellW = (byte) (cellSize[0] >> 1);
            byte halfCellH = (byte) (cellSize[1] >> 1);
            int dx = px - (col * cellSize[0] + halfCellW);
            int dy = py - (row * cellSize[1] + halfCellH);
            int colStep = -1;
            int rowStep = -1;
            int left = (col - 1) * cellSize[0];
            int top = (row - 1) * cellSize[1];
            if (dx > 0) {
                colStep++;
                left += cellSize[0];
            }
            if (dy > 0) {
                rowStep++;
                top += cellSize[1];
            }
            byte[][] quarters = {{0, 0}, {halfCellW, 0}, {halfCellW, halfCellH}, {0, halfCellH}};
            for (int dr = 0; dr < 2; dr++) {
                for (int dc = 0; dc < 2; dc++) {
                    int cx;
                    int cy;
                    if ((cx = col + colStep + dc) >= 0 && cx < view[10] && (cy = row + rowStep + dr) >= 0
                            && cy < view[11]) {
                        int tile;
                        if ((tile = map[cy][cx] >> mapInfo[2] & layerMasks[1]) > 0) {
                            byte sprite = spriteIndex[0][tile - 1];
                            int flags;
                            // A tile sprite whose flag bits 4 to 9 are all zero blocks its whole
                            // cell; otherwise bits 16 to 23 and 24 to 31 give the half width and
                            // half height of a box centred in the cell.
                            if (((flags = canvas.levelFlags[sprite]) >> 4 & 0x3f) == 0) {
                                short[] cellBox = {(short) (left + dc * cellSize[0]), (short) top, 0, 0};
                                cellBox[2] = (short) (cellBox[0] + cellSize[0]);
                                cellBox[3] = (short) (cellBox[1] + cellSize[1]);
                                if (MineCanvas.intersects(box, cellBox)) {
                                    return self;
                                }
                            } else {
                                int spriteHalfW = flags >> 16 & 0xff;
                                int spriteHalfH = flags >> 24 & 0xff;
                                int centerX = left + (cellSize[0] >> 1) + dc * cellSize[0];
                                int centerY = top + (cellSize[1] >> 1);
                                if (MineCanvas.intersects(box,
                                        new short[]{(short) (centerX - spriteHalfW), (short) (centerY - spriteHalfH),
                                        (short) (centerX + spriteHalfW), (short) (centerY + spriteHalfH)})) {
                                    return self;
                                }
                            }
                        }
                        short[] cellBox = {(short) (left + dc * cellSize[0]), (short) top, 0, 0};
                        cellBox[2] = (short) (cellBox[0] + cellSize[0]);
                        cellBox[3] = (short) (cellBox[1] + cellSize[1]);
                        if (MineCanvas.intersects(box, cellBox)) {
                            int ground;
                            // Ground value 0 blocks, and blocking bits equal to 15 block the whole
                            // cell.
                            if ((ground = (map[cy][cx] >> mapInfo[1] & layerMasks[0]) * 2) < 2) {
                                return self;
                            }
                            if (tileInfo[ground - 1] == 15) {
                                return self;
                            }
                            if (tileInfo[ground - 1] != 0) {
                                // each bit blocks one quarter of the cell
                                for (int q = 0; q < 4; q++) {
                                    if ((tileInfo[ground - 1] >> q & 1) != 0) {
                                        // Quarters run top-left, top-right, bottom-right,
                                        // bottom-left for bits 0 to 3, each inset by 2 pixels per
                                        // side; bits 0011 block the top half.
                                        short[] quarterBox = {(short) (left + dc * cellSize[0] + quarters[q][0] + 2),
                                                (short) (top + quarters[q][1] + 2), 0, 0};
                                        quarterBox[2] = (short) (quarterBox[0] + halfCellW - 4);
                                        quarterBox[3] = (short) (quarterBox[1] + halfCellH - 4);
                                        if (MineCanvas.intersects(box, quarterBox)) {
                                            return self;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // top moves down one row after both columns of a row are tested; left stays put,
                // and each column adds dc * cellSize[0] instead.
                top += cellSize[1];
            }
            return null;
        }
        return self;
    }

    /**
     * Plays the background MIDI only while settings[0] is on, creating the player on first use;
     * 400 is Player.STARTED, so a running player is not started again. Failures are ignored and
     * the game goes on without music.
     */
    final void playBgm() {
        if (!canvas.settings[0]) {
            return;
        }
        try {
            if (bgmPlayer == null) {
                bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/background.mid"), "audio/midi");
            }
            bgmPlayer.setLoopCount(1);
            if (bgmPlayer.getState() != 400) {
                bgmPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as playBgm for the crowd track; stopCrowd closes it when play starts.
     */
    final void playCrowd() {
        if (!canvas.settings[0]) {
            return;
        }
        try {
            if (crowdPlayer == null) {
                crowdPlayer = Manager.createPlayer(getClass().getResourceAsStream("/peoole.mid"), "audio/midi");
            }
            crowdPlayer.setLoopCount(1);
            if (crowdPlayer.getState() != 400) {
                crowdPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the other effect players, then lazily creates and starts player index from the path
     * and content type at soundFiles[index * 2] and soundFiles[index * 2 + 1].
     */
    final void playSound(int index) {
        if (!canvas.settings[0]) {
            return;
        }
        try {
            for (int i = 0; i < sounds.length - 1; i++) {
                if (index != i && sounds[i] != null) {
                    sounds[i].stop();
                }
            }
        } catch (Exception e) {}
        try {
            if (sounds[index] == null) {
                InputStream resourceAsStream = getClass().getResourceAsStream(soundFiles[index * 2]);
                sounds[index] = Manager.createPlayer(resourceAsStream, soundFiles[index * 2 + 1]);
            }
            if (sounds[index].getState() != 400) {
                sounds[index].start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inverts cellToPixel by solving its two linear equations. With cells true it returns cell
     * indices, and -1 for a point before the first row or column; with cells false both numerators
     * are scaled by cellSize, giving a position on a uniform grid of cellSize cells as collide
     * needs. Example with steps 24, 0, 24, 0 and cell size 24: pixel (84, 60) gives row 24 * 60 /
     * 576 = 2 and column 24 * 84 / 576 = 3, or (84, 60) in pixel mode.
     */
    final short[] pixelToCell(int x, int y, short[] out, boolean cells) {
        if (out == null) {
            out = view;
        }
        int rowValue = mapInfo[7] * x + mapInfo[6] * y - view[10] * mapInfo[7] * mapInfo[6];
        if (!cells) {
            rowValue *= cellSize[1];
        }
        if (rowValue < 0 && cells) {
            out[1] = -1;
        } else {
            out[1] = (short) (rowValue / (mapInfo[7] * mapInfo[9] + mapInfo[6] * mapInfo[8]));
        }
        // Undoes the extra half-cell shift cellToPixel adds in map mode 5.
        if (mapInfo[0] == 5) {
            x -= mapInfo[10] >> 1;
        }
        int colValue = mapInfo[8] * x - mapInfo[9] * y + mapInfo[9] * mapInfo[7] * view[10];
        if (!cells) {
            colValue *= cellSize[0];
        }
        if (colValue < 0 && cells) {
            out[0] = -1;
        } else {
            out[0] = (short) (colValue / (mapInfo[6] * mapInfo[8] + mapInfo[9] * mapInfo[7]));
        }
        return out;
    }

    /**
     * Fires trigger 3 on the canvas events first, then on the level events and the objects, before
     * any saving; returns true once the canvas state has been cleared.
     */
    final boolean quit() {
        fireEvent(3, false);
        fireEvent(3, true);
        dispatch(3, 0);
        // Only levels below 14 save progress. A failed save shows a message and returns false
        // before clearState.
        if (level < 14 && !saveSettings(0)) {
            canvas.returnState = 0;
            canvas.showMessage(canvas.getText(4, 5), null);
            return false;
        }
        canvas.clearState(this);
        return true;
    }

    /**
     * Runs one frame and returns true only while halted. Run state in slot 0: 2 and 1 fire the
     * setup triggers and move to 4, 3 moves straight to 4, 4 is live play, and 5 returns at once.
     * After the switch, timers count down and the draw lists are rebuilt and repainted as dirty
     * asks.
     */
    final boolean update(int key) {
        if (halted) {
            return true;
        }
        // The frame counter advances even while the run state is 5, so sprite animation keeps its
        // clock.
        counters[0]++;
        int state = packedState(0, 0, false);
        if (suspended) {
            suspended = false;
            canvas.resetKeys();
        }
        // states 2 and 1 fall through to the next setup step
        switch (state) {
            case 2:
                fireEvent(0, true);
                dispatch(0, 0);
            case 1:
                fireEvent(1, true);
                dispatch(1, 0);
                dirty |= 3;
            case 3:
                {
                    packedState(0, 4, true);
                    break;
                }
            case 4:
                // When the cursor consumes the key, the frame ends here without timers or redraw;
                // otherwise the objects get the key through dispatch and the phase logic runs.
                if (!cursor.update(-1, key)) {
                    dispatch(-1, key);
                    switch (phase) {
                        case 0:
                            // introRunning keeps the blocking pan from starting a second time.
                            if (!introRunning) {
                                introRunning = true;
                                playIntro();
                            }
                            break;
                        case 1:
                            // Each tutorial prompt shows only while its flag is false and then
                            // sets it and clears the next flag; level 14's later prompts depend on
                            // flags 3 and 5, which loadLevel starts as true.
                            if (level == 14) {
                                if (!tutorialShown[0]) {
                                    canvas.returnState = 0;
                                    canvas.showMessage("\u8ba9\u6211\u4eec\u653e\u4e00\u4e2a\u571f\u96f7\uff0c\u6309*\u952e\u8c03\u51fa\u9053\u5177\u9009\u62e9\u83dc\u5355",
                                            null);
                                    tutorialShown[0] = true;
                                    tutorialShown[1] = false;
                                } else if (!tutorialShown[3] && !menuOpen) {
                                    canvas.returnState = 0;
                                    canvas.showMessage("\u628a\u5149\u6807\u79fb\u52a8\u5230\u521a\u653e\u597d\u7684\u571f\u96f7\u4e0a\uff0c\u63095\u8c03\u51fa\u9053\u5177\u67e5\u770b\u83dc\u5355",
                                            null);
                                    tutorialShown[3] = true;
                                    tutorialShown[4] = false;
                                } else if (!tutorialShown[5]) {
                                    canvas.returnState = 0;
                                    canvas.showMessage("\u8ba9\u6211\u4eec\u518d\u653e\u4e00\u4e2a\u571f\u96f7,\u6309*\u952e\u8c03\u51fa\u9053\u5177\u9009\u62e9\u83dc\u5355",
                                            null);
                                    tutorialShown[5] = true;
                                    tutorialShown[6] = false;
                                }
                            } else if (level == 15) {
                                if (!tutorialShown[0]) {
                                    canvas.returnState = 0;
                                    canvas.showMessage("\u5728\u7ea2\u8272\u5730\u56fe\u5757\u4e0a\u653e\u4e00\u4e2a\u77f3\u96f7",
                                            null);
                                    tutorialShown[0] = true;
                                    tutorialShown[1] = false;
                                }
                            } else if (level == 16) {
                                if (!tutorialShown[0]) {
                                    canvas.returnState = 0;
                                    canvas.showMessage("\u5728\u7ea2\u8272\u5730\u56fe\u5757\u4e0a\u653e\u4e00\u4e2a\u571f\u96f7",
                                            null);
                                    tutorialShown[0] = true;
                                    tutorialShown[1] = false;
                                }
                            } else if (level == 17) {
                                if (!tutorialShown[0]) {
                                    canvas.returnState = 0;
                                    canvas.showMessage("\u5728\u7ea2\u8272\u5730\u56fe\u5757\u4e0a\u653e\u4e00\u4e2a\u77f3\u96f7",
                                            null);
                                    tutorialShown[0] = true;
                                    tutorialShown[1] = false;
                                }
                            } else if (level == 18 && !tutorialShown[0]) {
                                canvas.returnState = 0;
                                canvas.showMessage("\u5728\u7ea2\u8272\u5730\u56fe\u5757\u4e0a\u653e\u4e00\u4e2a\u9065\u63a7\u96f7",
                                        null);
                                tutorialShown[0] = true;
                                tutorialShown[1] = false;
                            }
                            // The item menu opens while menuOpen is set; the first time it also
                            // sets the menu items and shows a message with returnState 3. The
                            // chosen entry and itemCounts go to onMenuAction.
                            if (menuOpen) {
                                if (firstMenu) {
                                    canvas.setMenuItems(itemNames, 4, MineCanvas.screenWidth - 41 - 10, MineCanvas.screenHeight - 144,
                                            true);
                                    canvas.returnState = 3;
                                    canvas.showMessage("haha", null);
                                    firstMenu = false;
                                }
                                canvas.menuMode = 2;
                                canvas.onMenuAction(canvas.runMenu(itemNames, 4, MineCanvas.screenWidth - 41 - 10,
                                        MineCanvas.screenHeight - 144, true), 2, itemCounts);
                                canvas.resetKeys();
                            }
                            break;
                        case 2:
                            // Order per frame: clear check or countdown, then loss check or
                            // countdown, then win check or countdown; the win step is skipped
                            // while lost, so a frame that loses never also wins.
                            if (playing) {
                                if (!cleared) {
                                    checkCleared();
                                } else if (clearTimer > 0) {
                                    clearTimer--;
                                    if (clearTimer == 0) {
                                        endClearPhase();
                                    }
                                }
                                if (!lost) {
                                    checkLose();
                                } else if (loseTimer > 0) {
                                    loseTimer--;
                                    if (loseTimer == 0) {
                                        fireEvent(14, true);
                                        // Confirming text 13 retries this level; otherwise levels
                                        // 14 and above return to menu 2 and the rest to menu 0.
                                        if (canvas.confirm(canvas.getText(13, -1))) {
                                            startLevel(level);
                                        } else if (level < 14) {
                                            canvas.onMainMenu(0);
                                        } else {
                                            canvas.onMainMenu(2);
                                        }
                                        // Returning right after startLevel or onMainMenu keeps the
                                        // rest of this frame from running on the new state.
                                        return false;
                                    }
                                }
                                if (!lost) {
                                    if (!won) {
                                        checkWin();
                                    } else if (winTimer > 0) {
                                        winTimer--;
                                        if (winTimer == 0) {
                                            fireEvent(13, true);
                                            // After a win, levels 13 and 19 score and return to
                                            // menu 1, level 18 goes to level 0 without scoring,
                                            // and every other level scores and loads the next
                                            // index.
                                            if (level != 13 && level != 19) {
                                                if (level == 18) {
                                                    startLevel(0);
                                                } else {
                                                    addScore();
                                                    startLevel(level + 1);
                                                }
                                            } else {
                                                addScore();
                                                canvas.onMainMenu(1);
                                            }
                                            return false;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                return false;
            case 5:
                return false;
            default:
                break;
        }
        // count down the timers in slots 4 and 5
        for (int slot = 4; slot <= 5; slot++) {
            int remaining;
            if ((remaining = packedState(slot, 0, false)) > 0) {
                remaining--;
                packedState(slot, remaining, true);
                if (remaining <= 0) {
                    // A timer reaching 0 fires trigger 8, on the level events for slot 5 and on
                    // the canvas events for slot 4.
                    fireEvent(8, slot == 5);
                }
            }
        }
        if (dirty != 0) {
            // Dirty bit 1 rebuilds the draw lists as playIntro does, but here type 2 and type 5
            // units are added only when visible. The result runs underlay units, then base units,
            // each in reverse order of addition, then the sorted units, then the overlay units.
            if ((dirty & 2) != 0) {
                drawList.removeAllElements();
                underlayList.removeAllElements();
                overlayList.removeAllElements();
                baseList.removeAllElements();
                for (int i = 0; i < objects.size(); i++) {
                    Unit item;
                    if ((item = (Unit) objects.elementAt(i)).type != 2 && item.type != 5) {
                        insertSorted(item);
                    } else if (item.type == 2 && item.state[7] == 4 && item.state[6] < 8 && item.state[9] == 1) {
                        if (item.updateVisible(viewport)) {
                            overlayList.addElement(item);
                        }
                    } else if (item.type == 2) {
                        if (item.updateVisible(viewport)) {
                            underlayList.addElement(item);
                        }
                    } else if (item.type == 5 && item.updateVisible(viewport)) {
                        baseList.addElement(item);
                    }
                }
                for (int i = 0; i < baseList.size(); i++) {
                    drawList.insertElementAt(baseList.elementAt(i), 0);
                }
                for (int i = 0; i < underlayList.size(); i++) {
                    drawList.insertElementAt(underlayList.elementAt(i), 0);
                }
                for (int i = 0; i < overlayList.size(); i++) {
                    drawList.addElement(overlayList.elementAt(i));
                }
            }
            canvas.repaintNow();
        }
        return false;
    }

    private void dispatch(int event, int key) {
        // Stops at the first object whose update returns true, so earlier objects can swallow
        // an event.
        for (int i = 0; i < objects.size(); i++) {
            if (((Unit) objects.elementAt(i)).update(event, key)) {
                return;
            }
        }
    }

    /**
     * Writes the four settings and stateBuf[0], set to the current level in mode 0, as one record.
     * The store is deleted first; a failed delete, as when no store exists yet, is swallowed by
     * the inner catch so the save still proceeds. Returns true only when the new record was added.
     */
    final boolean saveSettings(int mode) {
        boolean saved = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            try {
                out.writeBoolean(canvas.settings[0]);
                out.writeBoolean(canvas.settings[1]);
                out.writeBoolean(canvas.settings[2]);
                out.writeBoolean(canvas.settings[3]);
                if (mode == 0) {
                    canvas.stateBuf[0] = level;
                }
                out.writeInt(canvas.stateBuf[0]);
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {}
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {}
        return saved;
    }

    /**
     * Centres the view on a pixel, or on a cell's centre when cells is true, then clamps so the
     * map's edge never moves inside the viewport's edge. Example with a 240-pixel viewport and a
     * 480-pixel map: x = 100 gives 120 - 100 = 20, clamped to 0; x = 460 gives -340, clamped to
     * 240 - 480 = -240. Every call redraws the ground image and sets dirty bit 1.
     */
    final boolean centerView(int x, int y, boolean cells, boolean redraw) {
        if (cells) {
            cellToPixel(x, y, view);
            x = view[0];
            y = view[1];
        }
        view[6] = (short) ((viewport[2] + viewport[0] >> 1) - x);
        if (view[6] > viewport[0]) {
            view[6] = viewport[0];
        }
        // This clamp runs second, so a map narrower than the viewport ends up aligned to its right
        // edge.
        if (viewport[2] - view[6] > view[8]) {
            view[6] = (short) (viewport[2] - view[8]);
        }
        view[7] = (short) ((viewport[3] + viewport[1] >> 1) - y);
        if (view[7] > viewport[1]) {
            view[7] = viewport[1];
        }
        if (viewport[3] - view[7] > view[9]) {
            view[7] = (short) (viewport[3] - view[9]);
        }
        // Modes below 2 keep only the cells under the viewport: the first index rounds down, the
        // end index rounds up and both are clamped to the map. Example: offset -240 with 24-pixel
        // cells gives columns 10 up to (240 + 240 + 23) / 24 = 20. Other modes keep the whole map
        // in range.
        if (mapInfo[0] < 2) {
            view[2] = (short) ((viewport[0] - view[6]) / mapInfo[10]);
            view[4] = (short) ((viewport[2] - view[6] + mapInfo[10] - 1) / mapInfo[10]);
            view[3] = (short) ((viewport[1] - view[7]) / mapInfo[11]);
            view[5] = (short) ((viewport[3] - view[7] + mapInfo[11] - 1) / mapInfo[11]);
            if (view[2] < 0) {
                view[2] = 0;
            }
            if (view[3] < 0) {
                view[3] = 0;
            }
            if (view[5] > view[11]) {
                view[5] = view[11];
            }
            if (view[4] > view[10]) {
                view[4] = view[10];
            }
        } else {
            view[3] = 0;
            view[2] = 0;
            view[4] = view[10];
            view[5] = view[11];
        }
        // The ground image is made once at viewport size; creating it zeroes the scroll deltas so
        // renderGround draws it in full.
        if (mapImage == null) {
            view[16] = 0;
            view[17] = 0;
            view[12] = view[6];
            view[13] = view[7];
            mapImage = Image.createImage(viewport[2] - viewport[0], viewport[3] - viewport[1]);
        }
        renderGround(mapImage.getGraphics());
        dirty |= 2;
        return true;
    }

    /**
     * Closes and drops the player so the next playBgm builds a new one; errors are ignored.
     */
    final void stopBgm() {
        try {
            if (bgmPlayer != null) {
                bgmPlayer.close();
                bgmPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    final void stopCrowd() {
        try {
            if (crowdPlayer != null) {
                crowdPlayer.close();
                crowdPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    // Each event word: bits 28-31 trigger, 24-26 condition, 27 selects the compared value, 20-23 action.
    final boolean runEvents(int[] list, int trigger, int value, int altValue, String[] strings, Unit target) {
        // value 7, levelFlag's no-flags result, skips the list. A word fires when its trigger
        // matches and its condition is 0 or equals value, or altValue when bit 27 is set. Example:
        // (5 << 28) | (2 << 10) has trigger 5, condition 0 and action 0, so trigger 5 shows string
        // 2. Only trigger 4 makes the result true, after resetting the cursor state and keys.
        if (list != null && value != 7) {
            boolean handled = false;
            for (int i = 0; i < list.length; i++) {
                int condition;
                if ((list[i] >> 28 & 0xf) == trigger && ((condition = list[i] >> 24 & 7) == 0
                        || ((list[i] >> 27 & 1) == 0 ? condition == value : condition == altValue))) {
                    if (trigger == 4) {
                        cursor.setState(cursor.state[9], 0);
                        canvas.resetKeys();
                        handled = true;
                    }
                    switch (list[i] >> 20 & 0xf) {
                        case 0:
                            {
                                // Bits 10-17 pick the string. A line starting with L or R is shown
                                // left- or right-aligned with the prefix removed; other lines are
                                // centred by returnState 0.
                                int textIndex = list[i] >> 10 & 0xff;
                                String[] lines = canvas.splitLines(strings[textIndex]);
                                for (int j = 0; j < lines.length; j++) {
                                    char first;
                                    if ((first = lines[j].charAt(0)) == 'L') {
                                        lines[j] = lines[j].substring(1);
                                        canvas.returnState = 1;
                                        canvas.showMessage(lines[j], null);
                                    } else if (first == 'R') {
                                        lines[j] = lines[j].substring(1);
                                        canvas.returnState = 2;
                                        canvas.showMessage(lines[j], null);
                                    } else {
                                        canvas.returnState = 0;
                                        canvas.showMessage(lines[j], null);
                                    }
                                }
                                break;
                            }
                        case 3:
                            // Action 3 sets the target's kind from the word's low four bits.
                            target.setKind(list[i] & 0xf);
                            break;
                        case 4:
                            canvas.showHelpDialog();
                            break;
                        case 5:
                            if (target != null) {
                                // Action 5 starts a timer on the target from bits 12 to 19 and
                                // from bits 8 to 15 minus 25, with cursor.state[5], sets its state
                                // from the low three bits, and for the listed types also calls
                                // setState(1, 4). With no target it does nothing.
                                target.setTimer(list[i] >> 12 & 0xff, (list[i] >> 8 & 0xff) - 25, cursor.state[5]);
                                target.setState(list[i] & 7, 0);
                                if (target.type != 1 && target.type != 7 && target.type != 8 && target.type != 4
                                        && target.type != 9 && target.type != 3 && target.type != 10
                                        && target.type != 12 && target.type != 13 && target.type != 14
                                        && target.type != 15) {
                                    break;
                                }
                                target.setState(1, 4);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            return handled;
        }
        return false;
    }

    /**
     * With levelEvents, runs the level's events[0] using the current level's flag slot 0 as
     * condition value, packedState slot 1 as the alternate and the level strings as texts;
     * otherwise runs the canvas's iconIds against slot 1 with the canvas texts.
     */
    private void fireEvent(int trigger, boolean levelEvents) {
        int mode = packedState(1, 0, false);
        if (levelEvents) {
            if (events != null) {
                runEvents(events[0], trigger, levelFlag(-1, 0, 0, false), mode, levelStrings[0], null);
            }
            return;
        }
        runEvents(canvas.iconIds, trigger, mode, mode, canvas.texts, null);
    }
}
