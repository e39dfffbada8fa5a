package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the one MineCanvas, which runs the whole game.
 */
public final class CatMID extends MIDlet {
    static CatMID instance;
    private MineCanvas canvas;

    public CatMID() {
        instance = this;
    }

    protected void startApp() {
        // A resume shows the same canvas again.
        if (canvas == null) {
            canvas = new MineCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
