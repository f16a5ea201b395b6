import javax.microedition.midlet.MIDlet;

/**
 * This is the Game's main canvas.<br/>
 * It creates the screen object for each state.
 */
public final class GameCanvas extends BaseCanvas
{
    // Character tables and their byte values, decoded from digit strings
    public static final char[] titleChars = " !\"%&'()*+,-./0123456789:;?ABCDEFGHIJKLMNOPQRSTUVWXYZ[]abcdefghijklmnopqrstuvwxyz".toCharArray();
    public static final byte[] titleBytes = decodeBytes("324862336623245455555555264656654652265656566565686663355455455224285555444557555");
    public static final char[] menuChars = " !\"%&'()*+,-./0123456789:;?ABCDEFGHIJKLMNOPQRSTUVWXYZ[]abcdefghijklmnopqrstuvwxyz".toCharArray();
    public static final byte[] menuBytes = decodeBytes("324862336623245455555555264656654652265656566565686663355455455224285555444557555");
    public static final char[] helpChars = " !\"%&'()*+,-./0123456789:;?ABCDEFGHIJKLMNOPQRSTUVWXYZ[]abcdefghijklmnopqrstuvwxyz".toCharArray();
    public static final byte[] helpBytes = decodeBytes("324972336623245455655555265766655662265766566666787663355555555225285555445568665");
    /**
     * Transition type for state changes, 1 keeps the screen being left,
     * 2 reuses the existing screen of the state being entered
     */
    private byte transitionMode;
    /**
     * Previous state, checked when entering the main menu
     */
    public static int previousState = 2;

    /**
     * Decodes byte array from string of digits, each character minus '0'
     */
    private static byte[] decodeBytes(String s)
    {
        int len = s.length();
        byte[] dst = new byte[len];
        for (--len; len >= 0; len--)
            dst[len] = (byte) (s.charAt(len) - 48);

        return dst;
    }

    /**
     * Creates the save record stores with three placeholder records if they do not exist yet
     */
    private static void loadRecords()
    {
        if (!ByteUtil.exists("s"))
        {
            ByteUtil.createRecord("s");
            ByteUtil.writeRecord("s", new byte[] {
                    -1
            });
            ByteUtil.writeRecord("s", new byte[] {
                    -1
            });
            ByteUtil.writeRecord("s", new byte[] {
                    -1
            });
        }
        if (!ByteUtil.exists("i"))
        {
            ByteUtil.createRecord("i");
            ByteUtil.writeRecord("i", new byte[] {
                    -1
            });
            ByteUtil.writeRecord("i", new byte[] {
                    -1
            });
            ByteUtil.writeRecord("i", new byte[] {
                    -1
            });
        }
    }

    /**
     * Constructor.<br/>
     * Constructs a game canvas and its first screen.
     *
     * @param owner		game player instance
     * @param initialScreen		type of first screen to construct
     * @param width		width of canvas
     * @param height	height of canvas
     */
    public GameCanvas(MIDlet owner, byte initialScreen, short width, short height)
    {
        super(owner, width, height);
        setFrameDelay(100);
        loadRecords();
        screens = new Screen[12];
        setState(initialScreen);
    }

    /**
     * Sets current ui state, construct object for it if new created.
     *
     * @param state	set state to construct
     */
    public final synchronized void setState(byte state)
    {
        previousState = this.state;
        if (transitionMode != 1)
            screens[this.state] = null;
        this.state = state;
        if (transitionMode != 2)
            switch (this.state)
            {
                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                case 8: // '\b'
                case 9: // '\t'
                case 10: // '\n'
                    screens[this.state] = new GameMenu(this);
                    break;

                case 11: // '\013'
                    screens[this.state] = new BattleScreen(this);
                    break;

                default:
                    break;
            }
        screens[this.state].setupScreen();
    }

    /**
     * Sets transition mode
     *
     * @param transitionMode	transition mode, 1 keeps the screen being left, 2 reuses the screen being entered
     */
    public final void setMode(byte transitionMode)
    {
        this.transitionMode = transitionMode;
    }

    /**
     * Get current mode of transition type
     * @return	transition mode, 1 keeps the screen being left, 2 reuses the screen being entered
     */
    public final int getMode()
    {
        return transitionMode;
    }
}
