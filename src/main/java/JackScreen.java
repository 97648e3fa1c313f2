/*
 * Runs every screen of the game outside the play engine, answering the host's per-screen callbacks
 * (update, paint, keyEvent, onShow, onCommand, filterText, setupItem and the item-building hooks),
 * each keyed by an integer screen id. The play screen is handed to a GameEngine, and the ranking,
 * share, extra and portal screens go to their own objects. loadStep loads resources one step per
 * call, group by group. Career progress (stars, unlocks, variants, tutorial flag, local top
 * scores) is kept in fields and written to the "SumJack" record, and the chosen language to
 * "JackSet". gameMode and selectedIndex are set by onCommand and read by round setup, text
 * filtering, painting and music, while the title screen draws particle bursts from a fixed-point
 * sine table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen ids are plain ints shared by every callback, so the same number selects the resource
 * group in loadStep, the music track in updateMusic and the layout tests in isLevelScreen and
 * isBoxedScreen.
 */
public final class JackScreen {
    private DCJack host;
    /**
     * Resource groups used by loadStep. Each array lists screen ids whose resources are loaded
     * together, and findGroup returns the first group that contains an id.
     */
    private static final int[] groupA = {14, 15, 8, 0, 7, 12, 3, 5, 4, 13, 6, 25, 30, 32};
    private static final int[] groupB = {2, 10, 1, 11};
    private static final int[] groupC = {129, 16, 27, 28};
    private static final int[] groupD = {17};
    private static final int[] groupE = {18};
    private static final int[] groupF = {22};
    private static final int[] groupG = {9, 20, 21, 23, 24};
    private static final int[][] groups = {groupA, groupB, groupC, groupD, groupE, groupF, groupG};
    /**
     * One flag per group, set when a group has finished loading and cleared when loadStep unloads
     * it on a group change.
     */
    private boolean[] groupDone = new boolean[groups.length];
    /**
     * Step counter inside the group being loaded. It goes back to 0 only once the whole group is
     * done.
     */
    private int loadIndex = 0;
    /**
     * Progress drawn by paint on screen -1, computed as loadIndex * 100 / steps in loadStep.
     */
    private int loadPercent;
    /**
     * Passed to drawLoading until menu screen 0 is first shown, and false from then on.
     */
    private boolean firstFrame = true;
    private GameEngine engine;
    private Image splashImage;
    private int splashTimer;
    private String message;
    private Sprite messageSprite;
    private int messageTimer;
    private int selectedIndex = 0;
    private Sprite[] bodySprites;
    private short[][] bodyOffsetsA;
    private short[][] bodyOffsetsB;
    private Sprite backSprite;
    private Sprite[] frameSprites;
    private Menu levelMenu;
    /**
     * Maps a level slot to one of the two frame sprites: slots 0 and 3 use frameSprites[0], slots
     * 1 and 2 use frameSprites[1].
     */
    private static final int[] frameMap = {0, 1, 1, 0};
    /**
     * True once loadLevelAssets has run for the current group. loadStep reads it to decide whether
     * a level-asset step is needed.
     */
    private boolean levelLoaded;
    /**
     * Holds selectedIndex as it was before commands 81, 85, 86 or 87 changed it.
     */
    private int previousIndex = 0;
    private Menu screenItem;
    private int currentScreen;
    private int lastStars;
    private boolean pendingBack;
    private boolean pauseRequested;
    private boolean showingOverlay;
    private Sprite titleSprite;
    private Sprite starOnSprite;
    private Sprite starOffSprite;
    private Sprite[] starSprites;
    /**
     * Track last sent to the platform, or -1 for silence. updateMusic only calls the platform when
     * the wanted track differs, so setting this to -1 makes the next non-silent choice start
     * playback again.
     */
    public static int lastMusic = -1;
    private static final int[] musicIds = {196608, 262144, 262145, 327680, 393216};
    private Sprite[] badgeSprites;
    /**
     * Total stars needed to unlock each level. Level 0 costs nothing, so with 4 stars in total
     * level 2 unlocks once level 1 is open.
     */
    private static final int[] unlockCost = {0, 1, 4, 7};
    /**
     * Stars earned per level, from 0 to 3. advanceProgress caps them at 3.
     */
    private int[] stars = new int[4];
    /**
     * 1 when a level is open in career mode. Level 0 starts open.
     */
    private int[] unlocked = {1, 0, 0, 0};
    /**
     * Availability used outside career mode. It is set when a level unlocks or when the key
     * sequence is entered.
     */
    private int[] variant = {1, 0, 0, 0};
    private int selectedVariant;
    private int savedVariant;
    private boolean careerStarted;
    private boolean tutorialShown;
    private int savedLanguage;
    private boolean soundOn;
    /**
     * Static mode shared with other code. 0 runs the career with stars and unlocks, 2 uses
     * freePlayVariant, 1 plays a single round, and any other value starts the demo setup in
     * beginRound.
     */
    public static int gameMode;
    private int pendingTier;
    private boolean newUnlock = false;
    private int[] roundResult = new int[4];
    private int freePlayVariant;
    /**
     * The key sequence compared against keyHistory, which holds the low four bits of the last
     * eight key presses as a ring buffer indexed by keyPos.
     */
    private static final int[] pattern = {2, 4, 2, 6, 7, 4, 6, 6};
    private boolean cheatUsed;
    private int[] keyHistory = new int[JackScreen.pattern.length];
    private int keyPos;
    private Menu overlayPanel;
    private int panelX;
    private int panelY;
    private int cheatTimer;
    private Sprite numberSprite;
    private int elapsed;
    private static final int[] hintIds = {104, 105, 106, 107};
    private static final int[] titleIds = {169, 170, 171, 172};
    private static final int[] statIds = {165, 166, 167, 168};
    private static final int[] statLabelIds = {110, 111, 112, 113};
    private static final int[] tierIds = {114, 115, 116};
    private static final int[] modeIds = {102, 103};
    private boolean hasRanking;
    private boolean hasShare;
    private boolean hasExtra;
    private boolean hasPortal;
    private Ranking ranking;
    private Portal portal;
    /**
     * Local best scores in descending order. insertScore fills it, and it is saved and shown only
     * when no ranking service is present.
     */
    private int[] topScores = new int[5];
    private Menu languageList;
    private Menu languageDialog;
    /**
     * 256-entry sine table scaled by 65536, so index 64 is a quarter turn with value 65536.
     */
    private int[] sineTable;
    /**
     * Group most recently passed to loadStep, or -1 before the first call.
     */
    private int lastGroup = -1;
    /**
     * One-shot flag set by requestRedraw. The next update returns 129 and clears it.
     */
    private boolean skipNext;
    private boolean portalOpened;
    /**
     * Four burst slots of 20 particles each. Even indices hold a position in 1/256 pixel and the
     * odd index after it holds that particle's velocity.
     */
    private int[][] particleX;
    private int[][] particleY;
    private boolean[] particleActive;
    private int[] particleTimer;
    private int[] particleColor;

    /**
     * Inserts a score into the descending table by shifting lower entries down one place, which
     * drops the last. Ties go after the equal entry because the test is strict: inserting 30 into
     * [50,30,20,0,0] gives [50,30,30,20,0]. A score that beats no entry changes nothing and is not
     * saved.
     */
    private void insertScore(int score) {
        for (int slot = 0; slot < topScores.length; slot++) {
            if (score > topScores[slot]) {
                for (int i = topScores.length - 1; i >= slot + 1; i--) {
                    topScores[i] = topScores[i - 1];
                }
                topScores[slot] = score;
                saveState();
                return;
            }
        }
    }

    /**
     * Builds the centred panel shown after the key sequence. It is three quarters of the screen
     * wide and three quarters of the height minus the bar. For a 240-pixel width the panel is 180
     * wide at x = 120 - 90 = 30.
     */
    private void layoutPanel() {
        int panelWidth = Platform.getWidth() - (Platform.getWidth() >> 2);
        int panelHeight = Platform.getHeight() - (Platform.getHeight() >> 2) - Platform.getBarHeight();
        panelX = (Platform.getWidth() >> 1) - (panelWidth >> 1);
        panelY = (Platform.getHeight() >> 1) - (panelHeight >> 1);
        overlayPanel = new Menu();
        overlayPanel.setGrid(1, 1, 3);
        overlayPanel.setItem(0, 1, Platform.getText(206), null, -1);
        overlayPanel.configure(1, 0);
        overlayPanel.setSize(panelWidth, panelHeight);
        overlayPanel.setColors(16777215, 16777215);
        overlayPanel.margin = 0;
        overlayPanel.setStyle(1);
    }

