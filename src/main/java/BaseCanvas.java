import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas running the game loop: each tick updates the screen of the current state, repaints it
 * and waits out the frame delay. Paints, keys and visibility changes go to the same screen.
 */
public abstract class BaseCanvas extends Canvas implements Runnable
{
    private static final Random RANDOM = new Random();
    /** one screen per state */
    protected Screen[] screens;
    /** current state, the index into screens */
    protected byte state;
    private final MIDlet midlet;
    /** size of the game screen, drawn in the middle of the canvas */
    private final short width;
    private final short height;
    /** the drawing object that owns the images */
    private final Graphics graphics = new Graphics();
    private int frameDelay;
    private boolean running = true;

    protected BaseCanvas(MIDlet midlet, short width, short height)
    {
        this.midlet = midlet;
        this.width = width;
        this.height = height;
        setFullScreenMode(true);
    }

    public final void setFrameDelay(int ms)
    {
        frameDelay = ms;
    }

    public final int getState()
    {
        return state;
    }

    /**
     * @return the drawing object holding the images
     */
    public final Graphics getGraphics()
    {
        return graphics;
    }

    /**
     * @return the MIDlet's application property of that name
     */
    public final String getAttribute(String name)
    {
        return midlet.getAppProperty(name);
    }

    /**
     * Ends the MIDlet.
     */
    public final void exit()
    {
        running = false;
        SoundManager.stopAll();
        midlet.notifyDestroyed();
    }

    /**
     * @return a random int from 0 to n - 1
     */
    public static int random(int n)
    {
        return RANDOM.nextInt(n);
    }

    public final void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            // Update holds the canvas lock that paint and the key and visibility callbacks also
            // take, so none of them sees a screen halfway through a tick.
            synchronized (this)
            {
                screens[state].update();
            }
            // Repaint and serviceRepaints stay outside the lock, because serviceRepaints waits for
            // paint and paint needs the lock on another thread.
            repaint();
            serviceRepaints();
            // Sleeps off what is left of the frame, at least 1 ms. With a delay of 50 and a 70 ms
            // tick, rest is -20 and the thread still yields.
            long rest = frameDelay - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 0 ? rest : 1);
            }
            catch (InterruptedException e) {}
        }
    }

    protected final synchronized void paint(javax.microedition.lcdui.Graphics g)
    {
        // For a 176x208 canvas and a 128x128 game screen, dx is 24 and dy 40.
        int dx = (getWidth() - width) / 2;
        int dy = (getHeight() - height) / 2;
        // translate adds to the current offset, so subtracting it makes (dx, dy) absolute however
        // the previous paint left it.
        g.translate(dx - g.getTranslateX(), dy - g.getTranslateY());
        g.setClip(0, 0, width, height);
        graphics.bind(g);
        screens[state].paint(graphics);
        // Image draws set their own clip, so the margins are blacked out after the screen.
        g.setClip(-dx, -dy, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(-dx, -dy, getWidth(), dy);
        g.fillRect(-dx, height, getWidth(), getHeight() - height - dy);
        g.fillRect(-dx, 0, dx, height);
        g.fillRect(width, 0, getWidth() - width - dx, height);
    }

    protected final synchronized void keyPressed(int key)
    {
        screens[state].keyPressed(key);
    }

    protected final synchronized void keyReleased(int key)
    {
        screens[state].clearKey();
    }

    protected final synchronized void hideNotify()
    {
        screens[state].stopMusic();
    }

    protected final synchronized void showNotify()
    {
        screens[state].markDirty();
    }
}
