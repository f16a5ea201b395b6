/**
 * Bitmap font: glyph k of the table is the widths[k] x height area of the font image that starts
 * at the sum of the widths before it. Characters missing from the table are skipped. Text leaves
 * the clip as it found it.
 */
public final class TextWrapper
{
    private final short imageId;
    private final byte[] widths;
    private final byte height;
    private final char[] chars;
    /** x of each glyph in the font image */
    private final int[] offsets;
    /** extra pixels after each glyph */
    private int spacing;

    public TextWrapper(short imageId, byte[] widths, byte height, char[] chars)
    {
        this.imageId = imageId;
        this.widths = widths;
        this.height = height;
        this.chars = chars;
        offsets = new int[widths.length];
        // Prefix sums: widths {3, 5, 4} give offsets {0, 3, 8}.
        for (int k = 1; k < widths.length; k++)
            offsets[k] = offsets[k - 1] + widths[k - 1];
    }

    public final void setSpacing(int spacing)
    {
        this.spacing = spacing;
    }

    public final int getHeight()
    {
        return height;
    }

    private int glyph(char c)
    {
        // First match wins if a character appears twice in chars.
        for (int k = 0; k < chars.length; k++)
            if (chars[k] == c)
                return k;
        return -1;
    }

    public final int stringWidth(char[] text)
    {
        int w = 0;
        for (int i = 0; i < text.length; i++)
        {
            int k = glyph(text[i]);
            if (k != -1)
                w += widths[k] + spacing;
        }
        return w;
    }

    public final int stringWidth(String text)
    {
        return stringWidth(text.toCharArray());
    }

    /**
     * Draws text with its top left corner at (x, y).
     */
    public final void drawString(Graphics g, int x, int y, String text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            int k = glyph(text.charAt(i));
            if (k != -1)
            {
                // drawGlyph takes minus the source x.
                g.drawGlyph(imageId, x, y, widths[k], height, -offsets[k]);
                x += widths[k] + spacing;
            }
        }
    }

    /**
     * Draws text at top y, centred on x for anchor 1 and ending at x for anchor 2.
     */
    public final void drawAligned(Graphics g, int x, int y, String text, byte anchor)
    {
        int w = stringWidth(text);
        // Any anchor other than 1 or 2 draws with x as the left edge.
        drawString(g, anchor == 1 ? x - w / 2 : anchor == 2 ? x - w : x, y, text);
    }

    /**
     * Splits text into lines no wider than maxWidth pixels, breaking at spaces and at '\n'; each
     * '\n' ends a line, so "\n\n" leaves an empty line. A word wider than maxWidth gets a line of
     * its own.
     */
    public final String[] wrap(char[] text, int maxWidth)
    {
        java.util.Vector lines = new java.util.Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // Runs one past the end so the last word and line are flushed as if a delimiter followed.
        for (int i = 0; i <= text.length; i++)
        {
            if (i < text.length && text[i] != ' ' && text[i] != '\n')
                continue;
            // Empty words from repeated spaces are skipped, so several spaces become one.
            if (i > start)
            {
                String word = new String(text, start, i - start);
                // A word only starts a new line when the line already has text.
                if (line.length() > 0 && stringWidth(line + " " + word) > maxWidth)
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            // Empty text gives one empty line, and text ending in '\n' gets an empty last line.
            if (i == text.length || text[i] == '\n')
            {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            start = i + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }
}
