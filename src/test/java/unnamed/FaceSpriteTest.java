/*
 * Loads four sprite tables with their sheets from the test classpath, and checks each table's
 * length and every frame rectangle.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

public class FaceSpriteTest {
    // The frames the game draws exist in each shipped table and lie inside its sheet
    @Test
    public void shippedTablesHoldTheFramesTheGameDraws() throws IOException {
        String[] names = { "player", "face", "objects", "slope" };
        // The least number of frames each table must hold, paired with the names by index.
        int[] frames = { 80, 20, 46, 40 };
        for (int n = 0; n < names.length; n++) {
            FaceSprite sprite = new FaceSprite(null, getClass().getResourceAsStream("/" + names[n] + ".ssd"));
            BufferedImage sheet = ImageIO.read(getClass().getResource("/" + names[n] + ".png"));
            assertTrue(names[n], sprite.checkpoints2.length >= frames[n]);
            for (int[] f : sprite.checkpoints2) {
                // Each row is read as x, y, width, height. With x 40 and width 16, for example,
                // the sheet must be at least 56 pixels wide.
                assertTrue(names[n], f[2] > 0 && f[3] > 0 && f[0] + f[2] <= sheet.getWidth() && f[1] + f[3] <= sheet.getHeight());
            }
        }
    }
}
