/*
 * Draws text in a system font with an optional one-pixel outline and reports the text's
 * measurements.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFont {
    final Font font;
    private int colour;
    private int outline;

    public TextFont(Image image, String chars, Font font, int colour, int outline) throws IOException {
        this.font = font;
        this.colour = colour;
        this.outline = outline;
    }

    public final void draw(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        // An outline of -1 turns the outline off; otherwise the text is stamped one pixel off in
        // four directions before the main colour is drawn on top.
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    public final int width(String text) {
        return font.stringWidth(text);
    }

    public final int height() {
        return font.getHeight();
    }
}
