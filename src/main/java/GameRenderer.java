/*
 * Draws every screen of a small ball game onto a 96 by 65 logical view, centred in a
 * 128-pixel-high area with black bars above and below on taller displays. Pictures live in a
 * shared 27-slot cache where slot n holds "/n.png"; getImage loads a slot on demand, and many
 * screens, on finding a slot they need empty, clear the whole cache and load their own set instead
 * of drawing the scene that frame. Sprites are rectangular cells of those sheets, described by the
 * bounds tables that initSprites fills; drawSprite clips to one cell and resets the clip
 * afterwards. paintScreen draws the menu and transition screens chosen by screenSelector, and
 * paintGame draws the match from GameScreen state, also advancing touchFlag and clearing
 * rewardFlag. All helpers draw through the Graphics stored by the first paintScreen call in case
 * 0, so that call must happen before any other drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameRenderer {
  /**
   * Source of every value the screens read; paintGame also writes touchFlag and rewardFlag back
   * into it.
   */
  private GameScreen game;
  /**
   * getFlag() picks the paintScreen case; a value with no case draws nothing except the letterbox
   * bars.
   */
  private FlagHolder screenSelector;
  /**
   * Set false while a screen is loading its images and true once that screen can draw.
   */
  public boolean ready = false;
  /**
   * Cleared at the start of each mode-1 cutscene frame in paintGame and set again once phaseTimer
   * reaches 12.
   */
  public boolean overlayShown = false;
  Font fontSmall;
  Font fontMedium;
  Font fontLarge;
  /**
   * Extra pixels between text rows; each panel screen sets its own value before laying out rows.
   */
  private int lineGap;
  private int yOffset;
  int margin;
  int rowSpacing;
  int rowHeight;
  int selectedIndex;
  int halfPanelHeight;
  int panelHeight;
  /**
   * Logical drawing area; every clip reset in this class restores exactly this rectangle.
   */
  private int viewWidth;
  private int viewHeight;
  /**
   * Shared by all instances. Slot n holds "/n.png" or null when not loaded or when loading failed.
   */
  public static Image[] images;
  Image backBuffer;
  public Graphics graphics;
  DirectGraphics directGraphics;
  /**
   * The five sprite tables below are sized spriteCount + 1, so sprite ids 0 to 120 are valid.
   */
  int spriteCount;
  /**
   * Top-left corner of a sprite's cell inside its sheet; drawSprite shifts the sheet by this
   * amount.
   */
  int[] spriteOriginX;
  int[] spriteOriginY;
  public int[] spriteWidth;
  public int[] spriteHeight;
  /**
   * Slot in images that holds the sheet for each sprite id.
   */
  int[] spriteImageIndex;
  private int counter;
  /**
   * Indexed by the main menu item number (0 to 6); case 2 subtracts the entry from the 88 px span
   * before halving to centre that item's label.
   */
  private static final byte[] digitOffsets;
  
  static {
    GameRenderer.images = new Image[27];
    digitOffsets = new byte[] { 54, 53, 72, 54, 73, 35, 63 };
  }
  
  /**
   * Fixes the logical view at 96 by 65 and allocates the sprite tables; initSprites must still run
   * before any sprite is drawn.
   */
  GameRenderer(final GameScreen game) {
    this.backBuffer = null;
    this.graphics = null;
    this.spriteCount = 120;
    this.spriteOriginX = new int[this.spriteCount + 1];
    this.spriteOriginY = new int[this.spriteCount + 1];
    this.spriteWidth = new int[this.spriteCount + 1];
    this.spriteHeight = new int[this.spriteCount + 1];
    this.spriteImageIndex = new int[this.spriteCount + 1];
    this.counter = 0;
    this.game = game;
    this.screenSelector = new FlagHolder();
    this.viewWidth = 96;
    this.viewHeight = 65;
    this.margin = 13;
    this.rowSpacing = 10;
    // Face 0 and style 0 are the system plain font; sizes 8, 0 and 16 are the small, medium and
    // large MIDP sizes.
    this.fontSmall = Font.getFont(0, 0, 8);
    this.fontMedium = Font.getFont(0, 0, 0);
    this.fontLarge = Font.getFont(0, 0, 16);
    this.rowHeight = 12;
  }
  
  /**
   * Any failure, such as a missing resource, is swallowed and leaves the slot null, so screens
   * that test for null try loading again on a later frame.
   */
  private void loadImage(final int n) {
    try {
      GameRenderer.images[n] = Image.createImage(new StringBuffer().append("/").append(n).append(".png").toString());
    }
    catch (Exception ex) {}
  }
  
  /**
   * Lazy loader: reads the file only when the slot is empty, so calling it every frame costs
   * nothing once the image is cached.
   */
  public Image getImage(final int n) {
    if (GameRenderer.images[n] == null) {
      loadImage(n);
    }
    return GameRenderer.images[n];
  }
  
  /**
   * Requests a collection only when a reference was actually dropped.
   */
  private void unloadImage(final int n) {
    if (GameRenderer.images[n] != null) {
      GameRenderer.images[n] = null;
      System.gc();
    }
  }
  
  /**
   * Drops every cached picture at once; screens call this before loading their own set so sheets
   * from the previous screen do not stay in memory.
   */
  private void unloadAllImages() {
    for (int i = 0; i < 27; ++i) {
      GameRenderer.images[i] = null;
    }
    System.gc();
  }
  
  /**
   * Anchor 3 is HCENTER | VCENTER, so the image's centre lands on (48, 32).
   */
  int drawImageCentered(final Image image) {
    return drawImageAnchored(image, this.viewWidth / 2, this.viewHeight / 2, 3);
  }
  
  /**
   * Anchor 20 is TOP | LEFT, so (n, n2) is the image's top-left corner.
   */
  int drawImageAt(final Image image, final int n, final int n2) {
    return drawImageAnchored(image, n, n2, 20);
  }
  
  /**
   * Always returns 0; callers ignore the result.
   */
  int drawImageAnchored(final Image image, final int n, final int n2, final int n3) {
    this.graphics.drawImage(image, n, n2, n3);
    return 0;
  }
  
  /**
   * 16777215 is RGB white, filled over the whole logical view.
   */
  private void clearBackground() {
    this.graphics.setColor(16777215);
    this.graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
  }
  
  /**
   * Paints the string four times shifted one pixel up, left, right and down in colour n3, then
   * once in n4 at the true position, which gives a one-pixel outline; n5 is the MIDP anchor.
   */
  public void drawOutlinedText(final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
    this.graphics.setColor(n3);
    this.graphics.drawString(s, n, n2 - 1, n5);
    this.graphics.drawString(s, n - 1, n2, n5);
    this.graphics.drawString(s, n + 1, n2, n5);
    this.graphics.drawString(s, n, n2 + 1, n5);
    this.graphics.setColor(n4);
    this.graphics.drawString(s, n, n2, n5);
  }
  
  /**
   * Draws in one fixed colour with the anchor given by n3.
   */
  void drawText(final String s, final int n, final int n2, final int n3) {
    this.graphics.setColor(15659746);
    this.graphics.drawString(s, n, n2, n3);
  }
  
  /**
   * Draws text from glyph strips in images[7], which must already be loaded. n3 picks the strip: 0
   * is the large row at y offset 0, 1 a smaller row 8 px lower, 2 digits only, and 3 a third row
   * 16 px lower. Each glyph is shown by clipping to its cell and drawing the whole strip shifted
   * left by the sum of the widths of all earlier glyphs.
   */
  void drawBitmapText(final String s, int n, final int n2, final int n3) {
    final int n4 = 7;
    final int n5 = 7;
    final int n6 = 5;
    int n7 = 0;
    int n8 = 0;
    final int n9 = 1;
    // Lower-case letters are mapped to the upper-case glyphs.
    final String upperCase = s.toUpperCase();
    // Mode 0 glyph order: A to Z are 0 to 25, digits 0 to 9 are 26 to 35, then '.', '"', '<' and
    // '>' are 36 to 39.
    if (n3 == 0) {
      for (int i = 0; i < upperCase.length(); ++i) {
        final char char1 = upperCase.charAt(i);
        int n10;
        if (char1 == '.') {
          n10 = 36;
        }
        else if (char1 == '\"') {
          n10 = 37;
        }
        else if (char1 == '<') {
          n10 = 38;
        }
        else if (char1 == '>') {
          n10 = 39;
        }
        else if (char1 == ' ') {
          n10 = -1;
        }
        else if (Character.isDigit(char1)) {
          n10 = Integer.parseInt(String.valueOf(char1)) + 26;
        }
        else {
          // Characters below 'A' that are not listed give a negative index and advance like a
          // space.
          n10 = char1 - 'A';
        }
        if (n10 >= 0) {
          // Finds the glyph's x inside the strip: for 'C' (index 2) n7 becomes glyphWidths[0] +
          // glyphWidths[1].
          for (int j = 0; j < n10; ++j) {
            n7 += GameScreen.glyphWidths[j];
          }
          // Clipping to one cell keeps neighbouring glyphs on the strip from showing.
          this.graphics.setClip(n + n8, n2, GameScreen.glyphWidths[n10], n4);
          // Drawing the strip at x minus n7 puts the wanted glyph exactly under the clip.
          this.drawImageAt(GameRenderer.images[7], n + n8 - n7, n2);
          // Glyphs overlap by one pixel (n9), so each one advances by its width minus 1.
          n8 += GameScreen.glyphWidths[n10] - n9;
        }
        else {
          // Spaces and unknown characters advance 8 px and draw nothing.
          n8 += 8;
        }
        // The width sum restarts for every character because it is rebuilt from index 0 each time.
        n7 = 0;
      }
    }
    else if (n3 == 1) {
      for (int k = 0; k < upperCase.length(); ++k) {
        final char char2 = upperCase.charAt(k);
        int n11;
        if (char2 == ',') {
          n11 = 36;
        }
        else if (char2 == '\"') {
          n11 = 37;
        }
        else if (char2 == '.') {
          n11 = 38;
        }
        else if (char2 == ' ') {
          n11 = -1;
        }
        else if (Character.isDigit(char2)) {
          n11 = Integer.parseInt(String.valueOf(char2)) + 26;
        }
        else {
          n11 = char2 - 'A';
        }
        if (n11 >= 0) {
          for (int l = 0; l < n11; ++l) {
            n7 += GameScreen.smallGlyphWidths[l];
          }
          this.graphics.setClip(n + n8, n2, GameScreen.smallGlyphWidths[n11], n5);
          // The strip is raised by n4 + 1 = 8 px so the 7 px high second row lands in the clip at
          // n2.
          this.drawImageAt(GameRenderer.images[7], n + n8 - n7, n2 - n4 - 1);
          n8 += GameScreen.smallGlyphWidths[n11] - n9;
        }
        else {
          // Spaces in the small modes advance only 3 px.
          n8 += 3;
        }
        n7 = 0;
      }
    }
    else if (n3 == 2) {
      for (int index = 0; index < upperCase.length(); ++index) {
        final int int1 = Integer.parseInt(String.valueOf(upperCase.charAt(index)));
        for (int n12 = 0; n12 < int1; ++n12) {
          n7 += GameScreen.digitWidths[n12];
        }
        this.graphics.setClip(n + n8, n2, GameScreen.digitWidths[int1], n6);
        // The digit cells sit 227 px right and 10 px down inside the strip, hence the fixed
        // shifts.
        this.drawImageAt(GameRenderer.images[7], n + n8 - n7 - 227, n2 - 10);
        // Digits advance by their full width, with no one-pixel overlap.
        n8 += GameScreen.digitWidths[int1];
      }
    }
    else if (n3 == 3) {
      for (int n13 = 0; n13 < upperCase.length(); ++n13) {
        final char char3 = upperCase.charAt(n13);
        int n14;
        if (char3 == ' ') {
          n14 = -1;
        }
        else if (Character.isDigit(char3)) {
          n14 = Integer.parseInt(String.valueOf(char3)) + 26;
        }
        else {
          n14 = char3 - 'A';
        }
        if (n14 >= 0) {
          for (int n15 = 0; n15 < n14; ++n15) {
            n7 += GameScreen.smallGlyphWidths[n15];
          }
          this.graphics.setClip(n + n8, n2, GameScreen.smallGlyphWidths[n14], n5);
          // Raised by 7 + 1 + 7 + 1 = 16 px to reach the third row of the strip.
          this.drawImageAt(GameRenderer.images[7], n + n8 - n7, n2 - n4 - 1 - n5 - 1);
          n8 += GameScreen.smallGlyphWidths[n14] - n9;
        }
        else {
          n8 += 3;
        }
        n7 = 0;
      }
    }
    // Every mode ends by restoring the full-view clip so later drawing is not cut to the last
    // glyph.
    this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
  }
  
  /**
   * Multiplies n into itself n2 - 1 times, so power(10, 2) is 100; for n2 of 1 or less the loop
   * does not run and n itself is returned.
   */
  public int power(final int n, final int n2) {
    int n3 = n;
    for (int i = 0; i < n2 - 1; ++i) {
      n3 *= n;
    }
    return n3;
  }
  
  /**
   * Builds exactly n2 digits from the most significant down, padding with zeros and dropping
   * higher digits: formatDigits(7, 2) gives "07" and formatDigits(123, 2) gives "23". A negative n
   * puts '-' characters into the string.
   */
  String formatDigits(int n, final int n2) {
    String string = "";
    int n3 = this.power(10, n2 - 1);
    for (int i = 0; i < n2; ++i) {
      final int n4 = n / n3 % 10;
      string = new StringBuffer().append(string).append(String.valueOf(n4)).toString();
      n3 /= 10;
    }
    return string;
  }
  
  /**
   * Each digit is centred in a 9 px cell using its width from digitWidths, and the second cell
   * starts 13 px to the right. A 5 px digit is offset by (9 - 5) / 2 = 2.
   */
  void drawTwoDigits(int n, final int n2, int n3) {
    // The cell width used for centring; both digits are drawn in mode 2, so images[7] must be
    // loaded first, as paintGame does before its score calls.
    final int n4 = 9;
    this.drawBitmapText(this.formatDigits(n, 2).substring(0, 1), n2 + (n4 - GameScreen.digitWidths[Integer.parseInt(this.formatDigits(n, 2).substring(0, 1))]) / 2, n3, 2);
    this.drawBitmapText(this.formatDigits(n, 2).substring(1, 2), n2 + 13 + (n4 - GameScreen.digitWidths[Integer.parseInt(this.formatDigits(n, 2).substring(1, 2))]) / 2, n3, 2);
  }
  
  /**
   * Draws a softkey caption in glyph mode 1 on the bottom row at y 57, loading images[7] first so
   * callers need not. Values 0 and 2 sit at the left edge, 1 and 3 at x 74, 4 at x 59 and 5 at x
   * 76; any other value draws nothing.
   */
  void drawLabel(final byte b) {
    GameRenderer.images[7] = this.getImage(7);
    this.graphics.setFont(this.fontSmall);
    if (b == 0) {
      this.drawBitmapText(TextResources.messages[23], 1, this.viewHeight - 7 - 1, 1);
    }
    if (b == 1) {
      this.drawBitmapText(TextResources.messages[24], this.viewWidth - 26 + 4, this.viewHeight - 7 - 1, 1);
    }
    if (b == 2) {
      this.drawBitmapText(TextResources.messages[25], 1, this.viewHeight - 7 - 1, 1);
    }
    if (b == 3) {
      this.drawBitmapText(TextResources.messages[26], this.viewWidth - 26 + 4, this.viewHeight - 7 - 1, 1);
    }
    if (b == 4) {
      this.drawBitmapText(TextResources.messages[27], this.viewWidth - 65 + 28, this.viewHeight - 7 - 1, 1);
    }
    if (b == 5) {
      // Value 5 takes its caption from the main menu strings rather than the message table.
      this.drawBitmapText(TextResources.mainMenuItems[7], this.viewWidth - 26 + 6, this.viewHeight - 7 - 1, 1);
    }
  }
  
  /**
   * Records one sprite: its cell origin in the sheet, its size, and the images slot of the sheet.
   * Writing an id again overwrites it.
   */
  void setSpriteBounds(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    this.spriteOriginX[n] = n2;
    this.spriteOriginY[n] = n3;
    this.spriteWidth[n] = n4;
    this.spriteHeight[n] = n5;
    this.spriteImageIndex[n] = n6;
  }
  
  /**
   * Draws sprite n with its top-left corner at (n2, n3). The sheet must already be in images; this
   * method does not load it.
   */
  void drawSprite(final int n, final int n2, final int n3) {
    this.graphics.setClip(n2, n3, this.spriteWidth[n], this.spriteHeight[n]);
    this.drawImageAt(GameRenderer.images[this.spriteImageIndex[n]], n2 - this.spriteOriginX[n], n3 - this.spriteOriginY[n]);
    this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
  }
  
  /**
   * Fills the sprite table with fixed cells; case 1 of paintScreen runs it, and drawSprite reads
   * these entries, so drawing any sprite before this call uses all-zero bounds.
   */
  void initSprites() {
    this.setSpriteBounds(20, 0, 0, 85, 20, 3);
    this.setSpriteBounds(21, 0, 0, 7, 7, 2);
    this.setSpriteBounds(22, 0, 36, 96, 23, 9);
    this.setSpriteBounds(23, 0, 0, 96, 36, 9);
    // Ids 24 to 29 are six 18 by 14 cells side by side on sheet 6: id 24 at x 0 up to id 29 at x
    // 90.
    for (int i = 24; i < 30; ++i) {
      this.setSpriteBounds(i, 0 + (i - 24) * 18, 0, 18, 14, 6);
    }
    this.setSpriteBounds(30, 0, 0, 106, 90, 4);
    // Ids 40 to 45 are a three-by-two grid of 30 by 33 cells on sheet 5; id 44 starts at (30, 33).
    // Screens pick one as 40 plus a player index.
    this.setSpriteBounds(40, 0, 0, 30, 33, 5);
    this.setSpriteBounds(41, 30, 0, 30, 33, 5);
    this.setSpriteBounds(42, 60, 0, 30, 33, 5);
    this.setSpriteBounds(43, 0, 33, 30, 33, 5);
    this.setSpriteBounds(44, 30, 33, 30, 33, 5);
    this.setSpriteBounds(45, 60, 33, 30, 33, 5);
    // Ids 46 and 47 are the two blinking arrows drawn beside the main menu item.
    this.setSpriteBounds(46, 7, 0, 6, 9, 2);
    this.setSpriteBounds(47, 13, 0, 6, 9, 2);
    this.setSpriteBounds(48, 0, 0, 12, 18, 23);
    this.setSpriteBounds(49, 13, 0, 12, 18, 23);
    // Ids 50..85 are six cells per sheet on sheets 17..22, which paintGame loads as 17 + opponentIndex.
    this.setSpriteBounds(50, 0, 0, 19, 26, 17);
    this.setSpriteBounds(51, 19, 0, 23, 26, 17);
    this.setSpriteBounds(52, 42, 0, 24, 26, 17);
    this.setSpriteBounds(53, 66, 0, 23, 26, 17);
    this.setSpriteBounds(54, 89, 0, 18, 26, 17);
    this.setSpriteBounds(55, 107, 0, 34, 26, 17);
    this.setSpriteBounds(56, 0, 0, 18, 26, 18);
    this.setSpriteBounds(57, 18, 0, 23, 26, 18);
    this.setSpriteBounds(58, 41, 0, 23, 26, 18);
    this.setSpriteBounds(59, 64, 0, 23, 26, 18);
    this.setSpriteBounds(60, 87, 0, 19, 26, 18);
    this.setSpriteBounds(61, 106, 0, 33, 26, 18);
    this.setSpriteBounds(62, 0, 0, 18, 26, 19);
    this.setSpriteBounds(63, 19, 0, 22, 26, 19);
    this.setSpriteBounds(64, 42, 0, 23, 26, 19);
    this.setSpriteBounds(65, 67, 0, 22, 26, 19);
    this.setSpriteBounds(66, 90, 0, 17, 26, 19);
    this.setSpriteBounds(67, 108, 0, 33, 26, 19);
    this.setSpriteBounds(68, 0, 0, 18, 25, 20);
    this.setSpriteBounds(69, 19, 0, 21, 25, 20);
    this.setSpriteBounds(70, 40, 0, 22, 25, 20);
    this.setSpriteBounds(71, 63, 0, 22, 25, 20);
    this.setSpriteBounds(72, 85, 0, 20, 25, 20);
    this.setSpriteBounds(73, 106, 0, 32, 25, 20);
    this.setSpriteBounds(74, 0, 0, 19, 26, 21);
    this.setSpriteBounds(75, 19, 0, 22, 26, 21);
    this.setSpriteBounds(76, 41, 0, 22, 26, 21);
    this.setSpriteBounds(77, 64, 0, 22, 26, 21);
    this.setSpriteBounds(78, 86, 0, 21, 26, 21);
    this.setSpriteBounds(79, 107, 0, 32, 26, 21);
    this.setSpriteBounds(80, 0, 0, 20, 26, 22);
    this.setSpriteBounds(81, 20, 0, 22, 26, 22);
    this.setSpriteBounds(82, 42, 0, 22, 26, 22);
    this.setSpriteBounds(83, 65, 0, 22, 26, 22);
    this.setSpriteBounds(84, 88, 0, 20, 26, 22);
    this.setSpriteBounds(85, 109, 0, 32, 26, 22);
    // Ids 86 to 89 are the paddle cells handled by paintGame's reward switch; 86 and 87 share one
    // cell, as do 88 and 89.
    this.setSpriteBounds(86, 0, 25, 15, 17, 14);
    this.setSpriteBounds(87, 0, 25, 15, 17, 14);
    this.setSpriteBounds(88, 34, 25, 15, 17, 14);
    this.setSpriteBounds(89, 34, 25, 15, 17, 14);
    // Ids 90 to 95 come in pairs that share a cell: 90 and 91, 92 and 93, 94 and 95.
    this.setSpriteBounds(90, 15, 25, 6, 6, 14);
    this.setSpriteBounds(92, 15, 31, 6, 6, 14);
    this.setSpriteBounds(94, 15, 37, 6, 6, 14);
    this.setSpriteBounds(91, 15, 25, 6, 6, 14);
    this.setSpriteBounds(93, 15, 31, 6, 6, 14);
    this.setSpriteBounds(95, 15, 37, 6, 6, 14);
    // Ids 109 and 110 are the touch sprites paintGame shows after a touchFlag change; 111 and 112
    // are the reward sprites.
    this.setSpriteBounds(109, 22, 27, 12, 8, 14);
    this.setSpriteBounds(110, 22, 35, 7, 4, 14);
    this.setSpriteBounds(111, 50, 21, 4, 19, 14);
    this.setSpriteBounds(112, 50, 21, 4, 19, 14);
    this.setSpriteBounds(96, 0, 0, 22, 74, 25);
    this.setSpriteBounds(97, 22, 0, 22, 74, 25);
    // Ids 98 to 106 are cells of sheet 23, which paintGame loads in its fallback; 105 is drawn for
    // fallHit and 106 for each rock.
    this.setSpriteBounds(98, 26, 0, 10, 20, 23);
    this.setSpriteBounds(99, 36, 6, 8, 14, 23);
    this.setSpriteBounds(100, 45, 6, 6, 10, 23);
    this.setSpriteBounds(101, 30, 21, 6, 6, 23);
    this.setSpriteBounds(102, 30, 21, 6, 6, 23);
    this.setSpriteBounds(103, 40, 39, 10, 10, 23);
    this.setSpriteBounds(104, 40, 39, 10, 10, 23);
    this.setSpriteBounds(105, 22, 27, 12, 10, 23);
    this.setSpriteBounds(106, 0, 21, 21, 28, 23);
    // Ids 107 and 108 have identical bounds on sheet 15, so the victory screen looks the same for
    // either pickResult.
    this.setSpriteBounds(107, 0, 0, 36, 40, 15);
    this.setSpriteBounds(108, 0, 0, 36, 40, 15);
    // Ids 113 and 114 are small cells to the right of the glyph rows on sheet 7, used on the
    // player select screen.
    this.setSpriteBounds(113, 216, 17, 4, 6, 7);
    this.setSpriteBounds(114, 221, 17, 4, 6, 7);
  }
  
  /**
   * Draws the whole sheet in slot 4 with its top-left corner at (n, n2).
   */
  private void drawBackdrop(final int n, final int n2) {
    this.drawImageAt(GameRenderer.images[4], n, n2);
  }
  
  /**
   * Draws a small cross: a horizontal line n3 px long from (n, n2) and a vertical line n6 px long
   * from (n4, n5), in near-white 255, 255, 254.
   */
  private void drawMarker(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    this.graphics.setColor(255, 255, 254);
    this.graphics.drawLine(n, n2, n + n3, n2);
    this.graphics.drawLine(n4, n5, n4, n5 + n6);
  }
  
  /**
   * Draws one frame of the non-match screen chosen by screenSelector. All drawing inside the
   * switch goes through the stored this.graphics; the parameter is used only for the vertical
   * centring and the black bars at the end.
   */
  protected void paintScreen(final Graphics graphics) {
    // Centre the 128-pixel-high layout vertically on taller screens
    if (this.game.screenHeight > 128) {
      graphics.translate(0, (this.game.screenHeight - 128) / 2);
    }
    switch (this.screenSelector.getFlag()) {
      case 0: {
        // The very first call only stores the Graphics and its DirectGraphics wrapper and draws
        // nothing; later case-0 calls draw image 0 over white.
        if (this.graphics == null) {
          this.ready = false;
          this.graphics = graphics;
          this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
          break;
        }
        this.ready = true;
        this.clearBackground();
        this.drawImageCentered(this.getImage(0));
        break;
      }
      case 1: {
        // An empty slot 1 means the cache holds another screen's images, so everything is dropped
        // before image 1 is loaded.
        if (GameRenderer.images[1] == null) {
          this.unloadAllImages();
        }
        // Sprite bounds must be set before any case that calls drawSprite.
        this.initSprites();
        this.drawImageCentered(this.getImage(1));
        break;
      }
      case 2: {
        // Main menu. It needs slots 1, 2 and 7; if any is missing it reloads just those three and
        // skips the menu text this frame, though the softkey captions are still drawn.
        if (GameRenderer.images[1] != null && GameRenderer.images[2] != null && GameRenderer.images[7] != null) {
          // The item label is centred in the span from x 6 to x 94 (n3 = 96 - 2 - 6 = 88) at y 46.
          final int n = this.viewWidth - 90;
          final int n2 = 2;
          final int n3 = this.viewWidth - n2 - n;
          final int n4 = 45;
          this.drawImageCentered(GameRenderer.images[1]);
          int n5;
          // With a save, cursor 0 shows item 0 and cursor c shows item c + 1; without one, item c
          // + 2 is shown. For example, cursor 0 gives item 2 without a save.
          if (this.game.hasSave) {
            if (this.game.menuCursor != 0) {
              n5 = this.game.menuCursor + 1;
            }
            else {
              n5 = 0;
            }
          }
          else {
            n5 = this.game.menuCursor + 2;
          }
          this.drawBitmapText(TextResources.mainMenuItems[n5], (n3 - GameRenderer.digitOffsets[n5]) / 2 + n, n4 + 1, 0);
          // The arrows show only while phaseTimer is 4, 5 or 6: sprite 46 at x 6 and sprite 47
          // right-aligned at x 88.
          if (this.game.phaseTimer > 3 && this.game.phaseTimer < 7) {
            this.drawSprite(46, n, n4);
            this.drawSprite(47, this.viewWidth - this.spriteWidth[47] - n2, n4);
          }
        }
        else {
          this.unloadAllImages();
          GameRenderer.images[1] = this.getImage(1);
          GameRenderer.images[2] = this.getImage(2);
          GameRenderer.images[7] = this.getImage(7);
        }
        this.drawLabel((byte)0);
        this.drawLabel((byte)5);
        break;
      }
      case 4: {
        // Options panel: a two-pixel frame and a filled box cover the view, then row i sits at y 8
        // + 18 * i (2 + 6 + 6 * i + 12 * i). Row 0 is a centred title; later rows put the label at
        // x 18 and the on/off text at x 68.
        this.graphics.setFont(this.fontSmall);
        this.lineGap = 6;
        final int menuCount = this.game.menuCount;
        this.selectedIndex = 8;
        this.panelHeight = 61;
        this.halfPanelHeight = this.panelHeight / 2;
        this.graphics.setColor(9083514);
        this.graphics.drawRect(0, 0, this.viewWidth, this.viewHeight);
        this.graphics.setColor(16777214);
        this.graphics.drawRect(1, 1, this.viewWidth - 2, this.viewHeight - 2);
        this.graphics.setColor(675442);
        this.graphics.fillRect(2, 2, this.viewWidth - 4, this.viewHeight - 4);
        for (int i = 0; i < this.game.menuCount; ++i) {
          if (i == 0) {
            this.drawText(TextResources.optionMenu[i], this.viewWidth / 2, (this.viewHeight - this.panelHeight) / 2 + 6 + this.lineGap * i + i * this.rowHeight, 17);
          }
          if (i > 0) {
            this.drawText(TextResources.optionMenu[i], this.viewWidth / 2 - 30, (this.viewHeight - this.panelHeight) / 2 + 6 + this.lineGap * i + i * this.rowHeight, 20);
            // menuFlags[i] indexes onOffLabels directly, so each flag must be a valid index into
            // that table.
            this.drawText(TextResources.onOffLabels[this.game.menuFlags[i]], this.viewWidth / 2 + 20, (this.viewHeight - this.panelHeight) / 2 + 6 + this.lineGap * i + i * this.rowHeight, 20);
          }
        }
        // The cursor pair sits one pixel below the selected row: y 9 + 18 * optionCursor, at x 5
        // and x 84.
        this.drawSprite(21, 5, (this.viewHeight - this.panelHeight) / 2 + 6 + this.lineGap * this.game.optionCursor + this.game.optionCursor * this.rowHeight + 1);
        this.drawSprite(21, this.viewWidth - 5 - this.spriteWidth[21], (this.viewHeight - this.panelHeight) / 2 + 6 + this.lineGap * this.game.optionCursor + this.game.optionCursor * this.rowHeight + 1);
        this.drawLabel((byte)0);
        this.drawLabel((byte)4);
        break;
      }
      case 5: {
        // Player select. It needs slots 2, 4, 5, 6, 7 and 9; otherwise it clears the cache and
        // loads 2 and 4 to 9 except 8, drawing nothing this frame.
        if (GameRenderer.images[2] != null && GameRenderer.images[4] != null && GameRenderer.images[5] != null && GameRenderer.images[6] != null && GameRenderer.images[7] != null && GameRenderer.images[9] != null) {
          this.ready = true;
          this.drawBackdrop((this.viewWidth - this.spriteWidth[30]) / 2, 0);
          this.drawSprite(22, 0, 0);
          // Centres the title by assuming 5 px per character plus 1: a 6-letter label gives x (96
          // - 31) / 2 = 32.
          this.drawBitmapText(TextResources.commandLabels[4], (this.viewWidth - (5 * TextResources.commandLabels[4].length() + 1)) / 2, 8, 3);
          this.drawBitmapText(TextResources.commandLabels[5], 6, 43, 3);
          this.drawBitmapText(TextResources.commandLabels[7], 6, 53, 3);
          this.drawSprite(24 + GameScreen.rowIndexTable[this.game.playerCursor], 5, 25);
          // One 7 px pip (sprite 21) per stat point from x 27, with the first stat at y 44 and the
          // second at y 54.
          for (int j = 0; j < GameScreen.powerStat[this.game.playerCursor]; ++j) {
            this.drawSprite(21, 27 + j * this.spriteWidth[21], 44);
          }
          for (int k = 0; k < GameScreen.hitStat[this.game.playerCursor]; ++k) {
            this.drawSprite(21, 27 + k * this.spriteWidth[21], 54);
          }
          this.drawSprite(40 + this.game.playerCursor, 58, 24);
          int n6;
          // Names longer than three characters start 3 px further left to stay inside the portrait
          // area.
          if (TextResources.playerNames[this.game.playerCursor].length() > 3) {
            n6 = 62;
          }
          else {
            n6 = 65;
          }
          this.drawBitmapText(TextResources.playerNames[this.game.playerCursor], n6, 53, 3);
          this.graphics.setColor(255, 0, 0);
          this.drawSprite(113, 52, 37);
          this.drawSprite(114, 90, 37);
          break;
        }
        this.ready = false;
        this.unloadAllImages();
        GameRenderer.images[2] = this.getImage(2);
        for (int l = 4; l < 10; ++l) {
          if (l != 8) {
            GameRenderer.images[l] = this.getImage(l);
          }
        }
        break;
      }
      case 6: {
        // Match intro. It needs slots 4, 5, 7, 10, 11, 12, 13, 16, 26; when they are present,
        // every frame drawn here calls game.resetLevel before drawing the scene.
        if (GameRenderer.images[4] != null && GameRenderer.images[5] != null && GameRenderer.images[10] != null && GameRenderer.images[7] != null && GameRenderer.images[11] != null && GameRenderer.images[12] != null && GameRenderer.images[16] != null && GameRenderer.images[26] != null && GameRenderer.images[13] != null) {
          this.ready = true;
          this.game.resetLevel();
          this.drawBackdrop(this.game.backdropXAlt, this.game.backdropX);
          this.drawImageAnchored(GameRenderer.images[16], this.game.sceneX2, this.game.sceneY2, 20);
          this.drawImageAt(GameRenderer.images[12], this.game.sceneX, this.game.backdropY);
          // A translucent black fill darkens the scene behind the two portraits.
          this.directGraphics.setARGBColor(1342177280);
          this.graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
          this.graphics.setFont(this.fontMedium);
          this.drawSprite(40 + this.game.playerIndex, 9, 6);
          // Names are centred by 2 px per character around x 22 and x 68; a 5-letter name starts
          // at x 12.
          this.drawBitmapText(TextResources.playerNames[this.game.playerIndex], 22 - TextResources.playerNames[this.game.playerIndex].length() * 2, 39, 3);
          this.drawSprite(40 + this.game.opponentIndex, 52, 6);
          this.drawBitmapText(TextResources.playerNames[this.game.opponentIndex], 68 - TextResources.playerNames[this.game.opponentIndex].length() * 2, 39, 3);
          this.drawImageAt(GameRenderer.images[26], 36, 35);
          this.drawImageAt(GameRenderer.images[13], 86, 0);
          this.graphics.setFont(this.fontSmall);
          // The result line appears only after phaseTimer passes 12. server -1 names the
          // playerIndex player, and any other value names opponentIndex.
          if (this.game.phaseTimer > 12) {
            if (this.game.server == -1) {
              this.drawOutlinedText(new StringBuffer().append(TextResources.playerNames[this.game.playerIndex]).append(" ").append(TextResources.messages[5]).toString(), this.viewWidth / 2, 50, 12927232, 16769040, 17);
              break;
            }
            this.drawOutlinedText(new StringBuffer().append(TextResources.playerNames[this.game.opponentIndex]).append(" ").append(TextResources.messages[5]).toString(), this.viewWidth / 2, 50, 12927232, 16769040, 17);
            break;
          }
          else {
            break;
          }
        }
        else {
          this.ready = false;
          this.unloadAllImages();
          GameRenderer.images[4] = this.getImage(4);
          GameRenderer.images[5] = this.getImage(5);
          GameRenderer.images[7] = this.getImage(7);
          GameRenderer.images[10] = this.getImage(10);
          GameRenderer.images[11] = this.getImage(11);
          GameRenderer.images[12] = this.getImage(12);
          GameRenderer.images[16] = this.getImage(16);
          GameRenderer.images[26] = this.getImage(26);
          GameRenderer.images[13] = this.getImage(13);
          break;
        }
      }
      case 8: {
        // Victory screen. It needs slots 4, 5, 7, 9 and 15; otherwise it reloads them and draws
        // nothing this frame.
        if (GameRenderer.images[4] != null && GameRenderer.images[5] != null && GameRenderer.images[7] != null && GameRenderer.images[9] != null && GameRenderer.images[15] != null) {
          this.ready = true;
          this.drawBackdrop((this.viewWidth - this.spriteWidth[30]) / 2, 0);
          this.drawSprite(22, 0, 0);
          // The message is shown on 7 of every 10 phaseTimer ticks (remainders 3 to 9), which
          // makes it blink.
          if (this.game.phaseTimer % 10 > 2) {
            this.drawBitmapText(TextResources.messages[11], (this.viewWidth - 31) / 2, 8, 3);
          }
          this.drawSprite(40 + this.game.winnerIndex, 60, 24);
          // The winner's name is centred by 2 px per character around x 74, below the portrait at
          // (60, 24).
          this.drawBitmapText(TextResources.playerNames[this.game.winnerIndex], 74 - TextResources.playerNames[this.game.winnerIndex].length() * 2, 57, 3);
          if (this.game.pickResult == 0) {
            this.drawSprite(107, 10, 24);
          }
          else {
            this.drawSprite(108, 10, 24);
          }
          // Four crosses flash on different periods (every 2nd, 3rd, 4th and 5th tick), so they
          // rarely all show together; drawMarker(34, 53, 5, 36, 52, 4) draws y 53 from x 34 to 39
          // and x 36 from y 52 to 56.
          if (this.game.phaseTimer % 2 == 0) {
            this.drawMarker(34, 53, 5, 36, 52, 4);
          }
          if (this.game.phaseTimer % 3 == 0) {
            this.drawMarker(36, 38, 5, 38, 36, 9);
          }
          if (this.game.phaseTimer % 4 == 0) {
            this.drawMarker(19, 35, 3, 20, 34, 4);
          }
          if (this.game.phaseTimer % 5 == 0) {
            this.drawMarker(11, 50, 5, 13, 48, 6);
            break;
          }
          break;
        }
        else {
          this.ready = false;
          this.unloadAllImages();
          GameRenderer.images[4] = this.getImage(4);
          GameRenderer.images[5] = this.getImage(5);
          GameRenderer.images[7] = this.getImage(7);
          GameRenderer.images[9] = this.getImage(9);
          GameRenderer.images[15] = this.getImage(15);
          break;
        }
      }
      case 11: {
        // Pixel widths of the three row labels, used to centre them: x is 18, 29 and 16.
        final int n7 = 59;
        final int n8 = 38;
        final int n9 = 64;
        // Clears the cache only when the pause images are not all present; the getImage calls that
        // follow then reload just what is missing.
        if (GameRenderer.images[2] == null || GameRenderer.images[3] == null || GameRenderer.images[7] == null) {
          this.unloadAllImages();
        }
        GameRenderer.images[2] = this.getImage(2);
        GameRenderer.images[3] = this.getImage(3);
        GameRenderer.images[7] = this.getImage(7);
        // The translucent fill is skipped while game.menuDirty is set.
        if (!this.game.menuDirty) {
          this.directGraphics.setARGBColor(1342177280);
          this.graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        }
        for (int n10 = 0; n10 < this.game.menuCount; ++n10) {
          this.yOffset = 1;
          // Rows are 20 px sprites with 1 px gaps, centred as a block. With menuCount 3 the block
          // starts at (65 - 60 - 3) / 2 = 1, so row i's sprite is at y 2 + 21 * i and its text, at
          // yOffset 7, at y 8 + 21 * i.
          this.drawSprite(20, (this.viewWidth - this.spriteWidth[20]) / 2, (this.viewHeight - this.spriteHeight[20] * this.game.menuCount - this.game.menuCount) / 2 + this.yOffset + (n10 * this.spriteHeight[20] + n10));
          this.yOffset = 7;
          if (n10 == 0) {
            this.drawBitmapText(TextResources.commandLabels[2], (this.viewWidth - n7) / 2, (this.viewHeight - this.spriteHeight[20] * this.game.menuCount - this.game.menuCount) / 2 + this.yOffset + (n10 * this.spriteHeight[20] + n10), 1);
          }
          if (n10 == 1) {
            this.drawBitmapText(TextResources.mainMenuItems[3], (this.viewWidth - n8) / 2, (this.viewHeight - this.spriteHeight[20] * this.game.menuCount - this.game.menuCount) / 2 + this.yOffset + (n10 * this.spriteHeight[20] + n10), 1);
          }
          if (n10 == 2) {
            this.drawBitmapText(TextResources.commandLabels[3], (this.viewWidth - n9) / 2, (this.viewHeight - this.spriteHeight[20] * this.game.menuCount - this.game.menuCount) / 2 + this.yOffset + (n10 * this.spriteHeight[20] + n10), 1);
          }
        }
        this.yOffset = 1;
        // The cursor pair sits 6 px into the selected row (y 8 + 21 * menuIndex with three rows),
        // at the left edge x 5 and at x 83, flush with the sprite's right edge.
        this.drawSprite(21, (this.viewWidth - this.spriteWidth[20]) / 2, (this.viewHeight - this.spriteHeight[20] * this.game.menuCount - this.game.menuCount) / 2 + this.yOffset + (this.game.menuIndex * this.spriteHeight[20] + this.game.menuIndex + 6));
        this.drawSprite(21, (this.viewWidth - this.spriteWidth[20]) / 2 - this.spriteWidth[21] + this.spriteWidth[20], (this.viewHeight - this.spriteHeight[20] * this.game.menuCount - this.game.menuCount) / 2 + this.yOffset + (this.game.menuIndex * this.spriteHeight[20] + this.game.menuIndex + 6));
        this.drawLabel((byte)0);
        break;
      }
      case 13: {
        this.graphics.setFont(this.fontSmall);
        this.drawImageCentered(this.getImage(1));
        this.directGraphics.setARGBColor(1342177280);
        this.graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        final int n11 = 4;
        this.selectedIndex = 0;
        this.lineGap = -1;
        this.panelHeight = 65;
        this.halfPanelHeight = this.panelHeight / 2;
        this.graphics.setColor(9083514);
        this.graphics.drawRect(0, 0, this.viewWidth, this.viewHeight);
        this.graphics.setColor(16777214);
        this.graphics.drawRect(1, 1, this.viewWidth - 2, this.viewHeight - 2);
        this.graphics.setColor(675442);
        this.graphics.fillRect(2, 2, this.viewWidth - 4, this.viewHeight - 4);
        this.drawText(TextResources.aboutLines[0], this.viewWidth / 2, 2, 17);
        int n12;
        if (this.game.confirmIndex == 0) {
          n12 = 1 + n11;
        }
        else {
          n12 = TextResources.aboutLines.length - n11;
        }
        for (int n13 = 1; n13 < n12; ++n13) {
          this.drawText(TextResources.aboutLines[n13 + this.game.confirmIndex * n11], 5, 2 + this.lineGap * n13 + n13 * this.rowHeight, 20);
        }
        this.drawLabel((byte)1);
        break;
      }
      case 14: {
        this.graphics.setFont(this.fontSmall);
        // Instructions panel. Unless game.menuDirty is set, the cache is emptied and the view
        // darkened first; this screen draws no images.
        if (!this.game.menuDirty) {
          this.unloadAllImages();
          this.directGraphics.setARGBColor(1342177280);
          this.graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        }
        final int n14 = 4;
        this.selectedIndex = 0;
        this.lineGap = 0;
        this.panelHeight = 61;
        this.halfPanelHeight = this.panelHeight / 2;
        this.graphics.setColor(9083514);
        this.graphics.drawRect(0, 0, this.viewWidth, this.viewHeight);
        this.graphics.setColor(16777214);
        this.graphics.drawRect(1, 1, this.viewWidth - 2, this.viewHeight - 2);
        this.graphics.setColor(675442);
        this.graphics.fillRect(2, 2, this.viewWidth - 4, this.viewHeight - 4);
        // Lines come in groups of four. A full group is drawn only if pageMarked is set, at y = 9 +
        // 11 * (line index within its group). A trailing partial group is drawn only when
        // instructionLineCount % 4 > 0.
        for (int level = 0; level < this.game.instructionPages + 1; ++level) {
          if (level < this.game.instructionPages - 1) {
            if (this.game.pageMarked[level]) {
              for (int n15 = level * n14; n15 < (level + 1) * n14; ++n15) {
                if (level == 0 && n15 == 0) {
                  this.drawText(TextResources.instructionLines[n15], this.viewWidth / 2, (this.viewHeight - this.panelHeight) / 2 + 7 + (n15 - n14 * level) * this.rowSpacing + (n15 - n14 * level), 17);
                }
                else {
                  this.drawText(TextResources.instructionLines[n15], 5, (this.viewHeight - this.panelHeight) / 2 + 7 + (n15 - n14 * level) * this.rowSpacing + (n15 - n14 * level), 20);
                }
              }
            }
          }
          else if (this.game.instructionLineCount % n14 > 0 && this.game.pageMarked[this.game.instructionPages - 1]) {
            for (int m = level * n14; m < this.game.instructionLineCount; ++m) {
              this.drawText(TextResources.instructionLines[m], 5, (this.viewHeight - this.panelHeight) / 2 + 7 + (m - n14 * level) * this.rowSpacing + (m - n14 * level), 20);
            }
          }
        }
        this.graphics.setColor(255, 255, 254);
        // The scrollbar knob moves 54 / (instructionPages - 1) px per page. instructionPages must be
        // at least 2 here, since 1 divides by zero.
        this.graphics.fillRect(this.viewWidth - 11 + 4, this.game.instructionPage * (54 / (this.game.instructionPages - 1)) + 4, 5, 5);
        // The scrollbar track runs at x 91 from y 4 to 58; with 3 pages the knob moves 27 px per
        // page, so its top reaches y 58 on page 2.
        this.graphics.drawLine(this.viewWidth - 9 + 4, 4, this.viewWidth - 9 + 4, 58);
        this.drawLabel((byte)1);
        break;
      }
    }
    // Undoes every translation, then fills black bars above and below the centred 128-pixel band;
    // screenHeight 160 gives an offset of 16, with bars at y 0 to 15 and y 144 to 159.
    if (this.game.screenHeight > 128) {
      graphics.translate(-1 * graphics.getTranslateX(), -1 * graphics.getTranslateY());
      graphics.setClip(0, 0, 128, this.game.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 128 + (this.game.screenHeight - 128) / 2, 128, (this.game.screenHeight - 128) / 2);
      graphics.fillRect(0, 0, 128, (this.game.screenHeight - 128) / 2);
    }
  }
  
  /**
   * Maps a court position to a screen x. The left margin n2 shrinks from 19 at n = 0 to 0 at n =
   * 27400, and offset 0 to 15250 is spread across 104 - 2 * n2 px. The midpoint 7625 always lands
   * at x 52: at n = 13700, n2 = 10 and 7625 * 84 / 15250 = 42.
   */
  public int computeXPosition(final int offset, final int n) {
    final int base = 19;
    final int n2 = base - n * base / 27400;
    final int offset2 = offset * (104 - n2 * 2) / 15250;
    return offset2 + n2;
  }
  
  /**
   * Maps to a screen y using only the second argument: n2 = 0 gives 0, 13700 gives 25 (n3 = 10,
   * divisor 548), and 27400 gives 60.
   */
  public int computeYPosition(final int n, final int n2) {
    final int base = 19;
    int n3 = base - n2 * base / 27400;
    // Keeps the divisor 60 - n3 from being zero.
    if (n3 == 60) {
      ++n3;
    }
    return n2 / (27400 / (60 - n3));
  }
  
  /**
   * Super attack gauge over icon 13. A 1 px black column covers the spent part, from attackLevel + 3
   * down for maxAttackLevel - attackLevel px. While attackReady is set, the whole column blinks red
   * on even blinkTimer ticks.
   */
  void drawCursor() {
    final int iconX = 86;
    final int iconY = 0;
    this.drawImageAt(GameRenderer.images[13], iconX, iconY);
    this.graphics.setColor(0, 0, 0);
    final int n = iconX + 4;
    final int n2 = iconY + 6;
    // With attackLevel 10 and maxAttackLevel 30 this covers x 92 from y 19 for 20 px; the red
    // flash covers x 91 to 93 from y 9 for 30 px.
    this.graphics.fillRect(n + 2, n2 + this.game.attackLevel + 3, 1, this.game.maxAttackLevel - this.game.attackLevel);
    if (this.game.attackReady && this.game.blinkTimer % 2 == 0) {
      this.graphics.setColor(255, 0, 0);
      this.graphics.fillRect(n + 1, n2 + 3, 3, this.game.maxAttackLevel);
    }
  }
  
  /**
   * Each enemy gets an ellipse shadow at y + z, then sprite 106 at y - z. The second and third
   * rocks join after motionStep 14 and 20. The translucent colour set first is reused by the
   * later fillArc calls, because drawSprite does not change the colour.
   */
  void drawArcs() {
    if (this.game.pushHit) {
      this.directGraphics.setARGBColor(1996488704);
      // The shadow is a 13 by 8 ellipse 5 px right of the rock and 23 px (sprite height 28 minus
      // 5) below the point computed for the rock's ground position.
      this.graphics.fillArc(this.game.sceneX + this.computeXPosition(this.game.rocks[0].originX, this.game.rocks[0].originY) + 5, this.game.backdropY + this.computeYPosition(this.game.rocks[0].originY, this.game.rocks[0].originY + this.game.rocks[0].fallHeight) + this.spriteHeight[106] - 5, 13, 8, 0, 360);
      this.drawSprite(106, this.game.sceneX + this.computeXPosition(this.game.rocks[0].originX, this.game.rocks[0].originY), this.game.backdropY + this.computeYPosition(this.game.rocks[0].originY, this.game.rocks[0].originY - this.game.rocks[0].fallHeight));
      if (this.game.motionStep > 14) {
        this.graphics.fillArc(this.game.sceneX + this.computeXPosition(this.game.rocks[1].originX, this.game.rocks[1].originY) + 5, this.game.backdropY + this.computeYPosition(this.game.rocks[1].originY, this.game.rocks[1].originY + this.game.rocks[1].fallHeight) + this.spriteHeight[106] - 5, 13, 8, 0, 360);
        this.drawSprite(106, this.game.sceneX + this.computeXPosition(this.game.rocks[1].originX, this.game.rocks[1].originY), this.game.backdropY + this.computeYPosition(this.game.rocks[1].originX, this.game.rocks[1].originY - this.game.rocks[1].fallHeight));
      }
      if (this.game.motionStep > 20) {
        this.graphics.fillArc(this.game.sceneX + this.computeXPosition(this.game.rocks[2].originX, this.game.rocks[2].originY) + 5, this.game.backdropY + this.computeYPosition(this.game.rocks[2].originY, this.game.rocks[2].originY + this.game.rocks[2].fallHeight) + this.spriteHeight[106] - 5, 13, 8, 0, 360);
        this.drawSprite(106, this.game.sceneX + this.computeXPosition(this.game.rocks[2].originX, this.game.rocks[2].originY), this.game.backdropY + this.computeYPosition(this.game.rocks[2].originX, this.game.rocks[2].originY - this.game.rocks[2].fallHeight));
      }
    }
  }
  
  /**
   * While the ball moves, draws the current position and the two history positions four times
   * each, spread by minus ballHeight / 4, minus ballHeight / 8, plus ballHeight / 8 and plus
   * ballHeight / 4 in court units before mapping; ballHeight 800 gives offsets of 200 and 100.
   */
  void drawTrackMarkers() {
    if (this.game.moving) {
      final byte fieldCodeY = this.game.fieldCodeY(this.game.ballY);
      final int n = this.game.backdropY + this.computeYPosition(this.game.ballY, this.game.ballY - this.game.ballHeight);
      // History sprites come from fieldSide plus 4 for entry 1 and plus 2 for entry 0, while the
      // current position uses fieldCodeY.
      final int n2 = this.game.fieldSide(this.game.ballYHistory[1]) + 4;
      final int n3 = this.game.backdropY + this.computeYPosition(this.game.ballYHistory[1], this.game.ballYHistory[1] - this.game.ballHeightHistory[1]);
      final int n4 = this.game.fieldSide(this.game.ballYHistory[0]) + 2;
      final int n5 = this.game.backdropY + this.computeYPosition(this.game.ballYHistory[0], this.game.ballYHistory[0] - this.game.ballHeightHistory[0]);
      // Drawing order sets which copies end up on top: with goLeft the current position is drawn
      // last, otherwise first.
      if (this.game.goLeft) {
        this.drawSprite(n2, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[1] - this.game.ballHeight / 4, this.game.ballYHistory[1]), n3);
        this.drawSprite(n2, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[1] - this.game.ballHeight / 8, this.game.ballYHistory[1]), n3);
        this.drawSprite(n2, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[1] + this.game.ballHeight / 8, this.game.ballYHistory[1]), n3);
        this.drawSprite(n2, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[1] + this.game.ballHeight / 4, this.game.ballYHistory[1]), n3);
        this.drawSprite(n4, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[0] - this.game.ballHeight / 4, this.game.ballYHistory[0]), n5);
        this.drawSprite(n4, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[0] - this.game.ballHeight / 8, this.game.ballYHistory[0]), n5);
        this.drawSprite(n4, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[0] + this.game.ballHeight / 8, this.game.ballYHistory[0]), n5);
        this.drawSprite(n4, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[0] + this.game.ballHeight / 4, this.game.ballYHistory[0]), n5);
        this.drawSprite(fieldCodeY, this.game.sceneX + this.computeXPosition(this.game.ballX - this.game.ballHeight / 4, this.game.ballY), n);
        this.drawSprite(fieldCodeY, this.game.sceneX + this.computeXPosition(this.game.ballX - this.game.ballHeight / 8, this.game.ballY), n);
        this.drawSprite(fieldCodeY, this.game.sceneX + this.computeXPosition(this.game.ballX + this.game.ballHeight / 8, this.game.ballY), n);
        this.drawSprite(fieldCodeY, this.game.sceneX + this.computeXPosition(this.game.ballX + this.game.ballHeight / 4, this.game.ballY), n);
      }
      else {
        this.drawSprite(fieldCodeY, this.game.sceneX + this.computeXPosition(this.game.ballX - this.game.ballHeight / 4, this.game.ballY), n);
        this.drawSprite(fieldCodeY, this.game.sceneX + this.computeXPosition(this.game.ballX - this.game.ballHeight / 8, this.game.ballY), n);
        this.drawSprite(fieldCodeY, this.game.sceneX + this.computeXPosition(this.game.ballX + this.game.ballHeight / 8, this.game.ballY), n);
        this.drawSprite(fieldCodeY, this.game.sceneX + this.computeXPosition(this.game.ballX + this.game.ballHeight / 4, this.game.ballY), n);
        this.drawSprite(n4, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[0] - this.game.ballHeight / 4, this.game.ballYHistory[0]), n5);
        this.drawSprite(n4, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[0] - this.game.ballHeight / 8, this.game.ballYHistory[0]), n5);
        this.drawSprite(n4, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[0] + this.game.ballHeight / 8, this.game.ballYHistory[0]), n5);
        this.drawSprite(n4, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[0] + this.game.ballHeight / 4, this.game.ballYHistory[0]), n5);
        this.drawSprite(n2, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[1] - this.game.ballHeight / 4, this.game.ballYHistory[1]), n3);
        this.drawSprite(n2, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[1] - this.game.ballHeight / 8, this.game.ballYHistory[1]), n3);
        this.drawSprite(n2, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[1] + this.game.ballHeight / 8, this.game.ballYHistory[1]), n3);
        this.drawSprite(n2, this.game.sceneX + this.computeXPosition(this.game.ballXHistory[1] + this.game.ballHeight / 4, this.game.ballYHistory[1]), n3);
      }
    }
  }
  
  /**
   * Draws one match frame. It needs slots 4, 10, 11, 12, 13, 14 and 16; otherwise it only reloads
   * them. The scene is drawn back to front: backdrop, opponent, layer 12, rocks, ball with trail
   * and shadow, layer 16 (before or after the ball, by branch), paddle, gauge, then effects and
   * text overlays.
   */
  public void paintGame(final Graphics graphics) {
    if (this.game.screenHeight > 128) {
      graphics.translate(0, (this.game.screenHeight - 128) / 2);
    }
    if (GameRenderer.images[4] != null && GameRenderer.images[10] != null && GameRenderer.images[11] != null && GameRenderer.images[12] != null && GameRenderer.images[13] != null && GameRenderer.images[14] != null && GameRenderer.images[16] != null) {
      // Screen positions for the ball and both history entries are computed once here and shared
      // by all three branches below.
      final byte fieldCodeY = this.game.fieldCodeY(this.game.ballY);
      final int n = this.game.sceneX + this.computeXPosition(this.game.ballX, this.game.ballY);
      final int n2 = this.game.backdropY + this.computeYPosition(this.game.ballY, this.game.ballY - this.game.ballHeight);
      final int n3 = this.game.fieldSide(this.game.ballYHistory[1]) + 4;
      final int n4 = this.game.sceneX + this.computeXPosition(this.game.ballXHistory[1], this.game.ballYHistory[1]);
      final int n5 = this.game.backdropY + this.computeYPosition(this.game.ballYHistory[1], this.game.ballYHistory[1] - this.game.ballHeightHistory[1]);
      final int n6 = this.game.fieldSide(this.game.ballYHistory[0]) + 2;
      final int n7 = this.game.sceneX + this.computeXPosition(this.game.ballXHistory[0], this.game.ballYHistory[0]);
      final int n8 = this.game.backdropY + this.computeYPosition(this.game.ballYHistory[0], this.game.ballYHistory[0] - this.game.ballHeightHistory[0]);
      // Slots 2 and 3 belong to the menu screens and are freed during play.
      this.unloadImage(2);
      this.unloadImage(3);
      this.drawBackdrop(this.game.backdropXAlt, this.game.backdropX);
      // The opponent's sheet is 17 + opponentIndex and is loaded each frame it may be drawn; in
      // this branch it is drawn even in mode 1, unlike the two branches below.
      if (this.game.stopped) {
        // opponentIndex is expected in 0..5, so that 17 + opponentIndex stays within sheets 17..22.
        GameRenderer.images[17 + this.game.opponentIndex] = this.getImage(17 + this.game.opponentIndex);
        final int n9 = this.game.sceneX + this.computeXPosition(this.game.opponentX, this.game.opponentY);
        final int n10 = this.game.backdropY + this.computeYPosition(this.game.opponentY, this.game.opponentY) - this.game.sceneY;
        // In pose 4, with pitched set and hitSide -2, the opponent sprite is shifted 19 px right.
        if (this.game.opponentPose == 4 && this.game.pitched && this.game.hitSide == -2) {
          this.drawSprite(this.game.opponentSprite + this.game.opponentPose, n9 + 19, n10);
        }
        else {
          this.drawSprite(this.game.opponentSprite + this.game.opponentPose, n9, n10);
        }
        this.drawImageAt(GameRenderer.images[12], this.game.sceneX, this.game.backdropY);
        this.drawArcs();
        this.drawImageAnchored(GameRenderer.images[16], this.game.sceneX2, this.game.sceneY2, 20);
      }
      else if (this.game.landingSide() == -2) {
        if (this.game.getMode() != 1) {
          GameRenderer.images[17 + this.game.opponentIndex] = this.getImage(17 + this.game.opponentIndex);
          final int n11 = this.game.sceneX + this.computeXPosition(this.game.opponentX, this.game.opponentY);
          final int n12 = this.game.backdropY + this.computeYPosition(this.game.opponentY, this.game.opponentY) - this.game.sceneY;
          if (this.game.opponentPose == 4 && this.game.pitched && this.game.hitSide == -2) {
            this.drawSprite(this.game.opponentSprite + this.game.opponentPose, n11 + 19, n12);
          }
          else {
            this.drawSprite(this.game.opponentSprite + this.game.opponentPose, n11, n12);
          }
        }
        this.drawImageAt(GameRenderer.images[12], this.game.sceneX, this.game.backdropY);
        this.drawArcs();
        this.directGraphics.setARGBColor(1996488704);
        // The ball's shadow is a circle of diameter fieldRow(ballY), drawn only while getBallY()
        // is not negative, with the translucent colour set just above.
        if (this.game.getBallY() >= 0) {
          this.graphics.fillArc(n + 2, this.game.backdropY + this.computeYPosition(this.game.ballY, this.game.ballY + this.game.ballHeight) + 3, this.game.fieldRow(this.game.ballY), this.game.fieldRow(this.game.ballY), 0, 360);
        }
        // A two-frame sequence: touchFlag 1 draws sprite 110 with its right and bottom edges
        // aligned to the ball sprite and moves to 2; on the next frame 2 draws sprite 109 at
        // history entry 0 and resets to 0.
        if (this.game.touchFlag == 1) {
          this.drawSprite(110, n - this.spriteWidth[110] + this.spriteWidth[fieldCodeY], n2 - this.spriteHeight[110] + this.spriteHeight[fieldCodeY]);
          this.game.touchFlag = 2;
        }
        else if (this.game.touchFlag == 2) {
          this.drawSprite(109, n7 - this.spriteWidth[109] + this.spriteWidth[fieldCodeY], n8 - this.spriteHeight[109] + this.spriteHeight[fieldCodeY]);
          this.game.touchFlag = 0;
        }
        // The trail is hidden while topHit or fallHit is set. goLeft draws the trail under the
        // ball, leftMove draws it over, and neither draws the ball alone.
        if (this.game.goLeft) {
          if (!this.game.topHit && !this.game.fallHit) {
            this.drawSprite(n3, n4, n5);
            this.drawSprite(n6, n7, n8);
          }
          this.drawSprite(fieldCodeY, n, n2);
        }
        else if (this.game.leftMove) {
          this.drawSprite(fieldCodeY, n, n2);
          if (!this.game.topHit && !this.game.fallHit) {
            this.drawSprite(n6, n7, n8);
            this.drawSprite(n3, n4, n5);
          }
        }
        else {
          this.drawSprite(fieldCodeY, n, n2);
        }
        this.drawImageAnchored(GameRenderer.images[16], this.game.sceneX2, this.game.sceneY2, 20);
      }
      else {
        if (this.game.getMode() != 1) {
          GameRenderer.images[17 + this.game.opponentIndex] = this.getImage(17 + this.game.opponentIndex);
          final int n13 = this.game.sceneX + this.computeXPosition(this.game.opponentX, this.game.opponentY);
          final int n14 = this.game.backdropY + this.computeYPosition(this.game.opponentY, this.game.opponentY) - this.game.sceneY;
          if (this.game.opponentPose == 4 && this.game.pitched && this.game.hitSide == -2) {
            this.drawSprite(this.game.opponentSprite + this.game.opponentPose, n13 + 19, n14);
          }
          else {
            this.drawSprite(this.game.opponentSprite + this.game.opponentPose, n13, n14);
          }
        }
        this.drawImageAt(GameRenderer.images[12], this.game.sceneX, this.game.backdropY);
        this.drawArcs();
        // Here layer 16 comes before the shadow and ball, so the ball stays visible above it.
        this.drawImageAnchored(GameRenderer.images[16], this.game.sceneX2, this.game.sceneY2, 20);
        this.directGraphics.setARGBColor(1996488704);
        this.graphics.fillArc(n + 2, this.game.backdropY + this.computeYPosition(this.game.ballY, this.game.ballY) + 3, this.game.fieldRow(this.game.ballY), this.game.fieldRow(this.game.ballY), 0, 360);
        if (this.game.touchFlag == 1) {
          this.drawSprite(110, n - this.spriteWidth[110] + this.spriteWidth[fieldCodeY], n2 - this.spriteHeight[110] + this.spriteHeight[fieldCodeY]);
          this.game.touchFlag = 2;
        }
        else if (this.game.touchFlag == 2) {
          this.drawSprite(109, n7 - this.spriteWidth[109] + this.spriteWidth[fieldCodeY], n8 - this.spriteHeight[109] + this.spriteHeight[fieldCodeY]);
          this.game.touchFlag = 0;
        }
        if (this.game.goLeft) {
          if (!this.game.topHit && !this.game.fallHit) {
            this.drawSprite(n3, n4, n5);
            this.drawSprite(n6, n7, n8);
          }
          this.drawSprite(fieldCodeY, n, n2);
        }
        else {
          this.drawSprite(fieldCodeY, n, n2);
          if (!this.game.topHit && !this.game.fallHit) {
            this.drawSprite(n6, n7, n8);
            this.drawSprite(n3, n4, n5);
          }
        }
      }
      this.drawTrackMarkers();
      // fieldCodeAt returns the paddle's sprite id; subtracting that sprite's height anchors its
      // bottom edge on the mapped point.
      final byte fieldCodeAt = this.game.fieldCodeAt(this.game.paddleX, this.game.paddleY, this.game.paddleHeight);
      final int n15 = this.game.sceneX + this.computeXPosition(this.game.paddleX, this.game.paddleY - this.game.paddleHeight);
      int n16 = this.game.backdropY + this.computeYPosition(this.game.paddleY, this.game.paddleY - this.game.paddleHeight) - this.spriteHeight[this.game.fieldCodeAt(this.game.paddleX, this.game.paddleY, this.game.paddleHeight)];
      // While rewardFlag is set, only a reward sprite is drawn in place of the paddle: for codes
      // 86 and 87 it is right-aligned to the 15 px cell (x + 11), for 88 and 89 left-aligned; any
      // other code draws nothing. The flag is then cleared, so this lasts one frame unless it is
      // set again.
      if (this.game.rewardFlag) {
        switch (fieldCodeAt) {
          case 86: {
            this.drawSprite(111, n15 + this.spriteWidth[fieldCodeAt] - this.spriteWidth[111], n16);
            break;
          }
          case 87: {
            this.drawSprite(112, n15 + this.spriteWidth[fieldCodeAt] - this.spriteWidth[112], n16);
            break;
          }
          case 88: {
            this.drawSprite(111, n15, n16);
            break;
          }
          case 89: {
            this.drawSprite(112, n15, n16);
            break;
          }
        }
        this.game.rewardFlag = false;
      }
      else {
        this.drawSprite(fieldCodeAt, n15, n16);
      }
      this.drawCursor();
      // Reloads the glyph sheet outside the cutscene, since the mode-1 block below unloads it.
      if (this.game.getMode() != 1) {
        GameRenderer.images[7] = this.getImage(7);
      }
      // Slot 25 is held only while this effect can show. A thunderAttack() result of 0 means no sprite.
      if (this.game.wallHit && !this.game.pointOver) {
        GameRenderer.images[25] = this.getImage(25);
        if (this.game.thunderAttack() != 0) {
          this.directGraphics.setARGBColor(1996488704);
          this.graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
          this.drawSprite(this.game.thunderAttack(), this.game.bumpX, this.game.bumpY);
        }
      }
      else {
        this.unloadImage(25);
      }
      // The first two pickup sprites flank the ball 5 px left and right plus their pickupDir
      // offsets, raised by 1000 height units; the third is placed 2000 units deeper on the court.
      if (this.game.topHit) {
        this.drawSprite(this.game.pickupRow[0], n - 5 + this.game.pickupDir[0], this.game.backdropY + this.computeYPosition(this.game.ballY, this.game.ballY - this.game.ballHeight - 1000) - this.spriteHeight[this.game.pickupRow[0]]);
        this.drawSprite(this.game.pickupRow[1], n + 5 + this.game.pickupDir[1], this.game.backdropY + this.computeYPosition(this.game.ballY, this.game.ballY - this.game.ballHeight - 1000) - this.spriteHeight[this.game.pickupRow[1]]);
        this.drawSprite(this.game.pickupRow[2], this.game.sceneX + this.computeXPosition(this.game.ballX, this.game.ballY + 2000) - 1, this.game.backdropY + this.computeYPosition(this.game.ballY + 2000, this.game.ballY + 2000 - this.game.ballHeight - 1000) - this.spriteHeight[this.game.pickupRow[2]]);
      }
      // Sprite 105 sits on top of the ball, shifted by the wobble offsets.
      if (this.game.fallHit) {
        this.drawSprite(105, n - 3 + this.game.wobbleX, n2 - this.spriteHeight[105] + 2 + this.game.wobbleY);
      }
      // End-of-point text: the loss message, else a short notice while phaseTimer is under 15 (its
      // wording picked by lastHit -1), and after that the scoreboard.
      if (this.game.pointOver) {
        this.graphics.setFont(this.fontMedium);
        if (this.game.loseFlag) {
          this.drawOutlinedText(TextResources.messages[11], this.viewWidth / 2, this.viewHeight / 2 - 10, 6605432, 11730626, 17);
        }
        else if (this.game.phaseTimer < 15) {
          if (this.game.lastHit == -1) {
            this.drawOutlinedText(new StringBuffer().append(TextResources.messages[3]).append(" ").append(TextResources.messages[6]).toString(), this.viewWidth / 2, this.viewHeight / 2 - 10, 6605432, 11730626, 17);
          }
          else {
            this.drawOutlinedText(new StringBuffer().append(TextResources.messages[7]).append(" ").append(TextResources.messages[6]).toString(), this.viewWidth / 2, this.viewHeight / 2 - 10, 6605432, 11730626, 17);
          }
        }
        else {
          // Scoreboard: two score boxes at x 7 and 53, two-digit scores at x 10 and 56, image 26
          // centred at x 43 (anchor 17 is TOP | HCENTER), and names centred by 2 px per character.
          this.drawOutlinedText(TextResources.faultNames[this.game.outcome], this.viewWidth / 2, this.viewHeight / 2 - 20, 6605432, 11730626, 17);
          this.drawImageAt(GameRenderer.images[10], 7, 30);
          this.drawImageAt(GameRenderer.images[10], 53, 30);
          GameRenderer.images[7] = this.getImage(7);
          this.drawTwoDigits(this.game.leftScore, 10, 36);
          this.drawTwoDigits(this.game.rightScore, 56, 36);
          GameRenderer.images[26] = this.getImage(26);
          this.graphics.drawImage(GameRenderer.images[26], this.viewWidth / 2 - 5, 41, 17);
          this.drawBitmapText(TextResources.playerNames[this.game.playerIndex], 20 - TextResources.playerNames[this.game.playerIndex].length() * 2 - 2, 44, 3);
          this.drawBitmapText(TextResources.playerNames[this.game.opponentIndex], 66 - TextResources.playerNames[this.game.opponentIndex].length() * 2 - 2, 44, 3);
        }
      }
      // Mode-1 cutscene: frees the glyph, opponent and slot-23 sheets, loads 24 and 5, then
      // reveals the picture and portrait from phaseTimer 1 and the two name lines from 6. From 12
      // on it swaps 24 and 5 back out, reloads 23 and 7 and sets overlayShown.
      if (this.game.getMode() == 1) {
        this.unloadImage(23);
        this.unloadImage(7);
        this.unloadImage(17 + this.game.opponentIndex);
        GameRenderer.images[24] = this.getImage(24);
        GameRenderer.images[5] = this.getImage(5);
        this.overlayShown = false;
        this.graphics.setFont(this.fontSmall);
        if (this.game.phaseTimer >= 1) {
          this.drawImageCentered(GameRenderer.images[24]);
        }
        if (this.game.phaseTimer >= 1) {
          // The portrait is vertically centred: (65 - 33) / 2 = 16.
          this.drawSprite(40 + this.game.magicIndex, 0, (this.viewHeight - this.spriteHeight[40]) / 2);
        }
        if (this.game.phaseTimer >= 6) {
          this.drawOutlinedText(TextResources.magicNames[this.game.magicIndex * 2], this.viewWidth / 2 + 5, this.viewHeight / 2 - 15, 344194, 11730626, 17);
          this.drawOutlinedText(TextResources.magicNames[this.game.magicIndex * 2 + 1], this.viewWidth / 2 + 5, this.viewHeight / 2, 344194, 11730626, 17);
        }
        if (this.game.phaseTimer >= 12) {
          this.unloadImage(24);
          this.unloadImage(5);
          GameRenderer.images[23] = this.getImage(23);
          GameRenderer.images[7] = this.getImage(7);
          this.overlayShown = true;
        }
      }
      // Each of these overlays darkens the whole view first, so they cover the scene drawn above.
      if (this.game.opponentAttacking) {
        this.graphics.setFont(this.fontSmall);
        this.directGraphics.setARGBColor(1342177280);
        this.graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        this.drawOutlinedText(TextResources.messages[7], this.viewWidth / 2, this.viewHeight / 2 - 15, 6605432, 11730626, 17);
        this.drawOutlinedText(TextResources.messages[10], this.viewWidth / 2, this.viewHeight / 2, 6605432, 11730626, 17);
      }
      if (this.game.attackPrompt) {
        this.graphics.setFont(this.fontSmall);
        this.directGraphics.setARGBColor(1342177280);
        this.graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        this.drawOutlinedText(TextResources.promptLines[0], this.viewWidth / 2, this.viewHeight / 2 - 15, 6605432, 11730626, 17);
        this.drawOutlinedText(TextResources.promptLines[1], this.viewWidth / 2, this.viewHeight / 2, 6605432, 11730626, 17);
        // The two softkey captions sit at y 53, at x 2 and x 78.
        this.drawOutlinedText(TextResources.messages[8], 2, this.viewHeight - this.rowSpacing - 2, 6605432, 11730626, 20);
        this.drawOutlinedText(TextResources.messages[9], this.viewWidth - this.margin - 5, this.viewHeight - this.rowSpacing - 2, 6605432, 11730626, 20);
      }
      if (this.game.justArrived) {
        this.graphics.setFont(this.fontMedium);
        this.directGraphics.setARGBColor(1342177280);
        this.graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        // roundIndex is 1-based here.
        this.drawOutlinedText(TextResources.roundNames[this.game.roundIndex - 1], this.viewWidth / 2, this.viewHeight / 2 - 20, 6605432, 11730626, 17);
      }
    }
    else {
      // ready stays false while the match sheets load and is true again before the method returns;
      // nothing is drawn this frame apart from the letterbox bars.
      this.ready = false;
      this.unloadAllImages();
      GameRenderer.images[4] = this.getImage(4);
      GameRenderer.images[10] = this.getImage(10);
      GameRenderer.images[11] = this.getImage(11);
      GameRenderer.images[12] = this.getImage(12);
      GameRenderer.images[13] = this.getImage(13);
      GameRenderer.images[14] = this.getImage(14);
      GameRenderer.images[16] = this.getImage(16);
      GameRenderer.images[23] = this.getImage(23);
      this.ready = true;
    }
    // Same letterbox as paintScreen: undo the translation and fill the bars above and below the
    // 128-pixel band.
    if (this.game.screenHeight > 128) {
      graphics.translate(-1 * graphics.getTranslateX(), -1 * graphics.getTranslateY());
      graphics.setClip(0, 0, 128, this.game.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 128 + (this.game.screenHeight - 128) / 2, 128, (this.game.screenHeight - 128) / 2);
      graphics.fillRect(0, 0, 128, (this.game.screenHeight - 128) / 2);
    }
  }
}
