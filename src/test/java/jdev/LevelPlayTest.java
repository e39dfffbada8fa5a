/*
 * Drives one game through level 0 with key taps, one step per test method, run in name order so
 * each starts on the screen the one before left. The canvas and its game are fetched once; every
 * later step reads the same game object, including after the level is reloaded. The path goes from
 * Continue with no save, through the cutscene, item menu, placing and picking up a bomb and a lost
 * round with retry, to the in-game menu's restart and quit, the name form and the score table. The
 * last step then checks that Continue reads back the progress saved on quitting.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One run through level 0 by keys, from Continue with no save to the score table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {
    /**
     * Set once by start and shared by every test in order.
     */
    static MineCanvas canvas;
    /**
     * Fetched once and read after level loads, retries and restarts, so these tests rely on the
     * canvas keeping this same game object throughout.
     */
    static BombLevel game;

    @BeforeClass
    public static void start() throws Exception {
        canvas = GameDriver.startToMainMenu();
        game = GameDriver.game();
    }

    /**
     * Scans the live unit list in order and returns the first enabled unit of the type whose cell
     * (state[0], state[1]) matches, or null when there is none; type 2 is the bomb in these tests.
     */
    static Unit unitAt(int type, int col, int row) {
        for (int i = 0; i < game.objects.size(); i++) {
            Unit unit = (Unit) game.objects.elementAt(i);
            // Disabled units are skipped, so a bomb that went off or was picked up no longer
            // counts at its cell; test d relies on this to get null.
            if (unit.type == type && unit.state[0] == col && unit.state[1] == row && !unit.isDisabled(false)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Select on the first main menu entry is Continue; with no save it goes to screen 10, the
     * cutscene.
     */
    @Test
    public void a_continueWithNoSavePlaysTheCutsceneAndStartsLevelZero() throws Exception {
        GameDriver.press(-5);
        GameDriver.waitForScreen(10);
        GameDriver.waitFor(GameDriver.panelShown());
        assertEquals(canvas.getLine(canvas.texts[4], 2), ((String[]) GameDriver.field(canvas, "panelLines"))[0]);
        GameDriver.press(-5);
        GameDriver.waitForScreen(101);
        assertEquals(0, game.level);
    }

    /**
     * Closing the goals overlay brings up the item menu, one entry per item name, with the level's
     * menu flag set.
     */
    @Test
    public void b_theLevelShowsItsBriefingAndGoalsThenTheItemMenuSlidesIn() throws Exception {
        GameDriver.closeGoalsToItemMenu();
        assertEquals(game.itemNames.length, ((String[]) GameDriver.field(canvas, "menuItems")).length);
        assertTrue(game.menuOpen);
    }

    /**
     * In level 0's data the menu lists 土雷 then 石雷, and 石雷's count sits at index 4, so one step
     * down and select picks a kind whose count is now 0.
     */
    @Test
    public void c_aKindIsPickedAndPlacedOnACellThatTakesIt() throws Exception {
        // a kind whose count is spent is refused
        game.itemCounts[4] = 0;
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.waitFor(GameDriver.itemMenuShown());
        // The refused pick leaves the cursor in mode 11, with no kind chosen.
        assertEquals(11, game.cursor.mode);
        // the menu opens again on its first item
        game.itemCounts[4] = 3;
        // The menu reopens on its first entry, 土雷, so select picks count index 0 and the cursor
        // goes to mode 0 in phase 2.
        GameDriver.press(-5);
        GameDriver.waitFor(() -> game.phase == 2);
        assertEquals(0, game.cursor.mode);
        // the start column does not take a placement
        assertFalse(game.cursor.canPlace);
        // Level 0 starts at column 4, row 8; select on the start column places nothing, so the
        // count stays 6.
        GameDriver.press(-5);
        assertEquals(6, game.itemCounts[0]);
        // Two taps right move the cursor from column 4 to 6, a cell that takes a placement.
        GameDriver.press(-4, 2);
        assertEquals(6, game.cursor.state[0]);
        assertTrue(game.cursor.canPlace);
        GameDriver.press(-5);
        GameDriver.waitFor(GameDriver.itemMenuShown());
        // Placing spends one: 6 becomes 5, and a bomb now stands at column 6, row 8.
        assertEquals(5, game.itemCounts[0]);
        assertTrue(unitAt(2, 6, 8) != null);
        // * hides the item menu
        GameDriver.press(42);
        GameDriver.waitFor(() -> !game.menuOpen);
    }

    /**
     * Select on the cell holding the bomb opens the unit menu (mode 4); one step down picks its
     * second entry, the pick-up, which refunds the count back to 6 and removes the bomb.
     */
    @Test
    public void d_theUnitMenuPicksThePlacedBombBackUp() throws Exception {
        GameDriver.press(-5);
        GameDriver.waitFor(GameDriver.menuShown());
        assertEquals(4, canvas.menuMode);
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.waitFor(() -> game.itemCounts[0] == 6);
        assertTrue(unitAt(2, 6, 8) == null);
        // back in placing with the refunded kind: put it down again
        assertEquals(0, game.cursor.mode);
        GameDriver.press(-5);
        GameDriver.waitFor(GameDriver.itemMenuShown());
        assertTrue(unitAt(2, 6, 8) != null);
    }

    /**
     * The bomb is looked up before the round runs, since unitAt would skip it once it has gone
     * off.
     */
    @Test
    public void e_theRoundStartsAndTheFirstWaveSetsOffTheBomb() throws Exception {
        GameDriver.startRound();
        final Unit bomb = unitAt(2, 6, 8);
        GameDriver.waitFor(() -> bomb.isDisabled(false));
        // the two walkers of the first wave died in its blast; the soldiers go once it is cleared
        GameDriver.waitFor(() -> game.cleared);
    }

    /**
     * Nothing else is placed, so the soldiers reach the goal; the wait is longer than the default
     * to give them time to walk the map.
     */
    @Test
    public void f_soldiersReachingTheGoalLoseAndRetryReloadsTheLevel() throws Exception {
        GameDriver.waitFor(() -> game.lost, 90000);
        GameDriver.waitFor(GameDriver.panelShown());
        // The panel must open with text 13, the retry prompt; the right soft key answers yes.
        assertEquals(canvas.texts[13], ((String[]) GameDriver.field(canvas, "panelLines"))[0]);
        GameDriver.press(-7);
        GameDriver.waitFor(() -> !game.lost && !game.playing);
        assertEquals(0, game.level);
        // After the reload the spent 土雷 is back at its level start count of 6.
        assertEquals(6, game.itemCounts[0]);
    }

    /**
     * The right soft key opens the in-game menu (mode 1), whose first entry restarts; five steps
     * down reach its sixth entry, quit, which asks first.
     */
    @Test
    public void g_theInGameMenuRestartsThenQuitsToTheScoreFormAndTable() throws Exception {
        GameDriver.closeGoalsToItemMenu();
        GameDriver.press(-7);
        GameDriver.waitFor(() -> canvas.menuMode == 1 && GameDriver.field(canvas, "menuItems") != null);
        // restart loads the level again: its goals come up once more
        GameDriver.press(-5);
        GameDriver.closeGoalsToItemMenu();
        GameDriver.press(-7);
        GameDriver.waitFor(() -> canvas.menuMode == 1 && GameDriver.field(canvas, "menuItems") != null);
        GameDriver.press(-2, 5);
        GameDriver.press(-5);
        GameDriver.waitFor(GameDriver.panelShown());
        GameDriver.press(-7);
        GameDriver.waitFor(() -> Display.getDisplay(CatMID.instance).getCurrent() instanceof Form);
        ((TextField) GameDriver.field(canvas, "nameField")).setString("AB");
        canvas.commandAction((Command) GameDriver.field(canvas, "okCommand"), null);
        GameDriver.waitForScreen(4);
        // Screen 4 is the score table, and the new name must head its list; the left soft key then
        // goes back to the main menu.
        assertEquals("AB", ((String[]) GameDriver.field(canvas, "highNames"))[0]);
        GameDriver.press(-6);
        GameDriver.waitForScreen(100);
    }

    /**
     * The quit in test g saved progress, so Continue now takes the saved path.
     */
    @Test
    public void h_continueReadsBackTheProgressSavedOnQuitting() throws Exception {
        GameDriver.waitFor(GameDriver.menuShown());
        GameDriver.press(-5);
        // with a save there is no opening cutscene
        assertTrue(GameDriver.screen() != 10);
        GameDriver.waitForScreen(101);
        // Level 0 is read back both from the canvas's state buffer and as the loaded level.
        assertEquals(0, canvas.stateBuf[0]);
        assertEquals(0, game.level);
    }
}
