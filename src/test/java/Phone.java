/*
 * Launches the DCJack MIDlet through MicroEmulator's Headless entry point with file-based record
 * stores under target/phone, then drives it by calling its frame, paint and keyEvent methods
 * directly. The press, reach and choose helpers build on frames, and start and play chain them
 * into fixed routes through the game's node numbers. The screen image is shared by every Phone,
 * while erase and saveProgress act on stored records.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Boots the real MIDlet in MicroEmulator's headless mode and drives its frame step and keys.
final class Phone {
    static final int FIRE = -5;
    static final int BACK = -7;
    private static final File HOME = new File("target/phone");
    private static Image screen;
    final DCJack app;

    static {
        // Set in the static initializer so it is already in place when the constructor first calls
        // Headless.main, which keeps the record files that erase looks for under
        // HOME/.microemulator.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    /**
     * Deletes only the files one level inside each suite folder; listFiles gives null for a folder
     * that is missing, so a fresh HOME is simply skipped.
     */
    static void erase() {
        File[] suites = new File(HOME, ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] records = suites[i].listFiles();
            for (int j = 0; records != null && j < records.length; j++) {
                records[j].delete();
            }
        }
    }

    /**
     * Each value becomes four big-endian bytes, so {3, 7} is stored as an 8-byte record under the
     * name "SumJack".
     */
    static void saveProgress(int[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
        Platform.saveRecord("SumJack", bytes.toByteArray());
    }

    Phone(boolean descriptor) {
        Platform.setStorageMode(false);
        Platform.stopMusic();
        // With descriptor set, properties come from stubs/jack.jad, which is where the Portal
        // stub's getAppProperty("Portal-Label") can find a value.
        org.microemu.app.Headless.main(descriptor
            ? new String[]{"--usesystemclassloader", "--rms", "file", "--propertiesjad", "stubs/jack.jad", "DCJack"}
            : new String[]{"--usesystemclassloader", "--rms", "file", "DCJack"});
        app = (DCJack) GameApp.getInstance();
        app.pauseApp();
    }

    /**
     * Each step passes 50 to frame; the single paint afterwards draws into a 176x220 image created
     * on first use, so the drawing code runs even though nothing is displayed.
     */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            app.frame(50);
        }
        if (screen == null) {
            screen = Image.createImage(176, 220);
        }
        app.paint(screen.getGraphics());
    }

    void press(int key) {
        // Action 0 then 1 is a press and release, and the three frames give the game time to react
        // before the next step.
        app.keyEvent(key, 0);
        app.keyEvent(key, 1);
        frames(3);
    }

    void reach(int node) {
        // Stops after 3000 frames, at which point the assertion reports the expected node against
        // the one actually reached.
        for (int i = 0; i < 3000 && app.node != node; i++) {
            frames(1);
        }
        assertEquals(node, app.node);
    }

    // Moves the selection down to the element showing text id, selects it and waits for node.
    void choose(int id, int node) {
        String label = Platform.getText(id);
        // Key -2 moves the selection down, at most 20 times; startsWith lets a label that has more
        // text after the id's text still match.
        for (int i = 0; i < 20 && !app.menu.labels[app.menu.selected].startsWith(label); i++) {
            press(-2);
        }
        assertTrue(app.menu.labels[app.menu.selected].startsWith(label));
        press(FIRE);
        reach(node);
    }

    String text() {
        // For example, title T with one element labelled L and text X gives "T|L|X|".
        StringBuffer all = new StringBuffer(app.menu.title + "|");
        for (int i = 0; i < app.menu.labels.length; i++) {
            all.append(app.menu.labels[i]).append('|').append(app.menu.texts[i]).append('|');
        }
        return all.toString();
    }

    boolean shows(int id) {
        return text().indexOf(Platform.getText(id)) >= 0;
    }

    // From the start to the main menu, answering the sound question.
    void start(boolean sound) {
        // The run reaches either node 26 first, which Fire moves past, or node 15 directly; text
        // id 3 or 4 then picks the sound answer.
        for (int i = 0; i < 3000 && app.node != 15 && app.node != 26; i++) {
            frames(1);
        }
        if (app.node == 26) {
            press(FIRE);
        }
        reach(15);
        choose(sound ? 3 : 4, 30);
        press(53);
        // Same pattern: node 135 may come up before the main menu at node 0 and is passed with
        // Fire.
        for (int i = 0; i < 3000 && app.node != 0 && app.node != 135; i++) {
            frames(1);
        }
        if (app.node == 135) {
            press(FIRE);
        }
        reach(0);
    }

    // Plays one round: every key each frame until it ends, or none.
    void play(boolean keys) {
        // Key 53 starts the round; while the node stays 129, keys 49 to 57 are each pressed and
        // released before every frame if keys is set.
        press(53);
        for (int i = 0; i < 3000 && app.node == 129; i++) {
            for (int key = 49; keys && key <= 57; key++) {
                app.keyEvent(key, 0);
                app.keyEvent(key, 1);
            }
            frames(1);
        }
        assertTrue(app.node != 129);
    }
}
