/*
 * Renders and measures text using one font image loaded from the /font.png resource, drawing every
 * glyph as a rectangle cut from that image. getInstance keeps one instance per
 * foreground/background color pair in a static table. The constructor either loads the image as
 * stored or, for other colors, rewrites the image's black and white palette entries before
 * decoding it. drawText and measureText both run renderText, which walks the string, maps each
 * character to a source rectangle, a vertical offset and an optional overlay mark, and advances a
 * pen position. With a null Graphics, renderText only measures: nothing is drawn and overlays are
 * skipped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The metric fields and leading are not declared here, so they come from TextFont. The constructor
 * is private, so instances are obtained only through getInstance or getDefault.
 */
public final class BitmapFont extends TextFont {

  /**
   * Horizontal advance in pixels for a space, shared by every instance because it is static.
   * renderText also uses half of it when centering text that starts or ends with a space, so
   * changing it changes both drawn positions and measureText results.
   */
  public static int spaceWidth = 4;
  /**
   * The decoded glyph sheet. It stays null if reading or decoding throws IOException; drawText
   * then returns false, but measureText still works because measuring never reads the image.
   */
  public Image image = null;
  
  /**
   * Instances keyed by "fg/bg" decimal color strings. getInstance fills it lazily and nothing
   * removes entries, so each distinct color pair keeps one decoded image for the life of the
   * class.
   */
  private static Hashtable cache = new Hashtable();
  
  /**
   * Creates a new BitmapFont instance from the font image resource /font.png.
   * Unless the default colors are requested, the black and white palette
   * entries of the image are replaced by the given colors.
   */
  private BitmapFont(int fgColor, int bgColor, String cacheKey) {
    super();
    // With these values descent works out to 14-3-11 = 0, so a BOTTOM anchor in renderText lifts
    // the text by width+descent = 11 pixels. renderText uses width as a vertical extent, never as
    // a horizontal advance.
    baseline = 1;
    ascent = 14;
    height = 3;
    width = 11;
    descent = ascent-height-width;
    leading = 1;
    // Black on white takes the image as stored with no palette rewriting. Any other pair, even one
    // with only a single color changed, goes through the byte-level path below.
    if (fgColor == 0x000000 && bgColor == 0xffffff) {
      try {
        InputStream is = getClass().getResourceAsStream("/font.png");
        image = Image.createImage(is);
        is.close();
      } catch (IOException e) {}
    } else {
      try {
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/font.png"));
        // The PNG is needed as raw bytes because its palette is patched in the buffer before
        // decoding. The image is then built from this same buffer, so it must hold the complete
        // file.
        byte[] buf = StreamUtil.readBytes(is, 1024);
        is.close();
        // Entries are compared against plain 0xRRGGBB values, so only exact black and exact white
        // are replaced; every other palette color keeps its value.
        int[] pal = DrawUtil.readPalette(buf);
        for (int i = 0; i < pal.length; i++) {
          // Both tests use the original entry c, so an entry already changed to fgColor is not
          // caught again by the white test. Swapping the colors (fg 0xffffff, bg 0x000000)
          // therefore inverts the image instead of turning it all one color.
          int c = pal[i];
          if (c == 0x000000) pal[i] = fgColor;
          if (c == 0xffffff) pal[i] = bgColor;
        }
        // The modified palette goes back into buf before decoding, so the recolored glyphs come
        // straight from the decoder and drawing needs no per-pixel work.
        DrawUtil.writePalette(pal, buf);
        image = Image.createImage(buf, 0, buf.length);
      } catch (IOException e) {}
      
    }
  }

  /**
   * Returns the default BitmapFont instance.
   */
  public static BitmapFont getDefault() {
    // Black text on white, the one pair that skips recoloring; its cache key is "0/16777215".
    return getInstance(0x000000, 0xffffff);
  }

  /**
   * Returns a cached BitmapFont instance with the given foreground color and background
   * color.
   */
  public static BitmapFont getInstance(int fgColor, int bgColor) {
    // The key is both colors as signed decimal strings joined by "/". For example,
    // getInstance(0xff0000, 0x000000) looks up "16711680/0". Decimal ints never contain "/", so
    // different pairs produce different keys.
    BitmapFont f = (BitmapFont)cache.get(String.valueOf(fgColor)+"/"+String.valueOf(bgColor));
    if (f == null) {
      String cacheKey = String.valueOf(fgColor)+"/"+String.valueOf(bgColor);
      // On a miss the constructor reads and decodes /font.png. The instance is then stored, so
      // later calls with the same pair return the same object without loading again.
      f = new BitmapFont(fgColor, bgColor, cacheKey);
      cache.put(cacheKey, f);
    }
    return f;
  }

  /**
   * Draws the given string of text on the given graphics context at the given
   * position, interpreted according to the <code>anchor</code> flags.
   * @param g the graphics context
   * @param text the text to draw
   * @param x the x coordinate of the anchor point
   * @param y the y coordinate of the anchor point
   * @param anchor the anchor flags for positioning the text
   * @return true if the text was drawn, false if the graphics context, the
   * font image or the text is missing or the text is empty
   */
  public final boolean drawText(Graphics g, String text, int x, int y, int anchor) {
    // Each of these cases returns false before renderText runs, so renderText can rely on a
    // non-null image whenever it draws. The anchor is not checked: without RIGHT or HCENTER the
    // text is left-aligned, and without a vertical flag y is used unchanged.
    if (g == null || image == null || text == null || text.length() == 0) return false;
    // The pixel count that renderText returns is discarded; drawText reports only that drawing
    // happened.
    renderText(g, text, x, y, anchor);
    return true;
  }

