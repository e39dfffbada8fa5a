/*
 * Starting the MIDlet must land on screen 100 in menu mode 0, listing the six entries of text 0,
 * with sound on after the prompt was answered yes.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsSplashTitleSoundPromptThenTheMainMenu() throws Exception {
        MineCanvas canvas = GameDriver.startToMainMenu();
        assertEquals(100, GameDriver.screen());
        assertEquals(0, canvas.menuMode);
        assertArrayEquals(canvas.splitLines(canvas.texts[0]), (String[]) GameDriver.field(canvas, "menuItems"));
        assertEquals(6, canvas.splitLines(canvas.texts[0]).length);
        // yes to the sound prompt
        assertTrue(canvas.settings[0]);
    }
}
