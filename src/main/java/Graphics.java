import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing object handed to every screen: it draws on the canvas's lcdui Graphics and owns the
 * images, loaded by id from "/id.png" on first use. Each image draw sets the clip to the area it
 * draws and leaves it there, so fills after it need reset(). Transform codes are the game's own:
 * 1 mirrors horizontally, 2 flips vertically and 3 does both.
 */
public final class Graphics
{
    /** Images 0 to 78 come from files; 79 is made by recolorImage. */
    public final Image[] cache = new Image[80];
    /** lcdui transforms for the game's codes 0 to 3 */
    private static final int[] TRANSFORMS = {
            Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
    };
    /** the canvas graphics of the paint in progress */
    private javax.microedition.lcdui.Graphics g;

    /**
     * Draws on this canvas graphics until the next paint.
     */
    final void bind(javax.microedition.lcdui.Graphics g)
    {
        this.g = g;
    }

    /**
     * Loads image id; a missing file leaves a blank 1x1 image in its place.
     */
    public final void cacheSprite(int id)
    {
        try
        {
            // createImage throws for a missing file; the 1x1 image keeps later size queries and
            // draws working.
            cache[id] = Image.createImage("/" + id + ".png");
        }
        catch (Exception e)
        {
            cache[id] = Image.createImage(1, 1);
        }
    }

    private Image image(int id)
    {
        // Each image is loaded on first use and kept.
        if (cache[id] == null)
            cacheSprite(id);
        return cache[id];
    }

    /**
     * Makes image dst a copy of image src with each colour from[k] replaced by to[k].
     */
    public final void recolorImage(int src, int dst, int[] from, int[] to)
    {
        Image img = image(src);
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < rgb.length; i++)
            for (int k = 0; k < from.length; k++)
                if ((rgb[i] & 0xffffff) == from[k])
                    rgb[i] = (rgb[i] & 0xff000000) | to[k];
        // processAlpha true keeps transparent pixels transparent in the copy.
        cache[dst] = Image.createRGBImage(rgb, img.getWidth(), img.getHeight(), true);
    }

    public final int getImageWidth(int id)
    {
        return image(id).getWidth();
    }

    public final int getImageHeight(int id)
    {
        return image(id).getHeight();
    }

    /**
     * Restores the clip to the whole 128x128 screen.
     */
    public final void reset()
    {
        g.setClip(0, 0, 128, 128);
    }

    public final void setClip(int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    public final void setColor(int rgb)
    {
        g.setColor(rgb);
    }

    public final void setColor(int r, int gr, int b)
    {
        g.setColor(r, gr, b);
    }

    public final void fillRect(int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Fills the triangle of the first three points.
     */
    public final void fillPolygon(int[] xs, int[] ys)
    {
        // Only the first three points are used.
        g.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
    }

    public final void drawImage(int id, int x, int y)
    {
        drawImageRegion(id, x, y, getImageWidth(id), getImageHeight(id), 0, 0);
    }

    public final void drawImageTransformed(int id, int x, int y, int transform)
    {
        drawImageRegionTransformed(id, x, y, getImageWidth(id), getImageHeight(id), 0, 0, transform);
    }

    /**
     * Shows the w x h area at (x, y) of image id drawn with its origin at (x + a, y + b), so a and
     * b are minus the source position.
     */
    public final void drawImageRegion(int id, int x, int y, int w, int h, int a, int b)
    {
        // The clip limits the draw to the w x h area; with a = -16 the area shows the image from
        // source x 16.
        g.setClip(x, y, w, h);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(image(id), x + a, y + b, 20);
    }

    /**
     * Draws the w x h area of image id at source x -a, y 0 at (x, y), leaving the clip as it was.
     */
    final void drawGlyph(int id, int x, int y, int w, int h, int a)
    {
        // Saved because the region draw leaves the clip at the glyph.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        drawImageRegionTransformed(id, x, y, w, h, a, 0, 0);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws the w x h area of image id at source (-a, -b) at (x, y) with a transform.
     */
    public final void drawImageRegionTransformed(int id, int x, int y, int w, int h, int a, int b, int transform)
    {
        g.setClip(x, y, w, h);
        // w and h are the source size before the transform; for codes 0 to 3 they equal the drawn
        // size.
        g.drawRegion(image(id), -a, -b, w, h, TRANSFORMS[transform], x, y, 20);
    }
}
