// Stand-in for the phone's online service: the online ranking.
// Keeps the submitted scores in memory and shows them.
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Ranking {
    private Hashtable boards = new Hashtable();
    private int shown;
    private boolean left;

    public final void submit(int board, int[] values, Object extra) {
        Integer id = new Integer(board);
        Vector scores = (Vector) boards.get(id);
        if (scores == null) {
            scores = new Vector();
            boards.put(id, scores);
        }
        int value = values[0];
        int i = 0;
        while (i < scores.size() && ((Integer) scores.elementAt(i)).intValue() >= value) {
            ++i;
        }
        scores.insertElementAt(new Integer(value), i);
    }

    public final int[] getScores(int board, int count) {
        int[] result = new int[count];
        Vector scores = (Vector) boards.get(new Integer(board));
        for (int i = 0; scores != null && i < count && i < scores.size(); ++i) {
            result[i] = ((Integer) scores.elementAt(i)).intValue();
        }
        return result;
    }

    public final void open(int board) {
        shown = board;
        left = false;
    }

    public final int update(int delta) {
        return left ? 1 : 0;
    }

    public final void paint(Graphics g) {
        int h = g.getFont().getHeight();
        int y = h;
        g.setColor(0);
        g.drawString("Ranking (stand-in)", Platform.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
        int[] scores = getScores(shown, 5);
        for (int i = 0; i < 5; ++i) {
            y += h + 2;
            g.drawString((i + 1) + ". " + scores[i], h, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void keyEvent(int key, int action) {
        if (action == 0 && key == -7) {
            left = true;
        }
    }
}
