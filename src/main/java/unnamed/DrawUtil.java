package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil
{
  public static final void drawRegion(Graphics param1Graphics, Image param1Image, int param1Int1, int param1Int2, int param1Int3, int param1Int4, int param1Int5, int param1Int6, int param1Int7)
  {
    if ((param1Int7 != 0) && (param1Int7 != 20))
    {
      if ((param1Int7 & 0x8) != 0) {
        param1Int5 -= param1Int3;
      } else if ((param1Int7 & 0x1) != 0) {
        param1Int5 -= param1Int3 / 2;
      }
      if ((param1Int7 & 0x20) != 0) {
        param1Int6 -= param1Int4;
      } else if ((param1Int7 & 0x2) != 0) {
        param1Int6 -= param1Int4 / 2;
      }
    }
    param1Graphics.drawRegion(param1Image, param1Int1, param1Int2, param1Int3, param1Int4, 0, param1Int5, param1Int6, 0);
  }
  
  // Returns the offset of the PNG "PLTE" chunk, or -1 if there is none
  private static int findPaletteChunk(byte[] paramArrayOfByte)
  {
    int k;
    for (int j = 8; j + 8 < paramArrayOfByte.length; j += 12 + k)
    {
      int i = j;
      k = paramArrayOfByte[(i++)] << 24 | (paramArrayOfByte[(i++)] & 0xFF) << 16 | (paramArrayOfByte[(i++)] & 0xFF) << 8 | paramArrayOfByte[(i++)] & 0xFF;
      if ((paramArrayOfByte[(i++)] == 80) && (paramArrayOfByte[(i++)] == 76) && (paramArrayOfByte[(i++)] == 84) && (paramArrayOfByte[i] == 69)) {
        return j;
      }
    }
    return -1;
  }
  
  public static final int[] readPalette(byte[] paramArrayOfByte)
  {
    int i;
    if ((i = findPaletteChunk(paramArrayOfByte)) < 0) {
      return null;
    }
    int j = paramArrayOfByte[(i++)] << 24 | (paramArrayOfByte[(i++)] & 0xFF) << 16 | (paramArrayOfByte[(i++)] & 0xFF) << 8 | paramArrayOfByte[(i++)] & 0xFF;
    j /= 3;
    // skip the chunk type
    int k = i + 4;
    int[] arrayOfInt = new int[j];
    for (int m = 0; m < j; m++) {
      arrayOfInt[m] = (paramArrayOfByte[(k++)] & 0xFF) << 16 | (paramArrayOfByte[(k++)] & 0xFF) << 8 | paramArrayOfByte[(k++)] & 0xFF;
    }
    return arrayOfInt;
  }
  
  public static final boolean writePalette(int[] paramArrayOfInt, byte[] paramArrayOfByte)
  {
    int i;
    if ((i = findPaletteChunk(paramArrayOfByte)) < 0) {
      return false;
    }
    int k = i;
    int j = paramArrayOfByte[(k++)] << 24 | (paramArrayOfByte[(k++)] & 0xFF) << 16 | (paramArrayOfByte[(k++)] & 0xFF) << 8 | paramArrayOfByte[k] & 0xFF;
    if (j / 3 != paramArrayOfInt.length) {
      return false;
    }
    k = i + 8;
    for (int m = 0; m < paramArrayOfInt.length; m++)
    {
      int n = paramArrayOfInt[m];
      paramArrayOfByte[(k++)] = ((byte)(n >>> 16 & 0xFF));
      paramArrayOfByte[(k++)] = ((byte)(n >>> 8 & 0xFF));
      paramArrayOfByte[(k++)] = ((byte)(n & 0xFF));
    }
    // recompute the chunk CRC over type and data
    int crc = Checksum.crc(paramArrayOfByte, i + 4, j + 4);
    k = i + 8 + j;
    paramArrayOfByte[(k++)] = ((byte)(crc >> 24 & 0xFF));
    paramArrayOfByte[(k++)] = ((byte)(crc >> 16 & 0xFF));
    paramArrayOfByte[(k++)] = ((byte)(crc >> 8 & 0xFF));
    paramArrayOfByte[k] = ((byte)(crc & 0xFF));
    return true;
  }
  
  public static final int scaleBrightness(int paramInt1, int paramInt2)
  {
    return (paramInt2 * (paramInt1 >> 16 & 0xFF) / 100 << 16) + (paramInt2 * (paramInt1 >> 8 & 0xFF) / 100 << 8) + (paramInt2 * (paramInt1 & 0xFF)) / 100;
  }
  
  public static final void fillGradient(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    if (((paramInt8 & 0x10) == 16) || ((paramInt8 & 0x20) == 32))
    {
      if ((paramInt8 & 0x20) == 32)
      {
        int i = paramInt5;
        paramInt5 = paramInt6;
        paramInt6 = i;
      }
      for (int j = 0; j < paramInt4; j += paramInt7)
      {
        int k = ((paramInt6 >> 16 & 0xFF) * j + (paramInt5 >> 16 & 0xFF) * (paramInt4 - j)) / paramInt4 << 16;
        k += ((paramInt6 >> 8 & 0xFF) * j + (paramInt5 >> 8 & 0xFF) * (paramInt4 - j)) / paramInt4 << 8;
        k += ((paramInt6 & 0xFF) * j + (paramInt5 & 0xFF) * (paramInt4 - j)) / paramInt4;
        paramGraphics.setColor(k);
        if (j + paramInt7 <= paramInt4) {
          paramGraphics.fillRect(paramInt1, paramInt2 + j, paramInt3, paramInt7);
        } else {
          paramGraphics.fillRect(paramInt1, paramInt2 + j, paramInt3, paramInt4 - j);
        }
      }
    }
    else if (((paramInt8 & 0x4) == 4) || ((paramInt8 & 0x8) == 8))
    {
      if ((paramInt8 & 0x8) == 8)
      {
        int j = paramInt5;
        paramInt5 = paramInt6;
        paramInt6 = j;
      }
      for (int i = 0; i < paramInt3; i += paramInt7)
      {
        int k = ((paramInt6 >> 16 & 0xFF) * i + (paramInt5 >> 16 & 0xFF) * (paramInt3 - i)) / paramInt3 << 16;
        k += ((paramInt6 >> 8 & 0xFF) * i + (paramInt5 >> 8 & 0xFF) * (paramInt3 - i)) / paramInt3 << 8;
        k += ((paramInt6 & 0xFF) * i + (paramInt5 & 0xFF) * (paramInt3 - i)) / paramInt3;
        paramGraphics.setColor(k);
        if (i + paramInt7 <= paramInt3) {
          paramGraphics.fillRect(paramInt1 + i, paramInt2, paramInt7, paramInt4);
        } else {
          paramGraphics.fillRect(paramInt1 + i, paramInt2, paramInt3 - i, paramInt4);
        }
      }
    }
  }
}
