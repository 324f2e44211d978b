package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

public class FaceSpriteTest {
    @Test
    public void frameTableGivesEachFrameItsRectangleOffsetAndWidth() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        for (int v : new int[] { 0, 0, 5, 6, -1, -2, 5, 0, 7, 8, 0, -8 }) {
            out.writeShort(v);
        }
        FaceSprite sprite = new FaceSprite(null, new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new int[] { 0, 0, 5, 6, -1, -2 }, sprite.checkpoints2[0]);
        assertEquals(5, sprite.frameWidth);
        sprite.setFrame(1);
        assertEquals(7, sprite.frameWidth);
        assertEquals(-8, sprite.checkpoints2[1][5]);
    }

    // The frames the game draws exist in each shipped table and lie inside its sheet
    @Test
    public void shippedTablesHoldTheFramesTheGameDraws() throws IOException {
        String[] names = { "player", "face", "objects", "slope" };
        int[] frames = { 80, 20, 46, 40 };
        for (int n = 0; n < names.length; n++) {
            FaceSprite sprite = new FaceSprite(null, getClass().getResourceAsStream("/" + names[n] + ".ssd"));
            BufferedImage sheet = ImageIO.read(getClass().getResource("/" + names[n] + ".png"));
            assertTrue(names[n], sprite.checkpoints2.length >= frames[n]);
            for (int[] f : sprite.checkpoints2) {
                assertTrue(names[n], f[2] > 0 && f[3] > 0 && f[0] + f[2] <= sheet.getWidth() && f[1] + f[3] <= sheet.getHeight());
            }
        }
    }
}
