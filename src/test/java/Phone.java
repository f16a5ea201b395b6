import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The packaged MIDlet started in MicroEmulator without a window, with its record stores in files
 * under user.home so that they outlive a restart. The game's classes live in the emulator's MIDlet
 * class loader, so they are reached by reflection.
 */
final class Phone
{
    /**
     * MIDP key codes as MicroEmulator sends them. STAR is the character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    final MIDlet midlet;
    final Displayable canvas;

    private Phone(MIDlet midlet, Displayable canvas)
    {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Deletes the record stores of earlier runs. */
    static void wipe()
    {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f)
    {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children go first because File.delete fails on a non-empty directory.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        f.delete();
    }

    static Phone start()
    {
        // "--rms file" keeps the record stores in files. The jar path comes from the midlet.jar
        // system property.
        Headless.main(new String[] { "--rms", "file", System.getProperty("midlet.jar") });
        // Polls up to 100 × 100 ms, skipping any displayable before the GameCanvas.
        for (int i = 0; i < 100; i++)
        {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            Displayable d = m == null ? null : Display.getDisplay(m).getCurrent();
            if (d != null && d.getClass().getName().equals("GameCanvas"))
                return new Phone(m, d);
            sleep(100);
        }
        throw new AssertionError("the MIDlet showed no game canvas");
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    /** From the sound prompt, answered "no sound", to the title menu. */
    void toTitle()
    {
        key(RIGHT_SOFT);
        waitState(2);
        key(FIRE);
        waitState(3);
    }

    /** Moves along the title menu to that entry and selects it. */
    void choose(String entry)
    {
        // Rereads items and selected after each RIGHT.
        while (!((String[]) get(screen(), "items"))[num(screen(), "selected")].equals(entry))
            key(RIGHT);
        key(FIRE);
    }

    /** Whether the MIDlet has ended. */
    boolean ended()
    {
        // The MIDlet context is gone once the MIDlet is destroyed.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Ends the MIDlet the way the title menu's EXIT does, if it still runs. */
    void stop()
    {
        // Calls exit only while the MIDlet runs, then waits up to 5 s for it to end.
        if (!ended())
            call(canvas, "exit");
        for (int i = 0; i < 50 && !ended(); i++)
            sleep(100);
    }

    /** Holds a key down for about a tick, as a thumb does, then lets a tick pass. */
    void key(int code)
    {
        // The key is held 120 ms and followed by 150 ms, so the game sees both the press and the
        // release on separate ticks.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(150);
    }

    void keys(int... codes)
    {
        for (int i = 0; i < codes.length; i++)
            key(codes[i]);
    }

    int state()
    {
        return ((Number) call(canvas, "getState")).intValue();
    }

    /** The screen of the current state. */
    Object screen()
    {
        // screens is indexed by the state number.
        return ((Object[]) get(canvas, "screens"))[state()];
    }

    Class<?> type(String name)
    {
        try
        {
            // Uses the canvas's loader because the game's classes exist only in the MIDlet class
            // loader. Passing true initializes the class.
            return Class.forName(name, true, canvas.getClass().getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    interface Condition
    {
        boolean holds();
    }

    void waitFor(String what, Condition c)
    {
        for (int i = 0; i < 100; i++)
        {
            // The condition is checked under the canvas lock so it never sees a half-updated
            // frame. The sleep happens outside the lock so the game can run. The total wait is 100
            // × 100 ms.
            synchronized (canvas)
            {
                if (c.holds())
                    return;
            }
            sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    void waitState(final int state)
    {
        waitFor("state " + state, () -> state() == state);
    }

    /** Paints one frame into an image of the canvas's size and returns it. */
    Image paint()
    {
        Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
        synchronized (canvas)
        {
            call(canvas, "paint", img.getGraphics());
        }
        return img;
    }

    /**
     * Counts the pixels of that colour in the rectangle (x, y, w, h) of the game's 128x128 screen,
     * drawn in the middle of the painted image.
     */
    int count(Image img, int rgb, int x, int y, int w, int h)
    {
        int[] px = new int[w * h];
        // Centres the 128x128 area; for example, a 176-wide image adds (176 - 128) / 2 = 24 to x.
        // Alpha is masked off before comparing.
        img.getRGB(px, 0, w, x + (img.getWidth() - 128) / 2, y + (img.getHeight() - 128) / 2, w, h);
        int n = 0;
        for (int i = 0; i < px.length; i++)
            if ((px[i] & 0xffffff) == rgb)
                n++;
        return n;
    }

    static Field field(Class<?> c, String name)
    {
        // Walks up the superclasses for inherited private fields. The first match wins, so a
        // subclass field shadows one of the same name.
        for (; c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e) {}
        throw new AssertionError("no field " + name);
    }

    /** A field of the object, or a static field when o is a Class. */
    static Object get(Object o, String name)
    {
        try
        {
            return field(o instanceof Class ? (Class<?>) o : o.getClass(), name).get(o instanceof Class ? null : o);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value)
    {
        try
        {
            field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    static int num(Object o, String name)
    {
        Object v = get(o, name);
        // Booleans read as 1 or 0.
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    /** Calls the method of that name and argument count, or a static one when o is a Class. */
    static Object call(Object o, String name, Object... args)
    {
        // Matches by name and argument count only, and takes the first found.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
        {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++)
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length)
                    try
                    {
                        ms[i].setAccessible(true);
                        return ms[i].invoke(o instanceof Class ? null : o, args);
                    }
                    catch (java.lang.reflect.InvocationTargetException e)
                    {
                        // Unwraps the invocation error so the game's own exception is the cause.
                        throw new AssertionError(e.getCause());
                    }
                    catch (Exception e)
                    {
                        throw new AssertionError(e);
                    }
        }
        throw new AssertionError("no method " + name);
    }
}
