// Stand-in for the phone's online service: the extra-content screen.
import javax.microedition.lcdui.Graphics;

public final class ExtraScreen {
    private static boolean left;

    public static final int update(int delta) {
        if (left) {
            left = false;
            return 1;
        }
        return 0;
    }

    public static final void paint(Graphics g) {
        int h = g.getFont().getHeight();
        g.setColor(0);
        g.drawString("Extra (stand-in)", Platform.getWidth() >> 1, h, Graphics.TOP | Graphics.HCENTER);
        g.drawString("No extra content here.", Platform.getWidth() >> 1, h * 3, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void keyEvent(int key, int action) {
        if (action == 0 && key == -7) {
            left = true;
        }
    }
}
