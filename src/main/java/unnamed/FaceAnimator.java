/*
 * Keeps one lazily created shared instance that draws an animated face for either a left or a
 * right side from a single FaceSprite. Each side has its own eye timer, eye index and offset
 * countdown, and each draw call advances them by the elapsed time it is given. A draw call then
 * paints five frames at one position in a fixed order, so later frames cover earlier ones.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FaceAnimator {
    private FaceSprite faceSprite;
    private static FaceAnimator instance;
    private long rightTimer = 0L;
    private long leftTimer = 0L;
    private int rightFrame = 0;
    private int leftFrame = 0;
    private int rightOffset;
    private int leftOffset;
    private Random random = new Random();

    private FaceAnimator() {
        instance = this;
        try {
            faceSprite = new FaceSprite(
                    Image.createImage("/face.png"),
                    getClass().getResourceAsStream("/face.ssd"));
        } catch (IOException e) {
        }
        // Masking nextInt keeps timers at 0 to 511 and offsets at 0 to 32767, never negative, so
        // the two sides start out of step.
        rightTimer = random.nextInt() & 0x1ff;
        leftTimer = random.nextInt() & 0x1ff;
        rightOffset = random.nextInt() & 0x7fff;
        leftOffset = random.nextInt() & 0x7fff;
    }

    public static FaceAnimator getInstance() {
        if (instance == null) {
            new FaceAnimator();
        }
        return instance;
    }

    public final void draw(Graphics g, boolean left, int emotionType,
            long elapsedTime, int x, int y) {
        int firstFrame = 0;
        int emotionFrame = 0;
        int eyeNumber = 0;
        int offset = 0;
        if (left) {
            leftTimer -= elapsedTime;
            if (leftTimer < 0) {
                leftTimer = (random.nextInt() & 0x1ff);
                // Once the timer drops below zero it is reloaded with 0 to 511 and the eye index
                // steps 0, 1, 2, 0.
                leftFrame = (leftFrame + 1) % 3;
            }
            eyeNumber = leftFrame;
            leftOffset -= elapsedTime;
            // The offset only reloads below -200, so it spends up to about 200 time units negative
            // each cycle, which selects frame 2 instead of 3.
            if (leftOffset < -200) {
                leftOffset = random.nextInt() & 0x7fff;
            }
            offset = leftOffset;
        } else {
            rightTimer -= elapsedTime;
            if (rightTimer < 0) {
                rightTimer = (random.nextInt() & 0x1ff);
                rightFrame = (rightFrame + 1) % 3;
            }
            // Right-side frames begin at index 10, so right, emotion 0 and eye index 2 paint
            // frames 10, 11, 12 or 13, 14 and 17.
            firstFrame = 10;
            eyeNumber = rightFrame;
            rightOffset -= elapsedTime;
            if (rightOffset < -200) {
                rightOffset = random.nextInt() & 0x7fff;
            }
            offset = rightOffset;
        }
        switch (emotionType) {
        case 0:
            emotionFrame = 5 + eyeNumber;
            break;

        case 1:
            emotionFrame = 8;
            break;

        default:
            emotionFrame = 9;
            break;
        }
        faceSprite.setPosition(x, y);

        //sprite construction
        
        faceSprite.setFrame(firstFrame);
        faceSprite.paint(g);

        faceSprite.setFrame(firstFrame + 1);
        faceSprite.paint(g);

        faceSprite.setFrame(firstFrame + (offset < 0 ? 2 : 3));
        faceSprite.paint(g);

        faceSprite.setFrame(firstFrame + 4);
        faceSprite.paint(g);

        faceSprite.setFrame(firstFrame + emotionFrame);
        faceSprite.paint(g);
    }
}
