/*
 * Runs the play screen of a tile-based dig-and-collect game on a MIDP Canvas. loadLevel turns a
 * level table into a column-major byte grid, a pre-rendered map image, the bad-guy array and the
 * view and HUD layout, and all later calls read that state. Each tick feeds the key through the
 * demo recorder into movePlayer, updates dug holes and bad guys, checks for death and draws into a
 * back buffer that paint copies out. Scrolling changes mapOffsetX/Y while playerPos stays in map
 * pixels. The remaining methods move gameState through the death, level-end and game-end steps and
 * swap the soft-key commands.
 */
package unnamed;

import com.lanlenia.games.goldminer.full.GoldminerMidlet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also acts as its own command listener: the constructor registers it and adds Quit and Pause, and
 * later handlers add and remove Pause, Unpause, Restart and Quit to match gameState.
 */
public class MinerCanvas extends Canvas implements CommandListener
{
   //Commands
   private Command pauseCommand          = new Command("Pause", Command.SCREEN, 1);
   /**
    * Replaces pauseCommand while paused; commandAction swaps the two on each press.
    */
   private Command unpauseCommand        = new Command("Unpause", Command.SCREEN, 1);
   /**
    * Stops demo recording and returns to the menu. It is removed on some death screens and on the
    * level-end screen, and added back by Continue, nextLevel, the end screens and endOfDemo.
    */
   private Command quitCommand           = new Command("Quit", Command.STOP, 9);
   
   /**
    * Added when the game ends, either at game over or on the final congratulations screen, and
    * removed again once pressed. Restarting resets lives, score, level and the random seed.
    */
   public Command restartCommand         = new Command("Restart", Command.SCREEN, 1);
   /**
    * Not added to the screen in this class; afterDeath passes it straight to commandAction to
    * replay the current level after a lost life.
    */
   public Command continueCommand        = new Command("Continue", Command.SCREEN, 1);
  
   /**
    * Canvas size, read once in the constructor; all view and HUD layout is derived from it.
    */
   public short screenWidth, screenHeight;
   /**
    * Each is the smaller of the map size and the space available, and the height leaves room for
    * the HUD row beneath. Example: screen height 80, HUD 10 and a map 192 high give viewHeight 70.
    */
   public short viewWidth, viewHeight; // The size of the viewport/clipping area/render output
   /**
    * Screen position of the viewport's top-left corner. It is non-zero only when the map is
    * smaller than the space, which centres the map.
    */
   public short viewX, viewY;
   /**
    * Half the view size, compared with the player's map coordinates to decide when to scroll, so
    * the player tends to stay near the middle of the view.
    */
   public short viewCenterX, viewCenterY;
   public short mapWidth, mapHeight; // The size of the map, equal to (mapCols, mapRows) * (tileWidth, tileHeight)
   /**
    * Zero or negative once the map is larger than the view; many scrolling paths clamp it between
    * viewWidth - mapWidth (or viewHeight - mapHeight) and 0.
    */
   public short mapOffsetX, mapOffsetY; // The X, Y location of the map graphics inside the render buffer
   /**
    * Screen coordinates of the map's right and bottom edges, cached as offset plus size. Each
    * change to mapOffsetX or mapOffsetY is followed by recomputing them, because the right and
    * down scroll tests read these instead of the offsets.
    */
   public short mapRight, mapBottom;
   /**
    * HUD row position: directly below the view and left-aligned with it.
    */
   public short hudX,  hudY; 
   /**
    * digitWidth is the width of "0" in the small system font. It sizes the boxes that drawGoldLeft
    * and drawTimer blank before they rewrite a number.
    */
   public short hudWidth, hudHeight, digitWidth;
   /**
    * Taken from the first tile image, so every tile is laid out on this grid. The halves are used
    * to centre sprites and to pick dig targets.
    */
   public short tileWidth, tileHeight, halfTileWidth, halfTileHeight;
   /**
    * Both counts come from the level table cast to byte, so values above 127 would wrap.
    */
   public byte mapCols, mapRows;
   /**
    * scoreX is where the gold-left digits start, after the gold icon and " X ". timeX is the left
    * edge of the three-digit timer box centred on the screen.
    */
   public short scoreX, timeX;
   
   /**
    * The small plain system font, used for all HUD text, message boxes and digit measuring.
    */
   private Font font;
   /**
    * The whole level, pre-rendered once per loadLevel. Gameplay then patches single cells in it
    * (gold taken, holes, the exit opening) instead of redrawing tiles every frame.
    */
   private Image mapImage;
   /**
    * Screen-sized off-screen image; every draw goes here and paint only copies it.
    */
   private Image backBuffer;
   
   /**
    * Shared arrays from ImageLoader. playerImages is indexed by playerFrame, tileImages by grid
    * code, and hudIcons by slot (0 lives, 1 gold).
    */
   public Image[] playerImages;
   public Image[] tileImages;
   public Image hudIcons[];
   /**
    * Loaded by showGameEnd and drawn on the final congratulations screen in updateIdle.
    */
   public Image endImage;
   
   /**
    * screenGraphics draws into backBuffer, and its clip is switched between the view, view plus
    * HUD, and the full screen. mapGraphics draws into mapImage and is replaced by each loadLevel.
    */
   public Graphics screenGraphics;
   public Graphics mapGraphics;
   
   /**
    * Game action of the key currently held, or -1 when none. tick hands it to the demo recorder
    * once per frame, so movement repeats for as long as a key is held.
    */
   private int keyAction;
   /**
    * Cleared by tick when it renders and set by paint, so a new frame is drawn only after the
    * previous repaint reached the screen.
    */
   public boolean needsRedraw = true;
   /**
    * Seeded from the demo's start time, and reseeded with the same value on Restart, so each new
    * game begins with the same random sequence.
    */
   public Random random;
   
   private GoldminerMidlet midlet;
   
   // Game objects
   public byte[][] grid;
   
   // Game state variables
   public static final byte START_NEW_GAME  = -1;
   public static final byte GAME_RUNNING    =  1;
   public static final byte GAME_PAUSED     =  2;
   public static final byte PLAYER_DIED     =  3;
   public static final byte PLAYER_DYING    =  5;
   public static final byte READY           =  4; 
   public static final byte END_OF_DEMO     =  7;
   public static final byte LEVEL_COMPLETE  =  6;
   public static final byte SHOW_HIGH_SCORES = 8;
   public static final byte GAME_COMPLETE  =  9;

   /**
    * Current phase, one of the constants above. redraw uses it to pick the message box and to
    * decide whether to draw the player, and the sequence methods below move it along.
    */
   public byte gameState;
   
   /**
    * 1-based index into LevelData.levels. The level-end and game-end screens load levels 0 and 8
    * as backdrops without changing it, so nextLevel still advances from the level just played.
    */
   private short levelNumber; 
   /**
    * Seeded from the top stored score and raised during the end-of-level time bonus whenever the
    * running score passes it.
    */
   private int highScore;
   private int score = 0;
   /**
    * Seconds left on the level clock: reset to 200 at each level start, counted down in tick and
    * drained into the score by updateIdle.
    */
   public int timeLeft= 200;
   /**
    * Remaining spare lives. Starting at 2, the player can die three times, because loseLife
    * decrements to 1, then 0, then -1, which is game over.
    */
   public byte lives;
   
   /**
    * Number of gold cells (code 5) still on the map; the exit only works once this is 0.
    */
   private short goldLeft;
   /**
    * Top-left of the exit cell in map pixels; reaching it needs an exact pixel match with
    * playerPos.
    */
   private short[] exitPos = new short[2];
   /**
    * Reference time for the level clock and for the delays of the death and end sequences. It is
    * reset whenever a phase starts, so waiting time does not count against the clock.
    */
   public long lastTickTime = 0; 
   public long timerSnapshot = 0;
   
   // Game entities
   public short[] playerPos  = new short[2]; // in pixels, relative to the map
   /**
    * Centring offsets of a player frame inside a tile; with frameWidth and frameHeight equal to
    * the tile size, both are 0.
    */
   public short initialX, initialY;
   
   // Game runtime variables
   public int gameSpeed = 50;
   /**
    * Pixels moved per call of movePlayer. tileWidth and tileHeight must be multiples of it,
    * because grid checks run only when a coordinate is divisible by the tile size. Example: a
    * 12-pixel tile and a step of 2 give 6 moves per cell.
    */
   public byte moveStep = 2;
   /**
    * playerFrame picks the image: 0-1 walking left, 2-3 walking right, 4-5 climbing or hanging, 6
    * falling, 7 dying. lastDirection holds a Canvas game action, and moveMode uses the codes
    * listed above movePlayer.
    */
   public byte playerFrame, lastDirection, moveMode;
   public short frameWidth, frameHeight;
   /**
    * One entry per code-11 cell, built by loadLevel in column-major scan order; spriteCount is its
    * length.
    */
   public BadGuy[] sprites;
   /**
    * Every WaitState still in play. tick updates each one every frame and removes it once its
    * state reaches STATE_APPEARED.
    */
   public Vector holes = new Vector();
   /**
    * The hole the player is digging now. While it is non-null, movePlayer stays in dig mode until
    * the hole reaches STATE_FADED_OUT.
    */
   public WaitState currentHole;
   private boolean initialized = false;
   /**
    * Bad-guy count, recounted by loadLevel; the loops use it instead of sprites.length.
    */
   public byte spriteCount = 2;
   public byte moveSpeedLevel = 2;
   
   /**
    * Order matters. Tile sizes come from the loaded images and feed loadLevel. BadGuy.initialize
    * and WaitState.setGame are called before loadLevel constructs BadGuy objects. loadLevel must
    * run before redraw, because redraw reads mapImage and the view geometry. Throws if the device
    * lacks the vendor vibrator class or if the level fails to load.
    */
   public MinerCanvas(GoldminerMidlet midlet) throws Exception
   {
      System.gc();
      this.midlet = midlet;
      
      try
      {
         // Loading the vendor vibrator class by name acts as a device check. Any failure becomes
         // an Exception with a fixed message, so the canvas cannot be created on other handsets.
         Class.forName("com.siemens.mp.game.Vibrator");
      }
      catch (Exception e)
      {
         throw new Exception("Not a Siemens device.");
      }

      random = new Random(this.midlet.demo.startTime);

      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      screenWidth = (short)getWidth();
      screenHeight = (short)getHeight();
      digitWidth = (short)font.stringWidth("0");

      // Allocate arrays of images and create off-screen buffers
      tileImages = ImageLoader.tiles;
      playerImages = ImageLoader.men;
      hudIcons = ImageLoader.icons;

      // Screen-sized so that the message boxes, which are centred on the whole screen, can be
      // drawn outside the view.
      backBuffer = Image.createImage(screenWidth, screenHeight);
      screenGraphics = backBuffer.getGraphics();
      screenGraphics.setFont(font);

      tileWidth = (short)tileImages[0].getWidth(); 
      tileHeight = (short)tileImages[0].getHeight();
      halfTileWidth = (short)(tileWidth / 2); 
      halfTileHeight = (short)(tileHeight / 2);

      frameWidth = tileWidth;
      frameHeight = tileHeight;

      // Initial offsets
      initialX =  (short)((frameWidth - tileWidth) / 2);
      initialY =  (short)((frameHeight - tileHeight) / 2);

      score = 0;
      highScore = this.midlet.highScores.getTopScore();
      lives = 2;

      BadGuy.initialize(this, gameSpeed);
      WaitState.setGame(this);

      // Starts on level 1 in the READY state, so the first redraw shows the "Ready" box.
      gameState=READY;
      levelNumber = 1;
      loadLevel(levelNumber);
      setCommandListener(this);
      addCommand(quitCommand);
      addCommand(pauseCommand);
      redraw();
   }

