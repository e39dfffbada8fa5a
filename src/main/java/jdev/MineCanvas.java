/*
 * Drives a MIDP Canvas for a level-based game. The constructor reads a packed resource file into
 * text, sprite and offset tables and starts a thread; its run method plays the splash screens and
 * then loops over screenState, sending work to menus, scrolling text screens, the score table and
 * BombLevel's update. paint draws whatever screenState, menuMode, returnState and the panel fields
 * describe, so the blocking helpers runMenu, layoutPanel, runTimedMenu and showHelpDialog only
 * change those fields and call repaintNow from their own key loops. keyPressed and keyReleased
 * feed a small held-key state that pollKey turns into one code per call. Images are
 * reference-counted: loadSprites and loadLevel add references, flushSprites and clearState drop
 * them, and loadImages loads or frees image data to match.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class MineCanvas extends Canvas implements Runnable, CommandListener {
   /**
    * When true, the back soft keys close a menu run by runMenu with result -1, and drawMainMenu
    * shows the back icon; runMenu sets it from its closable argument.
    */
   private boolean closeOnBack;
   /**
    * Four on/off options toggled by the options menu and shown as on/off text in menu mode 3.
    * Index 0 is also set by the startup prompt, and turning it off stops both of the game's sound
    * channels. The game loads and saves the array.
    */
   boolean[] settings;
   /**
    * Gate for the full-screen loading bar in paint; set true in the constructor.
    */
   private boolean showProgress;
   /**
    * Set by hideNotify and cleared by showNotify; while set, the main loop in run only sleeps.
    */
   private boolean paused;
   /**
    * Ends the main loop in run once the quit action sets it.
    */
   private boolean exiting;
   /**
    * Screen size used for all layout; starts at 128 by 128 and is replaced by the values in the
    * resource file's optional extra block.
    */
   static short screenHeight = 128;
   static short screenWidth = 128;
   /**
    * One slot per image in the image file, indexed by image id; a slot stays null until loadImages
    * reads it and goes back to null when its reference count drops to zero.
    */
   protected Image[] images;
   protected Font font;
   private BombLevel game;
   /**
    * Ten ranked names, parallel to highScores; an empty string marks a free slot, and insertScore
    * keeps filled slots ahead of free ones.
    */
   private String[] highNames;
   /**
    * Ten scores in descending order, slot 0 best; saveScores and loadScores both read and write
    * exactly ten slots.
    */
   private int[] highScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * One int filled by the game's loadSettings; main-menu item 0 starts the level held in element
    * 0.
    */
   int[] stateBuf;
   /**
    * Holds the icon frame array of the open panel: layoutPanel sets it from its icon argument and
    * clears it on close, and paint passes it on to drawScrollPanel.
    */
   private int[] itemWidths;
   /**
    * While true, paint overlays the current level's win and loss conditions; showHelpDialog sets
    * and clears it.
    */
   boolean showingHelp;
   /**
    * Pairs of bytes from the resource file: a key code followed by the code it is replaced with in
    * keyPressed; null when the file has no pairs.
    */
   private byte[] keyMap;
   /**
    * Picks how drawMainMenu draws the current menu and how runMenu treats keys: 0 two-column
    * buttons, 1 and 4 a plain list, 2 the item bar through drawLevelSelect, 3 a list with on/off
    * values, 5 only the soft-key icons.
    */
   byte menuMode;
   /**
    * Two ints per sprite id. The first packs the image index in bits 24-31 and the source x and y,
    * each 12 bits biased by 2048; the second packs the transform in bits 24-31, the width in bits
    * 12-23 and the height in bits 0-11.
    */
   private int[] spriteData;
   /**
    * Multi-part frames: a frame id with its top bit set indexes this table, and each int in a list
    * is one part packed as drawSpriteGroup reads it.
    */
   protected int[][] spriteLists;
   protected int[] iconIds;
   /**
    * Reference count per image id, kept by loadImages; images whose count is zero or less are
    * dropped on the next pass that loads images.
    */
   private byte[] imageRefs;
   /**
    * Size and position of the open message panel as computed and animated by layoutPanel; panelY
    * is used by style 0, panelX by styles 1 to 3.
    */
   private short panelHeight;
   private byte selectedOption;
   /**
    * Bits 1, 2 and 4 pick which soft-key labels the panel shows and which keys close it; bit 8
    * only asks for a full redraw when the panel closes.
    */
   private byte buttonMask;
   private short panelWidth;
   private short panelX;
   private short panelY;
   /**
    * Key state shared by keyPressed, keyReleased and pollKey: heldKey is the current code or 0,
    * holdTimer delays auto-repeat, releaseCooldown counts polls after a release, and
    * releasePending marks a release pollKey has not yet applied.
    */
   private int heldKey;
   protected byte lineHeight;
   /**
    * Loading progress from 10 to 100 while loadImages reads images, then -1; while positive, paint
    * covers the screen with the progress bar.
    */
   private byte progress;
   /**
    * Number of scroll positions of the current page or panel; 0 means the content fits.
    */
   private int pageCount;
   /**
    * Visible rows of the current menu, capped at the item count by runMenu and setMenuItems.
    */
   private byte itemCount;
   private int menuX;
   private int menuY;
   /**
    * Frame arrays by sprite set and frame number; BombLevel's spriteIndex tables choose the set,
    * for example for the item icons and portraits drawn here.
    */
   protected int[][][] levelSprites;
   /**
    * One flag int per entry of levelSprites, read from the resource header.
    */
   protected int[] levelFlags;
   /**
    * Shared selection or scroll offset: the highlighted row in menus and the first visible line in
    * panels and text pages.
    */
   int cursor;
   private byte holdTimer;
   private byte releaseCooldown;
   /**
    * Length-prefixed int rows from the head of the resource file. Row 3 holds the byte offset of
    * each image in the image file, row 4 the offset of each sprite set and row 5 the offset of
    * each level; readers skip that far from the start of a freshly opened stream.
    */
   private int[][] resourceTable;
   /**
    * Score copied from the game when the score form opens and submitted with the entered name.
    */
   private int score;
   /**
    * Screen selector read by paint and by the main loop in run: 0 and 1 splash pictures, 2 a
    * centered text page from texts[2], 3 help lines, 4 the score table, 10 and 11 scrolling text
    * over a picture, 100 main menu, 101 the game, 110 options, 111 a full-screen picture.
    */
   private byte screenState;
   private int releasePending;
   /**
    * General tick counter: splash countdowns, the scrolling text and sprite animation all read it,
    * and several loops reset it, so its value depends on the loop that last ran.
    */
   int frame;
   /**
    * Index of the first empty score slot after the last submit, 10 when all slots are filled.
    */
   private int emptySlot;
   /**
    * Screen state restored when the options menu closes: 100 for the main menu or 101 for the
    * game.
    */
   byte returnStateBackup;
   private Command okCommand;
   /**
    * Panel style for layoutPanel, showMessage and paint: 0 slides up from the bottom, 1 slides in
    * from the left with a portrait, 2 slides in from the right, 3 slides the item bar in. Callers
    * set it before each panel.
    */
   byte returnState;
   protected String[] texts;
   private String[] helpLines;
   private String imagePath;
   /**
    * Wrapped lines of the open panel; non-null only while layoutPanel runs, which is what makes
    * paint draw a panel.
    */
   private String[] panelLines;
   private String[] menuItems;
   /**
    * Last entered name, static and stored with the scores.
    */
   static String playerName = "";
   /**
    * Choice lines drawn under the panel text; selectedOption marks the highlighted one.
    */
   private String[] subItems;
   private String recordName;
   /**
    * Path of the packed data file, reopened and skipped into for each sprite set and level.
    */
   private String resourcePath;
   private String[] tabNames;
   private TextField nameField;
   private Thread gameThread;
   /**
    * Sprite set for full-screen pictures; like uiSprites it holds the image id array at element 0
    * and the frame array at element 1.
    */
   private Vector drawables;
   /**
    * Sprite set 2, loaded once in run; frame 0 supplies the border pieces drawFrame uses and frame
    * 3 the digits drawNumber uses.
    */
   private Vector uiSprites;

   /**
    * Reads the resource header and shared tables, loads sprite set 0 and starts the game thread;
    * sprite sets, levels and images load later by byte offset.
    */
   public MineCanvas() {
      this.highNames = new String[]{"", "", "", "", "", "", "", "", "", ""};
      this.recordName = "score";
      this.score = 0;
      this.emptySlot = 0;
      this.tabNames = new String[]{"昵称", "积分", "排名"};
      this.resourcePath = "/res.png";
      this.imagePath = "/resimg.png";
      this.showProgress = true;
      this.keyMap = null;
      this.heldKey = 0;
      this.holdTimer = 0;
      this.releaseCooldown = 0;
      this.releasePending = 0;
      this.frame = 9;
      // Small system font; lineHeight adds 2 px of spacing and sets the pitch of every text row.
      this.font = Font.getFont(0, 0, 8);
      this.lineHeight = (byte)(this.font.getHeight() + 2);
      this.uiSprites = new Vector();
      this.drawables = new Vector();
      this.exiting = false;
      this.paused = false;
      this.closeOnBack = true;
      this.menuItems = null;
      this.panelLines = null;
      this.subItems = null;
      this.itemWidths = null;

      try {
         this.setFullScreenMode(true);
         this.settings = new boolean[4];
         this.stateBuf = new int[1];
         this.showingHelp = false;
         InputStream in = this.getClass().getResourceAsStream(this.resourcePath);
         DataInputStream stream = new DataInputStream(in);
         // The top byte of the header gives the row count of resourceTable.
         int header = stream.readInt();
         // bit 23 of the header marks an extra block with screen size and key map
         boolean hasExtra = (header >> 23 & 1) != 0;
         this.resourceTable = new int[header >> 24][];

         // Each row is a short length followed by that many ints.
         for(int index = 0; index < this.resourceTable.length; ++index) {
            this.resourceTable[index] = (int[])this.readArray(stream, 0, 1);
         }

         // Image slots and counts are sized by row 3, so that row must list one offset per image.
         this.images = new Image[this.resourceTable[3].length];
         this.imageRefs = new byte[this.images.length];

         for(int index = 0; index < this.imageRefs.length; ++index) {
            this.imageRefs[index] = 0;
         }

         // A string is read and discarded, then come the texts table, an int table and the sprite
         // data.
         stream.readUTF();
         this.texts = (String[])this.readArray(stream, 0, 0);
         this.iconIds = (int[])this.readArray(stream, 0, 1);
         // A short gives the sprite count; this array only carries count * 2 into readArray, which
         // reads that many ints with no length prefix and returns a new array.
         this.spriteData = new int[stream.readShort() << 1];
         this.spriteData = (int[])this.readArray(stream, this.spriteData.length, 1);
         short listCount = stream.readShort();
         this.spriteLists = new int[listCount][];

         for(int index = 0; index < listCount; ++index) {
            this.spriteLists[index] = (int[])this.readArray(stream, 0, 1);
         }

         // Sprite sets: each has a flag int, a byte frame count and one length-prefixed int array
         // per frame.
         byte levelCount = stream.readByte();
         this.levelFlags = new int[levelCount];
         this.levelSprites = new int[levelCount][][];

         for(int level = 0; level < levelCount; ++level) {
            this.levelFlags[level] = stream.readInt();
            short frameCount = (short)stream.readByte();
            this.levelSprites[level] = new int[frameCount][];

            for(int index = 0; index < frameCount; ++index) {
               this.levelSprites[level][index] = (int[])this.readArray(stream, 0, 1);
            }
         }

         // Optional tail flagged by bit 23: one skipped byte, width and height as shorts, then a
         // byte count of key pairs read as count * 2 raw bytes.
         if(hasExtra) {
            stream.readByte();
            screenWidth = stream.readShort();
            screenHeight = stream.readShort();
            byte keyCount;
            if((keyCount = stream.readByte()) > 0) {
               this.keyMap = (byte[])this.readArray(stream, keyCount << 1, 3);
            }
         }

         stream.close();
         // Set 0 supplies the first splash frames, so it is loaded before the thread paints state
         // 0.
         this.loadSprites(0, this.drawables, true);
         this.gameThread = new Thread(this);
         this.gameThread.start();
      } catch (Exception e) {
      }
   }

   /**
    * Shows a panel with no soft-key labels (buttons 8) and blocks until it closes. Style 0 waits
    * for a key; styles 1 and 2 close by themselves after more than 20 ticks of about 50 ms, about
    * a second; style 3 closes after two ticks. Any other style shows nothing.
    */
   final void showMessage(String text, int[] icon) {
      if(this.returnState == 0) {
         this.layoutPanel(text, 8, 0, null, icon);
      } else if(this.returnState != 1 && this.returnState != 2) {
         if(this.returnState == 3) {
            this.layoutPanel(text, 8, 1, null, icon);
         }
      } else {
         this.layoutPanel(text, 8, 20, null, icon);
      }
   }

   /**
    * Shows a bottom panel with labels 0 and 1 (buttons 11 = 8 | 2 | 1) and no timeout. Only result
    * 1, from the -7 or -5 keys with label 0, counts as yes; -6 or -8 give 2.
    */
   final boolean confirm(String text) {
      this.returnState = 0;
      return this.layoutPanel(text, 11, 0, null, null) == 1;
   }

   /**
    * Forgets the held key so the next pollKey returns 0 until a new press; loops call it after
    * each poll to turn a press into a single event.
    */
   protected final void resetKeys() {
      this.releasePending = 0;
      this.heldKey = 0;
      this.holdTimer = 0;
      this.releaseCooldown = 0;
   }

   /**
    * Handles the score form. OK stores the typed name and submits the score; any other command
    * returns without submitting. Both end on the canvas showing the score table.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.okCommand) {
         playerName = this.nameField.getString();
         this.okCommand = null;
         this.nameField = null;
         this.submitScore(playerName, this.score);
         Display.getDisplay(CatMID.instance).setCurrent(this);
         this.screenState = 4;
         this.repaintNow();
      } else {
         Display.getDisplay(CatMID.instance).setCurrent(this);
         this.screenState = 4;
         this.repaintNow();
      }
   }

   /**
    * A null name skips insertion but still saves; an empty name gets a default label.
    */
   public final void submitScore(String name, int points) {
      if(name != null) {
         if(name.length() == 0) {
            name = "玩家";
         }

         this.insertScore(points, name);
      }

      this.saveScores();
      // After saving, emptySlot counts the leading filled slots, 10 when full.
      this.emptySlot = 0;

      while(this.emptySlot < this.highNames.length && this.highNames[this.emptySlot].length() > 0) {
         ++this.emptySlot;
      }

      this.cursor = 0;
      this.screenState = 4;
   }

   /**
    * Replaces the canvas with a form until commandAction runs. The name field takes up to 3
    * characters of any kind (constraint 0) and starts with the last name used.
    */
   private void showScoreForm() {
      Form form = new Form("积分");
      this.score = this.game.score;
      form.append(new StringItem("", "您的得分:" + this.score + "分"));
      this.nameField = new TextField("您的昵称:", playerName, 3, 0);
      form.append(this.nameField);
      form.setCommandListener(this);
      this.okCommand = new Command("确定", 6, 1);
      form.addCommand(this.okCommand);
      form.addCommand(new Command("取消", 3, 1));
      Display.getDisplay(CatMID.instance).setCurrent(form);
   }

   /**
    * Acts on a menu result. menu names the caller: 0 main menu, 1 in-game menu, 2 item bar, 3
    * options, 4 a list whose choice 0 to 3 is written to counts[0]. For menu 2, counts holds the
    * game's item counts by kind index.
    */
   final void onMenuAction(int action, int menu, short[] counts) {
      if(menu == 0) {
         switch(action) {
         case 0:
            // With no saved state, item 0 runs the scrolling text screen (state 10) in style 1,
            // after which run starts level 0; otherwise it resumes the level saved in stateBuf[0].
            if(!this.game.loadSettings(false, this.settings, this.stateBuf)) {
               this.returnState = 1;
               this.screenState = 10;
               this.loadSprites(6, this.drawables, true);
               break;
            }

            // Draw once, then drop the picture set before the level takes its own images.
            this.repaintNow();
            this.flushSprites(this.drawables);
            if(this.game.startLevel(this.stateBuf[0])) {
               this.game.score = 0;
               this.screenState = 101;
               break;
            }

            this.returnState = 0;
            this.showMessage(this.getLine(this.texts[4], 3), null);
            break;
         case 1:
            // Style 2 tells the text loop in run to ask whether to play level 14 before level 0.
            this.returnState = 2;
            this.screenState = 10;
            this.loadSprites(6, this.drawables, true);
            break;
         case 2:
            this.returnStateBackup = 100;
            this.screenState = 110;
            break;
         case 3: {
            byte previous = this.screenState;
            this.screenState = 3;
            int pages;
            // Scroll positions for help: line count plus 5 minus rows on screen, floored at 0.
            // With 30 lines, height 128 and lineHeight 14: 30 + 5 - 9 = 26.
            if((pages = this.helpLines.length + 5 - screenHeight / this.lineHeight) < 0) {
               pages = 0;
            }

            this.runTimedMenu(pages, previous);
            break;
         }
         case 4: {
            byte previous = this.screenState;
            this.screenState = 2;
            short[] bounds = new short[]{0, 0, 0, 0};
            int pages;
            // bounds stays zero, so this is 4 / lineHeight plus the lines of texts[2] minus the
            // rows on screen plus 1, then one more when not negative. With lineHeight 14, 12 lines
            // and 9 rows: 0 + 12 - 9 + 1 = 4, then 5.
            if((pages = (4 + bounds[3] - bounds[1]) / this.lineHeight + this.splitLines(this.texts[2]).length - screenHeight / this.lineHeight + 1) < 0) {
               pages = 0;
            } else {
               ++pages;
            }

            this.runTimedMenu(pages, previous);
            break;
         }
         case 5:
            // Scores and settings are saved before quitting; exiting ends the loop in run.
            this.saveScores();
            this.game.saveSettings(1);
            this.exiting = true;
            CatMID.quitApp();
            break;
         default:
            break;
         }
         return;
      }

      if(menu == 1) {
         switch(action) {
         case 0:
            // action is 0 in this branch, so the game restarts with 0.
            this.game.restart(action);
            break;
         case 1:
            this.showHelpDialog();
            break;
         case 2:
            this.returnStateBackup = 101;
            this.screenState = 110;
            break;
         case 3: {
            byte previous = this.screenState;
            this.screenState = 3;
            int pages;
            if((pages = this.helpLines.length + 5 - screenHeight / this.lineHeight) < 0) {
               pages = 0;
            }

            this.runTimedMenu(pages, previous);
            break;
         }
         case 4: {
            byte previous = this.screenState;
            this.screenState = 2;
            short[] bounds = new short[]{0, 0, 0, 0};
            int pages;
            if((pages = (4 + bounds[3] - bounds[1]) / this.lineHeight + this.splitLines(this.texts[2]).length - screenHeight / this.lineHeight + 1) < 0) {
               pages = 0;
            } else {
               ++pages;
            }

            this.runTimedMenu(pages, previous);
            break;
         }
         case 5:
            // After confirmation, levels below 14 end with the score form and level 14 or above
            // returns to the main menu.
            if(this.confirm(this.getText(16, -1))) {
               if(this.game.level < 14) {
                  this.onMainMenu(0);
                  break;
               }

               this.onMainMenu(2);
            }
            break;
         default:
            break;
         }
         return;
      }

      if(menu == 3) {
         switch(action) {
         case -1:
            // Back from options: return to the saved screen and, when that is the game, reopen the
            // in-game menu at once.
            this.screenState = this.returnStateBackup;
            if(this.returnStateBackup == 101) {
               this.menuMode = 1;
               this.onMenuAction(this.runMenu(this.splitLines(this.texts[1]), 0, -1, -1, true), 1, null);
            }

            this.repaintNow();
            break;
         case 0:
            // Turning option 0 off also stops both sound channels.
            this.settings[0] = !this.settings[0];
            if(this.settings[0]) {
               break;
            }

            this.game.stopBgm();
            this.game.stopCrowd();
            break;
         case 1:
            this.settings[1] = !this.settings[1];
            break;
         case 2:
            this.settings[2] = !this.settings[2];
            break;
         case 3:
            this.settings[3] = !this.settings[3];
            break;
         default:
            break;
         }
         return;
      }

      if(menu == 2) {
         if(action == -1) {
            // Closing the bar puts the game in phase 1 and drops the items so paint stops drawing
            // the menu.
            this.game.phase = 1;
            this.menuItems = null;
            return;
         }

         if(action < 0) {
            return;
         }

         String kind;
         // The item kind is the first two characters of the chosen line. Each kind sets one cursor
         // mode and checks the count at that same index. The same index also picks itemCounts,
         // levelSprites frames and tips in drawLevelSelect, so these tables must stay in step. A
         // kind whose count is zero is ignored.
         if((kind = this.splitLines(this.game.levelStrings[0][1])[action].substring(0, 2)).equals("土雷") && counts[0] != 0) {
            // On level 14 the placement hint shows while tutorial flag 1 or flag 6 is still unset.
            if(this.game.level == 14) {
               if(!this.game.tutorialShown[1]) {
                  this.returnState = 0;
                  this.showMessage("把土雷移动到地图上标记红色方块的地方，按5放置", null);
               } else if(!this.game.tutorialShown[6]) {
                  this.returnState = 0;
                  this.showMessage("把土雷移动到地图上标记红色方块的地方，按5放置", null);
               }
            }

            this.game.cursor.mode = 0;
            this.game.phase = 2;
         } else if(kind.equals("石雷") && counts[4] != 0) {
            this.game.cursor.mode = 4;
            this.game.phase = 2;
         } else if(kind.equals("铁雷") && counts[5] != 0) {
            this.game.cursor.mode = 5;
            this.game.phase = 2;
         } else if(kind.equals("擎天") && counts[6] != 0) {
            this.game.cursor.mode = 6;
            this.game.phase = 2;
         } else if(kind.equals("跳雷") && counts[7] != 0) {
            this.game.cursor.mode = 7;
            this.game.phase = 2;
         } else if(kind.equals("延时") && counts[8] != 0) {
            this.game.cursor.mode = 8;
            this.game.phase = 2;
         } else if(kind.equals("诡雷") && counts[9] != 0) {
            this.game.cursor.mode = 9;
            this.game.phase = 2;
         } else if(kind.equals("遥控") && counts[10] != 0) {
            this.game.cursor.mode = 10;
            this.game.phase = 2;
         } else if(kind.equals("小鸡") && counts[1] != 0) {
            this.game.cursor.mode = 1;
            this.game.phase = 2;
         } else if(kind.equals("狙击") && counts[2] != 0) {
            this.game.cursor.mode = 2;
            this.game.phase = 2;
         } else if(kind.equals("机关") && counts[3] != 0) {
            this.game.cursor.mode = 3;
            this.game.phase = 2;
         } else if(kind.equals("回收")) {
            this.game.cursor.mode = 15;
            this.game.phase = 2;
         } else if(kind.equals("开始")) {
            this.game.cursor.mode = 11;
            this.game.startPlay();
         }
         return;
      }

      if(menu == 4) {
         switch(action) {
         // The choice index is written to counts[0]; other values leave it unchanged.
         case 0:
            counts[0] = 0;
            return;
         case 1:
            counts[0] = 1;
            return;
         case 2:
            counts[0] = 2;
            return;
         case 3:
            counts[0] = 3;
            break;
         default:
            break;
         }
      }
   }

   /**
    * Draws the shadow one pixel down and right first so the text lands on top; a negative
    * shadowColor skips it. Anchor 20 is TOP | LEFT.
    */
   static final void drawShadowText(String text, int x, int y, Graphics g, int color, int shadowColor) {
      if(shadowColor >= 0) {
         g.setColor(shadowColor);
         g.drawString(text, x + 1, y + 1, 20);
      }

      g.setColor(color);
      g.drawString(text, x, y, 20);
   }

   private void drawScrollList(Graphics g, String[] lines) {
      for(int index = 0; index < lines.length; ++index) {
         int lineY;
         int color;
         if((lineY = index * this.lineHeight + 7 * this.frame - 3300) < screenHeight - 15 && lineY > screenHeight / 2 + 5) {
            color = 16777215;
         } else {
            color = 5592405;
         }

         if(lineY <= screenHeight - 10 && lineY >= screenHeight / 2) {
            drawShadowText(lines[index], 20, lineY, g, color, -1);
         }
      }
   }

   /**
    * Fills the box, puts parts 0 to 3 of uiSprites frame 0 on the corners and tiles parts 4 to 7
    * along the edges, every 10 px across and every 8 px down; the bottom and right pieces sit 3 px
    * outside the box.
    */
   protected final void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
      this.drawVectorSprite(g, this.uiSprites, x, y, 0, 0);
      this.drawVectorSprite(g, this.uiSprites, x + width, y, 0, 1);
      this.drawVectorSprite(g, this.uiSprites, x + width, y + height, 0, 2);
      this.drawVectorSprite(g, this.uiSprites, x, y + height, 0, 3);

      for(int offset = 10; offset < width - 10; offset += 10) {
         this.drawVectorSprite(g, this.uiSprites, offset + x, y + 1, 0, 4);
         this.drawVectorSprite(g, this.uiSprites, offset + x, y + height + 3, 0, 5);
      }

      for(int offset = 8; offset < height - 8; offset += 8) {
         this.drawVectorSprite(g, this.uiSprites, x + 1, y + offset, 0, 6);
         this.drawVectorSprite(g, this.uiSprites, width + x + 3, y + offset, 0, 7);
      }
   }

   /**
    * frameIndex wraps by modulo, so a growing counter loops the animation. A frame id without the
    * top bit is itself one part; with it, the low 31 bits index spriteLists. part >= 0 draws only
    * that part.
    */
   final void drawSpriteGroup(Graphics g, int[] frames, int x, int y, int frameIndex, int part, short[] clip) {
      int index = frameIndex % frames.length;
      int[] parts;
      // a set top bit points into the shared sprite lists
      if((parts = new int[]{frames[index]})[0] >> 31 != 0) {
         parts = this.spriteLists[parts[0] & 0x7fffffff];
      }

      // Each part packs a sprite id in bits 20-30 and x, y offsets in bits 10-19 and 0-9, each
      // biased by 512. For 0x00A80DFE: id 10, x 515 - 512 = +3, y 510 - 512 = -2.
      for(int partIndex = 0; partIndex < parts.length; ++partIndex) {
         if(part < 0 || partIndex == part) {
            this.drawSprite(g, parts[partIndex] >> 20 & 0x7ff, x + ((parts[partIndex] >> 10 & 0x3ff) - 512), y + ((parts[partIndex] & 0x3ff) - 512), clip, 0);
         }
      }
   }

   /**
    * Draws sprite spriteId centered on x, y from its region of one image. clip is left, top,
    * right, bottom; the clipped box decides whether anything is drawn. Parts of the source outside
    * the image are trimmed and the destination shifted to match.
    */
   final void drawSprite(Graphics g, int spriteId, int x, int y, short[] clip, int offsetX) {
      int index = spriteId << 1;
      Image image = this.images[this.spriteData[index] >> 24 & 0xff];
      int srcX = (this.spriteData[index] >> 12 & 0xfff) - 2048 + offsetX;
      int srcY = (this.spriteData[index] & 0xfff) - 2048;
      int transform = this.spriteData[index + 1] >> 24 & 0xff;
      int width = this.spriteData[index + 1] >> 12 & 0xfff;
      int height = this.spriteData[index + 1] & 0xfff;
      // Nothing is drawn while the sprite's image is unloaded.
      if(image == null) {
         return;
      }

      int drawX = x - (width >> 1);
      int drawY = y - (height >> 1);
      int left = drawX;
      int top = drawY;
      int right = width + left;
      int bottom = height + top;
      if(clip != null) {
         if(left < clip[0]) {
            left = clip[0];
         }

         if(top < clip[1]) {
            top = clip[1];
         }

         if(right > clip[2]) {
            right = clip[2];
         }

         if(bottom > clip[3]) {
            bottom = clip[3];
         }
      }

      if(right > left && bottom > top) {
         if(left < screenWidth && top < screenHeight) {
            if(right > 0 && bottom > 0) {
               // A negative source start trims that many pixels and moves the destination by the
               // same amount, keeping the visible part in place: srcX -3 and width 20 become srcX
               // 0, width 17 and drawX + 3.
               if(srcX < 0) {
                  width += srcX;
                  drawX -= srcX;
                  srcX = 0;
               }

               if(srcY < 0) {
                  height += srcY;
                  drawY -= srcY;
                  srcY = 0;
               }

               if(srcX + width > image.getWidth()) {
                  width = image.getWidth() - srcX;
               }

               if(srcY + height > image.getHeight()) {
                  height = image.getHeight() - srcY;
               }

               // Transform codes map to Sprite constants: 1 and 3 use the 270 and 90 degree
               // rotations, which swap width and height, so the anchor moves by half the
               // difference to keep the center; 2 rotates 180, 4 mirrors and 5 mirrors with a 180
               // rotation.
               switch(transform) {
               case 0:
                  g.drawRegion(image, srcX, srcY, width, height, 0, drawX, drawY, 20);
                  return;
               case 1:
                  g.drawRegion(image, srcX, srcY, width, height, 6, drawX + (width - height) / 2, drawY + (height - width) / 2, 20);
                  return;
               case 2:
                  g.drawRegion(image, srcX, srcY, width, height, 3, drawX, drawY, 20);
                  return;
               case 3:
                  g.drawRegion(image, srcX, srcY, width, height, 5, drawX + (width - height) / 2, drawY + (height - width) / 2, 20);
                  return;
               case 4:
                  g.drawRegion(image, srcX, srcY, width, height, 2, drawX, drawY, 20);
                  return;
               case 5:
                  g.drawRegion(image, srcX, srcY, width, height, 1, drawX, drawY, 20);
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   /**
    * Draws the tip box for the item bar at a fixed spot: width screenWidth - 63, so 65 px at 128
    * wide, height screenHeight - 95, with text wrapped 5 px narrower and starting at y 58.
    */
   private void drawTextPanel(Graphics g, String text) {
      int width = screenWidth - 22 - 41;
      this.drawFrame(g, 8, 53, width, screenHeight - 95, 16772773);
      String[] lines = this.wrapText(text, width - 5);
      int offset = 0;

      for(int index = 0; index < lines.length; ++index) {
         drawShadowText(lines[index], 10, 90 + offset - 32, g, 0, -1);
         offset += this.lineHeight;
      }
   }

   /**
    * Draws part 10 of uiSprites frame 3 as a prefix, then one or two digits from parts 0 to 9,
    * leaving out a zero tens digit. For 7 the digit sits at x + 10; for 23, the 2 at x + 10 and
    * the 3 at x + 15. Values up to 99 fit this layout.
    */
   private void drawNumber(Graphics g, int value, int x, int y) {
      this.drawVectorSprite(g, this.uiSprites, x + 5, y + 15, 3, 10);
      int tens = value / 10;
      int ones = value % 10;
      if(tens == 0) {
         this.drawVectorSprite(g, this.uiSprites, x + 10, y + 15, 3, ones);
         return;
      }

      this.drawVectorSprite(g, this.uiSprites, x + 10, y + 15, 3, tens);
      this.drawVectorSprite(g, this.uiSprites, x + 15, y + 15, 3, ones);
   }

   /**
    * Style bit 1 draws a raised box: fill, a lighter top and left edge, a darker bottom and right
    * edge; bit 2 adds a dark outline 1 px outside. Without bit 1 the box is sunken, with a fixed
    * fill and the light and dark edges swapped.
    */
   final void drawBeveledBox(int x, int y, int width, int height, Graphics g, int style, int color) {
      if((style & 1) != 0) {
         if((style & 2) != 0) {
            this.setFadeColor(g, 8732416, -120);
            g.drawRect(x - 1, y - 1, width + 1, height + 1);
         }

         g.setColor(color);
         g.fillRect(x, y, width, height);
         this.setFadeColor(g, color, 40);
         g.fillRect(x, y + 1, 1, height - 2);
         g.fillRect(x + 1, y, width - 2, 1);
         this.setFadeColor(g, color, -60);
         g.fillRect(x + 1, y + height - 1, width - 2, 1);
         g.fillRect(x + width - 1, y + 1, 1, height - 2);
         return;
      }

      g.setColor(12079);
      g.fillRect(x + 1, y + 1, width - 2, height - 2);
      this.setFadeColor(g, color, -60);
      g.fillRect(x, y + 1, 1, height - 2);
      g.fillRect(x + 1, y, width - 2, 1);
      this.setFadeColor(g, color, 40);
      g.fillRect(x + 1, y + height - 1, width - 2, 1);
      g.fillRect(x + width - 1, y + 1, 1, height - 2);
   }

   /**
    * y is the label's bottom edge and, with alignRight, x is its right edge; the box is the text
    * width plus 8 wide and lineHeight plus 4 high.
    */
   final void drawLabel(int x, int y, Graphics g, String text, boolean alignRight, int color) {
      int width = this.font.stringWidth(text) + 8;
      int height = this.lineHeight + 4;
      if(alignRight) {
         x -= width;
      }

      int top = y - height;
      this.drawBeveledBox(x, top, width, height, g, 3, color);
      drawShadowText(text, x + 4, top + 3, g, 0, 16777215);
   }

   /**
    * Lays items out in two columns of three rows, 20 px apart from screenHeight / 2 - 10; items 0
    * to 2 are centered 34 px left of mid-screen and the rest 34 px right, the row given by index %
    * 3. The item at cursor is highlighted with a marker.
    */
   private void drawButtons(Graphics g, String[] items) {
      for(int index = 0; index < items.length; ++index) {
         int x;
         int y;
         if(index < 3) {
            x = screenWidth / 2 - 34 - this.font.stringWidth(items[index]) / 2;
            y = screenHeight / 2 - 10 + index % 3 * 20;
         } else {
            x = screenWidth / 2 + 34 - this.font.stringWidth(items[index]) / 2;
            y = screenHeight / 2 - 10 + index % 3 * 20;
         }

         int color;
         if(index == this.cursor) {
            color = 16711680;
            this.drawVectorSprite(g, this.uiSprites, x - 5, y + 3, 2, 0);
         } else {
            color = 0;
         }

         drawShadowText(items[index], x, y, g, color, -1);
      }
   }

   /**
    * Draws a framed list as wide as the widest item plus 16 and visible rows high; negative x or y
    * centers it on that axis.
    */
   protected final void drawMenu(Graphics g, String[] items, int x, int y, int visible, int frameIndex) {
      int[] widths = new int[items.length];
      int boxWidth = this.measureLines(items, widths) + 16;
      if(visible <= 0) {
         visible = items.length;
      }

      byte rowHeight = this.lineHeight;
      int boxHeight = rowHeight * visible;
      if(x < 0) {
         x = screenWidth - boxWidth >> 1;
      }

      if(y < 0) {
         y = screenHeight - boxHeight >> 1;
      }

      this.drawFrame(g, x, y, boxWidth, boxHeight, 16776140);
      int first;
      // Once the cursor passes the window, the first row scrolls so the cursor is the last visible
      // row: visible 4 and cursor 6 show rows 3 to 6.
      if((first = this.cursor - visible + 1) < 0) {
         first = 0;
      }

      int textY = y + 1;
      int centerX = x + boxWidth / 2;

      for(int row = 0; row < visible; ++row) {
         int index = (row + first) % items.length;
         // Modes 0, 1 and 4 draw plain text. Mode 3 adds the on/off state from settings after
         // each of the first four rows. Any other mode draws only the frame.
         if(this.menuMode != 0 && this.menuMode != 1 && this.menuMode != 4) {
            if(this.menuMode == 3) {
               drawShadowText(items[index], centerX - widths[index] / 2, textY, g, index == this.cursor ? 16711680 : 0, -1);
               // The on/off text starts one fixed two-character string width past the item's left
               // edge, whatever the item's own width.
               switch(index) {
               case 0:
                  if(this.settings[0]) {
                     drawShadowText("开", centerX - widths[index] / 2 + this.font.stringWidth("音效"), textY, g, index == this.cursor ? 16711680 : 0, -1);
                     break;
                  }

                  drawShadowText("关", centerX - widths[index] / 2 + this.font.stringWidth("音效"), textY, g, index == this.cursor ? 16711680 : 0, -1);
                  break;
               case 1:
                  if(this.settings[1]) {
                     drawShadowText("开", centerX - widths[index] / 2 + this.font.stringWidth("音效"), textY, g, index == this.cursor ? 16711680 : 0, -1);
                     break;
                  }

                  drawShadowText("关", centerX - widths[index] / 2 + this.font.stringWidth("音效"), textY, g, index == this.cursor ? 16711680 : 0, -1);
                  break;
               case 2:
                  if(this.settings[2]) {
                     drawShadowText("开", centerX - widths[index] / 2 + this.font.stringWidth("音效"), textY, g, index == this.cursor ? 16711680 : 0, -1);
                     break;
                  }

                  drawShadowText("关", centerX - widths[index] / 2 + this.font.stringWidth("音效"), textY, g, index == this.cursor ? 16711680 : 0, -1);
                  break;
               case 3:
                  if(this.settings[3]) {
                     drawShadowText("开", centerX - widths[index] / 2 + this.font.stringWidth("音效"), textY, g, index == this.cursor ? 16711680 : 0, -1);
                     break;
                  }

                  drawShadowText("关", centerX - widths[index] / 2 + this.font.stringWidth("音效"), textY, g, index == this.cursor ? 16711680 : 0, -1);
                  break;
               default:
                  break;
               }
            }
         } else {
            drawShadowText(items[index], centerX - widths[index] / 2, textY, g, index == this.cursor ? 12845056 : 0, -1);
         }

         textY += rowHeight;
      }
   }

   /**
    * Lines starting with '@' are set 2 px lower. Lines of the form "#NNtext" show the text plus
    * portrait NN, a frame index into the level sprites at spriteIndex[1][1]. Portraits appear only
    * in styles 1 and 2. Text is clipped to the panel, and the clip is reset to the full screen on
    * exit.
    */
   final void drawScrollPanel(Graphics g, int x, int y, int width, int height, String[] lines, int first, int[] icon) {
      // Style 1 extends the frame 31 px to the left and style 2 extends it to the right, each 32
      // px wider than the text area, leaving room for the portrait; style 3 draws no frame.
      if(this.returnState == 1) {
         this.drawFrame(g, x - 30 - 1, y + 3, width + 30 + 2, height, 16772773);
      } else if(this.returnState == 2) {
         this.drawFrame(g, x - 1, y - 3, width + 30 + 2, height, 16772773);
      } else if(this.returnState == 0) {
         this.drawFrame(g, x, y, width, height, 16776140);
      }

      int iconWidth = 0;
      // The icon sits at the panel's top-left corner and pushes the text right by its width.
      if(icon != null) {
         short[] bounds = new short[]{0, 0, 0, 0};
         this.getSpriteBounds(0, 0, icon[0], bounds, -1);
         this.drawSpriteGroup(g, icon, x - bounds[0], y - bounds[1], this.frame, -1, (short[])null);
         iconWidth = 0 + (bounds[2] - bounds[0]);
      }

      g.setClip(x, y, width, height);
      int textY = y + 1;
      // One row is kept free for the soft-key labels when the panel has any.
      int rows = height / this.lineHeight;
      if(this.panelLines != null && (this.buttonMask & 7) != 0) {
         --rows;
      }

      int index;
      for(int row = 0; row < rows && (index = row + first) < lines.length; ++row) {
         if(lines[index].length() > 0 && lines[index].charAt(0) == '@') {
            ++textY;
            drawShadowText(lines[index].substring(1), x + iconWidth + 1, textY, g, 0, -1);
            ++textY;
         } else if(lines[index].length() > 0 && lines[index].charAt(0) == '#') {
            // "#NN..." lines carry a two-digit portrait index before the text
            if(this.returnState == 2) {
               drawShadowText(lines[index].substring(3), iconWidth + x + 1, textY, g, 0, -1);
            } else if(this.returnState == 1) {
               drawShadowText(lines[index].substring(3), iconWidth + x + 10, textY + 3, g, 0, -1);
            } else {
               drawShadowText(lines[index].substring(3), iconWidth + x + 10, textY, g, 0, -1);
            }

            int portrait;
            // Both branches read the same two digits: "#07Go" gives portrait 7 and text "Go",
            // "#12Go" gives portrait 12.
            if(lines[index].charAt(1) == '0') {
               portrait = Integer.parseInt(lines[index].substring(2, 3));
            } else {
               portrait = Integer.parseInt(lines[index].substring(1, 3));
            }

            // Portraits draw outside the panel, so the clip opens to the full screen and is
            // restored afterwards; the game's viewport limits the portrait instead.
            if(this.returnState == 1) {
               g.setClip(0, 0, screenWidth, screenHeight);
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][1]][portrait], x - 12, y + 27, 0, -1, this.game.viewport);
               g.setClip(x, y, width, height);
            } else if(this.returnState == 2) {
               g.setClip(0, 0, screenWidth, screenHeight);
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][1]][portrait], x + screenWidth - 27, y + 20, 0, -1, this.game.viewport);
               g.setClip(x, y, width, height);
            }
         } else if(this.returnState == 2) {
            drawShadowText(lines[index], iconWidth + x + 1, textY, g, 0, -1);
         } else if(this.returnState == 1) {
            drawShadowText(lines[index], iconWidth + x + 10, textY + 3, g, 0, -1);
         } else {
            drawShadowText(lines[index], iconWidth + x + 1, textY, g, 0, -1);
         }

         textY += this.lineHeight;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Like the plain panel but with a rule above every row after the first; lines starting with '#'
    * get 1 px of space above and below and a light shadow. The bottom arrows show when text lies
    * above (cursor > 0) or below (cursor + 1 < pageCount).
    */
   final void drawLinedPanel(Graphics g, int x, int y, int width, int height, String[] lines, int first, int[] icon) {
      this.drawFrame(g, x, y, width, height, 16772773);
      int iconWidth = 0;
      if(icon != null) {
         short[] bounds = new short[]{0, 0, 0, 0};
         this.getSpriteBounds(0, 0, icon[0], bounds, -1);
         this.drawSpriteGroup(g, icon, x - bounds[0], y - bounds[1], this.frame, -1, (short[])null);
         iconWidth = 0 + (bounds[2] - bounds[0]);
      }

      g.setClip(x, y, width, height);
      int textY = y + 1;
      int rows = height / this.lineHeight;
      if(this.panelLines != null && (this.buttonMask & 7) != 0) {
         --rows;
      }

      int index;
      for(int row = 0; row < rows && (index = row + first) < lines.length; ++row) {
         if(row > 0) {
            g.setColor(13755801);
            g.drawLine(x + iconWidth, textY - 1, x + width - 1, textY - 1);
         }

         if(lines[index].length() > 0 && lines[index].charAt(0) == '#') {
            ++textY;
            drawShadowText(lines[index].substring(1), x + iconWidth + 1, textY, g, 0, 13619151);
            ++textY;
         } else {
            drawShadowText(lines[index], iconWidth + x + 1, textY, g, 0, -1);
         }

         textY += this.lineHeight;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      if(this.cursor > 0) {
         this.drawVectorSprite(g, this.uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
      }

      if(this.cursor + 1 < this.pageCount) {
         this.drawVectorSprite(g, this.uiSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
      }
   }

   /**
    * Three columns: names at x 10, scores at two fifths of the width and ranks halfway through the
    * rest plus 10. At width 128: width 116, score column 46, rank column 46 + 35 + 10 = 91.
    */
   protected final void drawScoreTable(Graphics g) {
      int width = screenWidth - 12;
      int bottom = screenHeight - 8;
      int scoreX;
      int rankX = (scoreX = width * 2 / 5) + (width - scoreX) / 2 + 10;
      int rowHeight = this.font.getHeight() + 0;
      drawShadowText(this.tabNames[0], 10, 5, g, 0, -1);
      drawShadowText(this.tabNames[1], scoreX, 5, g, 0, -1);
      drawShadowText(this.tabNames[2], rankX, 5, g, 0, -1);
      int rowY = 4 + (rowHeight + 3);
      g.setColor(16735232);
      g.drawLine(screenWidth / 3 - 1, 4, screenWidth / 3 - 1, rowY);
      g.drawLine(screenWidth * 2 / 3 - 1, 4, screenWidth * 2 / 3 - 1, rowY);
      g.setColor(8732416);
      g.drawLine(screenWidth / 3, 4, screenWidth / 3, rowY);
      g.drawLine(screenWidth * 2 / 3, 4, screenWidth * 2 / 3, rowY);
      g.setColor(16735232);
      g.drawLine(6, rowY - 2, width + 5, rowY - 2);
      g.setColor(8732416);
      g.drawLine(6, rowY - 1, width + 5, rowY - 1);
      g.setColor(16735232);
      g.drawLine(6, rowY, width + 5, rowY);
      g.setColor(0);
      g.drawLine(6, rowY + 1, width + 5, rowY + 1);

      // Only filled slots get a row; the rank is the slot number plus 1, and drawing stops once a
      // row reaches 8 px above the bottom.
      for(int index = 0; index < this.highNames.length; ++index) {
         if(this.highNames[index].length() > 0) {
            g.setColor(0);
            g.drawString(this.highNames[index], 10, rowY + 1, 20);
            g.drawString("" + this.highScores[index], scoreX, rowY + 1, 20);
            g.drawString("" + (index + 1), rankX, rowY + 1, 20);
            rowY += rowHeight;
            g.setColor(16735232);
            g.drawLine(6, rowY, width + 5, rowY);
            g.setColor(8732416);
            g.drawLine(6, rowY + 1, width + 5, rowY + 1);
            if(rowY >= bottom) {
               return;
            }
         }
      }
   }

   /**
    * Like drawFrame but two label rows (2 * lineHeight + 4) taller, with extra rules at height + 3
    * and one row further down for the fixed items; parts 8 to 10 replace the top corner pieces.
    */
   protected final void drawLargeFrame(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height + (2 * this.lineHeight + 4));

      for(int offset = 0; offset < width - 10; offset += 10) {
         this.drawVectorSprite(g, this.uiSprites, offset + x, y + 1, 0, 4);
         this.drawVectorSprite(g, this.uiSprites, offset + x, y + height + 3, 0, 4);
         this.drawVectorSprite(g, this.uiSprites, offset + x, y + height + 3 + this.lineHeight + 2, 0, 5);
         this.drawVectorSprite(g, this.uiSprites, offset + x, y + height + 3 + 2 * this.lineHeight + 4, 0, 5);
      }

      for(int offset = 8; offset < height + (2 * this.lineHeight + 4) - 8; offset += 8) {
         this.drawVectorSprite(g, this.uiSprites, x + 1, y + offset, 0, 6);
         this.drawVectorSprite(g, this.uiSprites, width + x + 3, y + offset, 0, 7);
      }

      this.drawVectorSprite(g, this.uiSprites, x, y, 0, 8);
      this.drawVectorSprite(g, this.uiSprites, x + width, y, 0, 9);
      this.drawVectorSprite(g, this.uiSprites, x + width, y + 10, 0, 10);
      this.drawVectorSprite(g, this.uiSprites, x + width, y + height + (2 * this.lineHeight + 4), 0, 2);
      this.drawVectorSprite(g, this.uiSprites, x, y + height + (2 * this.lineHeight + 4), 0, 3);
   }

   /**
    * Draws the item bar: a column of item icons with counts and the last two items as text below.
    * active 1 is the live bar, which marks the cursor row and shows its tip; paint passes 0 while
    * the bar slides in. Tips are the lines of texts[9] in kind-index order.
    */
   protected final void drawLevelSelect(Graphics g, String[] items, int x, int y, int visible, int active) {
      String[] tips = this.splitLines(this.texts[9]);
      if(visible <= 0) {
         visible = items.length;
      }

      if(x < 0) {
         x = screenWidth - 41 >> 1;
      }

      if(y < 0) {
         y = screenHeight - 64 >> 1;
      }

      this.drawLargeFrame(g, x + 2, y, 41, 79, 16772773);
      // The last item is drawn below the grid in every case, highlighted when selected; the one
      // before it only below level 14.
      if(this.cursor == items.length - 1) {
         drawShadowText(items[items.length - 1], x + 20 - this.font.stringWidth("开始") / 2, y + 64 + (2 * this.lineHeight + 4) - 2, g, 16711680, 11706995);
      } else {
         drawShadowText(items[items.length - 1], x + 20 - this.font.stringWidth("开始") / 2, y + 64 + (2 * this.lineHeight + 4) - 2, g, 0, 11706995);
      }

      if(this.game.level < 14) {
         if(this.cursor == items.length - 2) {
            drawShadowText(items[items.length - 2], x + 20 - this.font.stringWidth("回收") / 2, y + 64 + (this.lineHeight + 2) - 2, g, 16711680, 11706995);
         } else {
            drawShadowText(items[items.length - 2], x + 20 - this.font.stringWidth("回收") / 2, y + 64 + (this.lineHeight + 2) - 2, g, 0, 11706995);
         }
      }

      int overflow;
      int first;
      // first jumps a page of visible rows at a time and, near the end, shows the last six items.
      // With 12 items and 4 rows: cursor 5 gives overflow 2 and first 4; cursor 7 gives overflow
      // 4, at least 12 - 9, so first 6.
      if((overflow = this.cursor - visible + 1) <= 0) {
         first = 0;
      } else if(overflow >= items.length - 9) {
         if(items.length >= 6) {
            first = items.length - 6;
         } else {
            first = 0;
         }
      } else {
         first = ((overflow - 1) / visible + 1) * visible;
      }

      int rowY = y + 1;
      int centerX = x + 20;

      for(int row = 0; row < visible; ++row) {
         int index = (row + first) % items.length;
         String kind;
         // Rows whose label matches no kind draw nothing but still take 16 px. The selected icon
         // uses frame 1 of its animation, the rest frame 0.
         if((kind = items[index].substring(0, 2)).equals("土雷")) {
            this.drawNumber(g, this.game.itemCounts[0], centerX, rowY);
            if(index == this.cursor && active == 1) {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][0], centerX - 5, rowY + 15, 1, -1, (short[])null);
               this.drawTextPanel(g, tips[0]);
            } else {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][0], centerX - 5, rowY + 15, 0, -1, (short[])null);
            }
         } else if(kind.equals("石雷")) {
            this.drawNumber(g, this.game.itemCounts[4], centerX, rowY);
            if(index == this.cursor && active == 1) {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][4], centerX - 5, rowY + 15, 1, -1, (short[])null);
               this.drawTextPanel(g, tips[4]);
            } else {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][4], centerX - 5, rowY + 15, 0, -1, (short[])null);
            }
         } else if(kind.equals("铁雷")) {
            this.drawNumber(g, this.game.itemCounts[5], centerX, rowY);
            if(index == this.cursor && active == 1) {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][5], centerX - 5, rowY + 15, 1, -1, (short[])null);
               this.drawTextPanel(g, tips[5]);
            } else {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][5], centerX - 5, rowY + 15, 0, -1, (short[])null);
            }
         } else if(kind.equals("擎天")) {
            this.drawNumber(g, this.game.itemCounts[6], centerX, rowY);
            if(index == this.cursor && active == 1) {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][6], centerX - 5, rowY + 15, 1, -1, (short[])null);
               this.drawTextPanel(g, tips[6]);
            } else {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][6], centerX - 5, rowY + 15, 0, -1, (short[])null);
            }
         } else if(kind.equals("跳雷")) {
            this.drawNumber(g, this.game.itemCounts[7], centerX, rowY);
            if(index == this.cursor && active == 1) {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][7], centerX - 5, rowY + 15, 1, -1, (short[])null);
               this.drawTextPanel(g, tips[7]);
            } else {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][7], centerX - 5, rowY + 15, 0, -1, (short[])null);
            }
         } else if(kind.equals("延时")) {
            this.drawNumber(g, this.game.itemCounts[8], centerX, rowY);
            if(index == this.cursor && active == 1) {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][8], centerX - 5, rowY + 15, 1, -1, (short[])null);
               this.drawTextPanel(g, tips[8]);
            } else {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][8], centerX - 5, rowY + 15, 0, -1, (short[])null);
            }
         } else if(kind.equals("诡雷")) {
            this.drawNumber(g, this.game.itemCounts[9], centerX, rowY);
            if(index == this.cursor && active == 1) {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][9], centerX - 5, rowY + 15, 1, -1, (short[])null);
               this.drawTextPanel(g, tips[9]);
            } else {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][9], centerX - 5, rowY + 15, 0, -1, (short[])null);
            }
         } else if(kind.equals("遥控")) {
            this.drawNumber(g, this.game.itemCounts[10], centerX, rowY);
            if(index == this.cursor && active == 1) {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][10], centerX - 5, rowY + 15, 1, -1, (short[])null);
               this.drawTextPanel(g, tips[10]);
            } else {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][10], centerX - 5, rowY + 15, 0, -1, (short[])null);
            }
         } else if(kind.equals("小鸡")) {
            this.drawNumber(g, this.game.itemCounts[1], centerX, rowY);
            if(index == this.cursor && active == 1) {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][1], centerX - 5, rowY + 15, 1, -1, (short[])null);
               this.drawTextPanel(g, tips[1]);
            } else {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][1], centerX - 5, rowY + 15, 0, -1, (short[])null);
            }
         } else if(kind.equals("狙击")) {
            this.drawNumber(g, this.game.itemCounts[2], centerX, rowY);
            if(index == this.cursor && active == 1) {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][2], centerX - 5, rowY + 15, 1, -1, (short[])null);
               this.drawTextPanel(g, tips[2]);
            } else {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][2], centerX - 5, rowY + 15, 0, -1, (short[])null);
            }
         } else if(kind.equals("机关")) {
            this.drawNumber(g, this.game.itemCounts[3], centerX, rowY);
            if(index == this.cursor && active == 1) {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][3], centerX - 5, rowY + 15, 1, -1, (short[])null);
               this.drawTextPanel(g, tips[3]);
            } else {
               this.drawSpriteGroup(g, this.levelSprites[this.game.spriteIndex[1][0]][3], centerX - 5, rowY + 15, 0, -1, (short[])null);
            }
         }

         // The marker skips the two fixed items, except the second-to-last from level 14 on, where
         // that item is not drawn as text below the grid.
         if(index == this.cursor && active == 1 && (index != items.length - 1 && index != items.length - 2 || index == items.length - 2 && this.game.level >= 14)) {
            this.drawVectorSprite(g, this.uiSprites, centerX - 22, rowY + 8 + 5, 4, 0);
         }

         rowY += 16;
      }
   }

   /**
    * Draws the current menu over the screen, nothing when no menu is open. Soft-key icons show for
    * every mode but 2, the back icon only when the menu can be closed.
    */
   private void drawMainMenu(Graphics g) {
      if(this.menuItems == null) {
         return;
      }

      if(this.menuMode != 2) {
         this.drawVectorSprite(g, this.uiSprites, screenWidth - 1, screenHeight - 1, 1, 1);
         if(this.closeOnBack) {
            this.drawVectorSprite(g, this.uiSprites, 1, screenHeight - 1, 1, 2);
         }
      }

      if(this.menuMode == 0) {
         this.drawButtons(g, this.menuItems);
         return;
      }

      if(this.menuMode != 1 && this.menuMode != 3 && this.menuMode != 4) {
         if(this.menuMode == 2) {
            this.drawLevelSelect(g, this.menuItems, this.menuX, this.menuY, this.itemCount, 1);
         }
         return;
      }

      this.drawMenu(g, this.menuItems, this.menuX, this.menuY, this.itemCount, this.frame);
   }

   /**
    * Sprite sets are held as [image ids, frames]; fewer than two elements means the set isn't
    * loaded, so nothing is drawn.
    */
   final void drawVectorSprite(Graphics g, Vector sprites, int x, int y, int frameIndex, int part) {
      if(sprites.size() < 2) {
         return;
      }

      this.drawSpriteGroup(g, (int[])sprites.elementAt(1), x, y, frameIndex, part, (short[])null);
   }

   /**
    * Copies text, replacing '%' plus a digit with that argument; '%' plus any other character
    * emits that character, so "%%" gives "%". Missing or null arguments vanish. "Lv %0" with {"3"}
    * gives "Lv 3".
    */
   final String formatText(String text, String[] args) {
      String result = "";

      for(int index = 0; index < text.length(); ++index) {
         char ch;
         if((ch = text.charAt(index)) != '%') {
            result = result + ch;
         } else {
            ++index;
            char next;
            if((next = text.charAt(index)) >= '0' && next <= '9') {
               int argIndex;
               if((argIndex = next - 48) < args.length && args[argIndex] != null) {
                  result = result + args[argIndex];
               }
            } else {
               result = result + next;
            }
         }
      }

      return result;
   }

   /**
    * Drops the level's object lists and tables; its image ids are released with mode 0, which
    * lowers the counts without freeing anything until the next load with bit 2.
    */
   final void clearState(BombLevel level) {
      level.drawList.removeAllElements();
      level.underlayList.removeAllElements();
      level.baseList.removeAllElements();
      level.overlayList.removeAllElements();
      level.objects.removeAllElements();
      this.loadImages(level.reservedValues, 0);
      level.reservedValues = null;
      level.mapInfo = null;
      level.layerMasks = null;
      level.tileInfo = null;
      level.levelStrings = null;
      level.events = null;
      level.map = null;
      level.mapImage = null;
   }

   /**
    * Releases a set's image references (element 0) and empties it, so drawVectorSprite draws
    * nothing until it is reloaded.
    */
   final void flushSprites(Vector sprites) {
      if(sprites.size() > 0) {
         this.loadImages((short[])sprites.elementAt(0), 0);
      }

      sprites.removeAllElements();
   }

   /**
    * Writes left, top, right, bottom of the frame around x, y into bounds as the union of each
    * part's box; part >= 0 measures only that part. An empty part list leaves bounds as passed in,
    * which callers pre-fill with zeros.
    */
   final void getSpriteBounds(int x, int y, int frameId, short[] bounds, int part) {
      short[] partBounds = new short[]{0, 0, 0, 0};
      int[] parts = new int[]{frameId};
      boolean first = true;
      if(frameId >> 31 != 0) {
         parts = this.spriteLists[frameId & 0x7fffffff];
      }

      if(parts.length <= 0) {
         return;
      }

      for(int index = 0; index < parts.length; ++index) {
         if(part < 0 || index == part) {
            int spriteId = parts[index] >> 20 & 0x7ff;
            int offsetX = (parts[index] >> 10 & 0x3ff) - 512;
            int offsetY = (parts[index] & 0x3ff) - 512;
            if(first) {
               this.getFrameBounds(x + offsetX, y + offsetY, spriteId, bounds);
               first = false;
            } else {
               this.getFrameBounds(x + offsetX, y + offsetY, spriteId, partBounds);
               if(bounds[0] > partBounds[0]) {
                  bounds[0] = partBounds[0];
               }

               if(bounds[1] > partBounds[1]) {
                  bounds[1] = partBounds[1];
               }

               if(bounds[2] < partBounds[2]) {
                  bounds[2] = partBounds[2];
               }

               if(bounds[3] < partBounds[3]) {
                  bounds[3] = partBounds[3];
               }
            }
         }
      }
   }

   /**
    * The sprite is centered on x, y: width 11 at x 20 spans 15 to 26.
    */
   final void getFrameBounds(int x, int y, int spriteId, short[] bounds) {
      int index = spriteId << 1;
      int width = this.spriteData[index + 1] >> 12 & 0xfff;
      int height = this.spriteData[index + 1] & 0xfff;
      bounds[0] = (short)(x - (width >> 1));
      bounds[1] = (short)(y - (height >> 1));
      bounds[2] = (short)(bounds[0] + width);
      bounds[3] = (short)(bounds[1] + height);
   }

   /**
    * Turns the key state into one code per call. A fresh press returns the key once, then -1000
    * for four calls, then the key on every call while held, giving auto-repeat. A key pressed
    * during the cooldown or while another is held repeats at once. -1000 matches no action, so
    * callers treat it as input that does nothing.
    */
   protected final int pollKey() {
      int key = 0;
      if(this.releaseCooldown > 0) {
         --this.releaseCooldown;
      }

      if(this.holdTimer > 0) {
         --this.holdTimer;
         key = -1000;
      } else if(this.heldKey != 0) {
         key = this.heldKey;
         if(this.holdTimer < 0) {
            this.holdTimer = 4;
         }
      }

      // The release is applied after the key was returned, so a press and release between two
      // polls still yields the key once; during the 16-poll cooldown a new press skips the repeat
      // delay.
      if(this.releasePending != 0) {
         this.releasePending = 0;
         this.heldKey = 0;
         this.holdTimer = 0;
         this.releaseCooldown = 16;
      }

      return key;
   }

   /**
    * Returns the widest line's pixel width and fills widths per line when given; null lines give
    * 0, and a non-null array needs at least one line.
    */
   final int measureLines(String[] lines, int[] widths) {
      if(lines == null) {
         return 0;
      }

      int maxWidth = this.font.stringWidth(lines[0]);
      if(widths != null) {
         widths[0] = maxWidth;
      }

      for(int index = 1; index < lines.length; ++index) {
         int width = this.font.stringWidth(lines[index]);
         if(widths != null) {
            widths[index] = width;
         }

         if(maxWidth < width) {
            maxWidth = width;
         }
      }

      return maxWidth;
   }

   /**
    * Shows a menu and blocks until it closes, returning the chosen index, -1 when backed out, or
    * the values noted per key below. Each pass polls and then resets keys, so a held key moves the
    * cursor only once; the cursor moves on both axes and wraps.
    */
   final int runMenu(String[] items, int visible, int x, int y, boolean closable) {
      if(visible > items.length) {
         visible = items.length;
      }

      this.closeOnBack = closable;
      this.menuItems = items;
      this.cursor = 0;
      this.frame = 0;
      this.itemCount = (byte)visible;
      this.menuX = x;
      this.menuY = y;
      this.game.dirty = 127;
      this.resetKeys();
      boolean running = true;
      // On level 14, each opening shows at most one guided hint, chosen by the first tutorialShown
      // flag still false.
      if(this.game.level == 14) {
         if(!this.game.tutorialShown[1] && this.menuMode == 2) {
            this.returnState = 0;
            this.showMessage("把光标移动到地雷上，按5选择", null);
         } else if(!this.game.tutorialShown[2] && this.menuMode == 2) {
            this.returnState = 0;
            this.showMessage("按*隐藏道具菜单", null);
            this.game.tutorialShown[2] = true;
            this.game.tutorialShown[3] = false;
         } else if(!this.game.tutorialShown[4] && this.menuMode == 4) {
            this.returnState = 0;
            this.showMessage("这次我们先选择返回，下次你可以选择另外三个选项", null);
            this.game.tutorialShown[4] = true;
            this.game.tutorialShown[5] = false;
         } else if(!this.game.tutorialShown[6] && this.menuMode == 2) {
            this.returnState = 0;
            this.showMessage("把光标移动到地雷上，按5选择", null);
         }
      }

      while(running) {
         ++this.frame;
         int key = this.pollKey();
         this.resetKeys();
         if(key != 0) {
            if(this.menuMode == 2) {
               this.cursor = moveCursor(this.cursor, this.menuItems.length, key, 7);
               this.game.dirty |= 1;
            } else {
               this.cursor = moveCursor(this.cursor, this.menuItems.length, key, 7);
            }

            switch(key) {
            // Back keys: the item bar returns its last index, which onMenuAction resolves by that
            // item's label; the options screen returns -1; other menus close with -1 only when
            // closable.
            case -8:
            case -6:
               if(this.menuMode == 2) {
                  int last = this.menuItems.length - 1;
                  this.menuItems = null;
                  return last;
               }

               if(this.screenState == 110) {
                  return -1;
               }

               if(!this.closeOnBack) {
                  break;
               }

               running = false;
               this.cursor = -1;
               break;
            // In the item bar this key opens the in-game menu on top and returns -1 once it is
            // handled; elsewhere it confirms the cursor.
            case -7:
               if(this.menuMode != 2) {
                  running = false;
                  break;
               }

               this.menuMode = 1;
               this.onMenuAction(this.runMenu(this.splitLines(this.texts[1]), 0, -1, -1, true), 1, null);
               this.resetKeys();
               return -1;
            // Select keys; 53 is Canvas.KEY_NUM5.
            case -5:
            case 53:
               running = false;
               break;
            // 42 is Canvas.KEY_STAR; in the item bar it hides the bar and returns -1.
            case 42:
               if(this.menuMode == 2) {
                  this.game.menuOpen = false;
                  return -1;
               }
               break;
            default:
               break;
            }
         }

         if(running) {
            this.repaintNow();
            this.sleep(50);
         }
      }

      this.resetKeys();
      this.menuItems = null;
      this.game.dirty = 127;
      if(this.screenState != 100) {
         this.repaintNow();
      }

      return this.cursor;
   }

   /**
    * Returns the whole text or one line of it; an index outside texts gives null.
    */
   final String getText(int index, int line) {
      if(index >= 0 && index < this.texts.length) {
         if(line < 0) {
            return this.texts[index];
         }

         return this.getLine(this.texts[index], line);
      }

      return null;
   }

   final String getLine(String text, int line) {
      while(text.length() > 0) {
         int newline;
         String current;
         if((newline = text.indexOf(10)) < 0) {
            current = text;
            text = "";
         } else {
            current = text.substring(0, newline);
            text = text.substring(newline + 1);
         }

         if(line <= 0) {
            return current;
         }

         --line;
      }

      return "";
   }

   /**
    * Pauses the main loop while another screen covers the canvas.
    */
   protected final void hideNotify() {
      this.paused = true;
   }

   /**
    * Inserts into the descending list and returns the slot, or -1 when the score is below all ten.
    * A tie goes above the old entry and slot 9 falls off: scores 50, 30, 20 plus a new 30 become
    * 50, 30 (new), 30, 20.
    */
   private byte insertScore(int points, String name) {
      byte slot = 0;

      while(true) {
         if(slot >= 10) {
            return -1;
         }

         if(this.highNames[slot].length() == 0) {
            break;
         }

         if(points < this.highScores[slot]) {
            ++slot;
            continue;
         }

         for(int index = 9; index > slot; --index) {
            this.highScores[index] = this.highScores[index - 1];
            this.highNames[index] = this.highNames[index - 1];
         }
         break;
      }

      this.highScores[slot] = points;
      this.highNames[slot] = name;
      return slot;
   }

   /**
    * Clips second to first and tells whether anything is left. second is overwritten: x first, and
    * y only when x overlaps. {0,0,10,10} and {5,5,20,20} leave second {5,5,10,10} and return true.
    */
   static final boolean intersects(short[] first, short[] second) {
      second[0] = (short)Math.max(first[0], second[0]);
      second[2] = (short)Math.min(first[2], second[2]);
      if(second[2] <= second[0]) {
         return false;
      }

      second[1] = (short)Math.max(first[1], second[1]);
      second[3] = (short)Math.min(first[3], second[3]);
      return second[3] > second[1];
   }

   /**
    * Normalizes the code, remaps it through keyMap and records it for pollKey.
    */
   protected final void keyPressed(int keyCode) {
      // Codes are matched by absolute value, so keyMap lists positive codes and can map them to
      // the signed values the loops compare, such as -6 and -7.
      int key = Math.abs(keyCode);
      if(this.keyMap != null) {
         for(int index = 0; index < this.keyMap.length; index += 2) {
            if(key == this.keyMap[index]) {
               key = this.keyMap[index + 1];
               break;
            }
         }
      }

      // During state 0 a key cuts the current splash countdown to its last tick and is itself
      // discarded.
      if(this.screenState == 0 && this.frame > 1) {
         this.frame = 1;
         return;
      }

      // Repeat presses of the held key change nothing. A new key starts the repeat delay
      // (holdTimer -1) only when none was held and the cooldown has run out.
      if(this.heldKey != key) {
         if(this.heldKey == 0 && this.releaseCooldown <= 0) {
            this.holdTimer = -1;
         } else {
            this.holdTimer = 0;
         }

         this.heldKey = key;
         this.releasePending = 0;
      }
   }

   /**
    * Only marks the release; pollKey clears the key after returning it once more.
    */
   protected final void keyReleased(int keyCode) {
      if(this.heldKey != 0) {
         this.releasePending = -1;
         if(this.releaseCooldown <= 0) {
            this.releaseCooldown = 8;
         }
      }
   }

   /**
    * Reads count items, or a short count prefix when count <= 0; a count still <= 0 gives null.
    * type 0 reads UTF strings, 1 ints, 2 shorts, 3 raw bytes; any other type gives null.
    */
   protected final Object readArray(DataInputStream stream, int count, int type) throws Exception {
      if(count <= 0) {
         count = stream.readShort();
      }

      if(count <= 0) {
         return null;
      }

      switch(type) {
      case 0: {
         String[] strings = new String[count];

         for(int index = 0; index < count; ++index) {
            strings[index] = stream.readUTF();
         }

         return strings;
      }
      case 1: {
         int[] ints = new int[count];

         for(int index = 0; index < count; ++index) {
            ints[index] = stream.readInt();
         }

         return ints;
      }
      case 2: {
         short[] shorts = new short[count];

         for(int index = 0; index < count; ++index) {
            shorts[index] = stream.readShort();
         }

         return shorts;
      }
      case 3: {
         byte[] bytes = new byte[count];
         stream.read(bytes);
         return bytes;
      }
      default:
         return null;
      }
   }

   /**
    * Draws the screen for screenState, then in order the level-goal overlay, the loading bar,
    * which returns early and hides the rest, and the open panel in its style.
    */
   protected final void paint(Graphics g) {
      g.setFont(this.font);
      switch(this.screenState) {
      case 0:
      case 1:
      case 100:
      case 110:
         // States 0 and 1 animate the picture with frame; 100 and 110 show its frame 4 behind the
         // menu.
         if(this.drawables.size() > 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(this.screenState != 1 && this.screenState != 0) {
               if(this.screenState == 100 || this.screenState == 110) {
                  this.drawVectorSprite(g, this.drawables, screenWidth / 2, screenHeight / 2, 4, -1);
               }
            } else {
               this.drawVectorSprite(g, this.drawables, screenWidth / 2, screenHeight / 2, this.frame, -1);
            }
         }

         if(this.screenState != 100 && this.screenState != 110) {
            String status;
            if(this.screenState == 0) {
               status = this.formatText(this.getLine(this.texts[4], 0), new String[]{"" + this.frame});
            } else {
               status = this.getLine(this.texts[4], 1);
            }

            drawShadowText(status, 2, screenHeight - this.lineHeight, g, 3166256, 14737632);
            break;
         }

         this.drawMainMenu(g);
         break;
      // bounds stays zero, so the text is centered when it fits and otherwise scrolls one line per
      // cursor step from y 2.
      case 2: {
         String[] lines = this.splitLines(this.texts[2]);
         short[] bounds = new short[]{0, 0, 0, 0};
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         int contentHeight = 4 + bounds[3] - bounds[1] + lines.length * this.lineHeight;
         int top = contentHeight > screenHeight ? -this.cursor * this.lineHeight + 2 : (screenHeight - contentHeight) / 2;
         int textY = top + (bounds[3] - bounds[1] + 2);
         g.setColor(16777184);
         g.drawString("示例游戏组", screenWidth / 2, textY - 20, 17);

         for(int index = 0; index < lines.length; ++index) {
            g.drawString(lines[index], screenWidth / 2, textY, 17);
            textY += this.lineHeight;
         }

         this.drawVectorSprite(g, this.uiSprites, 1, screenHeight - 1, 1, 2);
         if(this.cursor > 0) {
            this.drawVectorSprite(g, this.uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
         }

         if(this.cursor + 1 < this.pageCount) {
            this.drawVectorSprite(g, this.uiSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
         }
         break;
      }
      case 3:
         this.drawLinedPanel(g, 4, 4, screenWidth - 8, screenHeight - 8, this.helpLines, this.cursor, null);
         this.drawVectorSprite(g, this.uiSprites, 4, screenHeight - 1, 1, 2);
         break;
      case 4:
         this.drawFrame(g, 4, 4, screenWidth - 8, screenHeight - 8, 16772773);
         this.drawVectorSprite(g, this.uiSprites, 4, 4, 0, 8);
         this.drawVectorSprite(g, this.uiSprites, screenWidth - 4, 4, 0, 9);
         this.drawVectorSprite(g, this.uiSprites, 3, 12, 0, 10);
         this.drawVectorSprite(g, this.uiSprites, screenWidth - 4, 12, 0, 10);
         this.drawScoreTable(g);
         this.drawVectorSprite(g, this.uiSprites, 8, screenHeight - 5, 1, 2);
         break;
      case 10:
         g.setColor(3485228);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.drawVectorSprite(g, this.drawables, screenWidth / 2, screenHeight / 4, this.frame, -1);
         this.drawScrollList(g, this.wrapText(this.texts[14], screenWidth - 35));
         break;
      case 11:
         g.setColor(3342336);
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.drawVectorSprite(g, this.drawables, screenWidth / 2, screenHeight / 4, this.frame, -1);
         this.drawScrollList(g, this.wrapText(this.texts[15], screenWidth - 35));
         break;
      // The game draws first; drawMainMenu returns at once without items, so the menu shows only
      // while one is open.
      case 101:
         this.game.paint(g);
         if(this.game.notRunning() && this.menuItems == null) {
            break;
         }

         this.drawMainMenu(g);
         break;
      case 111:
         if(this.drawables.size() > 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.drawVectorSprite(g, this.drawables, screenWidth / 2, screenHeight / 2, this.frame, -1);
         }
         break;
      default:
         break;
      }

      // Goal overlay for the current level: title, win condition and loss condition, with a second
      // loss line for levels 5, 7 and 8.
      if(this.showingHelp) {
         this.drawFrame(g, 15, 30, screenWidth - 30, screenHeight - 60, 16772773);
         drawShadowText("第" + String.valueOf(this.game.level + 1) + "关", screenWidth / 2 - this.font.stringWidth("第" + String.valueOf(this.game.level + 1) + "关") / 2, 32, g, 0, -1);
         drawShadowText("胜利条件", screenWidth / 2 - this.font.stringWidth("胜利条件") / 2, 50, g, 0, -1);
         drawShadowText("失败条件", screenWidth / 2 - this.font.stringWidth("失败条件") / 2, 95, g, 0, -1);
         String condition = "";
         switch(this.game.level) {
         case 0:
         case 2:
         case 3:
         case 4:
         case 7:
         case 8:
         case 10:
         case 11:
         case 13:
            condition = "全歼敌军。";
            break;
         case 1:
            condition = "救出两个老乡。";
            break;
         case 5:
            condition = "干掉所有工兵。";
            break;
         case 6:
            condition = "全歼敌军。";
            break;
         case 9:
            condition = "干掉全部战车。";
            break;
         case 12:
            condition = "干掉全部摩托车。";
            break;
         default:
            break;
         }

         drawShadowText(condition, screenWidth / 2 - this.font.stringWidth(condition) / 2, 70, g, 0, -1);
         switch(this.game.level) {
         case 0:
         case 2:
         case 3:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
            condition = "有任意敌军到终点。";
            break;
         case 1:
         case 6:
            condition = "有老乡死亡。";
            break;
         case 4:
            condition = "有2名老乡死亡。";
            break;
         case 5:
         case 7:
            condition = "探出3颗雷或";
            break;
         case 8:
            condition = "探出4颗雷或";
            break;
         default:
            break;
         }

         drawShadowText(condition, screenWidth / 2 - this.font.stringWidth(condition) / 2, 115, g, 0, -1);
         switch(this.game.level) {
         case 5:
         case 7:
         case 8:
            drawShadowText("有敌军到终点。", screenWidth / 2 - this.font.stringWidth("有敌军到终点。") / 2, 132, g, 0, -1);
            break;
         default:
            break;
         }
      }

      // The progress bar covers everything else. 95 and up shows an empty frame, 92 to 94 part 4,
      // 90 and 91 part 3, and below 90 a line from x 32 to screenWidth - progress - 45 with a part
      // at its end alternating on odd and even values. At width 128 and progress 10 the line ends
      // at 73.
      if(this.progress > 0 && this.showProgress) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if(this.progress >= 95) {
            this.drawFrame(g, 20, screenHeight / 2 - 8, screenWidth - 40, 25, 16777215);
         } else {
            this.drawFrame(g, 20, screenHeight / 2 - 8, screenWidth - 40, 25, 16772773);
            if(this.progress >= 92) {
               this.drawVectorSprite(g, this.uiSprites, 30, screenHeight / 2 + 5, 5, 4);
            } else if(this.progress >= 90) {
               this.drawVectorSprite(g, this.uiSprites, 30, screenHeight / 2 + 5, 5, 3);
            } else if(this.progress < 90) {
               this.drawVectorSprite(g, this.uiSprites, 30, screenHeight / 2 + 5, 5, 0);
               g.setColor(0);
               g.drawLine(32, screenHeight / 2 + 10, screenWidth - this.progress - 45, screenHeight / 2 + 10);
               if(this.progress % 2 == 0) {
                  this.drawVectorSprite(g, this.uiSprites, screenWidth - this.progress - 45, screenHeight / 2 + 10, 5, 1);
               } else {
                  this.drawVectorSprite(g, this.uiSprites, screenWidth - this.progress - 45, screenHeight / 2 + 10, 5, 2);
               }
            }
         }
         return;
      }

      // A panel draws only while layoutPanel runs. Style 0 is centered at panelY with options
      // under the text; styles 1 and 2 are pinned to the top and bottom at panelX; style 3 draws
      // the inactive item bar at panelX as it slides.
      if(this.panelLines != null) {
         if(this.returnState == 0) {
            int left = (screenWidth - this.panelWidth) / 2;
            short top;
            int bottom = (top = this.panelY) + this.panelHeight;
            this.drawScrollPanel(g, left, top + 2, this.panelWidth, this.panelHeight, this.panelLines, this.cursor, this.itemWidths);
            g.setClip(left, top, this.panelWidth, this.panelHeight);
            if(this.subItems != null) {
               int optionY = top + (this.panelLines.length * this.lineHeight + 2);
               int centerX = left + this.panelWidth / 2;

               // Options stop at the panel's bottom edge; the selected one gets markers on both
               // sides.
               for(int option = 0; option < this.subItems.length && optionY < bottom; optionY += this.lineHeight, ++option) {
                  int halfWidth = this.font.stringWidth(this.subItems[option]) / 2;
                  drawShadowText(this.subItems[option], centerX - halfWidth, optionY, g, option == this.selectedOption ? 9568433 : 7340168, 13619151);
                  if(option == this.selectedOption) {
                     this.drawVectorSprite(g, this.uiSprites, centerX - halfWidth - 2, optionY + this.lineHeight / 2, 2, 0);
                     this.drawVectorSprite(g, this.uiSprites, centerX + halfWidth + 2, optionY + this.lineHeight / 2, 2, 1);
                  }
               }
            }

            int labelY = bottom - 2;
            g.setClip(0, 0, screenWidth, screenHeight);
            String[] labels = this.splitLines(this.texts[5]);
            // With no labels, an arrow blinks, visible in two of every three 3-tick steps.
            if((this.buttonMask & 7) == 0 && this.frame / 3 % 3 != 0) {
               this.drawVectorSprite(g, this.uiSprites, screenWidth - 1, bottom + 2, 1, 3);
            }

            if((this.buttonMask & 4) == 4) {
               this.drawLabel(screenWidth - 8, labelY, g, labels[3], true, 16772773);
            }

            if((this.buttonMask & 2) == 2) {
               this.drawLabel(screenWidth - 8, labelY, g, labels[1], true, 16772773);
            }

            if((this.buttonMask & 1) == 1) {
               this.drawLabel(8, labelY, g, labels[0], false, 16772773);
            }
            return;
         }

         if(this.returnState == 1) {
            short left = this.panelX;
            int bottom = 0 + this.panelHeight;
            this.drawScrollPanel(g, left + 30, 0, this.panelWidth - 30, this.panelHeight, this.panelLines, this.cursor, this.itemWidths);
            g.setClip(left, 0, this.panelWidth, this.panelHeight);
            int labelY = bottom - 2;
            g.setClip(0, 0, screenWidth, screenHeight);
            String[] labels = this.splitLines(this.texts[5]);
            if((this.buttonMask & 4) == 4) {
               this.drawLabel(screenWidth - 8, labelY, g, labels[3], true, 14546333);
            }

            if((this.buttonMask & 2) == 2) {
               this.drawLabel(screenWidth - 8, labelY, g, labels[1], true, 14546333);
            }

            if((this.buttonMask & 1) == 1) {
               this.drawLabel(8, labelY, g, labels[0], false, 14546333);
            }
            return;
         }

         if(this.returnState == 2) {
            short left = this.panelX;
            int top;
            int bottom = (top = screenHeight - this.panelHeight) + this.panelHeight;
            this.drawScrollPanel(g, left, top, this.panelWidth - 30, this.panelHeight, this.panelLines, this.cursor, this.itemWidths);
            g.setClip(left, top, this.panelWidth, this.panelHeight);
            int labelY = bottom - 2;
            g.setClip(0, 0, screenWidth, screenHeight);
            String[] labels = this.splitLines(this.texts[5]);
            if((this.buttonMask & 4) == 4) {
               this.drawLabel(screenWidth - 8, labelY, g, labels[3], true, 14546333);
            }

            if((this.buttonMask & 2) == 2) {
               this.drawLabel(screenWidth - 8, labelY, g, labels[1], true, 14546333);
            }

            if((this.buttonMask & 1) == 1) {
               this.drawLabel(8, labelY, g, labels[0], false, 14546333);
            }
            return;
         }

         if(this.returnState == 3) {
            this.drawLevelSelect(g, this.menuItems, this.panelX, this.menuY, this.itemCount, 0);
         }
      }
   }

   /**
    * Does nothing unless the level quits and saves. 0 opens the score form, 1 plays the ending
    * cutscene (state 11), and 2 returns to the main menu. Each stops both music channels.
    */
   final void onMainMenu(int result) {
      if(this.game.quit()) {
         if(result == 1) {
            this.loadSprites(5, this.drawables, true);
            this.screenState = 11;
            this.game.stopBgm();
            this.game.stopCrowd();
            return;
         }

         if(result == 0) {
            this.showScoreForm();
            this.screenState = 4;
            this.game.stopBgm();
            this.game.stopCrowd();
            this.repaintNow();
            return;
         }

         if(result == 2) {
            this.loadSprites(3, this.drawables, true);
            this.screenState = 100;
            this.game.stopBgm();
            this.game.stopCrowd();
            this.repaintNow();
         }
      }
   }

   /**
    * Reads the first record with data: the last name, then ten name and score pairs as saveScores
    * writes them. A short or bad record keeps what was read before the error; any store error
    * leaves the defaults.
    */
   protected final void loadScores() {
      try {
         RecordStore store = RecordStore.openRecordStore(this.recordName, true);
         int recordId = 1;

         // Record ids start at 1 and may have gaps, so ids below getNextRecordID are probed one by
         // one.
         while(recordId < store.getNextRecordID()) {
            byte[] record;
            if(store.getRecordSize(recordId) <= 0 || (record = store.getRecord(recordId)) == null) {
               ++recordId;
               continue;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(record, 0, record.length);
            DataInputStream stream = new DataInputStream(bytes);

            try {
               playerName = stream.readUTF();

               for(int index = 0; index < 10; ++index) {
                  this.highNames[index] = stream.readUTF();
                  this.highScores[index] = stream.readInt();
               }
            } catch (Exception e) {
            }

            stream.close();
            break;
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Replaces level's data with level index from the data file at the offset in resourceTable row
    * 5, then takes references on its images and, when keep is set, loads them. Returns false only
    * for an index outside row 5; read errors are caught and still return true.
    */
   final boolean loadLevel(int index, BombLevel level, boolean keep) {
      // Old data and image references go first, so a failed read leaves the level empty rather
      // than mixed.
      this.clearState(level);
      if(this.resourceTable[5] != null && index >= 0 && index < this.resourceTable[5].length) {
         InputStream in = this.getClass().getResourceAsStream(this.resourcePath);
         DataInputStream stream = new DataInputStream(in);

         try {
            try {
               // The file is reopened on each call, so the skip counts from its start.
               stream.skip(this.resourceTable[5][index]);
               stream.readUTF();
               // Layout after a skipped string: image ids, the first string and int groups, 12
               // bytes of map info, 5 layer ints, tile pairs, two byte tables, further string and
               // int groups, then the map grid.
               level.reservedValues = (short[])this.readArray(stream, 0, 2);
               String[] firstKeys = (String[])this.readArray(stream, 0, 0);
               int[] firstSpawns = (int[])this.readArray(stream, 0, 1);
               level.mapInfo = new byte[12];
               stream.read(level.mapInfo);
               level.layerMasks = (int[])this.readArray(stream, 5, 1);
               short frameCount;
               if((frameCount = stream.readShort()) > 0) {
                  // frameCount pairs of shorts follow. With no frames, tileInfo stays null.
                  level.tileInfo = (short[])this.readArray(stream, frameCount * 2, 2);
               }

               for(int group = 0; group < 2; ++group) {
                  short refCount = stream.readShort();
                  level.spriteIndex[group] = new byte[refCount];
                  stream.read(level.spriteIndex[group]);
               }

               // Group 0 comes from earlier in the record, so the tables have one slot more than
               // the stored group count.
               short groupCount = stream.readShort();
               level.levelStrings = new String[groupCount + 1][];
               level.events = new int[groupCount + 1][];
               level.levelStrings[0] = firstKeys;
               level.events[0] = firstSpawns;

               for(int group = 0; group < groupCount; ++group) {
                  level.levelStrings[group + 1] = (String[])this.readArray(stream, 0, 0);
                  level.events[group + 1] = (int[])this.readArray(stream, 0, 1);
               }

               // The grid is read as columns ints per row, with no length prefix.
               byte columns = stream.readByte();
               byte rows = stream.readByte();
               level.map = new int[rows][];

               for(int row = 0; row < rows; ++row) {
                  level.map[row] = (int[])this.readArray(stream, columns, 1);
               }

               // Map extent from the per-column and per-row steps in mapInfo. For example, 10
               // columns and 8 rows with params 6 and 9 of 16 and 4 give 10 * 16 + 8 * 4 = 192.
               level.view[8] = (short)(columns * level.mapInfo[6] + rows * level.mapInfo[9]);
               level.view[9] = (short)(rows * level.mapInfo[8] + columns * level.mapInfo[7]);
               level.view[10] = (short)columns;
               level.view[11] = (short)rows;
            } catch (Exception e) {
            }

            stream.close();
            // keep picks mode 3, adding references and loading now; otherwise mode 1 only adds
            // references, and the images load on a later call with bit 2.
            this.loadImages(level.reservedValues, keep ? 3 : 1);
         } catch (Exception e) {
         }

         return true;
      }

      return false;
   }

   /**
    * Replaces target's contents with sprite set index: its old image references are dropped, then
    * the image id shorts and frame ints at the offset in resourceTable row 4 become elements 0 and
    * 1. keep loads the images now. The result is true in every case.
    */
   final boolean loadSprites(int index, Vector target, boolean keep) {
      this.flushSprites(target);
      InputStream in = this.getClass().getResourceAsStream(this.resourcePath);
      DataInputStream stream = new DataInputStream(in);
      short[] imageIds = null;

      try {
         try {
            stream.skip(this.resourceTable[4][index]);
            imageIds = (short[])this.readArray(stream, 0, 2);
            int[] frames = (int[])this.readArray(stream, 0, 1);
            // Both elements are added only after both reads succeed, so a failed read leaves
            // target empty and drawVectorSprite skips it.
            target.addElement(imageIds);
            target.addElement(frames);
         } catch (Exception e) {
         }

         stream.close();
         this.loadImages(imageIds, keep ? 3 : 1);
      } catch (Exception e) {
      }

      return true;
   }

   // mode bit 1 adds references (otherwise removes them), bit 2 loads missing images
   final void loadImages(short[] imageIds, int mode) {
      if(imageIds != null) {
         for(int index = 0; index < imageIds.length; ++index) {
            short imageId;
            // Ids outside the image table are ignored.
            if((imageId = imageIds[index]) >= 0 && imageId < this.images.length) {
               if((mode & 1) != 0) {
                  ++this.imageRefs[imageId];
               } else {
                  --this.imageRefs[imageId];
               }
            }
         }
      }

      // Unreferenced images are freed first, then missing referenced ones are counted so progress
      // can be shown.
      if((mode & 2) != 0) {
         int missing = 0;

         for(int index = 0; index < this.imageRefs.length; ++index) {
            if(this.imageRefs[index] <= 0) {
               this.images[index] = null;
            } else if(this.images[index] == null) {
               ++missing;
            }
         }

         if(missing > 0) {
            // Progress shows only once past the splash states 0 and 1.
            if(this.screenState > 1) {
               this.progress = 10;
               this.repaintNow();
            }

            int loaded = 0;

            try {
               InputStream in = this.getClass().getResourceAsStream(this.imagePath);
               DataInputStream stream;
               (stream = new DataInputStream(in)).skipBytes(this.resourceTable[3][0]);

               for(int index = 0; index < this.imageRefs.length; ++index) {
                  if(this.imageRefs[index] > 0 && this.images[index] == null) {
                     short length;
                     byte[] data = new byte[length = stream.readShort()];
                     stream.read(data);
                     this.images[index] = Image.createImage(data, 0, length);
                     ++loaded;
                     if(this.screenState > 1) {
                        // Progress runs from 10 to 100: 2 of 4 loaded gives 10 + 45 = 55.
                        this.progress = (byte)(10 + 90 * loaded / missing);
                        this.repaintNow();
                     }
                  } else if(index + 1 < this.imageRefs.length) {
                     stream.skipBytes(this.resourceTable[3][index + 1] - this.resourceTable[3][index]);
                  }
               }

               // -1 ends the overlay; paint draws it only for positive values.
               if(this.progress >= 0) {
                  this.progress = -1;
                  this.repaintNow();
               }

               stream.close();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Runs the startup sequence and then the main loop on the game thread. Three splash pictures
    * (sets 0, 7 and 8) show for six 500 ms ticks each, a key cutting each short; state 1 with set
    * 1 then waits up to nine more ticks or a select or soft key.
    */
   public final void run() {
      this.frame = 6;
      while(this.frame > 0) {
         --this.frame;
         this.sleep(500);
         this.repaintNow();
      }

      this.loadSprites(7, this.drawables, true);
      this.frame = 6;
      while(this.frame > 0) {
         --this.frame;
         this.sleep(500);
         this.repaintNow();
      }

      this.loadSprites(8, this.drawables, true);
      this.frame = 6;
      while(this.frame > 0) {
         --this.frame;
         this.sleep(500);
         this.repaintNow();
      }

      this.frame = 0;
      this.loadSprites(1, this.drawables, true);
      this.screenState = 1;
      this.repaintNow();
      this.frame = 10;
      while(this.frame > 0) {
         --this.frame;
         int key;
         if(this.frame <= 0 || (key = this.pollKey()) == -6 || key == -7 || key == -5 || key == 53) {
            break;
         }

         this.resetKeys();
         this.sleep(500);
         this.repaintNow();
      }

      // Help text is wrapped once and the raw string released.
      this.helpLines = this.wrapText(this.texts[3], screenWidth - 8);
      this.texts[3] = null;
      // The game gets the level count from row 5, 0 when the file has none.
      this.game = new BombLevel(this, this.resourceTable[5] == null ? 0 : this.resourceTable[5].length);
      // With no saved settings, all four options start on.
      if(!this.game.loadSettings(false, this.settings, this.stateBuf)) {
         this.settings[0] = true;
         this.settings[1] = true;
         this.settings[2] = true;
         this.settings[3] = true;
      }

      this.loadScores();
      this.loadSprites(2, this.uiSprites, true);
      // The sound prompt sets option 0 regardless of any saved value.
      if(this.confirm("是否开启音效")) {
         this.settings[0] = true;
      } else {
         this.settings[0] = false;
      }

      // Set 4 shows in state 111 for five 100 ms frames and then stays behind the main menu.
      this.loadSprites(4, this.drawables, true);
      this.screenState = 111;
      this.frame = 0;
      while(this.frame < 5) {
         ++this.frame;
         this.sleep(100);
         this.repaintNow();
      }

      this.frame = 0;
      this.screenState = 100;
      this.repaintNow();

      try {
         long lastTick = System.currentTimeMillis();

         while(!this.exiting) {
            if(this.paused) {
               this.sleep(50);
            } else {
               switch(this.screenState) {
               // Score table: only key -6 leaves, back to the main menu with picture set 3.
               case 4:
                  switch(this.pollKey()) {
                  case -6:
                     this.loadSprites(3, this.drawables, true);
                     this.screenState = 100;
                     this.repaintNow();
                     break;
                  default:
                     break;
                  }
                  break;
               // Scrolling text: crowd sound plays while frame counts down from 500; the pass ends
               // at 420, about 80 repaints, or on a select, soft or -9 key.
               case 10:
                  this.game.playCrowd();
                  this.resetKeys();
                  this.frame = 500;
                  while(this.frame > 0) {
                     --this.frame;
                     if(this.frame <= 420) {
                        this.frame = 0;
                        break;
                     }

                     switch(this.pollKey()) {
                     case -9:
                     case -7:
                     case -6:
                     case -5:
                     case 53:
                        this.frame = 0;
                        break;
                     default:
                        break;
                     }

                     this.resetKeys();
                     this.sleep(1);
                     this.repaintNow();
                  }

                  this.game.stopCrowd();
                  if(this.returnState == 2) {
                     if(this.confirm(this.getText(12, -1))) {
                        this.repaintNow();
                        this.flushSprites(this.drawables);
                        if(this.game.startLevel(14)) {
                           this.game.score = 0;
                           this.screenState = 101;
                           break;
                        }

                        this.returnState = 0;
                        this.showMessage(this.getLine(this.texts[4], 3), null);
                        break;
                     }

                     this.repaintNow();
                     this.flushSprites(this.drawables);
                     if(this.game.startLevel(0)) {
                        this.game.score = 0;
                        this.screenState = 101;
                        break;
                     }

                     this.returnState = 0;
                     this.showMessage(this.getLine(this.texts[4], 3), null);
                     break;
                  }

                  if(this.returnState == 1) {
                     this.returnState = 0;
                     this.showMessage(this.getLine(this.texts[4], 2), null);
                     this.repaintNow();
                     this.flushSprites(this.drawables);
                     if(this.game.startLevel(0)) {
                        this.game.score = 0;
                        this.screenState = 101;
                        break;
                     }

                     this.returnState = 0;
                     this.showMessage(this.getLine(this.texts[4], 3), null);
                  }
                  break;
               // The second text screen scrolls for up to 140 passes, then the score form opens.
               case 11:
                  this.game.playCrowd();
                  this.resetKeys();
                  this.frame = 500;
                  while(this.frame > 0) {
                     --this.frame;
                     if(this.frame <= 360) {
                        this.frame = 0;
                        break;
                     }

                     switch(this.pollKey()) {
                     case -9:
                     case -7:
                     case -6:
                     case -5:
                     case 53:
                        this.frame = 0;
                        break;
                     default:
                        break;
                     }

                     this.resetKeys();
                     this.sleep(1);
                     this.repaintNow();
                  }

                  this.game.stopCrowd();
                  this.showScoreForm();
                  this.screenState = 4;
                  this.repaintNow();
                  break;
               // Main menu: three visible rows 10 px above the bottom, not closable; its result
               // goes to onMenuAction as menu 0.
               case 100:
                  this.menuMode = 0;
                  this.onMenuAction(this.runMenu(this.splitLines(this.texts[0]), 3, -1, screenHeight - this.lineHeight * 3 - 10, false), 0, null);
                  this.resetKeys();
                  break;
               case 101: {
                  int key = this.pollKey();
                  // A true result from update (a halted level) sends the player back to the main menu.
                  if(this.game.update(key)) {
                     this.loadSprites(3, this.drawables, true);
                     this.screenState = 100;
                     break;
                  }

                  // The in-game menu opens only while the level runs (its run state 4).
                  if(key != 0 && !this.game.notRunning()) {
                     switch(key) {
                     case -9:
                     case -7:
                        this.menuMode = 1;
                        this.onMenuAction(this.runMenu(this.splitLines(this.texts[1]), 0, -1, -1, true), 1, null);
                        this.resetKeys();
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               }
               // Options: four rows a third of the way down; closing returns -1, handled as menu
               // 3.
               case 110:
                  this.menuMode = 3;
                  this.onMenuAction(this.runMenu(this.splitLines(this.texts[8]), 4, -1, screenHeight / 3, true), 3, null);
                  this.resetKeys();
                  break;
               default:
                  break;
               }
            }

            // keep each loop pass at no less than 50 ms
            long now;
            if((now = System.currentTimeMillis()) - lastTick < 50L) {
               Thread.sleep(50L - (now - lastTick));
            }

            lastTick = System.currentTimeMillis();
            // frame advances once per pass, so each state's animation moves one step per loop.
            ++this.frame;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * flags bit 1 enables left and right (-3/-4 and Canvas KEY_NUM4/KEY_NUM6), bit 2 up and down
    * (-1/-2 and KEY_NUM2/KEY_NUM8), bit 4 wrapping. With count 5 at position 4, a down key gives 0
    * with flags 7 but stays 4 with flags 2.
    */
   static final int moveCursor(int position, int count, int key, int flags) {
      if((key == -2 || key == 56) && (flags & 2) != 0 || (key == -4 || key == 54) && (flags & 1) != 0) {
         if(position + 1 < count) {
            ++position;
         } else if((flags & 4) != 0) {
            position = 0;
         }
      }

      if((key == -1 || key == 50) && (flags & 2) != 0 || (key == -3 || key == 52) && (flags & 1) != 0) {
         if(position > 0) {
            --position;
         } else if((flags & 4) != 0) {
            position = count - 1;
         }
      }

      return position;
   }

   /**
    * Shows a scrolling text page in the current screenState until a back or select key, then
    * restores previous. Keys are not reset each pass, so a held key auto-repeats through pollKey;
    * the cursor runs from 0 to pages - 1 without wrapping, and pages 0 keeps it at 0.
    */
   private void runTimedMenu(int pages, byte previous) {
      this.pageCount = (short)pages;
      this.cursor = 0;
      boolean running = true;
      this.frame = 0;
      this.repaintNow();

      while(running) {
         int key;
         if((key = this.pollKey()) != 0) {
            this.cursor = moveCursor(this.cursor, pages, key, 2);
            switch(key) {
            case -8:
            case -6:
            case -5:
               running = false;
               this.screenState = previous;
               this.resetKeys();
               this.game.dirty = 127;
               break;
            default:
               break;
            }

            this.repaintNow();
         }

         ++this.frame;
         this.sleep(50);
      }
   }

   /**
    * Adds delta to each of red, green and blue, clamps to 0..255 and sets the result: 0x805020
    * with +40 gives red 168, green 120, blue 72.
    */
   final void setFadeColor(Graphics g, int color, int delta) {
      int[] channels = new int[]{0, 0, 0};

      for(int index = 0; index < 3; ++index) {
         channels[index] = color >> index * 8 & 0xff;
         channels[index] += delta;
         channels[index] = Math.min(255, Math.max(0, channels[index]));
      }

      g.setColor(channels[2], channels[1], channels[0]);
   }

   /**
    * Shows a message panel and blocks until it closes, returning 1, 2 or 4 for the key pressed, or
    * 1 on timeout, with the selected option index added in bits 8 and up when options are given.
    * timeout counts ticks of about 50 ms, 0 for none.
    */
   final int layoutPanel(String text, int buttons, int timeout, String[] options, int[] icon) {
      this.panelWidth = (short)(screenWidth - 8);
      this.itemWidths = icon;
      // An icon narrows the text by its width and sets the minimum height to its height.
      int textWidth = this.panelWidth - 8;
      int minHeight = this.lineHeight * 2;
      if(this.itemWidths != null) {
         short[] bounds = new short[]{0, 0, 0, 0};
         this.getSpriteBounds(0, 0, this.itemWidths[0], bounds, -1);
         textWidth -= bounds[2] - bounds[0];
         minHeight = bounds[3] - bounds[1];
      }

      this.buttonMask = (byte)buttons;
      if(this.returnState == 0) {
         this.panelLines = this.wrapText(text, textWidth);
      } else {
         this.panelLines = this.wrapText(text, textWidth - 30);
      }

      // Style 0 grows with the text; styles 1 and 2 are three rows high.
      if(this.returnState == 0) {
         this.panelHeight = (short)Math.max(this.panelLines.length * this.lineHeight, minHeight);
      } else if(this.returnState == 1 || this.returnState == 2) {
         this.panelHeight = (short)Math.max(3 * this.lineHeight, minHeight);
      }

      if((this.buttonMask & 7) != 0) {
         this.panelHeight += this.lineHeight + 8;
      }

      if(options != null) {
         this.subItems = options;
         this.panelHeight += options.length * this.lineHeight;
      }

      // Panels taller than screenHeight - 24 scroll: the excess rows become scroll positions, two
      // more when labels show. Height 128, lineHeight 14 and 10 lines with labels: 140 + 22 = 162,
      // (162 - 104) / 14 = 4, plus 2 gives 6 positions in a 104 px panel.
      if(this.panelHeight > screenHeight - 24) {
         this.pageCount = (this.panelHeight - screenHeight + 24) / this.lineHeight;
         this.panelHeight = (short)(screenHeight - 24);
         if((this.buttonMask & 7) != 0) {
            this.pageCount += 2;
         }
      } else {
         this.pageCount = 0;
      }

      int result = 0;
      if(this.returnState != 3) {
         this.cursor = 0;
      }

      this.selectedOption = 0;
      // Slides by a growing step, 4, 8, 12 and so on (growing by 2 for style 3), repainting every
      // 10 ms until the target is reached.
      int step = 4;
      // slide the panel into place
      if(this.returnState == 0) {
         this.panelY = screenHeight;
         int target = screenHeight - this.panelHeight - 4;

         while(this.panelY > target) {
            this.panelY -= step;
            if(this.panelY < target) {
               this.panelY = (short)target;
            }

            step += 4;
            this.repaintNow();
            this.sleep(10);
         }
      } else if(this.returnState == 1) {
         // Style 1 starts off-screen at -screenHeight.
         this.panelX = (short)-screenHeight;
         int target = screenWidth - this.panelWidth - 4;

         while(this.panelX < target) {
            this.panelX += step;
            if(this.panelX > target) {
               this.panelX = (short)target;
            }

            step += 4;
            this.game.dirty |= 1;
            this.repaintNow();
            this.sleep(10);
         }
      }

      if(this.returnState == 2) {
         this.panelX = screenWidth;
         int target = screenWidth - this.panelWidth - 4;

         while(this.panelX > target) {
            this.panelX -= step;
            if(this.panelX < target) {
               this.panelX = (short)target;
            }

            step += 4;
            this.game.dirty |= 1;
            this.repaintNow();
            this.sleep(10);
         }
      } else if(this.returnState == 3) {
         this.panelX = screenWidth;
         int target = this.menuX;

         while(this.panelX > target) {
            this.panelX -= step;
            if(this.panelX < target) {
               this.panelX = (short)target;
            }

            step += 2;
            this.game.dirty |= 1;
            this.repaintNow();
            this.sleep(10);
         }
      }

      int ticks = 0;
      this.resetKeys();

      // Style 3 ignores movement. With options, up and down move the selection with wrap and
      // scroll the text when the option would fall below it; without options they scroll the text.
      while(result == 0) {
         int key;
         if((key = this.pollKey()) != 0) {
            if(this.returnState != 3) {
               if(options != null) {
                  this.selectedOption = (byte)moveCursor(this.selectedOption, options.length, key, 6);
                  if(this.pageCount > 0 && options.length - this.selectedOption > this.pageCount - this.cursor) {
                     ++this.cursor;
                  }
               } else if(this.pageCount > 0) {
                  this.cursor = moveCursor(this.cursor, this.pageCount, key, 2);
               }
            }

            // -6 and -8 give 2 with label bit 2, else 4 with bit 4 or with no labels. -7 and -5
            // give 1 with bit 1, but 4 whenever bit 4 is set or there are no labels. With labels
            // but no matching bit the key is ignored.
            switch(key) {
            case -8:
            case -6:
               if((this.buttonMask & 7) == 0) {
                  result = 4;
               }

               if((this.buttonMask & 2) == 2) {
                  result = 2;
                  break;
               }

               if((this.buttonMask & 4) == 4) {
                  result = 4;
               }
               break;
            case -7:
            case -5:
               if((this.buttonMask & 7) == 0) {
                  result = 4;
               }

               if((this.buttonMask & 1) == 1) {
                  result = 1;
               }

               if((this.buttonMask & 4) == 4) {
                  result = 4;
               }
               break;
            default:
               break;
            }
         }

         this.repaintNow();
         this.sleep(50);
         ++ticks;
         ++this.frame;
         if(timeout > 0 && ticks > timeout) {
            result = 1;
         }
      }

      // Closing clears the panel fields so paint stops drawing the panel; bit 8 of buttons forces
      // a full redraw.
      this.resetKeys();
      this.itemWidths = null;
      if(this.subItems != null) {
         result |= this.selectedOption << 8;
      }

      this.panelLines = null;
      this.subItems = null;
      if((buttons & 8) != 0) {
         this.game.dirty = 127;
         this.repaintNow();
      }

      return result;
   }

   /**
    * Leaves items for paint without an input loop; mode 5 makes drawMainMenu draw only the
    * soft-key icons, and the cursor is unchanged.
    */
   final void setMenuItems(String[] items, int visible, int x, int y, boolean closable) {
      if(visible > items.length) {
         visible = items.length;
      }

      this.menuMode = 5;
      this.menuItems = items;
      this.itemCount = (byte)visible;
      this.menuX = x;
      this.menuY = y;
   }

   /**
    * Resumes the main loop and sets the game's dirty flags to 127, as menus do when they open and
    * close.
    */
   protected final void showNotify() {
      this.paused = false;
      if(this.game != null) {
         this.game.dirty = 127;
      }
   }

   /**
    * Shows the level-goal overlay for up to 99 passes of 50 ms, about five seconds, or until -6,
    * -5 or KEY_NUM5.
    */
   final void showHelpDialog() {
      this.showingHelp = true;
      int remaining = 100;
      boolean waiting = true;
      this.resetKeys();

      while(waiting && --remaining != 0) {
         int key;
         if((key = this.pollKey()) != 0) {
            switch(key) {
            case -6:
            case -5:
            case 53:
               waiting = false;
               break;
            default:
               break;
            }
         }

         if(waiting) {
            this.repaintNow();
            this.sleep(50);
         }
      }

      this.showingHelp = false;
   }

   /**
    * Interrupts are ignored; the call just returns early.
    */
   final void sleep(int millis) {
      try {
         Thread.sleep((long)millis);
      } catch (Exception e) {
      }
   }

   /**
    * Wraps greedily one character at a time, so lines break anywhere. A newline ends a line and
    * empty lines are kept; the final line is kept only if not empty. With room for 5 characters,
    * "abcdefg" gives "abcde" and "fg".
    */
   final String[] wrapText(String text, int maxWidth) {
      Vector lines = new Vector();
      int length = text.length();
      String line = "";

      for(int index = 0; index < length; ++index) {
         char ch;
         if((ch = text.charAt(index)) == '\n') {
            lines.addElement(line);
            line = "";
         } else {
            String candidate = line + ch;
            if(this.font.stringWidth(candidate) > maxWidth) {
               lines.addElement(line);
               line = "" + ch;
            } else {
               line = candidate;
            }
         }
      }

      if(line.length() > 0) {
         lines.addElement(line);
      }

      String[] result = new String[lines.size()];

      for(int index = 0; index < lines.size(); ++index) {
         result[index] = (String)lines.elementAt(index);
      }

      lines.removeAllElements();
      return result;
   }

   /**
    * Splits at newlines and adds the remainder even if empty: "a\nb" gives {"a", "b"} and "a\n"
    * gives {"a", ""}. Menu indices count these pieces.
    */
   final String[] splitLines(String text) {
      Vector lines = new Vector();

      int newline;
      for(; (newline = text.indexOf(10)) > 0; text = text.substring(newline + 1)) {
         lines.addElement(text.substring(0, newline));
      }

      lines.addElement(text);
      String[] result = new String[lines.size()];

      for(int index = 0; index < lines.size(); ++index) {
         result[index] = (String)lines.elementAt(index);
      }

      lines.removeAllElements();
      return result;
   }

   /**
    * serviceRepaints blocks until paint has run, so the blocking loops draw each frame before
    * sleeping.
    */
   final void repaintNow() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Writes the last name and ten name and score pairs into the single record of a freshly created
    * store.
    */
   protected final void saveScores() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);

      try {
         try {
            stream.writeUTF(playerName);

            for(int index = 0; index < 10; ++index) {
               stream.writeUTF(this.highNames[index]);
               stream.writeInt(this.highScores[index]);
            }

            // deleteRecordStore throws when the store doesn't exist yet; the inner catch lets the
            // write go ahead.
            RecordStore.deleteRecordStore(this.recordName);
         } catch (Exception e) {
         }

         stream.close();
         byte[] data = bytes.toByteArray();
         RecordStore store;
         (store = RecordStore.openRecordStore(this.recordName, true)).addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }
}
