/*
 * Runs a full-screen canvas for a tile-map game client, with a background thread that asks for a
 * repaint about every 100 ms. paint picks a drawing routine by AppState.screenId (8 splash, 27
 * inventory panel, 12 world map), then overlays the Logger lines. On the world screen each paint
 * first runs updatePlayer, which writes pending skill or fight packets to NetworkThread.output and
 * steps the hero across tiles with collision checks and camera clamping; drawWorld then renders
 * tiles, sprites, labels, menus, tickers and softkeys. Key handlers change hero actions, open
 * menus, pick targets and write packets, sharing state with the paint path through fields such as
 * fightState, actionTimer, selectedItemId and the camera fields. Text reaches the screen through
 * queues that addMessage, addFeedLine and addNotice fill and the draw methods drain.
 */
package unnamed;

import clientapp.NeoMIDlet;

import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable
{
  /**
   * Classpath properties resource whose values become texts; every label on this screen is looked
   * up in it by position.
   */
  private static String resourcePath = "/itnal_gameengine.properties";
  /**
   * Loaded when the class initialises; the constructor retries if this is still null. Indices up
   * to 22 are read, so the resource must supply at least 23 values.
   */
  private static String[] texts = PropertiesReader.getPropertyValues(resourcePath);
  /**
   * drawSplash shows a title and subtitle only when this equals 606; for any other value the
   * splash shows just the progress bar and loading dots.
   */
  public static short gameCode;
  /**
   * Screen size is captured once in the constructor and read by every draw routine and by
   * drawClipped to restore the full clip.
   */
  public static short screenHeight;
  public static short screenWidth;
  /**
   * Rounded down to a multiple of 4: a 250 px wide screen gives 250/2 = 125, 125/4 = 31, 31*4 =
   * 124.
   */
  public static short centerX;
  public static short centerY;
  /**
   * True from keyPressed until keyReleased. When a tile step completes, a true value lets the hero
   * start the next step instead of switching to its stop action.
   */
  public boolean keyActive = false;
  /**
   * While held, the matching softkey box is drawn in a darker colour; keyReleased and onSceneEnter
   * clear these flags.
   */
  public boolean leftSoftHeld = false;
  public boolean rightSoftHeld = false;
  /**
   * Height of the default font, used for most vertical spacing. fontHeight is from the small font
   * set on the Graphics, and the two may differ.
   */
  public static int lineHeight;
  public int fontHeight;
  /**
   * Map size in tiles. It must be set before loadTileMap, which allocates tileMap from these
   * values.
   */
  public byte mapWidth = 0;
  public byte mapHeight = 0;
  /**
   * When true the camera centres on the hero; when false drawWorld uses cameraX or cameraY
   * instead. Movement sets these to false near the map edges so the view stops at the border.
   */
  public boolean followX = true;
  public boolean followY = true;
  public byte cameraX = 0;
  public byte cameraY = 0;
  /**
   * Pixel progress inside the current tile step: 8 px per frame, two frames per 16 px tile, reset
   * to 0 when the step completes.
   */
  public byte pixelOffsetX = 0;
  public byte pixelOffsetY = 0;
  /**
   * Half-window sizes in tiles on each side of the camera tile, fixed in the constructor from the
   * screen size.
   */
  public short tilesLeft = 0;
  public short tilesRight = 0;
  public short tilesUp = 0;
  public short tilesDown = 0;
  /**
   * Drawn centred on the bottom line while statusMode is 0.
   */
  public String hintText = null;
  /**
   * Width in pixels of the bar drawn on the splash screen.
   */
  public byte progressWidth = 0;
  /**
   * When set, onSceneEnter for screen 12 recomputes the camera and hero screen position once, then
   * clears the flag.
   */
  public boolean needRecenter = false;
  /**
   * Tile values greater than this block movement; values up to and including it are walkable.
   */
  public byte collisionLimit = 0;
  /**
   * Queue for the scrolling ticker, holding up to 15 entries with the oldest at index 0.
   * pendingCount counts them, scrollText is the one on screen and scrollX is its left edge.
   */
  private String[] pendingMessages = new String[15];
  private String scrollText = null;
  private byte pendingCount = 0;
  private short scrollX = 0;
  /**
   * The last 30 accepted messages; once full, the oldest is shifted out.
   */
  public String[] logLines = new String[30];
  public byte logCount = 0;
  /**
   * Allocated on the first addNotice and dropped again by clearNotices.
   */
  public String[] noticeLines = null;
  public byte noticeCount = 0;
  public String[] auxLines = null;
  public byte page = 1;
  /**
   * Counts down once per world frame in drawBubbles; bubbleLines must be non-null while this is
   * above 0, and it is set to null when the count reaches 0.
   */
  public byte bubbleTimer = 0;
  public String[] bubbleLines;
  /**
   * Up to five feed lines drawn under the top edge; feedColors at the same index chooses red (0),
   * yellow (1) or green (2).
   */
  private String[] feedLines = { "", "", "", "", "" };
  private byte feedCount = 0;
  public byte[] feedColors = new byte[5];
  public Image wboyImage = null;
  public Image sboyImage = null;
  public Image wgirlImage = null;
  public Image sgirlImage = null;
  public Image frameImage = null;
  public Image overlayImage = null;
  /**
   * Indexed by the byte values stored in tileMap, so every value in the map needs an image here.
   */
  public Image[] tileImages;
  public Image statusIconImage = null;
  public Image symbolImage = null;
  public Image selectImage = null;
  public Image[] spriteImages = null;
  public short[] spriteIds = null;
  /**
   * Indexed as [row][column], filled row by row in loadTileMap.
   */
  public byte[][] tileMap = null;
  public byte portalCount = 0;
  /**
   * Each entry holds a column at [0] and a row at [1]; only the first portalCount entries are
   * searched by checkPortal.
   */
  public short[][] portalPositions = null;
  public short[] spawnPoints = null;
  public String[] levelNames = null;
  public ActorSprite hero = null;
  /**
   * Values are Sprite objects. drawWorld and collectNearby read only the values, so the keys play
   * no part in this class.
   */
  public Hashtable entities = new Hashtable();
  public String[] nearbyNames = null;
  /**
   * Parallel lists that collectNearby fills when more than one sprite is adjacent, before it
   * switches to screen 43.
   */
  public String[] choiceNames = null;
  public byte rowCount = 0;
  public byte choiceCount = 0;
  public String[] rowDetails = null;
  public String triggerText = null;
  /**
   * Five slots of rising red text. Each frame a slot moves up 1 px and its timer grows, and the
   * slot is freed after 22 drawn frames.
   */
  public String[] floatTexts = new String[5];
  public short[] floatXs = new short[5];
  public short[] floatYs = new short[5];
  public byte[] floatTimers = new byte[5];
  /**
   * Single blue text that rises 1 px per frame and is cleared after 12 drawn frames.
   */
  public String bannerText = null;
  public short bannerX = 0;
  public short bannerY = 0;
  public byte bannerTimer = 0;
  public short unusedShort = 0;
  /**
   * Time of the last item pick or item send. Packets sent within 3000 ms of it carry item id 0.
   */
  public long lastSendTime = 0L;
  /**
   * Millisecond countdown that updatePlayer reduces by 100 per world frame; a fight packet goes
   * out when it drops to 0 or below. Setting it to 1 sends on the next frame, since 1 - 100 = -99.
   */
  public short actionTimer = 0;
  /**
   * Largest allowed tile distance to the target on each axis, checked separately for columns and
   * rows.
   */
  public byte attackRange = 0;
  /**
   * 0 when idle. 1 is a fight that ends when the target moves out of attackRange. 2 is a one-shot
   * action that updatePlayer puts back to 0 on the next frame.
   */
  public byte fightState = 0;
  /**
   * While open, the ten itemNames are drawn as a grid and a digit key picks the item at the same
   * index.
   */
  public boolean itemMenuOpen = false;
  public int selectedItemId = 0;
  /**
   * When true, the next world frame writes packet 145 with selectedSkillId, then clears this and
   * the id. The skill menu sets it.
   */
  public boolean sendingItem = false;
  public String[] itemNames = new String[10];
  public int[] itemIds = new int[10];
  public byte[] itemFlags = new byte[10];
  public byte[] itemKinds = new byte[10];
  public boolean skillMenuOpen = false;
  public int selectedSkillId = 0;
  public String[] skillNames = new String[10];
  public int[] skillIds = new int[10];
  public String dialogTitle = null;
  public int[] choiceIds = null;
  public boolean dialogPending = false;
  public boolean menuRequested = false;
  public boolean optionPending = false;
  public byte dialogMode = -1;
  public byte listCategory = -1;
  public byte optionMode = -1;
  /**
   * Shown inside the inventory panel; goldCount goes on the upper line and this one on the lower
   * line.
   */
  public int silverCount = 0;
  /**
   * An empty string marks an empty slot. Filled slots are painted with the count at the same
   * index.
   */
  public String[] bottomSlotNames = { "", "", "", "" };
  public byte[] bottomSlotCounts = new byte[4];
  public int goldCount = 0;
  public String[] topSlotNames = { "", "", "", "" };
  public byte[] topSlotCounts = new byte[4];
  /**
   * Inventory cursor: 0 to 3 are the top slots, 4 the wide box, 5 to 8 the bottom slots and 9 the
   * text button.
   */
  public byte menuCursor = 0;
  /**
   * X position of the selected slot name scrolling inside the inventory panel. It is reset to the
   * panel's right edge once the text has passed out on the left.
   */
  public short scrollOffset = 0;
  /**
   * Cleared after the cursor-9 action is sent, which also freezes cursor movement until
   * onSceneEnter for screen 27 sets it again.
   */
  public boolean menuEnabled = true;
  /**
   * Key 7 cycles it through 0 to 4, but only 0, 1 and 2 draw a status line.
   */
  public byte statusMode = 0;
  public byte infoMode = 0;
  /**
   * When set, the splash screen shows an exit message and closes the application after its
   * countdown.
   */
  public boolean splashShowing = false;
  public short splashTimer = 0;
  /**
   * Index 9 is the empty label that drawSoftkeys treats as a hidden key.
   */
  public final String[] buttonLabels = { texts[0], texts[1], texts[2], texts[3], texts[4], texts[5], texts[6], texts[7], texts[8], "" };
  /**
   * Both softkey boxes take this width, measured from texts[4], so longer labels can overflow
   * their box.
   */
  public byte softkeyWidth;
  private Enumeration entityEnumerator;
  public int dialogId = 0;
  public int selectedPlayerId = 0;
  /**
   * Result of getEncounterType for the current target; 2 allows a fight to start, and the left
   * softkey label depends on it.
   */
  public byte encounterType = 0;
  /**
   * True while the tile the hero is moving toward matches a portal; portalIndex gives that
   * portal's position in portalPositions.
   */
  public boolean onPortal = false;
  public byte portalIndex = 0;
  /**
   * Screen positions and texts of labels. labelCount is reset before the entity pass, and at most
   * 35 of them are drawn after the hero.
   */
  public short[] labelXs = new short[35];
  public short[] labelYs = new short[35];
  public byte labelCount = 0;
  public String[] labels = new String[35];
  public short unusedShortA = 0;
  public short unusedShortB = 0;
  public short unusedShortC = 0;
  public boolean settingBit1 = true;
  public boolean settingBit0 = true;
  public boolean settingBit2 = true;
  public String whisperTarget = "";
  public byte chatChannel = 0;
  private static Font font;
  /**
   * Pixels the ticker moves left per frame.
   */
  public byte scrollSpeed = 5;
  /**
   * A target whose id equals this gets packet 127 instead of 123 and is always encounter type 2.
   */
  public int hostileId = 0;
  /**
   * Levels 1 and 2 refuse to start a fight against any target type other than 605 and show
   * texts[20] or texts[21] instead.
   */
  public byte restrictionLevel = 0;
  /**
   * Set to 1 in both constructor branches and subtracted in the right and bottom camera clamps.
   */
  private byte tileOffsetX = 0;
  private byte tileOffsetY = 0;
  /**
   * Cycles 1, 2, 3, 4, 0 on the splash screen to give 0 to 4 trailing dots.
   */
  public int dotAnimFrame = 0;
  public String dotText = "";

  public static GameScreen createInstance() {
    return new GameScreen();
  }

  /**
   * Works out how many 16 px tiles fit on each side of the camera tile. A 240 px width gives 15
   * tiles, which is odd, so 7 go left and 7 right. A 128 px width gives 8 tiles, which is even, so
   * 4 go left and 3 right, and the same split applies vertically.
   */
  public GameScreen()
  {
    if (texts == null) {
      texts = PropertiesReader.getPropertyValues(resourcePath);
    }
    screenHeight = (short)getHeight();
    screenWidth = (short)getWidth();
    centerX = (short)(screenWidth / 2 / 4 * 4);
    centerY = (short)(screenHeight / 2 / 4 * 4);
    // With an even tile count the window cannot be symmetric, so the right side gets one tile
    // fewer. The bottom-edge and right-edge clamps later add 1 to make up for this.
    if (screenWidth / 16 % 2 == 0) {
      this.tilesLeft = (short)(screenWidth / 16 / 2);
      this.tilesRight = (short)(this.tilesLeft - 1);
      this.tileOffsetX = 1;
    } else {
      this.tilesRight = this.tilesLeft = (short)(screenWidth / 16 / 2);
      this.tileOffsetX = 1;
    }

    if (screenHeight / 16 % 2 == 0) {
      this.tilesUp = (short)(screenHeight / 16 / 2);
      this.tilesDown = (short)(this.tilesUp - 1);
      this.tileOffsetY = 1;
    } else {
      this.tilesDown = this.tilesUp = (short)(screenHeight / 16 / 2);
      this.tileOffsetY = 1;
    }
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // The label width is measured with the small font, which is also the font that paint sets.
    this.softkeyWidth = (byte)font.stringWidth(texts[4]);
    lineHeight = Font.getDefaultFont().getHeight();
    this.fontHeight = font.getHeight();
    // The ticker starts off the right edge so the first message scrolls in from there.
    this.scrollX = screenWidth;
    this.labels = new String[35];
    // Started last because run repaints at once and paint reads the fields set above.
    new Thread(this).start();
  }
  /**
   * Repaint pacing loop. If a repaint request took 30 ms the thread sleeps 70 ms, so requests come
   * about every 100 ms. Any exception drops to the outer loop, which starts again.
   */
  public final void run() {
    long start = 0L;
    long end = 0L;
    long elapsed = 0L;
    while (true)
      try {
        // Repaint at most once every 100 ms
        while (true) {
          start = System.currentTimeMillis();
          repaint();
          end = System.currentTimeMillis();
          elapsed = end - start;
          if (elapsed < 100L) {
            Thread.sleep(100L - elapsed);
          }
        }
      }
      catch (Exception e) {
      }
  }
  /**
   * Movement and network sends in updatePlayer run only from here on screen 12, so their pace
   * follows the repaint rate. Screens not listed draw only the log overlay.
   */
  public final void paint(Graphics graphics) {
    graphics.setFont(font);
    switch (AppState.screenId)
    {
    case 8:
      drawSplash(graphics);
      break;
    case 27:
      drawInventory(graphics);
      break;
    case 12:
      updatePlayer();
      drawWorld(graphics);
    }

    drawMessages(graphics);
  }
  /**
   * Draws Logger's lines in yellow from the top edge, one lineHeight apart. Anchor 20 is TOP|LEFT.
   */
  private static void drawMessages(Graphics graphics) {
    graphics.setColor(16776960);
    if (Logger.logLines != null) {
      int size = Logger.logLines.size();
      for (int i = 0; i < size; i++)
        graphics.drawString((String)Logger.logLines.elementAt(i), 5, i * lineHeight, 20);
    }
  }
  /**
   * The camera tile is the hero's tile unless followX or followY is off. Example: camera column 20
   * with 7 tiles each side draws columns 13 to 27, and column 20 lands at (20-13)*16 = 112 px, the
   * same x the hero is given while centred.
   */
  private void drawWorld(Graphics graphics)
  {
    try {
      int i = 0;
      byte col = this.hero.col;
      byte row = this.hero.row;
      if (!this.followX) {
        col = this.cameraX;
      }
      if (!this.followY) {
        row = this.cameraY;
      }
      int firstCol = col - this.tilesLeft;
      int lastCol = col + this.tilesRight;
      int firstRow = row - this.tilesUp;
      int lastRow = row + this.tilesDown;

      for (int k = firstRow; k <= lastRow; k++) {
        for (int m = firstCol; m <= lastCol; m++) {
          drawImage(graphics, this.tileImages[this.tileMap[k][m]], m - firstCol << 4, k - firstRow << 4, 0);
        }
      }
      // Reset before the entity pass so that only labels added in this frame are drawn.
      this.labelCount = 0;
      this.entityEnumerator = this.entities.elements();
      while (this.entityEnumerator.hasMoreElements()) {
        Sprite entity = (Sprite)this.entityEnumerator.nextElement();
        // Sprite position relative to the camera tile. Sprites outside the tile window are skipped
        // and keep their old screenX and screenY.
        short m = (short)(entity.col - col);
        short n = (short)(entity.row - row);
        // Only entities inside the visible tile window are drawn
        if (m >= -this.tilesLeft && m <= this.tilesRight) {
          if (n >= -this.tilesUp && n <= this.tilesDown) {
            entity.screenX = (short)(16 * (m + this.tilesLeft));
            entity.screenY = (short)(16 * (n + this.tilesUp));
            // The target's icon is drawn before the sprite itself, so it sits underneath.
            if (this.hero.targetId == entity.entityId) {
              this.hero.target.drawIcon(graphics, this);
            }
            entity.render(this, graphics);
          }
        }
      }

      // The hero is drawn after every other sprite, and the labels come after the hero, so labels
      // stay on top.
      this.hero.drawSprite(this, graphics);

      for (int k = 0; (k < this.labelCount) && (k < 35); k++) {
        graphics.drawString(this.labels[k], this.labelXs[k], this.labelYs[k], 20);
      }

      this.hero.drawBars(true, this, graphics);
      if (this.hero.targetId != 0) {
        this.hero.target.drawBars(false, this, graphics);
      }

      // Post-increment compares the old timer value: values 0 to 20 keep the text, and at 21 the
      // slot is freed, giving 22 frames and 22 px of rise.
      for (int k = 0; k < 5; k++) {
        if (this.floatTexts[k] != null) {
          graphics.setColor(16711680);
          graphics.drawString(this.floatTexts[k], this.floatXs[k], this.floatYs[k]--, 20);
          if (this.floatTimers[k]++ > 20) {
            this.floatTimers[k] = 0; this.floatTexts[k] = null;
          }
        }
      }

      if (this.bannerText != null) {
        graphics.setColor(255);
        graphics.drawString(this.bannerText, this.bannerX, this.bannerY--, 20);
        if (this.bannerTimer++ > 10) {
          this.bannerTimer = 0; this.bannerText = null;
        }
      }

      // Ten entries laid out in 5 rows of 2 columns, each drawn first in black 1 px lower right
      // and then in colour to form a shadow. On 240x320, entry 3 (row 1, column 1) lands at x =
      // 240/2 = 120 and y = 320/5 = 64. The text is white until an item is chosen and red after
      // that.
      if (this.itemMenuOpen) {
        i = 0;
        int color = 16711680;
        if (this.selectedItemId == 0) color = 16777215;
        for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
          for (int column = 0; column < 2; column++) {
            graphics.setColor(0);
            graphics.drawString(texts[9] + i + ":" + this.itemNames[i], (column * screenWidth >> 1) + 1, (rowIndex * screenHeight / 5) + 1, 20);
            graphics.setColor(color);
            graphics.drawString(texts[9] + i + ":" + this.itemNames[i], (column * screenWidth >> 1), (rowIndex * screenHeight / 5), 20);
            i++;
          }
        }
      }

      // Same grid and shadow as the item menu, using skillNames and selectedSkillId.
      if (this.skillMenuOpen) {
        i = 0;
        int color = 16711680;
        if (this.selectedSkillId == 0) color = 16777215;
        for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
          for (int column = 0; column < 2; column++) {
            graphics.setColor(0);
            graphics.drawString(texts[9] + i + ":" + this.skillNames[i], (column * screenWidth >> 1) + 1, (rowIndex * screenHeight / 5) + 1, 20);
            graphics.setColor(color);
            graphics.drawString(texts[9] + i + ":" + this.skillNames[i], (column * screenWidth >> 1), (rowIndex * screenHeight / 5), 20);
            i++;
          }
        }
      }
      // The ticker and feed are drawn after the menus, so they appear over them.
      drawScrollText(graphics);
      if (this.feedCount > 0) {
        for (i = 0; i < this.feedCount; i++) {
          // A colour value outside 0 to 2 keeps whatever colour the previous draw left set.
          switch (this.feedColors[i]) {
          case 0:
            graphics.setColor(16711680); break;
          case 1:
            graphics.setColor(16776960); break;
          case 2:
            graphics.setColor(65280);
          }

          graphics.drawString(this.feedLines[i], 0, 20 + i * lineHeight, 20);
        }
      }

      // The hero's target type selects the softkey labels; 401 is the type resetHeroState stores
      // when no target is set.
      drawSoftkeys(graphics, this.hero.targetType);

      if (this.bubbleTimer > 0) drawBubbles(graphics);

      graphics.setColor(16777215);

      // The status line is drawn centred on the bottom line; statusMode values 3 and 4 leave it
      // empty.
      switch (this.statusMode) {
      case 0:
        graphics.drawString(this.hintText, centerX - measureText(this.hintText) / 2, screenHeight - lineHeight, 20);
        break;
      case 1:
        // Hours and minutes come from NetworkThread, with texts[10] and texts[11] appended after
        // each number.
        String clock = "" + NetworkThread.hours + texts[10] + NetworkThread.minutes + texts[11];
        int clockWidth = measureText(clock);
        graphics.drawString(clock, centerX - clockWidth / 2, screenHeight - lineHeight, 20);
        break;
      case 2:
        String position = "X" + this.hero.col + " Y" + this.hero.row;
        int positionWidth = measureText(position);
        graphics.drawString(position, centerX - positionWidth / 2, screenHeight - lineHeight, 20);
      }
    }
    catch (Exception e)
    {
      // Any failure while drawing the world shows the exception text in the top-left corner for
      // this frame.
      graphics.drawString(e.toString(), 0, 0, 0);

      e.printStackTrace();
    }
  }

  private void drawBubbles(Graphics graphics)
  {
    // The bubble sits 18 px right of the hero. Its top works out to heroY - 30 + 3*bubbleTimer, so
    // it rises 3 px per frame as the timer counts down: 10 gives heroY and 1 gives heroY - 27.
    short x = (short)(this.hero.screenX + 18);
    short y = (short)(this.hero.screenY - 20 + this.bubbleTimer * 2);
    for (int i = 0; i < this.bubbleLines.length; i++) {
      graphics.setColor(0);
      // Four black copies at diagonal 1 px offsets form an outline around the pale yellow text
      // drawn last.
      graphics.drawString(this.bubbleLines[i], x + 1, y + 1 - (10 - this.bubbleTimer) + i * lineHeight, 20);
      graphics.drawString(this.bubbleLines[i], x - 1, y - 1 - (10 - this.bubbleTimer) + i * lineHeight, 20);
      graphics.drawString(this.bubbleLines[i], x + 1, y - 1 - (10 - this.bubbleTimer) + i * lineHeight, 20);
      graphics.drawString(this.bubbleLines[i], x - 1, y + 1 - (10 - this.bubbleTimer) + i * lineHeight, 20);
      graphics.setColor(16774824);
      graphics.drawString(this.bubbleLines[i], x, y - (10 - this.bubbleTimer) + i * lineHeight, 20);
    }
    // Decremented after drawing, so a timer of n shows the bubble for n frames before the lines
    // are released.
    this.bubbleTimer = (byte)(this.bubbleTimer - 1);
    if (this.bubbleTimer == 0)
      this.bubbleLines = null;
  }
  private void drawSplash(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(16711680);
    String title = null;
    String subtitle = null;

    // Exit countdown: splashTimer counts up from the 0 set by onSceneEnter, and at the 31st frame
    // (about 3 s at the repaint rate) the application exits.
    if (this.splashShowing) {
      String exitText = texts[12];
      graphics.drawString(exitText, centerX - measureText(exitText) / 2, centerY - lineHeight, 20);
      this.splashTimer = (short)(this.splashTimer + 1);

      if (this.splashTimer > 30) {
        NeoMIDlet.exitApp(); return;
      }
    } else {
      this.splashTimer = (short)(this.splashTimer + 1);
      // After 351 frames (about 35 s) the splash moves on: to screen 9 with texts[13] queued when
      // it was entered from a screen id below 12, otherwise back to screen 12.
      if (this.splashTimer > 350) {
        if (AppState.prevScreenId < 12) {
          addMessage(texts[13]);
          AppState.setScreen((byte)9);
        } else {
          AppState.setScreen((byte)12);
        }
      }
      if (gameCode == 606) {
        title = texts[16];
        subtitle = "portal.example";
      }
      if (title != null) {
        graphics.drawString(title, centerX - measureText(title) / 2, centerY - lineHeight, 20);
      }
      // Progress bar starting one lineHeight from the left, two lines below the centre and half a
      // line tall; its width comes from progressWidth.
      graphics.fillRect(lineHeight, centerY + 2 * lineHeight, this.progressWidth, lineHeight / 2);
      if (subtitle != null) {
        graphics.drawString(subtitle, centerX - measureText(subtitle) / 2, centerY, 20);
      }
      graphics.setColor(16776960);
      // The frame goes 1, 2, 3, 4 and then wraps to 0, so the text shows 0 to 4 dots.
      this.dotAnimFrame++;
      if (this.dotAnimFrame == 5) this.dotAnimFrame = 0;
      this.dotText = "";
      for (int i = 0; i < this.dotAnimFrame; i++) {
        this.dotText += ".";
      }
      // Centred on the width of texts[22] alone, so the dots grow to the right without moving the
      // word.
      graphics.drawString(texts[22] + this.dotText, 
        centerX - font.stringWidth(texts[22]) / 2, centerY, 20);
    }
  }

  private void drawInventory(Graphics graphics) {
    // Centres a 128x128 panel: on 240x320 this gives left 56 and top 96. Slot squares are 15 px,
    // 23 px apart starting 34 px in, on rows 21 and 76 px below the top.
    int left = (screenWidth - 128) / 2;
    int top = (screenHeight - 128) / 2;
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(65314);
    graphics.drawRect(left, top, 128, 128);
    graphics.setColor(8947848);
    // Draws both slot rows and their two captions; the captions of the second row sit 50 px lower.
    for (int k = 0; k < 2; k++) {
      for (int m = 0; m < 4; m++) {
        graphics.fillRect(left + 34 + m * 23, top + 21 + k * 55, 15, 15);
      }
      graphics.setColor(65535);
      graphics.drawString(texts[17], left + 4, top + 4 + k * 50, 20);
      graphics.drawString(texts[18], left + 4, top + 20 + k * 50, 20);
      graphics.setColor(8947848);
    }
    graphics.drawRect(left + 28, top + 56, 88, 17);
    graphics.drawString("" + this.goldCount, 30 + left, 5 + top, 20);
    graphics.drawString("" + this.silverCount, 30 + left, 58 + top, 20);
    graphics.setColor(8947848);
    graphics.drawString(texts[19], left + 55, top + 95, 20);

    // Filled top slots are painted magenta with their count over the grey placeholder; empty names
    // are skipped.
    int topSlotY = 20 + top;
    for (int n = 0; n < 4; n++)
    {
      if (this.topSlotNames[n].equals("")) continue;
      graphics.setColor(16711935);
      graphics.fillRect(left + 34 + n * 23, topSlotY, 15, 15);
      graphics.setColor(16777215);
      graphics.drawString("" + this.topSlotCounts[n], left + 34 + n * 23, topSlotY, 20);
    }

    int bottomSlotY = 76 + top;
    for (int n = 0; n < 4; n++)
    {
      if (this.bottomSlotNames[n].equals("")) continue;
      graphics.setColor(16711935);
      graphics.fillRect(left + 34 + n * 23, bottomSlotY, 15, 15);
      graphics.setColor(16777215);
      graphics.drawString("" + this.bottomSlotCounts[n], left + 34 + n * 23, bottomSlotY, 20);
    }

    graphics.setColor(16711680);
    // Highlights the slot under the cursor and scrolls its name in a 118x16 clip inside the panel.
    // While scrollOffset is positive it loses 2 px per frame, otherwise 1 px. Once it passes minus
    // half a lineHeight per character (-48 for 6 characters at lineHeight 16), it jumps back to
    // the panel's right edge.
    if (this.menuCursor < 4) {
      graphics.drawRect(left + 34 + this.menuCursor * 23, 20 + top, 15, 15);
      if (!this.topSlotNames[this.menuCursor].equals("")) {
        if (this.scrollOffset > 0) {
          this.scrollOffset = (short)(this.scrollOffset - 1);
        } else if (this.scrollOffset < -(this.topSlotNames[this.menuCursor].length() * lineHeight / 2)) {
          this.scrollOffset = (short)(128 + (screenWidth - 128) / 2);
        }
        graphics.setClip(left + 4, top + 41, 118, 16);
        graphics.drawString(this.topSlotNames[this.menuCursor], this.scrollOffset--, top + 41, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      }
    }
    else if (this.menuCursor == 4) {
      graphics.drawRect(left + 28, top + 56, 88, 17);
    } else if (this.menuCursor < 9) {
      graphics.drawRect(left + 34 + (this.menuCursor - 5) * 23, 76 + top, 15, 15);
      if (!this.bottomSlotNames[this.menuCursor - 5].equals("")) {
        if (this.scrollOffset > 0) {
          this.scrollOffset = (short)(this.scrollOffset - 1);
        } else if (this.scrollOffset < -(this.bottomSlotNames[this.menuCursor - 5].length() * lineHeight / 2)) {
          this.scrollOffset = (short)(128 + (screenWidth - 128) / 2);
        }
        graphics.setClip(left + 4, top + 41, 118, 16);
        graphics.drawString(this.bottomSlotNames[this.menuCursor - 5], this.scrollOffset--, top + 41, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      }
    }
    else if (this.menuCursor == 9) {
      // Cursor 9 highlights the text button by redrawing it in cyan.
      graphics.setColor(65535);
      graphics.drawString(texts[19], left + 55, top + 95, 20);
    }
    // Mode 27 selects the inventory softkey labels.
    drawScrollText(graphics);    drawSoftkeys(graphics, (short)27);
  }

  /**
   * Chooses label indices for the left and right softkeys from a target type or screen mode, then
   * draws each visible key as a filled box on the bottom line.
   */
  private void drawSoftkeys(Graphics graphics, short mode)
  {
    // Label indices into buttonLabels; 9 hides the key
    int index1, index2;
    // Java matches case labels by value, not by order, so modes 1 and 2 reach their own case even
    // though default is written before them.
    switch (mode) {
    case 401:
      index1 = 4;
      index2 = 3;
      break;
    case 604:
      index1 = 6;
      index2 = 2;
      break;
    case 27:
      index1 = 6;
      index2 = 2;
      break;
    // While a fight is running (fightState 1 or 2) the left key is hidden; otherwise it shows
    // label 7.
    case 605:
      if ((this.fightState == 1) || (this.fightState == 2)) {
        index1 = 9; index2 = 2; } else {
        index1 = 7;
        index2 = 2;
      }
      break;
    default:
      if (this.encounterType == 2) {
        if ((this.fightState == 1) || (this.fightState == 2)) {
          index1 = 9; index2 = 2; } else {
          index1 = 7;
          index2 = 2;
        }
      }
      else {
        index1 = 6;
        index2 = 2;
      }
      break;
    case 1:
    case 2:
      index1 = 0;
      index2 = 2;
    }

    // Boxes are 20 px tall whatever the line height. The label is centred inside lineHeight: with
    // lineHeight 18 and a 14 px font it starts 2 px down.
    if (index1 != 9) {
      graphics.setColor(15981668);
      if (this.leftSoftHeld) {
        graphics.setColor(14443605);
      }
      graphics.fillRect(0, screenHeight - lineHeight, this.softkeyWidth + 4, 20);
      graphics.setColor(0);
      graphics.drawString(this.buttonLabels[index1], 2, screenHeight - lineHeight + (lineHeight - graphics.getFont().getHeight() >> 1), 20);
    }

    if (index2 != 9) {
      graphics.setColor(15981668);
      if (this.rightSoftHeld) {
        graphics.setColor(14443605);
      }
      graphics.fillRect(screenWidth - this.softkeyWidth - 4, screenHeight - lineHeight, this.softkeyWidth + 4, 20);
      graphics.setColor(0);
      graphics.drawString(this.buttonLabels[index2], screenWidth - this.softkeyWidth - 2, screenHeight - lineHeight + (lineHeight - graphics.getFont().getHeight() >> 1), 20);
    }
  }

  /**
   * Takes the next queued message when nothing is scrolling, then moves the current one
   * scrollSpeed px left per frame on a white bar above the softkey line.
   */
  private void drawScrollText(Graphics graphics)
  {
    if ((this.scrollText == null) && (this.pendingCount > 0)) {
      this.scrollText = pollMessage();
      this.scrollX = screenWidth;
    }
    if (this.scrollText != null) {
      graphics.setColor(16777215);
      graphics.fillRect(0, screenHeight - 20 - lineHeight, screenWidth, lineHeight);
      graphics.setColor(0);
      graphics.drawString(this.scrollText, this.scrollX -= this.scrollSpeed, screenHeight - 20 - lineHeight + (lineHeight - this.fontHeight >> 1), 20);

      // Text width is estimated as half a lineHeight per character: 10 characters at lineHeight 16
      // leave once x is below -80. Then the next message starts at the right edge, or the ticker
      // clears if the queue is empty.
      if (this.scrollX < -this.scrollText.length() * lineHeight / 2) {
        if (this.pendingCount == 0) { this.scrollText = null; return; }
        this.scrollX = screenWidth;
        this.scrollText = pollMessage();
      }
    }
  }
  /**
   * Called on every world frame before drawing. It first writes any pending skill or fight packet
   * and then advances the hero's current movement action.
   */
  private void updatePlayer() {
    try {
      // Packet 145: the session id, the short 145 and the skill id. The flag and id are cleared so
      // the packet is written once.
      if (this.sendingItem) {
        DataOutputStream out = NetworkThread.output;
        out.writeInt(Session.sessionId);
        out.writeShort(145);
        out.writeInt(this.selectedSkillId);
        NetworkThread.queueMessage(false, (short)145);
        this.selectedSkillId = 0;
        this.sendingItem = false;
      } else if ((this.fightState == 1) || (this.fightState == 2)) {
        // A running fight ends, and the target is dropped, as soon as the hero is more than
        // attackRange tiles from it on either axis.
        if ((this.fightState == 1) && ((absValue(this.hero.col - this.hero.target.col) > this.attackRange) || (absValue(this.hero.row - this.hero.target.row) > this.attackRange)))
        {
          resetHeroState();
          return;
        }

        // A one-shot action is set back to idle before the timer check, so its packet still goes
        // out this frame but it cannot repeat.
        if (this.fightState == 2) this.fightState = 0;
        if (this.actionTimer > 0) {
          this.actionTimer = (short)(this.actionTimer - 100);
          if (this.actionTimer <= 0)
          {
            // Packet layout: session id int, packet id short, an optional type byte, target id
            // int, item id short, then the hero's column and row as bytes.
            DataOutputStream out = NetworkThread.output;
            out.writeInt(Session.sessionId);

            // The packet is 123 when the target id differs from hostileId and 127 when it matches.
            // Both share the header of Session.sessionId followed by the packet id.
            int packetId;
            if (this.hostileId != this.hero.targetId) {
              packetId = 123; } else {
              packetId = 127;
            }
            out.writeShort(packetId);
            // Type 605 adds byte 2 and type 604 adds nothing. Every other type adds byte 1, so the
            // packet length depends on the target's type.
            if (this.hero.targetType == 605)
              out.writeByte(2);
            else if (this.hero.targetType != 604) {
              out.writeByte(1);
            }

            // With no target, the player's own Session.sessionId value goes in the target slot.
            if (this.hero.targetId == 0) {
              out.writeInt(Session.sessionId);
            }
            else {
              out.writeInt(this.hero.targetId);
            }
            // Items may be sent at most once every 3 seconds
            if (System.currentTimeMillis() - this.lastSendTime < 3000L)
            {
              out.writeShort(0);
            } else {
              out.writeShort(this.selectedItemId);
              if (this.selectedItemId != 0) {
                this.selectedItemId = 0;
                this.lastSendTime = System.currentTimeMillis();
              }
            }
            // The hero's tile coordinates close every fight packet.
            out.writeByte(this.hero.col);
            out.writeByte(this.hero.row);

            // The packet id passed here matches the one written into the header above.
            NetworkThread.queueMessage(false, (short)packetId);
          }
        }
      }
    } catch (Exception e) {
      // A write failure is only printed; movement below still runs this frame.
      System.err.println("fight error:" + e);
    }

    // Actions 506 to 509 step the hero to row-1, row+1, col-1 and col+1 respectively. A return
    // leaves before the target-distance check at the end, while break reaches it.
    switch (this.hero.state) {
    case 506:
      // checkPortal runs first so that onPortal describes the tile being entered. A target tile on
      // the map's border is refused unless it is a portal.
      if (this.hero.row > 0) {
        checkPortal(0, -1);
        if ((this.hero.row - 1 != this.mapHeight - 1) && (this.hero.row - 1 != 0) && (this.hero.col != 0) && (this.hero.col != this.mapWidth - 1) || (this.onPortal))
        {
          // A blocking tile straight ahead stops the step without changing the frame or offset.
          if (this.tileMap[(this.hero.row - 1)][this.hero.col] > this.collisionLimit) {
            return;
          }
          // The two tiles beside the destination are checked as well, and the step is cancelled
          // when both are blocked. On a border column side is 0, so both checks read the
          // destination tile itself.
          int side = 1;
          if ((this.hero.col == 0) || (this.hero.col == this.mapWidth - 1)) {
            side = 0;
          }
          if ((this.tileMap[(this.hero.row - 1)][this.hero.col - side] > this.collisionLimit) && (this.tileMap[(this.hero.row - 1)][this.hero.col + side] > this.collisionLimit)) {
            break;
          }
          // Two frames of 8 px make one tile. On the second frame the row changes and the offset
          // resets, and the hero keeps walking if a key is still down or switches to action 502
          // otherwise.
          if (this.hero.frame < 2) {
            this.hero.frame = (byte)(this.hero.frame + 1);
            this.pixelOffsetY = (byte)(this.pixelOffsetY - 8);
            if (this.hero.frame == 2) {
              this.hero.row = (byte)(this.hero.row - 1); this.pixelOffsetY = 0;
              if (this.keyActive)
                this.hero.frame = 0;
              else {
                this.hero.setAction((short)502);
              }
            }
          }
          // Near the top edge the camera is pinned at row tilesUp and the hero moves on screen
          // instead. Example: tilesUp 10 and row 4 put the hero at y = 64 plus any pixel offset.
          if (this.hero.row <= this.tilesUp)
          {
            this.followY = false; this.cameraY = (byte)this.tilesUp;
            this.hero.screenY = (short)(this.hero.row * 16 + this.pixelOffsetY);
            break;
          }
          // Near the bottom edge the camera is pinned. With mapHeight 40, tilesDown 9 and
          // tileOffsetY 1 the camera row is 30. Row 35 with tilesUp 10 then draws at (9 + 5 +
          // 1)*16 = 240, which matches drawWorld's first row of 20. The +1 applies only when
          // tilesUp is one larger than tilesDown.
          if (this.hero.row >= this.mapHeight - this.tilesDown - this.tileOffsetY)
          {
            this.followY = false; this.cameraY = (byte)(this.mapHeight - this.tilesDown - this.tileOffsetY);
            if (this.tilesDown != this.tilesUp) {
              this.hero.screenY = (short)((this.tilesDown + this.hero.row - this.cameraY + 1) * 16 + this.pixelOffsetY);
              break;
            }
            this.hero.screenY = (short)((this.tilesDown + this.hero.row - this.cameraY) * 16 + this.pixelOffsetY);
            break;
          }
          // Away from both edges the hero stays at the vertical centre tile and the camera follows
          // it.
          this.hero.screenY = (short)(this.tilesUp * 16); this.followY = true;
          break;
        }
        return;
      }
      break;
    case 507:
      // Mirror of the row-1 step: moves toward larger rows with the same border, collision,
      // two-frame and camera rules, ending in action 503.
      if (this.hero.row < this.mapHeight - 1) {
        checkPortal(0, 1);
        if ((this.hero.row + 1 != this.mapHeight - 1) && (this.hero.row + 1 != 0) && (this.hero.col != 0) && (this.hero.col != this.mapWidth - 1) || (this.onPortal))
        {
          if (this.tileMap[(this.hero.row + 1)][this.hero.col] > this.collisionLimit) {
            return;
          }
          int side = 1;
          if ((this.hero.col == 0) || (this.hero.col == this.mapWidth - 1)) {
            side = 0;
          }
          if ((this.tileMap[(this.hero.row + 1)][this.hero.col - side] > this.collisionLimit) && (this.tileMap[(this.hero.row + 1)][this.hero.col + side] > this.collisionLimit)) {
            break;
          }
          if (this.hero.frame < 2) {
            this.hero.frame = (byte)(this.hero.frame + 1);
            this.pixelOffsetY = (byte)(this.pixelOffsetY + 8);
            if (this.hero.frame == 2) {
              this.hero.row = (byte)(this.hero.row + 1); this.pixelOffsetY = 0;
              if (this.keyActive)
                this.hero.frame = 0;
              else {
                this.hero.setAction((short)503);
              }
            }
          }
          if (this.hero.row <= this.tilesUp)
          {
            this.followY = false; this.cameraY = (byte)this.tilesUp;
            this.hero.screenY = (short)(this.hero.row * 16 + this.pixelOffsetY);
            break;
          }
          if (this.hero.row >= this.mapHeight - this.tilesDown - this.tileOffsetY)
          {
            this.followY = false; this.cameraY = (byte)(this.mapHeight - this.tilesDown - this.tileOffsetY);
            if (this.tilesDown != this.tilesUp) {
              this.hero.screenY = (short)((this.tilesDown + this.hero.row - this.cameraY + 1) * 16 + this.pixelOffsetY);
              break;
            }
            this.hero.screenY = (short)((this.tilesDown + this.hero.row - this.cameraY) * 16 + this.pixelOffsetY);
            break;
          }
          this.hero.screenY = (short)(this.tilesUp * 16); this.followY = true;
          break;
        }
        return;
      }
      break;
    case 508:
      // Horizontal version of the step rules, toward smaller columns, using tilesLeft, tilesRight
      // and tileOffsetX for the camera and action 504 at the end.
      if (this.hero.col > 0) {
        checkPortal(-1, 0);
        if ((this.hero.row != this.mapHeight - 1) && (this.hero.row != 0) && (this.hero.col - 1 != 0) && (this.hero.col - 1 != this.mapWidth - 1) || (this.onPortal))
        {
          if (this.tileMap[this.hero.row][(this.hero.col - 1)] > this.collisionLimit) {
            return;
          }
          int side = 1;
          if ((this.hero.row == 0) || (this.hero.row == this.mapHeight - 1)) {
            side = 0;
          }
          if ((this.tileMap[this.hero.row - side][(this.hero.col - 1)] > this.collisionLimit) && (this.tileMap[this.hero.row + side][(this.hero.col - 1)] > this.collisionLimit)) {
            break;
          }
          if (this.hero.frame < 2) {
            this.hero.frame = (byte)(this.hero.frame + 1);
            this.pixelOffsetX = (byte)(this.pixelOffsetX - 8);
            if (this.hero.frame == 2) {
              this.hero.col = (byte)(this.hero.col - 1); this.pixelOffsetX = 0;
              if (this.keyActive)
                this.hero.frame = 0;
              else {
                this.hero.setAction((short)504);
              }
            }
          }
          if (this.hero.col <= this.tilesLeft)
          {
            this.followX = false; this.cameraX = (byte)this.tilesLeft;
            this.hero.screenX = (short)(this.hero.col * 16 + this.pixelOffsetX);
            break;
          }
          if (this.hero.col >= this.mapWidth - this.tilesRight - this.tileOffsetX)
          {
            this.followX = false; this.cameraX = (byte)(this.mapWidth - this.tilesRight - this.tileOffsetX);
            if (this.tilesLeft != this.tilesRight) {
              this.hero.screenX = (short)((this.tilesRight + this.hero.col - this.cameraX + 1) * 16 + this.pixelOffsetX);
              break;
            }
            this.hero.screenX = (short)((this.tilesRight + this.hero.col - this.cameraX) * 16 + this.pixelOffsetX);
            break;
          }
          this.hero.screenX = (short)(this.tilesLeft * 16); this.followX = true;
          break;
        }
        return;
      }
      break;
    case 509:
      // Step toward larger columns. The border test is written inverted here: a border tile that
      // is not a portal returns at once.
      if (this.hero.col < this.mapWidth - 1) {
        try {
          checkPortal(1, 0);
          if (((this.hero.row == this.mapHeight - 1) || (this.hero.row == 0) || (this.hero.col + 1 == 0) || (this.hero.col + 1 == this.mapWidth - 1)) && (!this.onPortal)) {
            return;
          }
          // Any index error raised by the reads below is caught and ends the step for this frame.
          if (this.tileMap[this.hero.row][(this.hero.col + 1)] <= this.collisionLimit) {
            int side = 1;
            if ((this.hero.row == 0) || (this.hero.row == this.mapHeight - 1)) {
              side = 0;
            }
            if ((this.tileMap[this.hero.row - side][(this.hero.col + 1)] > this.collisionLimit) && (this.tileMap[this.hero.row + side][(this.hero.col + 1)] > this.collisionLimit)) {
              break;
            }
            if (this.hero.frame < 2) {
              this.hero.frame = (byte)(this.hero.frame + 1);
              this.pixelOffsetX = (byte)(this.pixelOffsetX + 8);
              if (this.hero.frame == 2) {
                this.hero.col = (byte)(this.hero.col + 1); this.pixelOffsetX = 0;
                if (this.keyActive)
                  this.hero.frame = 0;
                else {
                  this.hero.setAction((short)505);
                }
              }
            }
            if (this.hero.col <= this.tilesLeft)
            {
              this.followX = false; this.cameraX = (byte)this.tilesLeft;
              this.hero.screenX = (short)(this.hero.col * 16 + this.pixelOffsetX);
              break;
            }
            if (this.hero.col >= this.mapWidth - this.tilesRight - this.tileOffsetX)
            {
              this.followX = false; this.cameraX = (byte)(this.mapWidth - this.tilesRight - this.tileOffsetX);
              if (this.tilesLeft != this.tilesRight) {
                this.hero.screenX = (short)((this.tilesRight + this.hero.col - this.cameraX + 1) * 16 + this.pixelOffsetX);
                break;
              }
              this.hero.screenX = (short)((this.tilesRight + this.hero.col - this.cameraX) * 16 + this.pixelOffsetX);
              break;
            }
            this.hero.screenX = (short)(this.tilesLeft * 16); this.followX = true;
            break;
          }
          // Reached when the tile straight ahead is blocked; it returns like the other directions
          // do.
          return;
        } catch (Exception ignored) {
        }
      }
      break;
    default:
      break;
    }

    // Drop the target once it leaves the visible area
    if ((this.hero.targetId != 0) && (this.hero.target != null) && ((absValue(this.hero.target.col - this.hero.col) > this.tilesLeft) || (absValue(this.hero.target.row - this.hero.row) > this.tilesUp)))
    {
      // The target is dropped once it is more than tilesLeft columns or tilesUp rows from the
      // hero. The same limits apply on both sides, so this can happen slightly before the target
      // leaves an uneven window.
      this.hero.targetId = 0;
      this.hero.target = null;
      this.hero.targetType = 401;
      resetHeroState();
    }
  }

  /**
   * Marks a key as held and dispatches by screen. The negative codes follow the common handset
   * convention: -1 to -4 are arrows, -5 is select, and -6 and -7 are the left and right soft keys.
   * Every exception, including a failed packet write, is swallowed here.
   */
  public final void keyPressed(int keyCode) {
    this.keyActive = true;
    DataOutputStream out = NetworkThread.output;
    try
    {
      switch (AppState.screenId)
      {
      case 12:
        switch (keyCode) {
        // Right soft key: it first closes the item menu. With no target it opens screen 13 with
        // menuRequested set; otherwise it clears the target and any fight.
        case -7:
          this.rightSoftHeld = true;
          if (this.itemMenuOpen) {
            this.itemMenuOpen = false;
            return;
          }
          if (this.hero.targetId == 0) {
            this.dialogPending = false;
            this.menuRequested = true;
            AppState.setScreen((byte)13);
            return;
          }
          resetHeroState();
          return;
        // With no target this key picks one from the adjacent tiles. With a type 604 target it
        // sends packet 121; with encounter type 2 it starts a fight when the target is in range.
        case -6:
          if ((this.fightState == 1) && (AppState.screenId == 8)) {
            return;
          }
          // collectNearby either selects the single adjacent sprite as target or opens a choice
          // screen.
          this.leftSoftHeld = true;
          if (this.hero.targetId == 0) {
            collectNearby(this.entities);
            return;
          }
          if (this.hero.targetType == 604) {
            this.dialogPending = true;
            this.menuRequested = false;
            out.writeInt(Session.sessionId);
            out.writeShort(121);
            out.writeByte(2);
            out.writeInt(this.hero.targetId);
            NetworkThread.queueMessage(true, (short)121);
            return;
          }
          // A fight starts only when none is running and the target is within attackRange on both
          // axes. Setting actionTimer to 1 makes the next world frame send the first fight packet.
          if (this.encounterType == 2) {
            if ((this.fightState != 1) && ((absValue(this.hero.col - this.hero.target.col) <= this.attackRange) && (absValue(this.hero.row - this.hero.target.row) <= this.attackRange))) {
              if ((this.restrictionLevel == 1) && (this.hero.targetType != 605)) {
                addMessage(texts[20]);
                return;
              }
              if ((this.restrictionLevel == 2) && (this.hero.targetType != 605)) {
                addMessage(texts[21]);
                return;
              }
              this.fightState = 1;
              this.actionTimer = 1;
              return;
            }
            return;
          }
          // Targets that are neither type 604 nor fightable open screen 26.
          AppState.setScreen((byte)26);
          return;
        case -5:
          // Select opens the portal screen only while the hero faces a portal tile.
          if (this.onPortal) {
            AppState.setScreen((byte)45);
            return;
          }
          return;
        case -4:
          // The action is set only when it differs from the current one, so a repeated arrow press
          // does not restart a step already under way.
          if (this.hero.state != 509) {
            this.hero.setAction((short)509);
            return;
          }
          return;
        case -3:
          if (this.hero.state != 508) {
            this.hero.setAction((short)508);
            return;
          }
          return;
        case -2:
          if (this.hero.state != 507) {
            this.hero.setAction((short)507);
            return;
          }
          return;
        case -1:
          if (this.hero.state != 506) {
            this.hero.setAction((short)506);
            return;
          }
          return;
        case KEY_STAR:
          AppState.setScreen((byte)22);
          return;
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so keyCode - KEY_NUM0 gives a slot index 0
        // to 9. KEY_NUM5 is not listed and falls to default.
        case KEY_NUM0:
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
        case KEY_NUM4:
        case KEY_NUM6:
        case KEY_NUM7:
        case KEY_NUM8:
        case KEY_NUM9:
          // With no menu open, digits act as shortcuts: 0 opens screen 40, 1 the item menu, 3 the
          // skill menu, 7 and 9 cycle the status and info modes, and 2, 4, 6 and 8 start steps
          // like the arrows.
          if ((!this.itemMenuOpen) && (!this.skillMenuOpen)) {
            if (keyCode == KEY_NUM0) {
              AppState.setScreen((byte)40);
              return;
            }
            if (keyCode == KEY_NUM1) {
              this.itemMenuOpen = true;
              return;
            }
            if (keyCode == KEY_NUM3) {
              this.skillMenuOpen = true;
              return;
            }
            if (keyCode == KEY_NUM7) {
              // Cycles 0 to 4: from 3 it goes to 4, and from 4 back to 0.
              if (this.statusMode < 4) {
                this.statusMode = (byte)(this.statusMode + 1);
                return;
              }
              this.statusMode = 0;
              return;
            }
            if (keyCode == KEY_NUM9) {
              if (this.infoMode < 4) {
                this.infoMode = (byte)(this.infoMode + 1);
                return;
              }
              this.infoMode = 0;
              return;
            }
            if (keyCode == KEY_NUM2) {
              this.hero.setAction((short)506);
              return;
            }
            if (keyCode == KEY_NUM4) {
              this.hero.setAction((short)508);
              return;
            }
            if (keyCode == KEY_NUM6) {
              this.hero.setAction((short)509);
              return;
            }
            if (keyCode == KEY_NUM8) {
              this.hero.setAction((short)507);
              return;
            }
            return;
          }
          // An item is picked only when none is waiting. During a fight it is queued with
          // lastSendTime stamped now, so it is held back from packets sent within 3 s of that
          // stamp.
          if ((this.itemMenuOpen) && (this.selectedItemId == 0)) {
            this.itemMenuOpen = false;
            if (this.fightState == 1) {
              this.sendingItem = false;
              this.lastSendTime = System.currentTimeMillis();
              this.selectedItemId = this.itemIds[keyCode - KEY_NUM0];
            } else if (this.itemKinds[keyCode - KEY_NUM0] == 1) {
              // Kind 1 items can start a fight, under the same target, range-free and restriction
              // rules as the left soft key, and go out with the first fight packet.
              if ((this.hero.targetId != 0) && (this.fightState != 1) && (this.encounterType == 2)) {
                if ((this.restrictionLevel == 1) && (this.hero.targetType != 605)) {
                  addMessage(texts[20]);
                } else if ((this.restrictionLevel == 2) && (this.hero.targetType != 605)) {
                  addMessage(texts[21]);
                } else {
                  this.fightState = 1;
                  this.actionTimer = 1;
                  this.sendingItem = false;
                  this.lastSendTime = System.currentTimeMillis();
                  this.selectedItemId = this.itemIds[keyCode - KEY_NUM0];
                }
              }
            } else if (this.fightState != 2) {
              // The 3 s window is left as the last send set it, so this single send can carry
              // the item.
              this.fightState = 2;
              this.actionTimer = 1;
              this.sendingItem = false;
              this.selectedItemId = this.itemIds[keyCode - KEY_NUM0];
            }
          }
          // Picking a skill sets sendingItem, which makes the next world frame send packet 145
          // with that skill id.
          if (this.skillMenuOpen) {
            this.skillMenuOpen = false;
            if (this.selectedSkillId == 0) {
              this.sendingItem = true;
              this.selectedSkillId = this.skillIds[keyCode - KEY_NUM0];
              return;
            }
          }
          return;
        default:
          return;
        }
      case 27:
        switch (keyCode) {
        // Every inventory action writes packet 144 with the session id, the selected player id and
        // an action byte: 4 here, then returns to the world screen.
        case -7:
          out.writeInt(Session.sessionId);
          out.writeShort(144);
          out.writeInt(this.selectedPlayerId);
          out.writeByte(4);
          NetworkThread.queueMessage(false, (short)144);
          AppState.setScreen((byte)12);
          break;
        case -5:
          // Select sends action byte 1 on the wide box (cursor 4), 2 on an empty bottom slot, and
          // 3 on the button (cursor 9). The last is sent only once until menuEnabled is set again.
          if (this.menuCursor == 4) {
            out.writeInt(Session.sessionId);
            out.writeShort(144);
            out.writeInt(this.selectedPlayerId);
            out.writeByte(1);
            NetworkThread.queueMessage(true, (short)144); break;
          }
          if ((this.menuCursor > 4) && (this.menuCursor < 9) && 
            (this.bottomSlotNames[(this.menuCursor - 5)].equals(""))) {
            out.writeInt(Session.sessionId);
            out.writeShort(144);
            out.writeInt(this.selectedPlayerId);
            out.writeByte(2);
            NetworkThread.queueMessage(true, (short)144);
          }
          else if ((this.menuEnabled) && (this.menuCursor == 9)) {
            this.menuEnabled = false;
            out.writeInt(Session.sessionId);
            out.writeShort(144);
            out.writeInt(this.selectedPlayerId);
            out.writeByte(3);
            NetworkThread.queueMessage(false, (short)144);
          }break;
        case -2:
          // Arrow keys move the cursor within 0 to 9 while the menu is enabled.
          if ((this.menuEnabled) && (this.menuCursor < 9)) { this.menuCursor = (byte)(this.menuCursor + 1);
          }
          else return;
          break;
        case -1:
          if ((this.menuEnabled) && (this.menuCursor > 0)) { this.menuCursor = (byte)(this.menuCursor - 1);
          }
          else return;
          break;
        }
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Releases the softkey highlight on the world screen. keyActive is cleared after the try, so it
   * is cleared even when the handler fails.
   */
  public final void keyReleased(int keyCode) {
    try {
      switch (AppState.screenId) {
      case 12:
        switch (keyCode) {
        case -7:
          this.rightSoftHeld = false;
          break;
        case -6:
          this.leftSoftHeld = false;
        }
        break;
      }
    } catch (Exception e) {
      System.err.println("error at key pressed : " + e);
    }

    this.keyActive = false;
  }

  /**
   * Called when a screen becomes active: clears softkey highlights, re-enables the inventory menu
   * or restarts the splash countdown, and for the world screen recentres the camera and loads
   * sprite images.
   */
  public final void onSceneEnter(byte screenId) {
    try {
      this.rightSoftHeld = false;
      this.leftSoftHeld = false;
      switch (screenId)
      {
      case 27:
        this.menuEnabled = true;
        break;
      case 8:
        this.splashTimer = 0;
        break;
      case 12:
        // Applies the same edge clamping as movement, but with no pixel offset, so a hero placed
        // by a map change is drawn at the right spot. Example: column 3 with tilesLeft 7 pins the
        // camera at 7 and draws the hero at x = 48.
        if (this.needRecenter) {
          this.needRecenter = false;
          if ((this.hero.col <= this.tilesLeft))
          {
            this.followX = false; this.cameraX = (byte)this.tilesLeft;
            this.hero.screenX = (short)(this.hero.col * 16);
          } else if ((this.hero.col >= this.mapWidth - this.tilesRight - this.tileOffsetX))
          {
            this.followX = false; this.cameraX = (byte)(this.mapWidth - this.tilesRight - this.tileOffsetX);
            if (this.tilesLeft != this.tilesRight)
              this.hero.screenX = (short)((this.tilesRight + this.hero.col - this.cameraX + 1) * 16);
            else
              this.hero.screenX = (short)((this.tilesRight + this.hero.col - this.cameraX) * 16);
          } else {
            this.hero.screenX = (short)(this.tilesLeft * 16); this.followX = true;
          }

          if ((this.hero.row <= this.tilesUp))
          {
            this.followY = false; this.cameraY = (byte)this.tilesUp;
            this.hero.screenY = (short)(this.hero.row * 16);
          } else if ((this.hero.row >= this.mapHeight - this.tilesDown - this.tileOffsetY))
          {
            this.followY = false; this.cameraY = (byte)(this.mapHeight - this.tilesDown - this.tileOffsetY);
            if (this.tilesUp != this.tilesDown)
              this.hero.screenY = (short)((this.tilesDown + this.hero.row - this.cameraY + 1) * 16);
            else
              this.hero.screenY = (short)((this.tilesDown + this.hero.row - this.cameraY) * 16);
          } else {
            this.hero.screenY = (short)(this.tilesUp * 16); this.followY = true;
          }
        }
        // Each image loads only while its field is null. A failure stops the remaining loads for
        // this call, and the next entry to screen 12 retries only the images still missing.
        try
        {
          System.gc();
          if (this.sboyImage == null) {
            this.sboyImage = Image.createImage("/res/sboy.png");
          }
          if (this.sgirlImage == null) {
            this.sgirlImage = Image.createImage("/res/sgirl.png");
          }
          if (this.wboyImage == null) {
            this.wboyImage = Image.createImage("/res/wboy.png");
          }
          if (this.wgirlImage == null) {
            this.wgirlImage = Image.createImage("/res/wgirl.png");
          }
          if (this.frameImage == null) {
            this.frameImage = Image.createImage("/res/frame.png");
          }
          if (this.statusIconImage == null) {
            this.statusIconImage = Image.createImage("/res/s.png");
          }
          if (this.symbolImage == null) {
            this.symbolImage = Image.createImage("/res/symbol.png");
          }
          if (this.selectImage == null)
            this.selectImage = Image.createImage("/res/select.png");
        }
        catch (Exception imageError)
        {
          System.err.println("can not read the pic at game");
        }
      }
    }
    catch (Exception e)
    {
      System.err.println("load logo image1" + e);
    }
  }

  /**
   * Copies the map row by row from a flat array: with mapWidth 3, data[4] goes to row 1, column 1.
   * data needs at least mapWidth*mapHeight bytes, and mapWidth and mapHeight must be set first.
   */
  public final void loadTileMap(byte[] data) {
    int i = 0;
    this.tileMap = new byte[this.mapHeight][this.mapWidth];
    for (int j = 0; j < this.mapHeight; j++)
      for (int k = 0; k < this.mapWidth; k++) {
        this.tileMap[j][k] = data[i];
        i++;
      }
  }

  /**
   * Queues a trimmed, non-empty message for the ticker and records it in the log. Null, blank text
   * and anything arriving while 15 messages are waiting is dropped without being logged.
   */
  public final void addMessage(String message)
  {
    String str;
    if ((message != null) && (!(str = message.trim()).equals("")) && (this.pendingCount < 15)) {
      this.pendingMessages[this.pendingCount] = str;
      addLogLine(str);
      this.pendingCount = (byte)(this.pendingCount + 1);
    }
  }

  /**
   * Removes and returns the oldest queued message, shifting the rest down one slot; returns null
   * when the queue is empty.
   */
  public final String pollMessage() {
    if (this.pendingCount - 1 >= 0) {
      this.pendingCount = (byte)(this.pendingCount - 1);
      String first = this.pendingMessages[0];
      for (int i = 0; i < this.pendingCount; i++) {
        this.pendingMessages[i] = this.pendingMessages[(i + 1)];
        this.pendingMessages[this.pendingCount] = "";
      }
      return first;
    }
    return null;
  }

  /**
   * Drops every queued message and the one on screen. scrollX needs no reset to the right edge
   * here because drawScrollText does that when it takes the next message.
   */
  public final void clearMessages() {
    this.pendingMessages = new String[15];
    this.scrollText = null;
    this.pendingCount = 0;
    this.scrollX = 0;
  }

  /**
   * Keeps the newest 30 lines. Once full, each new line shifts the array down one and goes in the
   * last slot.
   */
  private void addLogLine(String line) {
    if (this.logCount < 30) {
      this.logLines[this.logCount] = line;
      this.logCount = (byte)(this.logCount + 1);
    } else {
      for (int i = 0; i < 29; i++)
        this.logLines[i] = this.logLines[(i + 1)];
      this.logLines[29] = line;
    }
  }

  /**
   * Accepts up to five trimmed, non-empty lines; later ones are ignored until clearFeed. Colours
   * are not set here, so callers fill feedColors at the same index.
   */
  public final void addFeedLine(String line) {
    String str;
    if ((line != null) && (!(str = line.trim()).equals("")) && (this.feedCount < 5)) {
      this.feedLines[this.feedCount] = str;
      this.feedCount = (byte)(this.feedCount + 1);
    }
  }

  public final void clearFeed() {
    this.feedCount = 0;
    this.feedLines = new String[] { "", "", "", "", "" };
  }

  /**
   * Creates the 30-line array on first use, then appends, or shifts out the oldest once full, the
   * same way as addLogLine.
   */
  public final void addNotice(String notice) {
    if (this.noticeLines == null) {
      this.noticeLines = new String[30];
    }
    if (this.noticeCount < 30) {
      this.noticeLines[this.noticeCount] = notice;
      this.noticeCount = (byte)(this.noticeCount + 1);
    } else {
      for (int i = 0; i < 29; i++)
        this.noticeLines[i] = this.noticeLines[(i + 1)];
      this.noticeLines[29] = notice;
    }
  }

  public final void clearNotices() {
    this.noticeLines = null;
    this.noticeCount = 0;
  }

  /**
   * Finds sprites within one tile on both axes, so the eight neighbours and the hero's own tile
   * count, skipping the current target. Zero matches change nothing, one becomes the target at
   * once, and several open a choice screen.
   */
  private void collectNearby(Hashtable table) {
    int j = 0;
    int id = 0;
    short type = 0;
    String name = null;
    Sprite nearest = null;
    Sprite sprite;
    int[] ids;
    Enumeration enumeration = table.elements();
    this.nearbyNames = new String[30];
    ids = new int[30];

    while (enumeration.hasMoreElements()) {
      if ((sprite = (Sprite)enumeration.nextElement()) == null) continue;
      // Enumeration order of a Hashtable is unspecified, so the order of the choice list can
      // differ from call to call.
      if ((absValue(this.hero.col - sprite.col) >= 2) || (absValue(this.hero.row - sprite.row) >= 2) || (this.hero.targetId == sprite.entityId)) continue;
      nearest = sprite;
      id = sprite.entityId;
      type = sprite.type;
      name = sprite.name;
      this.nearbyNames[j] = name;
      ids[j] = sprite.entityId;
      j++;
    }

    // targetId is set before getEncounterType runs, so its hostileId comparison sees the newly
    // chosen target.
    if (j == 1) {
      this.hero.target = nearest;
      this.hero.targetId = id;
      this.hero.targetType = type;
      this.hero.text = name;
      this.encounterType = getEncounterType(type);
    }
    else if (j > 1) {
      // Copies the matches into arrays sized exactly to the count, releases the scratch name array
      // and switches to screen 43.
      this.choiceNames = new String[j];
      this.choiceIds = new int[j];
      while (--j >= 0) {
        this.choiceNames[j] = this.nearbyNames[j];
        this.choiceIds[j] = ids[j];
      }
      this.nearbyNames = null;
      AppState.setScreen((byte)43);
    }
  }

  /**
   * Clears the target and every fight field. Type 401 is what drawSoftkeys expects with no target,
   * and lastSendTime 0 lets the next item go out without the 3 s wait.
   */
  public final void resetHeroState()
  {
    this.hero.target = null;
    this.hero.targetId = 0;
    this.hero.targetType = 401;
    this.actionTimer = 0;
    this.fightState = 0;
    this.selectedItemId = 0;
    this.lastSendTime = 0L;
  }


  private static int absValue(int value) {
    if (value < 0) return -value;
    return value;
  }

  /**
   * Decides whether the current target can be fought: 2 allows a fight, 1 marks type 604 and any
   * type not listed, and 0 is a same-side pair.
   */
  public final byte getEncounterType(short type) {
    // A target whose id equals hostileId is always type 2. Types 600/601 and 602/603 return 2 only
    // against the opposite pair.
    if (this.hostileId == this.hero.targetId) return 2; switch (type) {
    case 600:
    case 601:
      if ((this.hero.type == 602) || (this.hero.type == 603)) return 2;
      else return 0;
    case 602:
    case 603:
      if ((this.hero.type == 600) || (this.hero.type == 601)) return 2;
      else return 0;
    case 604:
      return 1;
    case 605:
      return 2;
    }
    return 1;
  }

  /**
   * Checks whether the tile one step away by dx, dy is a portal. On a border column or row that
   * axis is zeroed, so the hero's own tile is tested instead. Example: the hero at column 5, row 3
   * stepping with dx 1 tests tile (6, 3).
   */
  private void checkPortal(int dx, int dy) {
    int i = 0;
    if ((this.hero.col == 0) || (this.hero.col == this.mapWidth - 1))
      dx = 0;
    if ((this.hero.row == 0) || (this.hero.row == this.mapHeight - 1)) {
      dy = 0;
    }
    // Only the first matching portal is recorded.
    for (int j = 0; j < this.portalCount; j++) {
      if ((this.hero.col + dx != this.portalPositions[j][0]) || (this.hero.row + dy != this.portalPositions[j][1])) continue;
      i = 1;
      this.portalIndex = (byte)j;
      break;
    }

    // The portal screen opens only on the change from not-on-portal to on-portal; the flag stays
    // set until a later check finds no match.
    if (i != 0) {
      if (!this.onPortal) {
        AppState.setScreen((byte)45);
        this.onPortal = true;
        return;
      }
    } else {
      this.onPortal = false;
    }
  }
  /**
   * Shows the region of image at (srcX, srcY) with the given size at (x, y) by clipping to the
   * target rectangle and shifting the whole image. A frame at srcX 32 is drawn from x - 32. The
   * full-screen clip is restored afterwards.
   */
  public static void drawClipped(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) {
    graphics.setClip(x, y, width, height);
    drawImage(graphics, image, x - srcX, y - srcY, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }
  /**
   * Width of text in the small font; callers centre text with centerX - width / 2.
   */
  public static int measureText(String text) {
    return font.stringWidth(text);
  }
}
