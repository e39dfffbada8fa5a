/*
 * Writes save records straight into the "bomb" store, then presses Continue on the main menu. A
 * saved level 20 has no data, as only levels 0 to 19 load, so the game must show the load-failure
 * line and stay on the menu. A saved level 13 loads; once the round starts, every non-bomb unit is
 * felled, and the game must play the ending (screen 11) and then ask for a name, with a score
 * above 0 and screen 4 behind the form.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest {
    static MineCanvas canvas;
    static BombLevel game;

    @Test
    public void continueLoadsTheSavedLevelAndWinningLevel13PlaysTheEnding() throws Exception {
        canvas = GameDriver.startToMainMenu();
        game = GameDriver.game();
        // a save of a level the data does not hold: the load fails, says so and stays on the menu
        save(20);
        GameDriver.press(-5);
        GameDriver.waitFor(GameDriver.panelShown());
        GameDriver.press(-5);
        GameDriver.waitFor(() -> {
            String[] lines = (String[]) GameDriver.field(canvas, "panelLines");
            return lines != null && lines[0].equals(canvas.getLine(canvas.texts[4], 3));
        });
        GameDriver.press(-5);
        GameDriver.waitFor(GameDriver.menuShown());

        // Record 1 now exists, so this save overwrites it.
        save(13);
        GameDriver.press(-5);
        GameDriver.waitForScreen(101);
        assertEquals(13, game.level);
        GameDriver.closeGoalsToItemMenu();
        GameDriver.startRound();
        // music starts with the round
        assertNotNull(game.bgmPlayer);

        // every walker falls as a blast leaves it
        for (int i = 0; i < game.objects.size(); i++) {
            Unit unit = (Unit) game.objects.elementAt(i);
            // Type 2 units are bombs and are left alone.
            if (unit.type != 2) {
                unit.setState(1, 5);
            }
        }
        GameDriver.waitForScreen(11);
        GameDriver.waitFor(() -> Display.getDisplay(CatMID.instance).getCurrent() instanceof Form);
        assertTrue(game.score > 0);
        assertEquals(4, GameDriver.screen());
    }

    /** A save of the level, in the record layout BombLevel.saveSettings writes, as record 1. */
    static void save(int level) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 4; i++) {
            out.writeBoolean(true);
        }
        out.writeInt(level);
        RecordStore store = RecordStore.openRecordStore("bomb", true);
        if (store.getNumRecords() > 0) {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        } else {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
    }
}
