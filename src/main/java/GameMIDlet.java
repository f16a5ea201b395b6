import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: sound, the data tables and the game canvas on its sound prompt.
 */
public final class GameMIDlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        // startApp runs again after each pause; only the first call sets up sound, data and the
        // game thread.
        if (canvas == null)
        {
            new SoundManager((short) 8, Display.getDisplay(this));
            MapData.loadData();
            canvas = new GameCanvas(this, (byte) 0, (short) 128, (short) 128);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
        SoundManager.stopAll();
    }

    protected void destroyApp(boolean unconditional)
    {
        SoundManager.stopAll();
    }
}
