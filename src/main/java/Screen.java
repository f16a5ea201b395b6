/**
 * A screen of the game canvas, one per state.
 */
public interface Screen
{
    /** Called when the canvas enters the screen's state. */
    void setupScreen();

    /** One tick of logic. */
    void update();

    /**
     * Called under the canvas lock, with the origin and clip on the game screen.
     */
    void paint(Graphics g);

    void keyPressed(int key);

    /** The held key was released. */
    void clearKey();

    /** The canvas was hidden. */
    void stopMusic();

    /** The whole screen must be painted again. */
    void markDirty();
}