   /**
    * Handles the soft keys. Continue and Restart share the level-start steps that nextLevel also
    * performs: loadLevel, timeLeft 200, a fresh lastTickTime, then READY.
    */
   public void commandAction(Command command, Displayable displayable)
   {
      if(command == pauseCommand)
      {
         gameState = GAME_PAUSED;

         removeCommand(pauseCommand);
         addCommand(unpauseCommand);
         redraw();
      }
      else if(command == unpauseCommand)
      {
         // Restarting lastTickTime keeps the paused time from being deducted. tick subtracts the
         // whole seconds elapsed since lastTickTime, so a 30-second pause would otherwise cost 30
         // seconds of timeLeft.
         lastTickTime = System.currentTimeMillis();
         gameState = GAME_RUNNING;

         removeCommand(unpauseCommand);
         addCommand(pauseCommand);
         redraw();
      }
      else if(command == quitCommand)
      {
         // Stops the demo recorder before the menu is shown.
         midlet.demo.stopRecording();
         GoldminerMidlet.showMenu();
      } 
      else if(command == continueCommand)
      {
         try
         {
            // Replays the same level and keeps score and lives. Pause and Quit are added back
            // because loseLife removed them.
            loadLevel(levelNumber);
            timeLeft = 200;
            lastTickTime = System.currentTimeMillis();
            gameState = READY;

            addCommand(pauseCommand);
            addCommand(quitCommand);
            redraw();
         }
         catch (Exception e)
         {
            // A failed load is only printed; gameState and the commands stay as they were.
            e.printStackTrace();
            System.out.println(e.toString());
         }
      }
      else if(command == restartCommand)
      {
         try
         {
            random = new Random(midlet.demo.startTime);
            lives = 2;
            score = 0;
            levelNumber = 1;
            loadLevel(levelNumber);
            timeLeft = 200;
            lastTickTime = System.currentTimeMillis();
            gameState = READY;

            // Restart was added at game over. The resets above mirror what the constructor sets
            // up.
            removeCommand(restartCommand);
            addCommand(pauseCommand);
            redraw();
         }
         catch (Exception e)
         {
            e.printStackTrace();
            System.out.println(e.toString());
         }
      } 
   }

   /**
    * Replaces the current level with level 0 as a backdrop. loadLevel resets grid, sprites, holes,
    * playerPos and exitPos from that table, while levelNumber stays untouched. The exit tile is
    * then painted at both the new player start and the exit, and the labels go into mapImage.
    * updateIdle walks the player to the exit and writes each number 10 pixels below its label.
    */
   public void showLevelCleared() throws Exception
   {
      loadLevel((short)0);
      mapGraphics.drawImage(tileImages[6], playerPos[0], playerPos[1], Graphics.TOP | Graphics.LEFT);
      mapGraphics.drawImage(tileImages[6], exitPos[0], exitPos[1], Graphics.TOP | Graphics.LEFT);
      // Label positions in map pixels: the title at tileHeight+1, "High Score:" at +11 and
      // "Score:" at +31, and the gaps leave a row for each value. Example with tileHeight 12: 13,
      // 23 and 43.
      int textY = 1 + tileHeight;
      int textX = mapWidth / 2;
      mapGraphics.setColor(255, 255, 255);
      mapGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      mapGraphics.drawString("Level " + levelNumber + " cleared!", textX, textY, Graphics.HCENTER | Graphics.TOP);
      textY += 10;
      mapGraphics.drawString("High Score:", textX, textY, Graphics.HCENTER | Graphics.TOP);
      textY += 20;
      mapGraphics.drawString("Score:", textX, textY, Graphics.HCENTER | Graphics.TOP);
      mapGraphics.setFont(font);
   }

