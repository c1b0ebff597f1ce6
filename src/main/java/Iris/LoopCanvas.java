package Iris;

import RM.PackedArchive;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class  LoopCanvas extends Canvas implements Runnable {

    public static Thread thread;

    public static GameEngine game;


    public static PackedArchive resourceManager;

    public final void start() {
        // The thread field is static, so start on any instance does nothing while it is set.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public abstract void initialize();

    public abstract void shutdown();

    public void quit() {
        GameEngine.midlet.notifyDestroyed();
    }

    public void hideNotify() {
        if (thread != null) {
            // Lowest priority while hidden; showNotify restores normal priority 5.
            thread.setPriority(1);
        }

        try {
            game.pause();
        } catch (Throwable all) {
        }
    }

    public void showNotify() {
        if (thread != null) {
            thread.setPriority(5);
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

    public void keyPressed(int key_state) {
        try {
            GameEngine.setFlag(key_state);
        } catch (Throwable all) {
        }
    }

    public void keyRepeated(int key_state) {
        try {
            GameEngine.setExtraFlag(key_state);
        } catch (Throwable all) {
        }
    }

    public void keyReleased(int key_state) {
        try {
            GameEngine.clearFlag(key_state);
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
        long times_m = 0;
        thread = Thread.currentThread();

        try {
            initialize();
        } catch (Throwable all) {
            // A failed initialize quits at once; shutdown is skipped, as it needs a started engine.
            quit();
            return;
        }

        times_m = System.currentTimeMillis();

        while (game.ready) {
            if (!game.paused) {
                long last = times_m;
                long leng = (times_m = System.currentTimeMillis()) - last;

                //leng 执行间隔  处理异常事件
                if (Settings.renotifyAfterGap && leng >= Settings.frameGapLimit) {
                    hideNotify();
                    showNotify();
                }

                game.updateTime();
                requestRepaint(true);

                long elapsed = System.currentTimeMillis() - times_m;
                // Sleep tops the frame up to 1000 / frameRate ms: with 20 and 30 ms of work,
                // sleep 20. An overrun, or a clock that went back, sleeps 10 ms.
                long st = 1000 / Settings.frameRate - elapsed;

                if (st < 10 || st > 1000 / Settings.frameRate) {
                    st = 10;
                }

                Utils.sleep(st);
            } else {
                Object gameLock = game.getInstance();
                synchronized (gameLock) {
                    // Paused is rechecked under the lock before waiting; the clock restarts after
                    // waking so the pause does not count as a frame gap.
                    if (game.paused) {
                        try {
                            gameLock.wait();
                        } catch (Throwable all) {
                        }

                        times_m = System.currentTimeMillis();
                    }
                }
            }
        }

        // The loop ends once game.ready is false, so this repaint draws the black screen before
        // shutdown.
        requestRepaint(true);

        game.waitWhilePaused();
        shutdown();
        quit();
    }

    public final void requestRepaint(boolean cd) {
        repaint();

        // With cd true the call blocks until the pending paint has run.
        if (cd) {
            serviceRepaints();
        }
    }

    public void paint(Graphics g) {
        if (game == null || !game.ready) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            game.paint(g);
        }
    }
}
