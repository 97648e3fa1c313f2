/*
 * Drives the game's screen flow from two tables: menu and special-screen rows in nodes, and yes/no
 * branch points in conditions. Each frame, step resolves a pending target through any condition
 * ids, waits until the screen has loaded it, builds or reuses a Menu for ids below 128, and then
 * turns the screen's update answer into the next target. keyEvent passes keys to the current Menu,
 * if any, and to the screen, and maps a fired command to the chosen element's target. paint draws
 * the menu and screen plus a soft-key bar. Ids below 128 are menus, 128 to 191 are screens without
 * a Menu, and 192 and up are conditions.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DCJack extends GameApp {
    /**
     * Element kinds in nodes rows: B becomes a button, C a choice between two texts, and any other
     * value (T) plain text.
     */
    private static final int B = 0;
    private static final int C = 1;
    private static final int T = 2;
    // Menus and special screens: node, title, next, back, then per element index, kind, text, command, target.
    private static final int[][] nodes = {
        {128, -1, 130, -1},
        {130, -1, 203, -1},
        {26, -1, 15, -1},
        {15, 5, -1, -1, 0, B, 3, 42, 30, 1, B, 4, 43, 30},
        {30, 6, -1, -1, 0, B, 7, 117, 204},
        {135, -1, 0, -1},
        {0, 8, -1, -1, 0, B, 161, 0, 137, 1, B, 9, 0, 3, 2, B, 10, 0, 12, 3, B, 11, 0, 131, 4, B, 12, 0, 8,
            5, B, 13, 0, 133, 6, B, 14, 0, 132, 7, B, 15, 0, 9, 8, B, 16, 0, 19, 9, B, 17, 44, -1},
        {137, -1, 0, 0},
        {131, -1, 0, 0},
        {132, -1, 0, 0},
        {133, -1, 0, 0},
        {3, 9, -1, 0, 0, B, 100, 75, 193, 1, B, 18, 76, 6, 2, B, 19, 101, 5, 3, B, 20, 115, 129},
        {5, 21, -1, 3, 0, B, 102, 73, 4, 1, B, 103, 74, 4},
        {4, 22, -1, 3, 0, B, 104, 81, 134, 1, B, 105, 85, 134, 2, B, 106, 86, 134, 3, B, 107, 87, 134},
        {134, -1, 6, -1},
        {6, 23, -1, 4, 0, T, 118, 0, -1, 1, T, 141, 0, -1, 2, T, 142, 0, -1, 3, B, 24, 77, 129},
        {129, -1, 195, -1},
        {68, 25, -1, -1, 0, B, 26, 78, 129, 1, B, 12, 0, 16, 2, B, 27, 0, 0},
        {16, 12, -1, 68, 2, C, 28, 89, -1},
        {25, 31, -1, -1, 0, B, 32, 77, 129, 1, B, 8, 0, 0},
        {17, 33, -1, -1, 0, T, 119, 0, -1, 1, T, 124, 0, -1, 2, T, 129, 0, -1, 3, T, 134, 0, -1,
            4, B, 32, 77, 129, 5, B, 34, 0, 4},
        {18, 35, -1, -1, 0, T, 120, 0, -1, 1, T, 121, 0, -1, 2, T, 122, 0, -1, 3, T, 125, 0, -1,
            4, T, 126, 0, -1, 5, T, 127, 0, -1, 6, T, 130, 0, -1, 7, T, 131, 0, -1, 8, T, 132, 0, -1,
            9, T, 135, 0, -1, 10, T, 136, 0, -1, 11, T, 137, 0, -1, 12, B, 36, 0, 201},
        {22, 37, -1, -1, 0, T, 123, 0, -1, 1, T, 128, 0, -1, 2, T, 133, 0, -1, 3, B, 36, 0, 192},
        {31, 6, -1, 0, 0, T, 38, 0, -1, 1, B, 39, 20, 0},
        {12, 10, -1, 0, 0, T, 205, 0, -1},
        {8, 12, -1, 0, 0, C, 28, 69, -1, 3, B, 40, 0, 14, 4, B, 81, 0, 34},
        {14, 41, -1, -1, 0, B, 3, 21, 8, 1, B, 4, 0, 8},
        {34, -1, 8, 8},
        {9, 15, -1, 0, 0, B, 169, 81, 20, 1, B, 170, 85, 21, 2, B, 171, 86, 23, 3, B, 172, 87, 24},
        {20, 169, -1, 9, 0, T, 117, 0, -1, 1, T, 175, 0, -1},
        {21, 170, -1, 9, 0, T, 117, 0, -1, 1, T, 175, 0, -1},
        {23, 171, -1, 9, 0, T, 117, 0, -1, 1, T, 175, 0, -1},
        {24, 172, -1, 9, 0, T, 117, 0, -1, 1, T, 175, 0, -1},
        {19, 16, -1, 0, 0, T, 42, 0, -1}
    };
    // Conditions: node, yes, no.
    private static final int[][] conditions = {
        {192, 31, 4}, {193, 5, 4}, {194, 18, 17}, {195, 25, 197}, {197, 4, 202}, {201, 22, 192},
        {202, 0, 194}, {203, 26, 15}, {204, 135, 0}
    };
    private JackScreen screen;
    private TextFont titleFont;
    private TextFont bodyFont;
    /**
     * Cache of built menus indexed by node id; only ids below 128 are stored, and setLanguage
     * replaces the array so every menu is rebuilt with the new texts.
     */
    private Menu[] menus = new Menu[128];
    /**
     * Menu of the node on show, or null while a screen without a Menu (ids 128 to 191) is current.
     */
    Menu menu;
    /**
     * Id of the node on show; -1 until the first transition completes, and keyEvent ignores keys
     * while it is -1.
     */
    int node = -1;
    /**
     * Id waiting to be shown, or -1 when none; set by go and consumed by step on a later frame.
     */
    private int target = -1;

    protected void startApp() {
        // Fonts, language and screen are built only on the first start; a later call, such as a
        // resume, keeps the current node.
        if (screen == null) {
            try {
                titleFont = new TextFont(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), 0x203080, -1);
                bodyFont = new TextFont(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, -1);
                TextFont labelFont = new TextFont(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, 0);
                // Loads text pack 0 for the language whose code matches the device locale, or the
                // first language when none matches.
                Platform.loadLanguage(0, Platform.getLanguages()[Platform.getDefaultLanguage()][1]);
                screen = new JackScreen(this, titleFont, bodyFont, labelFont);
            } catch (IOException e) {
            }
            // Queues node 128 first; its row leads next to 130, then to condition 203, which picks
            // 26 or 15.
            target = 128;
        }
        super.startApp();
    }

    /**
     * Linear search of nodes by id; returns null for ids with no row, such as condition ids.
     */
    private static int[] find(int id) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i][0] == id) {
                return nodes[i];
            }
        }
        return null;
    }

    /**
     * Built menus hold their texts already resolved, so the cache is dropped and each menu is
     * rebuilt in the new language on its next visit.
     */
    public final void setLanguage(int index) {
        Platform.loadLanguage(0, Platform.getLanguages()[index][1]);
        menus = new Menu[128];
    }

    /**
     * Builds and caches the Menu of a node below 128 from its row; ids of 128 or more, or ids with
     * no row, are left alone.
     */
    public final void load(int id) {
        int[] row = find(id);
        if (id >= 128 || row == null) {
            return;
        }
        Menu m = new Menu();
        // Slots run up to the highest element index, so gaps stay empty: row 8 uses indexes 0, 3
        // and 4, giving five slots with 1 and 2 empty.
        int slots = 0;
        for (int e = 4; e < row.length; e += 5) {
            slots = Math.max(slots, row[e] + 1);
        }
        screen.setGrid(m, 0, slots, Graphics.HCENTER);
        // A title text id of -1 means no title.
        screen.setLabel(id, m, (row[1] == -1) ? null : Platform.getText(row[1]), null, Graphics.HCENTER);
        for (int e = 4; e < row.length; e += 5) {
            // The screen may rewrite an element's text, or return null to leave that element out.
            String s = screen.filterText(id, row[e + 2], Platform.getText(row[e + 2]));
            if (s == null) {
                continue;
            }
            if (row[e + 1] == B) {
                // The element's target (row[e + 4]) is not handed to the menu; keyEvent looks it
                // up when a command fires.
                screen.addButton(id, m, row[e], 0, s, null, row[e + 3]);
            } else if (row[e + 1] == C) {
                // Choices always offer texts 29 and 30.
                screen.addChoice(id, m, row[e], s, null, new String[]{Platform.getText(29), Platform.getText(30)}, null, row[e + 3]);
            } else {
                screen.addText(m, row[e], 0, null, s, null, 0, row[e + 3]);
            }
        }
        screen.configure(m, 5, 1);
        m.setFonts(titleFont, bodyFont, bodyFont);
        int[] size = screen.getPosition(id);
        // Without a screen-supplied size, the menu fills the display above the soft-key bar.
        if (size == null) {
            size = new int[]{Platform.getWidth(), Platform.getHeight() - Platform.getBarHeight()};
        }
        m.setSize(size[0], size[1]);
        // Stage 1 of setupItem runs once per build; stages 2 and 3 run on every show, in step.
        screen.setupItem(id, m, 1);
        // refresh lays rows out against the size just set, so it has to follow setSize.
        m.refresh();
        menus[id] = m;
    }

    /**
     * Drops a cached menu so the next visit rebuilds it; ids of 128 or more have no cache slot.
     */
    public final void unload(int id) {
        if (id < 128) {
            menus[id] = null;
        }
    }

    /**
     * Draws the loading view: background, logo at a third of the height, text 6 on the first load
     * or 46 later, and a progress bar.
     */
    public final void drawLoading(Graphics g, Image logo, int percent, boolean first) {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        g.setColor(0x203080);
        g.fillRect(0, 0, w, h);
        if (logo != null) {
            g.drawImage(logo, w / 2, h / 3, Graphics.HCENTER | Graphics.VCENTER);
        }
        titleFont.draw(g, Platform.getText(first ? 6 : 46), w / 2, h / 2 - titleFont.height() - 4, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.drawRect(w / 8, h / 2, w * 3 / 4, 8);
        // The fill is percent of three quarters of the width: at width 240 and 50 percent it is
        // 180 * 50 / 100 = 90 pixels.
        g.fillRect(w / 8, h / 2, w * 3 / 4 * percent / 100, 8);
    }

    public final void prepareLoading() {
        System.gc();
    }

    /**
     * Only records the target; the switch happens in the next step, so handlers never change node
     * in the middle of a frame.
     */
    private void go(int id) {
        target = id;
    }

    /**
     * Synchronized with keyEvent so a key never sees node, menu and target half updated.
     */
    final synchronized void step(int delta) {
        // Condition ids are resolved in a loop, so one frame can pass several: reaching 17 from
        // node 129 means answers no at 195, 197 and 202, then no at 194. Every id of 192 or more
        // needs a row in conditions, since one without a row never leaves this loop.
        while (target >= 192) {
            // The screen is told of each condition passed, with the previous node as origin.
            screen.onShow(node, target, null);
            node = target;
            for (int i = 0; i < conditions.length; i++) {
                if (conditions[i][0] == target) {
                    target = screen.checkCondition(target) ? conditions[i][1] : conditions[i][2];
                    break;
                }
            }
        }
        if (target != -1) {
            // While the screen is still loading the target, the frame ends here with target kept,
            // so the same id is retried next frame and paint keeps showing the loading view.
            if (!screen.loadStep(target)) {
                return;
            }
            Menu m = null;
            if (target < 128) {
                if (menus[target] == null) {
                    load(target);
                }
                m = menus[target];
            }
            int id = target;
            // Cleared here so paint and keyEvent treat the transition as finished from now on.
            target = -1;
            screen.setupItem(id, m, 2);
            // onShow receives the node being left, since node is updated only afterwards.
            screen.onShow(node, id, m);
            screen.setupItem(id, m, 3);
            node = id;
            menu = m;
        }
        // The screen's answer: -1 stays, -2 follows the row's next, -3 its back, and any other
        // value is a node id to go to.
        int answer = screen.update(node, delta);
        int[] row = find(node);
        if (answer == -2) {
            go(row[2]);
        } else if (answer == -3) {
            go(row[3]);
        } else if (answer != -1) {
            go(answer);
        }
    }

    final void paint(Graphics g) {
        // While a target below 192 is pending, only the screen's loading view (node -1) is drawn.
        if (target != -1 && target < 192) {
            screen.paint(-1, g);
            return;
        }
        if (menu != null) {
            screen.paintItem(node, g, menu);
        }
        screen.paint(node, g);
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        int bar = Platform.getBarHeight();
        int[] row = find(node);
        // Clip reset to the whole display so the bar at the bottom is drawn in full.
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, h - bar, w, bar);
        g.setFont(Font.getDefaultFont());
        g.setColor(0xFFFFFF);
        // Left label text 43 appears only when the selected slot can be activated.
        if (menu != null && menu.isSelectable(menu.selected)) {
            g.drawString(Platform.getText(43), 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        // Right label is text 44 when the row has a back target, or 45 on node 129, whose row has
        // none.
        if (row != null && (row[3] != -1 || node == 129)) {
            g.drawString(Platform.getText(node == 129 ? 45 : 44), w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    final synchronized void keyEvent(int key, int action) {
        // Keys are dropped during a transition or before the first node, so they always apply to a
        // fully shown node.
        if (target != -1 || node == -1) {
            return;
        }
        int[] row = find(node);
        // Screens without a Menu receive every key directly.
        if (menu == null) {
            screen.keyEvent(node, key, action);
            return;
        }
        // Key -7 pressed on a menu with a back target goes back without reaching the menu or the
        // screen.
        if (key == -7 && action == 0 && row[3] != -1) {
            go(row[3]);
            return;
        }
        // Both the menu and the screen see each key; only the menu's command decides the move.
        int command = menu.keyEvent(key, action);
        screen.keyEvent(node, key, action);
        if (command != -1) {
            int chosen = menu.selected;
            screen.onCommand(node, command);
            // The destination defaults to the row's next and is overridden by the element at the
            // selected index; a target of -1 keeps the node, as with the choice on row 8, which
            // returns command 69 but stays on 8.
            int next = row[2];
            for (int e = 4; e < row.length; e += 5) {
                if (row[e] == chosen) {
                    next = row[e + 4];
                }
            }
            if (next != -1) {
                go(next);
            }
        }
    }

    final void showNotify() {
        // On return to node 129 the screen is asked to redraw.
        if (node == 129 && screen != null) {
            screen.requestRedraw();
        }
    }

    final void hideNotify() {
        // When hidden, music stops and the screen's input state is reset; the null check covers a
        // hide before startApp built the screen.
        if (screen != null) {
            Platform.stopMusic();
            screen.resetInput();
        }
    }
}