  /**
   * Measures the given string of text as it would be drawn by this font,
   * including the leading.
   * @param text the text to measure; must not be null
   * @return the width of the string in pixels
   * @throws NullPointerException if <code>text</code> is null.
   */
  public final int measureText(String text) {
    // Anchor 0 selects the left-to-right, unshifted path, so renderText returns the sum of the
    // glyph advances, and leading is added once for the whole string. Example: each of "A" and "B"
    // is 7 wide and advances 7-1 = 6, giving 12 in total and a result of 13. An empty string gives
    // 0+1 = 1.
    return renderText(null, text, 0, 0, 0)+leading;
  }
  
  /**
   * Returns the distance from x to the final pen position. Each glyph advances the pen by
   * srcW-1+leftPad+offsetSum, so neighbouring glyphs share one pixel column unless extra advance
   * is added. A RIGHT anchor moves the pen leftwards and gives zero or a negative result. HCENTER
   * starts half the width left of x, so only a left-anchored call returns the full width.
   */
  private int renderText(Graphics g, String text, int x, int y, int anchor) {
    int curX = x;
    int ch;
    // -1 means no glyph for the current character. The pen only advances when a case has set srcX
    // and a positive srcW.
    int srcX = -1;
    int srcY = 0;
    int srcW = 0;
    int srcH = 0;
    // A positive offsetY moves the glyph down from y and a negative one moves it up. leftPad and
    // offsetSum are extra pixels of advance. overlayX shifts the drawn position of both the base
    // glyph and its overlay, but not the advance.
    int offsetY = 0;
    int leftPad = 0;
    int offsetSum = 0;
    // Index of a second mark, such as an accent, drawn after the base glyph; -1 means there is
    // none.
    int overlayIndex = -1;
    int overlayX = 0;
    int i = 0;
    // Loop step: +1 walks from the first character and -1 from the last. l is turned into the stop
    // index so that one loop condition serves both directions.
    int inc = 1;
    // A null text fails here with NullPointerException. An empty text skips the loop and returns
    // 0.
    int l = text.length();
    
    // reverse?
    boolean rev = (anchor & Graphics.RIGHT) == Graphics.RIGHT;
    // Used only in reverse mode. returnX keeps the pen before a glyph so its overlay can be placed
    // as in forward mode, and curW holds the left edge reached so far.
    int returnX = 0;
    int curW = 0;
    
    if (rev) {
      // walk the text from its end towards the left
      if (l > 0 && text.charAt(l-1) == 0x20) curX += spaceWidth;
      // i starts at the last index and the loop stops at -1, after index 0 has been handled.
      i = l-1;
      l = -1;
      inc = -1;
      // curX is now the right edge. Each glyph moves curW left by its advance and is drawn at the
      // new curW.
      curW = curX;
    } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
      // pre-measure if center aligned
      curX -= (renderText(null, text, 0, 0, Graphics.LEFT)+leading)/2;
      if (l > 0) {
        // Half a space is taken off for a leading space and added back for a trailing one, so the
        // visible glyphs land where they would without those spaces. " AB" measures 17, 17/2 = 8,
        // minus 2 gives x-10, and A lands at x-10+4 = x-6. "AB " starts at x-8+2 = x-6.
        if (text.charAt(0) == 0x20) curX -= spaceWidth>>1;
        if (text.charAt(l-1) == 0x20) curX += spaceWidth>>1;
      }
    }
    
