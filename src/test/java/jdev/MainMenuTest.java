/*
 * Runs the main menu's entries in name order, each from the menu and back to screen 100, so each
 * test starts where the last one left. choose counts steps down from the top entry. Exit comes
 * last because it stops the game thread and ends the MIDlet, after which its record stores are
 * read back to check what was saved.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's items, each run from the menu and back to it; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static MineCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = GameDriver.startToMainMenu();
    }

    /**
     * Moves down from the first entry, so it relies on the menu opening with that entry
     * highlighted; entries run Continue, New game, Settings, Help, About, Exit as indexes 0 to 5.
     */
    static void choose(int item) throws Exception {
        GameDriver.waitFor(GameDriver.menuShown());
        GameDriver.press(-2, item);
        GameDriver.press(-5);
    }

    @Test
    public void a_settingsTogglesSoundAndMinimapThenGoesBack() throws Exception {
        choose(2);
        GameDriver.waitForScreen(110);
        GameDriver.waitFor(GameDriver.menuShown());
        // Settings is screen 110, with menu mode 3.
        assertEquals(3, canvas.menuMode);
        // Select on the first row turns sound off, since starting the game turned it on.
        GameDriver.press(-5);
        GameDriver.waitFor(GameDriver.menuShown());
        assertFalse(canvas.settings[0]);
        // Three steps down reach the fourth row, the minimap, which select turns off.
        GameDriver.press(-2, 3);
        GameDriver.press(-5);
        GameDriver.waitFor(GameDriver.menuShown());
        assertFalse(canvas.settings[3]);
        GameDriver.press(-6);
        GameDriver.waitForScreen(100);
    }

    @Test
    public void b_helpAndAboutScrollThenGoBack() throws Exception {
        choose(3);
        GameDriver.waitForScreen(3);
        // Help scrolls: one tap down moves the canvas cursor from 0 to 1.
        GameDriver.press(-2);
        assertEquals(1, canvas.cursor);
        GameDriver.press(-6);
        GameDriver.waitForScreen(100);
        choose(4);
        GameDriver.waitForScreen(2);
        // the About page draws each of these on a line of its own
        for (String line : canvas.splitLines(canvas.texts[2])) {
            assertEquals(-1, line.indexOf('\n'));
        }
        GameDriver.press(-6);
        GameDriver.waitForScreen(100);
    }

    @Test
    public void c_exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        // Exit is entry 5; the test waits for the game thread to stop.
        choose(5);
        GameDriver.waitFor(() -> !((Thread) GameDriver.field(canvas, "gameThread")).isAlive());
        assertTrue((Boolean) GameDriver.field(canvas, "exiting"));
        RecordStore store = RecordStore.openRecordStore("bomb", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Record 1 of "bomb" holds the four settings: sound and minimap off from test a, the two
        // rows between still on.
        assertFalse(in.readBoolean());
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        // Quitting also leaves one record in "score".
        assertEquals(1, RecordStore.openRecordStore("score", false).getNumRecords());
    }
}
