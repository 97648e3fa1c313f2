// Stand-in for the phone's online service: the games portal.
import javax.microedition.lcdui.Graphics;

public final class Portal {
    private boolean opened;

    public final String getLabel() {
        return GameApp.getInstance().getAppProperty("Portal-Label");
    }

    public final boolean open(int mode) {
        opened = getLabel() != null;
        return opened;
    }

    public final int update(int delta) {
        return opened ? 0 : 4;
    }

    public final void paint(Graphics g) {
        int h = g.getFont().getHeight();
        int x = Platform.getWidth() >> 1;
        String label = getLabel();
        g.setColor(0);
        g.drawString(label == null ? "" : label, x, h, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Games portal stand-in", x, h * 3, Graphics.TOP | Graphics.HCENTER);
    }

    public final void keyEvent(int key, int action) {
        if (action == 0 && (key == -7 || key == -5 || key == 53)) {
            opened = false;
        }
    }
}
