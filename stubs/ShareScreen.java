// Stand-in for the phone's online service: sharing a message.
// Fire "sends" it by printing it.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ShareScreen {
    static String message = "";
    private static boolean sent;
    private static boolean left;

    public static final void setMessage(String text) {
        message = text == null ? "" : text;
    }

    public static final int update(int delta) {
        if (left) {
            left = false;
            sent = false;
            return 1;
        }
        return 0;
    }

    public static final void paint(Graphics g) {
        Font font = g.getFont();
        int h = font.getHeight();
        int width = Platform.getWidth() - 2 * h;
        int y = h;
        g.setColor(0);
        g.drawString("Share (stand-in)", Platform.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += h;
        String[] lines = Menu.wrapText(message, font, width);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], h, y += h, Graphics.TOP | Graphics.LEFT);
        }
        if (sent) {
            g.drawString("Sent", h, y + 2 * h, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void keyEvent(int key, int action) {
        if (action != 0) {
            return;
        }
        if (key == -7) {
            left = true;
        } else if ((key == -5 || key == 53) && !sent) {
            System.out.println("Share: " + message);
            sent = true;
        }
    }
}
