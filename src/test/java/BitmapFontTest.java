/*
 * Checks BitmapFont's measuring, wrapping and drawing against the small font of a real start of
 * the program in the headless host. Widths are compared with sums of single characters. Wrapping
 * is checked by joining the returned lines with '|' after asserting that each line fits. Drawing
 * is checked by painting into a black image and counting the font-height cells that hold any
 * non-black pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fonts as the program loads them from its resources.
 */
public class BitmapFontTest {
    private static BitmapFont font;

    /**
     * Runs once for the class. The font is read from GameCanvas after Host.start has returned on
     * the main menu.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        Host.start(Host.MANIFEST);
        font = GameCanvas.fontSmall;
    }

    @Test
    public void widthIsTheSumOfGlyphsAndUnknownCharsMeasureAsQuestionMark() {
        assertTrue(font.stringWidth("H") > 0);
        assertEquals(font.stringWidth("H") + font.stringWidth("i") + font.stringWidth("1"), font.stringWidth("Hi1"));
        // The euro sign is used as a character that has no glyph of its own, so it must measure
        // the same as '?'.
        assertEquals(font.stringWidth("?"), font.stringWidth("\u20ac"));
    }

    @Test
    public void wrappedLinesFitAndBreakAtSpacesSoftHyphensAndNewlines() {
        // One pixel too narrow for "alpha beta", so "alpha" cannot share a line with the next
        // word. The expected result puts each word on its own line.
        int width = font.stringWidth("alpha beta") - 1;
        String[] lines = font.wrapText("alpha beta gamma delta", width);
        assertEquals("alpha|beta|gamma|delta", join(lines, width));
        width = font.stringWidth("ordinary");
        // The break falls at the soft hyphen, and the first line ends with that character followed
        // by a visible '-'. The width is exactly that of "ordinary", so the second line just fits.
        assertEquals("extra\u00ad-|ordinary", join(font.wrapText("extra\u00adordinary", width), width));
        // The text holds a backslash and an 'n', not a newline character, and the font breaks the
        // line at that pair.
        assertEquals("one|two", join(font.wrapText("one\\ntwo", 100), 100));
        String word = "averyveryverylongword";
        // A word wider than 30 pixels is split over several lines. Removing the '|' separators
        // gives the word back, so no character is lost or added.
        assertEquals(word, join(font.wrapText(word, 30), 30).replace("|", ""));
    }

    /**
     * Joins the lines with '|', checking that each fits the width.
     */
    private static String join(String[] lines, int width) {
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // The line itself is the assertion message, so a failure names the line that
            // overflowed.
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
            joined.append(i > 0 ? "|" : "").append(lines[i]);
        }
        return joined.toString();
    }

    @Test
    public void wrappedDrawingCutsAWordWiderThanItsLine() {
        // One pixel wider than "ordinar", so "ordinary" does not fit on one line and is cut over
        // two.
        int width = font.stringWidth("ordinar") + 1;
        assertEquals(2, linesDrawn("ordinary", width));
        // "a b" fits on one line, the escaped newline starts another, and the doubled word is cut
        // over the rest, which makes four painted rows.
        assertEquals(4, linesDrawn("a b\\nordinaryordinary", width));
    }

    /**
     * Draws the text wrapped to the width, checking that the whole text was laid out, and counts
     * the lines of glyphs painted.
     */
    private static int linesDrawn(String text, int width) {
        int height = 10 * font.getFontHeight();
        Image image = blankImage(width, height);
        // A return of 0 is read as no text left over, meaning the whole text was laid out within
        // the given height.
        assertEquals(0, font.drawStringWrapped(image.getGraphics(), text, 0, 0, 0, width, height, 0, false));
        int lines = 0;
        // Rows are sampled at multiples of the font height from y 0, so this assumes lines are
        // drawn one font height apart.
        for (int y = 0; y < height; y += font.getFontHeight()) {
            lines += painted(image, 0, y, width) ? 1 : 0;
        }
        return lines;
    }

    @Test
    public void drawStringStopsAtTheClipsRightEdge() {
        // At x = 40 - width, both glyphs end exactly at the clip edge and are drawn. One pixel
        // further right, the second glyph would cross the edge and is not drawn at all, not even
        // in part.
        int width = font.stringWidth("11");
        assertEquals(2, glyphsDrawn(40 - width, 40));
        assertEquals(1, glyphsDrawn(41 - width, 40));
    }

    /**
     * Draws "11" at x in an image clipped to the given width, and counts the glyph cells painted.
     */
    private static int glyphsDrawn(int x, int clipWidth) {
        Image image = blankImage(60, font.getFontHeight());
        Graphics g = image.getGraphics();
        g.setClip(0, 0, clipWidth, font.getFontHeight());
        font.drawString(g, "11", x, 0, false);
        int glyph = font.stringWidth("1");
        int drawn = 0;
        for (int i = 0; i < 2; i++) {
            // Each "1" is stringWidth("1") wide, so glyph i starts at x + i * glyph.
            drawn += painted(image, x + i * glyph, 0, glyph) ? 1 : 0;
        }
        return drawn;
    }

    private static Image blankImage(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        return image;
    }

    /**
     * Whether any pixel of the cell, one font height tall, is not black.
     */
    private static boolean painted(Image image, int x, int y, int width) {
        // getRGB yields ARGB values, and the mask below drops alpha so only colour counts.
        int[] rgb = new int[width * font.getFontHeight()];
        image.getRGB(rgb, 0, width, x, y, width, font.getFontHeight());
        for (int p = 0; p < rgb.length; p++) {
            if ((rgb[p] & 0xFFFFFF) != 0) {
                return true;
            }
        }
        return false;
    }
}
