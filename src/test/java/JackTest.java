/*
 * JUnit tests that drive the whole game through the Phone harness: each builds a phone, optionally
 * seeds saved progress, then walks node ids by choosing texts, pressing keys and playing rounds.
 * They check the node reached, the texts shown, the language, the music track and how many scores
 * each ranking board holds. The node ids they expect follow DCJack's nodes and conditions tables,
 * so the tests depend on those tables and on the screen's answers at each condition.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JackTest {
    // stars, unlocked, career variant, career started, free-play variants, tutorial seen
    private static final int[] twoLevels = {1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1};

    @Before
    public void clean() {
        Phone.erase();
    }

    /**
     * Seeds progress through one Phone, then starts a new Phone that begins with that progress.
     */
    private Phone startWith(int[] progress, boolean descriptor) throws Exception {
        new Phone(descriptor);
        Phone.saveProgress(progress);
        Phone phone = new Phone(descriptor);
        phone.start(false);
        return phone;
    }

    /**
     * From the main menu, text 9 leads to node 3, whose first item targets condition 193; here it
     * must answer no, landing on node 4.
     */
    private void toLevels(Phone phone) {
        phone.choose(9, 3);
        phone.press(Phone.FIRE);
        phone.reach(4);
    }

    /**
     * Counts leading positive scores among the first 100 of a board; a new submission shows as
     * this count growing by one.
     */
    private int submitted(int board) {
        int[] scores = Platform.getRanking().getScores(board, 100);
        int n = 0;
        while (n < scores.length && scores[n] > 0) {
            n++;
        }
        return n;
    }

    /**
     * The first launch reaches language menu 26 through condition 203; after the choice, node 15
     * carries title text 5 in French, and a second launch must reach 15 without ever passing 26.
     */
    @Test
    public void firstStartAsksLanguageAndARestartKeepsIt() {
        Phone phone = new Phone(false);
        phone.reach(26);
        phone.press(-2);
        phone.press(Phone.FIRE);
        phone.reach(15);
        assertEquals("fr", Platform.getLanguageCode());
        assertEquals(Platform.getText(5), phone.app.menu.title);
        phone = new Phone(false);
        // Up to 3000 frames, failing as soon as 26 is shown.
        for (int i = 0; i < 3000 && phone.app.node != 15; i++) {
            assertTrue(phone.app.node != 26);
            phone.frames(1);
        }
        assertEquals("fr", Platform.getLanguageCode());
    }

    /**
     * Node 8's text 81 opens node 34, whose row returns to 8; after choosing, the main menu must
     * still show texts 9 and 16 in the new language.
     */
    @Test
    public void languageDialogSwitchesEveryMenuToFrench() {
        Phone phone = new Phone(false);
        phone.start(false);
        phone.choose(12, 8);
        phone.choose(81, 34);
        phone.press(-2);
        phone.press(Phone.FIRE);
        phone.reach(8);
        assertEquals("fr", Platform.getLanguageCode());
        phone.press(Phone.BACK);
        phone.reach(0);
        assertTrue(phone.shows(9) && phone.shows(16));
    }

    /**
     * Node 8 slot 0 is the sound choice (text 28, command 69); changing it one way must start a
     * track and the other way stop it, leaving track at -1.
     */
    @Test
    public void soundChoiceStartsAndStopsTheMusic() {
        Phone phone = new Phone(false);
        phone.start(false);
        assertEquals(-1, Platform.track);
        phone.choose(12, 8);
        phone.press(-4);
        assertEquals(196608, Platform.track);
        phone.press(-3);
        assertEquals(-1, Platform.track);
    }

    /**
     * The path 3, 5, 4, 6 ends on game node 129; a win must reach node 18, which from 129 means no
     * at 195, 197 and 202 and yes at 194, and add one score to board 0. Button 36 then goes
     * through condition 201 to 22 and through 192 to 4, where label 1 must start with text 105; a
     * loss must reach 17.
     */
    @Test
    public void careerWinGivesStarUnlockAndScoreAndLossGivesHint() {
        Phone phone = new Phone(true);
        phone.start(true);
        int ranked = submitted(0);
        phone.choose(9, 3);
        phone.choose(101, 5);
        phone.choose(102, 4);
        phone.choose(104, 6);
        phone.choose(24, 129);
        phone.play(true);
        phone.reach(18);
        assertTrue(phone.shows(120) && !phone.shows(121) && !phone.shows(125));
        assertEquals(ranked + 1, submitted(0));
        phone.choose(36, 22);
        assertTrue(phone.shows(123) && !phone.shows(128));
        phone.choose(36, 4);
        assertTrue(phone.app.menu.labels[1].startsWith(Platform.getText(105)));
        phone.press(-1);
        phone.choose(104, 6);
        phone.choose(24, 129);
        phone.play(false);
        phone.reach(17);
        assertTrue(phone.shows(119) && !phone.shows(124));
    }

    /**
     * With two stars seeded, node 6 shows text 141 and not text 142 filled with 1; a win then
     * shows 126 on node 18 and 128 on node 22, and a fresh start shows label 2 of node 4 starting
     * with text 106.
     */
    @Test
    public void unlockNeedsFourStarsAndStarLinesFollowTheLevel() throws Exception {
        Phone phone = startWith(new int[]{2, 1, 0, 0, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1}, false);
        toLevels(phone);
        phone.press(Phone.FIRE);
        phone.reach(6);
        assertTrue(phone.shows(141) && phone.text().indexOf(Platform.format(Platform.getText(142), new String[]{"1"})) < 0);
        phone.choose(24, 129);
        phone.play(true);
        phone.reach(18);
        assertTrue(phone.shows(126) && !phone.shows(125) && !phone.shows(121));
        phone.choose(36, 22);
        assertTrue(phone.shows(128) && !phone.shows(123));
        phone = new Phone(false);
        phone.start(false);
        toLevels(phone);
        assertTrue(phone.app.menu.labels[2].startsWith(Platform.getText(106)));
    }

    /**
     * After switching to French through 81 and 34, node 4's labels are checked exactly: texts 109
     * and 108 end with a space, and label 1 adds text 233 filled with text 115. Key -1 then leaves
     * the selection on 1.
     */
    @Test
    public void levelListShowsLockedCompletedAndNextStarInFrench() throws Exception {
        Phone phone = startWith(new int[]{3, 1, 0, 0, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1}, false);
        phone.choose(12, 8);
        phone.choose(81, 34);
        phone.press(-2);
        phone.press(Phone.FIRE);
        phone.press(Phone.BACK);
        toLevels(phone);
        String[] labels = phone.app.menu.labels;
        assertEquals(Platform.getText(109) + " ", labels[0]);
        assertEquals(Platform.getText(105) + " " + Platform.format(Platform.getText(233), new String[]{Platform.getText(115)}), labels[1]);
        assertEquals(Platform.getText(108) + " ", labels[2]);
        phone.press(-1);
        assertEquals(1, phone.app.menu.selected);
    }

    /**
     * With twoLevels, node 6 must show text 142 filled with 3 and not text 141.
     */
    @Test
    public void introCountsTheStarsStillNeeded() throws Exception {
        Phone phone = startWith(twoLevels, false);
        toLevels(phone);
        phone.press(Phone.FIRE);
        phone.reach(6);
        assertTrue(phone.text().indexOf(Platform.format(Platform.getText(142), new String[]{"3"})) >= 0);
        assertFalse(phone.shows(141));
    }

    /**
     * The seeded record puts the selection on slot 3 of node 4; winning it shows 137 on node 18,
     * then 36 leads through 201 and 192 to 31, 39 returns to 0, and node 3 shows 101 but not 100.
     */
    @Test
    public void lastStarCompletesCareerAndNewCareerStartsOver() throws Exception {
        Phone phone = startWith(new int[]{3, 3, 3, 2, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1}, false);
        toLevels(phone);
        assertEquals(3, phone.app.menu.selected);
        phone.press(Phone.FIRE);
        phone.reach(6);
        phone.choose(24, 129);
        phone.play(true);
        phone.reach(18);
        assertTrue(phone.shows(137));
        phone.choose(36, 31);
        phone.choose(39, 0);
        phone.choose(9, 3);
        assertTrue(phone.shows(101) && !phone.shows(100));
    }

    /**
     * Text 18 on node 3 leads through 6 to 129; key codes 49 to 57 are pressed every frame until
     * board -1 gains a score, within 2000 frames. After 20 more frames the node must still be 129;
     * a loss then reaches 25, whose text 8 returns to 0.
     */
    @Test
    public void endlessRunGoesOnPastItsGoalUntilTimeRunsOut() throws Exception {
        Phone phone = startWith(twoLevels, true);
        int stages = submitted(-1);
        phone.choose(9, 3);
        phone.choose(18, 6);
        phone.choose(24, 129);
        for (int i = 0; i < 2000 && submitted(-1) == stages; i++) {
            for (int key = 49; key <= 57; key++) {
                phone.app.keyEvent(key, 0);
            }
            phone.frames(1);
        }
        phone.frames(20);
        assertEquals(129, phone.app.node);
        assertEquals(stages + 1, submitted(-1));
        phone.play(false);
        phone.reach(25);
        phone.choose(8, 0);
    }

    /**
     * Without the descriptor node 0 shows 10 but none of 11, 13, 14 or 161; text 19 leads to 5 and
     * 103 to 4. After a win, node 12 must not show text 205 filled with five zeros.
     */
    @Test
    public void freePlayKeepsLocalHighScoresWithoutTheDescriptor() throws Exception {
        Phone phone = startWith(twoLevels, false);
        assertTrue(phone.shows(10) && !phone.shows(11) && !phone.shows(13) && !phone.shows(14) && !phone.shows(161));
        phone.choose(9, 3);
        phone.choose(19, 5);
        phone.choose(103, 4);
        assertEquals(Platform.getText(108), phone.app.menu.labels[2]);
        phone.press(Phone.FIRE);
        phone.reach(6);
        phone.choose(24, 129);
        phone.play(true);
        phone.reach(4);
        phone.press(Phone.BACK);
        phone.press(Phone.BACK);
        phone.reach(0);
        phone.choose(10, 12);
        String none = Platform.format(Platform.getText(205), new String[]{"0", "0", "0", "0", "0"});
        assertTrue(phone.text().indexOf(none) < 0);
    }

    /**
     * Text 20 on node 3 goes to 129 with no input; the loop waits up to 2000 frames for the node
     * to change, then expects node 0 and one new score on board -1.
     */
    @Test
    public void demoPlaysByItselfAndReturnsToTheMainMenu() throws Exception {
        Phone phone = startWith(twoLevels, true);
        int ranked = submitted(-1);
        phone.choose(9, 3);
        phone.choose(20, 129);
        for (int i = 0; i < 2000 && phone.app.node == 129; i++) {
            phone.frames(1);
        }
        phone.reach(0);
        assertEquals(ranked + 1, submitted(-1));
    }

    /**
     * Music is turned on in node 8 before a level starts from node 4. Back on 129 must open node
     * 68, whose text 26 resumes; hiding and showing the app must bring back 68 with the music
     * stopped, resuming restarts it, and turning sound off through 12 and node 16 keeps it off on
     * resume.
     */
    @Test
    public void pauseAndAnInterruptionOpenThePauseMenuAndResumeReturns() throws Exception {
        Phone phone = startWith(twoLevels, false);
        phone.choose(12, 8);
        phone.press(-4);
        phone.press(Phone.BACK);
        toLevels(phone);
        phone.press(-1);
        phone.press(Phone.FIRE);
        phone.reach(6);
        phone.choose(24, 129);
        assertEquals(262144, Platform.track);
        phone.press(Phone.BACK);
        phone.reach(68);
        phone.choose(26, 129);
        phone.app.hideNotify();
        phone.app.showNotify();
        phone.frames(5);
        phone.reach(68);
        assertEquals(-1, Platform.track);
        phone.choose(26, 129);
        assertEquals(262144, Platform.track);
        phone.press(Phone.BACK);
        phone.reach(68);
        phone.choose(12, 16);
        phone.press(-3);
        phone.press(Phone.BACK);
        phone.reach(68);
        phone.choose(26, 129);
        assertEquals(-1, Platform.track);
    }

    /**
     * With the descriptor, node 0's label 0 is the portal label, and texts 11, 14 and 13 open 131,
     * 132 and 133, each returning to 0. ShareScreen.message must hold text 99 filled with board
     * 0's best score; slot 0 is then selected and fire opens 137.
     */
    @Test
    public void rankingShareExtraAndPortalOpenAndCloseWithTheDescriptor() throws Exception {
        Phone phone = startWith(twoLevels, true);
        assertFalse(phone.shows(10));
        assertEquals(Platform.getPortal().getLabel(), phone.app.menu.labels[0]);
        int[] items = {11, 14, 13};
        int[] nodes = {131, 132, 133};
        for (int i = 0; i < 3; i++) {
            phone.choose(items[i], nodes[i]);
            phone.press(Phone.BACK);
            phone.reach(0);
        }
        String best = "" + Platform.getRanking().getScores(0, 1)[0];
        assertEquals(Platform.format(Platform.getText(99), new String[]{best}), ShareScreen.message);
        for (int i = 0; i < 9 && phone.app.menu.selected != 0; i++) {
            phone.press(-1);
        }
        phone.press(Phone.FIRE);
        phone.reach(137);
        phone.press(Phone.BACK);
        phone.reach(0);
    }

    /**
     * Node 8's text 40 opens 14, whose text 3 leads back to 8; afterwards node 4's label 1 must
     * read text 108 alone.
     */
    @Test
    public void eraseProgressLocksTheLevelsAgain() throws Exception {
        Phone phone = startWith(twoLevels, false);
        phone.choose(12, 8);
        phone.choose(40, 14);
        phone.choose(3, 8);
        phone.press(Phone.BACK);
        phone.choose(9, 3);
        phone.choose(101, 5);
        phone.press(Phone.FIRE);
        phone.reach(4);
        assertEquals(Platform.getText(108), phone.app.menu.labels[1]);
    }

    /**
     * Node 9's entries open pages 20, 21, 23 and 24; page 21 must show title 170 and text 175
     * filled with 105, back returns through 9 to 0, and text 16 opens node 19 showing 42.
     */
    @Test
    public void helpPagesAndAboutShowTheirTexts() throws Exception {
        Phone phone = startWith(twoLevels, false);
        phone.choose(15, 9);
        phone.choose(170, 21);
        assertTrue(phone.shows(170) && phone.text().indexOf(Platform.format(Platform.getText(175), new String[]{Platform.getText(105)})) >= 0);
        phone.press(Phone.BACK);
        phone.reach(9);
        phone.press(Phone.BACK);
        phone.reach(0);
        phone.choose(16, 19);
        assertTrue(phone.shows(42));
        phone.press(Phone.BACK);
        phone.reach(0);
    }

    /**
     * An eight-key sequence typed on node 0 must open levels the seeded record keeps locked, so
     * node 4 lacks text 108; a win then adds nothing to board 0, and after a restart label 0 is
     * text 104 with 233 filled with 114.
     */
    @Test
    public void cheatOpensLevelsButNothingIsSavedOrSubmitted() throws Exception {
        Phone phone = startWith(new int[]{0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1}, true);
        int ranked = submitted(0);
        int[] code = {50, 52, 50, 54, 55, 52, 54, 54};
        for (int i = 0; i < code.length; i++) {
            phone.press(code[i]);
        }
        phone.choose(9, 3);
        phone.choose(19, 5);
        phone.press(Phone.FIRE);
        phone.reach(4);
        assertFalse(phone.shows(108));
        phone.press(Phone.BACK);
        phone.reach(3);
        phone.choose(100, 4);
        phone.press(Phone.FIRE);
        phone.reach(6);
        phone.choose(24, 129);
        phone.play(true);
        phone.reach(18);
        assertEquals(ranked, submitted(0));
        phone = new Phone(true);
        phone.start(false);
        toLevels(phone);
        assertEquals(Platform.getText(104) + Platform.format(Platform.getText(233), new String[]{Platform.getText(114)}), phone.app.menu.labels[0]);
    }

    /**
     * A record of only 8 entries, shorter than twoLevels, must still be read: node 4's label 1 is
     * text 105 with 233 filled with 116.
     */
    @Test
    public void recordCutShortKeepsWhatItHolds() throws Exception {
        Phone phone = startWith(new int[]{0, 2, 0, 0, 1, 1, 0, 0}, false);
        phone.choose(9, 3);
        phone.choose(101, 5);
        phone.press(Phone.FIRE);
        phone.reach(4);
        assertEquals(Platform.getText(105) + Platform.format(Platform.getText(233), new String[]{Platform.getText(116)}), phone.app.menu.labels[1]);
    }

    /**
     * Text 17 on node 0 carries command 44 and no target, so the node stays 0; the test expects no
     * MIDlet context to remain afterwards.
     */
    @Test
    public void exitEndsTheMidlet() {
        Phone phone = new Phone(false);
        phone.start(false);
        phone.choose(17, 0);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(phone.app));
    }
}
