import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and presses the phone's keys. Each driver
 * loads the host and the game in a class loader of its own, so every game starts with fresh static
 * state.
 */
public class GameDriver {

    public final ClassLoader loader;
    public final Object midlet;
    public final Object canvas;

    public GameDriver() throws Exception {
        List<URL> urls = new ArrayList<URL>();
        // Under Surefire the test class path is in its own property; elsewhere java.class.path
        // holds it.
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : path.split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The parent is the system loader's parent, so this loader loads the game's and the
        // emulator's classes from the class path itself instead of sharing them. That is what
        // gives each driver its own static fields.
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        Thread.currentThread().setContextClassLoader(loader);
        // The cast makes invoke pass the String array to main as one argument, not spread it as
        // invoke's own argument list. "--rms memory" keeps record stores in memory, so a save
        // lasts only as long as this driver.
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[] { "--usesystemclassloader", "--rms", "memory", "TheMidlet" });
        Method current = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet");
        // The MIDlet and its canvas come up on the emulator's threads, so both are polled for
        // rather than read at once.
        waitFor("the MIDlet", 20, () -> current.invoke(null) != null);
        midlet = current.invoke(null);
        Object display = loader.loadClass("javax.microedition.lcdui.Display")
                .getMethod("getDisplay", loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
        Method shown = display.getClass().getMethod("getCurrent");
        waitFor("the game canvas", 20, () -> shown.invoke(display) != null);
        canvas = shown.invoke(display);
    }

    /** From the title menu: 开始游戏, the intro skipped, the scripted walk up to the mentor's first words. */
    public void newGame() throws Exception {
        waitForState(7, 20);
        // At the title, fire picks 开始游戏; at state 8 the right soft key skips the intro.
        press(-5);
        waitForState(8, 5);
        press(-7);
        waitFor("the mentor's first words", 30, () -> get(canvas, "dialog") != null && state() == 10);
    }

    /** Waits for the dialogue and pages through it until it closes. */
    public void readDialogue() throws Exception {
        waitFor("a dialogue", 5, () -> get(canvas, "dialog") != null);
        // At most 40 pages. The wait that follows fails if the dialogue is still open or the game
        // is not back in the field (state 3).
        for (int i = 0; i < 40 && get(canvas, "dialog") != null; i++) {
            press(-5);
            frames(1);
        }
        waitFor("the dialogue to close", 5, () -> get(canvas, "dialog") == null && state() == 3);
    }

    /** A new game whose tutorial is skipped with '*': the hero stands in 名剑庄. */
    public void newGameInTown() throws Exception {
        newGame();
        readDialogue();
        // 42 is the key code of '*'.
        press(42);
        waitForMap(0);
    }

    /**
     * Sends the hero to a map's cell, facing a way, as a gate does: the game's own fade loads the
     * map and its people. Tests use it to reach far maps fast.
     */
    public void enterMap(int map, int col, int row, int facing) throws Exception {
        // All four fields are set before state 24 starts the fade, which loads the map from them.
        synchronized (get(canvas, "lock")) {
            set(canvas, "locationId", map);
            set(canvas, "cellCol", col);
            set(canvas, "cellRow", row);
            set(get(canvas, "player"), "moveDir", facing);
            call(canvas, "setScreenState", 24);
        }
        waitForMap(map);
    }

    public int mapState() throws Exception {
        return (Integer) get(get(canvas, "map"), "mapState");
    }

    /** Waits until the map is loaded, its fade is over and the hero stands still. */
    public void waitForMap(int map) throws Exception {
        // Screen state, map object and map number must all agree. The hero must then stand still,
        // because walk and facesNextTo expect stepCount 0.
        waitFor("map " + map, 15, () -> state() == 3 && get(canvas, "map") != null && mapState() == map);
        frames(1);
        Object hero = get(canvas, "player");
        waitFor("the hero to stand", 5, () -> (Integer) get(hero, "stepCount") == 0);
    }

    private int hero(String field) throws Exception {
        return (Integer) get(get(canvas, "player"), field);
    }

    /** Index of the living monster of the kind (0: any) nearest the hero, or -1. */
    public int nearestMonster(int kind) throws Exception {
        Object[] sprites = (Object[]) get(canvas, "sprites");
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < sprites.length; i++) {
            // A mode below zero marks a sprite that is not living. Ties keep the lower index.
            // Callers that index sprites with the result must not pass on -1.
            if (sprites[i] != null && (Integer) get(sprites[i], "mode") >= 0
                    && (kind == 0 || (Integer) get(sprites[i], "spriteKind") == kind)) {
                int distance = Math.abs((Integer) get(sprites[i], "posX") - hero("posX"))
                        + Math.abs((Integer) get(sprites[i], "posY") - hero("posY"));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
        }
        return best;
    }

    /** The arrow that walks the hero toward the sprite, or strikes it when it is next to him. */
    public int arrowToward(Object sprite) throws Exception {
        int dx = (Integer) get(sprite, "posX") - hero("posX");
        int dy = (Integer) get(sprite, "posY") - hero("posY");
        // The longer axis wins and ties go vertical: dx 24 and dy -24 give -1. These are the same
        // codes that facesNextTo compares with moveDir.
        return Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
    }

