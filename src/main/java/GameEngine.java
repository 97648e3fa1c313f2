/*
 * Runs a nine-cell reaction game: targets appear in random free cells of a 3×3 grid and stay up
 * for a level-dependent time, and pressing the matching digit key before they expire scores a
 * catch. start configures a round, and update advances all timers once per frame and reports state
 * changes through its return code. keyEvent records presses that update or hit then act on, and
 * paint draws the board plus tutorial or results panels from the same fields. A demo mode hits
 * targets by itself, and an endless mode raises the goal each time it is passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class GameEngine {
    /**
     * Indexed by level, which start expects in 0..3; goals gives the starting goal and durations
     * the stage time, which resetStage turns into milliseconds, so 60 becomes 30000 ms.
     */
    public int[] goals = {8, 12, 16, 20};
    public int[] durations = {60, 60, 70, 80};
    /**
     * Base target up time and spawn gap in ms for each level; start lowers both per tier and
     * floors them at 400.
     */
    private static final int[] upTimes = {1500, 1250, 1000, 800};
    private static final int[] gaps = {1200, 1000, 850, 700};
    /**
     * Colour tables indexed by variant, so variant must be 0 or 1.
     */
    private static final int[] backColours = {8965375, 1052736};
    private static final int[] boxColours = {16777215, 8421568};
    private static final int[] jackColours = {16744448, 16763904};
    public boolean playing;
    public boolean soundEnabled;
    /**
     * Remaining ms that each target stays up, indexed 0..8 left to right and top to bottom; 0
     * means the cell is empty.
     */
    int[] cells = new int[9];
    private TextFont titleFont;
    private TextFont bodyFont;
    private TextFont labelFont;
    private long seed;
    private int level;
    private int variant;
    private boolean endless;
    private boolean demo;
    private boolean tutorial;
    private boolean dismissed;
    private boolean pauseKey;
    private boolean paused;
    private boolean over;
    private boolean cleared;
    private boolean cheat;
    private String title;
    private String subtitle;
    private int goal;
    private int timeLeft;
    private int upTime;
    private int gap;
    private int spawnTimer;
    private int messageTimer;
    private int caught;
    private int points;
    private int streak;
    private int best;
    /**
     * Cell that was last hit, and how many ms it stays highlighted.
     */
    private int flashCell = -1;
    private int flashTimer;

    public GameEngine(TextFont title, TextFont body, TextFont label) {
        titleFont = title;
        bodyFont = body;
        labelFont = label;
        seed = System.currentTimeMillis();
    }

    public final int random(int n) {
        // Linear congruential step masked to the low 48 bits, which keeps seed non-negative, so
        // the result lies in 0..n-1; n must be positive.
        seed = (seed * 25214903917L + 11L) & 281474976710655L;
        return (int) ((seed >>> 17) % n);
    }

    public final void start(int level, int variant, int rounds, int tier, String title, String subtitle, boolean demo, boolean tutorial) {
        this.level = level;
        this.variant = variant;
        // A rounds value of 1 selects endless play, where update starts a new stage with a higher
        // goal after the goal is passed.
        this.endless = rounds == 1;
        this.title = title;
        this.subtitle = subtitle;
        this.demo = demo;
        this.tutorial = tutorial;
        // Example: level 1 at tier 2 gives 1250 - 300 = 950 ms up, while level 3 at tier 3 would
        // give 350 and is raised to 400.
        upTime = Math.max(400, upTimes[level] - tier * 150);
        gap = Math.max(400, gaps[level] - tier * 100);
        goal = goals[level];
        caught = 0;
        points = 0;
        streak = 0;
        best = 0;
        dismissed = false;
        pauseKey = false;
        paused = false;
        over = false;
        cleared = false;
        messageTimer = 0;
        resetStage();
        // A tutorial round starts with playing off; update turns it on once a key dismisses the
        // tutorial.
        playing = !tutorial;
    }

    private void resetStage() {
        // Example: a duration of 60 yields 30000 ms, which paint shows as 30 seconds; the first
        // target appears after 500 ms.
        timeLeft = durations[level] * 500;
        spawnTimer = 500;
        flashTimer = 0;
        for (int i = 0; i < 9; i++) {
            cells[i] = 0;
        }
    }

    public final void enableCheat() {
        cheat = true;
    }

    public final int[] getResults() {
        // The last entry is the best streak multiplied by five.
        return new int[]{caught, goal, points, 5 * best};
    }

    public final void finish() {
        playing = false;
        over = true;
        for (int i = 0; i < 9; i++) {
            cells[i] = 0;
        }
    }

    public final void resume() {
        pauseKey = false;
        paused = false;
    }

    /**
     * Returns 2 once the round is over, 1 on the frame a pause is taken, 3 when the tutorial has
     * just been dismissed, 4 when an endless stage is cleared, and 0 otherwise, including while
     * paused or waiting on the tutorial. The checks run in this order, so a pause request is
     * honoured even during the tutorial.
     */
    public final int update(int delta) {
        if (over) {
            return 2;
        }
        if (pauseKey) {
            pauseKey = false;
            paused = true;
            return 1;
        }
        if (paused) {
            return 0;
        }
        if (tutorial) {
            if (!dismissed) {
                return 0;
            }
            tutorial = false;
            playing = true;
            return 3;
        }
        // A stage cleared on the previous frame is reset here, one frame after code 4 was
        // returned, while messageTimer keeps the cleared message on screen.
        if (cleared) {
            cleared = false;
            caught = 0;
            goal += 2;
            resetStage();
        }
        messageTimer -= delta;
        flashTimer -= delta;
        timeLeft -= delta;
        for (int i = 0; i < 9; i++) {
            // A target that runs out is cleared and breaks the streak; in demo mode a target is
            // hit automatically once it has been up 300 ms.
            if (cells[i] > 0) {
                cells[i] -= delta;
                if (cells[i] <= 0) {
                    cells[i] = 0;
                    streak = 0;
                } else if (demo && upTime - cells[i] >= 300) {
                    hit(i);
                }
            }
        }
        spawnTimer -= delta;
        if (spawnTimer <= 0) {
            int cell = random(9);
            // Probes forward from a random cell to the next empty one, wrapping around; if all
            // nine cells are up, the check below skips the spawn.
            for (int i = 0; i < 9 && cells[cell] > 0; i++) {
                cell = (cell + 1) % 9;
            }
            if (cells[cell] == 0) {
                cells[cell] = upTime;
            }
            // Example: a gap of 1000 schedules the next spawn 1000 to 1499 ms later.
            spawnTimer = gap + random(500);
        }
        // A clear needs more catches than the goal, so with a goal of 12 the thirteenth catch
        // clears the stage. This is tested before the timeout, so a clear on the final frame wins.
        if (endless && caught > goal) {
            cleared = true;
            messageTimer = 1500;
            return 4;
        }
        // The clamp keeps the displayed time at zero rather than negative.
        if (timeLeft <= 0) {
            timeLeft = 0;
            finish();
            return 2;
        }
        return 0;
    }

    private void hit(int cell) {
        cells[cell] = 0;
        // With the cheat on, every hit counts double in both catches and points.
        caught += cheat ? 2 : 1;
        points += cheat ? 20 : 10;
        streak++;
        if (streak > best) {
            best = streak;
        }
        flashCell = cell;
        flashTimer = 200;
        if (soundEnabled) {
            try {
                // Pitch rises one step per streak and wraps every 12, and volume scales
                // Platform.soundVolume by 33; any media error is swallowed so scoring is
                // unaffected.
                Manager.playTone(72 + streak % 12, 80, Platform.soundVolume * 33);
            } catch (Exception e) {
            }
        }
    }

    public final void keyEvent(int key, int action) {
        // Only presses, action 0, are handled.
        if (action != 0) {
            return;
        }
        // Checked before the tutorial test, so key -7 requests a pause in every state.
        if (key == -7) {
            pauseKey = true;
            return;
        }
        if (tutorial) {
            dismissed = true;
            return;
        }
        // Mapped keys '1' to '9' become cells 0 to 8; anything else falls outside the range and is
        // dropped.
        int cell = Platform.mapKey(key) - '1';
        if (!playing || demo || paused || pauseKey || cell < 0 || cell > 8) {
            return;
        }
        if (cells[cell] > 0) {
            hit(cell);
        } else {
            // Pressing an empty cell breaks the streak.
            streak = 0;
        }
    }

    public final void paint(Graphics g) {
        int width = Platform.getWidth();
        // Drawing is confined to the area above the bar height that Platform reports.
        int height = Platform.getHeight() - Platform.getBarHeight();
        g.setClip(0, 0, width, height);
        g.setColor(backColours[variant]);
        g.fillRect(0, 0, width, height);
        int y = 2;
        titleFont.draw(g, title, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += titleFont.height();
        labelFont.draw(g, subtitle, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += labelFont.height() + 2;
        // Time is rounded up to whole seconds, so 1 ms left still shows 1.
        labelFont.draw(g, Platform.getText(52) + ": " + (timeLeft + 999) / 1000, 4, y, Graphics.TOP | Graphics.LEFT);
        labelFont.draw(g, Platform.getText(50) + ": " + points, width - 4, y, Graphics.TOP | Graphics.RIGHT);
        y += labelFont.height();
        labelFont.draw(g, Platform.getText(48) + ": " + caught, 4, y, Graphics.TOP | Graphics.LEFT);
        labelFont.draw(g, Platform.getText(49) + ": " + goal, width - 4, y, Graphics.TOP | Graphics.RIGHT);
        y += labelFont.height() + 2;
        // Cell size fits the square grid into the space below the header with a margin. Example:
        // width 240 with 240 px left gives min(232, 236) / 3 = 77 px cells, centred at left = (240
        // - 231) / 2 = 4.
        int size = Math.min(width - 8, height - y - 4) / 3;
        int left = (width - 3 * size) >> 1;
        int top = y + ((height - y - 3 * size) >> 1);
        for (int i = 0; i < 9; i++) {
            int x = left + (i % 3) * size;
            int cy = top + (i / 3) * size;
            // In each cell the highlight is drawn first, then the inset target square, then the
            // outline and number on top.
            if (flashTimer > 0 && flashCell == i) {
                g.setColor(65280);
                g.fillRect(x + 1, cy + 1, size - 2, size - 2);
            }
            if (cells[i] > 0) {
                int inset = size / 6;
                g.setColor(jackColours[variant]);
                g.fillRect(x + inset, cy + inset, size - 2 * inset, size - 2 * inset);
            }
            g.setColor(boxColours[variant]);
            g.drawRect(x + 1, cy + 1, size - 3, size - 3);
            labelFont.draw(g, "" + (i + 1), x + 3, cy + 2, Graphics.TOP | Graphics.LEFT);
        }
        // Vertical centre of the grid, used to place the cleared message and the results panel.
        int middle = top + (3 * size >> 1);
        if (demo) {
            titleFont.draw(g, Platform.getText(53), width >> 1, top + 3 * size, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (messageTimer > 0) {
            titleFont.draw(g, Platform.getText(55), width >> 1, middle, Graphics.BASELINE | Graphics.HCENTER);
        }
        // The tutorial and results panels repaint the whole area and cover the board.
        if (tutorial) {
            panel(g, width, height);
            String[] lines = Menu.wrapText(Platform.getText(47), bodyFont.font, width - 16);
            y = 8;
            for (int i = 0; i < lines.length; i++) {
                bodyFont.draw(g, lines[i], 8, y, Graphics.TOP | Graphics.LEFT);
                y += bodyFont.height();
            }
            labelFont.draw(g, Platform.getText(56), width >> 1, height - 4, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (over) {
            panel(g, width, height);
            // Starts three body lines above the grid centre, so the title and the four result
            // lines sit roughly centred.
            y = middle - 3 * bodyFont.height();
            titleFont.draw(g, Platform.getText(54), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += titleFont.height() + 4;
            int[] results = getResults();
            // Label ids line up with the four entries of getResults.
            int[] ids = {48, 49, 50, 51};
            for (int i = 0; i < 4; i++) {
                bodyFont.draw(g, Platform.getText(ids[i]) + ": " + results[i], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += bodyFont.height();
            }
        }
    }

    /**
     * Plain backdrop with a border inset 4 px, drawn under the tutorial and results text.
     */
    private void panel(Graphics g, int width, int height) {
        g.setColor(backColours[variant]);
        g.fillRect(0, 0, width, height);
        g.setColor(boxColours[variant]);
        g.drawRect(4, 4, width - 9, height - 9);
    }
}
