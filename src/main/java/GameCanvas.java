/*
 * Runs the whole game on one MIDP canvas. The constructor starts a thread whose run loop calls
 * updateGame about every 80 ms and then repaints. paint, updateGame, keyPressed and keyReleased
 * each switch on the shared gameState to pick the intro, title, loading, chapter card, field,
 * menu, fishing, world map, story and ending screens. Map changes go through showLoadTip, which
 * enters the loading state; there updateGame calls loadStage 1 to 6 as transitionX climbs, then
 * hands over to field play. Story progress lives in storyId and taskIndex: loadStoryScene builds a
 * scene, keyPressed pages through its lines, and advanceTask closes it by setting the next task
 * and incrementing storyId.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * These four codes are handed unchanged to the PurchaseScreen, together with price, gameTitle,
    * promoText and servicePhone. updateGame shows that screen when the hero arrives in area 0, sub
    * area 2 and saveStore reports no stored record.
    */
   private String codeA = "APP_CODE_A";
   private String codeB = "APP_CODE_B";
   private String codeC = "APP_CODE_C";
   private String codeD = "APP_CODE_D";
   private int price = 4;
   private String gameTitle = "\u82cd\u7a79\u9010\u68a6\u4e4b\u4fee\u771f\u65e0\u53cc";
   private String promoText = "\u60f3\u8650\u5f85Boos\u5417?\u60f3\u77e5\u9053\u5267\u60c5\u53d1\u5c55\u5230\u5e95\u56de\u4e8b\u4ec0\u4e48\u6837\u5462?\u4e3b\u89d2\u7684\u6740\u7236\u4ec7\u4eba\u5230\u5e95\u662f\u8c01?\u4e00\u5207\u5c3d\u5728\u8fd9\u91cc\u3002\u8fd8\u7b49\u4ec0\u4e48\u8d76\u5feb\u4e00\u6b21\u6027\u6fc0\u6d3b\u8d2d\u4e70\u6b63\u7248\u6e38\u620f\u5427\uff01\u4e00\u6b21\u8d2d\u4e70\u6c38\u4e45\u514d\u8d39,\u53ea\u97004\u5143! \u6f02\u4eae\u7684\u573a\u666f\uff0c\u534e\u4e3d\u7684\u6253\u51fb\u611f\uff0c\u79bb\u5947\u7684\u5267\u60c5\uff0c\u4f60\u8ddf\u7f8e\u4e3d\u7684\u5973\u4e3b\u89d2\u53c8\u4f1a\u53d1\u751f\u4ec0\u4e48\u6837\u7684\u7f8e\u4e3d\u7231\u60c5\u6545\u4e8b\u3002";
   private String servicePhone = "000-00000000";
   public PurchaseScreen purchaseScreen;
   /**
    * Record store checked with hasSave on arrival in area 0, sub area 2, and told the result by
    * setActivated. It is separate from gameSave, which holds the progress written from the save
    * prompt.
    */
   public SaveStore saveStore = new SaveStore("GCD3_Dangle");
   public boolean saveLoaded = false;
   public Image logoImage;
   /**
    * Counts ticks in state 0. paint shows the logo while the count is below 30, about 2.4 s at 80
    * ms per tick, and the music question after that.
    */
   public byte introTimer = 0;
   public Image headerImage;
   public boolean needsRedraw = true;
   public boolean paused = false;
   /**
    * Slide state of the dialog band, run by drawDialog. Phase 0 slides the portrait and bubble in,
    * phase 1 shows the text and lets dialogFinished page it, and phase 2 slides everything out and
    * then clears textActive.
    */
   public int textPhase = 0;
   /**
    * Slide distance in steps. drawDialog adds 2 per frame up to 6; each step moves a portrait 10
    * px and the bubble screenWidth/6 = 60 px, so at 6 the bubble has travelled the full 360 px.
    */
   public int textOffset = 0;
   public DialogBox textBox;
   public boolean textActive = false;
   public int tipIndex = 0;
   public int selectedSlot = -1;
   /**
    * Static fields are initialised before instance fields, so screenHeight already reads 360 here.
    * The dialog band therefore sits at y 312, and textX starts the text 65 px in, to the right of
    * the speaker name.
    */
   public int textY = screenHeight - 48;
   public int textX = 65 + screenShiftX;
   public int speaker;
   /**
    * Index of the first dialog line on screen. drawDialog shows this line and the next one, and
    * each call to dialogFinished in phase 1 moves it on by two.
    */
   public int textRevealed = 0;
   /**
    * Height of the black bars that drawLetterbox paints at the top and bottom when letterboxOn is
    * set.
    */
   public int letterboxSize;
   public boolean letterboxOn = false;
   /**
    * Leading edges of the three black comb wipes. wipeX moves right in drawWipeOut; wipeOutX
    * starts at screenWidth and moves left in drawWipeClose; wipeInX starts at 0 and moves right in
    * drawWipeOpen. setGameState re-arms the last two.
    */
   public int wipeX;
   public int wipeOutX = screenWidth;
   public int wipeInX = 0;
   /**
    * When set, the next completed drawWipeOut loads the three world map images and opens state 18
    * instead of showing the loading tip.
    */
   public boolean firstWipe = false;
   public DialogBox hintBox;
   public int cameraMinX;
   public int cameraMaxX;
   public int cameraMinY;
   public int cameraMaxY;
   /**
    * Floating number table of 20 rows by 9 ints. [0] kind: 1 follows a monster, 2 follows the
    * hero, 0 free. [1] index into objects. [2] value drawn. [3] style, where 2 means large digits.
    * [4],[5] screen position, with 0 meaning not placed yet. [6] age in frames. [8] sideways drift
    * per frame.
    */
   public static int[][] effects;
   public static int effectIndex;
   /**
    * Digit strips holding ten equal cells each, so getWidth()/10 is one digit's width. Strip 1
    * serves the fishing timer and style-2 numbers, strip 0 ordinary numbers, and image 2 is the
    * backdrop behind style-2 numbers on monsters.
    */
   public static Image[] numberImages;
   public Image lightImage;
   public Image arrowUpImage;
   /**
    * Alpha of the black layer that drawFadeOut lays over the field. It grows by 20 per frame until
    * the fade hands over to the game over screen.
    */
   private short fadeAlpha;
   /**
    * Shake amplitudes. updateShake flips the sign of shakeX and shakeY each frame and copies them
    * into shakeOffX and shakeOffY, which the drawing code adds to screen positions. shakeFrames
    * counts down while positive.
    */
   public int shakeX;
   public int shakeY;
   public int shakeOffX;
   public int shakeOffY;
   public boolean shaking;
   public int shakeFrames;
   /**
    * Tick counter and ring position used by updateParticles to spawn title-screen particles on a
    * 60-tick cycle.
    */
   private int spawnTick = 0;
   private int spawnIndex = 0;
   /**
    * Particle spawn points. The two topSpawnXs arrays hold x values along the top edge,
    * sideSpawnYs holds y values along the left edge, and updateParticles picks one entry at
    * random.
    */
   public int[] topSpawnXsB = {15, 18, 25, 35, 60};
   public int[] topSpawnXsA = {80, 97, 109, 125, 148};
   public int[] sideSpawnYs = {80, 117, 129, 155, 188, 200, 240};
   /**
    * HUD slide offsets. hudOffset moves the top panel between 0 and -50, and hudBarShift moves the
    * bottom bar the same distance in the opposite direction. hudUp chooses which way
    * updateHudScroll moves them.
    */
   public int hudOffset = 0;
   public int hudBarShift = 0;
   public boolean hudUp = true;
   /**
    * Current task, -1 before the first one. It indexes taskTargets, taskMonsterTypes and row 0 of
    * taskTexts, and advanceTask sets it according to the story scene that just ended.
    */
   public int taskIndex = -1;
   public String[][] taskTexts;
   /**
    * Per-task target codes read from /task2. A value of 1 makes kills of targetType count in
    * updateGame. Any value above 0 shows the kill counter in the HUD. A value of 0 makes drawWorld
    * show the task giver's marker in its ready frame.
    */
   public short[] taskTargets;
   public DialogBox taskBox;
   public int taskScroll;
   public int targetCount;
   /**
    * Kill progress toward targetCount. advanceTask resets it when a kill task starts, and several
    * story triggers in keyPressed wait until it reaches targetCount.
    */
   public int killCount;
   /**
    * Monster type whose kills count. updateGame sets it to -1 once killCount reaches targetCount,
    * so later kills no longer change killCount.
    */
   public int targetType = -1;
   /**
    * Actor type that wears the quest marker in drawWorld, one entry for each of the 15 tasks,
    * indexed by taskIndex.
    */
   public int[] taskMonsterTypes = {15, 11, 11, 12, 16, 16, 13, 14, 14, 14, 11, 12, 18, 18, 11};
   /**
    * Story scene counter. It indexes chapterNames and the /JQ/storyStr files, and selects the
    * story triggers in keyPressed and updateGame. In the shown code only advanceTask increments
    * it, and resetGame sets it back to 0.
    */
   public int storyId = 0;
   public String[] storyLines;
   /**
    * Speaker number for each line of the current scene, read from row storyId of /JQ/storyTID. Its
    * length also decides how many strings loadStoryScene reads.
    */
   public short[] storyFlags;
   public Actor[] npcs;
   /**
    * Caption on the story loading screen, indexed by storyId in state 19, so the array needs an
    * entry for every scene that reaches that state.
    */
   public String[] chapterNames = {"\u843d\u53f6\u5cad\u4e0a", "\u6843\u56ed\u6751\u4e2d", "\u6843\u56ed\u6751\u4e2d",
         "\u6843\u56ed\u6751\u4e2d", "\u6843\u56ed\u6751\u4e2d", "\u6843\u56ed\u6751\u4e2d",
         "\u6843\u56ed\u6751\u5c71\u4e0b", "\u6843\u56ed\u6751\u5c71\u4e0b", "\u6843\u56ed\u6751\u4e2d",
         "\u6843\u56ed\u6751\u4e2d", "\u7b2c\u4e8c\u7ae0    \u79cb  \u70c8", "\u75be\u96f7\u5c71\u603b\u5802",
         "\u6843\u56ed\u6751\u4e2d", "\u6843\u56ed\u6751\u4e2d", "\u6843\u56ed\u6751\u4e2d",
         "\u843d\u53f6\u5cad \u67af\u6728\u6e2f", "\u7b2c\u4e09\u7ae0    \u9057 \u5b40 \u6cea",
         "\u843d\u53f6\u5cad \u84c4\u610f\u5761", "\u843d\u53f6\u5cad \u84c4\u610f\u5761",
         "\u7b2c\u56db\u7ae0    \u75be \u96f7 \u5c71", "\u75be\u96f7\u5c71\u603b\u5802",
         "\u75be\u96f7\u5c71\u603b\u5802"};
   public int lineIndex;
   /**
    * Step in the scripted tutorial of story 1. keyPressed advances it when the expected key is
    * pressed, and updateGame advances it when a demonstrated move ends.
    */
   public int questStep;
   /**
    * Frame counter for the tutorial's effect overlays drawn by drawStage. updateGame resets it
    * when a demonstrated animation ends.
    */
   public int attackTick = 0;
   /**
    * Set while a tutorial animation is playing. keyPressed ignores the next prompt until
    * updateGame sees the actor's animation done and clears this flag.
    */
   public boolean actionHeld = false;
   public SpriteSheet keySprite;
   /**
    * Ten images loaded from /other/000.png to /other/009.png. drawCountdown uses image 0 as the
    * backdrop and images 1 to 8 as frames for its three slots.
    */
   public Image[] countdownImages = new Image[10];
   public int countdownTick = 0;
   public MainMidlet midlet;
   /**
    * stopped ends the run loop. soundOn holds the player's answer to the music question, and every
    * music.resume call in this class is guarded by it.
    */
   public static boolean soundEnabled = true;
   public static boolean stopped = false;
   public static boolean soundOn = false;
   /**
    * Fixed 360 by 360 logical screen. The touch rectangles in pointerPressed and pointerReleased
    * are laid out for these numbers, and the centre values are 180.
    */
   public static int screenWidth = 360;
   public static int screenHeight = 360;
   public static int centerX = screenWidth / 2;
   public static int centerY = screenHeight / 2;
   /**
    * When set, keyPressed first maps a fixed set of raw key codes onto the keypad and direction
    * codes, and only then handles the key.
    */
   public boolean useAltKeys = false;
   /**
    * Horizontal offset added to most full-screen fills and text; it is 0 here.
    */
   public static int screenShiftX = 0;
   public Actor cameraTarget;
   /**
    * World-to-screen offset shared with actors and helpers: something at world x is drawn at x -
    * cameraX. The field is the same static field used by drawTiledBackground.
    */
   public static int cameraX = 0;
   public static int cameraY = 0;
   /**
    * Where the camera keeps its target: camOffsetX pixels left of the screen centre and camOffsetY
    * pixels up from the bottom edge. loadStage sets camOffsetX to 48, which puts the hero at
    * screen x 132.
    */
   public int camOffsetY = centerY;
   public int camOffsetX = 0;
   /**
    * Largest step, in pixels, that clampCamera moves the camera per tick before it snaps straight
    * onto the target.
    */
   public static int cameraSpeedX = 15;
   public static int cameraSpeedY = 15;
   /**
    * Target frame length in milliseconds. run sleeps for whatever remains of it, so the game
    * updates at most 12.5 times per second.
    */
   public long frameDelay = 80L;
   /**
    * Ticks since the last state change, wrapped to 0 after 1000. The fishing code tests
    * frameCounter % 12, which at 80 ms per tick comes round about every 0.96 s.
    */
   public int frameCounter = 0;
   /**
    * Screen mode read by paint, updateGame, keyPressed and keyReleased. Change it through
    * setGameState so the wipes and frameCounter reset; the few direct assignments keep both as
    * they are.
    */
   public int gameState = 0;
   /**
    * Pull direction while fishing: 0 none, 1 left (key 4), 2 right (key 6). It is cleared in
    * several places so it does not carry over into field play.
    */
   public int moveDir = 0;
   public Font font;
   public Image[] uiImages;
   public byte uiImageCount = 3;
   public MenuScreen titleScene;
   public MenuScreen gameMenu;
   /**
    * Progress counter shared by the loading screen (state 2) and the story loading screen (state
    * 19). Both add 5 per tick and act when it hits fixed values.
    */
   public int transitionX;
   /**
    * What the next load must rebuild. 1 sets up the hero and UI from scratch, 2 does the same and
    * then restores the save, and 0, set by loadStage 6, reloads only map-level data.
    */
   public int loadMode;
   /**
    * True while a wipe or fade is running. Field updates stop, and drawWorld plays the wipe out,
    * or the fade when the hero has no hp left.
    */
   public boolean transitioning;
   public MusicPlayer music;
   public Hero hero;
   public SpriteSheet[] sprites;
   /**
    * Everything on the current map, monsters and props alike, in load order. targetObjectIndex and
    * column 1 of the effects table hold indices into this Vector, so removing an element shifts
    * what those indices point to.
    */
   public Vector objects;
   public int objectCount;
   /**
    * Save confirmation flag and its frame counter. paint shows the confirmation for 20 frames and
    * then clears the flag.
    */
   public boolean saveMessageShown = false;
   public int saveMsgTick = 0;
   public Image[] worldImages;
   /**
    * Screen positions of the world map cursor for each mapIndex, and of each unlocked area label.
    * paint adds 60 to every x and 20 to every y.
    */
   public int[][] worldCursorPos = {{148, 250}, {120, 186}, {30, 136}, {72, 63}, {182, 125}, {175, 62}};
   public int[][] worldAreaPos = {{106, 209}, {16, 159}, {56, 86}, {165, 148}, {156, 41}};
   public WorldMap worldMap;
   public Image mapBackground;
   public Image arrowsImage;
   /**
    * mapIndex is the region (0 to 3) and mapSubIndex the sub area inside it. mapCount is the
    * highest region the world map cursor can reach; advanceTask raises it.
    */
   public int mapIndex = 0;
   public int mapCount = 0;
   public int mapSubIndex = 0;
   public Image mapNameImage;
   /**
    * Sub-area names indexed [mapIndex][mapSubIndex], shown in the name banner at the top of
    * drawWorld.
    */
   public String[][] mapNames = {{"\u6843\u56ed\u6751", "\u6843\u56ed\u6751\u5916", "\u6843\u56ed\u6751\u5c71\u4e0b"},
         {"\u6d2a\u5ddd\u6865", "\u6df1\u6c34\u6e7e", "\u6f5c\u6c34\u6d66"},
         {"\u68a7\u6850\u6797", "\u67af\u6728\u6e2f", "\u7aed\u6728\u4ead", "\u5b64\u575f\u6e2f",
         "\u84c4\u4e49\u5761"},
         {"\u75be\u96f7\u5c71\u4e0b", "\u843d\u77f3\u5761", "\u6b66\u7ec3\u573a", "\u5fe0\u4e49\u5802",
         "\u75be\u96f7\u5c71\u603b\u5802"}};
   /**
    * Map name banner. It stays in place for hintMax frames and then slides left 20 px per frame
    * through hintOffset; loadStage 1 resets both counters.
    */
   public int hintMax = 15;
   public int hintTick = 0;
   public int hintOffset = 0;
   /**
    * One line of chatter per pickup category, shown when the hero talks to a prop that has no
    * story trigger.
    */
   public String[][] npcDialogues = {{"\u4e03\u9634\u7edd\u8109\u2026\u2026\u96be\u9053\u771f\u7684\u65e0\u836f\u53ef\u89e3\u5417\uff1f"},
         {"\u5c0f\u54e5\u54e5\u4f60\u6bcf\u5929\u90fd\u8981\u5f00\u5fc3\u54e6\u3002"},
         {"\u6709\u65f6\u95f4\u53bb\u966a\u966a\u5976\u5976\u3002"},
         {"\u4f60\u53ef\u77e5\u9053\u9b3c\u9762\u4e66\u751f\u662f\u8c01\u5417\u3002"},
         {"\u662f\u51e4\u5434\u554a,\u6709\u4ec0\u4e48\u53ef\u4ee5\u5e2e\u5230\u4f60\u7684\u3002"},
         {"\u5976\u5976\u5f88\u597d\uff0c\u4e0d\u7528\u7275\u6302\u3002"}, {"\u6211\u662f\u79cb\u58a8\u77b3\u3002"},
         {"\u5df2\u7ecf\u4e8c\u5341\u5e74\u5566\uff0c\u6574\u6574\u4e8c\u5341\u5e74\u5566\u2026\u2026"}};
   /**
    * Name tags indexed by speaker number: storyFlags values in story scenes and pickup categories
    * in field talk.
    */
   public String[] speakerNames = {"\u7237 \u7237\uff1a", "\u51b7\u6155\u5a49\uff1a", "\u67f3\u8a00\u5915\uff1a",
         "\u666f \u88d5\uff1a", "\u8881 \u5b9d\uff1a", "\u5976 \u5976\uff1a", "\u79cb\u58a8\u77b3\uff1a",
         "\u5b88\u5893\u4eba\uff1a", "\u79cb \u70c8\uff1a", "", "\u51b7\u51e4\u5434\uff1a", "\u55bd\u5570\uff1a",
         "\u63d0\u793a\uff1a"};
   /**
    * Seven portraits loaded from /0.png to /6.png; drawDialog picks one by speaker. talkBubble is
    * the text background that slides in with them.
    */
   public Image[] talkImages;
   public Image talkBubble;
   public static byte maxStage = 29;
   public static byte maxStageCopy = maxStage;
   /**
    * Stays false until the first load after a region is chosen on the world map. While it is
    * false, loading does not step the sub area.
    */
   public boolean enteredMap = false;
   /**
    * Pointer icon drawn by drawWorld. selectionIcon -1 hides it, selectionFrame animates it, and
    * selectionTimer counts it down unless the timer is -1.
    */
   public byte selectionIcon = -1;
   public byte selectionTimer = 0;
   public byte selectionFrame = 0;
   /**
    * Chapter card texts. chapterTitle holds the title and is reused for the ending credits scroll;
    * chapterSubtitle holds the second half of the card.
    */
   public DialogBox chapterTitle;
   public DialogBox chapterSubtitle;
   /**
    * Animation counter shared by the chapter card, the ending scroll, the menu result display and
    * the slide states; each of these resets it when it finishes.
    */
   public short animTick = 1;
   /**
    * Chapter card phase: -1 waiting, 0 title reveal, 1 split title, 3 finished. updateGame and
    * paint both move it on.
    */
   public byte chapterPhase = -1;
   /**
    * Progress save written from the save prompt in state 10 and read back by loadStage when
    * loadMode is 2.
    */
   public SaveStore gameSave;
   /**
    * Seconds left in the fishing minigame. It starts at 25, and updateFishTimer lowers it once
    * every 12 ticks.
    */
   public int fishingTimer;
   /**
    * Index into objects of the thing the hero is currently dealing with, or -1 when there is none.
    */
   public int targetObjectIndex = -1;
   /**
    * A skill attack: attacking is cleared after 15 frames in updateGame. Meanwhile attackLocked
    * blocks key input, and clampCamera holds the camera inside the cameraMin/Max box.
    */
   public boolean attacking = false;
   public boolean attackLocked = false;
   public int attackFrames = 0;
   public SpriteSheet dieSprite;
   /**
    * Facing values passed to setFacing.
    */
   public static byte dirLeft = 0;
   public static byte dirRight = 1;
   /**
    * Slide that ends in game over. updateGame counts slideTick once animTick reaches its stop, and
    * drawWorld delays the wipe while slideTick is negative.
    */
   public int slideTick = 0;
   public byte slideDir = -1;
   /**
    * run skips one frame whenever this is false and then sets it back to true.
    */
   public static boolean frameReady = true;
   /**
    * A single row mapping drop slots 0 to 15 to item ids; in this table the ids equal the slot
    * numbers.
    */
   public int[][] dropTable;
   /**
    * Items flying toward the hero, each an int[4]: item id, world x, world y, blink counter.
    */
   public Vector dropItems;
   /**
    * Drop chances in percent. updateGame reads only entry 0 when it rolls for a bonus drop.
    */
   public int[] dropChances;
   /**
    * Item names and prices indexed by item id. Id 8 is the coin, which raises luck instead of
    * going into the bag.
    */
   public String[] itemNames;
   public int[] itemPrices;
   /**
    * Pickup lines on screen, each an int[2] of item id and age in frames.
    */
   public Vector pickupMessages;
   public String[] equipNames;
   /**
    * Crafting recipe texts, two for each equipment piece, in the same order as equipNames.
    */
   public String[][] craftRecipes;
   /**
    * Title and chapter card particles in 40 slots; the array is null while no particles are in
    * use.
    */
   public Particle[] particles;
   public boolean noBaitMessage;
   public SpriteSheet promptSprite;
   public SpriteSheet fishingSprite;
   /**
    * Fishing minigame. fishX and fishY are the hooked fish's position, fishVelocity its x speed
    * (-10 to 10) and fishDir the way it swims. fishState is 0 for instructions, 1 reeling, 2
    * escaped, 3 leaving, and 4 or 5 caught.
    */
   public int fishX;
   public int fishY;
   public int fishVelocity;
   public int fishDir;
   public int fishFrame;
   public int fishState;
   public int fishAnim;
   public int fishTick;
   /**
    * Frames that a message has been on screen; shared by the no-bait note and the fishing result
    * messages.
    */
   public int messageTick;
   public boolean showPickupMsg;

   /**
    * All fields are set first, then full screen and init run, and only then is the game thread
    * started. The first updateGame therefore already finds state 0 and the loaded logo.
    */
   public GameCanvas(MainMidlet midlet) {
      this.dropTable = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}};
      this.dropItems = new Vector();
      // All sixteen chances are 30, so a bonus roll succeeds when randomInt returns a value below
      // 30.
      this.dropChances = new int[]{30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30};
      this.itemNames = new String[]{"\u957f\u767d\u53c2", "\u91d1\u75ae\u836f", "\u51b0\u6676\u788e\u7247",
            "\u8c2d\u5bb5\u7389\u7247", "\u6982\u7387\u73e0", "\u7eff\u5b9d\u77f3", "\u9c7c \u9975",
            "\u860a\u8840\u77f3", "\u94dc \u5e01", "\u67f3\u9ebb\u7ebf", "\u786c\u77f3\u9aa8", "\u517d \u76ae",
            "\u52a3\u8d28\u6bdb\u7ebf", "\u85cf\u5b9d\u56fe", "\u9ec4\u82b1\u68a8", "\u8349 \u9c7c"};
      // Prices line up with itemNames by index; the coin (id 8) costs 0.
      this.itemPrices = new int[]{50, 50, 150, 150, 300, 200, 20, 200, 0, 10, 10, 20, 5, 100, 80, 40};
      this.equipNames = new String[]{"\u691b\u86c7\u51a0", "\u7075\u6816\u7532", "\u6697\u5bb5\u8170\u5e26",
            "\u9501\u708e\u62a4\u8155", "\u82cd\u7fe0\u957f\u9774"};
      this.craftRecipes = new String[][]{{"\u517d\u76ae+\u860a\u8840\u77f3", "\u517d\u76ae+\u51b0\u6676\u788e\u7247"},
            {"\u51b0\u6676\u788e\u7247+\u786c\u77f3\u9aa8", "\u860a\u8840\u77f3+\u786c\u77f3\u9aa8"},
            {"\u8c2d\u5bb5\u7389\u7247+\u517d\u76ae", "\u7eff\u5b9d\u77f3+\u52a3\u8d28\u6bdb\u7ebf"},
            {"\u860a\u8840\u77f3+\u67f3\u9ebb\u7ebf", "\u8c2d\u5bb5\u7389\u7247+\u67f3\u9ebb\u7ebf"},
            {"\u7eff\u5b9d\u77f3+\u517d\u76ae", "\u51b0\u6676\u788e\u7247+\u52a3\u8d28\u6bdb\u7ebf"}};
      this.particles = null;
      this.noBaitMessage = false;
      this.fishX = 0;
      this.fishY = 0;
      this.fishVelocity = 0;
      this.fishDir = 0;
      this.fishFrame = 0;
      this.fishState = 0;
      this.fishAnim = 1;
      this.fishTick = 0;
      this.messageTick = 0;
      this.showPickupMsg = false;
      // Full screen mode hides the soft key bar, so the whole 360 by 360 area is drawn by this
      // canvas.
      this.setFullScreenMode(true);
      this.init(midlet);
      new Thread(this).start();
      SpriteSheet.setViewport(0, 0, screenWidth, screenHeight);
   }

   /**
    * Loads the intro resources, creates the title menu, starts the title music and enters state 0.
    * The midlet is kept for later Display and menu calls.
    */
   private void init(MainMidlet midlet) {
      new DataFile();
      this.gameSave = new SaveStore("GCD2");
      GameUtil.loadImage("/other/soundAsk.png");
      GameUtil.loadImage("/F1.png");

      for(int i = 0; i < this.countdownImages.length; ++i) {
         // Builds the paths /other/000.png to /other/009.png; this naming works only while i stays
         // a single digit.
         this.countdownImages[i] = GameUtil.loadImage("/other/00" + i + ".png");
      }

      this.titleScene = new MenuScreen(null, midlet, (byte)1);
      this.music = new MusicPlayer();
      this.music.play("/mid/0.mid", -1);
      // In MIDP, Font.getFont(0, 0, 8) is the system face, plain style, small size.
      this.font = Font.getFont(0, 0, 8);
      if(this.headerImage == null) {
         // headerImage holds the quest marker as a strip of 9 px cells, which drawWorld clips to
         // one cell.
         this.headerImage = GameUtil.loadImage("/fh.png");
      }

      this.midlet = midlet;
      this.logoImage = GameUtil.loadImage("/DLlogo.png");
      this.setGameState((byte)0);
   }

   /**
    * With true, records that the purchase check passed. With false, records the opposite, returns
    * the game to the title with fresh particles, and lets resetGame clear all progress.
    */
   public final void setActivated(boolean activated) {
      if(activated) {
         this.saveLoaded = true;
         this.saveStore.setLoaded(this.saveLoaded);
      } else {
         this.saveLoaded = false;
         this.saveStore.setLoaded(this.saveLoaded);
         this.titleScene = new MenuScreen(null, this.midlet, (byte)1);
         this.lightImage = GameUtil.loadImage("/light.png");
         this.particles = new Particle[40];
         this.setGameState((byte)1);
         this.resetGame();
      }
   }

   /**
    * Performs one slice of a map load. updateGame calls stages 1 to 6 in order as the loading bar
    * passes 40, 60, 80, 100, 120 and 140, so each stage can rely on the ones before it. For
    * example, stage 3 fills the object list that stage 1 created, using the map that stage 2
    * loaded.
    */
   private void loadStage(int stage) {
      if(stage == 1) {
         this.pickupMessages = new Vector();
         this.hintTick = 0;
         this.hintOffset = 0;
         // The hero, its effect sheet, prompts, UI and menu are built only when loadMode asks for
         // them; loads later in the same session skip this block.
         if(this.loadMode == 2 || this.loadMode == 1) {
            this.moveDir = 0;
            DataFile data = new DataFile();
            data.load("/hero");
            this.sprites[0] = new SpriteSheet(data, 0);
            this.sprites[1] = new SpriteSheet(data, 7);
            this.mapNameImage = GameUtil.loadImage("/mapName.png");
            data.load("/promptstr");
            this.promptSprite = new SpriteSheet(data, 0);
            // The hero survives from one load to the next, so only the first load creates him.
            if(this.hero == null) {
               this.hero = new Hero(this);
               this.hero.setKind(0);
            }

            this.cameraTarget = this.hero;
            // Keeps the hero 48 px left of the screen centre, so more of the map ahead of him is
            // visible.
            this.camOffsetX = 48;
            if(this.loadMode == 2) {
               // The indices read here line up with the argument positions of gameSave.save in the
               // save prompt. Level is the fourth argument and slot 3, through itemCount as the
               // twenty-first and slot 20, so the two lists must change together.
               int[] saved = this.gameSave.readSave();
               this.hero.level = saved[3];
               this.hero.hunger = saved[4];
               this.hero.maxHunger = saved[5];
               this.hero.hp = saved[6];
               this.hero.maxHp = saved[7];
               this.hero.attack = saved[8];
               this.hero.defense = saved[9];
               this.hero.skill = saved[10];
               this.hero.exp = saved[11];
               this.hero.expNeeded = saved[12];
               this.hero.gold = saved[13];
               this.hero.silver = saved[14];
               this.taskIndex = saved[15];
               this.killCount = saved[16];
               this.targetCount = saved[17];
               this.targetType = saved[18];
               this.storyId = saved[19];
               this.hero.itemCount = saved[20];
               // Equipment levels, bonuses and bag contents are stored apart from the numeric
               // slots and are read straight into the hero's own arrays.
               this.gameSave.loadEquip(this.hero.levels, this.hero.bonuses, this.hero.items);
            }

            this.arrowUpImage = GameUtil.loadImage("/UP.png");
            if(this.sprites[21] == null) {
               data.load("/point");
               this.sprites[21] = new SpriteSheet(data, 0);
               data.close();
            }

            // Three UI images: 0 is the top panel, 1 the full-hunger icon, 2 the bottom bar.
            this.uiImages = new Image[this.uiImageCount];

            for(int i = 0; i < this.uiImages.length; ++i) {
               this.uiImages[i] = GameUtil.loadImage("/UI/ui" + i + ".png");
            }

            this.gameMenu = new MenuScreen(null, this.midlet, (byte)2);
         }

         this.needsRedraw = true;
         if(this.objects != null) {
            for(int i = 0; i < this.objects.size(); ++i) {
               this.objects.elementAt(i);
            }
         }

         // Each load starts with an empty object list, which stage 3 then fills.
         this.objects = null;
         this.objects = new Vector();
         // A hero who reached 0 hp comes back with full hp.
         if(this.hero.hp == 0) {
            this.hero.hp = this.hero.maxHp;
         }

         this.hero.setAnim(0);
         this.hero.setVelocity(0, 0);
         cameraX = 0;
         cameraY = 0;
         // Clears every floating number: a fresh table of 20 slots by 9 ints.
         effects = new int[20][9];
         // The digit images are static and are loaded once per run.
         if(numberImages == null) {
            numberImages = new Image[4];

            for(int i = 0; i < numberImages.length; ++i) {
               numberImages[i] = GameUtil.loadImage("/Number" + i + ".png");
            }
         }

         this.talkImages = new Image[7];

         for(int i = 0; i < this.talkImages.length; ++i) {
            this.talkImages[i] = GameUtil.loadImage("/" + i + ".png");
         }

         this.talkBubble = GameUtil.loadImage("/talk.png");
         // Task texts are read once. Entries 0 to 44 of /task1 go into three rows of 15, so entry
         // 31 lands in taskTexts[2][1]. Row 0 of /task2 gives taskTargets.
         if(this.taskTexts == null) {
            this.taskTexts = new String[3][15];
            DataFile data = new DataFile();
            data.load("/task1");

            for(int i = 0; i < 45; ++i) {
               if(i >= 30) {
                  this.taskTexts[2][i - 30] = data.readString(i);
               } else if(i >= 15) {
                  this.taskTexts[1][i - 15] = data.readString(i);
               } else {
                  this.taskTexts[0][i] = data.readString(i);
               }
            }

            data.load("/task2");
            this.taskTargets = data.readShorts(0);
            this.taskBox = new DialogBox(this.font);
            // The task box shows the current task's text wrapped to 150 px; advanceTask replaces
            // it when the task changes.
            this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
         }
      } else if(stage == 2) {
         if(this.arrowsImage == null) {
            this.arrowsImage = GameUtil.loadImage("/arrows.png");
         }

         // Area-specific sheets are loaded here: NPCs and the save point for area 0; boat, fish
         // and rod for area 1; the cemetery for area 2. Each branch loads its /mapN data last,
         // because sprites[3], built after the branch, takes whatever data currently holds.
         if(this.loadMode == 2 || this.loadMode == 1) {
            DataFile data = new DataFile();
            if(this.mapIndex == 0) {
               data.load("/saveing");
               this.sprites[22] = new SpriteSheet(data, 0);
               data.load("/npc");
               this.sprites[11] = new SpriteSheet(data, 0);
               // NPC types 11 to 16 all share one sheet object.
               this.sprites[12] = this.sprites[11];
               this.sprites[13] = this.sprites[11];
               this.sprites[14] = this.sprites[11];
               this.sprites[15] = this.sprites[11];
               this.sprites[16] = this.sprites[11];
               data.load("/map1");
               this.mapBackground = GameUtil.loadImage("/MBG1.png");
            } else if(this.mapIndex == 1) {
               data.load("/boat");
               this.sprites[17] = new SpriteSheet(data, 0);
               data.load("/fish");
               this.sprites[18] = new SpriteSheet(data, 0);
               this.sprites[19] = this.sprites[18];
               data.load("/fishpole");
               this.sprites[26] = new SpriteSheet(data, 0);
               data.load("/map2");
               this.mapBackground = GameUtil.loadImage("/MBG2.png");
            } else if(this.mapIndex == 2) {
               data.load("/cemetery");
               this.sprites[27] = new SpriteSheet(data, 0);
               data.load("/map3");
               this.mapBackground = GameUtil.loadImage("/MBG3.png");
            } else if(this.mapIndex == 3) {
               data.load("/map4");
               this.mapBackground = GameUtil.loadImage("/MBG4.png");
            }

            // Scales the backdrop to 360 by 320, leaving 40 px at the bottom for the UI bar.
            this.mapBackground = GameUtil.scaleImage(this.mapBackground, screenWidth, screenHeight - 40);
            this.sprites[3] = new SpriteSheet(data, 0);
            data.close();
            if(this.worldMap == null) {
               this.worldMap = new WorldMap(3);
               this.worldMap.canvas = this;
            }
         }

         // The world map takes the sub area chosen in updateGame before init reads it.
         this.worldMap.mapSub = this.mapSubIndex;
         this.worldMap.init();
         // Moves the bar from 60 to 75, so the next +5 reaches 80 and stage 3 runs on the
         // following tick.
         this.transitionX = 75;
      } else if(stage == 3) {
         DataFile data = new DataFile();
         data.load("/die");
         this.dieSprite = new SpriteSheet(data, 0);
         data.load("/prop");
         this.sprites[28] = new SpriteSheet(data, 0);
         data.close();
         this.objectCount = 0;
         // Props come from row mapSubIndex of /propData<mapIndex>. A row holds kind, category, x,
         // y, facing, action, state, and for category 15 also a variant. y gets 48 added, the same
         // offset used for enemies. Category 15 props also remember their start point.
         if(data.load("/propData" + this.mapIndex)) {
            short[][] rows = data.readRows(this.mapSubIndex);
            if(rows != null) {
               for(int i = 0; i < rows.length; ++i) {
                  Pickup prop = new Pickup(this);
                  prop.setKind(rows[i][0]);
                  prop.posX = rows[i][2];
                  prop.posY = rows[i][3] + 48;
                  prop.category = (byte)rows[i][1];
                  prop.setFacing(rows[i][4]);
                  prop.action = rows[i][5];
                  prop.state = (byte)rows[i][6];
                  if(prop.category == 15) {
                     prop.variant = (byte)rows[i][7];
                     prop.homeX = prop.posX;
                     prop.homeY = prop.posY;
                  }

                  // During task 14, props of type 12 are left off the map.
                  if(this.taskIndex != 14 || prop.type != 12) {
                     this.objects.addElement(prop);
                  }
               }
            }

            this.objectCount = this.objects.size();
         }

         // Enemy sheets 5 to 10 are dropped, so that only the ones this map needs get loaded
         // below.
         if(this.sprites[5] != null) {
            this.sprites[5] = null;
         }

         if(this.sprites[6] != null) {
            this.sprites[6] = null;
         }

         if(this.sprites[7] != null) {
            this.sprites[7] = null;
         }

         if(this.sprites[8] != null) {
            this.sprites[8] = null;
         }

         if(this.sprites[9] != null) {
            this.sprites[9] = null;
         }

         if(this.sprites[10] != null) {
            this.sprites[10] = null;
         }

         // Boss maps replace the normal enemy list. Task 12 in area 2, sub 1 spawns a bandit king
         // with 4000 hp; task 5 in area 0, sub 1 spawns a pig king with 2000 hp. Both start at x
         // 400 facing left and hit with strength 40.
         if(this.taskIndex == 12 && this.mapIndex == 2 && this.mapSubIndex == 1) {
            data.load("/banditking");
            this.sprites[6] = new SpriteSheet(data, 0);
            data.close();
            Monster boss = new Monster(this);
            boss.setSpriteId(6);
            boss.posX = 400;
            boss.posY = 303;
            boss.setFacing(dirLeft);
            boss.maxHp = 4000;
            boss.hp = 4000;
            boss.maxMp = 0;
            boss.mp = 0;
            boss.speed = 30;
            boss.setAnim(1);
            boss.attack = new Attack((byte)0, boss, 40);
            this.objects.addElement(boss);
         } else if(this.taskIndex == 5 && this.mapIndex == 0 && this.mapSubIndex == 1) {
            data.load("/pigking");
            this.sprites[10] = new SpriteSheet(data, 0);
            data.close();
            Monster boss = new Monster(this);
            boss.setSpriteId(10);
            boss.posX = 400;
            boss.posY = 303;
            boss.setFacing(dirLeft);
            boss.maxHp = 2000;
            boss.hp = 2000;
            boss.maxMp = 0;
            boss.mp = 0;
            boss.speed = 20;
            boss.setAnim(1);
            boss.attack = new Attack((byte)0, boss, 40);
            this.objects.addElement(boss);
         } else if(data.load("/enemyData" + this.mapIndex)) {
            short[][] rows = data.readRows(this.mapSubIndex);
            data.close();
            if(rows != null) {
               for(int i = 0; i < rows.length; ++i) {
                  Monster enemy = new Monster(this);
                  if(rows[i][0] == 5 && this.sprites[5] == null) {
                     data.load("/pig");
                     this.sprites[5] = new SpriteSheet(data, 0);
                     data.close();
                  } else if(rows[i][0] == 6 && this.sprites[6] == null) {
                     data.load("/banditking");
                     this.sprites[6] = new SpriteSheet(data, 0);
                     data.close();
                  } else if(rows[i][0] == 7 && this.sprites[7] == null) {
                     data.load("/thief");
                     // Types 7 and 8 both come from /thief. Type 7 passes extra constructor
                     // arguments, so its sheet is built differently from type 8's.
                     this.sprites[7] = new SpriteSheet(data, 7, 6);
                     data.close();
                  } else if(rows[i][0] == 8 && this.sprites[8] == null) {
                     data.load("/thief");
                     this.sprites[8] = new SpriteSheet(data, 0);
                     data.close();
                  } else if(rows[i][0] == 9 && this.sprites[9] == null) {
                     data.load("/guard");
                     this.sprites[9] = new SpriteSheet(data, 0);
                     data.close();
                  } else if(rows[i][0] == 10 && this.sprites[10] == null) {
                     data.load("/pigking");
                     this.sprites[10] = new SpriteSheet(data, 0);
                     data.close();
                  }

                  enemy.setSpriteId(rows[i][0]);

                  enemy.posX = rows[i][1];
                  enemy.posY = rows[i][2] + 48;
                  enemy.setFacing(rows[i][3]);
                  enemy.hp = enemy.maxHp = rows[i][4];
                  enemy.mp = enemy.maxMp = rows[i][5];
                  enemy.speed = rows[i][6];
                  // Type 10 hits with strength 40; every other listed type hits with 10.
                  if(rows[i][0] == 10) {
                     enemy.attack = new Attack((byte)0, enemy, 40);
                  } else {
                     enemy.attack = new Attack((byte)0, enemy, 10);
                  }

                  this.objects.addElement(enemy);
               }
            }

            data.close();
         }

         // Moves the bar from 80 to 95, so stage 4 runs at 100 on the next tick.
         this.transitionX = 95;
      } else if(stage == 4) {
         if(this.dropItems != null) {
            this.dropItems.removeAllElements();
         }
      } else if(stage == 5) {
         // Places the camera on the hero before the field appears.
         this.clampCamera(this.hero);
      } else if(stage == 6) {
         // Later loads in this session skip the hero and UI setup of stage 1.
         this.loadMode = 0;
      }

   }

   /**
    * Draws the current state. While paused it draws only a black screen with a resume hint, until
    * key 5 or select clears paused. Anchor values are Graphics constants: 17 is top centre, 3
    * centred, 20 top left, 33 bottom centre, 40 bottom right.
    */
   public final void paint(Graphics g) {
      if(this.paused) {
         g.setColor(0);
         g.setClip(0 + screenShiftX, 0, screenWidth, screenHeight);
         g.fillRect(0 + screenShiftX, 0, screenWidth, screenHeight);
         g.setColor(16777215);
         g.drawString("\u6309\u786e\u5b9a\u952e\u8fd4\u56de\u6e38\u620f", centerX + screenShiftX, centerY, 17);
      } else {
         g.setFont(this.font);
         switch(this.gameState) {
         case 0:
            // The logo shows for the first 30 ticks. After that comes the music question, with
            // labels for the left soft key (yes) and the right soft key (no).
            if(this.introTimer < 30) {
               g.setColor(16777215);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.drawImage(this.logoImage, centerX, centerY, 3);
            } else {
               g.setColor(0);
               g.fillRect(0 + screenShiftX, 0, screenWidth, screenHeight);
               g.setColor(16777215);
               g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", centerX + screenShiftX, centerY, 17);
               g.drawString("\u662f", 0 + screenShiftX, screenHeight - 20, 0);
               g.drawString("\u5426", screenWidth + screenShiftX - 20, screenHeight - 20, 0);
            }
            break;
         case 1:
            this.titleScene.paint(g);
            this.drawParticles(g);
            break;
         case 2:
            g.setColor(0);
            g.fillRect(0 + screenShiftX, 0, screenWidth, screenHeight);
            // The hero walks along with the bar: his x is transitionX, and his frame cycles
            // through six.
            this.sprites[0].draw(this.transitionX, screenHeight - 50, 1, this.transitionX % 6, 0, g);
            g.setColor(16777215);
            g.fillRect(0, screenHeight - 40, screenWidth, 4);
            g.drawString("\u52a0\u8f7d\u4e2d ...  ", centerX - 30, screenHeight - 60, 0);
            // The bar fill is clipped to transitionX, so it grows 5 px per tick until transitionX
            // reaches 360 and the load ends.
            g.setClip(0, screenHeight - 40, this.transitionX, 4);
            g.setColor(255);
            g.fillRect(0, screenHeight - 40 + 1, this.transitionX, 4 - 2);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16776960);
            g.drawString("\u6e38\u620f\u5c0f\u5e2e\u52a9", centerX + screenShiftX, 20, 17);
            // The tip is drawn in a window from y 60 down to 60 px above the bottom; tipIndex
            // scrolls it up 60 px per step.
            this.hintBox.drawText(g, centerX, 60 - this.tipIndex * 60, 20, 60, screenHeight - 120, 1);
            break;
         case 3:
            g.setColor(0);
            g.fillRect(0 + screenShiftX, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            if(this.chapterPhase != -1) {
               // Phase 0 reveals the title by letting the clip height grow with animTick. Once
               // animTick/30 passes the title's line count, it switches to fixed title and
               // subtitle strings and moves to phase 1, making the phase change inside paint.
               if(this.chapterPhase == 0) {
                  if(this.animTick / 30 > this.chapterTitle.lineCount) {
                     this.chapterPhase = 1;
                     this.animTick = 1;
                     this.chapterSubtitle = new DialogBox(this.font);
                     this.chapterTitle.setText("\u7b2c/\u4e00/\u7ae0", screenWidth - 20, 0);
                     this.chapterSubtitle.setText("\u6b8b/\u9b42/\u5203", screenWidth - 20, 0);
                     this.chapterTitle.setColors(16777215, 16777215);
                     this.chapterSubtitle.setColors(16777215, 16777215);
                  } else {
                     g.setColor(16777215);
                     g.drawString("\u8df3\u8fc7", screenWidth - 50 + screenShiftX, screenHeight - 24, 0);
                     g.setClip(0, 50, screenWidth, this.animTick);
                     this.chapterTitle.drawText(g, centerX, 50, 20, 40, screenHeight - 80, 1);
                  }

                  this.drawParticles(g);
                  // Returns early, so the phase 1 drawing does not run in the same frame as the
                  // switch.
                  return;
               }

               if(this.chapterPhase == 1) {
                  g.setColor(16777215);
                  g.drawLine(centerX, 80, centerX, 220);
                  g.setClip(0, 0, centerX, screenHeight);
                  // Phase 1 slides the title left 2 px per tick, stopping at 30; each half is
                  // clipped to its own side of the centre line. The subtitle starts after tick 15
                  // and slides right the same way. At animTick 10 the title sits 20 px left of
                  // centre.
                  this.chapterTitle.drawText(g, centerX - (this.animTick < 15?this.animTick * 2:30), 120, 20, 40, screenHeight - 80, 1);
                  if(this.animTick > 15) {
                     g.setClip(centerX, 0, screenWidth, screenHeight);
                     this.chapterSubtitle.drawText(g, centerX + (this.animTick < 30?(this.animTick - 15) * 2:30), 120, 20, 40, screenHeight - 80, 1);
                  }

                  // After tick 60 the phase becomes 3, and updateGame leaves the card on its next
                  // tick.
                  if(this.animTick > 60) {
                     this.chapterPhase = 3;
                     this.animTick = 1;
                  }
               }
            }
            break;
         case 4:
            // Until the opening wipe has crossed the screen, only the wipe is drawn.
            if(this.wipeInX < screenWidth && this.drawWipeOpen(g)) {
               return;
            }

            this.drawWorld(g);
            // The aura image goes into all four corners with transforms none, mirror,
            // mirror-rotate-180 and rotate-180, so each copy faces inward. Drawing only on even
            // auraTick makes it blink.
            if(this.hero.showAura && this.hero.auraTick % 2 == 0) {
               g.drawRegion(this.hero.auraImage, 0, 0, 108, 99, 0, 0, 0, 20);
               g.drawRegion(this.hero.auraImage, 0, 0, 108, 99, 2, screenWidth, 0, 24);
               g.drawRegion(this.hero.auraImage, 0, 0, 108, 99, 1, 0, screenHeight, 36);
               g.drawRegion(this.hero.auraImage, 0, 0, 108, 99, 3, screenWidth, screenHeight, 40);
            }

            if(this.showPickupMsg) {
               // Each message is shown for 21 frames and removed once its age passes 20. Removal
               // steps i back so the message that moves into the slot is not skipped. The colour
               // alternates every frame.
               for(int i = 0; i < this.pickupMessages.size(); ++i) {
                  if(((int[])this.pickupMessages.elementAt(i))[1] > 20) {
                     this.pickupMessages.removeElementAt(i);
                     --i;
                  } else {
                     if(((int[])this.pickupMessages.elementAt(i))[1] % 2 == 0) {
                        g.setColor(255);
                     } else {
                        g.setColor(16711680);
                     }

                     // Coin pickups (id 8) get their own prefix. A full bag shows its warning once
                     // and then clears bagFull.
                     if(((int[])this.pickupMessages.elementAt(i))[0] == 8) {
                        g.drawString("\u83b7\u5f97\uff1a5" + this.itemNames[((int[])this.pickupMessages.elementAt(i))[0]], 10, 61 + i * (this.font.getHeight() + 1), 0);
                     } else if(this.hero.bagFull) {
                        g.drawString("\u80cc\u5305\u6ca1\u6709\u4f4d\u7f6e\uff0c\u65e0\u6cd5\u83b7\u5f97\uff01" + this.itemNames[((int[])this.pickupMessages.elementAt(i))[0]], 10, 61 + i * (this.font.getHeight() + 1), 0);
                        this.hero.bagFull = false;
                     } else {
                        g.drawString("\u83b7\u5f97\uff1a" + this.itemNames[((int[])this.pickupMessages.elementAt(i))[0]], 10, 61 + i * (this.font.getHeight() + 1), 0);
                     }

                     ((int[])this.pickupMessages.elementAt(i))[1]++;
                  }
               }

               if(this.pickupMessages.size() == 0) {
                  this.showPickupMsg = false;
               }
            }

            if(this.noBaitMessage) {
               this.promptSprite.drawFrame(centerX, centerY, 2, 0, g);
            }

            // The save confirmation shows for 20 frames, and the count is kept here in paint.
            if(this.saveMessageShown) {
               this.promptSprite.drawFrame(centerX, centerY, 4, 0, g);
               GameUtil.drawText(g, "\u5b58\u50a8\u6210\u529f", centerX, centerY - 10, 33, 16711680);
               ++this.saveMsgTick;
               if(this.saveMsgTick > 20) {
                  this.saveMsgTick = 0;
                  this.saveMessageShown = false;
               }
            }

            // The closing wipe is drawn over the finished frame; wipeOutX starts at screenWidth
            // after every setGameState.
            if(this.wipeOutX > 0) {
               this.drawWipeClose(g);
               return;
            }
            break;
         case 5:
            this.drawWorld(g);
            this.gameMenu.paint(g);
            break;
         case 6:
         case 12:
         case 13:
         case 15:
         case 16:
         case 17:
         default:
            break;
         case 7:
            g.setColor(0);
            g.fillRect(0 + screenShiftX, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("\u6e38\u620f\u7ed3\u675f", centerX, centerY, 33);
            g.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", screenWidth, screenHeight, 40);
            break;
         case 8:
            g.setColor(0);
            g.fillRect(0 + screenShiftX, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            // The heading is drawn twice, 1 px apart, to make it look bold.
            g.drawString("\u5f85 \u7eed", centerX, centerY / 2, 17);
            g.drawString("\u5f85 \u7eed", centerX - 1, centerY / 2, 17);
            // The credits scroll up from y 260 as animTick grows. When drawText returns false, the
            // game resets to the title and its music.
            if(!this.chapterTitle.drawText(g, centerX + screenShiftX, 260 - this.animTick, 20, centerY, centerY - 60, 1)) {
               this.chapterTitle = null;
               this.titleScene = new MenuScreen(null, this.midlet, (byte)1);
               this.lightImage = GameUtil.loadImage("/light.png");
               this.particles = new Particle[40];
               this.setGameState((byte)1);
               this.music.stop();
               this.resetGame();
               this.music.play("/mid/0.mid", -1);
               if(soundOn) {
                  this.music.resume();
               }

               this.animTick = 0;
            }
            break;
         case 9:
            this.drawCountdown(g);
            break;
         case 10:
            this.drawWorld(g);
            this.drawSavePrompt(g);
            break;
         case 11:
            g.setColor(0);
            g.fillRect(0 + screenShiftX, 0, screenWidth, screenHeight);
            break;
         case 14:
            if(this.drawWipeOpen(g)) {
               return;
            }

            g.setColor(0);
            g.fillRect(0 + screenShiftX, 0, screenWidth, screenHeight);
            // Seconds left, at the top centre; drawNumber treats x as the left edge of the last
            // digit.
            this.drawNumber(g, numberImages[1], centerX, 30, this.fishingTimer, numberImages[1].getWidth() / 10, numberImages[1].getHeight());
            g.setColor(255);
            // Play area 320 px wide and 200 px high. updateGame lets the fish escape once it comes
            // within 20 px of either screen edge.
            g.drawRect(20, 60, screenWidth - 40, 200);
            g.setColor(16777215);
            // The line runs from the rod tip at the top centre to the fish.
            g.drawLine(centerX, 60, this.fishX, this.fishY);
            this.fishingSprite.draw(this.fishX, this.fishY, this.fishDir, this.fishTick % 3, 0, g);
            // Overlay by fishState: 0 shows instructions, 2 the escape message, 4 and 5 the catch
            // or a full bag warning, each in a prompt frame.
            if(this.fishState == 0) {
               g.setColor(0);
               g.fillRect(10, centerY - 60, screenWidth - 20, 90);
               g.setColor(16777215);
               g.drawRect(10, centerY - 60, screenWidth - 20, 90);
               g.drawString("\u5728\u6709\u6548\u7684\u65f6\u95f4\u5185\uff0c", centerX, centerY - 30, 33);
               g.drawString("\u6309\u4f4f4 6\u6216\u65b9\u5411\u952e\u3002", centerX, centerY - 10, 33);
               g.drawString("\u62fd\u4f4f\u9c7c\u7ebf\u4e0d\u8ba9\u9c7c\u8131\u79bb\u6846\u5185\u3002", centerX, centerY + 10, 33);
            } else if(this.fishState == 2) {
               this.promptSprite.drawFrame(centerX, centerY, 4, 0, g);
               GameUtil.drawText(g, "\u9c7c\u8dd1\u4e86\u2026\u2026", centerX, centerY - 10, 33, 16711680);
            } else if(this.fishState == 4) {
               this.promptSprite.drawFrame(centerX, centerY, 4, 0, g);
               if(this.hero.bagFull) {
                  GameUtil.drawText(g, "\u80cc\u5305\u6ca1\u6709\u4f4d\u7f6e\uff01", centerX, centerY - 10, 33, this.messageTick % 2 == 0?16777215:16711680);
                  this.hero.bagFull = false;
               } else {
                  GameUtil.drawText(g, "\u83b7\u5f97\u8349\u9c7c\u3002", centerX, centerY - 10, 33, 255);
               }
            } else if(this.fishState == 5) {
               this.promptSprite.drawFrame(centerX, centerY, 4, 0, g);
               if(this.hero.bagFull) {
                  GameUtil.drawText(g, "\u80cc\u5305\u6ca1\u6709\u4f4d\u7f6e\uff01", centerX, centerY - 10, 33, this.messageTick % 2 == 0?16777215:16711680);
                  this.hero.bagFull = false;
               } else {
                  GameUtil.drawText(g, "\u83b7\u5f97\u9ec4\u82b1\u68a8!", centerX, centerY - 10, 33, this.messageTick % 2 == 0?255:16711680);
               }
            }

            if(this.textActive) {
               this.drawDialog(g);
            }

            this.drawWipeClose(g);
            break;
         case 18:
            // World map: the background, the cursor beside the selected region, then one label for
            // each unlocked region, cut from a strip of 21 px rows where row i belongs to region
            // i.
            g.drawImage(this.worldImages[0], 0, 0, 20);
            g.drawImage(this.worldImages[2], this.worldCursorPos[this.mapIndex][0] + 60, this.worldCursorPos[this.mapIndex][1] + 20, 20);

            for(int i = 0; i < this.mapCount; ++i) {
               g.setClip(this.worldAreaPos[i][0] + 60, this.worldAreaPos[i][1] + 20, 60, 21);
               g.drawImage(this.worldImages[1], this.worldAreaPos[i][0] + 60, this.worldAreaPos[i][1] - i * 21 + 20, 20);
            }

            // Choosing a region starts drawWipeOut, which ends with the loading tip.
            if(this.transitioning) {
               g.setClip(0, 0, screenWidth, screenHeight);
               this.drawWipeOut(g);
            }
            break;
         case 19:
            g.setColor(0);
            g.fillRect(0 + screenShiftX, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, screenHeight - 40, screenWidth, 4);
            // Story loading screen: the caption from chapterNames[storyId] above the same style of
            // bar as state 2, without the walking hero or the tip.
            g.drawString(this.chapterNames[this.storyId], centerX - 30, screenHeight - 70, 0);
            g.setClip(0, screenHeight - 40, this.transitionX, 4);
            g.setColor(255);
            g.fillRect(0, screenHeight - 40 + 1, this.transitionX, 4 - 2);
            break;
         case 20:
            this.drawStage(g);
         }

      }
   }

   /**
    * Advances the current state by one tick. run calls it before each repaint unless the game is
    * paused.
    */
   private void updateGame() {
      switch(this.gameState) {
      case 0:
         ++this.introTimer;
         break;
      case 1:
         if(this.particles != null) {
            this.updateParticles();
         }
         break;
      case 2:
         this.transitionX += 5;
         // Stage calls depend on exact bar values, so transitionX must start at a multiple of 5
         // below 40; it is set back to 0 whenever a load ends.
         if(this.transitionX == 40) {
            // The first load after the world map keeps the chosen sub area. Later loads move one
            // sub area forward (direction 0) or back (direction 1). Direction -1, set after story
            // scenes, reloads the same sub area.
            if(this.enteredMap) {
               if(this.worldMap.direction == 0) {
                  ++this.mapSubIndex;
                  ++this.worldMap.areaIndex;
               } else if(this.worldMap.direction == 1) {
                  --this.mapSubIndex;
                  --this.worldMap.areaIndex;
               }
            } else {
               this.enteredMap = true;
            }

            if(this.loadMode == 0) {
               this.loadMode = 1;
            }

            this.loadStage(1);
         } else if(this.transitionX == 60) {
            this.loadStage(2);
         } else if(this.transitionX == 80) {
            this.loadStage(3);
         } else if(this.transitionX == 100) {
            this.loadStage(4);
         } else if(this.transitionX == 120) {
            this.loadStage(5);
         } else if(this.transitionX == 140) {
            this.loadStage(6);
         } else if(this.transitionX >= screenWidth) {
            if(this.worldMap.direction == 1) {
               this.hero.posX = this.worldMap.mapWidth - 80;
               this.hero.setFacing(dirLeft);
               this.focusCamera(this.hero);
            }

            if(soundOn) {
               this.music.resume();
            }

            // Arrival in area 0, sub area 2 checks the purchase record and, when there is none,
            // makes the purchase screen the current display.
            if(this.mapIndex == 0 && this.mapSubIndex == 2) {
               if(this.saveStore == null) {
                  this.saveStore = new SaveStore("GCD3_Dangle");
               }

               this.saveLoaded = this.saveStore.hasSave();
               if(!this.saveLoaded) {
                  this.purchaseScreen = new PurchaseScreen(this.midlet, this, this.codeA, this.codeB, this.codeC, this.codeD, this.price, this.gameTitle, this.promoText, this.servicePhone);
                  this.purchaseScreen.canvas = this;
                  Display.getDisplay(this.midlet).setCurrent(this.purchaseScreen);
               }
            }

            this.setGameState((byte)4);
            this.transitionX = 0;
            // Story triggers on arrival override the field state: task 12 in area 2, sub 1 and
            // story 20 in area 3, sub 4 go straight to a story scene.
            if(this.taskIndex == 12 && this.mapIndex == 2 && this.mapSubIndex == 1) {
               this.needsRedraw = false;
               this.setGameState((byte)19);
            }

            if(this.storyId == 20 && this.mapIndex == 3 && this.mapSubIndex == 4) {
               this.setGameState((byte)19);
            }
         }
         break;
      case 3:
         if(this.particles != null) {
            this.updateParticles();
         }

         // animTick grows by 2 per tick here, so the 60-tick span of phase 1 takes about 30
         // updates.
         this.animTick += 2;
         if(this.chapterPhase == -1) {
            if(this.animTick > 10) {
               this.chapterPhase = 0;
               this.animTick = 1;
            }
         } else if(this.chapterPhase == 3) {
            if(this.storyId == 0) {
               this.setGameState((byte)19);
            } else if(this.storyId == 20) {
               this.showLoadTip();
            } else {
               this.setGameState((byte)4);
            }

            this.chapterPhase = -1;
            this.animTick = 1;
            this.music.stop();
            this.music.play("/mid/1.mid", -1);
            this.chapterTitle = null;
            if(this.particles != null) {
               for(int i = 0; i < this.particles.length; ++i) {
                  if(this.particles[i] != null) {
                     this.particles[i].release();
                     this.particles[i] = null;
                  }
               }

               this.particles = null;
            }
         }
         break;
      case 4:
         // Field play is frozen while a wipe or fade runs.
         if(this.transitioning) {
            return;
         }

         this.updateHudScroll();
         if(this.attacking) {
            // A skill attack lasts 15 frames; after that, input and the camera are freed again.
            if(this.attackFrames == 15) {
               this.hero.skillActive = false;
               this.attacking = false;
               this.attackLocked = false;
               this.attackFrames = 0;
            }

            if(this.attacking) {
               ++this.attackFrames;
            }
         }

         // The hero decides, moves and then updates his animation, in that order, before any other
         // object.
         this.hero.updateLogic();
         this.hero.move();
         this.hero.update();
         // Drops the current target when the hero can no longer interact with it, and hides the
         // pointer icon with it.
         if(this.targetObjectIndex != -1 && !this.hero.isTargetValid((Actor)this.objects.elementAt(this.targetObjectIndex))) {
            this.targetObjectIndex = -1;
            this.selectionIcon = -1;
            this.selectionTimer = 0;
         }

         if(this.objects != null) {
            for(int i = 0; i < this.objects.size(); ++i) {
               ((Actor)this.objects.elementAt(i)).tick();
               // The types listed here are NPCs and props, handled as Pickup in the else branch;
               // any other type is treated as a Monster.
               if(((Actor)this.objects.elementAt(i)).type != 22 && ((Actor)this.objects.elementAt(i)).type != 23 && ((Actor)this.objects.elementAt(i)).type != 24 && ((Actor)this.objects.elementAt(i)).type != 24 && ((Actor)this.objects.elementAt(i)).type != 24 && ((Actor)this.objects.elementAt(i)).type != 24 && ((Actor)this.objects.elementAt(i)).type != 24 && ((Actor)this.objects.elementAt(i)).type != 24 && ((Actor)this.objects.elementAt(i)).type != 11 && ((Actor)this.objects.elementAt(i)).type != 12 && ((Actor)this.objects.elementAt(i)).type != 13 && ((Actor)this.objects.elementAt(i)).type != 14 && ((Actor)this.objects.elementAt(i)).type != 15 && ((Actor)this.objects.elementAt(i)).type != 16 && ((Actor)this.objects.elementAt(i)).type != 25 && ((Actor)this.objects.elementAt(i)).type != 27 && ((Actor)this.objects.elementAt(i)).type != 19 && ((Actor)this.objects.elementAt(i)).type != 18 && ((Actor)this.objects.elementAt(i)).type != 26 && ((Actor)this.objects.elementAt(i)).type != 17) {
                  // Only objects within 200 px of the visible screen can be touched by the hero.
                  if(((Actor)this.objects.elementAt(i)).posX - cameraX > -200 && ((Actor)this.objects.elementAt(i)).posX - cameraX < screenWidth + 200 && ((Actor)this.objects.elementAt(i)).posY - cameraY > -200 && ((Actor)this.objects.elementAt(i)).posY - cameraY < screenHeight + 200) {
                     this.hero.touchObject(i);
                  }

                  Monster enemy = (Monster)this.objects.elementAt(i);
                  if(enemy.needsUpdate) {
                     enemy.updateLogic();
                  }

                  enemy.move();
                  enemy.update();
                  // A dead monster (action 5 with its animation done) hands out its rewards and is
                  // then removed.
                  if(enemy.action == 5 && enemy.done) {
                     if(enemy.type == 5 || enemy.type == 7 || enemy.type == 8 || enemy.type == 9) {
                        // every kill drops a coin, with a chance of an extra random material
                        int[] drop = new int[4];
                        drop[0] = this.dropTable[0][8];
                        drop[1] = enemy.posX - 10;
                        drop[2] = enemy.posY;
                        drop[3] = 0;
                        this.dropItems.addElement(drop);
                        // One roll against 30%. On success another drop is added, with an item id
                        // taken from dropTable by randomInt(9, 13).
                        if(GameUtil.randomInt(0, 100) < this.dropChances[0]) {
                           int[] bonus = new int[4];
                           bonus[0] = this.dropTable[0][GameUtil.randomInt(9, 13)];
                           bonus[1] = enemy.posX;
                           bonus[2] = enemy.posY;
                           bonus[3] = 0;
                           this.dropItems.addElement(bonus);
                        }
                     }

                     // Levels stop at 10. Reaching expNeeded doubles it (100 becomes 200) and
                     // grants +2 attack, +1 skill, +10 max hp and a full heal; exp itself is not
                     // reduced.
                     if(this.hero.level < 10) {
                        this.hero.exp += enemy.expValue;
                        if(this.hero.exp >= this.hero.expNeeded) {
                           this.hero.levelUp = true;
                           this.hero.expNeeded *= 2;
                           ++this.hero.level;
                           this.hero.attack += 2;
                           ++this.hero.skill;
                           this.hero.maxHp += 10;
                           this.hero.hp = this.hero.maxHp;
                        }
                     }

                     // Kills count only on a kill task and only for the right type. The increment
                     // comes after both checks, so other kills leave killCount alone. Reaching the
                     // target sets targetType to -1.
                     if(this.taskTargets[this.taskIndex] == 1 && enemy.type == this.targetType && ++this.killCount >= this.targetCount) {
                        this.targetType = -1;
                     }

                     // A bandit king's death, or a guard's death in story 11, opens the next story
                     // scene.
                     if(enemy.type == 6) {
                        if(this.storyId == 16 && this.mapIndex == 2 && this.mapSubIndex == 1) {
                           this.setGameState((byte)19);
                           this.needsRedraw = true;
                        } else {
                           this.setGameState((byte)19);
                        }
                     } else if(enemy.type == 9 && this.storyId == 11) {
                        this.setGameState((byte)19);
                     }

                     // Stepping i back keeps the loop on the element that moved into this slot.
                     this.objects.removeElementAt(i);
                     --i;
                  }
               } else {
                  if(((Actor)this.objects.elementAt(i)).posX - cameraX > -200 && ((Actor)this.objects.elementAt(i)).posX - cameraX < screenWidth + 200 && ((Actor)this.objects.elementAt(i)).posY - cameraY > -200 && ((Actor)this.objects.elementAt(i)).posY - cameraY < screenHeight + 200) {
                     this.hero.touchObject(i);
                  }

                  Pickup prop = (Pickup)this.objects.elementAt(i);
                  // Category 19 runs its full logic only once done is set. Categories 9, 10, 11,
                  // 14 and 15 move and animate. A prop whose state is 99 is removed.
                  if(prop.category == 19 && prop.done) {
                     prop.updateLogic();
                     prop.move();
                     prop.update();
                  } else if(prop.category == 9 || prop.category == 10 || prop.category == 11 || prop.category == 14 || prop.category == 15) {
                     prop.move();
                     prop.update();
                  }

                  if(prop.state == 99) {
                     this.objects.removeElementAt(i);
                     --i;
                  }
               }
            }
         }

         for(int i = 0; i < this.dropItems.size(); ++i) {
            int[] drop = (int[])this.dropItems.elementAt(i);
            // The blink counter wraps after 100; drawWorld hides the drop whenever the counter is
            // a multiple of 5.
            drop[3]++;
            if(drop[3] > 100) {
               drop[3] = 0;
            }

            // drops fly towards the hero
            if(drop[1] < this.hero.posX) {
               // Drops move 5 px per tick toward the hero's x and toward 5 px above his y, clamped
               // so they stop on target. A drop at x 100 with the hero at 103 goes to 103, not
               // 105.
               drop[1] += 5;
               if(drop[1] > this.hero.posX) {
                  drop[1] = this.hero.posX;
               }
            } else if(drop[1] > this.hero.posX) {
               drop[1] -= 5;
               if(drop[1] < this.hero.posX) {
                  drop[1] = this.hero.posX;
               }
            }

            if(drop[2] < this.hero.posY - 5) {
               drop[2] += 5;
               if(drop[2] > this.hero.posY - 5) {
                  drop[2] = this.hero.posY - 5;
               }
            } else if(drop[2] > this.hero.posY - 5) {
               drop[2] -= 5;
               if(drop[2] < this.hero.posY - 5) {
                  drop[2] = this.hero.posY - 5;
               }
            }

            // A 17 by 17 pickup box centred on the drop, tested against the hero.
            int[] box = new int[4];
            box[0] = drop[1] - 8;
            box[1] = drop[2] - 8;
            box[2] = box[0] + 17;
            box[3] = box[1] + 17;
            if(this.hero.collides(box, this.hero)) {
               int[] message = new int[2];
               this.showPickupMsg = true;
               message[0] = drop[0];
               message[1] = 0;
               // An item stacks onto the first slot holding the same id, otherwise addItem takes a
               // new slot. Coins raise luck by 5 instead of entering the bag.
               if(drop[0] != 8) {
                  boolean stacked = false;

                  for(int slot = 0; slot < this.hero.itemCount; ++slot) {
                     if(this.hero.items[slot][0] == drop[0]) {
                        ++this.hero.items[slot][1];
                        stacked = true;
                        break;
                     }
                  }

                  if(!stacked) {
                     this.hero.addItem(drop[0], 1);
                  }
               } else {
                  this.hero.luck += 5;
               }

               this.pickupMessages.addElement(message);
               this.dropItems.removeElementAt(i);
               --i;
            }
         }

         // The no-bait note lasts 10 ticks.
         if(this.noBaitMessage) {
            ++this.messageTick;
            if(this.messageTick > 10) {
               this.noBaitMessage = false;
               this.messageTick = 0;
            }
         }

         if(this.shaking) {
            this.updateShake();
         }

         // The camera follows cameraTarget every tick.
         this.clampCamera(this.cameraTarget);
         break;
      case 5:
         // A menu result code stays for 20 ticks and is then cleared.
         if(this.gameMenu.resultCode != 0) {
            ++this.animTick;
            if(this.animTick > 20) {
               this.animTick = 0;
               this.gameMenu.resultCode = 0;
            }
         }
         break;
      case 6:
      case 10:
      case 12:
      case 13:
      case 15:
      case 16:
      case 17:
      case 18:
      default:
         break;
      case 7:
         return;
      case 8:
         ++this.animTick;
         break;
      case 9:
         // The countdown lasts 50 ticks, about 4 s, and then returns to the title with its music
         // and particles.
         ++this.countdownTick;
         if(this.countdownTick >= 50) {
            this.music.play("/mid/0.mid", -1);
            if(soundOn) {
               this.music.resume();
            }

            this.lightImage = GameUtil.loadImage("/light.png");
            this.particles = new Particle[40];
            this.setGameState((byte)1);
         }
         break;
      case 11:
         ++this.animTick;
         // The slide's animTick is held at 133 (left) or 161 (right) while slideTick counts. After
         // 10 more ticks the game over screen opens and the menu is put in state 8.
         if(this.slideDir == dirLeft) {
            if(this.animTick > 133) {
               this.animTick = 133;
               ++this.slideTick;
            }
         } else if(this.slideDir == dirRight && this.animTick > 161) {
            this.animTick = 161;
            ++this.slideTick;
         }

         if(this.slideTick > 10) {
            this.transitioning = false;
            this.slideDir = -1;
            this.animTick = 1;
            this.setGameState((byte)7);
            this.gameMenu.state = 8;
            this.slideDir = -1;
            this.slideTick = 0;
         }
         break;
      case 14:
         // While reeling, the fish may pick a new random direction at speed 6 whenever a 12-tick
         // boundary leaves the timer on a multiple of 5, which is about every 5 s.
         if(this.fishState == 1) {
            this.updateFishTimer();
            ++this.fishFrame;
            if(this.fishingTimer % 5 == 0 && this.frameCounter % 12 == 0) {
               this.fishDir = GameUtil.randomInt(0, 1);
               if(this.fishDir == 0) {
                  this.fishVelocity = 6;
               } else {
                  this.fishVelocity = -6;
               }
            }

            // The frame index wraps at the length of the current animation in the fishing sheet.
            if(this.fishFrame >= this.fishingSprite.frameData[this.fishAnim].length) {
               this.fishFrame = 0;
            }

            // The fish speeds up by 1 per tick toward its direction, to at most 10, and a held key
            // pulls 2 the other way. A rightward velocity of 7 becomes 8 from the fish, then 6 if
            // key 4 is held.
            if(this.fishDir == 0) {
               if(this.fishVelocity < 10) {
                  ++this.fishVelocity;
               }
            } else if(this.fishVelocity > -10) {
               --this.fishVelocity;
            }

            if(this.moveDir == 1) {
               if(this.fishVelocity > -10) {
                  this.fishVelocity -= 2;
               }
            } else if(this.moveDir == 2 && this.fishVelocity < 10) {
               this.fishVelocity += 2;
            }

            // Coming within 20 px of either edge of the 360 px screen frees the fish. Otherwise
            // fishDir follows the sign of the velocity.
            if(this.fishVelocity > 0) {
               if(this.fishX > screenWidth - 20) {
                  this.fishState = 2;
               } else {
                  this.fishDir = 0;
               }
            } else if(this.fishX < 20) {
               this.fishState = 2;
            } else {
               this.fishDir = 1;
            }

            this.fishX += this.fishVelocity;
            ++this.fishTick;
            return;
         }

         // A result (escaped or caught) stays for 20 ticks. Then state 3 returns to the field on
         // the next tick and resets the fishing values.
         if(this.fishState != 2 && this.fishState != 4 && this.fishState != 5) {
            if(this.fishState == 3) {
               this.fishState = 0;
               this.setGameState((byte)4);
               this.fishDir = 0;
               this.fishAnim = 1;
               this.moveDir = 0;
               this.fishTick = 0;
               this.fishState = 0;
            }
            break;
         }

         ++this.messageTick;
         if(this.messageTick > 20) {
            this.fishState = 3;
            this.messageTick = 0;
         }
         break;
      case 19:
         this.transitionX += 5;
         // Halfway through the story loading bar the scene for storyId is built:
         // loadStoryScene(area, sub, cast), then the cast is placed. Stories 2 to 5, 8 to 10 and
         // 12 to 14 use area 0, sub 0; 6 and 7 area 0, sub 2; 17 and 18 area 2, sub 4; each has
         // one actor at the hero's position. Stories 15 and 16 use area 2, sub 1 with two actors.
         if(this.transitionX == 80) {
            if(this.storyId == 0) {
               this.loadStoryScene(2, 4, new int[]{7, 2});
               this.npcs[0].posX = 200;
               this.npcs[0].posY = 303;
               this.npcs[1].posX = 310;
               this.npcs[1].posY = 303;
               this.npcs[1].setFacing(dirLeft);
               cameraX = 140;
            } else if(this.storyId == 1) {
               this.loadStoryScene(0, 0, new int[1]);
               this.npcs[0].posX = 310;
               this.npcs[0].posY = 303;
               this.npcs[0].setFacing(dirLeft);
               cameraX = 50;
               DataFile data = new DataFile();
               data.load("/key");
               this.keySprite = new SpriteSheet(data, 0);
               data.close();
            } else if(this.storyId != 2 && this.storyId != 3 && this.storyId != 4 && this.storyId != 5 && this.storyId != 8 && this.storyId != 9 && this.storyId != 10 && this.storyId != 12 && this.storyId != 13 && this.storyId != 14) {
               if(this.storyId == 19) {
                  this.loadStoryScene(0, 0, new int[1]);
                  this.npcs[0].posX = 180;
                  this.npcs[0].posY = 192;
                  this.npcs[0].setFacing(dirLeft);
                  cameraX = 50;
               } else if(this.storyId != 7 && this.storyId != 6) {
                  if(this.storyId != 17 && this.storyId != 18) {
                     if(this.storyId == 11) {
                        this.loadStoryScene(3, 4, new int[]{3, 2});
                        this.npcs[0].posX = 200;
                        this.npcs[0].posY = 303;
                        this.npcs[1].posX = 310;
                        this.npcs[1].posY = 303;
                        this.npcs[1].setFacing(dirLeft);
                        cameraX = 140;
                     } else if(this.storyId != 15 && this.storyId != 16) {
                        if(this.storyId == 20) {
                           this.loadStoryScene(3, 4, new int[]{0, 2});
                           this.npcs[0].posX = 200;
                           this.npcs[0].posY = 303;
                           this.npcs[1].posX = 310;
                           this.npcs[1].posY = 303;
                           this.npcs[1].setFacing(dirLeft);
                           cameraX = 140;
                        } else if(this.storyId == 21) {
                           this.loadStoryScene(3, 4, new int[]{0, 2, 8});
                           this.npcs[0].posX = 200;
                           this.npcs[0].posY = 303;
                           this.npcs[1].posX = 250;
                           this.npcs[1].posY = 303;
                           this.npcs[1].setFacing(dirLeft);
                           this.npcs[2].posX = 310;
                           this.npcs[2].posY = 303;
                           this.npcs[2].setFacing(dirLeft);
                           cameraX = 140;
                        }
                     } else {
                        this.loadStoryScene(2, 1, new int[]{0, 2});
                        this.npcs[0].posX = 200;
                        this.npcs[0].posY = 303;
                        this.npcs[1].posX = 310;
                        this.npcs[1].posY = 303;
                        this.npcs[1].setFacing(dirLeft);
                        cameraX = 140;
                     }
                  } else {
                     this.loadStoryScene(2, 4, new int[1]);
                     this.npcs[0].posX = this.hero.posX;
                     this.npcs[0].posY = this.hero.posY;
                     this.npcs[0].setFacing(this.hero.facing);
                  }
               } else {
                  this.loadStoryScene(0, 2, new int[1]);
                  this.npcs[0].posX = this.hero.posX;
                  this.npcs[0].posY = this.hero.posY;
                  this.npcs[0].setFacing(this.hero.facing);
               }
            } else {
               this.loadStoryScene(0, 0, new int[1]);
               this.npcs[0].posX = this.hero.posX;
               this.npcs[0].posY = this.hero.posY;
               this.npcs[0].setFacing(this.hero.facing);
            }

            if(!this.textActive) {
               this.talkImages = new Image[7];

               for(int i = 0; i < this.talkImages.length; ++i) {
                  this.talkImages[i] = GameUtil.loadImage("/" + i + ".png");
               }

               this.talkBubble = GameUtil.loadImage("/talk.png");
               // The first line starts at once, so the scene is already talking when the bar
               // finishes.
               this.startDialog(this.storyLines[this.lineIndex], screenWidth - 70, 0, this.storyFlags[this.lineIndex]);
               this.textActive = true;
            }
         } else if(this.transitionX >= screenWidth) {
            if(soundOn) {
               this.music.resume();
            }

            this.setGameState((byte)20);
            this.transitionX = 0;
         }
         break;
      case 20:
         // the tutorial scene animates the actor between key prompts
         if(this.storyId == 1) {
            // Tutorial step 1: actor 0 walks left 10 px per tick until x is 220 or less, then
            // stands and starts the next line.
            if(this.questStep == 1) {
               if(this.textPhase == 1) {
                  this.textPhase = 2;
                  this.npcs[0].setAnim(1);
               }

               if(this.npcs[0].posX > 220) {
                  this.npcs[0].posX -= 10;
                  return;
               }

               this.npcs[0].setAnim(0);
               this.questStep = 2;
               ++this.lineIndex;
               this.textActive = true;
               this.startDialog(this.storyLines[this.lineIndex], screenWidth - 70, 0, this.storyFlags[this.lineIndex]);
            } else if(this.questStep == 3) {
               if(this.textPhase == 1) {
                  this.textPhase = 2;
               }
            } else if(this.questStep >= 4 && this.actionHeld) {
               if(this.npcs[0].done) {
                  this.actionHeld = false;
                  this.attackTick = 0;
                  if(this.questStep == 11) {
                     this.npcs[0].posY = 192;
                     ++this.questStep;
                     ++this.lineIndex;
                     this.textActive = true;
                     this.startDialog(this.storyLines[this.lineIndex], screenWidth - 70, 0, this.storyFlags[this.lineIndex]);
                  }

                  if(this.questStep != 10) {
                     this.npcs[0].setAnim(0);
                  }
               } else {
                  if(this.questStep != 11 && this.questStep != 10) {
                     if(this.questStep == 9) {
                        this.npcs[0].posX -= 10;
                     }
                  } else {
                     this.npcs[0].posY -= 19;
                  }

                  ++this.attackTick;
               }
            }
         }
      }

   }

   /**
    * Starts a dialog line: sets the speaker, rewinds the slide and page state, and wraps text to
    * width starting at start. The box is created on first use and reused after that.
    */
   private void startDialog(String text, int width, int start, int speaker) {
      this.speaker = speaker;
      this.textOffset = 0;
      this.textPhase = 0;
      this.textRevealed = 0;
      if(this.textBox == null) {
         this.textBox = new DialogBox(this.font);
      }

      this.textBox.setText(text, width, start);
   }

   /**
    * Not a pure test: in phase 1 each call pages forward two lines before reporting whether the
    * text is used up. With 5 lines, three calls give 2, 4 and 6, so only the third returns true.
    */
   private boolean dialogFinished() {
      if(this.textPhase == 1) {
         this.textRevealed += 2;
      }

      if(this.textRevealed >= this.textBox.lineCount) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws the dialog band and advances its slide state by one frame; callers draw it once per
    * frame while textActive is set.
    */
   private void drawDialog(Graphics g) {
      if(this.textPhase == 0) {
         this.textOffset += 2;
         if(this.textOffset >= 6) {
            this.textPhase = 1;
         }
      }

      // Speakers 10 and 6 enter from the left, all others from the right. Portraits move 10 px and
      // the bubble 60 px per offset step.
      if(this.speaker == 10) {
         g.drawImage(this.talkImages[0], 0 + this.textOffset * 10, this.textY, 33);
         g.drawImage(this.talkBubble, -screenWidth + this.textOffset * (screenWidth / 6), this.textY, 0);
      } else if(this.speaker == 6) {
         g.drawImage(this.talkImages[5], 0 + this.textOffset * 10, this.textY, 33);
         g.drawImage(this.talkBubble, -screenWidth + this.textOffset * (screenWidth / 6), this.textY, 0);
      } else {
         if(this.speaker == 0) {
            g.drawImage(this.talkImages[1], screenWidth - this.textOffset * 10, this.textY, 33);
         } else if(this.speaker == 1) {
            g.drawImage(this.talkImages[2], screenWidth - this.textOffset * 10, this.textY, 33);
         } else if(this.speaker == 5) {
            g.drawImage(this.talkImages[3], screenWidth - this.textOffset * 10, this.textY, 33);
         } else if(this.speaker == 8) {
            g.drawImage(this.talkImages[4], screenWidth - this.textOffset * 10, this.textY, 33);
         } else if(this.speaker == 7) {
            g.drawImage(this.talkImages[6], screenWidth - this.textOffset * 10, this.textY, 33);
         }

         g.drawImage(this.talkBubble, screenWidth - this.textOffset * (screenWidth / 6), this.textY, 0);
      }

      // Phase 1 shows the speaker tag and at most two lines starting at textRevealed; speakers 9
      // and 12 get their own text colours.
      if(this.textPhase == 1) {
         g.setClip(0 + screenShiftX, 0, screenWidth, screenHeight);
         g.setColor(65535);
         g.drawString(this.speakerNames[this.speaker], 4, this.textY + 4, 0);
         this.textBox.setColors(16777215, 16777215);
         if(this.speaker == 9) {
            this.textBox.setColors(63231, 63231);
         } else if(this.speaker == 12) {
            this.textBox.setColors(16054024, 16054024);
         }

         if(this.textBox != null) {
            for(int line = this.textRevealed; line < (this.textRevealed + 2 > this.textBox.lineCount?this.textBox.lineCount:this.textRevealed + 2); ++line) {
               this.textBox.drawLine(g, this.textX, this.textY + 4 + this.textBox.lineHeight * (line - this.textRevealed), line);
            }
         }
      } else if(this.textPhase == 2) {
         // Phase 2 slides out. When it finishes, the dialog closes and textRevealed rewinds to 0.
         this.textOffset -= 2;
         if(this.textOffset < 0) {
            this.textOffset = 0;
            this.textPhase = 0;
            this.textActive = false;
            // talking to the shop keeper opens the shop screen
            if(this.gameState == 4 && ((Pickup)this.objects.elementAt(this.targetObjectIndex)).category == 4) {
               // Assigned directly rather than through setGameState, so frameCounter and the wipe
               // positions are left as they are.
               this.gameState = 5;
               this.gameMenu.state = 10;
               this.gameMenu.warnTimer = 0;
               this.gameMenu.subState = 0;
               this.moveDir = 0;
            }

            this.textRevealed = 0;
         }
      }

   }

   /**
    * Paints letterboxSize-high black bars at the top and bottom of the screen.
    */
   private void drawLetterbox(Graphics g) {
      g.setColor(0);
      g.setClip(0 + screenShiftX, 0, screenWidth, screenHeight);
      g.fillRect(0 + screenShiftX, 0, screenWidth, this.letterboxSize);
      g.fillRect(0 + screenShiftX, screenHeight - this.letterboxSize, screenWidth, this.letterboxSize);
   }

   /**
    * Lays a black layer over the frame: a screen-sized ARGB buffer with colour channels 0 and
    * alpha fadeAlpha, blended in with drawRGB. fadeAlpha steps 0, 20, up to 240. The next step
    * reaches 260, passes 248, and opens the game over screen, 13 frames in all.
    */
   private void drawFadeOut(Graphics g) {
      int width = screenWidth;
      int height = screenHeight;
      int[] pixels = new int[width * height];

      for(int i = 0; i < pixels.length; ++i) {
         int red = pixels[i] >> 16 & 255;
         int green = pixels[i] >> 8 & 255;
         int blue = pixels[i] & 255;
         pixels[i] = this.fadeAlpha << 24 | red << 16 | green << 8 | blue;
      }

      this.fadeAlpha += 20;
      if(this.fadeAlpha >= 248) {
         this.fadeAlpha = 0;
         this.setGameState((byte)7);
         this.transitioning = false;
      }

      g.setClip(0, 0, width, height);
      g.drawRGB(pixels, 0, width, 0, 0, width, height, true);
   }

   /**
    * Draws a comb of black bars behind wipeX, with the widest (295 px) ending 105 px behind the
    * edge, and moves it right 30 px per frame. Starting from 0 it passes 360 px on the 13th frame,
    * and the pending load begins: the world map when firstWipe is set, else the loading tip.
    */
   private void drawWipeOut(Graphics g) {
      g.setColor(0);
      g.fillRect(this.wipeX - 2 + screenShiftX, 0, 2, screenHeight);
      g.fillRect(this.wipeX - 8 + screenShiftX, 0, 4, screenHeight);
      g.fillRect(this.wipeX - 15 + screenShiftX, 0, 5, screenHeight);
      g.fillRect(this.wipeX - 40 + screenShiftX, 0, 15, screenHeight);
      g.fillRect(this.wipeX - 50 + screenShiftX, 0, 5, screenHeight);
      g.fillRect(this.wipeX - 55 + screenShiftX, 0, 2, screenHeight);
      g.fillRect(this.wipeX - 65 + screenShiftX, 0, 4, screenHeight);
      g.fillRect(this.wipeX - 85 + screenShiftX, 0, 15, screenHeight);
      g.fillRect(this.wipeX - 105 + screenShiftX, 0, 16, screenHeight);
      g.fillRect(this.wipeX - 400 + screenShiftX, 0, 295, screenHeight);
      this.wipeX += 30;
      if(this.wipeX > screenWidth) {
         this.wipeX = 0;
         this.music.reset();
         this.loadMode = 0;
         if(this.firstWipe) {
            this.worldImages = new Image[3];

            for(int i = 0; i < 3; ++i) {
               this.worldImages[i] = GameUtil.loadImage("/world" + i + ".png");
            }

            this.setGameState((byte)18);
            this.firstWipe = false;
         } else {
            this.showLoadTip();
         }

         this.transitioning = false;
         this.slideTick = 0;
      }

   }

   /**
    * The same comb moving left from wipeOutX. Returns true while it is still on screen and false
    * once wipeOutX drops below 0.
    */
   private boolean drawWipeClose(Graphics g) {
      g.setColor(0);
      g.fillRect(this.wipeOutX - 2 + screenShiftX, 0, 2, screenHeight);
      g.fillRect(this.wipeOutX - 8 + screenShiftX, 0, 4, screenHeight);
      g.fillRect(this.wipeOutX - 15 + screenShiftX, 0, 5, screenHeight);
      g.fillRect(this.wipeOutX - 40 + screenShiftX, 0, 15, screenHeight);
      g.fillRect(this.wipeOutX - 50 + screenShiftX, 0, 5, screenHeight);
      g.fillRect(this.wipeOutX - 55 + screenShiftX, 0, 2, screenHeight);
      g.fillRect(this.wipeOutX - 65 + screenShiftX, 0, 4, screenHeight);
      g.fillRect(this.wipeOutX - 85 + screenShiftX, 0, 15, screenHeight);
      g.fillRect(this.wipeOutX - 105 + screenShiftX, 0, 16, screenHeight);
      g.fillRect(this.wipeOutX - 400 + screenShiftX, 0, 295, screenHeight);
      this.wipeOutX -= 30;
      if(this.wipeOutX < 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * The same comb moving right from wipeInX. Returns true while it still covers part of the
    * screen and false once it passes screenWidth, which lets paint draw the field normally.
    */
   private boolean drawWipeOpen(Graphics g) {
      g.setColor(0);
      g.fillRect(this.wipeInX - 2 + screenShiftX, 0, 2, screenHeight);
      g.fillRect(this.wipeInX - 8 + screenShiftX, 0, 4, screenHeight);
      g.fillRect(this.wipeInX - 15 + screenShiftX, 0, 5, screenHeight);
      g.fillRect(this.wipeInX - 40 + screenShiftX, 0, 15, screenHeight);
      g.fillRect(this.wipeInX - 50 + screenShiftX, 0, 5, screenHeight);
      g.fillRect(this.wipeInX - 55 + screenShiftX, 0, 2, screenHeight);
      g.fillRect(this.wipeInX - 65 + screenShiftX, 0, 4, screenHeight);
      g.fillRect(this.wipeInX - 85 + screenShiftX, 0, 15, screenHeight);
      g.fillRect(this.wipeInX - 105 + screenShiftX, 0, 16, screenHeight);
      g.fillRect(this.wipeInX - 400 + screenShiftX, 0, 295, screenHeight);
      this.wipeInX += 30;
      if(this.wipeInX > screenWidth) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Bar length is width * hp / maxHp, multiplied before dividing so small ratios are not lost: hp
    * 1000 of 4000 at width 30 gives 7 px. maxHp must be non-zero.
    */
   private static void drawHpBar(Graphics g, Actor actor, int x, int y, int width) {
      g.setColor(16777215);
      g.drawRect(x - 1, y - 1, width * actor.hp / actor.maxHp + 2, 5);
      g.setColor(11272963);
      g.drawLine(x, y, x + width * actor.hp / actor.maxHp, y);
      g.setColor(15335424);
      g.drawLine(x, y + 1, x + width * actor.hp / actor.maxHp, y + 1);
      g.setColor(11272963);
      g.drawLine(x, y + 2, x + width * actor.hp / actor.maxHp, y + 2);
      g.drawLine(x, y + 3, x + width * actor.hp / actor.maxHp, y + 3);
   }

   /**
    * Turns a touch into a key code for keyPressed, using rectangles laid out for 360 by 360. In
    * the field, the corners above the bottom row give the soft keys and the bottom row gives #, *,
    * 7, 9 and 0. In other states, the bottom corners give the soft keys and the bottom middle
    * gives 5. A touch outside every rectangle sends 0.
    */
   public final void pointerPressed(int x, int y) {
      super.pointerPressed(x, y);
      int key = 0;
      if(this.gameState == 4) {
         if(x > 0 && x < 25 && y > 315 && y < 340) {
            key = -6;
         }

         if(x > 335 && x < 360 && y > 315 && y < 340) {
            key = -7;
         }

         if(x > 259 && x < 282 && y > 335 && y < 360) {
            key = KEY_POUND;
         }

         if(x > 233 && x < 258 && y > 335 && y < 360) {
            key = KEY_STAR;
         }

         if(x > 77 && x < 102 && y > 335 && y < 360) {
            key = KEY_NUM7;
         }

         if(x > 103 && x < 126 && y > 335 && y < 360) {
            key = KEY_NUM9;
         }

         if(x > 152 && x < 210 && y > 340 && y < 360) {
            key = KEY_NUM0;
         }
      } else {
         if(x > 0 && x < 25 && y > 335 && y < 360) {
            key = -6;
         }

         if(x > 325 && x < 360 && y > 335 && y < 360) {
            key = -7;
         }

         if(x > 140 && x < 220 && y > 335 && y < 360) {
            key = KEY_NUM5;
         }
      }

      this.keyPressed(key);
   }

   /**
    * Mirrors pointerPressed, so a released touch reaches keyReleased with the same code it
    * pressed.
    */
   public final void pointerReleased(int x, int y) {
      super.pointerReleased(x, y);
      int key = 0;
      if(this.gameState == 4) {
         if(x > 0 && x < 25 && y > 315 && y < 340) {
            key = -6;
         }

         if(x > 335 && x < 360 && y > 315 && y < 340) {
            key = -7;
         }

         if(x > 259 && x < 282 && y > 335 && y < 360) {
            key = KEY_POUND;
         }

         if(x > 233 && x < 258 && y > 335 && y < 360) {
            key = KEY_STAR;
         }

         if(x > 77 && x < 102 && y > 335 && y < 360) {
            key = KEY_NUM7;
         }

         if(x > 103 && x < 126 && y > 335 && y < 360) {
            key = KEY_NUM9;
         }

         if(x > 152 && x < 210 && y > 340 && y < 360) {
            key = KEY_NUM0;
         }
      } else {
         if(x > 0 && x < 25 && y > 335 && y < 360) {
            key = -6;
         }

         if(x > 325 && x < 360 && y > 335 && y < 360) {
            key = -7;
         }

         if(x > 140 && x < 220 && y > 335 && y < 360) {
            key = KEY_NUM5;
         }
      }

      this.keyReleased(key);
   }

   /**
    * Routes a key to the current state. As this class uses them, -1 to -4 are up, down, left and
    * right, -5 is select, and -6 and -7 are the left and right soft keys.
    */
   public final void keyPressed(int key) {
      if(this.useAltKeys) {
         switch(key) {
         case 98:
            key = -2;
            break;
         case 102:
            key = -3;
            break;
         case 103:
            key = -5;
            break;
         case 104:
            key = -4;
            break;
         case 106:
            key = KEY_POUND;
            break;
         case 109:
            key = KEY_NUM0;
            break;
         case 110:
            key = KEY_NUM9;
            break;
         case 114:
            key = KEY_NUM1;
            break;
         case 116:
            key = -1;
            break;
         case 117:
            key = KEY_STAR;
            break;
         case 118:
            key = KEY_NUM7;
            break;
         case 121:
            key = KEY_NUM3;
         }
      }

      // Code -84 is treated as key 5.
      switch(key) {
      case -84:
         key = KEY_NUM5;
         break;
      }

      // While paused, only 5 or select does anything. It restarts the track that suits the state
      // and resumes it if sound is on, except on the intro and loading screens.
      if(this.paused && (key == KEY_NUM5 || key == -5)) {
         this.paused = false;
         if(this.gameState == 9) {
            this.music.play("/mid/9.mid", 1);
         } else if(this.gameState != 1 && this.gameState != 3) {
            this.music.play("/mid/1.mid", -1);
         } else {
            this.music.play("/mid/0.mid", -1);
         }

         if(soundOn && this.gameState != 0 && this.gameState != 2) {
            this.music.resume();
         }

         return;
      }

      switch(this.gameState) {
      case 0:
         // -6 answers yes and turns the sound on; -7 starts silent. Both go to the title with
         // fresh particles.
         if(key == -6) {
            this.introTimer = 0;
            this.lightImage = GameUtil.loadImage("/light.png");
            this.particles = new Particle[40];
            this.setGameState((byte)1);
            soundOn = true;
            this.music.resume();
         } else if(key == -7) {
            this.introTimer = 0;
            this.lightImage = GameUtil.loadImage("/light.png");
            this.particles = new Particle[40];
            this.setGameState((byte)1);
         }

         this.countdownImages = null;
         break;
      case 1:
         this.titleScene.handleKey(key);
         break;
      case 2:
      case 6:
      case 8:
      case 9:
      case 11:
      case 12:
      case 13:
      case 15:
      case 16:
      case 17:
      default:
         break;
      case 3:
         // -7 skips the title reveal and goes straight to phase 1 of the card.
         if(key == -7 && this.chapterPhase == 0) {
            this.chapterSubtitle = new DialogBox(this.font);
            this.chapterTitle.setText("\u7b2c/\u4e00/\u7ae0", screenWidth - 20, 0);
            this.chapterSubtitle.setText("\u6b8b/\u9b42/\u5203", screenWidth - 20, 0);
            this.chapterTitle.setColors(16777215, 16777215);
            this.chapterSubtitle.setColors(16777215, 16777215);
            this.animTick = 1;
            this.chapterPhase = 1;
            this.lightImage = null;
         }
         break;
      case 4:
         // Field input is ignored during a skill attack and while the opening wipe is still
         // running.
         if(this.attackLocked) {
            return;
         }

         if(this.wipeInX < screenWidth) {
            return;
         }

         if(this.targetObjectIndex != -1) {
            Pickup target = (Pickup)this.objects.elementAt(this.targetObjectIndex);
            // Category 20 opens the save prompt and stops the hero.
            if(target.category == 20) {
               if(key == KEY_NUM5 || key == -5) {
                  this.gameState = 10;
                  this.moveDir = 0;
                  this.hero.setAnim(0);
                  this.hero.setVelocity(0, 0);
                  return;
               }
            } else if(target.category != 0 && target.category != 1 && target.category != 2 && target.category != 3 && target.category != 4 && target.category != 5 && target.category != 7) {
               // Category 18 starts fishing when the hero's action is 0 or 1 and bait was found.
               // The fishing sheet is loaded each time, the fish starts at the screen centre, and
               // the timer starts at 25.
               if(target.category == 18 && (this.hero.action == 0 || this.hero.action == 1) && (key == KEY_NUM5 || key == -5)) {
                  // fishing consumes one bait from every bait stack
                  boolean noBait = true;

                  for(int slot = 0; slot < this.hero.itemCount; ++slot) {
                     if(this.hero.items[slot][0] == 6) {
                        if(--this.hero.items[slot][1] <= 0) {
                           this.hero.removeItem(slot);
                        }

                        noBait = false;
                     }
                  }

                  if(noBait) {
                     this.noBaitMessage = true;
                     return;
                  }

                  DataFile data = new DataFile();
                  data.load("/fishing");
                  this.fishingSprite = new SpriteSheet(data, 0);
                  data.close();
                  this.fishX = centerX;
                  this.fishY = centerY;
                  this.fishVelocity = 0;
                  this.setGameState((byte)14);
                  this.fishingTimer = 25;
                  return;
               }
            } else if((key == KEY_NUM5 || key == -5) && (this.hero.action == 0 || this.hero.action == 1)) {
               if(this.storyId == 2 && target.category == 4) {
                  this.setGameState((byte)19);
                  return;
               }

               if((this.storyId == 3 || this.storyId == 13) && target.category == 0) {
                  this.setGameState((byte)19);
                  return;
               }

               if(this.storyId == 4 && target.category == 0) {
                  if(this.killCount >= this.targetCount) {
                     this.setGameState((byte)19);
                     return;
                  }
               } else {
                  if((this.storyId == 5 || this.storyId == 14) && target.category == 1) {
                     this.setGameState((byte)19);
                     return;
                  }

                  if((this.storyId != 6 && this.storyId != 7) || target.category != 5) {
                     if(this.storyId == 8 && target.category == 2) {
                        if(this.killCount >= this.targetCount) {
                           this.setGameState((byte)19);
                           return;
                        }
                     } else if((this.storyId != 9 && this.storyId != 10 && this.storyId != 12) || target.category != 3) {
                        if((this.storyId == 17 || this.storyId == 18) && target.category == 7) {
                           this.setGameState((byte)19);
                           return;
                        }
                     } else if(this.killCount >= this.targetCount) {
                        this.setGameState((byte)19);
                        return;
                     }
                  } else if(this.killCount >= this.targetCount) {
                     this.setGameState((byte)19);
                     return;
                  }
               }

               // While a line is open, 5 pages it and, once it is used up, slides it out.
               if(this.textActive) {
                  if((key == KEY_NUM5 || key == -5) && this.dialogFinished()) {
                     this.textPhase = 2;
                  }

                  return;
               }

               if(key == KEY_NUM5 || key == -5) {
                  this.textPhase = 0;
                  // The chatter line and the speaker tag both come from the target's category.
                  this.startDialog(this.npcDialogues[target.category][0], screenWidth - 70, 0, target.category);
                  this.textActive = true;
                  this.moveDir = 0;
                  this.hero.setAnim(0);
                  this.hero.setVelocity(0, 0);
                  return;
               }
            }
         }

         // An open dialog blocks movement; all other keys go to the hero.
         if(this.textActive) {
            return;
         }

         this.hero.onKey(key);
         break;
      case 5:
         // Keys are ignored while the menu is sliding, except in menu state 10.
         if(this.gameMenu.slideX != 0 && this.gameMenu.subState != 0 && this.gameMenu.state != 10) {
            return;
         }

         this.gameMenu.handleKey(key);
         break;
      case 7:
         if(key == -7) {
            this.titleScene = new MenuScreen(null, this.midlet, (byte)1);
            this.lightImage = GameUtil.loadImage("/light.png");
            this.particles = new Particle[40];
            this.setGameState((byte)1);
            this.music.stop();
            this.resetGame();
            this.music.play("/mid/0.mid", -1);
            if(soundOn) {
               this.music.resume();
            }
         }
         break;
      case 10:
         // -6 heals the hero to full before saving, so the stored hp equals max hp. The argument
         // order here must match the slots that loadStage reads back.
         if(key == -6) {
            if(!this.gameSave.isReady()) {
               this.gameSave.open();
            }

            this.hero.hp = this.hero.maxHp;
            this.gameSave.save(this.mapCount, this.mapIndex, this.mapSubIndex, this.hero.level, this.hero.hunger, this.hero.maxHunger, this.hero.hp, this.hero.maxHp, this.hero.attack, this.hero.defense, this.hero.skill, this.hero.exp, this.hero.expNeeded, this.hero.gold, this.hero.silver, this.taskIndex, this.killCount, this.targetCount, this.targetType, this.storyId, this.hero.itemCount);
            this.gameSave.saveEquip(this.hero.levels, this.hero.bonuses, this.hero.items);
            this.gameState = 4;
            this.saveMessageShown = true;
         } else if(key == -7) {
            this.saveMessageShown = false;
            this.gameState = 4;
         }
         break;
      case 14:
         // Pulling works only while no result is shown; 5 starts reeling from the instruction
         // screen.
         if(this.fishState != 2 && this.fishState != 4 && this.fishState != 5) {
            if(key == KEY_NUM4 || key == -3) {
               this.moveDir = 1;
            } else if(key == KEY_NUM6 || key == -4) {
               this.moveDir = 2;
            } else if(key == KEY_NUM5 || key == -5) {
               if(this.fishState == 0) {
                  this.fishState = 1;
               }
            }
         }
         break;
      case 18:
         // Up moves to higher regions, up to mapCount; down moves back toward region 0.
         if(key == KEY_NUM2 || key == -1) {
            if(this.mapIndex < this.mapCount) {
               ++this.mapIndex;
            }
         } else if(key == KEY_NUM8 || key == -2) {
            if(this.mapIndex > 0) {
               --this.mapIndex;
            }
         } else if(key == KEY_NUM5 || key == -5) {
            this.transitioning = true;
            if(this.mapIndex == 0) {
               this.mapSubIndex = 2;
               this.worldMap.direction = 1;
               this.worldMap.areaIndex = 2;
            } else {
               this.mapSubIndex = 0;
               this.worldMap.direction = 0;
               if(this.mapIndex == 1) {
                  this.worldMap.areaIndex = 3;
               } else if(this.mapIndex == 2) {
                  this.worldMap.areaIndex = 6;
               } else if(this.mapIndex == 3) {
                  this.worldMap.areaIndex = 11;
               }
            }

            this.enteredMap = false;
         }
         break;
      case 19:
         return;
      case 20:
         if(this.storyId == 0) {
            if((key == KEY_NUM5 || key == -5) && this.dialogFinished()) {
               // Each press that finishes a line starts the next one; after the last line, stories
               // 0 and 18 chain into the next scene through state 19.
               if(++this.lineIndex < this.storyLines.length) {
                  this.startDialog(this.storyLines[this.lineIndex], screenWidth - 70, 0, this.storyFlags[this.lineIndex]);
               } else {
                  this.advanceTask();
                  this.lineIndex = 0;
                  this.textActive = false;
                  this.textBox = null;
                  this.setGameState((byte)19);
               }

               this.textRevealed = 0;
            }
         } else if(this.storyId == 18) {
            if((key == KEY_NUM5 || key == -5) && this.dialogFinished()) {
               if(++this.lineIndex < this.storyLines.length) {
                  this.startDialog(this.storyLines[this.lineIndex], screenWidth - 70, 0, this.storyFlags[this.lineIndex]);
               } else {
                  this.advanceTask();
                  this.lineIndex = 0;
                  this.textActive = false;
                  this.textBox = null;
                  this.setGameState((byte)19);
               }

               this.textRevealed = 0;
            }
         } else if(this.storyId == 19) {
            // After story 19, region 0 is reset to sub area 0 and showLoadTip prepares a load, but
            // setGameState(3) right after replaces it with the chapter card in phase 1. When the
            // card ends, storyId is 20 and updateGame calls showLoadTip again.
            if((key == KEY_NUM5 || key == -5) && this.dialogFinished()) {
               if(++this.lineIndex < this.storyLines.length) {
                  this.startDialog(this.storyLines[this.lineIndex], screenWidth - 70, 0, this.storyFlags[this.lineIndex]);
               } else {
                  this.mapIndex = 0;
                  this.mapSubIndex = 0;
                  this.showLoadTip();
                  this.advanceTask();
                  this.lineIndex = 0;
                  this.textActive = false;
                  this.textBox = null;
                  this.chapterTitle = new DialogBox(this.font);
                  this.chapterSubtitle = new DialogBox(this.font);
                  this.chapterTitle.setText("\u7b2c/\u56db/\u7ae0", screenWidth - 20, 0);
                  this.chapterSubtitle.setText("\u75be/\u96f7/\u70c8", screenWidth - 20, 0);
                  this.chapterTitle.setColors(16777215, 16777215);
                  this.chapterSubtitle.setColors(16777215, 16777215);
                  this.setGameState((byte)3);
                  this.chapterPhase = 1;
               }

               this.textRevealed = 0;
            }
         } else if(this.storyId == 1) {
            // Tutorial steps 3 to 10 each wait for one key (5, 5, 5, 7, 9, left, up, up). Each
            // starts its demo animation and sets actionHeld until updateGame sees the animation
            // finish.
            if(this.questStep == 3) {
               if(!this.actionHeld && (key == KEY_NUM5 || key == -5)) {
                  this.questStep = 4;
                  if(this.textPhase == 1) {
                     this.textPhase = 2;
                  }

                  this.actionHeld = true;
                  this.npcs[0].setAnim(6);
               }

               return;
            }

            if(this.questStep == 4) {
               if(!this.actionHeld && (key == KEY_NUM5 || key == -5)) {
                  this.questStep = 5;
                  this.actionHeld = true;
                  this.npcs[0].setAnim(7);
               }

               return;
            }

            if(this.questStep == 5) {
               if(!this.actionHeld && (key == KEY_NUM5 || key == -5)) {
                  this.questStep = 6;
                  this.actionHeld = true;
                  this.npcs[0].setAnim(8);
               }

               return;
            }

            if(this.questStep == 6) {
               if(!this.actionHeld && key == KEY_NUM7) {
                  this.questStep = 7;
                  this.actionHeld = true;
                  this.npcs[0].setAnim(9);
               }

               return;
            }

            if(this.questStep == 7) {
               if(!this.actionHeld && key == KEY_NUM9) {
                  this.questStep = 8;
                  this.actionHeld = true;
                  this.npcs[0].setAnim(10);
               }

               return;
            }

            if(this.questStep == 8) {
               if(!this.actionHeld && (key == KEY_NUM4 || key == -3)) {
                  this.questStep = 9;
                  this.actionHeld = true;
                  this.npcs[0].setAnim(1);
               }

               return;
            }

            if(this.questStep == 9) {
               if(!this.actionHeld && (key == KEY_NUM2 || key == -1)) {
                  this.questStep = 10;
                  this.actionHeld = true;
                  this.npcs[0].setAnim(2);
               }

               return;
            }

            if(this.questStep == 10) {
               if(!this.actionHeld && (key == KEY_NUM2 || key == -1)) {
                  this.questStep = 11;
                  this.actionHeld = true;
                  this.npcs[0].setAnim(2);
               }

               return;
            }

            // Outside the key prompts, 5 pages the text. Step 0 starts the walk-in, steps 1 and 11
            // ignore the key, and lineIndex 18 starts the key prompts. Otherwise the next line
            // follows, or after the last one the scene ends with a load.
            if((key == KEY_NUM5 || key == -5) && this.dialogFinished()) {
               if(this.questStep == 0) {
                  this.questStep = 1;
                  this.textRevealed = 0;
               } else if(this.questStep == 1 || this.questStep == 11) {
                  return;
               } else if(this.lineIndex == 18) {
                  this.questStep = 3;
                  if(this.textPhase == 1) {
                     this.textPhase = 2;
                  }

                  this.textRevealed = 0;
               } else {
                  if(++this.lineIndex < this.storyLines.length) {
                     this.textActive = true;
                     this.startDialog(this.storyLines[this.lineIndex], screenWidth - 70, 0, this.storyFlags[this.lineIndex]);
                  } else {
                     this.showLoadTip();
                     this.advanceTask();
                     this.textActive = false;
                     this.textBox = null;
                     this.lineIndex = 0;
                  }

                  this.textRevealed = 0;
               }
            }
         } else if((key == KEY_NUM5 || key == -5) && this.dialogFinished()) {
            if(++this.lineIndex < this.storyLines.length) {
               this.textActive = true;
               this.startDialog(this.storyLines[this.lineIndex], screenWidth - 70, 0, this.storyFlags[this.lineIndex]);
            } else {
               this.worldMap.direction = -1;
               this.advanceTask();
               this.lineIndex = 0;
               this.textActive = false;
               this.textBox = null;
               if(this.storyId == 12) {
                  this.mapIndex = 1;
                  this.mapSubIndex = 2;
                  this.showLoadTip();
               } else {
                  this.setGameState((byte)4);
               }

               this.cameraTarget = this.hero;
               this.focusCamera(this.cameraTarget);
               if(this.storyId == 16 && this.mapIndex == 2 && this.mapSubIndex == 1) {
                  DataFile data = new DataFile();
                  data.load("/banditking");
                  this.sprites[6] = new SpriteSheet(data, 0);
                  data.close();
                  Monster boss = new Monster(this);
                  boss.setSpriteId(6);
                  boss.posX = 400;
                  boss.posY = 255;
                  boss.setFacing(dirLeft);
                  boss.maxHp = 4000;
                  boss.hp = 4000;
                  boss.maxMp = 0;
                  boss.mp = 0;
                  boss.speed = 30;
                  boss.setAnim(1);
                  boss.attack = new Attack((byte)0, boss, 40);
                  this.objects.addElement(boss);
               }

               if(this.storyId == 21 && this.mapIndex == 3 && this.mapSubIndex == 4) {
                  DataFile data = new DataFile();
                  data.load("/banditking");
                  this.sprites[6] = new SpriteSheet(data, 0);
                  data.close();
                  Monster boss = new Monster(this);
                  boss.setSpriteId(6);
                  boss.posX = 400;
                  boss.posY = 255;
                  boss.setFacing(dirLeft);
                  boss.maxHp = 5000;
                  boss.hp = 5000;
                  boss.maxMp = 0;
                  boss.mp = 0;
                  boss.speed = 30;
                  boss.setAnim(1);
                  boss.attack = new Attack((byte)0, boss, 40);
                  this.objects.addElement(boss);
               }

               if(this.storyId == 22) {
                  this.setGameState((byte)8);
                  this.chapterTitle = new DialogBox(this.font);
                  this.chapterTitle.setText("\u611f\u8c22\u60a8\u5bf9\u672c\u6e38\u620f\u7684\u652f\u6301\uff0c\u6b32\u77e5\u540e\u4e8b\u5982\u4f55\uff0c\u8bf7\u671f\u5f85\u6211\u4eec\u4e0b\u6b3e\u4ea7\u54c1\u3002", screenWidth - 20, 0);
                  this.chapterTitle.setColors(17151, 17151);
               }

               if(this.storyId == 10) {
                  this.chapterTitle = new DialogBox(this.font);
                  this.chapterSubtitle = new DialogBox(this.font);
                  this.chapterTitle.setText("\u7b2c/\u4e8c/\u7ae0", screenWidth - 20, 0);
                  this.chapterSubtitle.setText("\u79cb/\u70c8", screenWidth - 20, 0);
                  this.chapterTitle.setColors(16777215, 16777215);
                  this.chapterSubtitle.setColors(16777215, 16777215);
                  this.setGameState((byte)3);
                  this.chapterPhase = 1;
               } else if(this.storyId == 17) {
                  this.chapterTitle = new DialogBox(this.font);
                  this.chapterSubtitle = new DialogBox(this.font);
                  this.chapterTitle.setText("\u7b2c/\u4e09/\u7ae0", screenWidth - 20, 0);
                  this.chapterSubtitle.setText("\u9057/\u5b40/\u6cea", screenWidth - 20, 0);
                  this.chapterTitle.setColors(16777215, 16777215);
                  this.chapterSubtitle.setColors(16777215, 16777215);
                  this.setGameState((byte)3);
                  this.chapterPhase = 1;
               }
            }

            this.textRevealed = 0;
         }
      }

   }

   /**
    * Key releases in the field go to the hero; while fishing, releasing 4 or 6 stops the pull.
    */
   public final void keyReleased(int key) {
      switch(this.gameState) {
      case 0:
         return;
      case 1:
         return;
      case 3:
         return;
      case 4:
         if(this.attackLocked) {
            return;
         }

         this.hero.onKeyUp(key);
         break;
      case 14:
         if(key == KEY_NUM4 || key == -3) {
            this.moveDir = 0;
            return;
         }

         if(key == KEY_NUM6 || key == -4) {
            this.moveDir = 0;
            return;
         }
         break;
      case 19:
         return;
      case 20:
         return;
      default:
         break;
      }

   }

   /**
    * Changes the state, restarts frameCounter and re-arms both wipes, unless the state being left
    * is the menu (5). Returning from the menu therefore does not replay the closing and opening
    * wipes.
    */
   public final void setGameState(byte state) {
      if(this.gameState != 5) {
         this.wipeOutX = screenWidth;
         this.wipeInX = 0;
      }

      this.gameState = state;
      this.frameCounter = 0;
   }

   /**
    * Called when the canvas is hidden: stops the music if it is on and pauses the game. paint then
    * shows the pause screen, and keyPressed waits for 5.
    */
   public final void hideNotify() {
      super.hideNotify();
      if(soundOn) {
         this.music.stop();
      }

      this.paused = true;
   }

   /**
    * Clears progress to a new game and releases loaded resources. sprites and gameMenu are both
    * dereferenced, so both must exist when this runs.
    */
   public final void resetGame() {
      this.mapIndex = 0;
      this.mapSubIndex = 0;
      this.mapCount = 0;
      this.storyId = 0;
      this.taskIndex = -1;
      this.killCount = 0;
      this.targetCount = 0;
      this.targetType = -1;
      this.enteredMap = false;

      for(int i = 0; i < this.sprites.length; ++i) {
         this.sprites[i] = null;
      }

      this.sprites = null;
      this.mapBackground = null;
      this.hero = null;
      this.taskTexts = null;
      this.objects = null;
      if(this.worldMap != null) {
         this.worldMap.release();
         this.worldMap = null;
      }

      this.cameraTarget = null;
      this.gameMenu.releaseSprites();
      this.gameMenu = null;
   }

   /**
    * Game loop: updates unless paused, sleeps for the rest of frameDelay, then asks for a repaint.
    * An update that takes 30 ms is followed by a 50 ms sleep; one that takes over 80 ms gets no
    * sleep.
    */
   public final void run() {
      while(!stopped) {
         if(frameReady) {
            long start = System.currentTimeMillis();
            ++this.frameCounter;
            if(this.frameCounter > 1000) {
               this.frameCounter = 0;
            }

            if(!this.paused) {
               this.updateGame();
            }

            long elapsed = System.currentTimeMillis() - start;

            try {
               if(elapsed < this.frameDelay) {
                  Thread.sleep(this.frameDelay - elapsed);
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            this.repaint(0 + screenShiftX, 0, screenWidth, screenHeight);
         } else {
            frameReady = true;
         }
      }

   }

   /**
    * Snaps the camera to target, clamped to the map. x centres the target: with mapWidth 1000,
    * posX 900 is past 820, so cameraX becomes 640. y puts the target 48 px above the bottom edge,
    * so cameraY is posY - 312.
    */
   public final void focusCamera(Actor target) {
      if(target.posX <= centerX) {
         cameraX = 0;
      } else if(target.posX > this.worldMap.mapWidth - centerX) {
         cameraX = this.worldMap.mapWidth - screenWidth;
      } else {
         cameraX = target.posX - centerX;
      }

      if(target.posY <= 0) {
         cameraY = 0;
      } else if(target.posY > this.worldMap.mapHeight - 48) {
         cameraY = this.worldMap.mapHeight - screenHeight;
      } else {
         cameraY = target.posY - (screenHeight - 48);
      }

   }

   /**
    * Moves the camera toward target once per tick. During a skill attack it is only kept inside
    * the cameraMin/Max box. Otherwise it heads for the spot that shows target at x centerX -
    * camOffsetX and y screenHeight - camOffsetY, moving by cameraSpeed until close enough to snap,
    * and stays inside the map. With the camera at 0, camOffsetX 48 and posX 300, 180-48-300 = -168
    * is below -15, so cameraX grows by 15.
    */
   private void clampCamera(Actor target) {
      if(this.attacking) {
         if(cameraX > this.cameraMaxX) {
            cameraX = this.cameraMaxX;
         } else if(cameraX < this.cameraMinX) {
            cameraX = this.cameraMinX;
         }

         if(cameraY > this.cameraMaxY) {
            cameraY = this.cameraMaxY;
         } else if(cameraY < this.cameraMinY) {
            cameraY = this.cameraMinY;
         }
      } else {
         if(cameraX + centerX - this.camOffsetX - target.posX >= cameraSpeedX) {
            cameraX -= cameraSpeedX;
         } else if(cameraX + centerX - this.camOffsetX - target.posX < -cameraSpeedX) {
            cameraX += cameraSpeedX;
         } else {
            cameraX = target.posX - (centerX - this.camOffsetX);
         }

         if(cameraX > this.worldMap.mapWidth - screenWidth) {
            cameraX = this.worldMap.mapWidth - screenWidth;
         } else if(cameraX < 0) {
            cameraX = 0;
         }

         if(cameraY + screenHeight - this.camOffsetY - target.posY >= cameraSpeedY) {
            cameraY -= cameraSpeedY;
         } else if(cameraY + screenHeight - this.camOffsetY - target.posY < -cameraSpeedY) {
            cameraY += cameraSpeedY;
         } else {
            cameraY = target.posY - (screenHeight - this.camOffsetY);
         }

         if(cameraY > this.worldMap.mapHeight - screenHeight) {
            cameraY = this.worldMap.mapHeight - screenHeight;
         } else if(cameraY < 0) {
            cameraY = 0;
         }
      }

      // If the target still ends up off screen, the camera is reset to the origin.
      if(target.posX - cameraX > screenWidth || target.posX - cameraX < 0) {
         cameraX = 0;
         cameraY = 0;
      }

   }

   /**
    * Adds a floating number to the ring buffer. Kind 1 follows monster targetIndex in objects,
    * kind 2 the hero; style 2 selects the large digits. Position stays 0 so drawEffects places it
    * on first draw. Drift is random.nextInt() % 5 + 3, which ranges from -1 to 7 because nextInt
    * can be negative. The index wraps to 0 on reaching length - 1.
    */
   public static void addEffect(int kind, int targetIndex, int value, int style) {
      Random random = new Random();
      effects[effectIndex][0] = kind;
      effects[effectIndex][1] = targetIndex;
      effects[effectIndex][2] = value;
      effects[effectIndex][3] = style;
      effects[effectIndex][4] = 0;
      effects[effectIndex][5] = 0;
      effects[effectIndex][7] = 1;
      effects[effectIndex][8] = random.nextInt() % 5 + 3;
      ++effectIndex;
      if(effectIndex >= effects.length - 1) {
         effectIndex = 0;
      }

   }

   /**
    * Draws and ages floating numbers; each lasts 7 frames. On first draw a jitter of nextInt() %
    * 10 + 1 (-8 to 10) is added to a point 80 px above the anchor. Style-2 numbers on monsters get
    * a backdrop, jump 50 px on their first frame and then bob 8 px. All others drift sideways by
    * [8] and rise 8 px per frame.
    */
   private void drawEffects(Graphics g) {
      for(int i = 0; i < effects.length; ++i) {
         int x;
         int y;
         // Kind 1 reads objects at the stored index, so the monster must still be at that position
         // in the Vector.
         if(effects[i][0] == 1) {
            if(effects[i][4] == 0) {
               Random random = new Random();
               effects[i][4] = random.nextInt() % 10 + 1;
               effects[i][5] = random.nextInt() % 10 + 1;
               effects[i][4] = ((Monster)this.objects.elementAt(effects[i][1])).posX - cameraX + this.shakeOffX + effects[i][4] + screenShiftX;
               effects[i][5] = ((Monster)this.objects.elementAt(effects[i][1])).posY - cameraY + this.shakeOffY - 80 + effects[i][5];
            }

            x = effects[i][4];
            y = effects[i][5];
            g.setColor(16711680);
            if(effects[i][3] == 2) {
               g.drawImage(numberImages[2], x - 64, y - 30, 0);
               this.drawNumber(g, numberImages[1], x, y, effects[i][2], numberImages[1].getWidth() / 10, numberImages[1].getHeight());
               if(effects[i][6] == 0) {
                  effects[i][5] -= 50;
               }

               if(effects[i][6] % 2 == 0) {
                  effects[i][5] -= 8;
               } else {
                  effects[i][5] += 8;
               }
            } else {
               this.drawNumber(g, numberImages[0], x, y, effects[i][2], numberImages[0].getWidth() / 10, numberImages[0].getHeight());
               effects[i][4] -= effects[i][8];
               effects[i][5] -= 8;
            }

            if(++effects[i][6] > 6) {
               effects[i][0] = 0;
               effects[i][6] = 0;
            }
         } else if(effects[i][0] == 2) {
            if(effects[i][4] == 0) {
               Random random = new Random();
               effects[i][4] = random.nextInt() % 10 + 1;
               effects[i][5] = random.nextInt() % 10 + 1;
               effects[i][4] = this.hero.posX - cameraX + effects[i][4];
               effects[i][5] = this.hero.posY - cameraY - 80 + effects[i][5];
            }

            x = effects[i][4];
            y = effects[i][5];
            g.setColor(16711680);
            if(effects[i][3] == 2) {
               this.drawNumber(g, numberImages[1], x, y, effects[i][2], numberImages[1].getWidth() / 10, numberImages[1].getHeight());
            } else {
               this.drawNumber(g, numberImages[0], x, y, effects[i][2], numberImages[0].getWidth() / 10, numberImages[0].getHeight());
            }

            effects[i][4] -= effects[i][8];
            effects[i][5] -= 8;
            if(++effects[i][6] > 6) {
               effects[i][0] = 0;
               effects[i][6] = 0;
            }
         }
      }

   }

   /**
    * Draws the save prompt frame at the screen centre over the field.
    */
   private void drawSavePrompt(Graphics g) {
      this.promptSprite.drawFrame(centerX, centerY, 0, 0, g);
   }

   /**
    * Draws the field frame in layers: map, objects with names, quest markers or hp bars, drops,
    * hero, numbers, HUD, level-up effect, pointer, dialog, map banner, and finally any wipe or
    * fade.
    */
   private void drawWorld(Graphics g) {
      g.setColor(0);
      g.fillRect(0 + screenShiftX, 0, screenWidth, screenHeight);
      this.worldMap.draw(g);

      for(int i = 0; i < this.objects.size(); ++i) {
         Actor actor = (Actor)this.objects.elementAt(i);
         actor.draw(g);
         if(actor.type != 5 && actor.type != 6 && actor.type != 7 && actor.type != 8 && actor.type != 9 && actor.type != 10) {
            g.setColor(255);
            if(actor.type == 11) {
               g.drawString("\u7237 \u7237", actor.posX - cameraX, actor.posY - 50 - cameraY, 33);
            } else if(actor.type == 12) {
               g.drawString("\u51b7\u6155\u5a49", actor.posX - cameraX, actor.posY - 50 - cameraY, 33);
            } else if(actor.type == 13) {
               g.drawString("\u67f3\u8a00\u5915", actor.posX - cameraX, actor.posY - 50 - cameraY, 33);
            } else if(actor.type == 14) {
               g.drawString("\u666f \u88d5", actor.posX - cameraX, actor.posY - 50 - cameraY, 33);
            } else if(actor.type == 15) {
               g.drawString("\u8881 \u5b9d", actor.posX - cameraX, actor.posY - 50 - cameraY, 33);
            } else if(actor.type == 16) {
               g.drawString("\u5976 \u5976", actor.posX - cameraX, actor.posY - 50 - cameraY, 33);
            } else if(actor.type == 27) {
               g.drawString("\u5b88\u5893\u4eba", actor.posX - cameraX, actor.posY - 50 - cameraY, 33);
            }

            // Quest marker: headerImage holds 9 px cells, and the clip plus a left shift of
            // markerFrame * 9 shows just one of them.
            if(this.taskMonsterTypes[this.taskIndex] == actor.type) {
               // quest marker: frame 2 once the task can be handed in
               int markerFrame = 1;
               if(this.taskTargets[this.taskIndex] == 0 || this.killCount == this.targetCount) {
                  markerFrame = 2;
               }

               g.setClip(actor.posX - cameraX - 4, actor.posY - 85 - cameraY, 9, 15);
               g.drawImage(this.headerImage, actor.posX - cameraX - 4 - markerFrame * 9, actor.posY - 85 - cameraY, 20);
            }
         } else if(actor.hp > 0) {
            drawHpBar(g, actor, actor.posX - cameraX + this.shakeOffX - 15, actor.posY - cameraY + this.shakeOffY - 80, 30);
         }
      }

      for(int i = 0; i < this.dropItems.size(); ++i) {
         int[] drop = (int[])this.dropItems.elementAt(i);
         // Drops blink: a drop is hidden whenever its counter is a multiple of 5.
         if(drop[3] % 5 != 0) {
            this.sprites[28].draw(drop[1] - 8 - cameraX + this.shakeOffX, drop[2] - cameraY + this.shakeOffY, drop[0], 0, 0, g);
         }
      }

      // The hero is hidden during the closing wipe unless his action is 14.
      if(!this.transitioning || this.hero.action == 14) {
         this.hero.draw(g);
      }

      this.drawEffects(g);
      this.drawHud(g);
      // The level-up effect shows four sheet frames, then the arrow until tick 10, then clears
      // itself.
      if(this.hero.levelUp) {
         if(this.hero.levelUpTick < 4) {
            this.sprites[1].draw(centerX - 20, 30, 6, this.hero.levelUpTick, 0, g);
         } else if(this.hero.levelUpTick < 10) {
            g.drawImage(this.arrowUpImage, centerX - 20, 10, 17);
         } else {
            this.hero.levelUp = false;
            this.hero.levelUpTick = 0;
         }

         ++this.hero.levelUpTick;
      }

      g.setColor(16711680);
      if(this.letterboxOn) {
         this.drawLetterbox(g);
      }

      // The pointer sits over the target, or at the screen centre raised 50 px; a timer of -1
      // keeps it up indefinitely.
      if(this.selectionIcon >= 0) {
         int y;
         int x;
         if(this.targetObjectIndex != -1) {
            y = ((Actor)this.objects.elementAt(this.targetObjectIndex)).posY - cameraY - 60;
            x = ((Actor)this.objects.elementAt(this.targetObjectIndex)).posX - cameraX;
         } else {
            x = centerX;
            y = centerY;
            if(this.selectionTimer >= 0) {
               y = centerY - 50;
            }
         }

         this.sprites[21].draw(x, y, this.selectionIcon, this.selectionFrame, 0, g);
         ++this.selectionFrame;
         // The frame wraps at the length of the chosen icon's animation in the pointer sheet.
         if(this.selectionFrame >= this.sprites[21].frameData[this.selectionIcon].length) {
            this.selectionFrame = 0;
         }

         if(this.selectionTimer != -1) {
            --this.selectionTimer;
            if(this.selectionTimer <= 0) {
               this.selectionIcon = -1;
               this.selectionTimer = 0;
               this.selectionFrame = 0;
            }
         }
      }

      if(this.textActive) {
         this.drawDialog(g);
      }

      // Map name banner: still for hintMax frames, then it slides left 20 px per frame until
      // hintOffset reaches -(centerX + 60), which takes 12 frames on a 360 px screen.
      if(this.hintTick < this.hintMax) {
         ++this.hintTick;
         g.setColor(0);
         g.drawRegion(this.mapNameImage, 0, 0, 75, 60, 0, centerX - 75, 100, 20);
         g.drawRegion(this.mapNameImage, 0, 0, 75, 60, 2, centerX + 75, 100, 24);
         g.drawString(this.mapNames[this.mapIndex][this.mapSubIndex], centerX, 125, 17);
      } else if(this.hintTick == this.hintMax && this.hintOffset > -(centerX + 60)) {
         g.setColor(0);
         g.drawRegion(this.mapNameImage, 0, 0, 75, 60, 0, centerX - 75 + this.hintOffset, 100, 20);
         g.drawRegion(this.mapNameImage, 0, 0, 75, 60, 2, centerX + 75 + this.hintOffset, 100, 24);
         g.drawString(this.mapNames[this.mapIndex][this.mapSubIndex], centerX + this.hintOffset, 125, 17);
         this.hintOffset -= 20;
      }

      if(this.transitioning) {
         g.setClip(0 + screenShiftX, 0, screenWidth, screenHeight);
         // A pending slide holds the wipe back while slideTick is negative.
         if(this.slideDir != -1 && this.slideTick < 0) {
            ++this.slideTick;
            return;
         }

         // A hero who is alive leaves the map by wipe; a dead one by the fade into game over.
         if(this.hero.hp > 0) {
            this.drawWipeOut(g);
            return;
         }

         this.drawFadeOut(g);
      }

   }

   /**
    * Tiles image across the screen, scrolled at 1/parallax of the camera's movement. With cameraX
    * 300, parallax 2 and a 100 px image, offset is -(150 % 100) = -50, and tiles go at -50, 50,
    * 150, 250 and 350.
    */
   public static void drawTiledBackground(Graphics g, Image image, int y, int parallax, int anchor) {
      int offset = -(cameraX / parallax % image.getWidth());

      for(int i = 0; offset + i * image.getWidth() < screenWidth; ++i) {
         g.drawImage(image, offset + i * image.getWidth(), y, anchor);
      }

   }

   /**
    * Draws the top panel with three bars that are 101 px long when full: rows 16 to 21 for hp, 26
    * to 31 for mp, 36 to 41 for hunger, each moved by hudOffset. hp 50 of 100 gives 50 px. maxHp,
    * maxMp and maxHunger must be non-zero.
    */
   private void drawHud(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(this.uiImages[0], 0, 0 + this.hudOffset, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(11272963);
      g.drawLine(60, 16 + this.hudOffset, 60 + 101 * this.hero.hp / this.hero.maxHp, 16 + this.hudOffset);
      g.setColor(15335424);
      g.drawLine(60, 17 + this.hudOffset, 60 + 101 * this.hero.hp / this.hero.maxHp, 17 + this.hudOffset);
      g.setColor(16736352);
      g.drawLine(60, 18 + this.hudOffset, 60 + 101 * this.hero.hp / this.hero.maxHp, 18 + this.hudOffset);
      g.setColor(16736352);
      g.drawLine(60, 19 + this.hudOffset, 60 + 101 * this.hero.hp / this.hero.maxHp, 19 + this.hudOffset);
      g.setColor(15335424);
      g.drawLine(60, 20 + this.hudOffset, 60 + 101 * this.hero.hp / this.hero.maxHp, 20 + this.hudOffset);
      g.setColor(11272963);
      g.drawLine(60, 21 + this.hudOffset, 60 + 101 * this.hero.hp / this.hero.maxHp, 21 + this.hudOffset);
      g.setColor(197548);
      g.drawLine(60, 26 + this.hudOffset, 60 + 101 * this.hero.mp / this.hero.maxMp, 26 + this.hudOffset);
      g.setColor(234);
      g.drawLine(60, 27 + this.hudOffset, 60 + 101 * this.hero.mp / this.hero.maxMp, 27 + this.hudOffset);
      g.setColor(6316287);
      g.drawLine(60, 28 + this.hudOffset, 60 + 101 * this.hero.mp / this.hero.maxMp, 28 + this.hudOffset);
      g.setColor(6316287);
      g.drawLine(60, 29 + this.hudOffset, 60 + 101 * this.hero.mp / this.hero.maxMp, 29 + this.hudOffset);
      g.setColor(234);
      g.drawLine(60, 30 + this.hudOffset, 60 + 101 * this.hero.mp / this.hero.maxMp, 30 + this.hudOffset);
      g.setColor(197548);
      g.drawLine(60, 31 + this.hudOffset, 60 + 101 * this.hero.mp / this.hero.maxMp, 31 + this.hudOffset);
      g.setColor(11337472);
      g.drawLine(60, 36 + this.hudOffset, 60 + 101 * this.hero.hunger / this.hero.maxHunger, 36 + this.hudOffset);
      g.setColor(11337472);
      g.drawLine(60, 37 + this.hudOffset, 60 + 101 * this.hero.hunger / this.hero.maxHunger, 37 + this.hudOffset);
      g.setColor(11337472);
      g.drawLine(60, 38 + this.hudOffset, 60 + 101 * this.hero.hunger / this.hero.maxHunger, 38 + this.hudOffset);
      g.setColor(11337472);
      g.drawLine(60, 39 + this.hudOffset, 60 + 101 * this.hero.hunger / this.hero.maxHunger, 39 + this.hudOffset);
      g.setColor(11337472);
      g.drawLine(60, 40 + this.hudOffset, 60 + 101 * this.hero.hunger / this.hero.maxHunger, 40 + this.hudOffset);
      g.setColor(11337472);
      g.drawLine(60, 41 + this.hudOffset, 60 + 101 * this.hero.hunger / this.hero.maxHunger, 41 + this.hudOffset);
      // The kill counter appears only on tasks whose target code is above 0, with a label for each
      // such task.
      if(this.taskTargets != null && this.taskTargets[this.taskIndex] > 0) {
         g.setColor(255);
         if(this.taskIndex != 2 && this.taskIndex != 13) {
            if(this.taskIndex == 8) {
               g.drawString("\u5077\u9c7c\u8d3c\uff1a", centerX + 55, 10, 0);
            } else if(this.taskIndex == 9) {
               g.drawString("\u5de6\u62a4\u6cd5\uff1a", centerX + 55, 10, 0);
            } else if(this.taskIndex == 5) {
               g.drawString("\u7ea2\u732a\u5996\uff1a", centerX + 55, 10, 0);
            } else if(this.taskIndex == 6) {
               g.drawString("\u8349\u9c7c\uff1a", centerX + 55, 10, 0);
            }
         } else {
            g.drawString("\u91ce\u732a\uff1a", centerX + 55, 10, 0);
         }

         g.drawString(this.killCount + "/" + this.targetCount, centerX + 55, 30, 0);
      }

      g.drawImage(this.uiImages[2], centerX, screenHeight + this.hudBarShift, 33);
      if(this.hero.hunger == this.hero.maxHunger) {
         g.drawImage(this.uiImages[1], centerX - 28, screenHeight - 23, 20);
      }

      // outlined counters: black copies offset by one pixel, then white on top
      g.setColor(0);
      g.drawString("" + this.hero.silver, screenWidth - 114, screenHeight, 40);
      g.drawString("" + this.hero.gold, screenWidth - 89, screenHeight, 40);
      g.drawString("" + this.hero.silver, screenWidth - 116, screenHeight, 40);
      g.drawString("" + this.hero.gold, screenWidth - 91, screenHeight, 40);
      g.drawString("" + this.hero.silver, screenWidth - 115, screenHeight + 1, 40);
      g.drawString("" + this.hero.gold, screenWidth - 90, screenHeight + 1, 40);
      g.drawString("" + this.hero.silver, screenWidth - 115, screenHeight - 1, 40);
      g.drawString("" + this.hero.gold, screenWidth - 90, screenHeight - 1, 40);
      g.setColor(16777215);
      g.drawString("" + this.hero.silver, screenWidth - 115, screenHeight, 40);
      g.drawString("" + this.hero.gold, screenWidth - 90, screenHeight, 40);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws one cell of a strip: clipping to width by height at (x, y) and shifting the image by
    * (srcX, srcY) leaves only that cell visible. The clip is then reset to the screen.
    */
   private static void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, anchor);
      g.setClip(0 + screenShiftX, 0, screenWidth, screenHeight);
   }

   public final void drawNumber(Graphics g, Image digits, int x, int y, int value, int digitWidth, int digitHeight) {
      // draws digits right to left, starting with the lowest one
      do {
         // x is the left edge of the last digit. 125 with 10 px digits at x 100 draws 5 at 100, 2
         // at 90 and 1 at 80; the do-while draws a single 0 for value 0.
         byte digit = (byte)(value % 10);
         drawClippedImage(g, digits, x + screenShiftX, y, digitWidth * digit, 0, digitWidth, digitHeight, 20);
         x -= digitWidth;
      } while((value /= 10) != 0);

   }

   /**
    * Flips the shake sign every frame so the screen jitters between plus and minus the amplitude.
    * A positive shakeFrames counts down; a negative one shakes until something sets it to 0.
    * Reaching 0 ends the shake and clears the offsets.
    */
   private void updateShake() {
      if(this.shakeFrames != 0) {
         this.shakeX *= -1;
         this.shakeY *= -1;
         this.shakeOffX = this.shakeX;
         this.shakeOffY = this.shakeY;
         if(this.shakeFrames > 0) {
            --this.shakeFrames;
         }
      } else if(this.shakeFrames == 0) {
         this.shaking = false;
         this.shakeX = 0;
         this.shakeY = 0;
         this.shakeOffX = 0;
         this.shakeOffY = 0;
      }

   }

   /**
    * Takes one second off the timer every 12 ticks. At 0 the catch is added: randomInt(0, 10)
    * above 1 gives item 15, otherwise item 14, and fishState becomes 4 or 5 for the message.
    */
   private void updateFishTimer() {
      if(this.frameCounter % 12 == 0) {
         --this.fishingTimer;
      }

      if(this.fishingTimer <= 0) {
         if(GameUtil.randomInt(0, 10) > 1) {
            this.hero.addItem(15, 1);
            this.fishState = 4;
            return;
         }

         this.hero.addItem(14, 1);
         this.fishState = 5;
      }

   }

   /**
    * Starts a map load. It picks one of four tips, makes sure the hero sheet for the walking
    * figure exists, and enters state 2, where updateGame runs the load stages.
    */
   public final void showLoadTip() {
      new DataFile();
      String[] tips = new String[]{"\u5728\u8881\u5b9d\u90a3\u91cc\u53ef\u4ee5\u4e70\u5230\u597d\u4e1c\u897f",
            "\u9493\u9c7c\u662f\u4e2a\u83b7\u5f97\u91d1\u94b1\u7684\u597d\u529e\u6cd5",
            "\u9493\u9c7c\u9700\u8981\u9c7c\u9975\uff0c\u9c7c\u9975\u5728\u8881\u5b9d\u5904\u53ef\u4ee5\u4e70\u5230",
            "\u653b\u51fb\u53ef\u4ee5\u83b7\u5f97\u795e\uff0c\u5f53\u795e\u6ee1\u53ef\u4ee5\u53d1\u52a8\u5f3a\u5927\u7684\u653b\u51fb\uff080\u952e\uff09"};
      Random random = new Random();
      this.hintBox = new DialogBox(this.font);
      // abs of nextInt() % 4 always lies between 0 and 3, a valid tip index.
      this.hintBox.setText(tips[Math.abs(random.nextInt() % 4)], screenWidth - 40, 0);
      this.hintBox.setColors(16777215, 16777215);
      if(this.sprites[0] == null) {
         DataFile data = new DataFile();
         data.load("/hero");
         this.sprites[0] = new SpriteSheet(data, 0);
         data.close();
      }

      this.setGameState((byte)2);
   }

   /**
    * Draws only particles in state 1, clipped to the full screen.
    */
   private void drawParticles(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      if(this.particles != null) {
         for(int i = 0; i < this.particles.length; ++i) {
            if(this.particles[i] != null && this.particles[i].state == 1) {
               this.particles[i].draw(g);
            }
         }

      }
   }

   /**
    * Spawns particles on a 60-tick cycle: at tick 0 from the top at a topSpawnXsA x, at 20 from
    * the top at a topSpawnXsB x, at 30 from the left edge at a sideSpawnYs y. A spawn happens only
    * when the slot at spawnIndex is empty, and the index then wraps around the array. Live
    * particles update; those in state 0 free their slot.
    */
   private void updateParticles() {
      if(this.spawnTick % 60 == 0 && this.particles[this.spawnIndex] == null) {
         this.particles[this.spawnIndex] = new Particle(1, GameUtil.randomBelow(2), this.topSpawnXsA[GameUtil.randomBelow(this.topSpawnXsA.length)], -15, -2, 300, this.lightImage);
         ++this.spawnIndex;
         if(this.spawnIndex >= this.particles.length) {
            this.spawnIndex = 0;
         }
      }

      if(this.spawnTick % 60 == 20 && this.particles[this.spawnIndex] == null) {
         this.particles[this.spawnIndex] = new Particle(1, GameUtil.randomBelow(2), this.topSpawnXsB[GameUtil.randomBelow(this.topSpawnXsB.length)], -15, -2, 300, this.lightImage);
         ++this.spawnIndex;
         if(this.spawnIndex >= this.particles.length) {
            this.spawnIndex = 0;
         }
      }

      if(this.spawnTick % 60 == 30 && this.particles[this.spawnIndex] == null) {
         this.particles[this.spawnIndex] = new Particle(1, GameUtil.randomBelow(2), -15, this.sideSpawnYs[GameUtil.randomBelow(this.sideSpawnYs.length)], -2, 300, this.lightImage);
         ++this.spawnIndex;
         if(this.spawnIndex >= this.particles.length) {
            this.spawnIndex = 0;
         }
      }

      for(int i = 0; i < this.particles.length; ++i) {
         if(this.particles[i] != null) {
            if(this.particles[i].state == 1) {
               this.particles[i].update();
            } else if(this.particles[i].state == 0) {
               this.particles[i] = null;
            }
         }
      }

      ++this.spawnTick;
   }

   /**
    * Slides the HUD 2 px per tick. hudUp brings the panel back to 0; otherwise it moves to -50
    * over 25 ticks while the bottom bar moves down by the same amount.
    */
   private void updateHudScroll() {
      if(this.hudUp) {
         if(this.hudOffset < 0) {
            this.hudOffset += 2;
            this.hudBarShift -= 2;
         }
      } else if(this.hudOffset > -50) {
         this.hudOffset -= 2;
         this.hudBarShift += 2;
      }

   }

   /**
    * Builds a story scene: reads speaker ids and lines for storyId, loads backdrop and map data
    * for area and sub, clears enemy sheets, creates one actor per cast code, loads props, and
    * points the camera at the first actor. cast must hold at least one code.
    */
   private void loadStoryScene(int area, int sub, int[] cast) {
      this.questStep = 0;
      DataFile data = new DataFile();
      data.load("/JQ/storyTID");
      this.storyFlags = data.readShorts(this.storyId);
      // storyFlags.length decides how many lines are read, so the two story files must agree on
      // their line count.
      data.load("/JQ/storyStr" + this.storyId);
      this.storyLines = new String[this.storyFlags.length];

      for(int i = 0; i < this.storyLines.length; ++i) {
         this.storyLines[i] = data.readString(i);
      }

      // Same area assets as loadStage stage 2. Each branch leaves its /mapN data loaded last,
      // because sprites[3] is built from it after the branch.
      if(area == 0) {
         data.load("/saveing");
         this.sprites[22] = new SpriteSheet(data, 0);
         data.close();
         data.load("/npc");
         this.sprites[11] = new SpriteSheet(data, 0);
         this.sprites[12] = this.sprites[11];
         this.sprites[13] = this.sprites[11];
         this.sprites[14] = this.sprites[11];
         this.sprites[15] = this.sprites[11];
         this.sprites[16] = this.sprites[11];
         data.close();
         data.load("/map1");
         this.mapBackground = GameUtil.loadImage("/MBG1.png");
      } else if(area == 1) {
         data.load("/boat");
         this.sprites[17] = new SpriteSheet(data, 0);
         data.load("/fish");
         this.sprites[18] = new SpriteSheet(data, 0);
         this.sprites[19] = this.sprites[18];
         data.load("/fishpole");
         this.sprites[26] = new SpriteSheet(data, 0);
         data.close();
         data.load("/map2");
         this.mapBackground = GameUtil.loadImage("/MBG2.png");
      } else if(area == 2) {
         data.load("/cemetery");
         this.sprites[27] = new SpriteSheet(data, 0);
         data.load("/map3");
         this.mapBackground = GameUtil.loadImage("/MBG3.png");
      } else if(area == 3) {
         data.load("/map4");
         this.mapBackground = GameUtil.loadImage("/MBG4.png");
      }

      this.mapBackground = GameUtil.scaleImage(this.mapBackground, screenWidth, screenHeight - 40);
      this.sprites[3] = new SpriteSheet(data, 0);
      data.close();
      if(this.worldMap == null) {
         this.worldMap = new WorldMap(3);
         this.worldMap.canvas = this;
      }

      this.worldMap.mapSub = sub;
      this.worldMap.load(area, sub);
      if(this.sprites[5] != null) {
         this.sprites[5] = null;
      }

      if(this.sprites[6] != null) {
         this.sprites[6] = null;
      }

      if(this.sprites[7] != null) {
         this.sprites[7] = null;
      }

      if(this.sprites[8] != null) {
         this.sprites[8] = null;
      }

      if(this.sprites[9] != null) {
         this.sprites[9] = null;
      }

      if(this.sprites[10] != null) {
         this.sprites[10] = null;
      }

      this.npcs = new Actor[cast.length];
      this.moveDir = 0;

      // Cast codes: 0 hero, 1 pig, 2 bandit king, 3 and 4 the two thief sheets, 5 guard, 6 pig
      // king, 7 /qmt, 8 npc with action 1. Each loads its sheet into sprites at the number it
      // passes to setKind; code 0 fills sprites 0 and 1.
      for(int i = 0; i < cast.length; ++i) {
         switch(cast[i]) {
         case 0:
            data.load("/hero");
            this.sprites[0] = new SpriteSheet(data, 0);
            this.sprites[1] = new SpriteSheet(data, 7);
            data.close();
            this.npcs[i] = new Actor(this);
            this.npcs[i].setKind(0);
            break;
         case 1:
            data.load("/pig");
            this.sprites[5] = new SpriteSheet(data, 0);
            data.close();
            this.npcs[i] = new Actor(this);
            this.npcs[i].setKind(5);
            break;
         case 2:
            data.load("/banditking");
            this.sprites[6] = new SpriteSheet(data, 0);
            data.close();
            this.npcs[i] = new Actor(this);
            this.npcs[i].setKind(6);
            break;
         case 3:
            data.load("/thief");
            this.sprites[7] = new SpriteSheet(data, 7, 6);
            data.close();
            this.npcs[i] = new Actor(this);
            this.npcs[i].setKind(7);
            break;
         case 4:
            data.load("/thief");
            this.sprites[8] = new SpriteSheet(data, 0);
            data.close();
            this.npcs[i] = new Actor(this);
            this.npcs[i].setKind(8);
            break;
         case 5:
            data.load("/guard");
            this.sprites[9] = new SpriteSheet(data, 0);
            data.close();
            this.npcs[i] = new Actor(this);
            this.npcs[i].setKind(9);
            break;
         case 6:
            data.load("/pigking");
            this.sprites[10] = new SpriteSheet(data, 0);
            data.close();
            this.npcs[i] = new Actor(this);
            this.npcs[i].setKind(10);
            break;
         case 7:
            data.load("/qmt");
            this.sprites[25] = new SpriteSheet(data, 0);
            data.close();
            this.npcs[i] = new Actor(this);
            this.npcs[i].setKind(25);
            break;
         case 8:
            data.load("/npc");
            this.sprites[12] = new SpriteSheet(data, 0);
            data.close();
            this.npcs[i] = new Actor(this);
            this.npcs[i].setKind(12);
            this.npcs[i].action = 1;
         }
      }

      data.load("/die");
      this.dieSprite = new SpriteSheet(data, 0);
      data.close();
      data.load("/prop");
      this.sprites[28] = new SpriteSheet(data, 0);
      data.close();
      this.objectCount = 0;
      // Props are loaded from /propData<area> without the task filter; objects is replaced only
      // when that file loads.
      if(data.load("/propData" + area)) {
         this.objects = null;
         this.objects = new Vector();
         short[][] rows = data.readRows(sub);
         if(rows != null) {
            for(int i = 0; i < rows.length; ++i) {
               Pickup prop = new Pickup(this);
               prop.setKind(rows[i][0]);
               prop.posX = rows[i][2];
               prop.posY = rows[i][3] + 48;
               prop.category = (byte)rows[i][1];
               prop.setFacing(rows[i][4]);
               prop.action = rows[i][5];
               prop.state = (byte)rows[i][6];
               if(prop.category == 15) {
                  prop.variant = (byte)rows[i][7];
                  prop.homeX = prop.posX;
                  prop.homeY = prop.posY;
               }

               this.objects.addElement(prop);
            }
         }

         this.objectCount = this.objects.size();
      }

      this.cameraTarget = this.npcs[0];
      data.close();
   }

   /**
    * Draws a story scene: map, objects with monster hp bars, 40 px black bars at the top and
    * bottom, the cast and the dialog. Story 1 also overlays effects from sprites[1] for actions 8
    * to 11, timed by attackTick, and a key prompt while the tutorial waits for input.
    */
   private void drawStage(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      this.worldMap.draw(g);

      for(int i = 0; i < this.objects.size(); ++i) {
         Actor actor = (Actor)this.objects.elementAt(i);
         actor.draw(g);
         if((actor.type == 5 || actor.type == 6 || actor.type == 7 || actor.type == 8 || actor.type == 9 || actor.type == 10) && actor.hp > 0) {
            drawHpBar(g, actor, actor.posX - cameraX + this.shakeOffX - 15, actor.posY - cameraY + this.shakeOffY - 80, 30);
         }
      }

      g.setColor(0);
      g.fillRect(0, 0, screenWidth, 40);
      g.fillRect(0, screenHeight - 40, screenWidth, 40);
      switch(this.storyId) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
         for(int i = 0; i < this.npcs.length; ++i) {
            this.npcs[i].draw(g);
         }
         break;
      case 1:
         for(int i = 0; i < this.npcs.length; ++i) {
            this.npcs[i].draw(g);
            if(this.npcs[i].action == 8) {
               this.sprites[1].draw(this.npcs[i].posX - cameraX + this.shakeOffX, this.npcs[i].posY - cameraY + this.shakeOffY, 3, this.attackTick - 1, this.npcs[i].frame, g);
            } else if(this.npcs[i].action == 9) {
               this.sprites[1].draw(this.npcs[i].posX - cameraX + this.shakeOffX, this.npcs[i].posY - cameraY + this.shakeOffY, 0, this.attackTick - 1, this.npcs[i].frame, g);
            } else if(this.npcs[i].action == 10) {
               this.sprites[1].draw(this.npcs[i].posX - cameraX + this.shakeOffX, this.npcs[i].posY - cameraY + this.shakeOffY, 1, this.attackTick - 1, this.npcs[i].frame, g);
            } else if(this.npcs[i].action == 11) {
               this.sprites[1].draw(this.npcs[i].posX - cameraX + this.shakeOffX, this.npcs[i].posY - cameraY + this.shakeOffY, 2, this.attackTick - 1, this.npcs[i].frame, g);
            }
         }

         if(this.questStep == 3) {
            this.keySprite.draw(centerX, centerY, 5, ++this.keySprite.frameTick, 0, g);
         } else if(this.questStep == 4) {
            if(!this.actionHeld) {
               this.keySprite.draw(centerX, centerY, 5, ++this.keySprite.frameTick, 0, g);
            }
         } else if(this.questStep == 5) {
            if(!this.actionHeld) {
               this.keySprite.draw(centerX, centerY, 5, ++this.keySprite.frameTick, 0, g);
            }
         } else if(this.questStep == 6) {
            if(!this.actionHeld) {
               this.keySprite.draw(centerX, centerY, 7, ++this.keySprite.frameTick, 0, g);
            }
         } else if(this.questStep == 7) {
            if(!this.actionHeld) {
               this.keySprite.draw(centerX, centerY, 9, ++this.keySprite.frameTick, 0, g);
            }
         } else if(this.questStep == 8) {
            if(!this.actionHeld) {
               this.keySprite.draw(centerX, centerY, 4, ++this.keySprite.frameTick, 0, g);
            }
         } else if(this.questStep == 9) {
            if(!this.actionHeld) {
               this.keySprite.draw(centerX, centerY, 2, ++this.keySprite.frameTick, 0, g);
            }
         } else if(this.questStep == 10 && !this.actionHeld) {
            this.keySprite.draw(centerX, centerY, 2, ++this.keySprite.frameTick, 0, g);
         }
         break;
      default:
         break;
      }

      if(this.textActive) {
         this.drawDialog(g);
      }

   }

   /**
    * Ends a story scene. It loads the task texts if needed, then sets the task this scene hands
    * out: most add 5 luck, 5 and 14 also add 10 gold and 10 silver, kill tasks set type and count,
    * and 7, 14 and 19 unlock a region. It frees the story data, returns the camera to the hero and
    * increments storyId. Ids 0, 11, 15, 16, 18, 20 and 21 keep the current task.
    */
   private void advanceTask() {
      if(this.taskTexts == null) {
         this.taskTexts = new String[3][15];
         DataFile data = new DataFile();
         data.load("/task1");

         for(int i = 0; i < 45; ++i) {
            if(i >= 30) {
               this.taskTexts[2][i - 30] = data.readString(i);
            } else if(i >= 15) {
               this.taskTexts[1][i - 15] = data.readString(i);
            } else {
               this.taskTexts[0][i] = data.readString(i);
            }
         }

         data.load("/task2");
         this.taskTargets = data.readShorts(0);
         this.taskBox = new DialogBox(this.font);
      }

      if(this.storyId == 1) {
         this.taskIndex = 0;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
      } else if(this.storyId == 2) {
         this.taskIndex = 1;
         this.hero.luck += 5;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
      } else if(this.storyId == 3) {
         this.taskIndex = 2;
         this.hero.luck += 5;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
         // Scene 3 starts task 2: kill 10 monsters of type 5, counted from 0.
         this.killCount = 0;
         this.targetCount = 10;
         this.targetType = 5;
      } else if(this.storyId == 4) {
         this.taskIndex = 3;
         this.hero.luck += 5;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
      } else if(this.storyId == 5) {
         this.taskIndex = 4;
         this.hero.luck += 5;
         this.hero.gold += 10;
         this.hero.silver += 10;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
      } else if(this.storyId == 6) {
         this.taskIndex = 5;
         this.hero.luck += 5;
         this.killCount = 0;
         this.targetCount = 1;
         this.targetType = 10;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
      } else if(this.storyId == 7) {
         this.taskIndex = 6;
         this.hero.luck += 5;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
         ++this.mapCount;
         this.killCount = 0;
         this.targetCount = 1;
         this.targetType = 15;
      } else if(this.storyId == 8) {
         this.taskIndex = 7;
         this.hero.luck += 5;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
      } else if(this.storyId == 9) {
         this.taskIndex = 8;
         this.hero.luck += 5;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
         this.killCount = 0;
         this.targetCount = 10;
         this.targetType = 8;
      } else if(this.storyId == 10) {
         this.taskIndex = 9;
         this.hero.luck += 5;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
         this.killCount = 0;
         this.targetCount = 1;
         this.targetType = 9;
      } else if(this.storyId == 12) {
         this.taskIndex = 10;
         this.hero.luck += 5;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
      } else if(this.storyId == 13) {
         this.taskIndex = 11;
         this.hero.luck += 5;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
      } else if(this.storyId == 14) {
         this.taskIndex = 12;
         this.hero.luck += 5;
         this.hero.gold += 10;
         this.hero.silver += 10;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
         ++this.mapCount;
      } else if(this.storyId == 17) {
         this.taskIndex = 13;
         this.hero.luck += 5;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
         this.killCount = 0;
         this.targetCount = 10;
         this.targetType = 5;
      } else if(this.storyId == 19) {
         this.taskIndex = 14;
         this.hero.luck += 5;
         this.taskBox.setText(this.taskTexts[0][this.taskIndex], 150, 0);
         ++this.mapCount;
      }

      this.storyLines = null;
      this.storyFlags = null;
      this.npcs = null;
      // The camera goes back to the hero because the scene's actors are dropped just above.
      this.cameraTarget = this.hero;
      System.gc();
      ++this.storyId;
   }

   /**
    * Animates three digit slots over the 50-tick countdown. From tick 10 the left slot cycles
    * frames 3 to 5; from 13 the middle shows the frame after it, wrapping 5 to 3; from 15 the
    * right does the same. They settle on 6, 7 and 8 at ticks 32, 40 and 45. At tick 20 the left is
    * 20 % 3 + 3 = 5, the middle 3 and the right 4.
    */
   private void drawCountdown(Graphics g) {
      g.setColor(0);
      g.fillRect(0 + screenShiftX, 0, screenWidth, screenHeight);
      g.clipRect(0 + screenShiftX, 0, screenWidth + 1, screenHeight + 1);
      g.drawImage(this.countdownImages[0], centerX + screenShiftX, centerY, 3);
      int left = 6;
      int middle = 1;
      int right = 2;
      if(this.countdownTick > 10) {
         left = this.countdownTick % 3 + 3;
      }

      if(this.countdownTick > 13) {
         if(left == 5) {
            middle = 3;
         } else {
            middle = left + 1;
         }
      }

      if(this.countdownTick > 15) {
         if(middle == 5) {
            right = 3;
         } else {
            right = middle + 1;
         }
      }

      if(this.countdownTick > 32) {
         middle = 6;
      }

      if(this.countdownTick > 40) {
         left = 7;
      }

      if(this.countdownTick > 45) {
         right = 8;
      }

      g.drawImage(this.countdownImages[left], centerX - 53 + screenShiftX, centerY, 3);
      g.drawImage(this.countdownImages[middle], centerX - 1 + screenShiftX, centerY, 3);
      g.drawImage(this.countdownImages[right], centerX + 51 + screenShiftX, centerY, 3);
   }

}
