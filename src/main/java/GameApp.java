/*
 * Runs a MIDlet game around one full-screen canvas whose paint, key, pointer and visibility
 * callbacks are forwarded to abstract hooks on the subclass. startApp shows the canvas and starts
 * a loop thread that calls frame with the elapsed milliseconds, repaints and sleeps. pauseApp and
 * destroyApp stop that thread by clearing the loop field. frame runs step and then shuts the
 * MIDlet down once exitRequested is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameApp extends MIDlet implements Runnable {
    /**
     * Set by the constructor, so getInstance returns the most recently constructed subclass
     * instance.
     */
    private static GameApp instance;
    public boolean exitRequested;
    final Canvas canvas;
    private Thread loop;

    protected GameApp() {
        instance = this;
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                GameApp.this.paint(g);
            }

            protected void keyPressed(int key) {
                // Presses use action 0 and releases use action 1; a pointer press reports key 0
                // with action 3 and drops its position.
                keyEvent(key, 0);
            }

            protected void keyReleased(int key) {
                keyEvent(key, 1);
            }

            protected void pointerPressed(int x, int y) {
                keyEvent(0, 3);
            }

            protected void showNotify() {
                GameApp.this.showNotify();
            }

            protected void hideNotify() {
                GameApp.this.hideNotify();
            }
        };
        canvas.setFullScreenMode(true);
    }

    public static GameApp getInstance() {
        return instance;
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        // A thread is created only when none is registered, so repeated startApp calls add no
        // threads, while resuming after pauseApp starts a fresh one.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        // The loop exits as soon as loop no longer refers to this thread, which is how pauseApp or
        // destroyApp stops it; the first delta is close to zero.
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            frame((int) (now - last));
            last = now;
            canvas.repaint();
            try {
                // The 40 ms sleep holds the rate near 25 frames per second, and the work time of
                // each frame is added to the next delta.
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    final void frame(int delta) {
        step(delta);
        if (exitRequested) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    abstract void step(int delta);

    abstract void paint(Graphics g);

    abstract void keyEvent(int key, int action);

    abstract void showNotify();

    abstract void hideNotify();
}