    /**
     * Order matters here. hasRanking must be known before restoreState, because it decides whether
     * top scores are read from the record, and the engine must exist before initParticles draws
     * random numbers from it.
     */
    public JackScreen(DCJack host, TextFont titleFont, TextFont bodyFont, TextFont labelFont) {
        this.engine = new GameEngine(titleFont, bodyFont, labelFont);
        this.host = host;
        hasRanking = (Platform.getFeature(3) != null);
        hasShare = (Platform.getFeature(6) != null);
        hasExtra = (Platform.getFeature(5) != null);
        if (hasRanking) {
            ranking = Platform.getRanking();
        }
        portal = Platform.getPortal();
        // A portal counts as present only when it offers a label. addButton then shows that label
        // for command 0 on screen 0.
        hasPortal = (portal.getLabel() != null);
        if (hasShare) {
            ShareScreen.setMessage(Platform.getText(99));
        }
        restoreState();
        JackScreen.lastMusic = -1;
        particleX = new int[4][40];
        particleY = new int[4][40];
        particleActive = new boolean[4];
        particleTimer = new int[4];
        particleColor = new int[4];
        sineTable = new int[256];
        for (int i = 0; i < 256; i++) {
            // One full turn spans 256 entries, so i = 64 gives sin(π/2) * 65536 = 65536 and i =
            // 192 gives -65536.
            sineTable[i] = (int) (Math.sin(i * Math.PI / 128) * 65536);
        }
        initParticles();
        loadProgress();
        // A saved language always wins. Without one, the platform default is used when feature 7
        // exists, and it is kept in the field but not written to the record here.
        if (savedLanguage >= 0) {
            host.setLanguage(savedLanguage);
        } else if (Platform.getFeature(7) != null) {
            savedLanguage = Platform.getDefaultLanguage();
            host.setLanguage(savedLanguage);
        }
    }

    /**
     * While on the play screen, pendingBack makes the next update return 68. pauseRequested keeps
     * music silent in updateMusic until keyEvent sees key 5 pressed or action 3.
     */
    public final void resetInput() {
        if (currentScreen == 129) {
            pendingBack = true;
        }
        pauseRequested = true;
        lastMusic = -1;
        Menu.clearKeys();
    }

    /**
     * Advances the given screen by delta milliseconds. It returns -1 to stay on the screen; every
     * other value is handed back to the host.
     */
    public final int update(int screen, int delta) {
        if (skipNext) {
            skipNext = false;
            return 129;
        }
        switch (screen) {
            case 4: {
                if (gameMode == 0) {
                    int slot = selectedSlot(screen);
                    // Badge index is 0 for a locked level and otherwise 1 + stars, so from 1 to 4.
                    int index = (unlocked[slot] == 0) ? 0 : 1 + stars[slot];
                    badgeSprites[index].update(delta);
                }
                break;
            }
            case 30: {
                updateParticles(delta);
                break;
            }
            case 128: {
                splashTimer -= delta;
                if (splashTimer < 0) {
                    return -2;
                }
                break;
            }
            case 129: {
                // A pending back request takes priority over advancing the engine, so a round
                // interrupted by resetInput leaves through 68 first.
                if (pendingBack) {
                    pendingBack = false;
                    return 68;
                }
                int result = engine.update(delta);
                if (result == 1) {
                    return 68;
                }
                if (result == 3) {
                    updateMusic(currentScreen);
                    break;
                }
                // Results 2 and 4 both record the round. Only result 2 finishes the engine and
                // leaves the screen, while result 4 stays on the play screen.
                if (result == 2 || result == 4) {
                    int[] scores = engine.getResults();
                    roundResult[0] = scores[0];
                    roundResult[1] = scores[1];
                    roundResult[2] = scores[2];
                    roundResult[3] = scores[3];
                    if (gameMode == 0) {
                        // Career progress is updated before scores are sent, so stars and unlocks
                        // are saved even when submission is skipped.
                        advanceProgress();
                    }
                    if (gameMode == 0 || gameMode == 2) {
                        // Once the key sequence has been entered, no score is sent to the ranking
                        // or added to the local table.
                        if (!cheatUsed) {
                            if (hasRanking) {
                                // The ranking value folds both scores. For scores[2] = 500 and
                                // scores[3] = 160 it is (500 + 20) / 10 = 52, while mode 1 adds
                                // the full second score: (500 + 160) / 10 = 66.
                                ranking.submit(-1, new int[]{(scores[2] + (scores[3] / 8)) / 10}, null);
                            }
                            if (hasRanking) {
                                ranking.submit(0, new int[]{roundResult[2]}, null);
                            } else {
                                insertScore(roundResult[2]);
                            }
                        }
                    } else if (gameMode == 1) {
                        if (!cheatUsed) {
                            if (hasRanking) {
                                ranking.submit(-1, new int[]{(scores[2] + scores[3]) / 10}, null);
                            }
                        }
                    } else if (gameMode == 3 && !cheatUsed) {
                        if (hasRanking) {
                            ranking.submit(-1, new int[]{(scores[2] + (scores[3] / 8)) / 10}, null);
                        }
                    }
                    if (result == 2) {
                        engine.finish();
                        return -2;
                    }
                }
                break;
            }
            case 130: {
                messageTimer -= delta;
                if (messageTimer < 0) {
                    return -2;
                }
                break;
            }
            case 131: {
                if (hasRanking && ranking.update(delta) != 0) {
                    return -3;
                }
                break;
            }
            case 132: {
                if (hasShare && ShareScreen.update(delta) != 0) {
                    return -3;
                }
                break;
            }
            case 133: {
                if (hasExtra && ExtraScreen.update(delta) != 0) {
                    return -3;
                }
                break;
            }
            case 134: {
                if (previousIndex == selectedIndex) {
                    return -2;
                }
                return -2;
            }
            case 135:
            case 136: {
                if (portal.update(delta) != 0) {
                    return -2;
                }
                break;
            }
            case 137: {
                if (portal.update(delta) == 4) {
                    return -2;
                }
                break;
            }
            default:
                break;
        }
        // cheatTimer counts down from 2000 ms, and paint shows the overlay panel on screen 0 while
        // it is positive.
        if (cheatTimer > 0) {
            cheatTimer -= delta;
        }
        elapsed += delta;
        // Advances the preview body animation for the selected slot on level screens other than
        // 134, where paint also omits the body.
        if (isLevelScreen(screen) && screen != 134) {
            int slot = selectedSlot(screen);
            bodySprites[slot].update(delta);
        }
        return -1;
    }

    /**
     * On level-select screen 4 the highlighted menu row drives the preview before any selection
     * command runs. Elsewhere the chosen level is used, so levelMenu must be set for screen 4 by
     * setupItem phase 3.
     */
    private int selectedSlot(int screen) {
        if (screen == 4) {
            return levelMenu.selected;
        }
        return selectedIndex;
    }

