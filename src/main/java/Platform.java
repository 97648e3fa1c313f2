/*
 * Static services for the rest of the game: display size and repaint through the app's canvas, a
 * text table loaded per language from resources, key mapping onto keypad codes, one-record
 * persistent stores, MIDI music playback, and Ranking and Portal objects created on first use.
 * Text ids index the table that loadLanguage swaps in, so getText returns null for any id the
 * loaded file does not define.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class Platform {
    private static final String[][] languages = {{"English", "en"}, {"Français", "fr"}};
    /**
     * Table of 256 text ids, replaced as a whole by loadLanguage.
     */
    private static String[] texts = new String[256];
    private static String languageCode;
    /**
     * When true, opened record stores are cached in stores and stay open; when false each is
     * closed after use.
     */
    private static boolean storageMode;
    private static Hashtable stores = new Hashtable();
    private static Player player;
    /**
     * Id of the music last asked for, or -1 when stopped; it is set before the player is created,
     * so it holds even if creation fails.
     */
    static int track = -1;
    private static int musicVolume = 3;
    static int soundVolume = 3;
    private static Ranking ranking;
    private static Portal portal;

    private static Canvas canvas() {
        return GameApp.getInstance().canvas;
    }

    public static int getWidth() {
        return canvas().getWidth();
    }

    public static int getHeight() {
        return canvas().getHeight();
    }

    public static int getBarHeight() {
        // Soft-key bar height: one default-font line plus 4 pixels.
        return Font.getDefaultFont().getHeight() + 4;
    }

    public static void resetScreen() {
        canvas().setFullScreenMode(true);
    }

    public static void repaintNow() {
        canvas().repaint();
        canvas().serviceRepaints();
    }

    public static String getText(int id) {
        return texts[id];
    }

    /**
     * Replaces % followed by one digit d with tokens[d]: "%0 of %1" with {"5", "9"} gives "5 of
     * 9". A % whose next character is not a token index, or that ends the template, is copied as
     * is.
     */
    public static String format(String template, String[] tokens) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            int n = (i + 1 < template.length()) ? template.charAt(i + 1) - '0' : -1;
            if (c == '%' && n >= 0 && n < tokens.length) {
                out.append(tokens[n]);
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String[][] getLanguages() {
        return languages;
    }

    /**
     * Reads resource /lang<pack>_<code>.txt as UTF-8, so pack 0 and "fr" give /lang0_fr.txt, and
     * parses lines of id=text. texts and the code change only after the whole file parses; a
     * missing file, a bad id or an id of 256 or more abandons the load and keeps the previous
     * table.
     */
    public static void loadLanguage(int pack, String code) {
        try {
            InputStream in = Platform.class.getResourceAsStream("/lang" + pack + "_" + code + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer all = new StringBuffer();
            for (int c = reader.read(); c != -1; c = reader.read()) {
                all.append((char) c);
            }
            // A final newline makes the last line parse even when the file lacks one.
            String data = all.append('\n').toString();
            String[] loaded = new String[texts.length];
            for (int start = 0, end; (end = data.indexOf('\n', start)) >= 0; start = end + 1) {
                int equals = data.indexOf('=', start);
                // Lines with no = before their end, or starting with =, are skipped.
                if (equals > start && equals < end) {
                    StringBuffer text = new StringBuffer(data.substring(equals + 1, end));
                    // Scans backward so merging a backslash-n pair into one newline never shifts
                    // positions still to be checked: a\nb becomes a, newline, b.
                    for (int i = text.length() - 2; i >= 0; i--) {
                        if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
                            text.deleteCharAt(i + 1);
                            text.setCharAt(i, '\n');
                        }
                    }
                    loaded[Integer.parseInt(data.substring(start, equals).trim())] = text.toString();
                }
            }
            reader.close();
            texts = loaded;
            languageCode = code;
        } catch (Exception e) {
        }
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    /**
     * Matches the device locale's prefix against the language codes, so fr-FR gives 1; no locale
     * or no match gives 0.
     */
    public static int getDefaultLanguage() {
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < languages.length; i++) {
            if (locale.startsWith(languages[i][1])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Turns the fire and direction game actions into keypad codes 5, 2, 4, 6 and 8 so menus handle
     * one key set; codes the canvas rejects, or with no such action, come back unchanged.
     */
    public static int mapKey(int keyCode) {
        int action = 0;
        try {
            action = canvas().getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            default:
                return keyCode;
        }
    }

    public static String getFeature(int n) {
        // Returns null when the application descriptor has no Feature-n property.
        return GameApp.getInstance().getAppProperty("Feature-" + n);
    }

    /**
     * Opens the named store, creating it if needed; it is cached only in storage mode, so outside
     * it each call opens it afresh.
     */
    private static RecordStore openStore(String name) throws Exception {
        RecordStore store = (RecordStore) stores.get(name);
        if (store == null) {
            store = RecordStore.openRecordStore(name, true);
            if (storageMode) {
                stores.put(name, store);
            }
        }
        return store;
    }

    private static void closeStore(RecordStore store) {
        if (!storageMode) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each store holds one record with id 1: the first save adds it, later saves overwrite it.
     * Failures are ignored.
     */
    public static void saveRecord(String name, byte[] bytes) {
        try {
            RecordStore store = openStore(name);
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            closeStore(store);
        } catch (Exception e) {
        }
    }

    /**
     * Returns record 1, or null when the store is empty or any step fails.
     */
    public static byte[] loadRecord(String name) {
        byte[] bytes = null;
        try {
            RecordStore store = openStore(name);
            if (store.getNumRecords() > 0) {
                bytes = store.getRecord(1);
            }
            closeStore(store);
        } catch (Exception e) {
        }
        return bytes;
    }

    // While on, the record stores stay open between saves; turning it off closes them.
    public static void setStorageMode(boolean on) {
        // The flag is set before closing so closeStore, which closes only outside storage mode,
        // closes every cached store.
        storageMode = on;
        if (!on) {
            for (java.util.Enumeration e = stores.elements(); e.hasMoreElements();) {
                closeStore((RecordStore) e.nextElement());
            }
            stores.clear();
        }
    }

    /**
     * Replaces any playing track with /music<id>.mid, played with the given loop count.
     */
    public static void playMusic(int id, int loops) {
        stopMusic();
        track = id;
        try {
            player = Manager.createPlayer(Platform.class.getResourceAsStream("/music" + id + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.realize();
            // Set after realize, because the player only hands out its controls once realized.
            setMusicVolume(musicVolume);
            player.start();
        } catch (Exception e) {
        }
    }

    public static void stopMusic() {
        track = -1;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void setMusicVolume(int volume) {
        musicVolume = volume;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Volume 3 gives level 99 on the 0 to 100 scale.
                control.setLevel(volume * 33);
            }
        }
    }

    public static void setSoundVolume(int volume) {
        soundVolume = volume;
    }

    /**
     * Created on first use and shared afterwards; getPortal works the same way.
     */
    public static Ranking getRanking() {
        if (ranking == null) {
            ranking = new Ranking();
        }
        return ranking;
    }

    public static Portal getPortal() {
        if (portal == null) {
            portal = new Portal();
        }
        return portal;
    }
}