    /** Whether the hero stands still on the next cell to the sprite, facing it. */
    public boolean facesNextTo(Object sprite) throws Exception {
        int distance = Math.abs((Integer) get(sprite, "posX") - hero("posX"))
                + Math.abs((Integer) get(sprite, "posY") - hero("posY"));
        // One cell is 24 units, so a distance of 24 is the next cell.
        return distance == 24 && hero("moveDir") == arrowToward(sprite) && hero("mode") == 0
                && hero("stepCount") == 0;
    }

    /** Moves the open menu's highlight down to the item and picks it with fire. */
    public void choose(String item) throws Exception {
        waitFor("a menu", 5, () -> get(canvas, "menu") != null);
        Object menu = get(canvas, "menu");
        // At most eight presses down from the current highlight. An item further down ends in the
        // AssertionError.
        for (int i = 0; i < 8 && !item.equals(call(menu, "currentText")); i++) {
            press(-2);
        }
        if (!item.equals(call(menu, "currentText"))) {
            throw new AssertionError("no menu item " + item);
        }
        press(-5);
    }

    /** Picks the menu item that opens a panel, and waits for the panel. */
    public void openPanel(String item) throws Exception {
        choose(item);
        waitFor(item, 5, () -> item.equals(panel()) && state() == 4);
    }

    /** Pages a quest's offer through to the quest list it opens. */
    public void readOffer() throws Exception {
        // Pages while the 交谈 screen shows, at most 30 times.
        for (int i = 0; i < 30 && "交谈".equals(panel()); i++) {
            press(-5);
            frames(1);
        }
        waitFor("the quest list", 5, () -> "任务".equals(panel()));
    }

    /** Closes the open panel with the right soft key, back to the field. */
    public void closePanel() throws Exception {
        press(-7);
        waitFor("the field", 5, () -> panel() == null && state() == 3);
    }

    /** From the arrival cell of 名剑庄: to the merchant at (5,2), and the panel of his menu. */
    public void toMerchant(String item) throws Exception {
        // From (3,3) the hero goes up to (3,2), then right. The merchant at (5,2) blocks the
        // second step, leaving him at (4,2) facing the merchant.
        walk(-1, 1);
        walk(-4, 2);
        openPanel(item);
    }

    /** The screen of the open panel, or null. */
    public String panel() throws Exception {
        Object dialog = get(canvas, "dialog");
        return dialog == null ? null : (String) get(dialog, "screen");
    }

    /** Presses and releases a key, as the phone sends it. */
    public void press(int key) throws Exception {
        // Both halves go straight to the canvas on the test thread, with no frame between them.
        call(canvas, "keyPressed", key);
        call(canvas, "keyReleased", key);
    }

    /** Presses each key in turn, waiting the given frames after each. */
    public void press(int frames, int... keys) throws Exception {
        // The first argument is the frame count, not a key: press(1, -4, -5) presses -4 and -5 one
        // frame apart.
        for (int key : keys) {
            press(key);
            frames(frames);
        }
    }

    /** Walks the hero the given cells; a first press in a new direction only turns him. */
    public void walk(int dir, int cells) throws Exception {
        Object hero = get(canvas, "player");
        for (int i = 0; i < cells; i++) {
            waitFor("the hero to stand", 5, () -> (Integer) get(hero, "stepCount") == 0);
            press(dir);
            // stepCount is read straight after the press. If it is still 0, the press only turned
            // the hero, and a second press takes the step. A blocked cell also leaves it at 0, and
            // walk never checks where the hero ends up.
            if ((Integer) get(hero, "stepCount") == 0) {
                press(dir);
            }
            waitFor("a step", 5, () -> (Integer) get(hero, "stepCount") == 0);
        }
    }

    /** The colour of a pixel on the phone's screen, as last painted. */
    public int pixel(int x, int y) throws Exception {
        Object context = get(call("org.microemu.MIDletBridge", "getMicroEmulator"), "emulatorContext");
        Object image = call(call(context, "getDisplayComponent"), "getDisplayImage");
        // Masking drops the alpha byte, leaving 0xRRGGBB.
        return ((java.awt.image.BufferedImage) call(image, "getImage")).getRGB(x, y) & 0xffffff;
    }

    public void frames(int count) throws InterruptedException {
        // A frame counts as 100 ms of wall time. This only sleeps; it does not follow the game's
        // loop.
        Thread.sleep(100L * count);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public void waitFor(String what, int seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The check runs before the deadline test, so a condition that holds at once returns with
        // no sleep. A timeout fails the test with an AssertionError naming what was awaited.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public int state() throws Exception {
        return (Integer) get(canvas, "screenState");
    }

    public void waitForState(int state, int seconds) throws Exception {
        waitFor("screen state " + state, seconds, () -> state() == state);
        frames(2); // the state's first frame builds what its keys need
    }

    /** Reads a field of the object, or a static field when target is a class name. */
    public Object get(Object target, String name) throws Exception {
        // A class name is loaded through this driver's loader, so static fields read here belong
        // to this game's classes.
        return field(target, name).get(target instanceof String ? null : target);
    }

    public void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    public Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with the right name and argument count wins, searching the
                // subclass first. Overloads with the same count are not told apart. Arguments are
                // boxed on the way in and unboxed by invoke.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Field field(Object target, String name) throws Exception {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // setAccessible lets the game's private fields be read and written.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private Class<?> type(Object target) throws ClassNotFoundException {
        return target instanceof String ? loader.loadClass((String) target) : target.getClass();
    }

    /** Stops the game's frame loop. */
    public void close() throws Exception {
        set(canvas, "gameThread", null);
    }
}
