package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite sheet cut into frames by its frame table (.ssd): a short frame count, then six
// shorts a frame: source x, source y, width, height, and the offset x, y from the position
public final class FaceSprite {
    public Image image = null;
    public int[][] checkpoints2 = null;
    public int frame = 0;
    public int frameWidth = 0;
    public int x = 0;
    public int y = 0;

    public FaceSprite(Image image, InputStream in) throws IOException {
        this.image = image;
        DataInputStream dis = new DataInputStream(in);
        // The count and all six values are signed shorts.
        checkpoints2 = new int[dis.readShort()][6];
        for (int i = 0; i < checkpoints2.length; i++) {
            for (int j = 0; j < 6; j++) {
                checkpoints2[i][j] = dis.readShort();
            }
        }
        dis.close();
        setFrame(0);
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        // frame must be below the frame count.
        frameWidth = checkpoints2[frame][2];
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void paint(Graphics g) {
        drawFrame(g);
    }

    // Draws the current frame within the clip that the graphics context has
    public final void drawFrame(Graphics g) {
        int[] f = checkpoints2[frame];
        // A frame with no area draws nothing.
        if (f[2] > 0 && f[3] > 0) {
            // Transform 0 draws the region without rotation or mirroring.
            g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
        }
    }
}
