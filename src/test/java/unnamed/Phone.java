package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The phone the tests play on: MicroEmulator's headless device with a memory record store,
 * running the real ConcreteMIDlet in its own MIDlet class loader. Its state is read by name
 * ("ConcreteMIDlet.gameData.player.chips") and it is driven with key codes as a user would.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common emulator;
    private final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /** A new phone with an empty record store, the MIDlet started on it and at the main menu. */
    static Phone start() throws Exception {
        stop();
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(headless);
        List args = new ArrayList(Arrays.asList(new String[]{"--quiet", "--rms", "memory", "com.welronix.acesblackjack.ConcreteMIDlet"}));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return launch();
    }

    /** Ends the running MIDlet (destroyApp) and starts it again on the same phone and record store. */
    static Phone restart() throws Exception {
        stop();
        return launch();
    }

    private static void stop() throws Exception {
        if (emulator != null && MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    private static Phone launch() throws Exception {
        emulator.initMIDlet(true);
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        phone.await(() -> phone.current() instanceof javax.microedition.lcdui.Canvas
                ? phone.screen() == 1 && Boolean.TRUE.equals(phone.get("GameCanvas.painted")) : phone.current() != null);
        return phone;
    }

    /** Index of the screen the game canvas shows, or -1 before there is one. */
    int screen() throws Exception {
        Object screen = get("GameCanvas.currentScreen");
        return screen == null ? -1 : ((Number) get(screen, "index")).intValue();
    }

    /** What the display shows: the game canvas, or a form or alert the game put up. */
    Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases each key in turn, giving the game a few frames after each. */
    void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keys[i]);
            Thread.sleep(40);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keys[i]);
            Thread.sleep(160);
        }
    }

    /** Chooses the command named by the path on the form or alert shown, as its soft button would. */
    void command(String path) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) get(path),
                (javax.microedition.lcdui.Displayable) current());
    }

    /** Waits up to ten seconds for the condition to hold. */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting, on screen " + screen());
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the named value equals the expected one (numbers by value), and fails if it never does. */
    void awaitValue(String path, Object expected) throws Exception {
        try {
            await(() -> String.valueOf(expected).equals(String.valueOf(get(path))));
        } catch (AssertionError e) {
            throw new AssertionError(path + " is " + get(path) + ", not " + expected + " (screen " + screen() + ")");
        }
    }

    /** Waits until the game canvas shows this screen and has painted it, after which it takes keys. */
    void awaitScreen(int index) throws Exception {
        try {
            await(() -> {
                synchronized (get("GameCanvas.lock")) {
                    return screen() == index && Boolean.TRUE.equals(get("GameCanvas.painted"));
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("not on screen " + index + " but " + screen());
        }
    }

    /** A static field by dotted path from an unnamed or MIDlet class, then fields, [i] and no-arg methods(). */
    Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        Object value = type(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            value = get(value, parts[i]);
        }
        return value;
    }

    Object get(Object target, String name) throws Exception {
        int bracket = name.indexOf('[');
        if (bracket > 0) {
            Object list = get(target, name.substring(0, bracket));
            int index = Integer.parseInt(name.substring(bracket + 1, name.length() - 1));
            return list instanceof Vector ? ((Vector) list).elementAt(index) : java.lang.reflect.Array.get(list, index);
        }
        if (name.endsWith("()")) {
            return call(target, name.substring(0, name.length() - 2));
        }
        Object owner = target instanceof Class ? null : target;
        return field(target, name).get(owner);
    }

    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object target = get(path.substring(0, dot));
        field(target, path.substring(dot + 1)).set(target instanceof Class ? null : target, value);
    }

    /** Calls the named method with these arguments on the object (or, given a class, its static one). */
    Object call(Object target, String name, Object... args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            Method[] methods = type.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The class of this name as the running MIDlet loaded it. */
    Class type(String name) throws Exception {
        return Class.forName(name.equals("ConcreteMIDlet") ? "com.welronix.acesblackjack.ConcreteMIDlet" : "unnamed." + name, true, loader);
    }

    private static Field field(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
