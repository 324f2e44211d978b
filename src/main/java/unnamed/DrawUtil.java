/*
 * Static helpers for MIDP Graphics: anchored region drawing, reading and rewriting the palette
 * chunk of a PNG held in a byte array, per-channel brightness scaling and banded gradient fills.
 * readPalette and writePalette both locate the chunk through findPaletteChunk, which walks the
 * chunk headers. writePalette edits the array in place and then rewrites that chunk's CRC with
 * Checksum.crc.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil
{
  /**
   * Converts the anchor to a top-left position itself, then draws with transform 0 and anchor 0.
   * For example RIGHT|BOTTOM with width 20, height 10 at (100, 50) draws at (80, 40). RIGHT takes
   * precedence over HCENTER, and BOTTOM over VCENTER.
   */
  public static final void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor)
  {
    if ((anchor != 0) && (anchor != (Graphics.TOP | Graphics.LEFT)))
    {
      if ((anchor & Graphics.RIGHT) != 0) {
        x -= width;
      } else if ((anchor & Graphics.HCENTER) != 0) {
        x -= width / 2;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
        y -= height;
      } else if ((anchor & Graphics.VCENTER) != 0) {
        y -= height / 2;
      }
    }
    g.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
  }
  
  // Returns the offset of the PNG "PLTE" chunk, or -1 if there is none
  private static int findPaletteChunk(byte[] png)
  {
    int k;
    // Starts at 8 to skip the PNG signature. Each chunk is a 4-byte length, a 4-byte type, the
    // data and a 4-byte CRC, so the next chunk starts 12 + length bytes later.
    for (int j = 8; j + 8 < png.length; j += 12 + k)
    {
      int i = j;
      k = png[(i++)] << 24 | (png[(i++)] & 0xFF) << 16 | (png[(i++)] & 0xFF) << 8 | png[(i++)] & 0xFF;
      // Compares the four type bytes after the length field; the returned offset points at the
      // length field, not at the data.
      if ((png[(i++)] == 80) && (png[(i++)] == 76) && (png[(i++)] == 84) && (png[i] == 69)) {
        return j;
      }
    }
    return -1;
  }
  
  public static final int[] readPalette(byte[] png)
  {
    int i;
    if ((i = findPaletteChunk(png)) < 0) {
      return null;
    }
    // Length is big-endian and counts bytes; each entry is 3 bytes of RGB, so a length of 48 gives
    // 16 entries, each returned as 0xRRGGBB with no alpha.
    int count = png[(i++)] << 24 | (png[(i++)] & 0xFF) << 16 | (png[(i++)] & 0xFF) << 8 | png[(i++)] & 0xFF;
    count /= 3;
    // skip the chunk type
    int k = i + 4;
    int[] palette = new int[count];
    for (int m = 0; m < count; m++) {
      palette[m] = (png[(k++)] & 0xFF) << 16 | (png[(k++)] & 0xFF) << 8 | png[(k++)] & 0xFF;
    }
    return palette;
  }
  
  public static final boolean writePalette(int[] palette, byte[] png)
  {
    int i;
    if ((i = findPaletteChunk(png)) < 0) {
      return false;
    }
    int k = i;
    int length = png[(k++)] << 24 | (png[(k++)] & 0xFF) << 16 | (png[(k++)] & 0xFF) << 8 | png[k] & 0xFF;
    // The chunk cannot be resized here, so the entry count must match exactly; on a mismatch png
    // is left untouched.
    if (length / 3 != palette.length) {
      return false;
    }
    // Data starts 8 bytes past the length field, after the type.
    k = i + 8;
    for (int m = 0; m < palette.length; m++)
    {
      int rgb = palette[m];
      png[(k++)] = ((byte)(rgb >>> 16 & 0xFF));
      png[(k++)] = ((byte)(rgb >>> 8 & 0xFF));
      png[(k++)] = ((byte)(rgb & 0xFF));
    }
    // recompute the chunk CRC over type and data
    int crc = Checksum.crc(png, i + 4, length + 4);
    // The CRC sits right after the data and is written big-endian.
    k = i + 8 + length;
    png[(k++)] = ((byte)(crc >> 24 & 0xFF));
    png[(k++)] = ((byte)(crc >> 16 & 0xFF));
    png[(k++)] = ((byte)(crc >> 8 & 0xFF));
    png[k] = ((byte)(crc & 0xFF));
    return true;
  }
  
  public static final int scaleBrightness(int color, int percent)
  {
    // Each channel is multiplied by percent/100 with integer truncation, and the top byte is
    // dropped; 0x804020 at 50 gives 0x402010.
    return (percent * (color >> 16 & 0xFF) / 100 << 16) + (percent * (color >> 8 & 0xFF) / 100 << 8) + (percent * (color & 0xFF)) / 100;
  }
  
  /**
   * TOP or BOTTOM gives vertical bands and is checked before LEFT/RIGHT; BOTTOM or RIGHT swaps the
   * colors so fromColor ends up at that edge. Each band of step pixels takes the color
   * interpolated at its starting offset, so with height 100 a red channel going from 0 to 255 is
   * 127 at offset 50, and the last band stops short of toColor. step must be positive or the loop
   * never advances.
   */
  public static final void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int step, int direction)
  {
    if (((direction & Graphics.TOP) == Graphics.TOP) || ((direction & Graphics.BOTTOM) == Graphics.BOTTOM))
    {
      if ((direction & Graphics.BOTTOM) == Graphics.BOTTOM)
      {
        int swap = fromColor;
        fromColor = toColor;
        toColor = swap;
      }
      for (int offset = 0; offset < height; offset += step)
      {
        int color = ((toColor >> 16 & 0xFF) * offset + (fromColor >> 16 & 0xFF) * (height - offset)) / height << 16;
        color += ((toColor >> 8 & 0xFF) * offset + (fromColor >> 8 & 0xFF) * (height - offset)) / height << 8;
        color += ((toColor & 0xFF) * offset + (fromColor & 0xFF) * (height - offset)) / height;
        g.setColor(color);
        if (offset + step <= height) {
          g.fillRect(x, y + offset, width, step);
        } else {
          // The final band is trimmed to the pixels that remain.
          g.fillRect(x, y + offset, width, height - offset);
        }
      }
    }
    else if (((direction & Graphics.LEFT) == Graphics.LEFT) || ((direction & Graphics.RIGHT) == Graphics.RIGHT))
    {
      if ((direction & Graphics.RIGHT) == Graphics.RIGHT)
      {
        int swap = fromColor;
        fromColor = toColor;
        toColor = swap;
      }
      for (int offset = 0; offset < width; offset += step)
      {
        int color = ((toColor >> 16 & 0xFF) * offset + (fromColor >> 16 & 0xFF) * (width - offset)) / width << 16;
        color += ((toColor >> 8 & 0xFF) * offset + (fromColor >> 8 & 0xFF) * (width - offset)) / width << 8;
        color += ((toColor & 0xFF) * offset + (fromColor & 0xFF) * (width - offset)) / width;
        g.setColor(color);
        if (offset + step <= width) {
          g.fillRect(x + offset, y, step, height);
        } else {
          g.fillRect(x + offset, y, width - offset, height);
        }
      }
    }
  }
}
