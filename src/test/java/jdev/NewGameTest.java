/*
 * New game offers the tutorial, and a yes loads level 14; the guided messages are each answered
 * with select until the item menu shows, and its first entry, 土雷, puts the cursor in placing.
 * Level 14 starts at column 3, so one tap right gives column 4, which is refused; two more reach
 * the marked cell at column 6. Placing there shows one more message, marks tutorial step 1 as
 * shown and spends 土雷 from 2 to 1.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    static MineCanvas canvas;
    static BombLevel game;

    static void answerMessage() throws Exception {
        GameDriver.waitFor(GameDriver.panelShown());
        GameDriver.press(-5);
    }

    @Test
    public void newGameOffersTheTutorialWhichTeachesItsCellAndKind() throws Exception {
        canvas = GameDriver.startToMainMenu();
        game = GameDriver.game();
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.waitForScreen(10);
        GameDriver.waitFor(GameDriver.panelShown());
        assertEquals(canvas.texts[12], ((String[]) GameDriver.field(canvas, "panelLines"))[0]);
        GameDriver.press(-7);
        GameDriver.waitForScreen(101);
        assertEquals(14, game.level);

        // the guided messages: look at the map, open the item menu, pick the 土雷
        answerMessage();
        answerMessage();
        answerMessage();
        GameDriver.waitFor(GameDriver.menuShown());
        GameDriver.press(-5);
        answerMessage();
        GameDriver.waitFor(() -> game.phase == 2);
        // only the marked cell takes the placement until the step is done
        GameDriver.press(-4);
        assertEquals(4, game.cursor.state[0]);
        assertFalse(game.cursor.canPlace);
        GameDriver.press(-4, 2);
        assertEquals(game.tutorialSteps[0], game.cursor.state[0]);
        assertEquals(game.tutorialSteps[1], game.cursor.state[1]);
        assertTrue(game.cursor.canPlace);
        GameDriver.press(-5);
        answerMessage();
        assertTrue(game.tutorialShown[1]);
        assertEquals(1, game.itemCounts[0]);
    }
}
