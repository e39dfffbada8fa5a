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
        // a save of level 13, in the record layout BombLevel.saveSettings writes
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 4; i++) {
            out.writeBoolean(true);
        }
        out.writeInt(13);
        RecordStore store = RecordStore.openRecordStore("bomb", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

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
            if (unit.type != 2) {
                unit.setState(1, 5);
            }
        }
        GameDriver.waitForScreen(11);
        GameDriver.waitFor(() -> Display.getDisplay(CatMID.instance).getCurrent() instanceof Form);
        assertTrue(game.score > 0);
        assertEquals(4, GameDriver.screen());
    }
}
