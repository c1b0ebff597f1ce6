package Iris;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The MIDlet in MicroEmulator's headless host, started in the test JVM with the built data and
 * record stores in memory. Its runners load a test class into a MIDlet class loader, so the test
 * reads the program's classes as they run: InProgram into the running MIDlet's own loader, Fresh
 * into a loader of its own, whose classes start from their initial state.
 */
public final class Host {

    /** Key codes of the default device. */
    public static final int LEFT = -3, RIGHT = -4, SELECT = -5, RIGHT_SOFT = -7;

    /** The URLs the MIDlet asked the host to open. */
    public static final List<String> urls = new CopyOnWriteArrayList<String>();

    private static boolean started;

    private Host() {
    }

    public static synchronized void start() throws Exception {
        if (started)
            return;
        started = true;
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                String prefix = "following URL: ";
                if (text != null && text.indexOf(prefix) >= 0)
                    urls.add(text.substring(text.indexOf(prefix) + prefix.length()).trim());
            }
        });
        Headless.main(new String[] { "--appclasspath", new File("target/classes").getAbsolutePath(),
                "--propertiesjad", new File("jukebox.jad").getAbsolutePath(), "jukebox.CMIDlet" });
        waitForProgram();
    }

    /** Starts the MIDlet again in the same host, after it has ended; the record stores stay. */
    public static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForProgram();
    }

    private static void waitForProgram() throws Exception {
        for (int i = 0; i < 400 && !ready(); i++)
            Thread.sleep(25);
    }

    private static boolean ready() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null)
            return false;
        Object engine = get(program("Iris.GameEngine"), null, "instance");
        return engine != null && ((Boolean) get(engine.getClass(), engine, "ready")).booleanValue();
    }

    /** A class of the running MIDlet. */
    public static Class<?> program(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    public static Object get(Class<?> type, Object object, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void repeat(int keyCode) {
        display().keyRepeated(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    public static void touch(int x, int y) {
        display().pointerPressed(x, y);
    }

    public static void drag(int x, int y) {
        display().pointerDragged(x, y);
    }

    public static void lift(int x, int y) {
        display().pointerReleased(x, y);
    }

    /** Whether the MIDlet runs: once it has ended the host shows its own launcher. */
    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("jukebox.CMIDlet");
    }

    /** The node on top of the running program's stack, read through its class loader. */
    public static int programTop() throws Exception {
        Object engine = get(program("Iris.GameEngine"), null, "instance");
        int depth = ((Integer) get(engine.getClass(), engine, "stackDepth")).intValue();
        return depth < 1 ? -1 : ((int[]) get(engine.getClass(), engine, "nodeStack"))[depth - 1];
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases a key, long enough for the loop to see it. */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        sleep(150);
        display().keyReleased(keyCode);
        sleep(100);
    }

    public static void tap(int x, int y) {
        touch(x, y);
        sleep(150);
        lift(x, y);
        sleep(150);
    }

    /** Waits up to ten seconds for the condition; returns whether it came. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.call().booleanValue())
                return true;
            sleep(20);
        }
        return false;
    }

    /** Waits for a screen of that type to be current; returns whether it came. */
    public static boolean showing(final Class<?> type) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(current());
            }
        });
    }

    /** Chooses the command with that label on the current screen. */
    public static void choose(String label) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector<?> list = (Vector<?>) commands.invoke(screen);
        for (int i = 0; i < list.size(); i++) {
            Command command = (Command) list.elementAt(i);
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Record 1 of record store j2: the language row, then each game's plays. */
    public static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("j2", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    public static void setRecord(byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("j2", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
    }

    private static Class<?> load(MIDletClassLoader loader, Class<?> test) throws Exception {
        loader.addURL(new File("target/test-classes").toURI().toURL());
        // the test reads the host through this class, as the runner loaded it
        loader.disableClassPreporcessing(Host.class.getName());
        return loader.loadClass(test.getName());
    }

    /**
     * Takes the test methods from the class as compiled (the MIDlet class loader drops
     * annotations) and runs them on its copy in the MIDlet class loader.
     */
    static class InLoader extends BlockJUnit4ClassRunner {
        private final Class<?> loaded;

        InLoader(Class<?> test, Class<?> loaded) throws InitializationError {
            super(test);
            this.loaded = loaded;
        }

        protected Object createTest() throws Exception {
            return loaded.newInstance();
        }

        protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
            return new Statement() {
                public void evaluate() throws Throwable {
                    try {
                        loaded.getMethod(method.getName()).invoke(test);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            };
        }
    }

    /** Runs the test class inside the running MIDlet's class loader. */
    public static final class InProgram extends InLoader {
        public InProgram(Class<?> test) throws Exception {
            super(test, inProgram(test));
        }

        private static Class<?> inProgram(Class<?> test) throws Exception {
            start();
            return load((MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader(), test);
        }
    }

    /** Runs the test class in a MIDlet class loader of its own, beside the running MIDlet. */
    public static final class Fresh extends InLoader {
        public Fresh(Class<?> test) throws Exception {
            super(test, fresh(test));
        }

        private static Class<?> fresh(Class<?> test) throws Exception {
            start();
            MIDletClassLoader loader = new MIDletClassLoader(Host.class.getClassLoader());
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.setDelegationType("delegating");
            config.addAppClassPath(new File("target/classes").getAbsolutePath());
            loader.configure(config, true);
            // the host's own classes that MIDlet code is rewritten to call, as the host sets them
            for (String name : new String[] { "Injected", "app.util.MIDletThread", "app.util.MIDletTimer",
                    "app.util.MIDletTimerTask" })
                loader.disableClassPreporcessing("org.microemu." + name);
            return load(loader, test);
        }
    }
}