    public final void paint(int screen, Graphics g) {
        switch (screen) {
            case -1: {
                host.drawLoading(g, null, loadPercent, firstFrame);
                break;
            }
            case 0: {
                if (overlayPanel != null && cheatTimer > 0) {
                    overlayPanel.paint(g, panelX, panelY);
                    g.setColor(0);
                    g.drawRect(panelX, panelY, overlayPanel.width, overlayPanel.height);
                }
                break;
            }
            case 128: {
                g.setColor(16777215);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                g.drawImage(splashImage, Platform.getWidth() >> 1, Platform.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 129: {
                engine.paint(g);
                break;
            }
            case 130: {
                g.setColor(2401492);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                if (messageSprite == null) {
                    g.setColor(0);
                    // Lines wrap to 90 percent of the width and are centred vertically. With
                    // height 320, font height 16 and 3 lines, they are drawn at y = 136, 153 and
                    // 170.
                    String[] lines = Menu.wrapText(message, g.getFont(), 9 * Platform.getWidth() / 10);
                    for (int line = 0; line < lines.length; line++) {
                        g.drawString(lines[line], Platform.getWidth() / 2, Platform.getHeight() / 2 - lines.length * g.getFont().getHeight() / 2 + (line * (g.getFont().getHeight() + 1)), Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    messageSprite.paint(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                }
                break;
            }
            case 131: {
                if (hasRanking) {
                    drawFrame(g, Platform.getWidth(), Platform.getHeight(), false);
                    ranking.paint(g);
                }
                break;
            }
            case 132: {
                if (hasShare) {
                    drawFrame(g, Platform.getWidth(), Platform.getHeight(), false);
                    ShareScreen.paint(g);
                }
                break;
            }
            case 133: {
                if (hasExtra) {
                    drawFrame(g, Platform.getWidth(), Platform.getHeight(), false);
                    ExtraScreen.paint(g);
                }
                break;
            }
            case 134: {
                drawBackdrop(g, screen);
                break;
            }
            case 135:
            case 136: {
                g.setColor(16777215);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                portal.paint(g);
                break;
            }
            case 137: {
                drawFrame(g, Platform.getWidth(), Platform.getHeight(), false);
                portal.paint(g);
                break;
            }
            default:
                break;
        }
        // showingOverlay is only true during the synchronous repaint in onShow for screen 131, so
        // the loading indicator appears in that single frame.
        if (showingOverlay) {
            host.drawLoading(g, null, 50, false);
        }
    }

    /**
     * Handles a screen change from previous to screen. It releases assets owned by the old screen,
     * prepares the new one, refreshes the music and finally records the new screen and its menu
     * item.
     */
    public final void onShow(int previous, int screen, Menu item) {
        if (screen == 4 || screen == 6 || screen == 3 || screen == 25) {
            host.unload(screen);
        }
        if (previous == 26) {
            languageList = null;
        }
        if (screen == 128) {
            Platform.resetScreen();
            splashImage = Sprite.loadImage(393222, 0, 1);
            splashTimer = 3000;
        }
        if (previous == 128) {
            splashImage = null;
        }
        if (screen == 130) {
            Platform.resetScreen();
            message = Platform.getText(2);
            messageTimer = 5000;
            messageSprite = new Sprite(Sprite.loadData(458753), false);
        }
        if (previous == 130) {
            message = null;
            messageSprite = null;
        }
        if (screen == 0) {
            firstFrame = false;
            if (previous == 8) {
                saveProgress();
            }
        }
        if (screen == 134) {
            Platform.resetScreen();
        }
        if (screen == 129) {
            // Star count is captured before the round, so the result text in filterText case 18
            // uses the count from before advanceProgress adds a star.
            lastStars = stars[selectedIndex];
        }
        if (screen == 131 && hasRanking) {
            // The flag is raised only for the immediate repaint, so the frame drawn before
            // ranking.open runs shows the loading indicator at 50 percent.
            showingOverlay = true;
            Platform.repaintNow();
            showingOverlay = false;
            ranking.open(0);
        }
        if (screen == 132 && hasShare) {
            int score;
            if (hasRanking) {
                // The share text uses the best score, taken from the ranking's first entry when it
                // is present and otherwise from the local table.
                int[] values = ranking.getScores(0, 1);
                score = values[0];
            } else {
                score = topScores[0];
            }
            String[] tokens = {"" + score};
            ShareScreen.setMessage(Platform.format(Platform.getText(99), tokens));
        }
        if (screen == 137) {
            portal.open(4);
        }
        if (screen == 4 || screen == 29) {
            // Menus 4 and 29 reopen with the current level highlighted.
            item.setSelected(selectedIndex);
            item.refresh();
        }
        // Music is updated before currentScreen changes. setSoundEnabled later re-evaluates music
        // using the stored currentScreen.
        updateMusic(screen);
        this.screenItem = item;
        this.currentScreen = screen;
    }

    /**
     * Sprites are created only when their field is null, so repeated calls reuse them until
     * clearOverlays drops them. The overlay panel is rebuilt on every call.
     */
    private void loadSprites() {
        host.prepareLoading();
        if (starSprites == null) {
            starSprites = new Sprite[]{
                new Sprite(Sprite.loadData(786442), false),
                new Sprite(Sprite.loadData(786446), false),
                new Sprite(Sprite.loadData(786454), false),
                new Sprite(Sprite.loadData(786450), false),
                new Sprite(Sprite.loadData(786433), false),
                new Sprite(Sprite.loadData(786437), false)
            };
        }
        if (titleSprite == null) {
            titleSprite = new Sprite(Sprite.loadData(589834), false);
            starOnSprite = new Sprite(Sprite.loadData(-1), false);
            starOffSprite = new Sprite(Sprite.loadData(-1), false);
        }
        if (numberSprite == null) {
            numberSprite = new Sprite(Sprite.loadData(589836), false);
        }
        layoutPanel();
    }

    /**
     * Drops the title, particle and number sprites and the panel. loadStep calls this when leaving
     * groupA so loadSprites recreates them on return.
     */
    private void clearOverlays() {
        titleSprite = null;
        starOnSprite = null;
        starOffSprite = null;
        overlayPanel = null;
        numberSprite = null;
    }

    /**
     * Drops the level assets together with the offsets read from them. drawBackdrop needs
     * loadLevelAssets to have run again before it is used.
     */
    private void clearLevel() {
        backSprite = null;
        frameSprites = null;
        bodySprites = null;
        bodyOffsetsA = null;
        bodyOffsetsB = null;
        badgeSprites = null;
    }

    /**
     * Picks round parameters from gameMode. In career the tier equals the selected level's stars,
     * so difficulty rises with progress. Modes 2 and 1 fix tier 2, and any other mode forces level
     * 0, tier 0 and the demo flag.
     */
    private void beginRound() {
        int tier = 0;
        boolean demo = false;
        int selection = 0;
        int rounds = 0;
        String headerTitle = null;
        String headerSubtitle = null;
        newUnlock = false;
        int level = selectedIndex;
        if (gameMode == 0) {
            if (selectedVariant == 0) {
                selection = 0;
            } else {
                selection = 1;
            }
            rounds = 2;
            headerTitle = Platform.getText(JackScreen.modeIds[selectedVariant]);
            headerSubtitle = Platform.getText(JackScreen.titleIds[selectedIndex]);
            tier = stars[selectedIndex];
        } else if (gameMode == 2) {
            if (freePlayVariant == 0) {
                selection = 0;
            } else {
                selection = 1;
            }
            rounds = 2;
            headerTitle = Platform.getText(JackScreen.modeIds[freePlayVariant]);
            headerSubtitle = Platform.getText(JackScreen.titleIds[selectedIndex]);
            tier = 2;
        } else if (gameMode == 1) {
            selection = 0;
            rounds = 1;
            headerTitle = Platform.getText(JackScreen.modeIds[0]);
            headerSubtitle = Platform.getText(JackScreen.modeIds[1]);
            tier = 2;
        } else {
            selection = 0;
            rounds = 2;
            headerTitle = Platform.getText(JackScreen.modeIds[0]);
            headerSubtitle = Platform.getText(JackScreen.titleIds[0]);
            level = 0;
            tier = 0;
            demo = true;
        }
        // The tutorial flag is saved the first time any round starts. The engine is told to show
        // it only on that first start, and never in mode 3.
        boolean firstRun = !tutorialShown;
        tutorialShown = true;
        if (firstRun) {
            saveState();
        }
        engine.start(level, selection, rounds, tier, headerTitle, headerSubtitle, demo, gameMode != 3 && firstRun);
        engine.soundEnabled = soundOn;
    }

    /**
     * A round counts as won when the first result exceeds the second, which adds one star capped
     * at 3. At most one level unlocks per call: the lowest locked one whose cost the new total
     * meets, and it becomes pendingTier for the unlock screen.
     */
    private void advanceProgress() {
        if (roundResult[0] > roundResult[1]) {
            stars[selectedIndex] += 1;
        }
        if (stars[selectedIndex] > 3) {
            stars[selectedIndex] = 3;
        }
        int total = totalStars();
        for (int i = 1; i < 4; i++) {
            if (unlocked[i] == 0 && total >= JackScreen.unlockCost[i]) {
                unlocked[i] = 1;
                variant[i] = 1;
                newUnlock = true;
                pendingTier = i;
                break;
            }
        }
        saveState();
    }

    /**
     * Clears stars and unlocks and reopens level 0. Variants, the tutorial flag and top scores are
     * kept.
     */
    private void resetProgress() {
        for (int i = 0; i < 4; i++) {
            stars[i] = 0;
            unlocked[i] = 0;
        }
        unlocked[0] = 1;
        selectedVariant = 0;
        careerStarted = false;
        saveState();
    }

    /**
     * Key 5 pressed or action 3 clears the pause flag on any screen except -1, so music can resume
     * on the next updateMusic call.
     */
    public final void keyEvent(int screen, int key, int action) {
        int code = Platform.mapKey(key);
        if (pauseRequested && screen != -1 && ((action == 0 && code == Canvas.KEY_NUM5) || action == 3)) {
            pauseRequested = false;
        }
        switch (screen) {
            case 0: {
                if (action == 0) {
                    // Records the last keys and compares them with the secret sequence.
                    keyHistory[keyPos % JackScreen.pattern.length] = (key & 0xF);
                    // Reading from position keyPos + 1 walks the ring from the oldest stored key
                    // to the newest, so a match needs the last eight presses in exact order. On
                    // the eighth press keyPos is 7 and indices 0 to 7 are compared.
                    boolean mismatch = false;
                    for (int i = 0; i < JackScreen.pattern.length; ++i) {
                        if (mismatch) {
                            break;
                        }
                        if (keyHistory[(keyPos + i + 1) % JackScreen.pattern.length] != JackScreen.pattern[i]) {
                            mismatch = true;
                        }
                    }
                    // On a match all variants open. cheatUsed from then on blocks saveState and
                    // every score submission, and the 2000 ms timer shows the panel.
                    if (!mismatch) {
                        cheatUsed = true;
                        engine.enableCheat();
                        cheatTimer = 2000;
                        for (int i = 0; i < 4; ++i) {
                            variant[i] = 1;
                        }
                    }
                    ++keyPos;
                    return;
                }
                break;
            }
            case 26: {
                // Any key event on the language list loads the strings of the highlighted language
                // for preview.
                Platform.loadLanguage(0, Platform.getLanguages()[languageList.selected][1]);
                return;
            }
            case 128: {
                if (action == 0 && code == Canvas.KEY_NUM5) {
                    // Zeroing the timer makes the next update with a positive delta drop below
                    // zero and return -2.
                    splashTimer = 0;
                    return;
                }
                break;
            }
            case 129: {
                engine.keyEvent(key, action);
                return;
            }
            case 130: {
                if (action == 0 && code == Canvas.KEY_NUM5) {
                    messageTimer = 0;
                    return;
                }
                break;
            }
            case 131: {
                if (hasRanking) {
                    ranking.keyEvent(key, action);
                    return;
                }
                break;
            }
            case 132: {
                if (hasShare) {
                    ShareScreen.keyEvent(key, action);
                    return;
                }
                break;
            }
            case 133: {
                if (hasExtra) {
                    ExtraScreen.keyEvent(key, action);
                    return;
                }
                break;
            }
            case 135:
            case 136: {
                this.portal.keyEvent(key, action);
                return;
            }
            case 137: {
                this.portal.keyEvent(key, action);
                return;
            }
            default:
                break;
        }
    }

    private int totalStars() {
        int total = 0;
        for (int i = 0; i < 4; ++i) {
            total += stars[i];
        }
        return total;
    }

    /**
     * Answers numbered conditions for the host. 192 is true only when all four levels have 3
     * stars, and 203 repeats the first-run language test used by command 88.
     */
    public final boolean checkCondition(int condition) {
        switch (condition) {
            case 192: {
                boolean allMastered = true;
                for (int i = 0; i < 4; ++i) {
                    if (stars[i] < 3) {
                        allMastered = false;
                    }
                }
                return allMastered;
            }
            case 193: {
                return !careerStarted;
            }
            case 194: {
                return roundResult[0] > roundResult[1];
            }
            case 195:
            case 196: {
                return gameMode == 1;
            }
            case 197:
            case 198: {
                return gameMode == 2;
            }
            case 199:
            case 200: {
                return true;
            }
            case 201: {
                return newUnlock;
            }
            case 202: {
                return gameMode == 3;
            }
            case 203: {
                return Platform.getLanguages().length > 1 && Platform.getFeature(7) == null && savedLanguage < 0;
            }
            case 204: {
                return portalOpened;
            }
            case 205: {
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Fills a gradient and, when animate is set and the number sprite is loaded, draws it twice
     * along the bottom edge. The first pass crosses right to left every 10 s, changing frame each
     * cycle: with width 240, sprite width 40 and elapsed 2500, x = 240 - 2500 * 280 / 10000 = 170.
     * The second pass crosses left to right every 50 s using animation 4.
     */
    private void drawFrame(Graphics g, int width, int height, boolean animate) {
        Menu.fillGradient(g, 0, 0, width, height, 310514, 16711679, 4);
        if (numberSprite == null || !animate) {
            return;
        }
        int scrollX = elapsed % 10000;
        int frame = (elapsed / 10000 & 0x3);
        numberSprite.setAnimation(frame);
        scrollX = width - scrollX * (width + numberSprite.getWidth()) / 10000;
        numberSprite.paint(g, scrollX, height);
        int driftX = elapsed % 50000;
        numberSprite.setAnimation(4);
        driftX = driftX * (width + numberSprite.getWidth()) / 50000;
        numberSprite.paint(g, driftX, height);
    }

    /**
     * Level screens draw the level backdrop and other screens the gradient, animated on every
     * screen except 30. Boxed screens put the item at one sixteenth of the width and 2 pixels
     * above the bar. Then a star sprite is hung on the item's top corner according to the screen.
     */
    public final void paintItem(int screen, Graphics g, Menu item) {
        if (isLevelScreen(screen)) {
            drawBackdrop(g, screen);
        } else {
            drawFrame(g, item.width, item.height, screen != 30);
        }
        int x = 0;
        int y = 0;
        if (isBoxedScreen(screen)) {
            x = Platform.getWidth() >> 4;
            y = Platform.getHeight() - Platform.getBarHeight() - 2 - item.height;
        }
        if (screen == 30) {
            drawParticles(g, 0);
            if (titleSprite != null) {
                titleSprite.paint(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
            }
        }
        item.paint(g, x, y);
        int itemWidth = item.width;
        if (gameMode == 1 && screen == 25) {
            // In mode 1 screen 25 shows sprites 4 and 5 on both top corners and skips the
            // per-level sprite.
            starSprites[4].paint(g, x + (starSprites[4].getWidth() >> 1), y - (starSprites[4].getHeight() >> 1));
            starSprites[5].paint(g, x + itemWidth - (starSprites[5].getWidth() >> 1), y - (starSprites[5].getHeight() >> 1));
            return;
        }
        if (screen == 22) {
            // The unlock screen shows the sprite of the newly unlocked level, which is 1 to 3.
            starSprites[pendingTier].paint(g, x + itemWidth - (starSprites[pendingTier].getWidth() >> 1), y - (starSprites[pendingTier].getHeight() >> 1));
            return;
        }
        if (screen == 20) {
            starSprites[0].paint(g, x + itemWidth - (starSprites[0].getWidth() >> 1), y - (starSprites[0].getHeight() >> 1));
            return;
        }
        if (screen == 21) {
            starSprites[1].paint(g, x + itemWidth - (starSprites[1].getWidth() >> 1), y - (starSprites[1].getHeight() >> 1));
            return;
        }
        if (screen == 23) {
            starSprites[2].paint(g, x + itemWidth - (starSprites[2].getWidth() >> 1), y - (starSprites[2].getHeight() >> 1));
            return;
        }
        if (screen == 24) {
            starSprites[3].paint(g, x + itemWidth - (starSprites[3].getWidth() >> 1), y - (starSprites[3].getHeight() >> 1));
            return;
        }
        if (isBoxedScreen(screen)) {
            starSprites[selectedIndex].paint(g, x + itemWidth - (starSprites[selectedIndex].getWidth() >> 1), y - (starSprites[selectedIndex].getHeight() >> 1));
        }
    }

    /**
     * Draws background, frame and, except on 134, the level body. On screen 4 in career an
     * unlocked level also gets a badge: indices 1 to 3 use bodyOffsetsA and index 4, three stars,
     * uses bodyOffsetsB, each added to the centre and the badge anchor.
     */
    private void drawBackdrop(Graphics g, int screen) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int centerX = width >> 1;
        int centerY = height >> 1;
        int slot = selectedSlot(screen);
        drawBackground(g);
        frameSprites[JackScreen.frameMap[slot]].paint(g, centerX, centerY);
        if (screen != 134) {
            bodySprites[slot].paint(g, centerX, centerY);
        }
        if (screen == 4 && gameMode == 0) {
            if (unlocked[slot] != 0) {
                int index = (unlocked[slot] == 0) ? 0 : (1 + stars[slot]);
                g.setColor(0xFF00FF);
                short[][] offsets = (index < 4) ? bodyOffsetsA : bodyOffsetsB;
                short dx = offsets[slot][0];
                short dy = offsets[slot][1];
                int spriteX = centerX + dx + badgeSprites[index].getAnchorX();
                int spriteY = centerY + dy + badgeSprites[index].getAnchorY();
                badgeSprites[index].paint(g, spriteX, spriteY);
            }
        }
    }

    /**
     * Applies a menu command. Most cases only change shared fields that later callbacks read.
     */
    public final void onCommand(int screen, int command) {
        switch (command) {
            case 20: {
                // Stored before the reset so setLabel can swap the label on screens 30 and 31 when
                // the previous variant was 1.
                savedVariant = selectedVariant;
                resetProgress();
                break;
            }
            case 21: {
                resetProgress();
                break;
            }
            case 42: {
                setSoundEnabled(true);
                break;
            }
            case 43: {
                setSoundEnabled(false);
                break;
            }
            case 44: {
                GameApp.getInstance().exitRequested = true;
                break;
            }
            case 69: {
                setSoundEnabled(screenItem.getValue(0) != 0);
                break;
            }
            case 70: {
                return;
            }
            case 73: {
                if (gameMode == 0) {
                    selectedVariant = 0;
                    careerStarted = true;
                    saveState();
                    break;
                }
                if (gameMode == 2) {
                    freePlayVariant = 0;
                    break;
                }
                break;
            }
            case 74: {
                if (gameMode == 0) {
                    selectedVariant = 1;
                    careerStarted = true;
                    saveState();
                    break;
                }
                if (gameMode == 2) {
                    freePlayVariant = 1;
                    break;
                }
                break;
            }
            case 75: {
                // Selects the highest-numbered unlocked level that is not yet mastered. If every
                // unlocked level has 3 stars, selectedIndex stays unchanged.
                gameMode = 0;
                for (int i = 0; i < 4; ++i) {
                    if (unlocked[i] == 1 && stars[i] != 3) {
                        selectedIndex = i;
                    }
                }
                break;
            }
            case 76: {
                gameMode = 1;
                selectedIndex = 0;
                break;
            }
            case 77:
            case 102: {
                beginRound();
                break;
            }
            case 78: {
                pendingBack = false;
                engine.resume();
                engine.soundEnabled = soundOn;
                break;
            }
            case 81: {
                previousIndex = selectedIndex;
                selectedIndex = 0;
                break;
            }
            case 85: {
                previousIndex = selectedIndex;
                selectedIndex = 1;
                break;
            }
            case 86: {
                previousIndex = selectedIndex;
                selectedIndex = 2;
                break;
            }
            case 87: {
                previousIndex = selectedIndex;
                selectedIndex = 3;
                break;
            }
            case 88: {
                // The highlighted language is stored only under the same test as condition 203.
                // The portal is opened in either case.
                if (Platform.getLanguages().length > 1 && Platform.getFeature(7) == null && savedLanguage < 0) {
                    host.setLanguage(languageList.selected);
                    savedLanguage = languageList.selected;
                    saveProgress();
                }
                portalOpened = portal.open(2);
                break;
            }
            case 89: {
                setSoundEnabled(screenItem.getValue(2) != 0);
                break;
            }
            case 90: {
                break;
            }
            case 101: {
                gameMode = 2;
                selectedIndex = 0;
                break;
            }
            case 111: {
                selectedIndex = 0;
                break;
            }
            case 115: {
                gameMode = 3;
                beginRound();
                break;
            }
            case 117: {
                portalOpened = portal.open(2);
                break;
            }
            case 119: {
                break;
            }
            case 121: {
                break;
            }
            case 132: {
                savedLanguage = languageDialog.selected;
                host.setLanguage(languageDialog.selected);
                saveProgress();
                // The dialog reference is dropped only when the command comes from screen 34.
                if (screen == 34) {
                    languageDialog = null;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the text to show for item id on a screen: the same string, a replacement, a
     * formatted version, or null for lines that do not apply to the current state.
     */
    public final String filterText(int screen, int id, String s) {
        switch (screen) {
            case 3: {
                if (id == 100) {
                    if (careerStarted) {
                        s = Platform.getText(100);
                    } else {
                        s = Platform.getText(101);
                    }
                }
                break;
            }
            case 4: {
                if (gameMode == 0) {
                    if ((id == 104 && unlocked[0] == 0) || (id == 105 && unlocked[1] == 0) || (id == 106 && unlocked[2] == 0) || (id == 107 && unlocked[3] == 0)) {
                        s = Platform.getText(108);
                    }
                } else if ((id == 104 && variant[0] == 0) || (id == 105 && variant[1] == 0) || (id == 106 && variant[2] == 0) || (id == 107 && variant[3] == 0)) {
                    s = Platform.getText(108);
                }
                // A mastered level's label overrides the locked label set just above.
                if (gameMode == 0 && ((id == 104 && stars[0] >= 3) || (id == 105 && stars[1] >= 3) || (id == 106 && stars[2] >= 3) || (id == 107 && stars[3] >= 3))) {
                    s = Platform.getText(109);
                }
                if (gameMode == 0) {
                    if (Platform.getLanguageCode().equals("fr")) {
                        s = s + " ";
                    }
                    if (id == 104 && unlocked[0] == 1 && stars[0] < 3) {
                        // tierIds is indexed by the level's stars, which the stars < 3 guard keeps
                        // between 0 and 2.
                        s = s + Platform.format(Platform.getText(233), new String[]{Platform.getText(JackScreen.tierIds[stars[0]])});
                    }
                    if (id == 105 && unlocked[1] == 1 && stars[1] < 3) {
                        s = s + Platform.format(Platform.getText(233), new String[]{Platform.getText(JackScreen.tierIds[stars[1]])});
                    }
                    if (id == 106 && unlocked[2] == 1 && stars[2] < 3) {
                        s = s + Platform.format(Platform.getText(233), new String[]{Platform.getText(JackScreen.tierIds[stars[2]])});
                    }
                    if (id == 107 && unlocked[3] == 1 && stars[3] < 3) {
                        s = s + Platform.format(Platform.getText(233), new String[]{Platform.getText(JackScreen.tierIds[stars[3]])});
                    }
                    break;
                }
                break;
            }
            case 6: {
                if (id == 118) {
                    s = Platform.format(s, new String[]{Platform.getText(JackScreen.titleIds[selectedIndex]), "" + engine.goals[selectedIndex], "" + (engine.durations[selectedIndex] / 2), Platform.getText(JackScreen.statIds[selectedIndex]), Platform.getText(JackScreen.statLabelIds[selectedIndex])});
                }
                // Counts stars still needed for the first locked level, or 0 when all are open.
                // With 2 stars in total and level 2 the first locked (cost 4), missing is 2, so
                // 142 shows "2" and 141 is dropped.
                int missing = 0;
                for (int i = 0; i < 4; ++i) {
                    if (unlocked[i] != 1) {
                        missing = JackScreen.unlockCost[i] - totalStars();
                        break;
                    }
                }
                if (id == 141 && (missing != 1 || gameMode != 0)) {
                    s = null;
                }
                if (id == 142) {
                    if (missing <= 1 || gameMode != 0) {
                        s = null;
                    } else {
                        s = Platform.format(s, new String[]{"" + missing});
                    }
                }
                break;
            }
            case 17: {
                // Keeps only the text belonging to the selected level.
                if ((selectedIndex != 0 && id == 119)
                || (selectedIndex != 1 && id == 124)
                || (selectedIndex != 2 && id == 129)
                || (selectedIndex != 3 && id == 134)
                ) {
                    s = null;
                }
                break;
            }
            case 18: {
                // Of the per-level star lines, only the one for the current level and star count is kept.
                if ((id == 120 || id == 121 || id == 122 || id == 125 || id == 126 || id == 127
                    || id == 130 || id == 131 || id == 132 || id == 135 || id == 136 || id == 137) && !(
                    (selectedIndex == 0 && lastStars == 0 || id != 120)
                    && (selectedIndex == 0 && lastStars == 1 || id != 121)
                    && (selectedIndex == 0 && lastStars == 2 || id != 122)
                    && (selectedIndex == 1 && lastStars == 0 || id != 125)
                    && (selectedIndex == 1 && lastStars == 1 || id != 126)
                    && (selectedIndex == 1 && lastStars == 2 || id != 127)
                    && (selectedIndex == 2 && lastStars == 0 || id != 130)
                    && (selectedIndex == 2 && lastStars == 1 || id != 131)
                    && (selectedIndex == 2 && lastStars == 2 || id != 132)
                    && (selectedIndex == 3 && lastStars == 0 || id != 135)
                    && (selectedIndex == 3 && lastStars == 1 || id != 136)
                    && (selectedIndex == 3 && lastStars == 2 || id != 137))) {
                    s = null;
                }
                break;
            }
            case 22: {
                int tier = pendingTier;
                // Keeps only the unlock text that matches pendingTier.
                if ((id == 123 && tier != 1) || (id == 128 && tier != 2) || (id == 133 && tier != 3)) {
                    s = null;
                }
                break;
            }
            default:
                break;
        }
        if (id == 117) {
            // Durations are shown halved, as in case 6.
            s = Platform.format(s, new String[]{"" + engine.goals[selectedIndex], "" + (engine.durations[selectedIndex] / 2), Platform.getText(JackScreen.statIds[selectedIndex]), Platform.getText(JackScreen.statLabelIds[selectedIndex])});
        }
        if (id == 175) {
            s = Platform.format(s, new String[]{Platform.getText(JackScreen.hintIds[selectedIndex])});
        }
        if (id == 205 && !hasRanking) {
            s = Platform.format(s, new String[]{"" + topScores[0], "" + topScores[1], "" + topScores[2], "" + topScores[3], "" + topScores[4]});
        }
        // With a portal present, text 161 is replaced by text 162.
        if (id == 161 && hasPortal) {
            s = Platform.getText(162);
        }
        return s;
    }

    /**
     * Boxed screens get a position at seven eighths of the width and a square's size above the
     * bar. For width 240 the size is 60 + 30 = 90 and x is 210, and every other screen returns
     * null.
     */
    public final int[] getPosition(int screen) {
        if (isBoxedScreen(screen)) {
            int size = (Platform.getWidth() >> 2) + (Platform.getWidth() >> 3);
            int x = Platform.getWidth() - (Platform.getWidth() >> 3);
            int y = Platform.getHeight() - Platform.getBarHeight() - size;
            return new int[]{x, y};
        }
        return null;
    }

    /**
     * Phase 1 builds and styles the item, phase 2 sets the sound toggles from soundOn, and phase 3
     * records whether the level-select menu is the active one.
     */
    public final void setupItem(int screen, Menu item, int phase) {
        if (phase == 1) {
            switch (screen) {
                case 4: {
                    for (int i = 0; i < 4; ++i) {
                        boolean disabled;
                        int bgColor;
                        int fgColor;
                        if (gameMode == 0) {
                            // In career an entry is enabled only when unlocked and not mastered.
                            // Locked entries share one colour for both layers, and mastered ones
                            // get their own pair.
                            disabled = !(unlocked[i] != 0 && stars[i] < 3);
                            if (unlocked[i] == 0) {
                                bgColor = (fgColor = 6787023);
                            } else if (unlocked[i] == 1 && stars[i] >= 3) {
                                fgColor = 16226048;
                                bgColor = 16236296;
                            } else {
                                fgColor = 15413597;
                                bgColor = 16733816;
                            }
                        } else {
                            disabled = (variant[i] == 0);
                            if (variant[i] == 0) {
                                bgColor = (fgColor = 6787023);
                            } else {
                                fgColor = 15413597;
                                bgColor = 16733816;
                            }
                        }
                        item.setItemColors(i, fgColor, bgColor);
                        item.setDisabled(i, disabled ? 1 : 0);
                    }
                    break;
                }
                case 26: {
                    // The language list falls through to case 19 for its small system font.
                    // Loading the first language straight away shows the list with that language's
                    // strings.
                    languageList = item;
                    String[][] languages = Platform.getLanguages();
                    item.setGrid(0, languages.length, 3);
                    for (int i = 0; i < languages.length; ++i) {
                        item.setItem(i, 0, languages[i][0], null, 88);
                    }
                    item.configure(0, 0);
                    Platform.loadLanguage(0, languages[0][1]);
                }
                // falls through
                case 19: {
                    // If building the font throws, the style stays set and the fonts are left as
                    // they were.
                    try {
                        item.setStyle(1);
                        TextFont font = new TextFont(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
                        item.setFonts(null, font, font);
                    } catch (IOException ex) {}
                    break;
                }
                case 34: {
                    languageDialog = item;
                    String[][] languages = Platform.getLanguages();
                    item.setGrid(0, languages.length, 3);
                    item.setTitle(Platform.getText(81), null, 1);
                    for (int i = 0; i < languages.length; ++i) {
                        item.setItem(i, 0, languages[i][0], null, 132);
                    }
                    item.configure(0, 0);
                    item.configure(5, 1);
                    try {
                        item.setStyle(0);
                        TextFont font = new TextFont(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
                        item.setFonts(null, font, font);
                    } catch (IOException ex) {}
                    break;
                }
                default:
                    break;
            }
            if (screen == 4) {
                item.setStyle(3);
            } else if (isLevelScreen(screen)) {
                item.setStyle(2);
                item.margin = 0;
                item.setColors(16777215, 16777215);
            }
        }
        if (phase == 2) {
            switch (screen) {
                case 8: {
                    item.setState(0, soundOn ? 1 : 0);
                    break;
                }
                case 16: {
                    item.setState(2, soundOn ? 1 : 0);
                    break;
                }
                default:
                    break;
            }
        }
        if (phase == 3) {
            // levelMenu is non-null only while screen 4 is set up, which selectedSlot relies on
            // for that screen.
            if (screen != 4) {
                levelMenu = null;
            } else {
                levelMenu = item;
            }
        }
    }

    /**
     * Performs one loading step for the screen's group per call. It returns false while steps
     * remain and true when the group is done, the screen belongs to no group, or an exception
     * occurs. groupA with level assets not loaded has 14 members plus a level step and a sprite
     * step, so 16 steps, and after the first step loadPercent is 6.
     */
    public final boolean loadStep(int screen) {
        try {
            int group = findGroup(screen);
            if (group == -1) {
                return true;
            }
            int[] members = JackScreen.groups[group];
            // Changing group unloads every screen of the previous group, except when moving from
            // groupA to groupB. Leaving groupA also drops level and overlay sprites, so both are
            // rebuilt on return.
            if (lastGroup != -1 && lastGroup != group) {
                boolean keep = false;
                int[] previous = JackScreen.groups[lastGroup];
                if ((previous == JackScreen.groupA && members == JackScreen.groupB)) {
                    keep = true;
                }
                if (!keep) {
                    for (int i = 0; i < previous.length; ++i) {
                        host.unload(previous[i]);
                    }
                    if (previous == JackScreen.groupA) {
                        clearLevel();
                        clearOverlays();
                        levelLoaded = false;
                    }
                    groupDone[lastGroup] = false;
                }
            }
            lastGroup = group;
            if (groupDone[group]) {
                return true;
            }
            int steps = members.length;
            boolean needsLevel = false;
            if (!levelLoaded) {
                for (int j = 0; j < members.length; ++j) {
                    needsLevel |= isLevelScreen(members[j]);
                }
            }
            int levelStep = -1;
            int spriteStep = -1;
            if (needsLevel) {
                levelStep = steps++;
            }
            if (members == JackScreen.groupA) {
                spriteStep = steps++;
            }
            if (loadIndex < steps) {
                // Music is silenced for every loading step.
                updateMusic(-1);
                if (needsLevel && loadIndex == levelStep) {
                    loadLevelAssets();
                } else if (members == JackScreen.groupA && loadIndex == spriteStep) {
                    loadSprites();
                } else {
                    int resource = members[loadIndex];
                    // Screens failing isPreloaded are not loaded in this step, though the step is
                    // still counted.
                    if (isPreloaded(resource)) {
                        host.load(resource);
                    }
                }
                ++loadIndex;
                loadPercent = loadIndex * 100 / steps;
                // groupC always reports 0 percent, whatever its step count.
                if (members == JackScreen.groupC) {
                    loadPercent = 0;
                }
                return false;
            }
            groupDone[group] = true;
            loadIndex = 0;
            levelLoaded = needsLevel;
        }
        catch (Exception ex) {}
        return true;
    }

    /**
     * Loads badges, background, the two frames and four level bodies. From each body's first
     * animation frame data it skips two shorts, copies four into bodyOffsetsA, skips one and
     * copies four into bodyOffsetsB. For a frame offset of 10 that is data[12..15] and
     * data[17..20], and drawBackdrop reads only the first two of each.
     */
    private void loadLevelAssets() {
        badgeSprites = new Sprite[] {
            new Sprite(Sprite.loadData(720924), true),
            new Sprite(Sprite.loadData(720925), true),
            new Sprite(Sprite.loadData(720920), true),
            new Sprite(Sprite.loadData(720918), true),
            new Sprite(Sprite.loadData(720922), true)
        };
        backSprite = new Sprite(Sprite.loadData(720911), true);
        Sprite leftFrame = new Sprite(Sprite.loadData(720933), true);
        Sprite rightFrame = new Sprite(Sprite.loadData(720934), true);
        frameSprites = new Sprite[] {
            leftFrame,
            rightFrame
        };
        bodySprites = new Sprite[] {
            new Sprite(Sprite.loadData(720912), true),
            new Sprite(Sprite.loadData(720914), true),
            new Sprite(Sprite.loadData(720916), true),
            new Sprite(Sprite.loadData(720917), true)
        };
        bodyOffsetsA = new short[bodySprites.length][];
        bodyOffsetsB = new short[bodySprites.length][];
        for (int i = 0; i < bodySprites.length; ++i) {
            Sprite bodySprite = bodySprites[i];
            bodySprite.setAnimation(0);
            int offset = bodySprite.getFrameOffset();
            short[] data = bodySprite.getFrameData();
            offset++;
            offset++;
            bodyOffsetsA[i] = new short[] {
                data[offset++],
                data[offset++],
                data[offset++],
                data[offset++]
            };
            offset++;
            bodyOffsetsB[i] = new short[] {
                data[offset++],
                data[offset++],
                data[offset++],
                data[offset]
            };
        }
    }

    private void drawBackground(Graphics graphics) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int centerX = width >> 1;
        int centerY = height >> 1;
        graphics.setColor(3562644);
        graphics.fillRect(0, 0, width, height);
        backSprite.paint(graphics, centerX, centerY);
    }

    /**
     * Screens drawn over the level backdrop, used for painting, styling and deciding when level
     * assets are loaded.
     */
    private static boolean isLevelScreen(int screen) {
        return screen == 4
        || screen == 13
        || screen == 6
        || screen == 17
        || screen == 18
        || screen == 9
        || screen == 134
        || screen == 20
        || screen == 21
        || screen == 23
        || screen == 24
        || screen == 25
        || screen == 22;
    }

    /**
     * Level screens other than the select screen 4 show the item in a bottom box with a star
     * sprite.
     */
    private boolean isBoxedScreen(int screen) {
        return isLevelScreen(screen) && screen != 4;
    }

    /**
     * Sets both volumes to 3 or 0, then re-evaluates the music so the current screen's track
     * starts or stops at once.
     */
    private void setSoundEnabled(boolean enabled) {
        soundOn = enabled;
        if (soundOn) {
            Platform.setMusicVolume(3);
            Platform.setSoundVolume(3);
        } else {
            Platform.setMusicVolume(0);
            Platform.setSoundVolume(0);
        }
        updateMusic(currentScreen);
    }

    /**
     * Menu screens listed below share one track. The play screen picks a track per selected level
     * while the engine is playing and silence otherwise. Sound off or a pending pause forces
     * silence, and the platform is only called when the choice changes.
     */
    private void updateMusic(int screen) {
        int track = -1;
        switch (screen) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 30:
            case 31:
            case 33:
            case 192:
            case 193:
            case 194:
            case 195:
            case 199:
            case 201:
            case 205: {
                track = musicIds[0];
                break;
            }
            case 129: {
                if (engine.playing) {
                    switch (selectedIndex) {
                        case 0: {
                            track = musicIds[1];
                            break;
                        }
                        case 1: {
                            track = musicIds[2];
                            break;
                        }
                        case 2: {
                            track = musicIds[3];
                            break;
                        }
                        case 3: {
                            track = musicIds[4];
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    track = -1;
                }
                break;
            }
            default:
                break;
        }
        if (!soundOn || pauseRequested) {
            track = -1;
        }
        if (track != lastMusic) {
            if (track == -1) {
                Platform.stopMusic();
            } else {
                Platform.playMusic(track, -1);
            }
            lastMusic = track;
        }
    }

    /**
     * Writes only the language index to "JackSet". Storage mode is switched on around the write
     * only when feature 10 exists.
     */
    private void saveProgress() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(savedLanguage);
        }
        catch (IOException ex) {}
        if (Platform.getFeature(10) != null) {
            Platform.setStorageMode(true);
        }
        Platform.saveRecord("JackSet", byteArrayOutputStream.toByteArray());
        if (Platform.getFeature(10) != null) {
            Platform.setStorageMode(false);
        }
    }

    /**
     * Leaves savedLanguage at -1 when the record is missing or unreadable, which the constructor
     * treats as no choice yet.
     */
    private void loadProgress() {
        byte[] record = Platform.loadRecord("JackSet");
        savedLanguage = -1;
        if (record != null) {
            try {
                savedLanguage = new DataInputStream(new ByteArrayInputStream(record)).readInt();
                return;
            }
            catch (IOException ex) {
                return;
            }
        }
    }

    /**
     * Writes 15 ints (60 bytes), or 20 ints when the local top scores are included without a
     * ranking, in the exact order restoreState reads them. Nothing is written once cheatUsed is
     * set.
     */
    private void saveState() {
        Platform.setStorageMode(true);
        if (!cheatUsed) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                for (int i = 0; i < 4; ++i) {
                    dataOutputStream.writeInt(stars[i]);
                }
                for (int i = 0; i < 4; ++i) {
                    dataOutputStream.writeInt(unlocked[i]);
                }
                dataOutputStream.writeInt(selectedVariant);
                dataOutputStream.writeInt(careerStarted ? 1 : 0);
                for (int i = 0; i < 4; ++i) {
                    dataOutputStream.writeInt(variant[i]);
                }
                dataOutputStream.writeInt(tutorialShown ? 1 : 0);
                if (!hasRanking) {
                    for (int i = 0; i < 5; ++i) {
                        dataOutputStream.writeInt(topScores[i]);
                    }
                }
                Platform.saveRecord("SumJack", byteArrayOutputStream.toByteArray());
                return;
            }
            catch (IOException ex) {
                return;
            }
        }
    }

    /**
     * Defaults are set first so a missing record gives a fresh career. A record that ends early
     * stops the read, keeping the values read so far and the defaults for the rest.
     */
    private void restoreState() {
        byte[] record = Platform.loadRecord("SumJack");
        for (int i = 0; i < 4; ++i) {
            stars[i] = 0;
            unlocked[i] = 0;
        }
        unlocked[0] = 1;
        selectedVariant = 0;
        careerStarted = false;
        if (record != null) {
            try {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                for (int i = 0; i < 4; ++i) {
                    stars[i] = dataInputStream.readInt();
                }
                for (int i = 0; i < 4; ++i) {
                    unlocked[i] = dataInputStream.readInt();
                }
                selectedVariant = dataInputStream.readInt();
                careerStarted = (dataInputStream.readInt() == 1);
                for (int i = 0; i < 4; ++i) {
                    variant[i] = dataInputStream.readInt();
                }
                tutorialShown = (dataInputStream.readInt() == 1);
                if (!hasRanking) {
                    for (int i = 0; i < 5; ++i) {
                        topScores[i] = dataInputStream.readInt();
                    }
                }
                return;
            }
            catch (IOException ex) {
                return;
            }
        }
    }

    /**
     * Returns the index of the first group listing the screen, or -1 when none does.
     */
    private static int findGroup(int screen) {
        for (int i = 0; i < JackScreen.groups.length; ++i) {
            for (int j = 0; j < JackScreen.groups[i].length; ++j) {
                if (JackScreen.groups[i][j] == screen) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Screens for which loadStep calls host.load during group loading. onShow unloads several of
     * these others itself.
     */
    private static boolean isPreloaded(int screen) {
        return screen != 4
        && screen != 6
        && screen != 3
        && screen != 25
        && screen != 22
        && screen != 32
        && screen != 30
        && screen != 31
        && screen != 20
        && screen != 21
        && screen != 23
        && screen != 24;
    }

    /**
     * Masking with 0xFF wraps any index into the table, so 256 reads entry 0 and -1 reads entry
     * 255.
     */
    private int sampleTable(int index) {
        return sineTable[index & 0xFF];
    }

    /**
     * value is a table index in sixteenths, blended linearly between two entries. For value 20 the
     * weight is 4 and the base is 1, giving (t[2] * 4 + t[1] * 12) >> 4, and multiples of 16 hit a
     * table entry exactly.
     */
    private int interpolate(int value) {
        int weight = value & 15;
        int baseIndex = value >> 4;
        return (sampleTable(baseIndex + 1) * weight
            + sampleTable(baseIndex) * (16 - weight)) >> 4;
    }

    public final void setGrid(Menu item, int layout, int slots, int align) {
        item.setGrid(layout, slots, align);
    }

    public final void setLabel(int screen, Menu item, String label, Image image, int align) {
        // Screens 30 and 31 replace the label with text 202 when the variant saved before the last
        // reset was 1.
        if ((screen == 30 || screen == 31) && savedVariant == 1) {
            label = Platform.getText(202);
        }
        // When an image is given the text label is omitted.
        item.setTitle((image == null) ? label : null, image, align);
    }

    public final void configure(Menu item, int key, int value) {
        item.configure(key, value);
    }

    /**
     * Lists the screen and command pairs hidden from menus. For example, command 3 on screen 0 is
     * hidden without a ranking and command 2 there is hidden with one.
     */
    private boolean isEnabled(int screen, int command) {
        if (!((screen == 8 && command == 2)
            || (screen == 16 && command == 4)
            || (Platform.getLanguages().length <= 1 && screen == 8 && command == 4)
            || (!hasShare && screen == 0 && command == 6)
            || (!hasExtra && screen == 0 && command == 5)
            || (!hasRanking && screen == 0 && command == 3)
            || (hasRanking && screen == 0 && command == 2)
            || (screen == 8 && command == 1)
            || (screen == 16 && command == 3)
            || (!hasPortal && screen == 0 && command == 0))) {
            return true;
        }
        return false;
    }

    public final void addButton(int screen, Menu item, int command, int style, String label, Image[] images, int align) {
        if (isEnabled(screen, command)) {
            // When a portal is present, its own label replaces the one given for command 0 on
            // screen 0.
            if (screen == 0 && command == 0 && hasPortal) {
                label = portal.getLabel();
            }
            item.setItem(command, style, label, images, align);
        }
    }

    public final void addChoice(int screen, Menu item, int command, String label, Image[] images, String[] options, Image[] icons, int align) {
        if (isEnabled(screen, command)) {
            item.setChoice(command, label, images, options, icons, align);
        }
    }

    public final void addText(Menu item, int x, int y, String label, String options, Image[] images, int value, int align) {
        item.setText(x, y, label, options, images, value, align);
    }

    /**
     * Makes the next update call return 129 once, whatever screen it is given.
     */
    public final void requestRedraw() {
        skipNext = true;
    }

    private void initParticles() {
        for (int i = 0; i < 4; i++) {
            particleActive[i] = false;
            // Each slot first waits 300 ms plus engine.random(65535) % 300 before its first burst.
            particleTimer[i] = 300 + engine.random(65535) % 300;
        }
    }

    /**
     * Fills a slot with a 20-particle burst of one of three kinds chosen at random: an even ring
     * with its own random speed per particle, an even ring with nearly equal speeds, or random
     * directions. Each kind has its own colour. With angle = 256 * 5 / 20 = 64 the table gives vx
     * = 16 and vy = 0, and velocity is that unit times speed.
     */
    private void spawnParticle(int slot, int x, int y) {
        // Lifetime is 1400 ms plus a random share of up to 899 ms. drawParticles uses the
        // remaining time to pick a sprite and frame.
        particleTimer[slot] = 1400 + Math.abs(engine.random(65535) % 900);
        int kind = Math.abs(engine.random(65535) % 3);
        if (kind == 0) {
            for (int i = 0; i < 20; ++i) {
                final int pos = i << 1;
                final int angle = 256 * i / 20;
                final int speed = 1024 + engine.random(65535) % 700;
                final int vx = 16 * interpolate(angle << 4) >> 16;
                final int vy = 16 * interpolate(angle + 64 << 4) >> 16;
                this.particleX[slot][pos] = x << 8;
                this.particleY[slot][pos] = y << 8;
                this.particleX[slot][pos + 1] = vx * speed;
                this.particleY[slot][pos + 1] = vy * speed;
            }
            particleColor[slot] = 16711680;
        }
        if (kind == 1) {
            final int baseSpeed = 1500 + engine.random(65535) % 200;
            for (int j = 0; j < 20; ++j) {
                final int pos = j << 1;
                final int angle = 256 * j / 20;
                final int speed = baseSpeed + engine.random(65535) % 100;
                final int vx = 16 * interpolate(angle << 4) >> 16;
                final int vy = 16 * interpolate(angle + 64 << 4) >> 16;
                particleX[slot][pos] = x << 8;
                particleY[slot][pos] = y << 8;
                particleX[slot][pos + 1] = vx * speed;
                particleY[slot][pos + 1] = vy * speed;
            }
            particleColor[slot] = 65280;
        }
        if (kind == 2) {
            for (int k = 0; k < 20; ++k) {
                final int pos = k << 1;
                final int angle = engine.random(65535) % 256;
                final int speed = 1024 + engine.random(65535) % 700;
                final int vx = 16 * interpolate(angle << 4) >> 16;
                final int vy = 16 * interpolate(angle + 64 << 4) >> 16;
                this.particleX[slot][pos] = x << 8;
                this.particleY[slot][pos] = y << 8;
                this.particleX[slot][pos + 1] = vx * speed;
                this.particleY[slot][pos + 1] = vy * speed;
            }
            particleColor[slot] = 255;
        }
        particleActive[slot] = true;
    }

    /**
     * When a slot's timer runs out a new burst spawns at a random x and a y in the upper half.
     * Each particle moves by (v * delta >> 16) << 4 and adds a fixed 150 downward per call. With v
     * = 16 * 1024 and delta 50 that is 12 << 4 = 192, or 0.75 pixel.
     */
    private void updateParticles(final int delta) {
        final int width = Platform.getWidth();
        final int height = Platform.getHeight();
        for (int i = 0; i < 4; ++i) {
            particleTimer[i] -= delta;
            if (particleTimer[i] <= 0) {
                spawnParticle(i, engine.random(65536) % width, (height >> 1) - Math.abs(engine.random(65535) % (height >> 1)));
            }
            if (particleActive[i]) {
                for (int j = 0; j < 20; ++j) {
                    final int pos = j << 1;
                    particleX[i][pos] += (particleX[i][pos + 1] * delta >> 16) << 4;
                    particleY[i][pos] += (particleY[i][pos + 1] * delta >> 16 << 4) + 150;
                }
            }
        }
    }

    /**
     * Picks a sprite and frame from the remaining lifetime: at 1050 ms and above, starOn frame 0;
     * from 700, starOn frame 1; from 350, starOff frame 0; below that, starOff frame 1. Positions
     * are converted from 1/256 to whole pixels, and x is shifted and taken modulo the screen
     * width.
     */
    private void drawParticles(final Graphics graphics, final int shift) {
        final int width = Platform.getWidth();
        for (int i = 0; i < 4; ++i) {
            if (particleActive[i]) {
                Sprite sprite;
                if (particleTimer[i] >= 700) {
                    sprite = starOnSprite;
                    if (particleTimer[i] >= 1050) {
                        sprite.setAnimation(0);
                    } else {
                        sprite.setAnimation(1);
                    }
                }
                else {
                    sprite = starOffSprite;
                    if (particleTimer[i] >= 350) {
                        sprite.setAnimation(0);
                    } else {
                        sprite.setAnimation(1);
                    }
                }
                for (int j = 0; j < 20; ++j) {
                    final int pos = j << 1;
                    final int px = particleX[i][pos] >> 8;
                    final int py = particleY[i][pos] >> 8;
                    sprite.paint(graphics, (px + shift) % width, py);
                }
            }
        }
    }

}
