/*
 * Loads and plays flat-shaded sprites stored as a short array of rectangles in the layout
 * described below. loadData reads that array from a resource. A Sprite tracks the current
 * animation, frame and elapsed time: update advances frames by elapsed milliseconds, and paint
 * fills each part rectangle of the current frame. Offsets are found by walking the variable-length
 * records from index 5 on every call.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Data: w, h, anchorX, anchorY, animations; per animation frames, msPerFrame;
// per frame parts, then kind (0xRGB colour), x, y, w, h per part, placed from the anchor.
public final class Sprite {
    private short[] data;
    private boolean loop;
    private int animation = -1;
    private int frame;
    private int time;

    public static short[] loadData(int id) {
        // Fallback with zero size and zero animations; a Sprite built on it keeps animation at -1,
        // so update and paint do nothing.
        short[] data = {0, 0, 0, 0, 0};
        try {
            InputStream in = Sprite.class.getResourceAsStream("/sprite" + id);
            if (id != -1 && in != null) {
                DataInputStream stream = new DataInputStream(in);
                // The first short gives the number of shorts that follow.
                data = new short[stream.readShort()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = stream.readShort();
                }
                stream.close();
            }
        } catch (Exception e) {
        }
        return data;
    }

    public static Image loadImage(int id, int animation, int frame) {
        Sprite sprite = new Sprite(loadData(id), false);
        sprite.setAnimation(animation);
        if (sprite.animation >= 0) {
            // Clamps the requested frame to the last frame of the animation.
            sprite.frame = Math.min(frame, sprite.data[sprite.animationOffset()] - 1);
        }
        // The size is at least 1×1 because createImage rejects zero sizes, and parts are painted
        // relative to the anchor so they land inside the box.
        Image image = Image.createImage(Math.max(1, sprite.getWidth()), Math.max(1, sprite.getHeight()));
        sprite.paint(image.getGraphics(), sprite.getAnchorX(), sprite.getAnchorY());
        return image;
    }

    public Sprite(short[] data, boolean loop) {
        this.data = data;
        this.loop = loop;
        setAnimation(0);
    }

    public final void setAnimation(int n) {
        // Selecting the current animation again keeps its progress; indexes at or beyond the
        // animation count are ignored.
        if (n != animation && n < data[4]) {
            animation = n;
            frame = 0;
            time = 0;
        }
    }

    public final void update(int delta) {
        if (animation < 0) {
            return;
        }
        int offset = animationOffset();
        time += delta;
        // Can advance several frames in one call: at 100 ms per frame, 250 ms elapsed moves two
        // frames and leaves 50 ms over. A non-looping sprite stays on its last frame, and 0 ms per
        // frame never advances.
        while (data[offset + 1] > 0 && time >= data[offset + 1]) {
            time -= data[offset + 1];
            if (frame + 1 < data[offset]) {
                frame++;
            } else if (loop) {
                frame = 0;
            }
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (animation < 0) {
            return;
        }
        int offset = getFrameOffset();
        for (int part = 0; part < data[offset]; part++) {
            int p = offset + 1 + part * 5;
            int kind = data[p];
            // Each 4-bit channel is multiplied by 17 to fill 8 bits, so 0xF80 becomes 0xFF8800.
            g.setColor((kind >> 8 & 15) * 0x110000 | (kind >> 4 & 15) * 0x1100 | (kind & 15) * 0x11);
            g.fillRect(x + data[p + 1], y + data[p + 2], data[p + 3], data[p + 4]);
        }
    }

    private int animationOffset() {
        int offset = 5;
        // Each animation takes a 2-short header plus, for each frame, one part count and five
        // shorts per part.
        for (int a = 0; a < animation; a++) {
            int frames = data[offset];
            offset += 2;
            for (int f = 0; f < frames; f++) {
                offset += 1 + data[offset] * 5;
            }
        }
        return offset;
    }

    public final int getFrameOffset() {
        int offset = animationOffset() + 2;
        for (int f = 0; f < frame; f++) {
            offset += 1 + data[offset] * 5;
        }
        return offset;
    }

    public final short[] getFrameData() {
        return data;
    }

    public final int getWidth() {
        return data[0];
    }

    public final int getHeight() {
        return data[1];
    }

    public final int getAnchorX() {
        return data[2];
    }

    public final int getAnchorY() {
        return data[3];
    }
}
