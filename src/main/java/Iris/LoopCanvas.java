/*
 * Runs a game loop on its own thread behind an LCDUI canvas and forwards canvas events to a
 * GameEngine shared through static fields. start launches run, which calls initialize and then
 * loops while game.ready holds. Each pass either advances time and paints synchronously, or waits
 * on the engine's lock while paused. Afterwards it waits out any pause, calls shutdown and quits
 * the MIDlet. Input and visibility callbacks pass straight to the engine and swallow any
 * Throwable.
 */
package Iris;

import RM.PackedArchive;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class LoopCanvas extends Canvas implements Runnable {

    /**
     * Static, so shared by every instance; run overwrites it with the loop thread, and nothing
     * here resets it to null.
     */
    public static Thread thread;

    public static GameEngine game;


    public static PackedArchive resourceManager;

    /**
     * A second call does nothing once thread is set, so run starts at most once through here.
     */
    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Runs first on the loop thread and must leave game set, since run reads game.ready as soon as
     * it returns.
     */
    public abstract void initialize();

    public abstract void shutdown();

    public void quit() {
        GameEngine.midlet.notifyDestroyed();
    }

    public void hideNotify() {
        if (thread != null) {
            // Lowest priority while hidden; showNotify restores normal priority.
            thread.setPriority(Thread.MIN_PRIORITY);
        }

        try {
            game.pause();
        } catch (Throwable all) {
        }
    }

    public void showNotify() {
        if (thread != null) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }

        try {
            game.resume();
        } catch (Throwable all) {
        }
    }

    public void sizeChanged(int width, int height) {
        try {
            game.setSize(width, height);
        } catch (Throwable all) {
        }
    }

    public void keyPressed(int keyCode) {
        try {
            GameEngine.setFlag(keyCode);
        } catch (Throwable all) {
        }
    }

    public void keyRepeated(int keyCode) {
        try {
            GameEngine.setExtraFlag(keyCode);
        } catch (Throwable all) {
        }
    }

    public void keyReleased(int keyCode) {
        try {
            GameEngine.clearFlag(keyCode);
        } catch (Throwable all) {
        }
    }

    public void pointerPressed(int x, int y) {
        try {
            GameEngine.queueCommand(x, y);
        } catch (Throwable all) {
        }
    }

    public void pointerDragged(int x, int y) {
        try {
            GameEngine.queueCommandAlt(x, y);
        } catch (Throwable all) {
        }
    }

    public void pointerReleased(int x, int y) {
        try {
            GameEngine.queueCommandLast(x, y);
        } catch (Throwable all) {
        }
    }

    public void run() {
        long frameStart = 0;
        thread = Thread.currentThread();

        try {
            initialize();
        } catch (Throwable all) {
            // A failed initialize quits at once; shutdown is skipped, as it needs a started engine.
            quit();
            return;
        }

        frameStart = System.currentTimeMillis();

        // Ends once game.ready turns false; ready and paused are each checked once per pass.
        while (game.ready) {
            if (!game.paused) {
                long last = frameStart;
                // gap is the time between two frame starts, so it covers both the last frame's
                // work and its sleep.
                long gap = (frameStart = System.currentTimeMillis()) - last;

                //gap 执行间隔  处理异常事件
                if (Settings.renotifyAfterGap && gap >= Settings.frameGapLimit) {
                    hideNotify();
                    showNotify();
                }

                game.updateTime();
                requestRepaint(true);

                long elapsed = System.currentTimeMillis() - frameStart;
                // Sleep tops the frame up to 1000 / frameRate ms: with 20 and 30 ms of work,
                // sleep 20. An overrun, or a clock that went back, sleeps 10 ms.
                long sleepTime = 1000 / Settings.frameRate - elapsed;

                if (sleepTime < 10 || sleepTime > 1000 / Settings.frameRate) {
                    sleepTime = 10;
                }

                Utils.sleep(sleepTime);
            } else {
                Object gameLock = game.getInstance();
                synchronized (gameLock) {
                    // paused is read again under the lock so the thread waits only if it is still
                    // set; it then blocks until that lock object is notified.
                    if (game.paused) {
                        try {
                            gameLock.wait();
                        } catch (Throwable all) {
                        }

                        // Restarting the clock after a pause keeps the paused time out of the next
                        // gap, which would otherwise trigger the renotify step.
                        frameStart = System.currentTimeMillis();
                    }
                }
            }
        }

        // One last synchronous paint; with ready false, paint fills the screen black.
        requestRepaint(true);

        game.waitWhilePaused();
        shutdown();
        quit();
    }

    public final void requestRepaint(boolean blocking) {
        repaint();

        // With blocking true the call blocks until the pending paint has run.
        if (blocking) {
            serviceRepaints();
        }
    }

    /**
     * Black until the engine exists and is ready; from then on the engine draws everything.
     */
    public void paint(Graphics g) {
        if (game == null || !game.ready) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            game.paint(g);
        }
    }
}
