/*
 * Checks the game's rules on fresh levels built against the running canvas, calling BombLevel,
 * Unit and MapCursor directly instead of going through key taps on the display. The canvas is
 * started once, and each test loads its own levels, so the tests need no order. load builds a
 * level and gives each unit its first update; tick updates every unit in list order; key feeds one
 * key to the cursor; bombAt adds a hand-built bomb at a cell. Tests set flags such as playing,
 * phase or cursor mode by hand, call the win, lose and cleared checks themselves and assert on the
 * flags they set.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, on levels loaded from its data by the running canvas. */
public class LevelRulesTest {
    static MineCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = GameDriver.startToMainMenu();
    }

    /**
     * Fails the test at once if startLevel reports a level that did not load, or if the loaded
     * index differs from the one asked for.
     */
    static BombLevel load(int index) {
        BombLevel level = new BombLevel(canvas, 20);
        assertTrue(level.startLevel(index));
        assertEquals(index, level.level);
        // each unit runs its spawn script, as the level's first update has them do
        for (int i = 0; i < level.objects.size(); i++) {
            ((Unit) level.objects.elementAt(i)).update(1, 0);
        }
        return level;
    }

    /**
     * First enabled unit of the type, in list order, or null; callers dereference the result, so
     * each test picks a level whose data holds that type.
     */
    static Unit first(BombLevel level, int type) {
        for (int i = 0; i < level.objects.size(); i++) {
            Unit unit = (Unit) level.objects.elementAt(i);
            if (unit.type == type && !unit.isDisabled(false)) {
                return unit;
            }
        }
        return null;
    }

    /** One tick of the cursor with a key, as BombLevel.update gives it. */
    static void key(BombLevel level, int key) {
        // The same first argument tick passes, with the key as the second.
        level.cursor.update(-1, key);
    }

    /**
     * The list size is read again on every step, so units added during an update are updated in
     * the same tick.
     */
    static void tick(BombLevel level, int ticks) {
        for (int t = 0; t < ticks; t++) {
            for (int i = 0; i < level.objects.size(); i++) {
                ((Unit) level.objects.elementAt(i)).update(-1, 0);
            }
        }
    }

    /** Ticks the level's units until the bomb has gone off. */
    static void tickUntilGoneOff(BombLevel level, Unit bomb) {
        // Bounded at 1000 ticks, so a bomb that never goes off fails the assertion below instead
        // of looping forever.
        for (int t = 0; t < 1000 && !bomb.isDisabled(false); t++) {
            tick(level, 1);
        }
        assertTrue(bomb.isDisabled(false));
    }

    /**
     * Builds a bomb by hand: kind is set before init, and the sprite and flags come from the
     * level's fixed type at spriteIndex[1][2], the bomb type.
     */
    static Unit bombAt(BombLevel level, int kind, int col, int row) {
        Unit bomb = new Unit(level, 0, 0);
        bomb.kind = (byte) kind;
        bomb.init(col, row, canvas.levelSprites[level.spriteIndex[1][2]], canvas.levelFlags[level.spriteIndex[1][2]], 0, null);
        bomb.setState(0, 0);
        // Appended to the level's units, so tick and the level's checks see it like a placed bomb.
        level.objects.addElement(bomb);
        return bomb;
    }

    @Test
    public void everyLevelLoadsWithItsStartAndTutorialCellsOnTheMap() {
        // Loads all 20 levels, indexes 0 to 19, and checks each against its own map size.
        for (int index = 0; index < 20; index++) {
            BombLevel level = load(index);
            int columns = level.map[0].length;
            assertTrue(level.startX < columns && level.startY < level.map.length);
            assertTrue(level.introLength < columns);
            assertEquals(11, level.itemCounts.length);
            assertEquals("开始", level.itemNames[level.itemNames.length - 1]);
            // Waypoints come as column and row pairs, so their count is even.
            assertEquals(0, level.waypoints.length % 2);
            assertTrue(level.objects.size() > 0);
            // Levels 14 to 18 carry tutorial steps as column and row pairs, read until a zero
            // column; each column must lie after the start column and within the intro columns.
            if (index >= 14 && index <= 18) {
                for (int i = 0; i + 1 < level.tutorialSteps.length && level.tutorialSteps[i] > 0; i += 2) {
                    assertTrue(level.tutorialSteps[i] > level.startX && level.tutorialSteps[i] <= level.introLength);
                    assertTrue(level.tutorialSteps[i + 1] < level.map.length);
                }
            }
        }
        // Level 16 has a tree at column 7, row 8, read back as the layer-1 value 6.
        assertEquals(6, load(16).getLayer(7, 8, 1));
    }

    @Test
    public void winLoseAndClearedReadTheFlagsThatUnitSets() {
        // level 5 is won once every sapper is down
        BombLevel level = load(5);
        // Before any blast, level 5 is not won.
        level.checkWin();
        assertFalse(level.won);
        Unit sapper = first(level, 7);
        // A bomb of kind 7 is put on the first sapper's cell and set off; after this one blast the
        // test expects the level to count as won.
        bombAt(level, 7, sapper.state[0], sapper.state[1]).explode();
        level.checkWin();
        assertTrue(level.won);

        // level 5 is lost when sappers dig out three bombs
        level = load(5);
        level.playing = true;
        sapper = first(level, 7);
        // Three bombs at columns 8, 10 and 12 on the sapper's row lie in its way once setState(1,
        // 1) sets it walking.
        for (int col = 8; col <= 12; col += 2) {
            bombAt(level, 0, col, sapper.state[1]);
        }
        sapper.setState(1, 1);
        // Lose is checked after every tick, up to 2000 ticks.
        for (int t = 0; t < 2000 && !level.lost; t++) {
            tick(level, 1);
            level.checkLose();
        }
        assertTrue(level.lost);

        // level 4 loses on the second villager killed, not the first
        level = load(4);
        // Each pass sets off a bomb one column left of a villager; first skips disabled units, so
        // the second pass relies on the killed villager no longer counting as enabled to reach the
        // next one.
        for (int killed = 1; killed <= 2; killed++) {
            Unit villager = first(level, 9);
            bombAt(level, 0, villager.state[0] - 1, villager.state[1]).explode();
            assertTrue(villager.done);
            level.checkLose();
            // lost must be false after the first kill and true after the second.
            assertEquals(killed == 2, level.lost);
        }

        // a walker reaching the goal loses the level; the first wave past column 15 clears it
        level = load(0);
        level.playing = true;
        level.checkCleared();
        assertFalse(level.cleared);
        Unit walker = first(level, 12);
        // Every walker of type 12 is set walking, not only the one tracked.
        for (int i = 0; i < level.objects.size(); i++) {
            Unit unit = (Unit) level.objects.elementAt(i);
            if (unit.type == 12) {
                unit.setState(1, 1);
            }
        }
        // First the level must become cleared, then, on further ticks, lost once the walker
        // reaches the goal; each wait is capped at 3000 ticks.
        for (int t = 0; t < 3000 && !level.cleared; t++) {
            tick(level, 1);
            level.checkCleared();
        }
        assertTrue(walker.started);
        assertTrue(level.cleared);
        for (int t = 0; t < 3000 && !level.lost; t++) {
            tick(level, 1);
            level.checkLose();
        }
        assertTrue(walker.revealed);
        assertTrue(level.lost);
    }

    @Test
    public void theCursorPlacesLinksAndPicksUpThroughItsKeys() {
        // Level 13's menu offers 土雷 4 and 机关 1, among others; phase and cursor mode are set by
        // hand to place 土雷.
        BombLevel level = load(13);
        MapCursor cursor = level.cursor;
        level.phase = 2;
        cursor.mode = 0;
        // the start column takes no placement
        key(level, 53);
        assertEquals(4, level.itemCounts[0]);
        assertEquals(6, level.objects.size());
        // Key 54 (6) moves one column right; 5 there places a bomb, the count drops to 3 and the
        // cursor falls back to mode 11.
        key(level, 54);
        key(level, 53);
        assertEquals(3, level.itemCounts[0]);
        Unit bomb = (Unit) level.objects.lastElement();
        assertEquals(2, bomb.type);
        assertEquals(11, cursor.mode);

        // a switch on the next cell, then 5 on the bomb links it and spends one ammo
        level.phase = 2;
        // Mode 3 is 机关, count index 3; placing one on the next column spends its single count, 1
        // to 0.
        cursor.mode = 3;
        key(level, 54);
        key(level, 53);
        Unit switcher = (Unit) level.objects.lastElement();
        assertEquals(11, switcher.type);
        assertEquals(0, level.itemCounts[3]);
        // Key 52 (4) moves back onto the bomb, and 5 links it, so both units end with the same
        // count value.
        key(level, 52);
        key(level, 53);
        assertEquals(switcher.count, bomb.count);
        assertEquals(2, switcher.ammo);

        // mode 15 picks the bomb up and gives its count back
        cursor.mode = 15;
        key(level, 53);
        assertTrue(bomb.isDisabled(false));
        assertEquals(4, level.itemCounts[0]);
        assertEquals(0, cursor.mode);
    }

    @Test
    public void aWalkerStepsToItsWaypointAndSetsOffABomb() {
        // A bomb at column 8 on the walker's row; the walker must move right from its start
        // position and reach hp 0 or less before the bomb goes off.
        BombLevel level = load(0);
        level.playing = true;
        Unit walker = first(level, 12);
        Unit bomb = bombAt(level, 0, 8, walker.state[1]);
        int startX = walker.pos[0];
        walker.setState(1, 1);
        tickUntilGoneOff(level, bomb);
        assertTrue(walker.pos[0] > startX);
        assertTrue(walker.hp <= 0);
    }

    @Test
    public void soldiersWaitUntilTheFirstWaveIsClearedThenWalk() {
        // Level 2's soldier waits while the first wave stands; a bomb of kind 4 at column 10 on
        // its row shows when it walks.
        BombLevel level = load(2);
        level.playing = true;
        Unit soldier = first(level, 1);
        Unit bomb = bombAt(level, 4, 10, soldier.state[1]);
        short waiting = soldier.pos[0];
        // For 200 ticks the soldier keeps its position and the bomb stays intact.
        tick(level, 200);
        assertEquals(waiting, soldier.pos[0]);
        assertFalse(bomb.isDisabled(false));
        level.checkCleared();
        // the first wave still stands at its start
        assertFalse(level.cleared);
        for (int i = 0; i < level.objects.size(); i++) {
            Unit unit = (Unit) level.objects.elementAt(i);
            if (unit.type == 12) {
                // setState(1, 5) on every type 12 walker fells the first wave, which lets
                // checkCleared pass.
                unit.setState(1, 5);
            }
        }
        level.checkCleared();
        assertTrue(level.cleared);
        // After the clear phase ends, the soldier walks on until the bomb goes off, ending right
        // of where it waited.
        level.endClearPhase();
        tickUntilGoneOff(level, bomb);
        assertTrue(soldier.pos[0] > waiting);
    }

    @Test
    public void aBlockedScoutIdlesOnItsOwnCell() {
        // The first type 4 unit on level 6 is the scout.
        Unit scout = first(load(6), 4);
        int col = scout.state[0];
        // the idle its AI picks when another walker blocks its way
        scout.setState(9, 0);
        // The idle keeps the scout's column and sets state[7] to 11.
        assertEquals(col, scout.state[0]);
        assertEquals(11, scout.state[7]);
    }

    @Test
    public void soundPlaysOnlyWhileItIsOn() throws Exception {
        BombLevel level = load(0);
        // Sound off: music, crowd and effect players must all stay null; the effect array is read
        // by reflection.
        canvas.settings[0] = false;
        level.playBgm();
        level.playCrowd();
        level.playSound(0);
        assertNull(level.bgmPlayer);
        assertNull(level.crowdPlayer);
        assertNull(((Player[]) GameDriver.field(level, "sounds"))[0]);
        // Sound is left on, so later tests in this JVM run with it on.
        canvas.settings[0] = true;
        level.playCrowd();
        assertNotNull(level.crowdPlayer);
    }
}
