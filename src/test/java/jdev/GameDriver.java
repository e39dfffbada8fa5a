package jdev;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts the game on MicroEmulator's headless device, as the README's start command does in its
 * window, and presses the phone's keys. One game runs per JVM (surefire forks one per class).
 */
final class GameDriver {
    static MineCanvas canvas;

    /** Starts CatMID and goes from the splash screens to the main menu, turning sound on. */
    static MineCanvas startToMainMenu() throws Exception {
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "jdev.CatMID"});
            }
        }).start();
        waitFor(() -> CatMID.instance != null && field(CatMID.instance, "canvas") != null);
        canvas = (MineCanvas) field(CatMID.instance, "canvas");
        // 5 cuts each splash countdown short and leaves the title screen
        while (field(canvas, "game") == null || field(canvas, "panelLines") == null) {
            press(53);
        }
        press(-7);
        waitForScreen(100);
        waitFor(menuShown());
        return canvas;
    }

    static BombLevel game() throws Exception {
        return (BombLevel) field(canvas, "game");
    }

    static int screen() throws Exception {
        return ((Byte) field(canvas, "screenState")).intValue();
    }

    /** A tap: the key goes down and up between two of the game's polls. */
    static void press(int key) throws Exception {
        Thread.sleep(250);
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(250);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static Callable<Boolean> menuShown() {
        return () -> field(canvas, "menuItems") != null;
    }

    /** A message or prompt panel is up and waiting for a key. */
    static Callable<Boolean> panelShown() {
        return () -> field(canvas, "panelLines") != null;
    }

    /** The level's goals overlay is closed, then the item menu slides in. */
    static void closeGoalsToItemMenu() throws Exception {
        waitFor(() -> canvas.showingHelp);
        press(-5);
        waitFor(itemMenuShown());
    }

    static Callable<Boolean> itemMenuShown() {
        return () -> game().phase == 1 && canvas.menuMode == 2 && field(canvas, "menuItems") != null;
    }

    /** From the item menu: the left soft key picks 开始, and yes starts the round. */
    static void startRound() throws Exception {
        press(-6);
        waitFor(panelShown());
        press(-7);
        waitFor(() -> game().playing);
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor(() -> screen() == screen);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 60000);
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting" + (canvas == null ? " for the MIDlet" : " in screen state " + screen()));
            }
            Thread.sleep(50);
        }
        // let the game thread reach its key poll
        Thread.sleep(200);
    }

    static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