    // vertical adjustment
    if ((anchor & Graphics.TOP) == Graphics.TOP) y++;
    else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) y -= width>>1;
    else if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) y -= width-1;
    else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) y -= width+descent;
    
    // By this point y has been adjusted for the vertical anchor. The flags are tested in the order
    // TOP, VCENTER, BASELINE, BOTTOM, and the first match wins: TOP moves the text down 1, VCENTER
    // up 5 (width>>1), BASELINE up 10 (width-1) and BOTTOM up 11 (width+descent). Each pass
    // handles one character and clears its state at the end.
    while (i != l) {
      ch = text.charAt(i);
      
      // Characters below 0x20 leave srcX at -1, so they neither draw nor advance; only the space
      // moves the pen.
      if (ch < 0x21) {
        if (ch == 0x20) {
          // In reverse mode a space moves curW, and the pen is set to curW at the end of the pass;
          // curX is not touched here.
          if (!rev) curX += spaceWidth;
          else curW -= spaceWidth;
        }
      } else if (ch > 0x20 && ch < 0x30) {
        // !"#$%&'()*+,-./
        srcW = 4;
        // Defaults for this punctuation range: each case overrides only what differs, and the
        // drawing code adds leftPad and offsetSum to the advance.
        srcH = 11;
        // The character at string index 0 gets no extra pixel. In reverse mode this is still index
        // 0, the leftmost character, even though it is processed last.
        if (i != 0) leftPad = 1;
        offsetSum = 1;
        offsetY = -1;
        // '%' has no case, so it reaches the default with srcX still -1 and is neither drawn nor
        // advanced.
        switch (ch) {
          case 0x21: // !
            srcX = 95;
            srcY = 10;
            srcH = 10;
            offsetY = 0;
            break;            
          case 0x22: // "
            srcX = 98;
            srcY = 14;
            srcH = 6;
            offsetSum = 4;
            offsetY = -2;
            // The double quote is one stroke plus overlay 17, a second stroke drawn 4 pixels back
            // from the advanced pen. offsetSum 4 widens the advance to fit both: as the first
            // character it advances 3+0+4 = 7, and the second stroke lands at 7-4 = 3.
            overlayIndex = 17; // second quote stroke
            break;
          case 0x23: // #
            srcX = 6;
            srcY = 29;
            srcW = 9;
            srcH = 9;
            offsetY = 1;
            break;
          case 0x24: // $
            srcX = 0;
            srcY = 20;
            srcW = 7;
            break;
          case 0x26: // &
            srcX = 136;
            srcY = 0;
            srcW = 8;
            srcH = 10;
            offsetY = 0;
            break;
          case 0x27: // '
            srcX = 28;
            srcY = 33;
            srcW = 3;
            srcH = 5;
            offsetY = -2;
            break;
          case 0x28: // (
            srcX = 15;
            srcY = 27;
            break;
          case 0x29: // )
            srcX = 18;
            srcY = 27;
            break;
          case 0x2a: // *
            srcX = 63;
            srcY = 31;
            srcW = 7;
            srcH = 7;
            offsetY = 2;
            break;
          case 0x2b: // +
            srcX = 51;
            srcY = 31;
            srcW = 7;
            srcH = 7;
            offsetY = 2;
            break;
          case 0x2c: // ,
            srcX = 98;
            srcY = 14;
            srcH = 6;
            offsetY = 6;
            break;
          case 0x2d: // -
            srcX = 60;
            srcY = 19;
            srcW = 6;
            srcH = 3;
            offsetY = 4;
            break;
          case 0x2e: // .
            srcX = 95;
            srcY = 16;
            srcH = 4;
            offsetY = 6;
            break;
          case 0x2f: // /
            srcX = 0;
            srcY = 10;
            srcW = 6;
            srcH = 10;
            offsetY = 0;
            break;
          default:
            // Zeroing the width and spacing values here keeps a character without a glyph from
            // moving the pen.
            srcW = 0;
            srcH = 0;
            leftPad = 0;
            offsetSum = 0;
            offsetY = 0;
        }
      } else if (ch > 0x2f && ch < 0x3a) {
        // 0123456789
        srcY = 0;
        // Digits default to a 7x10 cell on row 0 and advance 6 pixels. '1' is narrower, 5 wide
        // with an advance of 4. Every code from 0x30 to 0x39 has a case, so the default below is
        // never reached.
        srcW = 7;
        srcH = 10;
        switch (ch) {
          case 0x30: // 0
            srcX = 93;
            break;
          case 0x31: // 1
            srcX = 92;
            srcY = 20;
            srcW = 5;
            break;
          case 0x32: // 2
            srcX = 12;
            srcY = 10;
            break;
          case 0x33: // 3
            srcX = 37;
            srcY = 20;
            break;
          case 0x34: // 4
            srcX = 25;
            srcY = 10;
            srcW = 8;
            break;
          case 0x35: // 5
            srcX = 85;
            srcY = 20;
            break;
          case 0x36: // 6
            srcX = 33;
            srcY = 10;
            break;
          case 0x37: // 7
            srcX = 63;
            srcY = 21;
            break;
          case 0x38: // 8
            srcX = 87;
            break;
          case 0x39: // 9
            srcX = 34;
            break;
          default:
            srcY = 0;
            srcW = 0;
            srcH = 0;
        }
      } else if (ch > 0x39 && ch < 0x41) {
        // :;<=>?@
        srcY = 0;
        // Defaults for :;<=>?@ are 4 wide with 1 extra advance and leftPad after the first
        // character. '?' and '@' override only srcX and srcW and keep the 10-pixel height from row
        // 0.
        srcW = 4;
        srcH = 10;
        if (i != 0) leftPad = 1;
        offsetSum = 1;
        switch (ch) {
          case 0x3a: // :
            srcX = 101;
            srcY = 11;
            srcH = 8;
            offsetY = 2;
            break;
          case 0x3b: // ;
            srcX = 98;
            srcY = 10;
            offsetY = 2;
            break;
          case 0x3c: // <
            srcX = 138;
            srcY = 30;
            srcW = 5;
            srcH = 7;
            offsetY = 2;
            break;
          case 0x3d: // =
            srcX = 42;
            srcY = 33;
            srcW = 7;
            srcH = 5;
            offsetY = 3;
            break;
          case 0x3e: // >
            srcX = 2;
            srcY = 31;
            srcW = 5;
            srcH = 7;
            offsetY = 2;
            break;
          case 0x3f: // ?
            srcX = 8;
            srcW = 8;
            break;
          case 0x40: // @
            srcX = 24;
            srcW = 10;
            break;
          default:
            srcY = 0;
            srcW = 0;
            srcH = 0;
            leftPad = 0;
            offsetSum = 0;
        }
      } else if (ch > 0x40 && ch < 0x5b) {
        // ABCDEFGHIJKLMNOPQRSTUVWXYZ
        srcY = 10;
        // Capitals default to a 7x10 cell on row 10 with no vertical offset and advance 6 pixels.
        // The 10-wide M and W advance 9.
        srcW = 7;
        srcH = 10;
        switch (ch) {
          case 0x41: // A
            srcX = 123;
            break;
          case 0x42: // B
            srcX = 81;
            srcY = 0;
            break;
          case 0x43: // C
            srcX = 104;
            break;
          case 0x44: // D
            srcX = 40;
            break;
          case 0x45: // E
            srcX = 19;
            srcW = 6;
            break;
          case 0x46: // F
            srcX = 118;
            srcY = 20;
            srcW = 6;
            break;
          case 0x47: // G
            srcX = 110;
            srcY = 0;
            break;
          case 0x48: // H
            srcX = 111;
            break;
          case 0x49: // I
            srcX = 89;
            srcW = 4;
            break;
          case 0x4a: // J
            srcX = 48;
            srcY = 0;
            break;
          case 0x4b: // K
            srcX = 55;
            srcY = 0;
            srcW = 8;
            break;
          case 0x4c: // L
            srcX = 63;
            srcY = 0;
            srcW = 6;
            break;
          case 0x4d: // M
            srcX = 96;
            srcY = 20;
            srcW = 10;
            break;
          case 0x4e: // N
            srcX = 105;
            srcY = 20;
            srcW = 8;
            break;
          case 0x4f: // O
            srcX = 99;
            srcY = 0;
            break;
          case 0x50: // P
            srcX = 30;
            srcY = 20;
            break;
          case 0x51: // Q
            srcX = 46;
            srcH = 11;
            break;
          case 0x52: // R
            srcX = 117;
            break;
          case 0x53: // S
            srcX = 105;
            srcY = 0;
            srcW = 6;
            break;
          case 0x54: // T
            srcX = 56;
            srcY = 21;
            srcW = 8;
            break;
          case 0x55: // U
            srcX = 79;
            srcY = 20;
            break;
          case 0x56: // V
            srcX = 41;
            srcY = 0;
            break;
          case 0x57: // W
            srcX = 70;
            srcY = 20;
            srcW = 10;
            break;
          case 0x58: // X
            srcX = 112;
            srcY = 20;
            break;
          case 0x59: // Y
            srcX = 123;
            srcY = 20;
            srcW = 8;
            break;
          case 0x5a: // Z
            srcX = 53;
            break;
          default:
            srcY = 0;
            srcW = 0;
            srcH = 0;
        }
      } else if (ch > 0x5a && ch < 0x61) {
        // [\]^_`
        if (i != 0) leftPad = 1;
        offsetSum = 1;
        offsetY = -2;
        // '[', '\' and ']' reach the default with srcX still -1 and srcW 0, so they are skipped
        // entirely.
        switch (ch) {
          case 0x5e: // ^
            srcX = 58;
            srcY = 31;
            srcW = 6;
            srcH = 4;
            break;
          case 0x5f: // _
            srcX = 42;
            srcY = 35;
            srcW = 7;
            srcH = 3;
            offsetY = 7;
            break;
          case 0x60: // `
            srcX = 28;
            srcY = 33;
            srcW = 3;
            srcH = 5;
            break;
          default:
            leftPad = 0;
            offsetSum = 0;
            offsetY = 0;
        }
      } else if (ch > 0x60 && ch < 0x7b) {
        // abcdefghijklmnopqrstuvwxyz
        srcY = 30;
        srcW = 7;
        srcH = 8;
        // Lowercase defaults are 7x8 drawn 2 pixels lower, so their bottom row lines up with the
        // capitals' (2+8 = 0+10). Ascender letters override to height 10 with offsetY 0. g and y
        // are 10 high at offset 2 and reach y+12; p and q reach y+13.
        offsetY = 2;
        switch (ch) {
          case 0x61: // a
            srcX = 74;
            break;
          case 0x62: // b
            srcX = 60;
            srcY = 10;
            srcH = 10;
            offsetY = 0;
            break;
          case 0x63: // c
            srcX = 81;
            srcW = 6;
            break;
          case 0x64: // d
            srcX = 83;
            srcY = 10;
            srcH = 10;
            offsetY = 0;
            break;
          case 0x65: // e
            srcX = 71;
            srcY = 12;
            break;
          case 0x66: // f
            srcX = 50;
            srcY = 21;
            srcH = 10;
            offsetY = 0;
            break;
          case 0x67: // g
            srcX = 116;
            srcY = 0;
            srcH = 10;
            break;
          case 0x68: // h
            srcX = 129;
            srcY = 0;
            srcH = 10;
            offsetY = 0;
            break;
          case 0x69: // i
            srcX = 92;
            srcY = 10;
            srcW = 4;
            srcH = 10;
            offsetY = 0;
            break;
          case 0x6a: // j
            srcX = 44;
            srcY = 21;
            srcW = 6;
            srcH = 12;
            offsetY = 0;
            break;
          case 0x6b: // k
            srcX = 22;
            srcY = 20;
            srcW = 8;
            srcH = 10;
            offsetY = 0;
            break;
          case 0x6c: // l
            srcX = 89;
            srcY = 10;
            srcW = 4;
            srcH = 10;
            offsetY = 0;
            break;
          case 0x6d: // m
            srcX = 87;
            srcW = 10;
            break;
          case 0x6e: // n
            srcX = 97;
            break;
          case 0x6f: // o
            srcX = 77;
            srcY = 12;
            break;
          case 0x70: // p
            srcX = 69;
            srcY = 0;
            srcH = 11;
            break;
          case 0x71: // q
            srcX = 75;
            srcY = 0;
            srcH = 11;
            break;
          case 0x72: // r
            srcX = 22;
            srcW = 6;
            break;
          case 0x73: // s
            srcX = 66;
            srcY = 12;
            srcW = 6;
            break;
          case 0x74: // t
            srcX = 6;
            srcY = 10;
            srcW = 6;
            srcH = 10;
            offsetY = 0;
            break;
          case 0x75: // u
            srcX = 113;
            break;
          case 0x76: // v
            srcX = 125;
            break;
          case 0x77: // w
            srcX = 104;
            srcW = 10;
            break;
          case 0x78: // x
            srcX = 119;
            break;
          case 0x79: // y
            srcX = 122;
            srcY = 0;
            srcH = 10;
            break;
          case 0x7a: // z
            srcX = 35;
            break;
          default:
            srcY = 0;
            srcW = 0;
            srcH = 0;
            offsetY = 0;
        }
      } else if (ch > 0x7a && ch < 0xc0) {
        // {|}~ ¡¢£¤¥¦§¨©ª«¬­®¯°±²³´µ¶·¸¹º»¼½¾¿
        srcX = 31;
        srcY = 34;
        srcW = 4;
        srcH = 4;
        if (i != 0) leftPad = 1;
        offsetSum = 1;
        switch (ch) {
          case 0x7e: // ~
            srcX = 28;
            srcY = 30;
            srcW = 8;
            offsetY = 4;
            break;
          case 0xa1: // ¡
            srcX = 89;
            srcY = 14;
            srcH = 6;
            offsetY = 4;
            overlayIndex = 16; // dot
            break;
          case 0xa3: // £
            srcX = 138;
            srcY = 19;
            srcW = 7;
            srcH = 10;
            break;
          case 0xa8: // ¨
            srcX = 9;
            srcY = 19;
            srcW = 5;
            srcH = 3;
            offsetY = -1;
            break;
          case 0xa9: // ©
            srcX = 24;
            srcY = 0;
            srcW = 10;
            srcH = 10;
            // © and ® use the same 10x10 base at (24,0) as '@' and differ only in overlay 22 or
            // 23. That overlay is drawn 9 pixels back from the advanced pen, 3 pixels below y.
            overlayIndex = 22; // copyright
            break;
          case 0xad: // soft hyphen
            srcX = 60;
            srcY = 19;
            srcW = 6;
            srcH = 3;
            offsetY = 4;
            break;
          case 0xae: // ®
            srcX = 24;
            srcY = 0;
            srcW = 10;
            srcH = 10;
            overlayIndex = 23; // R
            break;
          case 0xaf: // macron
            srcX = 42;
            srcY = 35;
            srcW = 7;
            srcH = 3;
            offsetY = -1;
            break;
          case 0xb0: // °
            offsetY = -2;
            break;
          case 0xb1: // ±
            srcX = 51;
            srcY = 31;
            srcW = 7;
            srcH = 7;
            overlayIndex = 19; // underline
            break;
          case 0xb4: // ´
            srcX = 98;
            srcY = 14;
            srcH = 6;
            offsetY = -2;
            break;
          case 0xb7: // ·
            offsetY = 3;
            break;
          case 0xba: // º
            offsetY = -2;
            break;
          case 0xbf: // ¿
            srcX = 0;
            srcY = 0;
            srcW = 8;
            srcH = 10;
            break;
          default:
            srcX = 0;
            srcY = 0;
            srcW = 0;
            srcH = 0;
            leftPad = 0;
            offsetSum = 0;
        }
      } else if (ch > 0xbf && ch < 0xe0) {
        // ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖ×ØÙÚÛÜÝÞß
        srcY = 21;
        // Accented capitals default to a 7x9 base on row 21 drawn one pixel lower, so their bottom
        // is at y+10 like other capitals. Cases choose the overlay and, for E, I, N, O, U, Y and a
        // few others, a different base rectangle.
        srcX = 131;
        srcW = 7;
        srcH = 9;
        offsetY = 1;
        switch (ch) {
          case 0xc0: // À
            overlayIndex = 2; // accent gravis
            break;
          case 0xc1: // Á
            overlayIndex = 4; // accent acute
            break;
          case 0xc2: // Â
            overlayIndex = 6; // accent circum
            break;
          case 0xc3: // Ã
            overlayIndex = 8; // accent tilde
            break;
          case 0xc4: // Ä
            overlayIndex = 1; // accent umlaut
            break;
          case 0xc5: // Å
            overlayIndex = 12; // accent ring
            break;
          case 0xc6: // Æ
            srcX = 123;
            srcY = 10;
            srcW = 5;
            srcH = 10;
            offsetSum = 4;
            offsetY = 0;
            overlayIndex = 14; // AE
            break;
          case 0xc7: // Ç
            srcX = 104;
            srcY = 10;
            srcH = 10;
            offsetY = 0;
            overlayIndex = 10; // C cedilla
            break;
          case 0xc8: // È
            srcX = 132;
            srcY = 29;
            srcW = 6;
            overlayIndex = 2; // accent gravis
            break;
          case 0xc9: // É
            srcX = 132;
            srcY = 29;
            srcW = 6;
            overlayIndex = 4; // accent acute
            break;
          case 0xca: // Ê
            srcX = 132;
            srcY = 29;
            srcW = 6;
            overlayIndex = 6; // accent circum
            break;
          case 0xcb: // Ë
            srcX = 132;
            srcY = 29;
            srcW = 6;
            overlayIndex = 1; // accent umlaut
            // overlayX applies to both the base draw and the overlay draw, so this moves the whole
            // letter one pixel right. The advance ignores overlayX, so the next glyph does not
            // move.
            overlayX++;
            break;
          case 0xcc: // Ì
            srcX = 89;
            srcY = 11;
            srcW = 4;
            overlayIndex = 2; // accent gravis
            overlayX++;
            break;
          case 0xcd: // Í
            srcX = 89;
            srcY = 11;
            srcW = 4;
            overlayIndex = 4; // accent acute
            overlayX++;
            break;
          case 0xce: // Î
            srcX = 89;
            srcY = 11;
            srcW = 4;
            // Î sets leftPad without the index test used for punctuation, so it gets the extra
            // pixel even as the first character.
            leftPad = 1;
            offsetSum = 1;
            overlayIndex = 6; // accent circum
            overlayX += 0;
            break;
          case 0xcf: // Ï
            srcX = 89;
            srcY = 11;
            srcW = 4;
            offsetSum = 1;
            overlayIndex = 1; // accent umlaut
            overlayX++;
            break;
          case 0xd1: // Ñ
            srcX = 105;
            srcY = 20;
            srcW = 8;
            srcH = 10;
            offsetY = 0;
            overlayIndex = 8; // accent tilde
            overlayX--;
            break;
          case 0xd2: // Ò
            srcX = 8;
            overlayIndex = 2; // accent gravis
            break;
          case 0xd3: // Ó
            srcX = 8;
            overlayIndex = 4; // accent acute
            break;
          case 0xd4: // Ô
            srcX = 8;
            overlayIndex = 6; // accent circum
            break;
          case 0xd5: // Õ
            srcX = 8;
            overlayIndex = 8; // accent tilde
            break;
          case 0xd6: // Ö
            srcX = 8;
            overlayIndex = 1; // accent umlaut
            break;
          case 0xd9: // Ù
            srcX = 15;
            srcY = 19;
            overlayIndex = 2; // accent gravis
            break;
          case 0xda: // Ú
            srcX = 15;
            srcY = 19;
            overlayIndex = 4; // accent acute
            break;
          case 0xdb: // Û
            srcX = 15;
            srcY = 19;
            overlayIndex = 6; // accent circum
            break;
          case 0xdc: // Ü
            srcX = 15;
            srcY = 19;
            overlayIndex = 1; // accent umlaut
            break;
          case 0xdd: // Ý
            srcX = 123;
            srcY = 20;
            srcW = 8;
            srcH = 10;
            offsetY = 0;
            overlayIndex = 4; // accent acute
            overlayX--;
            break;
          case 0xdf: // ß
            srcX = 129;
            srcY = 10;
            srcW = 8;
            srcH = 10;
            offsetY = 0;
            break;
          default:
            srcY = 0;
            srcX = 0;
            srcW = 0;
            srcH = 0;
            offsetY = 0;
        }
      } else if (ch > 0xdf && ch < 0xfe) {
        // àáâãäåæçèéêëìíîïðñòóôõö÷øùúûüý
        srcX = 74;
        srcY = 30;
        srcW = 7;
        srcH = 8;
        offsetY = 2;
        switch (ch) {
          case 0xe0: // à
            overlayIndex = 3; // accent gravis
            break;
          case 0xe1: // á
            overlayIndex = 5; // accent acute
            break;
          case 0xe2: // â
            overlayIndex = 7; // accent circum
            break;
          case 0xe3: // ã
            offsetSum = 1;
            overlayIndex = 9; // accent tilde
            overlayX--;
            break;
          case 0xe4: // ä
            overlayIndex = 0; // accent umlaut
            break;
          case 0xe5: // å
            overlayIndex = 13; // accent ring
            break;
          case 0xe6: // æ
            srcW = 5;
            // æ draws a 5-wide 'a' and adds offsetSum 5, so it advances 4+5 = 9. Overlay 15 is
            // then drawn 4 pixels back from the advanced pen, 5 pixels after where the glyph
            // began.
            offsetSum = 5;
            overlayIndex = 15; // ae
            break;
          case 0xe7: // ç
            srcX = 81;
            srcW = 6;
            overlayIndex = 11; // c cedilla
            break;
          case 0xe8: // è
            srcX = 71;
            srcY = 12;
            overlayIndex = 3; // accent gravis
            break;
          case 0xe9: // é
            srcX = 71;
            srcY = 12;
            overlayIndex = 5; // accent acute
            break;
          case 0xea: // ê
            srcX = 71;
            srcY = 12;
            overlayIndex = 7; // accent circum
            break;
          case 0xeb: // ë
            srcX = 71;
            srcY = 12;
            overlayIndex = 0; // accent umlaut
            break;
          case 0xec: // ì
            srcX = 89;
            srcY = 13;
            srcW = 4;
            srcH = 7;
            offsetY = 3;
            leftPad = 1;
            overlayIndex = 3; // accent gravis
            overlayX++;
            break;
          case 0xed: // í
            srcX = 89;
            srcY = 13;
            srcW = 4;
            srcH = 7;
            offsetY = 3;
            offsetSum = 1;
            overlayIndex = 5; // accent acute
            overlayX += 0;
            break;
          case 0xee: // î
            srcX = 89;
            srcY = 13;
            srcW = 4;
            srcH = 7;
            offsetY = 3;
            leftPad = 1;
            offsetSum = 1;
            overlayIndex = 7; // accent circum
            overlayX += 0;
            break;
          case 0xef: // ï
            srcX = 89;
            srcY = 13;
            srcW = 4;
            srcH = 7;
            offsetY = 3;
            offsetSum = 1;
            overlayIndex = 0; // accent umlaut
            overlayX++;
            break;
          case 0xf1: // ñ
            srcX = 97;
            srcW = 7;
            overlayIndex = 9; // accent tilde
            break;
          case 0xf2: // ò
            srcX = 77;
            srcY = 12;
            overlayIndex = 3; // accent gravis
            break;
          case 0xf3: // ó
            srcX = 77;
            srcY = 12;
            overlayIndex = 5; // accent acute
            break;
          case 0xf4: // ô
            srcX = 77;
            srcY = 12;
            overlayIndex = 7; // accent circum
            break;
          case 0xf5: // õ
            srcX = 77;
            srcY = 12;
            overlayIndex = 9; // accent tilde
            offsetSum = 1;
            overlayX--;
            break;
          case 0xf6: // ö
            srcX = 77;
            srcY = 12;
            overlayIndex = 0; // accent umlaut
            break;
          case 0xf7: // ÷
            srcX = 51;
            srcY = 31;
            srcW = 7;
            srcH = 7;
            // ÷ sets leftPad even at index 0, so it advances 6+1+1 = 8. Overlay 18 pulls back 7,
            // so the bar is drawn 1 pixel right of the base glyph's start.
            leftPad = 1;
            offsetSum = 1;
            overlayIndex = 18; // division overlay
            break;
          case 0xf9: // ù
            srcX = 113;
            overlayIndex = 3; // accent gravis
            break;
          case 0xfa: // ú
            srcX = 113;
            overlayIndex = 5; // accent acute
            break;
          case 0xfb: // û
            srcX = 113;
            overlayIndex = 7; // accent circum
            break;
          case 0xfc: // ü
            srcX = 113;
            overlayIndex = 0; // accent umlaut
            break;
          case 0xfd: // ý
            srcX = 122;
            srcY = 0;
            srcH = 10;
            overlayIndex = 5; // accent acute
            break;
          default:
            srcX = 0;
            srcY = 0;
            srcW = 0;
            srcH = 0;
            offsetY = 0;
        }
      } else {
        // ÿ and Latin Extended-A characters
        srcY = 0;
        // Every code from 0xfe upward lands here, including Latin Extended-A letters and the euro
        // sign. The defaults are a 7x10 cell on row 0; a code with no case keeps srcX at -1 and is
        // skipped.
        srcW = 7;
        srcH = 10;
        switch (ch) {
          case 0xff: // ÿ
            srcX = 122;
            offsetY = 2;
            overlayIndex = 0; // accent umlaut
            break;
          case 0x10c: // Č
            srcX = 104;
            srcY = 10;
            overlayIndex = 20; // haček
            break;
          case 0x10d: // č
            srcX = 81;
            srcY = 30;
            srcW = 6;
            srcH = 8;
            offsetY = 2;
            overlayIndex = 21; // haček small
            break;
          case 0x10e: // Ď
            srcX = 40;
            srcY = 10;
            overlayIndex = 20; // haček
            break;
          case 0x10f: // ď
            srcX = 83;
            srcY = 10;
            srcH = 10;
            offsetY = 0;
            overlayIndex = 24;
            break;
          case 0x11a: // Ě
            srcX = 19;
            srcY = 10;
            srcW = 6;
            overlayIndex = 20; // haček
            break;
          case 0x11b: // ě
            srcX = 71;
            srcY = 12;
            srcH = 8;
            offsetY = 2;
            overlayIndex = 21; // haček small
            break;
          case 0x147: // Ň
            srcX = 105;
            srcY = 20;
            srcW = 8;
            overlayIndex = 20; // haček
            break;
          case 0x148: // ň
            srcX = 97;
            srcY = 30;
            srcH = 8;
            offsetY = 2;
            overlayIndex = 21; // haček small
            break;
          case 0x152: // Œ
            srcX = 99;
            srcW = 5;
            offsetSum = 4;
            offsetY = 0;
            overlayIndex = 14; // OE
            break;
          case 0x153: // œ
            srcX = 77;
            srcY = 12;
            srcW = 5;
            srcH = 8;
            offsetY = 2;
            offsetSum = 5;
            overlayIndex = 15; // oe
            break;
          case 0x158: // Ř
            srcX = 117;
            srcY = 10;
            overlayIndex = 20; // haček
            break;
          case 0x159: // ř
            srcX = 22;
            srcY = 30;
            srcH = 8;
            srcW = 6;
            offsetY = 2;
            overlayIndex = 21; // haček small
            break;
          case 0x160: // Š
            srcX = 105;
            srcW = 6;
            overlayIndex = 20; // haček
            break;
          case 0x161: // š
            srcX = 66;
            srcY = 12;
            srcW = 6;
            srcH = 8;
            offsetY = 2;
            overlayIndex = 21; // haček small
            break;
          case 0x164: // Ť
            srcX = 56;
            srcY = 21;
            srcW = 8;
            overlayIndex = 20; // haček
            break;
          case 0x165: // ť
            srcX = 6;
            srcY = 10;
            srcW = 6;
            srcH = 10;
            offsetY = 0;
            overlayIndex = 24;
            break;
          case 0x16e: // Ů
            srcX = 15;
            srcY = 19;
            srcH = 9;
            offsetY = 1;
            overlayIndex = 12; // ring
            break;
          case 0x16f: // ů
            srcX = 113;
            srcY = 30;
            srcH = 8;
            offsetY = 2;
            overlayIndex = 13; // ring small
            break;
          case 0x178: // Ÿ
            srcX = 123;
            srcY = 20;
            srcW = 8;
            overlayIndex = 1; // umlaut
            break;
          case 0x17d: // Ž
            srcX = 53;
            srcY = 10;
            overlayIndex = 20; // haček
            break;
          case 0x17e: // ž
            srcX = 35;
            srcY = 30;
            srcH = 8;
            offsetY = 2;
            overlayIndex = 21; // haček small
            break;
          case 0x20ac: // €
            srcX = 137;
            srcY = 10;
            srcW = 8;
            srcH = 9;
            offsetY = 1;
            break;
          default:
            srcY = 0;
            srcW = 0;
            srcH = 0;
        }
      }
      
      // Drawing needs a Graphics context and a real glyph. When g is null, the else branch below
      // only moves the pen, and overlays are ignored.
      if (g != null && srcX != -1 && srcW > 0) {
        if (rev) {
          // returnX keeps the right edge. The left edge is the right edge minus the same advance
          // forward mode adds, so right-anchored text has the same spacing as left-anchored text.
          returnX = curX;
          curW = curX;
          curW -= srcW-1+leftPad+offsetSum;
          curX = curW;
        }
        // The base glyph goes to the pen plus overlayX, at y plus offsetY. The last argument is 0
        // for every glyph.
        DrawUtil.drawRegion(g, image, srcX, srcY, srcW, srcH, curX+overlayX, y+offsetY, 0);
        if (!rev) curX += srcW-1+leftPad+offsetSum;
        else curX = returnX;
        // Overlays are placed from the pen after the advance: overlayX, possibly pre-shifted by
        // the character's case, is reduced by the mark's own pull-back. Example: Ä starts at pen p
        // and advances 6, and overlay 1 sets overlayX to -5, so the umlaut is drawn at p+1, one
        // pixel above y.
        if (overlayIndex > -1) {
          // unknown overlay indices draw the base glyph again at the advanced position
          switch (overlayIndex) {
            // Overlay cases replace the rectangle and offsetY outright instead of adding to the
            // base values, so a mark's height relative to y depends only on its index.
            case 0: // umlaut
              overlayX -= 5;
              srcX = 9;
              srcY = 19;
              srcW = 5;
              srcH = 3;
              offsetY = 0;
              break;
            case 1: // uppercase umlaut
              overlayX -= 5;
              srcX = 9;
              srcY = 19;
              srcW = 5;
              srcH = 3;
              offsetY = -1;
              break;
            case 2: // gravis
              overlayX -= 5;
              srcX = 70;
              srcY = 30;
              srcW = 5;
              srcH = 4;
              offsetY = -2;
              break;
            case 3: // gravis smaller
              overlayX -= 5;
              srcX = 70;
              srcY = 30;
              srcW = 5;
              srcH = 4;
              offsetY = -1;
              break;
            case 4: // acute
              overlayX -= 4;
              srcX = 70;
              srcY = 34;
              srcW = 5;
              srcH = 4;
              offsetY = -2;
              break;
            case 5: // acute smaller
              overlayX -= 4;
              srcX = 70;
              srcY = 34;
              srcW = 5;
              srcH = 4;
              offsetY = -1;
              break;
            case 6: // circumflex
              overlayX -= 5;
              srcX = 58;
              srcY = 31;
              srcW = 6;
              srcH = 4;
              offsetY = -2;
              break;
            case 7: // circumflex smaller
              overlayX -= 5;
              srcX = 58;
              srcY = 31;
              srcW = 6;
              srcH = 4;
              offsetY = -1;
              break;
            case 8: // tilde
              overlayX -= 6;
              srcX = 28;
              srcY = 30;
              srcW = 8;
              srcH = 4;
              offsetY = -2;
              break;
            case 9: // tilde smaller
              overlayX -= 6;
              srcX = 28;
              srcY = 30;
              srcW = 8;
              srcH = 4;
              offsetY = -1;
              break;
            case 10: // cedilla
              overlayX -= 5;
              srcX = 48;
              srcY = 33;
              srcW = 4;
              srcH = 3;
              offsetY = 9;
              break;
            case 11: // cedilla smaller
              overlayX -= 4;
              srcX = 48;
              srcY = 33;
              srcW = 4;
              srcH = 3;
              offsetY = 9;
              break;
            case 12: // ring
              overlayX -= 4;
              srcX = 31;
              srcY = 34;
              srcW = 4;
              srcH = 4;
              offsetY = -2;
              break;
            case 13: // ring smaller
              overlayX -= 4;
              srcX = 31;
              srcY = 34;
              srcW = 4;
              srcH = 4;
              offsetY = -1;
              break;
            case 14: // upper ae
              overlayX -= 3;
              srcX = 21;
              srcY = 10;
              srcW = 4;
              srcH = 10;
              offsetY = 0;
              break;
            case 15: // ae
              overlayX -= 4;
              srcX = 73;
              srcY = 12;
              srcW = 5;
              srcH = 8;
              offsetY = 2;
              break;
            case 16: // dot
              overlayX -= 4;
              srcX = 95;
              srcY = 16;
              srcW = 4;
              srcH = 4;
              offsetY = 0;
              break;
            case 17: // quote stroke
              overlayX -= 4;
              srcX = 98;
              srcY = 14;
              srcW = 4;
              srcH = 6;
              offsetY = -2;
              break;
            case 18: // division overlay
              overlayX -= 7;
              srcX = 42;
              srcY = 33;
              srcW = 7;
              srcH = 3;
              offsetY = 4;
              break;
            case 19: // underline
              overlayX -= 7;
              srcX = 42;
              srcY = 33;
              srcW = 7;
              srcH = 3;
              offsetY = 6;
              break;
            case 20: // haček uppercase
              overlayX -= 5;
              srcX = 58;
              srcY = 34;
              srcW = 6;
              srcH = 4;
              offsetY = -3;
              break;
            case 21: // haček lowercase
              overlayX -= 5;
              srcX = 58;
              srcY = 34;
              srcW = 6;
              srcH = 4;
              offsetY = -1;
              break;
            case 22: // copyright
              overlayX -= 9;
              srcX = 16;
              srcY = 0;
              srcW = 8;
              srcH = 5;
              offsetY = 3;
              break;
            case 23: // R
              overlayX -= 9;
              srcX = 16;
              srcY = 5;
              srcW = 8;
              srcH = 5;
              offsetY = 3;
              break;
            case 24: // haček as a stroke beside the stem (ď, ť)
              overlayX -= 1;
              srcX = 28;
              srcY = 33;
              srcW = 3;
              srcH = 5;
              offsetY = 0;
              break;
          }
          // The overlay does not move the pen, so a mark never widens the text beyond the base
          // advance plus offsetSum.
          DrawUtil.drawRegion(g, image, srcX, srcY, srcW, srcH, curX+overlayX, y+offsetY, 0);
        }
      } else if (srcX != -1 && srcW > 0) {
        // measuring only: advance without drawing
        if (!rev) curX += srcW-1+leftPad+offsetSum;
        else curX -= srcW-1+leftPad+offsetSum;
      }
      
      // In reverse mode the pen ends each pass at curW, the left edge of everything handled so
      // far. Characters with no glyph leave curW unchanged.
      if (rev) curX = curW;

      // reset values
      srcX = -1;
      // Every per-character value is reset because the cases set only what differs from their
      // range defaults. Without this, padding, overlay indices or overlayX shifts from one
      // character would carry into the next.
      srcY = 0;
      srcW = 0;
      srcH = 0;
      offsetY = 0;
      leftPad = 0;
      offsetSum = 0;
      overlayIndex = -1;
      overlayX = 0;
      
      // The loop ends when i reaches the stop index. The method then returns curX-x: the full
      // advance for left-anchored text, zero or negative for right-anchored text, and the width
      // minus the starting shift for centered text.
      i += inc;
    }
    
    // return difference between start and end X
    return curX-x;
  }
}