   /**
    * Loads level 8 as the backdrop for the walk to the final screen. It also loads endImage, which
    * updateIdle draws once the player reaches the exit; a missing image resource makes createImage
    * throw, and that propagates to the caller.
    */
   public void showGameEnd() throws Exception
   {
      loadLevel((short)8);
      endImage = Image.createImage("/images/goldminer_end.png");
      mapGraphics.drawImage(tileImages[6], playerPos[0], playerPos[1], Graphics.TOP | Graphics.LEFT);
      mapGraphics.drawImage(tileImages[6], exitPos[0], exitPos[1], Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Rebuilds all per-level state from LevelData.levels[level]: grid, the gold and bad-guy counts,
    * view and HUD geometry, the initial scroll and a fresh mapImage, and it clears the back
    * buffer. An index outside the level table throws. The markers for player start (10), exit (6)
    * and bad guys (11) are turned into open space (9) after their pixel positions are taken.
    */
   public void loadLevel(short level) throws Exception
   {
      System.gc();

      byte row, col;
      int x, y;

      // The level table is indexed [row][col], and mapCols comes from row 0 alone; grid below is
      // stored [col][row].
      mapRows = (byte)LevelData.levels[level].length;
      mapCols = (byte)LevelData.levels[level][0].length;
      // These counters restart at zero because the scan below accumulates them.
      spriteCount = 0;
      goldLeft = 0;

      mapWidth = (short)(mapCols * tileWidth);
      mapHeight = (short)(mapRows * tileHeight);
      // Makes the HUD row tall enough for both the small font and a player image.
      hudHeight = font.getHeight() > playerImages[0].getHeight() ? (short)font.getHeight() : (short)playerImages[0].getHeight(); 
      hudWidth = mapWidth > screenWidth ? screenWidth : mapWidth;

      // The size of the rendered output depends on the size of the map
      viewWidth = mapWidth < screenWidth ? mapWidth : screenWidth;
      viewHeight = mapHeight < (screenHeight - hudHeight) ? mapHeight : (short)(screenHeight - hudHeight);  

      // Centres a smaller map in the free space. Example: a screen 101 wide and a map 96 wide give
      // viewX 2, the integer half of 5.
      viewX = (short)(mapWidth < screenWidth ? (screenWidth - mapWidth) / 2 : 0);
      viewY = (short)(mapHeight < (screenHeight - hudHeight) ? (screenHeight - mapHeight - hudHeight) / 2 : 0);

      viewCenterX = (short)(viewWidth / 2);
      viewCenterY = (short)(viewHeight / 2);

      hudX = viewX;
      hudY = (short)(viewY + viewHeight);

      // The gold digits start after the gold icon and the " X " prefix that redraw draws, so
      // drawGoldLeft overwrites only the number.
      scoreX = (short)(hudX + hudIcons[1].getWidth() + font.stringWidth(" X "));
      // Left edge of a three-digit box centred on the screen: the centre minus one and a half
      // digits. Example: a screen 101 wide and digits 6 wide give 50 - 6 - 3 = 41, a box from 41
      // to 59.
      timeX =  (short)(screenWidth / 2 - digitWidth - (digitWidth / 2));

      grid = new byte[mapCols][mapRows];

      for(row = 0; row < mapRows; row++)
      {
         for(col = 0; col < mapCols; col++)
         {
            // Transposes the table into grid[col][row].
            grid[col][row] = LevelData.levels[level][row][col];

            // If a level has several start markers, the last one in row-major order wins, and each
            // one is still cleared to open space; exit markers behave the same way.
            if(grid[col][row] == 10)
            {
               // This is Player's starting point
               // Offset: the location of the player graphic in the map's coordinate system
               playerPos[0] = (short)(col * tileWidth);
               playerPos[1] = (short)(row * tileHeight);

               grid[col][row] = 9; // replace with open space
            }
            else if(grid[col][row] == 6)
            {
               // This is the exit point
               exitPos[0] = (short)(col * tileWidth);
               exitPos[1] = (short)(row * tileHeight);

               grid[col][row] = 9; // replace with open space
            }
            else if(grid[col][row] == 5)
               goldLeft++; // overall gold in the level
            else if(grid[col][row] == 11)
               spriteCount++;
         }
      }

      // Sized from the first pass, which must finish before the second pass fills the array. Both
      // passes test the same code, so index ends at spriteCount.
      sprites = new BadGuy[spriteCount];

      // Initialize the badguy array
      int index = 0;
      // This scan is column-major, so sprites are ordered by column from left to right, and top to
      // bottom within a column.
      for (col = 0; col < mapCols; col++)
      {
         for (row = 0; row < mapRows; row++)               
         {
            if(grid[col][row] == 11) // a badguy
            {
               // Each bad guy starts at its cell's top-left pixel facing left, and its cell
               // becomes open space.
               sprites[index] = new BadGuy((short)(col * tileWidth), (short)(row * tileHeight), Canvas.LEFT);
               grid[col][row] = 9;
               index++;
            }
         }
      }

      // Per-level reset of player motion: standing, facing left, no hole in progress, and
      // keyAction -1 so a key held from the previous screen is dropped.
      moveMode = 0; // stand
      gameSpeed = 50;
      playerFrame = 0;
      lastDirection = Canvas.LEFT;
      holes = new Vector();
      currentHole = null;
      keyAction = -1;
      moveStep = 2;
      moveSpeedLevel = 1;

      // Set the initial position of the map on the screen      
      if(mapWidth <= screenWidth)
         mapOffsetX = (short)((screenWidth - mapWidth) / 2);
      else
      {
         // When the map is wider than the screen, it is scrolled so the player is visible. Near
         // the ends it is pinned at the left edge (offset 0) or the right edge (offset viewWidth -
         // mapWidth); otherwise the player's left edge sits at the view centre. Example: view 101
         // (centre 50), map 240 and a player at x 120 give offset -70.
         if(playerPos[0] + frameWidth / 2 <= viewCenterX)
            mapOffsetX = 0;
         else if(playerPos[0] + frameWidth / 2 >= (mapWidth - viewCenterX))
            mapOffsetX = (short)(viewWidth - mapWidth);
         else
            mapOffsetX = (short)(viewCenterX - playerPos[0]);
      } 

      // Same rule vertically, measured against the space above the HUD row.
      if(mapHeight <= screenHeight - hudHeight)
         mapOffsetY = (short)((screenHeight - mapHeight - hudHeight) / 2);
      else
      {
         if(playerPos[1] + frameHeight / 2 <= viewCenterY)
            mapOffsetY = 0;
         else if(playerPos[1] + frameHeight / 2 >= (mapHeight - viewCenterY))
            mapOffsetY = (short)(viewHeight - mapHeight);
         else
            mapOffsetY = (short)(viewCenterY - playerPos[1]);
      } 

      mapRight = (short)(mapOffsetX + mapWidth);
      mapBottom = (short)(mapOffsetY + mapHeight);


      // A new image per level, sized to the whole map, so mapGraphics must be re-read after every
      // loadLevel.
      mapImage = Image.createImage(mapWidth, mapHeight);
      mapGraphics = mapImage.getGraphics();

      // Clear the map buffer
      mapGraphics.setColor(0, 0, 0);
      mapGraphics.fillRect(0, 0, mapWidth, mapHeight); 
      x = 0; y = 0; 

      mapGraphics.setColor(0, 0, 0);
      // Draws every cell once. Open space is just the black fill, and gold is drawn bottom-centred
      // in its cell. Code 7 uses the brick image (index 0) but keeps code 7 in grid, so the >= 3
      // passability tests let the player through it. Any other code is used directly as an index
      // into tileImages.
      for(col = 0; col < mapCols; col++)
      {
         y = 0;

         for(row = 0; row < mapRows; row++)
         {
            if(grid[col][row] == 9 || grid[col][row] == 6)
               mapGraphics.fillRect(x, y, tileWidth, tileHeight);
            else if(grid[col][row] == 5)
               mapGraphics.drawImage(tileImages[5], x + halfTileWidth, y + tileHeight, Graphics.HCENTER | Graphics.BOTTOM);// gold
            else if(grid[col][row] == 7)
               mapGraphics.drawImage(tileImages[0], x, y, Graphics.TOP | Graphics.LEFT);
            else
               mapGraphics.drawImage(tileImages[grid[col][row]], x, y, Graphics.TOP | Graphics.LEFT); // whatever else

            y += tileHeight;
         }

         x += tileWidth;
      }

      // Resets the clip to the whole screen and blanks the back buffer, because the new view and
      // HUD may be smaller than the previous level's and would leave old pixels around them.
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      screenGraphics.setFont(font);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Blanks a two-digit white box at scoreX and rewrites goldLeft there. It does not call repaint,
    * so the change shows with the next repaint.
    */
   private void drawGoldLeft()
   {
      screenGraphics.setColor(255, 255, 255);
      screenGraphics.fillRect(scoreX, hudY, digitWidth * 2, hudHeight);
      screenGraphics.setColor(0, 0, 0); 
      screenGraphics.drawString(goldLeft + "", scoreX, hudY + 1, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Blanks the three-digit box at timeX and draws timeLeft centred on the screen, inside that
    * box. It relies on the clip already covering the HUD row: tick calls it before narrowing the
    * clip to the view, and redraw and updateIdle widen the clip first.
    */
   private void drawTimer()
   {
      screenGraphics.setColor(255, 255, 255);
      screenGraphics.fillRect(timeX, hudY, digitWidth * 3, hudHeight);
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.drawString(timeLeft + "", screenWidth / 2, hudY + 1, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Runs one gameplay frame in this order: input through the demo recorder, movePlayer, the brick
    * check, hole updates, bad-guy moves and collisions, drawing (only if the last frame was
    * painted), then the exit check. Both death paths set PLAYER_DYING and frame 7, hide the bad
    * guys, redraw and return early. It is synchronized with updateIdle and redraw, so these three
    * do not interleave their drawing into the back buffer.
    */
   public synchronized void tick()
   {  
      // Movement is driven by the value the demo recorder returns for the live keyAction, not by
      // keyAction itself; a return of -999 ends the demo.
      int key = midlet.demo.playOrRecordByte((byte)keyAction);

      // The demo playback has ended
      if(key == -999)
      {
         endOfDemo();
         return;
      }

      movePlayer(key);

      // See if the player is inside a solid brick
      if(grid[playerPos[0] / tileWidth][playerPos[1] / tileHeight] == 0)
      {
         lastTickTime = System.currentTimeMillis();
         gameState = PLAYER_DYING;
         // lastTickTime marks the start of the dying delay, and frame 7 is the dying image.
         playerFrame = 7;

         // Make all badguys disappear
         for(int m = 0; m < spriteCount; m++)
            sprites[m].frameNo = 4;

         redraw();
         return;
      } 

      // Process the in-between state objects (blocks when they break apart, etc.)
      for(int index = 0; index < holes.size(); index++)
      {     
         // Each state change of a hole is written into grid and patched into mapImage. FADING_OUT
         // and APPEARING show tile 1 with code 1, FADED_OUT makes an open trap (code 8), and
         // APPEARED restores brick (code 0) and retires the hole.
         WaitState object = (WaitState)holes.elementAt(index);

         object.update();
         // if the image is invisible find out why and cleanup to get the tiles ready for display
         if(object.visible == false)
         {
            switch(object.state)
            {
               case WaitState.STATE_FADING_OUT:
               {
                  grid[object.tilePos[0]][object.tilePos[1]] = 1;
                  mapGraphics.drawImage(tileImages[1], 
                                        object.tilePos[0] * tileWidth, 
                                        object.tilePos[1] * tileHeight, 
                                        Graphics.TOP | Graphics.LEFT);
                  // Setting visible back to true means each change is handled once, until update
                  // hides the object again.
                  object.visible = true;
                  break;
               }
               case WaitState.STATE_FADED_OUT:
               {
                  grid[object.tilePos[0]][object.tilePos[1]] = 8;
                  mapGraphics.setColor(0, 0, 0);
                  mapGraphics.fillRect(object.tilePos[0] * tileWidth,
                                       object.tilePos[1] * tileHeight,
                                       tileWidth,
                                       tileHeight);
                  object.visible = true;
                  break;
               }
               case WaitState.STATE_APPEARING:
               {
                  grid[object.tilePos[0]][object.tilePos[1]] = 1;
                  mapGraphics.drawImage(tileImages[1], 
                                        object.tilePos[0] * tileWidth, 
                                        object.tilePos[1] * tileHeight, 
                                        Graphics.TOP | Graphics.LEFT);
                  object.visible = true;
                  break;
               }
               case WaitState.STATE_APPEARED:
               {
                  grid[object.tilePos[0]][object.tilePos[1]] = 0;
                  mapGraphics.drawImage(tileImages[0], 
                                        object.tilePos[0] * tileWidth, 
                                        object.tilePos[1] * tileHeight,
                                        Graphics.TOP | Graphics.LEFT);
                  // The object is removed from the list while the loop is still walking through
                  // it, so the index steps back to the object that takes its place.
                  holes.removeElement(object);
                  index--;
                  break;
               }
            }
         }
      }

      // this loop changes frames and implements AI for each bad guy
      for(int m = 0; m < spriteCount; m++)
      {
         // Each bad guy moves toward the player's map position. The first collision kills the
         // player and skips the remaining bad guys and the drawing.
         sprites[m].update(playerPos[0], playerPos[1]);

         if(sprites[m].collidesWithHero()) 
         {
            lastTickTime = System.currentTimeMillis();

            gameState = PLAYER_DYING;
            playerFrame = 7;

            // Make all badguys disappear
            for(int n = 0; n < spriteCount; n++)
               sprites[n].frameNo = 4;

            redraw();
            return;
         }
      }

      // We must do this after we've finished all calculations, including badguys etc.
      if(needsRedraw)
      {	
         needsRedraw = false;

         // Count down the timer
         int delta = (int)(System.currentTimeMillis() - lastTickTime);
         int t = delta / 1000;
         if(t > 0 && timeLeft > 0)
         {
            lastTickTime = System.currentTimeMillis() - (delta % 1000);
            timeLeft -= t;
            drawTimer();
         }

         // The map and sprites are clipped to the view so that scrolling does not draw over the
         // HUD.
         screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
         screenGraphics.drawImage(mapImage, mapOffsetX, mapOffsetY, Graphics.TOP | Graphics.LEFT);

         for(int m = 0; m < spriteCount; m++)
            sprites[m].draw();

         drawPlayer();
         // Widens the clip to include the HUD, which drawTimer or drawGoldLeft may have updated,
         // and repaints only that rectangle.
         screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);
         repaint(viewX, viewY, viewWidth, viewHeight + hudHeight);                
      }

      // Check the exit conditions
      if(goldLeft == 0 && playerPos[0] == exitPos[0] && playerPos[1] == exitPos[1])
         finishLevel();
   }

   /**
    * Runs one step of the level-end and game-end sequences. Away from exitPos, the player walks
    * right under the normal movement rules; at the exit, he is hidden. Each call also drains up to
    * 4 seconds of timeLeft into 8 points. Once the player is at the exit with the time used up,
    * LEVEL_COMPLETE moves to SHOW_HIGH_SCORES, or to GAME_COMPLETE after level 7; in GAME_COMPLETE
    * the final screen is shown and the score entered.
    */
   public synchronized void updateIdle()
   {          
      if(playerPos[0] == exitPos[0] && playerPos[1] == exitPos[1])
      {
         if(timeLeft <= 0)
         {	
            try
            {
               if(gameState == LEVEL_COMPLETE)
               {
                  // Level 7 or higher is the last level, so the game-end backdrop (level 8) is
                  // loaded and the walk starts again from its player start.
                  if(levelNumber >= 7)
                  {
                     gameState = GAME_COMPLETE;
                     showGameEnd();
                     redraw();
                     lastTickTime = System.currentTimeMillis();
                     return;
                  }
                  gameState = SHOW_HIGH_SCORES;
                  lastTickTime = System.currentTimeMillis();
                  return; 
               } 

               // Final screen for GAME_COMPLETE: full-screen white, the end image and a message at
               // a fixed position. It replaces the view, so nothing else is drawn in this branch.
               screenGraphics.setClip(0, 0, screenWidth, screenHeight);
               screenGraphics.setColor(255, 255, 255);
               screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
               screenGraphics.setColor(0, 0, 0);
               screenGraphics.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               screenGraphics.drawString("Congratulations!", screenWidth / 2, 66, Graphics.HCENTER | Graphics.TOP);
               addCommand(restartCommand);
               addCommand(quitCommand);
               repaint();

               // Enter the score
               midlet.demo.stopRecording();
               // Recording stops before the score is entered, and START_NEW_GAME then marks the
               // game as finished.
               midlet.highScores.insertScore(score, this);
               gameState = START_NEW_GAME;
               lastTickTime = System.currentTimeMillis();
            }
            catch (Exception e)
            {
               e.printStackTrace();
               System.out.println(e.toString());
            }
            return;
         }   	
      }
      else
         movePlayer(Canvas.RIGHT); // keep walking towards the exit

      // The bonus is 2 points per second, taken 4 seconds per call. Example: timeLeft 10 gives +8,
      // +8, then +4 for the last 2 seconds, 20 points in total.
      if(timeLeft < 4)
      {
         score += (timeLeft * 2);
         timeLeft = 0;
      }
      else
      {
         timeLeft -= 4;
         score += 8;
      }

      if (score > highScore)
         highScore = score;

      screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
      screenGraphics.drawImage(mapImage,
                               mapOffsetX,
                               mapOffsetY,
                               Graphics.TOP | Graphics.LEFT);
      // The numbers go 10 pixels below the labels that showLevelCleared drew: the high score at
      // tileHeight + 21 from the map top, the score at + 41.
      if(gameState == LEVEL_COMPLETE)
      {
         screenGraphics.setColor(255, 255, 255); 
         int textY = mapOffsetY + tileHeight + 1 + 20;
         int textX = screenWidth / 2;
         screenGraphics.drawString(highScore + "", textX, textY, Graphics.HCENTER | Graphics.TOP);
         textY += 20;
         screenGraphics.drawString(score + "", textX, textY, Graphics.HCENTER | Graphics.TOP);
         screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);
         drawTimer();
      }

      // The player is hidden once he stands on the exit.
      if(playerPos[0] != exitPos[0] || playerPos[1] != exitPos[1])
         drawPlayer();

      repaint(viewX, viewY, viewWidth, viewHeight + hudHeight);
   }

   // Find the object at a given map position
   public WaitState findObjectAt(int col, int row)
   {
      // Linear scan for the hole at the given grid cell; it returns the first match, or null when
      // there is none.
      WaitState myObject = null;
      WaitState tmpObject;
      for(int m = 0; m < holes.size(); m++)
      {
         tmpObject = (WaitState)holes.elementAt(m);

         if(tmpObject.tilePos[0] == col && tmpObject.tilePos[1] == row)
         {
            myObject = tmpObject;
            break;
         }
      }

      return myObject;
   }

   /**
    * Full redraw for state changes. It draws the map and sprites in the view, the whole HUD, and a
    * centred message box for READY, PAUSED, END_OF_DEMO and PLAYER_DIED, then repaints the whole
    * canvas. Unlike tick, it moves nothing and ignores needsRedraw.
    */
   public synchronized void redraw()
   {
      screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
      screenGraphics.drawImage(mapImage,
                               mapOffsetX,
                               mapOffsetY,
                               Graphics.TOP | Graphics.LEFT);

      // The player is hidden once dead and on the summary screens; while dying he shows the dying
      // frames. Bad guys are drawn anyway; while dying their frame is the hidden one.
      if(gameState != PLAYER_DIED && gameState != SHOW_HIGH_SCORES && gameState != LEVEL_COMPLETE)
         drawPlayer();

      for(int m = 0; m < spriteCount; m++)
         sprites[m].draw();

      screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);

      // The HUD is skipped only on the game-complete screen.
      if(gameState != GAME_COMPLETE)
      {
         screenGraphics.setColor(255, 255, 255);
         screenGraphics.fillRect(hudX, hudY, hudWidth, hudHeight);
         screenGraphics.setColor(0, 0, 0);

         // The gold icon sits at the HUD's left edge with its count after it. The lives count is
         // right-aligned at the HUD's right edge, with its icon placed just left of that text.
         screenGraphics.drawImage(hudIcons[1],
                                  hudX,
                                  hudY + (font.getHeight() / 2),
                                  Graphics.LEFT | Graphics.VCENTER);
         screenGraphics.drawString(" X " + goldLeft, hudX + hudIcons[1].getWidth(), hudY + 1, Graphics.TOP | Graphics.LEFT);

         // lives is -1 after game over, so the HUD shows 0 instead.
         byte l = lives < 0 ? (byte)0 : lives;          
         String lives_string = " X " + l; 
         screenGraphics.drawString(lives_string, hudX + hudWidth, hudY + 1, Graphics.TOP | Graphics.RIGHT);
         screenGraphics.drawImage(hudIcons[0],
                                  hudX + hudWidth - font.stringWidth(lives_string),
                                  hudY + (font.getHeight() / 2),
                                  Graphics.RIGHT | Graphics.VCENTER); 
         drawTimer();
      }

      // Only the states in the switch get a box; numStrings 0 skips it.
      int numStrings = 0;
      String menuText[] = null;
      switch(gameState)
      {
         case READY:
         {
            numStrings = 1;
            menuText = new String[1];
            menuText[0] = "Ready";
            break;
         }
         case GAME_PAUSED:
         {
            numStrings = 1;
            menuText = new String[1];
            menuText[0] = "Paused";
            break;
         }
         case END_OF_DEMO:
         {
            numStrings = 1;
            menuText = new String[numStrings];
            menuText[0] = "End of Demo";
            break;
         }
         case PLAYER_DIED:
         {
            // Below zero lives it shows game over; otherwise it uses singular or plural wording.
            if(lives < 0)
            {
               numStrings = 1;
               menuText = new String[1];
               menuText[0] = "Game Over";
            }
            else if(lives == 1)
            {
               numStrings = 1;
               menuText = new String[numStrings];
               menuText[0] = lives + " Life Left";
            }
            else
            {		 
               numStrings = 1;
               menuText = new String[numStrings];
               menuText[0] = lives + " Lives Left";
            }
            break;
         }
      }

      if(numStrings > 0)
      {
         // The box is the widest string plus 4 wide and one font height plus 2 per line high,
         // capped below the screen size, then centred on the whole screen. Example: text 30 wide,
         // a font 12 high and a 101 by 80 screen give a 34 by 14 box at (33, 33).
         short j, longestString = 0;
         short y = 0;

         for(byte k = 0; k < numStrings; k++)
         {
            j = (short)font.stringWidth(menuText[k]);

            if(j > longestString) // this will be used for rectangle's witdth.
               longestString = j;

            y += font.getHeight() + 2;
         }

         j = (short)(longestString + 4);
         if(j >= screenWidth)
            j = (short)(screenWidth - 1);		

         if(y >= screenHeight)
            y = (short)(screenHeight - 1);

         short x = (short)(j >= screenWidth ? 0 : (screenWidth - j) / 2);
         short top = (short)(y >= screenHeight ? 0 : (screenHeight - y) / 2);

         // The box can extend past the view, so the clip opens to the full screen and is set back
         // to view plus HUD afterwards.
         screenGraphics.setClip(0, 0, screenWidth, screenHeight);
         screenGraphics.setColor(255, 255, 255);		
         screenGraphics.fillRect(x, top, j, y);
         screenGraphics.setColor(0, 0, 0);

         for(byte k = 0; k < numStrings; k++)
            screenGraphics.drawString(menuText[k], screenWidth / 2, top + 2 + (font.getHeight() * k), Graphics.HCENTER | Graphics.TOP);		

         screenGraphics.drawRect(x, top, j, y);
         screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);
      }

      repaint();
   }


   // Move modes: 0 - walk, 1 - climb, 2 - fall, 3 - hang, 4 - dig
   public void movePlayer(int key)
   {
      // Moves the player one step for the current moveMode and key. Positions are map pixels of
      // the player's cell-sized box. The grid is read only when a coordinate sits on a cell
      // boundary; in between, a started move simply continues. Walking needs a target cell of code
      // 3 or above, and a fall continues through codes above 3 and stops on 3 or below (3 is a
      // ladder, 4 a rope). Scrolling changes mapOffsetX/Y next to each position change.
      int mapCol, mapRow, cellOffset, y;

      // Fall
      if(moveMode == 2)
      {
         // On a row boundary, the cell below decides: a code above 3 keeps him falling, and
         // anything else ends the fall.
         if(playerPos[1] % tileHeight == 0)
         {
            // Now position is a multiple of tileHeight, check for empty space below Player
            y = playerPos[1] / tileHeight + 1;

            // If at the bottom of the map Player automatically lands on a solid ground
            if(y < mapRows)
            {
               // See if the space under Player is empty
               if(grid[playerPos[0] / tileWidth][y] > 3) 
               {
                  // If we're at the bottom of the visual area move the map up
                  if(mapBottom > hudY && (playerPos[1] + halfTileHeight) > viewCenterY)
                  {	
                     // Scrolls up one step while the map still reaches below the HUD top and the
                     // player's centre is past viewCenterY.
                     mapOffsetY -= moveStep;			
                     mapBottom = (short)(mapOffsetY + mapHeight);
                  }

                  // Continue falling
                  playerPos[1] += moveStep;
               }
               else // we can't fall further, so just continue walking
               {
                  switch(lastDirection)
                  {
                     case Canvas.LEFT: playerFrame = 0; break;
                     case Canvas.RIGHT: playerFrame = 2; break;
                  }

                  moveMode = 0;
               }							
            }
         }
         else // Player falls in-between rows
         {
            // If we're at the bottom of the visual area, adjust the offset
            if(mapBottom > hudY && (playerPos[1] + halfTileHeight) > viewCenterY)
            {	
               mapOffsetY -= moveStep;			
               mapBottom = (short)(mapOffsetY + mapHeight);
            }

            // Continue falling
            playerPos[1] += moveStep;

            // Landing on a row boundary: he picks up gold, catches a rope and hangs, stays falling
            // in a trap, or stands if the cell below is 3 or less. While he is between columns, he
            // also rests on the cell below the right-hand column. Example: tileWidth 12 and x 18
            // span columns 1 and 2.
            if(playerPos[1] % tileHeight == 0) // we just finished falling onto a new cell, see what we can do
            {
               // Current position
               mapCol = playerPos[0] / tileWidth;
               mapRow = playerPos[1] / tileHeight;

               // Get gold
               if(grid[mapCol][mapRow] == 5)
               {
                  // Gold pickup works the same in every mode: 10 points, the cell becomes open
                  // space in grid and in mapImage, the HUD count updates, and the exit tile is
                  // drawn again when the last gold is taken.
                  goldLeft--;
                  score += 10;
                  grid[mapCol][mapRow] = 9;
                  mapGraphics.fillRect(mapCol * tileWidth, mapRow * tileHeight, tileWidth, tileHeight);
                  drawGoldLeft();

                  // See if all gold is collected and re-open the exit if yes
                  if(goldLeft == 0)
                     mapGraphics.drawImage(tileImages[6], exitPos[0], exitPos[1], Graphics.TOP | Graphics.LEFT);
               }

               // Check if we just fell onto a rope
               if(grid[mapCol][mapRow] == 4)
               {
                  playerFrame = 4;
                  moveMode = 3;
               }

               // Just fell into a trap, nothing can be checked while in it
               else if(grid[mapCol][mapRow] == 8) {}

               // Check if we just fell on something
               else if(grid[mapCol][mapRow + 1] <= 3 || ((playerPos[0] % tileWidth) != 0 && grid[mapCol + 1][mapRow + 1] <= 3))
               {
                  switch(lastDirection)
                  {
                     case Canvas.LEFT: playerFrame = 0; break;
                     case Canvas.RIGHT: playerFrame = 2; break;
                  }

                  moveMode = 0;			
               }
            }
         }
      }

      // Hang
      else if(moveMode == 3)
      {
         // Hanging on a rope: UP climbs onto a ladder above, LEFT and RIGHT move along the rope,
         // DOWN lets go, and other keys leave the player still.
         switch(key)
         {
            case Canvas.UP:
            {
               // Climbing from the rope needs the player within one step of a ladder column. When
               // aligned, he moves up; when one step right or left of it, this press only shifts
               // him one step sideways onto the column. Example: tile 12, step 2 and x 26 (offset
               // 2) check column 2 and move him to x 24.
               cellOffset = playerPos[0] % tileWidth;

               // See if we can go up onto a ladder
               if(cellOffset == 0)
               {
                  y = playerPos[1] - moveStep;

                  if(y >= 0)
                  {
                     mapRow = y / tileHeight;
                     mapCol = playerPos[0] / tileWidth;

                     if(grid[mapCol][mapRow] == 3)
                     {
                        lastDirection = Canvas.UP;
                        moveMode = 1;

                        // Animate
                        playerFrame = (byte)(((playerFrame + 1) % 2) + 4);

                        // Scroll the map down if the player is in the upper half of the view
                        if(mapOffsetY < 0 && (mapHeight - playerPos[1] + halfTileHeight) > viewCenterY)
                        {
                           // Scrolls the map down one step, not past offset 0, while the player is
                           // far enough from the map bottom.
                           mapOffsetY += moveStep;

                           if(mapOffsetY > 0)
                              mapOffsetY = 0;

                           mapBottom = (short)(mapOffsetY + mapHeight);
                        }                 

                        playerPos[1] -= moveStep; // the offset is set
                        return;
                     }
                  }
                  break;
               }

               // Slightly to the right of the ladder: align to it
               if(cellOffset == moveStep)
               {
                  y = playerPos[1] - moveStep;

                  if(y >= 0)
                  {
                     mapRow = y / tileHeight;
                     mapCol = (playerPos[0] - moveStep) / tileWidth;

                     if(grid[mapCol][mapRow] == 3)
                     {
                        lastDirection = Canvas.UP;
                        moveMode = 1;
                        playerFrame = (byte)(((playerFrame + 1) % 2) + 4); // 2 frames				

                        if(mapOffsetY < 0 && (mapHeight - playerPos[1] + halfTileHeight) > viewCenterY)
                        {
                           mapOffsetY += moveStep;

                           if(mapOffsetY > 0)
                              mapOffsetY = 0;

                           mapBottom = (short)(mapOffsetY + mapHeight);
                        }                 

                        playerPos[0] -= moveStep; // the offset is set
                        return;
                     }
                  }
                  break;
               }

               // Slightly to the left of the ladder: align to it
               if(cellOffset == tileWidth - moveStep)
               {
                  y = playerPos[1] - moveStep;

                  if(y >= 0)
                  {
                     mapRow = y / tileHeight;
                     mapCol = (playerPos[0] + moveStep) / tileWidth;

                     if(grid[mapCol][mapRow] == 3)
                     {
                        lastDirection = Canvas.UP;
                        moveMode = 1;
                        playerFrame = (byte)(((playerFrame + 1) % 2) + 4); // 2 frames				

                        if(mapOffsetY < 0 && (mapHeight - playerPos[1] + halfTileHeight) > viewCenterY)
                        {
                           mapOffsetY += moveStep;

                           if(mapOffsetY > 0)
                              mapOffsetY = 0;

                           mapBottom = (short)(mapOffsetY + mapHeight);
                        }                 

                        playerPos[0] += moveStep; // the offset is set
                        return;
                     }
                  }
               }

               break;
            }

            // At a cell boundary, the next move needs the left neighbour to be 3 or above; between
            // cells, the move continues. On reaching the next boundary he takes any gold, and
            // unless that cell is rope, the cell below decides whether he stands, stands on a
            // ladder or starts to fall.
            case Canvas.LEFT: 
            {
               lastDirection = Canvas.LEFT;

               if((playerPos[0] % tileWidth) == 0)
               {
                  mapCol = playerPos[0] / tileWidth - 1;

                  if(mapCol >= 0)
                  {
                     mapRow = playerPos[1] / tileHeight;

                     if(grid[mapCol][mapRow] >= 3)
                     {
                        playerFrame = (byte)(((playerFrame + 1) % 2) + 4);

                        // See if we scroll the view to the left
                        if(mapOffsetX < 0 && (mapWidth - playerPos[0] + halfTileWidth) > viewCenterX)
                        {
                           // Scrolls left one step, not past offset 0, while the player is far
                           // enough from the map's right end.
                           mapOffsetX += moveStep;

                           // We cannot scroll for more then the 0 offset
                           if(mapOffsetX > 0)
                              mapOffsetX = 0;

                           mapRight = (short)(mapOffsetX + mapWidth);
                        }

                        playerPos[0] -= moveStep; // the offset is set
                     }
                  }
                  break;
               }

               playerFrame = (byte)(((playerFrame + 1) % 2) + 4);

               // See if we scroll the view to the left
               if(mapOffsetX < 0 && (mapWidth - playerPos[0] + halfTileWidth) > viewCenterX)
               {
                  mapOffsetX += moveStep;	

                  // We cannot scroll for more then the 0 offset
                  if(mapOffsetX > 0)
                     mapOffsetX = 0;

                  mapRight = (short)(mapOffsetX + mapWidth);
               }		                 

               playerPos[0] -= moveStep; // the offset is set

               // Once Player reaches a whole cell, see what is there
               if(playerPos[0] % tileWidth == 0)
               {
                  mapCol = playerPos[0] / tileWidth;
                  mapRow = playerPos[1] / tileHeight;

                  if(grid[mapCol][mapRow] == 5)
                  {
                     goldLeft--;
                     score += 10;
                     grid[mapCol][mapRow] = 9;			    

                     // Clear the map image
                     mapGraphics.fillRect(mapCol * tileWidth, mapRow * tileHeight, tileWidth, tileHeight);
                     drawGoldLeft();

                     // See if all gold is collected and re-open the exit if yes
                     if(goldLeft == 0)
                        mapGraphics.drawImage(tileImages[6], exitPos[0], exitPos[1], Graphics.TOP | Graphics.LEFT);
                  }

                  // Do we fall, land on a ladder or stay on the rope?
                  if(grid[mapCol][mapRow] != 4)
                  {
                     // A nextCell below 3 is ground, 3 is the top of a ladder, and anything higher
                     // starts a fall.
                     byte nextCell = grid[mapCol][mapRow + 1];

                     // Solid ground below
                     if(nextCell < 3)
                     {			 
                        switch(lastDirection)
                        {
                           case Canvas.LEFT: playerFrame = 0; break;
                           case Canvas.RIGHT: playerFrame = 2; break;
                        }

                        moveMode = 0;
                        break;
                     }

                     // Ladder below
                     if(nextCell == 3)
                     {
                        playerFrame = 4;
                        moveMode = 0;
                        break;
                     }

                     // fall
                     playerFrame = 6;
                     moveMode = 2;
                  }
               }

               break;
            }
 
            // Mirror of LEFT. Scrolling right runs while the map's right edge is past the view's
            // right edge, and the offset is clamped at viewWidth - mapWidth. Example: view 101 and
            // map 240 give a limit of -139, which puts the map's right edge at the view's right
            // edge.
            case Canvas.RIGHT:
            {
               lastDirection = Canvas.RIGHT;

               if((playerPos[0] % tileWidth) == 0)
               {
                  mapCol = playerPos[0] / tileWidth + 1;

                  if(mapCol < mapCols)
                  {
                     mapRow = playerPos[1] / tileHeight;

                     if(grid[mapCol][mapRow] >= 3)
                     {
                        playerFrame = (byte)(((playerFrame + 1) % 2) + 4);

                        // See if we scroll the view to the right
                        if(mapRight > viewX + viewWidth && (playerPos[0] + halfTileWidth) > viewCenterX)
                        {
                           mapOffsetX -= moveStep;

                           // We cannot scroll for more then the map size
                           if(mapOffsetX < viewWidth - mapWidth)
                              mapOffsetX = (short)(viewWidth - mapWidth);

                           mapRight = (short)(mapOffsetX + mapWidth);
                        }

                        playerPos[0] += moveStep; // the offset is set
                     }
                  }
                  break;
               }

               playerFrame = (byte)(((playerFrame + 1) % 2) + 4);

               // See if we scroll the view to the right
               if(mapRight > viewX + viewWidth && (playerPos[0] + halfTileWidth) > viewCenterX)
               {
                  mapOffsetX -= moveStep;

                  // We cannot scroll for more then the map size
                  if(mapOffsetX < viewWidth - mapWidth)
                     mapOffsetX = (short)(viewWidth - mapWidth);

                  mapRight = (short)(mapOffsetX + mapWidth);
               }                

               playerPos[0] += moveStep; // the offset is set

               // See if we hit gold - if yes, pick it up
               if(playerPos[0] % tileWidth == 0)
               {
                  mapCol = playerPos[0] / tileWidth;
                  mapRow = playerPos[1] / tileHeight;

                  if(grid[mapCol][mapRow] == 5)
                  {					 
                     goldLeft--;
                     score += 10;				   
                     grid[mapCol][mapRow] = 9;			    

                     // Clear the map image
                     mapGraphics.fillRect(mapCol * tileWidth, mapRow * tileHeight, tileWidth, tileHeight);
                     drawGoldLeft();

                     // See if all gold is collected and re-open the exit if yes
                     if(goldLeft == 0)
                        mapGraphics.drawImage(tileImages[6], exitPos[0], exitPos[1], Graphics.TOP | Graphics.LEFT);
                  }

                  // Do we fall, land on a ladder or stay on the rope?
                  if(grid[mapCol][mapRow] != 4)
                  {
                     byte nextCell = grid[mapCol][mapRow + 1];

                     // Solid ground below
                     if(nextCell < 3)
                     {
                        switch(lastDirection)
                        {
                           case Canvas.LEFT: playerFrame = 0; break;
                           case Canvas.RIGHT: playerFrame = 2; break;
                        }

                        moveMode = 0;
                        break;
                     }

                     // Ladder below
                     if(nextCell == 3)
                     {
                        playerFrame = 4;
                        moveMode = 0;
                        break;
                     }

                     // fall
                     playerFrame = 6;
                     moveMode = 2;
                  }
               }

               break;
            }

            case Canvas.DOWN:
            {
               // Lets go when the cell below is above 3 and starts the fall with one step. Over a
               // ladder or a solid cell, he stays at rope height but switches to walking.
               mapCol = playerPos[0] / tileWidth;
               mapRow = playerPos[1] / tileHeight + 1;

               // Let go of the rope
               if(grid[mapCol][mapRow] > 3)
               {
                  playerPos[1] += moveStep;
                  playerFrame = 6;
                  moveMode = 2;
                  break;
               } 

               switch(lastDirection)
               {
                  case Canvas.LEFT: playerFrame = 0; break;
                  case Canvas.RIGHT: playerFrame = 2; break;
               }

               moveMode = 0;
               break;
            }
         }
      }
	
      // Dig
      else if(moveMode == 4)   
      {    
         // First call after FIRE: the brick to dig is chosen from lastDirection and from which
         // half of his cell the player stands in. The target must be brick (0) with open space (9)
         // above it. If a creature stands on it, a hole is queued already in STATE_APPEARING and
         // not kept as currentHole; otherwise the player is snapped to a cell boundary and
         // currentHole starts. This mode reads no keys until the hole reaches STATE_FADED_OUT.
         if(currentHole == null) // start a new hole
         {
            // See if we are close enough to the digging point
            switch(lastDirection)
            {
               case Canvas.LEFT:
               {
                  // Facing left: in the left half of his cell the target is the column to the
                  // left; in the right half it is his own column, and he snaps one cell right.
                  // Example: tile 12, x 14 targets column 0 and snaps to 12; x 20 targets column 1
                  // and snaps to 24. The x >= halfTileWidth test keeps the target column from
                  // going below 0.
                  if(playerPos[0] >= halfTileWidth && playerPos[1] % tileHeight == 0)
                  {
                     cellOffset = playerPos[0] % tileWidth;

                     if(cellOffset < halfTileWidth)
                     {
                        mapCol = (playerPos[0] / tileWidth) - 1;
                        mapRow = (playerPos[1] / tileHeight) + 1;

                        if(grid[mapCol][mapRow] == 0 && grid[mapCol][mapRow - 1] == 9)
                        {
                           // Check for creatures in the way
                           if(isCreatureAt(mapCol, mapRow) == true)
                           {
                              currentHole = new WaitState(mapCol, mapRow);
                              currentHole.state = WaitState.STATE_APPEARING;
                              holes.addElement(currentHole);
                              currentHole = null;
                              break;
                           }

                           // Align the player to the cell
                           playerPos[0] -= cellOffset;

                           currentHole = new WaitState(mapCol, mapRow);
                           holes.addElement(currentHole);
                           return;
                        }
                        break;
                     }

                     mapCol = playerPos[0] / tileWidth;
                     mapRow = (playerPos[1] / tileHeight) + 1;

                     if(grid[mapCol][mapRow] == 0 && grid[mapCol][mapRow - 1] == 9)
                     {
                        // Check for creatures in the way
                        if(isCreatureAt(mapCol, mapRow) == true)
                        {
                           currentHole = new WaitState(mapCol, mapRow);
                           currentHole.state = WaitState.STATE_APPEARING;
                           holes.addElement(currentHole);
                           currentHole = null;
                           break;
                        }

                        // Align the player to the next cell
                        playerPos[0] = (short)(playerPos[0] - cellOffset + tileWidth);

                        currentHole = new WaitState(mapCol, mapRow);
                        holes.addElement(currentHole);
                        return;
                     }
                  }

                  break;
               }
               case Canvas.RIGHT: 
               {
                  // Facing right: in the left half of his cell the target is the next column; in
                  // the right half it is the one after, and he snaps one cell right. The x limit
                  // keeps the target inside the map: with map 240 and tile 12, x must be below
                  // 222, and x 221 (column 18, offset 5) targets column 19, the last one.
                  if(playerPos[0] < (mapWidth - tileWidth - halfTileWidth) && playerPos[1] % tileHeight == 0)
                  {
                     cellOffset = playerPos[0] % tileWidth;

                     if(cellOffset < halfTileWidth)
                     {
                        mapCol = (playerPos[0] / tileWidth) + 1;
                        mapRow = (playerPos[1] / tileHeight) + 1;

                        if(grid[mapCol][mapRow] == 0 && grid[mapCol][mapRow - 1] == 9)
                        {
                           // Check for creatures in the way
                           if(isCreatureAt(mapCol, mapRow) == true)
                           {
                              currentHole = new WaitState(mapCol, mapRow);
                              currentHole.state = WaitState.STATE_APPEARING;
                              holes.addElement(currentHole);
                              currentHole = null;
                              break;
                           }

                           // Align the player to the cell
                           playerPos[0] -= cellOffset;

                           currentHole = new WaitState(mapCol, mapRow);
                           holes.addElement(currentHole);
                           return;
                        }
                        break;
                     }

                     mapCol = (playerPos[0] / tileWidth) + 2;
                     mapRow = (playerPos[1] / tileHeight) + 1;

                     if(grid[mapCol][mapRow] == 0 && grid[mapCol][mapRow - 1] == 9)
                     {				   
                        // Check for creatures in the way
                        if(isCreatureAt(mapCol, mapRow) == true)
                        {
                           currentHole = new WaitState(mapCol, mapRow);
                           currentHole.state = WaitState.STATE_APPEARING;
                           holes.addElement(currentHole);
                           currentHole = null;
                           break;
                        }

                        // Align the player to the next cell
                        playerPos[0] = (short)(playerPos[0] - cellOffset + tileWidth);

                        currentHole = new WaitState(mapCol, mapRow);
                        holes.addElement(currentHole);
                        return;
                     }
                  }

                  break;
               }
            }

            // Nothing to dig, go back to walking
            moveMode = 0;
         }
         else if(currentHole.state == WaitState.STATE_FADED_OUT) // the hole is dug
         {
            // The hole stays in holes and keeps changing on its own, and the player is free to
            // move again.
            moveMode = 0;
            currentHole = null;
         }
      }  

      // Climb
      else if(moveMode == 1)
      {
         // On a ladder, UP and DOWN move a step at a time and check the grid only at row
         // boundaries, while LEFT and RIGHT step off into walking.
         switch(key)
         {
            case Canvas.UP:
            {
               lastDirection = Canvas.UP;

               // At a row boundary he goes up only if the cell above is ladder; between rows he
               // keeps going up unchecked until aligned.
               if(playerPos[1] % tileHeight == 0)
               {
                  y = playerPos[1] / tileHeight - 1;

                  // Make sure that we don't go off the map top
                  if(y >= 0)
                  {
                     mapCol = playerPos[0] / tileWidth;

                     // Only continue up a ladder
                     if(grid[mapCol][y] == 3)
                     {
                        playerFrame = (byte)(((playerFrame + 1) % 2) + 4);

                        if(mapOffsetY < 0 && (mapHeight - playerPos[1] + halfTileHeight) > viewCenterY)
                        {
                           mapOffsetY += moveStep;

                           if(mapOffsetY > 0)
                              mapOffsetY = 0;

                           mapBottom = (short)(mapOffsetY + mapHeight);
                        }

                        playerPos[1] -= moveStep;
                     }
                  }
                  break;
               }

               if(mapOffsetY < 0 && (mapHeight - playerPos[1] + halfTileHeight) > viewCenterY)
               {                            
                  mapOffsetY += moveStep;

                  if(mapOffsetY > 0)
                     mapOffsetY = 0;

                  mapBottom = (short)(mapOffsetY + mapHeight);
               }

               playerPos[1] -= moveStep;
               break;
            }
            case Canvas.LEFT:
            {
               // cellOffset here is the x his left edge would reach after the step. He steps off
               // if that cell is 3 or above and he is either on a row boundary or the cell below
               // it is also 3 or above.
               cellOffset = playerPos[0] - moveStep;

               if(cellOffset >= 0)
               {
                  mapCol = cellOffset / tileWidth;
                  mapRow = playerPos[1] / tileHeight;

                  // Step off the ladder to the left
                  if(grid[mapCol][mapRow] >= 3 && (playerPos[1] % tileHeight == 0 || grid[mapCol][mapRow + 1] >= 3))
                  {
                     lastDirection = Canvas.LEFT;
                     moveMode = 0;
                     playerFrame = (byte)(((playerFrame + 1) % 2)); // 0 and 1

                     if((mapOffsetX < 0) && ((mapWidth - playerPos[0] + halfTileWidth) > viewCenterX))
                     {
                        mapOffsetX += moveStep;		

                        if(mapOffsetX > 0)
                           mapOffsetX = 0;

                        mapRight = (short)(mapOffsetX + mapWidth);
                     }

                     playerPos[0] -= moveStep; // the offset is set
                  }
               }
               break;
            }
            case Canvas.RIGHT:
            {
               // Right-edge pixel after the step. Example: x 24, tile 12 and step 2 give 37, so
               // column 3 is tested.
               cellOffset = playerPos[0] + tileWidth - 1 + moveStep;

               if(cellOffset < mapWidth)
               {
                  mapCol = cellOffset / tileWidth;
                  mapRow = playerPos[1] / tileHeight;

                  // Step off the ladder to the right
                  if(grid[mapCol][mapRow] >= 3 && (playerPos[1] % tileHeight == 0 || grid[mapCol][mapRow + 1] >= 3))
                  {
                     lastDirection = Canvas.RIGHT;
                     moveMode = 0;
                     playerFrame = (byte)(((playerFrame + 1) % 2) + 2); // 2 and 3

                     if(mapRight > viewX + viewWidth && (playerPos[0] + halfTileWidth) > viewCenterX)
                     {
                        mapOffsetX -= moveStep;

                        if(mapOffsetX < viewWidth - mapWidth)
                           mapOffsetX = (short)(viewWidth - mapWidth);

                        mapRight = (short)(mapOffsetX + mapWidth);
                     }

                     playerPos[0] += moveStep;
                  }
               }
               break;
            }
            case Canvas.DOWN:
            {
               lastDirection = Canvas.DOWN;

               // Going down checks the next row only at a boundary; between rows the move
               // continues. On arriving, a rope switches him to hanging and any other code above 3
               // starts a fall, while a ladder keeps him climbing.
               if(playerPos[1] % tileHeight == 0)
               {
                  mapRow = playerPos[1] / tileHeight + 1;

                  // Make sure we're not going off the map bottom
                  if(mapRow < mapRows)
                  {
                     // Check if it's safe to go down
                     mapCol = playerPos[0] / tileWidth;

                     if(grid[mapCol][mapRow] >= 3)
                     {
                        playerFrame = (byte)(((playerFrame + 1) % 2) + 4);

                        if(mapBottom > hudY && (playerPos[1] + halfTileHeight) > viewCenterY)
                        {				
                           mapOffsetY -= moveStep;

                           // Clamped so the map's bottom edge stops at the view's bottom.
                           if(mapOffsetY < viewHeight - mapHeight)
                              mapOffsetY = (short)(viewHeight - mapHeight);

                           mapBottom = (short)(mapOffsetY + mapHeight);
                        }

                        playerPos[1] += moveStep;
                     }
                  }
                  break;
               }

               if(mapBottom > hudY && (playerPos[1] + halfTileHeight) > viewCenterY)
               {				
                  mapOffsetY -= moveStep;

                  if(mapOffsetY < viewHeight - mapHeight)
                     mapOffsetY = (short)(viewHeight - mapHeight);

                  mapBottom = (short)(mapOffsetY + mapHeight);
               }

               playerPos[1] += moveStep;

               if(playerPos[1] % tileHeight == 0)
               {
                  mapCol = playerPos[0] / tileWidth;
                  mapRow = playerPos[1] / tileHeight;

                  // Landed on a rope
                  if(grid[mapCol][mapRow] == 4)
                  {
                     playerFrame = 4;
                     moveMode = 3;
                     break;
                  }

                  // Left the ladder, start falling
                  if(grid[mapCol][mapRow] > 3)
                  {
                     playerFrame = 6;
                     moveMode = 2;
                  }
               }
               break;
            }
         }
      }

      // Walk
      else if(moveMode == 0)
      {
         switch(key)
         {
            // Climbing needs a ladder in his own cell and in the one above. At a row boundary, (y
            // - step) / tileHeight is the row above and the next row is his own. Example: y 48 and
            // tile 12 give rows 3 and 4. As in hang mode, when he is one step off the column he is
            // only shifted onto it.
            case Canvas.UP:
            {
               cellOffset = playerPos[0] % tileWidth;

               // See if we're on the edge of the cell and can climb up
               if(cellOffset == 0)
               {
                  y = playerPos[1] - moveStep;

                  if(y >= 0)
                  {
                     mapRow = y / tileHeight;
                     mapCol = playerPos[0] / tileWidth;

                     if(grid[mapCol][mapRow] == 3 && grid[mapCol][mapRow + 1] == 3)
                     {
                        lastDirection = Canvas.UP;
                        moveMode = 1;

                        // we move up, so just choose one of the 2 frames
                        playerFrame = (byte)(((playerFrame + 1) % 2) + 4); // 2 frames

                        if(mapOffsetY < 0 && (mapHeight - playerPos[1] + halfTileHeight) > viewCenterY)
                        {
                           mapOffsetY += moveStep;

                           if(mapOffsetY > 0)
                              mapOffsetY = 0;

                           mapBottom = (short)(mapOffsetY + mapHeight);
                        }

                        playerPos[1] -= moveStep;
                        return;
                     }
                  }
                  break;
               }

               if(cellOffset == moveStep)
               {
                  y = playerPos[1] - moveStep;

                  if(y >= 0)
                  {
                     mapRow = y / tileHeight;
                     mapCol = (playerPos[0] - moveStep) / tileWidth;

                     if(grid[mapCol][mapRow] == 3 && grid[mapCol][mapRow + 1] == 3)
                     {
                        lastDirection = Canvas.UP;
                        moveMode = 1;

                        // we move up, so just choose one of the 2 frames
                        playerFrame = (byte)(((playerFrame + 1) % 2) + 4); // 2 frames

                        if(mapOffsetY < 0 && (mapHeight - playerPos[1] + halfTileHeight) > viewCenterY)
                        {
                           mapOffsetY += moveStep;

                           if(mapOffsetY > 0)
                              mapOffsetY = 0;

                           mapBottom = (short)(mapOffsetY + mapHeight);
                        }

                        playerPos[0] -= moveStep;
                        return;
                     }
                  }
                  break;
               }

               if(cellOffset == tileWidth - moveStep)
               {
                  y = playerPos[1] - moveStep;

                  if(y >= 0)
                  {
                     mapRow = y / tileHeight;
                     mapCol = (playerPos[0] + moveStep) / tileWidth;

                     if(grid[mapCol][mapRow] == 3 && grid[mapCol][mapRow + 1] == 3)
                     {
                        lastDirection = Canvas.UP;
                        moveMode = 1;

                        // we move up, so just choose one of the 2 frames
                        playerFrame = (byte)(((playerFrame + 1) % 2) + 4); // 2 frames

                        if(mapOffsetY < 0 && (mapHeight - playerPos[1] + halfTileHeight) > viewCenterY)
                        {
                           mapOffsetY += moveStep;

                           if(mapOffsetY > 0)
                              mapOffsetY = 0;

                           mapBottom = (short)(mapOffsetY + mapHeight);
                        }

                        playerPos[0] += moveStep;
                        return;
                     }
                  }
               }

               break;
            }
            case Canvas.LEFT:
            {                 
               // A change of direction resets the walking frame pair (0-1 left, 2-3 right).
               if(key != lastDirection) // change frame
               {
                  lastDirection = Canvas.LEFT;
                  playerFrame = (byte)(((playerFrame + 1) % 2)); // 0 and 1
               }

               // See if we're at the starting point of next cell
               if((playerPos[0] % tileWidth) == 0)
               {
                  // See if we're not at the edge
                  mapCol = playerPos[0] / tileWidth - 1;

                  if(mapCol >= 0)
                  {
                     mapRow = playerPos[1] / tileHeight;

                     // Check if we can walk left
                     if(grid[mapCol][mapRow] >= 3)
                     {
                        playerFrame = (byte)(((playerFrame + 1) % 2));

                        // See if we can scroll it
                        if((mapOffsetX < 0) && ((mapWidth - playerPos[0] + halfTileWidth) > viewCenterX))
                        {
                           mapOffsetX += moveStep;		

                           if(mapOffsetX > 0)
                              mapOffsetX = 0;

                           mapRight = (short)(mapOffsetX + mapWidth);
                        }								

                        playerPos[0] -= moveStep; // the offset is set
                     }
                  }
                  break;
               }

               // See if we can scroll it
               if((mapOffsetX < 0) && ((mapWidth - playerPos[0] + halfTileWidth) > viewCenterX))
               {
                  mapOffsetX += moveStep;		

                  if(mapOffsetX > 0)
                     mapOffsetX = 0;

                  mapRight = (short)(mapOffsetX + mapWidth);
               }								

               playerPos[0] -= moveStep; // the offset is set

               // On arriving at a cell, gold is taken first. Then a rope switches him to hanging,
               // but only on a row boundary. If he is not on a ladder and the cell below is above
               // 3, he starts to fall.
               if((playerPos[0] % tileWidth) == 0)
               {
                  // Determine the square we just stepped into
                  mapCol = playerPos[0] / tileWidth;
                  mapRow = playerPos[1] / tileHeight;

                  // Get gold
                  if(grid[mapCol][mapRow] == 5)
                  {
                     goldLeft--;
                     score += 10;
                     grid[mapCol][mapRow] = 9;		   

                     // Clear the map image
                     mapGraphics.fillRect(mapCol * tileWidth, mapRow * tileHeight, tileWidth, tileHeight);
                     drawGoldLeft();
                     // See if all gold is collected and re-open the exit if yes
                     if(goldLeft == 0)		  
                        mapGraphics.drawImage(tileImages[6], exitPos[0], exitPos[1], Graphics.TOP | Graphics.LEFT);
                  }

                  // Check if we just stepped onto a rope
                  if((playerPos[1] % tileHeight == 0) && (grid[mapCol][mapRow] == 4)) 
                  {
                     playerFrame = 4;
                     moveMode = 3;
                     break;
                  }

                  // Check if we just start to fall
                  if(grid[mapCol][mapRow] != 3 && grid[mapCol][mapRow + 1] > 3) 
                  {
                     playerFrame = 6;
                     moveMode = 2;
                  }
               }
               break;
            }
            // Mirror of LEFT, with the right-hand frame pair and the right-scroll clamp.
            case Canvas.RIGHT:
            {
               // Change the frame
               if(key != lastDirection)
               {
                  lastDirection = Canvas.RIGHT;
                  playerFrame = (byte)(((playerFrame + 1) % 2) + 2); // 2 and 3
               }

               if((playerPos[0] % tileWidth) == 0)
               {
                  mapCol = playerPos[0] / tileWidth + 1;

                  // See if we're not at the edge
                  if(mapCol < mapCols)
                  {
                     mapRow = playerPos[1] / tileHeight;

                     // Check if we can walk right
                     if(grid[mapCol][mapRow] >= 3)
                     {
                        playerFrame = (byte)(((playerFrame + 1) % 2) + 2); // 2 and 3

                        // See if we can scroll it
                        if(mapRight > viewX + viewWidth && (playerPos[0] + halfTileWidth) > viewCenterX)
                        {
                           mapOffsetX -= moveStep;

                           // We cannot scroll for more then max map size
                           if(mapOffsetX < viewWidth - mapWidth)
                              mapOffsetX = (short)(viewWidth - mapWidth);
                           
                           mapRight = (short)(mapOffsetX + mapWidth);
                        }
                        playerPos[0] += moveStep; // the offset is set
                     }
                  }
                  break;
               }

               // See if we can scroll it
               if(mapRight > viewX + viewWidth && (playerPos[0] + halfTileWidth) > viewCenterX)
               {
                  mapOffsetX -= moveStep;

                  // We cannot scroll for more then max map size
                  if(mapOffsetX < viewWidth - mapWidth)
                     mapOffsetX =  (short)(viewWidth - mapWidth);

                  mapRight = (short)(mapOffsetX + mapWidth);
               }

               playerPos[0] += moveStep; // the offset is set

               if((playerPos[0] % tileWidth) == 0)
               {		  
                  // Determine the square we just stepped into
                  mapCol = playerPos[0] / tileWidth;
                  mapRow = playerPos[1] / tileHeight;

                  // Get gold
                  if(grid[mapCol][mapRow] == 5)
                  {
                     goldLeft--;
                     score += 10;
                     grid[mapCol][mapRow] = 9;		   

                     // Clear the map image
                     mapGraphics.fillRect(mapCol * tileWidth, mapRow * tileHeight, tileWidth, tileHeight);
                     drawGoldLeft();

                     // See if all gold is collected and re-open the exit if yes
                     if(goldLeft == 0)		  
                        mapGraphics.drawImage(tileImages[6], exitPos[0], exitPos[1], Graphics.TOP | Graphics.LEFT);
                  }

                  // Check if we just stepped onto a rope
                  if(playerPos[1] % tileHeight == 0 && grid[mapCol][mapRow] == 4)
                  {
                     playerFrame = 4;
                     moveMode = 3;
                     break;
                  }

                  // Check if we just start to fall
                  if(grid[mapCol][mapRow] != 3 && grid[mapCol][mapRow + 1] > 3)
                  {
                     playerFrame = 6;
                     moveMode = 2;
                  }
               }
			   
               break;
            }
            // Goes onto a ladder if the cell below is a ladder, or if he stands on a ladder cell
            // with passable space below; otherwise nothing happens. The same three alignments as
            // for UP apply, and the first step is taken at once.
            case Canvas.DOWN:
            {
               cellOffset = playerPos[0] % tileWidth;

               // See if we can climb down a ladder
               if(cellOffset == 0)
               {
                  mapRow = playerPos[1] / tileHeight;

                  // The bottom row is excluded because the cell below would be off the map.
                  if(mapRow < mapRows - 1)
                  {
                     mapCol = playerPos[0] / tileWidth;

                     if(grid[mapCol][mapRow + 1] != 3 && (grid[mapCol][mapRow] != 3 || grid[mapCol][mapRow + 1] <= 3))
                        break;

                     lastDirection = Canvas.DOWN;
                     moveMode = 1;
                     playerFrame = (byte)(((playerFrame + 1) % 2) + 4); // 2 frames

                     if(mapBottom > hudY && (playerPos[1] + halfTileHeight) > viewCenterY)
                     {
                        mapOffsetY -= moveStep;		
                        mapBottom = (short)(mapOffsetY + mapHeight);
                     }

                     playerPos[1] += moveStep;
                     return;
                  }
                  break;
               }

               if(cellOffset == moveStep)
               {
                  mapRow = playerPos[1] / tileHeight;

                  if(mapRow < mapRows - 1)
                  {
                     mapCol = (playerPos[0] - moveStep) / tileWidth;

                     if(grid[mapCol][mapRow + 1] != 3 && (grid[mapCol][mapRow] != 3 || grid[mapCol][mapRow + 1] <= 3))
                        break;

                     lastDirection = Canvas.DOWN;
                     moveMode = 1;
                     playerFrame = (byte)(((playerFrame + 1) % 2) + 4); // 2 frames

                     if(mapBottom > hudY && (playerPos[1] + halfTileHeight) > viewCenterY)
                     {
                        mapOffsetY -= moveStep;		
                        mapBottom = (short)(mapOffsetY + mapHeight);
                     }

                     playerPos[0] -= moveStep;
                     return;
                  }
                  break;
               }

               if(cellOffset == tileWidth - moveStep)
               {
                  mapRow = playerPos[1] / tileHeight;

                  if(mapRow < mapRows - 1)
                  {
                     mapCol = (playerPos[0] + moveStep) / tileWidth;

                     if(grid[mapCol][mapRow + 1] != 3 && (grid[mapCol][mapRow] != 3 || grid[mapCol][mapRow + 1] <= 3))
                        break;

                     lastDirection = Canvas.DOWN;
                     moveMode = 1;
                     playerFrame = (byte)(((playerFrame + 1) % 2) + 4); // 2 frames

                     if(mapBottom > hudY && (playerPos[1] + halfTileHeight) > viewCenterY)
                     {
                        mapOffsetY -= moveStep;		
                        mapBottom = (short)(mapOffsetY + mapHeight);
                     }

                     playerPos[0] += moveStep;
                     return;
                  }
               }

               break;
            }
            // FIRE only switches to dig mode; the target is picked on the next call.
            case Canvas.FIRE:
            {
               // Start digging
               moveMode = 4;
               break;
            }
         } 
      }
   } 

   // See if there is a creature exactly above the given map square
   public boolean isCreatureAt(int col, int row)
   {      
      // Returns true when a bad guy stands directly above the given cell, counting both columns a
      // bad guy straddles. Example: with tile 12, a bad guy at x 30 covers columns 2 and 3, so a
      // target in either column one row below him matches.
      for(int m = 0; m < spriteCount; m++)
      {     
         int creatureCol = sprites[m].drawPos[0] / tileWidth;
         int creatureRow = sprites[m].drawPos[1] / tileHeight;
         if(creatureCol == col && creatureRow + 1 == row)
            return true;
         else if((sprites[m].drawPos[0] % tileWidth) != 0 && creatureCol + 1 == col && creatureRow + 1 == row)
            return true;
      }

      return false;
   }

   /**
    * Anchors the frame at the bottom centre of the player's cell on screen, computed as map
    * position plus scroll offset, so frames of another size still stand on the cell floor.
    */
   public void drawPlayer()
   {
      // Use player's stored coordinates (they are the coordinates relative to map data)
      // To draw, offset relative to map offset on screen
      screenGraphics.drawImage(playerImages[playerFrame], 
         playerPos[0] + mapOffsetX + halfTileWidth,
         playerPos[1] + mapOffsetY + tileHeight,  
         Graphics.BOTTOM | Graphics.HCENTER);  
   }

   /**
    * Copies the back buffer and allows tick to draw the next frame.
    */
   public void paint(Graphics graphics)
   {
      graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      needsRedraw = true;
   }

   /**
    * Stores the game action of the pressed key; the newest press wins.
    */
   public void keyPressed(int keyCode)
   {
      keyAction = getGameAction(keyCode);
   }

   /**
    * Clears the action only when the released key matches, so letting go of an older key does not
    * cancel a newer one.
    */
   public void keyReleased(int keyCode)
   {
     if(getGameAction(keyCode) == keyAction)
        keyAction = -1;
   }

   /**
    * Takes a life and sets gameState to PLAYER_DIED, so redraw shows the lives-left or "Game Over"
    * box. Pause is removed in every branch, and lastTickTime marks when this screen started.
    */
   public void loseLife()
   {
      // Update the variables
      gameState=PLAYER_DIED;
      lives--;

      if(lives < 0) // no lives remained
      {                        
         // If the score makes the high-score table, Quit and Restart stay hidden and
         // afterDeath() enters the score next.
         if(midlet.highScores.qualifiesForHighScore(score))
         {
            removeCommand(pauseCommand);
            removeCommand(quitCommand);
            redraw();
         }
         else
         {
            // When the score is too low for the table, Restart appears at once and the state
            // becomes START_NEW_GAME after the box is drawn.
            removeCommand(pauseCommand);
            addCommand(restartCommand);
            redraw();
            gameState = START_NEW_GAME;
         }
      }
      else
      {
         removeCommand(pauseCommand);
         removeCommand(quitCommand);
         redraw();
      }

      lastTickTime = System.currentTimeMillis();
   }

   public void afterDeath()
   {       	
      // With lives left, the level is replayed through commandAction with continueCommand. At game
      // over, a played-back demo ends; otherwise recording stops, Restart and Quit appear, the box
      // is redrawn, and the score goes to the high-score table.
      if(lives < 0)
      {
         if(midlet.demo.state == DemoRecorder.PLAYBACK_STATE)
            endOfDemo();
         else
         {
            midlet.demo.stopRecording();
            addCommand(restartCommand);
            addCommand(quitCommand);
            redraw();
            gameState = START_NEW_GAME;
            midlet.highScores.insertScore(score, this);
            lastTickTime = System.currentTimeMillis();
         }
      }
      else
         commandAction(continueCommand, null);
   }

   /**
    * Called by tick at the exit. It switches the map to the cleared-level backdrop before setting
    * LEVEL_COMPLETE, so redraw shows it without the player, and it removes Pause and Quit until
    * nextLevel.
    */
   public void finishLevel()
   {
      try
      {
         showLevelCleared();
         gameState = LEVEL_COMPLETE;
         removeCommand(pauseCommand);
         removeCommand(quitCommand);
         redraw();
      }
      catch (Exception e)
      {
         // A failing level load shows an alert that stays until dismissed, and then goes to the
         // menu.
         Alert alert = new Alert("An exception has occured", e.toString(), null, AlertType.ERROR);
         alert.setTimeout(Alert.FOREVER);

         Display.getDisplay(midlet).setCurrent(alert, new MainCanvas(midlet, MainCanvas.MENU_MODE));
      }
   }

   /**
    * Advances levelNumber and starts that level the way Continue does. An index past the level
    * table throws inside loadLevel and ends in the alert path.
    */
   public void nextLevel()
   {
      try
      {
         levelNumber++;
         loadLevel(levelNumber);
         timeLeft = 200;
         lastTickTime = System.currentTimeMillis();
         gameState = READY;
         addCommand(quitCommand);
         addCommand(pauseCommand);
         redraw();
      }
      catch (Exception e)
      { 
         Alert alert = new Alert("An exception has occured", e.toString(), null, AlertType.ERROR);
         alert.setTimeout(Alert.FOREVER);

         Display.getDisplay(midlet).setCurrent(alert, new MainCanvas(midlet, MainCanvas.MENU_MODE));
      }
   }

   /**
    * Stops the recorder and draws the "End of Demo" box while gameState is END_OF_DEMO, then sets
    * START_NEW_GAME. The order matters because redraw reads gameState.
    */
   public void endOfDemo()
   {
      midlet.demo.stopRecording();

      gameState = END_OF_DEMO;
      removeCommand(pauseCommand);
      addCommand(quitCommand);
      redraw();
      gameState = START_NEW_GAME;
      lastTickTime = System.currentTimeMillis();
   }
}
