/*
 * Holds one scrolling list of slots, each a button, a choice with cycling options, a text block or
 * empty, and turns key events into command numbers. Callers fill it with setGrid followed by the
 * set methods, then setSize and refresh. layoutRows wraps every slot's text to the width and
 * records the row tops and heights that showSelected, step, keyEvent and paint all read. The
 * selected index, the scroll offset and the static pressedKey carry state between key events, and
 * activation is reported only on release of the key that was pressed.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
    private static final int BUTTON = 1;
    private static final int CHOICE = 2;
    private static final int TEXT = 3;
    /**
     * Shared by every Menu: the last key pressed, so a release counts only when it matches;
     * clearKeys resets it.
     */
    private static int pressedKey;
    public int width;
    public int height;
    /**
     * Slot index of the selection; it can rest on an unselectable slot when none is selectable.
     */
    public int selected = -1;
    public int margin = 4;
    /**
     * Height given by setSize; style 2 shrinks height to its content but never beyond this.
     */
    private int maxHeight;
    private int layout;
    private int align;
    private int style;
    /**
     * Pixels of content scrolled above the visible area.
     */
    private int scroll;
    /**
     * Defaults: selection starts at slot 0, highlight on, no wrapping.
     */
    private int[] options = {0, 1, 0, 0, 0, 0};
    private int fg = 0x203080;
    private int bg = 0xFFFFFF;
    String title;
    private Image titleImage;
    private TextFont titleFont;
    private TextFont itemFont;
    private TextFont textFont;
    /**
     * Per-slot arrays, all sized by setGrid; kind 0 marks an empty slot.
     */
    private int[] kinds;
    private int[] styles;
    String[] labels;
    String[] texts;
    private String[][] choices;
    private int[] values;
    private int[] commands;
    /**
     * Nonzero makes a slot unselectable and draws it gray.
     */
    private int[] disabled;
    private int[] itemFg;
    /**
     * -1 means no box is drawn behind the row.
     */
    private int[] itemBg;
    /**
     * Filled by layoutRows: each row's top relative to the content start, its height and its
     * wrapped lines.
     */
    private int[] rowTop;
    private int[] rowHeight;
    private String[][] rowLines;

    public Menu() {
        try {
            // All three fonts start as the default font; an IOException from TextFont leaves them
            // null.
            titleFont = itemFont = textFont = new TextFont(null, null, Font.getDefaultFont(), 0, -1);
        } catch (IOException e) {
        }
    }

    public static void clearKeys() {
        pressedKey = 0;
    }

    /**
     * Greedy wrapping: each line takes characters while the substring still fits, stops at a
     * newline, and backs up to the last space after the line start rather than split a word. With
     * a width that fits four characters, "ab cd" stops at index 4, backs up to the space at 2 and
     * gives "ab" and "cd". Empty text gives an empty array, and a newline at a line start gives an
     * empty line.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastBreak = -1;
            while (end < text.length() && text.charAt(end) != '\n' && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastBreak = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && lastBreak > start) {
                end = lastBreak;
            } else if (end == start && text.charAt(end) != '\n') {
                end++;
            }
            lines.addElement(text.substring(start, end));
            // The space or newline that ended the line is dropped.
            start = (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n')) ? end + 1 : end;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Fills h pixel rows in steps bands, interpolating each channel from the first band's color to
     * the last's; steps must be at least 2, since it divides by steps - 1. From 0x000000 to
     * 0xFF0000 in 3 steps gives red 0, 127 and 255. Band i spans h * i / steps to h * (i + 1) /
     * steps, so bands tile h without gaps even when h is not a multiple of steps.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int steps) {
        for (int i = 0; i < steps; i++) {
            int r = (from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * i / (steps - 1);
            int gr = (from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * i / (steps - 1);
            int b = (from & 255) + ((to & 255) - (from & 255)) * i / (steps - 1);
            g.setColor(r << 16 | gr << 8 | b);
            g.fillRect(x, y + h * i / steps, w, h * (i + 1) / steps - h * i / steps);
        }
    }

    /**
     * Discards every slot and allocates slots empty ones, so the set methods must come after it,
     * and an index of slots or more throws.
     */
    public final void setGrid(int layout, int slots, int align) {
        this.layout = layout;
        this.align = align;
        kinds = new int[slots];
        styles = new int[slots];
        labels = new String[slots];
        texts = new String[slots];
        choices = new String[slots][];
        values = new int[slots];
        commands = new int[slots];
        disabled = new int[slots];
        itemFg = new int[slots];
        itemBg = new int[slots];
        rowTop = new int[slots];
        rowHeight = new int[slots];
        rowLines = new String[slots][];
        for (int i = 0; i < slots; i++) {
            itemBg[i] = -1;
        }
    }

    public final void setTitle(String label, Image image, int align) {
        title = label;
        titleImage = image;
    }

    public final void setItem(int index, int style, String label, Image[] images, int command) {
        kinds[index] = BUTTON;
        styles[index] = style;
        labels[index] = label;
        commands[index] = command;
    }

    public final void setChoice(int index, String label, Image[] images, String[] options, Image[] icons, int command) {
        kinds[index] = CHOICE;
        labels[index] = label;
        choices[index] = options;
        commands[index] = command;
    }

    public final void setText(int index, int style, String label, String text, Image[] images, int value, int command) {
        kinds[index] = TEXT;
        styles[index] = style;
        labels[index] = label;
        texts[index] = text;
        values[index] = value;
        commands[index] = command;
    }

    // 0: first selected slot, 1: highlight the selection, 5: moving wraps around.
    public final void configure(int key, int value) {
        options[key] = value;
        // Option 0 also moves the selection at once.
        if (key == 0) {
            setSelected(value);
        }
    }

    public final void setStyle(int style) {
        this.style = style;
    }

    public final void setFonts(TextFont title, TextFont item, TextFont text) {
        if (title != null) {
            titleFont = title;
        }
        itemFont = item;
        textFont = text;
    }

    public final void setColors(int fg, int bg) {
        this.fg = fg;
        this.bg = bg;
    }

    public final void setItemColors(int index, int fg, int bg) {
        itemFg[index] = fg;
        itemBg[index] = bg;
    }

    public final void setDisabled(int index, int value) {
        disabled[index] = value;
    }

    public final void setState(int index, int value) {
        values[index] = value;
    }

    public final int getValue(int index) {
        return values[index];
    }

    /**
     * Searches forward from index for a selectable slot, then backward: with slots text, text,
     * button, index 0 selects 2. When none is selectable, the index is kept as given.
     */
    public final void setSelected(int index) {
        selected = -1;
        for (int i = index; i < kinds.length && selected == -1; i++) {
            if (isSelectable(i)) {
                selected = i;
            }
        }
        for (int i = index - 1; i >= 0 && selected == -1; i--) {
            if (isSelectable(i)) {
                selected = i;
            }
        }
        if (selected == -1) {
            selected = index;
        }
    }

    /**
     * Also resets maxHeight, so a later refresh in style 2 shrinks from this height.
     */
    public final void setSize(int w, int h) {
        width = w;
        height = h;
        maxHeight = h;
    }

    /**
     * Moves the selection to a selectable slot (a -1 selection searches from 0), lays out rows,
     * sizes style 2 to its content plus margins, then scrolls the selection into view.
     */
    public final void refresh() {
        if (!isSelectable(selected)) {
            setSelected(Math.max(0, selected));
        }
        int content = layoutRows();
        if (style == 2) {
            height = Math.min(content + 2 * margin, maxHeight);
        }
        showSelected();
    }

    /**
     * Only enabled choices and buttons of style 0 can be selected; text rows and styled buttons
     * never can, and out-of-range indexes give false.
     */
    final boolean isSelectable(int i) {
        return i >= 0 && i < kinds.length && (kinds[i] == BUTTON && styles[i] == 0 || kinds[i] == CHOICE) && disabled[i] == 0;
    }

    /**
     * A choice shows its current option: label Sound with options Off and On at value 1 gives
     * "Sound: < On >". A text row puts its label on a line above the text.
     */
    private String rowText(int i) {
        if (kinds[i] == CHOICE) {
            return labels[i] + ": < " + choices[i][values[i]] + " >";
        }
        if (kinds[i] == TEXT) {
            return (labels[i] == null) ? texts[i] : labels[i] + "\n" + texts[i];
        }
        return labels[i];
    }

    /**
     * Text rows and style-1 buttons use the text font; other rows use the item font.
     */
    private TextFont rowFont(int i) {
        return (kinds[i] == TEXT || styles[i] == 1) ? textFont : itemFont;
    }

    /**
     * Title space is the image height or the title font height plus 4, or 0 with neither.
     */
    private int titleHeight() {
        if (titleImage != null) {
            return titleImage.getHeight() + 4;
        }
        return (title == null) ? 0 : titleFont.height() + 4;
    }

    /**
     * Recomputes wrapped lines and row positions from the current width and texts, returning the
     * content height including the title. Empty slots take no space; other rows get lines times
     * font height plus 4, with 2 pixels between rows. With a 20-pixel title font and a two-line
     * row in a 16-pixel font, the row starts at 24, is 36 high, and the next starts at 62.
     */
    private int layoutRows() {
        int y = titleHeight();
        for (int i = 0; i < kinds.length; i++) {
            rowTop[i] = y;
            rowHeight[i] = 0;
            if (kinds[i] != 0) {
                TextFont font = rowFont(i);
                // The 8 pixels leave 4 on each side inside the margins, matching the x + margin +
                // 4 text start in paint.
                rowLines[i] = wrapText(rowText(i), font.font, width - 2 * margin - 8);
                rowHeight[i] = rowLines[i].length * font.height() + 4;
                y += rowHeight[i] + 2;
            }
        }
        return y;
    }

    /**
     * Scrolls the least needed to show the selected row; the top check comes second, so a row
     * taller than the view shows its top.
     */
    private void showSelected() {
        int view = height - 2 * margin;
        if (isSelectable(selected)) {
            if (rowTop[selected] + rowHeight[selected] > scroll + view) {
                scroll = rowTop[selected] + rowHeight[selected] - view;
            }
            if (rowTop[selected] < scroll) {
                scroll = rowTop[selected];
            }
        }
    }

    /**
     * Finds the next selectable slot in direction, at most n - 1 slots away, wrapping past the
     * ends only when option 5 is set. Without wrapping, a candidate more than one item-font line
     * outside the view is refused, so keyEvent scrolls by a line instead and long text between
     * buttons can be read.
     */
    private int step(int direction) {
        int n = kinds.length;
        for (int i = 1; i < n; i++) {
            int next = selected + direction * i;
            boolean wrapped = options[5] != 0 && (next < 0 || next >= n);
            if (wrapped) {
                // Adding n keeps the modulo non-negative when next is below 0.
                next = (next + n) % n;
            }
            if (next < 0 || next >= n) {
                return -1;
            }
            if (isSelectable(next)) {
                int view = height - 2 * margin;
                if (!wrapped && (direction < 0 ? rowTop[next] < scroll - itemFont.height() : rowTop[next] + rowHeight[next] > scroll + view + itemFont.height())) {
                    return -1;
                }
                return next;
            }
        }
        return -1;
    }

    /**
     * Cycles the selected choice; adding count keeps the sum non-negative, so with 2 options value
     * 0 and by -1 give (0 + 2 - 1) % 2 = 1. Returns the slot's command so a change is reported
     * like a press.
     */
    private int change(int by) {
        int count = choices[selected].length;
        values[selected] = (values[selected] + count + by) % count;
        return commands[selected];
    }

    /**
     * Returns the command of a slot activated by this key event, or -1. Directional keys are
     * mapped to keypad codes first, and rows are laid out again so scroll limits use the current
     * content.
     */
    public final int keyEvent(int key, int action) {
        int code = Platform.mapKey(key);
        int content = layoutRows();
        if (action == 0) {
            // Up and down act on press, and left or right change a selected choice at once;
            // activation waits for the release.
            pressedKey = key;
            if (code == Canvas.KEY_NUM2 || code == Canvas.KEY_NUM8) {
                int next = step(code == Canvas.KEY_NUM2 ? -1 : 1);
                if (next >= 0) {
                    selected = next;
                    showSelected();
                } else {
                    int view = height - 2 * margin;
                    // With no slot to move to, scrolls one text line, clamped to content minus
                    // view and then to 0, so content shorter than the view stays at 0.
                    scroll = Math.max(0, Math.min(content - view, scroll + (code == Canvas.KEY_NUM2 ? -1 : 1) * textFont.height()));
                }
            }
            if (isSelectable(selected) && kinds[selected] == CHOICE && (code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6)) {
                return change(code == Canvas.KEY_NUM4 ? -1 : 1);
            }
        } else if (action == 1 && key == pressedKey) {
            pressedKey = 0;
            // Fire, keypad 5 or key -6 activates: a choice advances one option, a button returns
            // its command.
            if (isSelectable(selected) && (code == Canvas.KEY_NUM5 || key == -6)) {
                return (kinds[selected] == CHOICE) ? change(1) : commands[selected];
            }
        }
        return -1;
    }

    /**
     * Lays rows out again, then picks the content top: centered for style 0 or layout 1,
     * bottom-aligned for style 3, otherwise at the margin.
     */
    public final void paint(Graphics g, int x, int y) {
        int content = layoutRows();
        int top = y + margin;
        if (style == 0 || layout == 1) {
            top = y + Math.max(margin, (height - content) / 2);
        } else if (style == 3) {
            top = y + Math.max(margin, height - margin - content);
        }
        // Styles 0 and 2 draw a box behind the content, no taller than the menu.
        if (style == 0 || style == 2) {
            g.setColor(bg);
            g.fillRect(x, top - margin, width, Math.min(height, content + 2 * margin));
            g.setColor(fg);
            g.drawRect(x, top - margin, width - 1, Math.min(height, content + 2 * margin) - 1);
        }
        // Drawing is clipped to the menu and shifted up by scroll; the clip is restored to the
        // full display at the end.
        g.setClip(x, y, width, height);
        int center = x + width / 2;
        if (titleImage != null) {
            g.drawImage(titleImage, center, top - scroll, Graphics.HCENTER | Graphics.TOP);
        } else if (title != null) {
            titleFont.draw(g, title, center, top - scroll, Graphics.HCENTER | Graphics.TOP);
        }
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == 0) {
                continue;
            }
            int rowY = top + rowTop[i] - scroll;
            if (itemBg[i] != -1) {
                g.setColor(itemBg[i]);
                g.fillRect(x + margin, rowY, width - 2 * margin, rowHeight[i]);
                g.setColor(itemFg[i]);
                g.drawRect(x + margin, rowY, width - 2 * margin - 1, rowHeight[i] - 1);
            }
            // The highlight is drawn only when option 1 is on and the selected slot is selectable.
            if (i == selected && options[1] != 0 && isSelectable(i)) {
                g.setColor(0xFFCC00);
                g.fillRect(x + margin + 2, rowY + 1, width - 2 * margin - 4, rowHeight[i] - 2);
            }
            TextFont font = rowFont(i);
            String[] lines = rowLines[i];
            for (int line = 0; line < lines.length; line++) {
                int lineY = rowY + 2 + line * font.height();
                // Text rows always align left; other rows center when align includes HCENTER.
                boolean centered = kinds[i] != TEXT && (align & Graphics.HCENTER) != 0;
                int lineX = centered ? center : x + margin + 4;
                int anchor = (centered ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP;
                // Disabled rows are drawn gray with the plain font instead of through the
                // TextFont.
                if (disabled[i] != 0) {
                    g.setFont(font.font);
                    g.setColor(0x808080);
                    g.drawString(lines[line], lineX, lineY, anchor);
                } else {
                    font.draw(g, lines[line], lineX, lineY, anchor);
                }
            }
        }
        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
    }
}
