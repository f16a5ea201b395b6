import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound manager, handles midi file sources.
 */
public final class SoundManager implements Runnable
{
    /** is sound effect enabled */
    private static boolean soundEnabled = true;
    /** is vibration enabled */
    private static boolean vibrationEnabled = true;
    /** holds all music tracks */
    private static Player[] players;
    /** index of current loaded midi file */
    private static int currentTrack;
    /** is current track looping */
    private static boolean loop;
    /** sound manager instance ref */
    private static SoundManager instance;
    /** display to vibrate */
    private static Display display;

    /**
     * Constructs new sound manager.
     *
     * @param trackCount		number of music tracks in this play, or called <i>sound effects</i>
     * @param display		Display to vibrate
     */
    protected SoundManager(short trackCount, Display display)
    {
        this.display = display;
        players = new Player[trackCount];
        loadSettings();
        instance = this;
    }

    /**
     * Creates a sound player from specific index of midi file
     *
     * @param index	index of source file to create player from
     */
    private static synchronized void createPlayer(int index)
    {
        try
        {
            players[index] = Manager.createPlayer(ByteUtil.resourceStream("/" + index + ".mid"), "audio/midi");
            players[index].realize();
        }
        catch (Exception e) {}
    }

    /**
     * Starts a play track
     *
     * @param index		index of midi file to play
     * @param loop		true to loop current playing midi file
     */
    public static synchronized void playTrack(int index, boolean loop)
    {
        if (!soundEnabled)
            return;
        try
        {
            stopAll();
            SoundManager.loop = loop;
            currentTrack = index;
            (new Thread(instance)).start();
        }
        catch (Exception ex) {}
    }

    /**
     * Stop specific midi file.
     * @param index		index of midi file to stop
     */
    private static synchronized void stopPlayer(int index)
    {
        try
        {
            if (currentTrack == index && players[index] != null)
            {
                players[index].stop();
                players[index].deallocate();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Stops all music tracks,
     * release resource.
     */
    public static synchronized void stopAll()
    {
        for (int i = 0; i < players.length; i++)
            if (players[i] != null)
                stopPlayer(i);
    }

    /**
     * Starts platform 'vibrate' feature<br/>
     * Vibrate the display with specified duration.
     */
    public static synchronized void vibrate()
    {
        if (!vibrationEnabled) {
            return;
        }
        try {
            display.vibrate(500);
        } catch (Exception ex) {
        }
    }

    /**
     * Loads music and vibration settings from the record store
     */
    private static void loadSettings()
    {
        if (ByteUtil.exists("GameEffect"))
        {
            byte[] dst = ByteUtil.readRecord("GameEffect", 1);
            byte[] dst2 = ByteUtil.readRecord("GameEffect", 2);
            setSoundEnabled(dst[0] != 0);
            setVibrationEnabled(dst2[0] != 0);
        } else
        {
            ByteUtil.createRecord("GameEffect");
            ByteUtil.writeRecord("GameEffect", new byte[] {
                    1
            });
            ByteUtil.writeRecord("GameEffect", new byte[] {
                    1
            });
        }
    }

    /**
     * Is sound effect enabled.
     *
     * @return  false if sound disabled by user,
     * 			otherwise return true
     */

    public static boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    /**
     * Sets sound effects on / off.
     * @param	enabled	true to set sound enabled
     */
    public static synchronized void setSoundEnabled(boolean enabled)
    {
        ByteUtil.writeRecord("GameEffect", 1, new byte[] {(byte) (enabled ? 1 : 0)});
        soundEnabled = enabled;
        if (!soundEnabled)
            stopPlayer(currentTrack);
    }

    /**
     * Is vibration enabled.
     *
     * @return  false if vibration disabled by user,
     * 			otherwise return true
     */
    public static boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }

    /**
     * Sets vibration on / off.
     * @param	enabled	true to set vibration enabled
     */
    public static synchronized void setVibrationEnabled(boolean enabled)
    {
        ByteUtil.writeRecord("GameEffect", 2, new byte[] {(byte) (enabled ? 1 : 0)});
        vibrationEnabled = enabled;
    }

    //
    // Runnable implementation
    //

    /**
     * Background thread for playing sound tracks
     */
    public void run()
    {
        synchronized (SoundManager.class)
        {
            try {
                if (players[currentTrack] == null || players[currentTrack].getState() == Player.CLOSED) {
                    createPlayer(currentTrack);
                }
                if (players[currentTrack] != null) {
                    if (players[currentTrack].getState() != Player.CLOSED && players[currentTrack].getState() != Player.PREFETCHED) {
                        try {
                            players[currentTrack].prefetch();
                        } catch (Exception ex) {
                        }
                    }
                    if (loop) {
                        players[currentTrack].setLoopCount(-1);
                    } else {
                        players[currentTrack].setLoopCount(1);
                    }
                    try {
                        players[currentTrack].setMediaTime(0);
                    } catch (Exception ex) {
                    }
                    try {
                        players[currentTrack].start();
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
}
