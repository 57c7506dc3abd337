/*
 * Runs one menu screen as a state machine: the field state chooses what paint draws and how
 * handleKey reacts to a key. Mode 1 builds the start-screen variant with its intro frames and
 * option strip. Mode 2 builds the in-game variant with attribute tabs, a sliding pause list, a
 * shop and an equipment crafting panel. The owner calls paint once per frame and handleKey once
 * per key. paint also advances every animation by one step (intro frames, zoom boxes, slides,
 * warning timers), so their speed is one step per paint. Both methods read and change shared game
 * data through midlet.canvas, including hero stats, gold, inventory and equipment levels, and they
 * switch the canvas game state when the menu hands control back.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	/**
	 * Images loaded from /F0.png onward, in mode 1 only; in mode 2 this stays null, so the intro
	 * and the mode 1 branch of state 0 need a mode 1 screen.
	 */
	public Image[] frames;
	/**
	 * Drawn full screen in state 7. Nothing in this class assigns it, and drawImage rejects a null
	 * image, so it must be set before state 7 is painted.
	 */
	public Image backgroundImage;
	public MainMidlet midlet;
	public SpriteSheet sprites;
	/**
	 * Chooses the variant: 1 loads the start-screen frames and 2 loads the attribute panel images.
	 * Both paint and handleKey branch on it, and any other value loads neither image set.
	 */
	public byte mode;
	/**
	 * Stage of the zoom box in states 4 and 5: 0 grows the box, 1 shows the scrolling text and
	 * accepts keys, 2 shrinks the box before leaving.
	 */
	public int phase;
	/**
	 * Size step of that box, from 0 (collapsed) to 12 (fully open); paint's state 4 branch traces
	 * the box size for sample values.
	 */
	public int zoom;
	/**
	 * Sub-screen within a state. In mode 2 state 0, 0 is the tabbed attribute panel and 1 is the
	 * sliding option list. In state 10, 0 to 4 are the shop's choice bar, buy grid, buy quantity
	 * dialog, sell grid and sell quantity dialog.
	 */
	public byte subState;
	/**
	 * Number of paints left for the not-enough-gold popup in the shop. A failed purchase sets it
	 * to 20 and paint lowers it by one each frame; while it is above zero the buy grid ignores
	 * every key.
	 */
	public byte warnTimer;
	/**
	 * Horizontal position of the pause list image. It moves 8 px per paint toward 0 while the list
	 * is shown and toward -64 while it is exiting.
	 */
	public int slideX;
	/**
	 * Selected attribute tab. Left and right wrap it within 0 to tabCount - 1, which is 0 to 3
	 * with the tabCount of 4 set in the constructor.
	 */
	public byte tab;
	public byte tabCount;
	/**
	 * Anchor of the crafting description text. The constructor already adds offsetX and offsetY,
	 * so paint uses it as is; lineHeight is the gap to the second text line.
	 */
	public int textX;
	public int textY;
	public int lineHeight;
	/**
	 * Twenty-one panel images for mode 2, loaded by index. Several are strips, and paint shows one
	 * slice of a strip by clipping to one cell and shifting the image under the clip.
	 */
	public Image[] attrImages;
	public Image numberImage;
	/**
	 * Maps layout coordinates onto the screen: layout x 120 lands on centerX and layout y 160
	 * lands on centerY, so every panel drawn with these offsets stays centred whatever the screen
	 * size.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Layout positions of the five cells in the crafting slot row, matching cursorIndex in
	 * craftMode 1. Cells 0 and 1 hold materials, 2 is the craft button, 3 holds the optional extra
	 * item and 4 shows the target equipment.
	 */
	public int[][] slotPos;
	/**
	 * Layout positions of the five equipment icons on tab 1, indexed the same way as hero.levels.
	 */
	public int[][] itemPos;
	/**
	 * Layout origin of the inventory grid cursor in craftMode 2; cells are 26 px apart across and
	 * 27 px apart down, six per row.
	 */
	public int[] craftPos;
	/**
	 * Layout origin of the five-entry equipment row used in craftMode 0; entries are 36 px apart.
	 */
	public int[] levelPos;
	/**
	 * Crafting material picks. Entries 0 and 1 hold item ids and entries 2 and 3 hold the
	 * inventory indices those items came from; every entry is -1 when its slot is empty.
	 */
	public int[] selectedSlots;
	/**
	 * Optional extra crafting item: entry 0 is its id and entry 1 its inventory index, both -1
	 * when unused. Only item id 4 is ever placed here.
	 */
	public int[] selectedExtra;
	/**
	 * Row of the crafting screen (state 11) that holds the cursor: 0 is the equipment choice, 1
	 * the slot row and 2 the inventory grid.
	 */
	public int craftMode;
	/**
	 * Cursor position within the current craftMode row. It is clamped to 0 to 4 for rows 0 and 1
	 * and to 0 to 11 for the grid.
	 */
	public int cursorIndex;
	/**
	 * Becomes true once an equipment piece has been chosen for crafting. It switches the header
	 * image and is required before grid picks can fill the slots.
	 */
	public boolean slotSelected;
	/**
	 * Index of the equipment being upgraded, copied from cursorIndex when craftMode goes from 0 to
	 * 1; it stays -1 until then.
	 */
	public int levelSlot;
	/**
	 * Outcome of the last craft attempt: 0 none, 1 level raised, 2 materials do not match the
	 * recipe, 3 a material slot is empty, 4 the random roll failed. paint draws a different
	 * message for each of 1 to 4.
	 */
	public int resultCode;
	// per equipment: two material pairs, indexed by current level * 2
	public int[][] recipeTable;
	/**
	 * Screen that paint draws and handleKey serves: -1 intro animation, 0 main view, 1 sound
	 * toggle, 2, 6 and 9 two-choice prompts, 3 and 8 two-option sprite menus, 4 and 5 zooming text
	 * boxes, 7 a background page, 10 the shop, 11 crafting.
	 */
	public int state;
	/**
	 * Selected option. Its range depends on the screen: 1 to optionCount in state 0, and 0 or 1 in
	 * states 3 and 8.
	 */
	public byte cursor;
	/**
	 * Number of options the state 0 cursor wraps over: 6 in mode 1 and 4 in mode 2. State 3 also
	 * adds it to a base to pick sprite frames.
	 */
	public byte optionCount;
	/**
	 * Frame counter. It runs from 0 to 39 during the intro; in mode 1 state 0 a cursor move resets
	 * it to 10 and each paint adds 32 until it is clamped at 105.
	 */
	public int animFrame;
	public int screenW;
	public int screenH;
	/**
	 * Pause list image (index 0) and its cursor highlight (index 1), both loaded in mode 2 only.
	 */
	public Image[] menuImages;
	/**
	 * Wrapped text boxes drawn in states 4 and 5, built in the constructor from controlsHelp and
	 * credits.
	 */
	public DialogBox controlsText;
	public DialogBox creditsText;
	public String controlsHelp;
	public String credits;
	/**
	 * First visible line of the text box in states 4 and 5. It moves in steps of scrollStep and
	 * returns to 0 when the box starts to close.
	 */
	public int scrollOffset;
	public int scrollStep;
	/**
	 * Shop cursor: 0 to 2 on the choice bar and 0 to 11 on the buy and sell grids. The crafting
	 * screen also reads it to place a marker.
	 */
	public int selectedItem;
	/**
	 * Number of items being bought or sold. It never drops below 1 and goes back to 1 after each
	 * trade or cancel.
	 */
	public int quantity;
	/**
	 * Set when the first pause list option is confirmed. paint then slides the list off screen and
	 * gives control back to the canvas.
	 */
	public boolean exiting;

	/**
	 * Builds the screen for one mode. The layout tables and both text boxes are always set up, but
	 * each mode loads only its own images. The sprite sheet is kept for states 3 and 8; handleKey
	 * builds mode 1 screens with a null sheet.
	 */
	public MenuScreen(final SpriteSheet sprites, final MainMidlet midlet, final byte mode) {
        this.slotPos = new int[][] { { 56, 99 }, { 86, 99 }, { 118, 99 }, { 161, 99 }, { 200, 99 } };
        this.itemPos = new int[][] { { 135, 7 }, { 43, 30 }, { 31, 70 }, { 148, 68 }, { 141, 110 } };
        this.craftPos = new int[] { 67, 160 };
        this.levelPos = new int[] { 47, 100 };
        this.selectedSlots = new int[] { -1, -1, -1, -1 };
        this.selectedExtra = new int[] { -1, -1 };
        this.levelSlot = -1;
        this.resultCode = 0;
        this.recipeTable = new int[][] { { 11, 7, 11, 2 }, { 2, 10, 7, 10 }, { 3, 11, 5, 12 }, { 7, 9, 3, 9 }, { 5, 11, 2, 12 } };
        // Centres a layout drawn around the point (120, 160). For example, centerX 88 gives
        // offsetX -32, which moves every panel 32 px left.
        this.offsetX = GameCanvas.centerX - 120;
        this.animFrame = 0;
        this.textX = 60 + this.offsetX;
        this.offsetY = GameCanvas.centerY - 160;
        this.textY = 210 + this.offsetY;
        this.lineHeight = 20;
        this.phase = 0;
        this.slideX = 0;
        this.controlsHelp = "\u3010\u6309\u952e\u64cd\u4f5c\u3011/2\u952e\u6216\u4e0a\u952e\uff1a\u4e0a\u8df3\u8dc3/8\u952e\u6216\u4e0b\u952e\uff1a\u4e0b\u5e73\u53f0/4\u952e\u6216\u5de6\u952e\uff1a\u5411\u5de6/6\u952e\u6216\u53f3\u952e\uff1a\u5411\u53f3/5\u952e\u6216\u786e\u5b9a\u952e\uff1a\u786e\u5b9a/1\u952e\uff1a\u5de6\u8df3/3\u952e\uff1a\u53f3\u8df3/\u5de6\u8f6f\u952e\uff1a\u6253\u5f00\u6216\u5173\u95ed\u5c5e\u6027\u83dc\u5355/\u53f3\u8f6f\u952e\uff1a\u6253\u5f00\u6216\u5173\u95ed\u7cfb\u7edf\u83dc\u5355/7\u30019\u30010\u3001*\u3001#\uff1a\u6280\u80fd\u952e";
        this.credits = "\u6e38\u620f\u540d\u79f0:/\u82cd\u7a79\u9010\u68a6\u4e4b\u4fee\u771f\u65e0\u53cc/\u6e38\u620f\u5f00\u53d1\u516c\u53f8:/\u661f\u6cb3\u5de5\u4f5c\u5ba4";
        // Lines moved by one scroll key. The text is raised 20 px per line, so one step moves it
        // 120 px.
        this.scrollStep = 6;
        this.selectedItem = 0;
        this.quantity = 1;
        // State 0 numbers its options from 1, so the cursor starts on the first one.
        this.cursor = 1;
        this.midlet = midlet;
        this.sprites = sprites;
        this.mode = mode;
        this.screenW = GameCanvas.screenWidth;
        this.screenH = GameCanvas.screenHeight;
        this.tab = 0;
        this.tabCount = 4;
        if (mode == 1) {
            this.frames = new Image[3];
            for (int i = 0; i < this.frames.length; ++i) {
                this.frames[i] = GameUtil.loadImage("/F" + i + ".png");
            }
            this.animFrame = 0;
            this.state = 0;
            this.optionCount = 6;
        }
        else if (mode == 2) {
            // Mode 2 opens on the attribute panel (subState 0) with four pause options.
            // menuImages[1] loads the same file as attrImages[12], the marker image used on other
            // screens.
            this.state = 0;
            this.optionCount = 4;
            this.subState = 0;
            this.attrImages = new Image[21];
            for (int i = 0; i < this.attrImages.length; ++i) {
                this.attrImages[i] = GameUtil.loadImage("/UI/attributeImg" + i + ".png");
            }
            this.menuImages = new Image[2];
            this.menuImages[0] = GameUtil.loadImage("/UI/menu0.png");
            this.menuImages[1] = GameUtil.loadImage("/UI/attributeImg12.png");
            this.numberImage = GameUtil.loadImage("/aNumber.png");
        }
        // Font.getFont(0, 0, 8) requests the system face, plain style, small size. The controls
        // text wraps 20 px narrower than the screen and the credits 40 px narrower, and both boxes
        // use white (0xFFFFFF) for both colours.
        final Font font = Font.getFont(0, 0, 8);
        this.controlsText = new DialogBox(font);
        this.controlsText.setText(this.controlsHelp, GameCanvas.screenWidth - 20, 0);
        this.controlsText.setColors(16777215, 16777215);
        this.creditsText = new DialogBox(font);
        this.creditsText.setText(this.credits, GameCanvas.screenWidth - 40, 0);
        this.creditsText.setColors(16777215, 16777215);
    }
	
	/**
	 * Draws the current state and, as a side effect, advances its animation by one step, so
	 * calling it more than once per frame speeds the animations up. Many branches narrow the clip
	 * to one cell of a strip image and widen it again before later full drawing.
	 */
	public final void paint(final Graphics g) {
        switch (this.state) {
            // Intro: animFrame counts up over 40 paints, and each value selects fixed positions
            // for the images in three successive chains. When the count reaches 40 the state moves
            // on to 0.
            case -1:
                {
                    g.setColor(0);
                    g.fillRect(0 + GameCanvas.screenShiftX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(this.frames[0], 0, 0, 0);
                    // The first chain moves in fifths of the screen from the lower right toward
                    // the upper left. On a 240 x 320 screen it is drawn at (230, 310) on frame 0,
                    // (192, 256) on frame 1 and (144, 192) on frame 2; frame 10 matches none of
                    // the chains.
                    if (this.animFrame == 0) {
                        g.drawImage(this.frames[2], this.screenW - 10, this.screenH - 10, 0);
                    }
                    else if (this.animFrame == 1) {
                        g.drawImage(this.frames[2], this.screenW * 4 / 5, this.screenH * 4 / 5, 0);
                    }
                    else if (this.animFrame == 2) {
                        g.drawImage(this.frames[2], this.screenW * 3 / 5, this.screenH * 3 / 5, 0);
                    }
                    else if (this.animFrame == 3) {
                        g.drawImage(this.frames[2], this.screenW / 5 + 10, this.screenH / 5 + 10, 0);
                    }
                    else if (this.animFrame == 4) {
                        g.drawImage(this.frames[2], this.screenW / 5, this.screenH / 5, 0);
                    }
                    else if (this.animFrame == 5) {
                        g.drawImage(this.frames[2], this.screenW / 5 - 10, this.screenH / 5 - 10, 0);
                    }
                    else if (this.animFrame == 6) {
                        g.drawImage(this.frames[2], this.screenW / 5 - 20, this.screenH / 5 - 20, 0);
                    }
                    else if (this.animFrame == 7) {
                        g.drawImage(this.frames[2], -this.screenW / 5, -this.screenH / 5, 0);
                    }
                    else if (this.animFrame == 8) {
                        g.drawImage(this.frames[2], -this.screenW * 2 / 5, -this.screenH * 2 / 5, 0);
                    }
                    else if (this.animFrame == 9) {
                        g.drawImage(this.frames[2], -this.screenW * 3 / 5, -this.screenH * 3 / 5, 0);
                    }
                    // The second chain covers frames 11 to 20. It enters from the top right and
                    // leaves at the lower left, with every position shifted 100 px left.
                    if (this.animFrame == 11) {
                        g.drawImage(this.frames[3], this.screenW - 100, -this.screenH * 3 / 5, 0);
                    }
                    else if (this.animFrame == 12) {
                        g.drawImage(this.frames[3], this.screenW * 4 / 5 - 100, -this.screenH * 2 / 5, 0);
                    }
                    else if (this.animFrame == 13) {
                        g.drawImage(this.frames[3], this.screenW * 3 / 5 + 20 - 100, this.screenH / 5 - 20, 0);
                    }
                    else if (this.animFrame == 14) {
                        g.drawImage(this.frames[3], this.screenW * 3 / 5 + 10 - 100, this.screenH / 5 - 10, 0);
                    }
                    else if (this.animFrame == 15) {
                        g.drawImage(this.frames[3], this.screenW * 3 / 5 - 100, this.screenH / 5, 0);
                    }
                    else if (this.animFrame == 16) {
                        g.drawImage(this.frames[3], this.screenW * 3 / 5 - 20 - 100, this.screenH / 5 + 20, 0);
                    }
                    else if (this.animFrame == 17) {
                        g.drawImage(this.frames[3], this.screenW * 2 / 5 - 100, this.screenH * 2 / 5, 0);
                    }
                    else if (this.animFrame == 18) {
                        g.drawImage(this.frames[3], this.screenW / 5 - 100, this.screenH * 3 / 5, 0);
                    }
                    else if (this.animFrame == 19) {
                        g.drawImage(this.frames[3], -this.screenW / 5 - 100, this.screenH * 4 / 5, 0);
                    }
                    else if (this.animFrame == 20) {
                        g.drawImage(this.frames[3], -this.screenW * 2 / 5 - 100, this.screenH - 10, 0);
                    }
                    // From frame 21 two images close in vertically toward y 20, one from above (y
                    // -240) and one from below (y 300). Both hold at y 20 from frame 28 until the
                    // intro ends; anchor 20 is TOP|LEFT.
                    if (this.animFrame == 21) {
                        g.drawImage(this.frames[4], this.screenW / 2 - 84, -240, 20);
                        g.drawImage(this.frames[5], this.screenW / 2 + 2, 300, 20);
                    }
                    else if (this.animFrame == 22) {
                        g.drawImage(this.frames[4], this.screenW / 2 - 84, -200, 20);
                        g.drawImage(this.frames[5], this.screenW / 2 + 2, 260, 20);
                    }
                    else if (this.animFrame == 23) {
                        g.drawImage(this.frames[4], this.screenW / 2 - 84, -160, 20);
                        g.drawImage(this.frames[5], this.screenW / 2 + 2, 200, 20);
                    }
                    else if (this.animFrame == 24) {
                        g.drawImage(this.frames[4], this.screenW / 2 - 84, -120, 20);
                        g.drawImage(this.frames[5], this.screenW / 2 + 2, 160, 20);
                    }
                    else if (this.animFrame == 25) {
                        g.drawImage(this.frames[4], this.screenW / 2 - 84, -60, 20);
                        g.drawImage(this.frames[5], this.screenW / 2 + 2, 100, 20);
                    }
                    else if (this.animFrame == 26) {
                        g.drawImage(this.frames[4], this.screenW / 2 - 84, -30, 20);
                        g.drawImage(this.frames[5], this.screenW / 2 + 2, 70, 20);
                    }
                    else if (this.animFrame == 27) {
                        g.drawImage(this.frames[4], this.screenW / 2 - 84, 0, 20);
                        g.drawImage(this.frames[5], this.screenW / 2 + 2, 40, 20);
                    }
                    else if (this.animFrame == 28) {
                        g.drawImage(this.frames[4], this.screenW / 2 - 84, 20, 20);
                        g.drawImage(this.frames[5], this.screenW / 2 + 2, 20, 20);
                    }
                    else if (this.animFrame > 28) {
                        g.drawImage(this.frames[4], this.screenW / 2 - 84, 20, 20);
                        g.drawImage(this.frames[5], this.screenW / 2 + 2, 20, 20);
                    }
                    // The intro advances once per paint, so it lasts 40 paints. animFrame is then
                    // set to 106, above the 105 limit, so state 0 clamps it on its first paint
                    // instead of running its climb.
                    ++this.animFrame;
                    if (this.animFrame >= 40) {
                        ++this.state;
                        this.animFrame = 106;
                        return;
                    }
                    break;
                }
            case 0:
                {
                    // Mode 1 start screen: frames[2] is a vertical strip of 17 px option rows
                    // shown through a 91 x 17 clip. Raising it by (cursor - 1) * 17 brings the
                    // selected row into view; cursor 3, for example, draws the strip 34 px higher.
                    if (this.mode == 1) {
                        g.drawImage(this.frames[0], 0, 0, 0);
                        g.drawImage(this.frames[1], 0, GameCanvas.screenHeight - 32, 0);
                        g.setClip(GameCanvas.centerX - 45, GameCanvas.screenHeight - 29, 91, 17);
                        g.drawImage(this.frames[2], GameCanvas.centerX - 45, GameCanvas.screenHeight - 29 - (this.cursor - 1) * 17, 0);
                        // After a cursor move sets animFrame to 10, it climbs 42, 74, 106 over
                        // three paints, is clamped to 105 and then stays there.
                        if (this.animFrame < 105) {
                            this.animFrame += 32;
                            return;
                        }
                        if (this.animFrame > 105) {
                            this.animFrame = 105;
                            return;
                        }
                        break;
                    }
                    else if (this.mode == 2) {
                        // Pause list. While exiting, the list slides 8 px left per paint until
                        // slideX reaches -64, then the canvas game state becomes 4 and exiting is
                        // cleared. Otherwise the list slides back toward 0; anchor 6 is
                        // VCENTER|LEFT.
                        if (this.subState == 1) {
                            if (this.exiting) {
                                if (this.slideX > -64) {
                                    this.slideX -= 8;
                                    g.drawImage(this.menuImages[0], this.slideX, GameCanvas.centerY, 6);
                                    return;
                                }
                                this.midlet.canvas.gameState = 4;
                                this.exiting = false;
                                return;
                            }
                            else {
                                if (this.slideX < 0) {
                                    this.slideX += 8;
                                }
                                g.drawImage(this.menuImages[0], this.slideX, GameCanvas.centerY, 6);
                                // The highlight is drawn only after the list has fully slid in.
                                // Rows are 20 px apart, so cursor 3 places it 40 px below the
                                // first row.
                                if (this.slideX == 0) {
                                    g.setClip(64, GameCanvas.centerY - 40 + (this.cursor - 1) * 20, 18, 19);
                                    g.drawImage(this.menuImages[1], 64, GameCanvas.centerY - 40 + (this.cursor - 1) * 20, 20);
                                }
                                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                return;
                            }
                        }
                        else if (this.subState == 0) {
                            g.drawImage(this.attrImages[0], GameCanvas.centerX, GameCanvas.centerY, 3);
                            if (this.tab == 0) {
                                // Tab 0 shows hero stats. attrImages[4] is a strip of 15 px high
                                // labels, shown one at a time through 36 x 15 clips.
                                g.drawImage(this.attrImages[1], 30 + this.offsetX, 74 + this.offsetY, 20);
                                g.drawImage(this.attrImages[2], 97 + this.offsetX, 77 + this.offsetY, 20);
                                for (int i = 0; i < 5; ++i) {
                                    g.drawImage(this.attrImages[3], 110 + this.offsetX, 140 + i * 25 + this.offsetY, 20);
                                }
                                g.setClip(100 + this.offsetX, 115 + this.offsetY, 36, 15);
                                g.drawImage(this.attrImages[4], 100 + this.offsetX, 115 + this.offsetY, 20);
                                this.midlet.canvas.drawNumber(g, this.numberImage, 150 + this.offsetX, 117 + this.offsetY, this.midlet.canvas.hero.maxHp, 7, 10);
                                // Each of the five rows shows a different slice of the strip. The
                                // image is raised by (i + 1) * 15, so row i shows slice i + 1, and
                                // slice 0 is left for the label at layout (100, 115).
                                for (int i = 0; i < 5; ++i) {
                                    g.setClip(50 + this.offsetX, 140 + i * 25 + this.offsetY, 36, 15);
                                    g.drawImage(this.attrImages[4], 50 + this.offsetX, 140 + i * 25 - (i + 1) * 15 + this.offsetY, 20);
                                }
                                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                g.drawImage(this.attrImages[5], GameCanvas.centerX, 270 + this.offsetY, 17);
                                // Colour 0xFFFF00 set here is used by the two 1 px divider
                                // rectangles drawn below.
                                g.setColor(16776960);
                                this.midlet.canvas.drawNumber(g, this.numberImage, GameCanvas.centerX + 20, 275 + this.offsetY, this.midlet.canvas.hero.gold, 7, 10);
                                // Attack and defense share one row, split by a divider at layout x
                                // 148; speed and luck share the row 25 px lower.
                                g.fillRect(148 + this.offsetX, 141 + this.offsetY, 1, 15);
                                this.midlet.canvas.drawNumber(g, this.numberImage, 140 + this.offsetX, 145 + this.offsetY, this.midlet.canvas.hero.attack, 7, 10);
                                this.midlet.canvas.drawNumber(g, this.numberImage, 172 + this.offsetX, 145 + this.offsetY, this.midlet.canvas.hero.defense, 7, 10);
                                g.fillRect(148 + this.offsetX, 166 + this.offsetY, 1, 15);
                                this.midlet.canvas.drawNumber(g, this.numberImage, 140 + this.offsetX, 170 + this.offsetY, this.midlet.canvas.hero.speed, 7, 10);
                                this.midlet.canvas.drawNumber(g, this.numberImage, 172 + this.offsetX, 170 + this.offsetY, this.midlet.canvas.hero.luck, 7, 10);
                                this.midlet.canvas.drawNumber(g, this.numberImage, 150 + this.offsetX, 195 + this.offsetY, this.midlet.canvas.hero.mp, 7, 10);
                                this.midlet.canvas.drawNumber(g, this.numberImage, 150 + this.offsetX, 220 + this.offsetY, this.midlet.canvas.hero.skill, 7, 10);
                                this.midlet.canvas.drawNumber(g, this.numberImage, 150 + this.offsetX, 245 + this.offsetY, this.midlet.canvas.hero.rank, 7, 10);
                            }
                            else if (this.tab == 1) {
                                // Tab 1 overlays an icon for each equipment piece whose level is
                                // above 0. attrImages[8] is a strip of 24 px wide icons, and
                                // shifting it left by i * 24 inside a 24 x 22 clip shows icon i.
                                g.drawImage(this.attrImages[7], GameCanvas.centerX - 10, GameCanvas.centerY, 3);
                                for (int i = 0; i < this.midlet.canvas.hero.levels.length; ++i) {
                                    if (this.midlet.canvas.hero.levels[i] > 0) {
                                        g.setClip(this.itemPos[i][0] + 24 + this.offsetX, this.itemPos[i][1] + 85 + this.offsetY, 24, 22);
                                        g.drawImage(this.attrImages[8], this.itemPos[i][0] + 24 - i * 24 + this.offsetX, this.itemPos[i][1] + 85 + this.offsetY, 20);
                                    }
                                }
                            }
                            else if (this.tab == 2) {
                                // Tab 2 lists the inventory: entries 0 to 5 in a first row 26 px
                                // apart, and 6 onward in a second row 27 px lower. items[i][0] is
                                // the item id, used as the frame of sprites[28] here and as an
                                // index into itemNames elsewhere.
                                final int x = 66 + this.offsetX;
                                final int y = 153 + this.offsetY;
                                // The header image changes once an equipment piece has been chosen
                                // for crafting.
                                if (this.slotSelected) {
                                    g.drawImage(this.attrImages[10], GameCanvas.centerX, 55 + this.offsetY, 17);
                                }
                                else {
                                    g.drawImage(this.attrImages[9], GameCanvas.centerX, 55 + this.offsetY, 17);
                                }
                                g.drawImage(this.attrImages[11], GameCanvas.centerX, 130 + this.offsetY, 17);
                                g.drawImage(this.attrImages[13], GameCanvas.centerX, 200 + this.offsetY, 17);
                                for (int i = 0; i < this.midlet.canvas.hero.itemCount; ++i) {
                                    if (i < 6) {
                                        this.midlet.canvas.sprites[28].drawFrame(x + i * 26, y, this.midlet.canvas.hero.items[i][0], 0, 0, g);
                                    }
                                    else {
                                        this.midlet.canvas.sprites[28].drawFrame(x + (i - 6) * 26, y + 27, this.midlet.canvas.hero.items[i][0], 0, 0, g);
                                    }
                                }
                            }
                            else if (this.tab == 3) {
                                // Tab 3 shows the current task, but only when taskIndex is not
                                // negative.
                                g.drawImage(this.attrImages[15], GameCanvas.centerX + 20, 80 + this.offsetY, 17);
                                g.drawImage(this.attrImages[15], GameCanvas.centerX + 20, 110 + this.offsetY, 17);
                                g.drawImage(this.attrImages[14], GameCanvas.centerX + 20, 140 + this.offsetY, 17);
                                g.drawImage(this.attrImages[13], GameCanvas.centerX, 200 + this.offsetY, 17);
                                g.setColor(0);
                                if (this.midlet.canvas.taskIndex >= 0) {
                                    // For tasks whose target type is 1 or 2, the title line also
                                    // shows killCount and targetCount separated by a slash.
                                    if (this.midlet.canvas.taskTargets[this.midlet.canvas.taskIndex] == 1 || this.midlet.canvas.taskTargets[this.midlet.canvas.taskIndex] == 2) {
                                        g.drawString(this.midlet.canvas.taskTexts[1][this.midlet.canvas.taskIndex] + ":" + this.midlet.canvas.killCount + "/" + this.midlet.canvas.targetCount, GameCanvas.centerX + 20, 83 + this.offsetY, 17);
                                    }
                                    else {
                                        g.drawString(this.midlet.canvas.taskTexts[1][this.midlet.canvas.taskIndex], GameCanvas.centerX + 20, 83 + this.offsetY, 17);
                                    }
                                    g.drawString(this.midlet.canvas.taskTexts[2][this.midlet.canvas.taskIndex], GameCanvas.centerX + 20, 113 + this.offsetY, 17);
                                    // taskScroll is the vertical offset of the task description.
                                    // While drawText returns true the offset drops by one each
                                    // paint, moving the text up 1 px per frame; when it returns
                                    // false the offset resets to 0 and the text starts over.
                                    // Changing tabs also resets it.
                                    if (this.midlet.canvas.taskBox.drawText(g, GameCanvas.centerX - 60, 230 + this.midlet.canvas.taskScroll + this.offsetY, 20, 225 + this.offsetY, 10, 0)) {
                                        --this.midlet.canvas.taskScroll;
                                    }
                                    else {
                                        this.midlet.canvas.taskScroll = 0;
                                    }
                                }
                                // Three labels cut from the strip attrImages[16], each 13 px tall;
                                // row i shows slice i.
                                for (int i = 0; i < 3; ++i) {
                                    g.setClip(40 + this.offsetX, 80 + i * 30 + this.offsetY, 29, 13);
                                    g.drawImage(this.attrImages[16], 40 + this.offsetX, 80 + i * 30 - i * 13 + this.offsetY, 20);
                                }
                            }
                            // Tab marker: two 14 px wide slices of attrImages[6] frame the active
                            // tab, and tab positions are 56 px apart. For tab 2 the left slice
                            // sits at layout x 112 and the right slice at 169, showing the image's
                            // second 14 px column.
                            g.setClip(0 + this.tab * 56 + this.offsetX, 8 + this.offsetY, 14, 23);
                            g.drawImage(this.attrImages[6], 0 + this.tab * 56 + this.offsetX, 8 + this.offsetY, 20);
                            g.setClip(57 + this.tab * 56 + this.offsetX, 8 + this.offsetY, 14, 23);
                            g.drawImage(this.attrImages[6], 57 + this.tab * 56 - 14 + this.offsetX, 8 + this.offsetY, 20);
                            return;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
            // Sound setting screen: black fill, then one of two value strings chosen by
            // GameCanvas.soundOn. Softkey labels use anchors 36 (BOTTOM|LEFT) and 40
            // (BOTTOM|RIGHT) to sit in the bottom corners.
            case 1:
                {
                    g.setColor(0);
                    g.fillRect(0 + GameCanvas.screenShiftX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16514786);
                    g.drawString("\u97f3\u4e50", GameCanvas.centerX - 60, GameCanvas.centerY, 0);
                    if (GameCanvas.soundOn) {
                        g.drawString("\u5f00", GameCanvas.centerX + 60, GameCanvas.centerY, 0);
                    }
                    else {
                        g.drawString("\u5173", GameCanvas.centerX + 60, GameCanvas.centerY, 0);
                    }
                    g.setColor(16777215);
                    g.drawString("\u6539\u53d8", 0, GameCanvas.screenHeight, 36);
                    g.drawString("\u8fd4\u56de", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                    return;
                }
            // Two-choice prompt on black. screenShiftX is added to every x here, the same shift
            // the black fill uses.
            case 2:
                {
                    g.setColor(0);
                    g.fillRect(0 + GameCanvas.screenShiftX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);
                    g.drawString("\u8fde\u63a5\u7f51\u7edc", GameCanvas.centerX - 30 + GameCanvas.screenShiftX, GameCanvas.centerY - 8, 0);
                    g.drawString("\u5e76\u9000\u51fa\u6e38\u620f\uff1f", GameCanvas.centerX - 40 + GameCanvas.screenShiftX, GameCanvas.centerY - 8 + 30, 0);
                    g.drawString("\u5426", 0 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 4, 36);
                    g.drawString("\u662f", GameCanvas.screenWidth + GameCanvas.screenShiftX, GameCanvas.screenHeight - 4, 40);
                    return;
                }
            // Two-option sprite menu: a backdrop frame, then an overlay frame chosen by cursor,
            // optionCount + 3 for cursor 0 and optionCount + 4 otherwise (9 and 10 in mode 1). It
            // draws through sprites, so the sheet must not be null.
            case 3:
                {
                    if (this.cursor == 0) {
                        this.sprites.drawFrame(GameCanvas.centerX, GameCanvas.centerY, 0, 11, 0, g);
                        this.sprites.drawFrame(GameCanvas.centerX, GameCanvas.centerY, this.optionCount + 3, 0, 0, g);
                        return;
                    }
                    this.sprites.drawFrame(GameCanvas.centerX, GameCanvas.centerY, 0, 11, 0, g);
                    this.sprites.drawFrame(GameCanvas.centerX, GameCanvas.centerY, this.optionCount + 4, 0, 0, g);
                    return;
                }
            // Controls help in a box that zooms open. The fillAlpha overlay is clipped to the box
            // and an outline is drawn around it. With centerX 120 and centerY 160, zoom 6 gives a
            // box at (55, 100) sized 130 x 120, and zoom 12 a box at (10, 40) sized 220 x 240,
            // which covers the whole fillAlpha area on a 240 px wide screen.
            case 4:
                {
                    g.setColor(0);
                    g.fillRect(0 + GameCanvas.screenShiftX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.setClip(GameCanvas.centerX - (GameCanvas.centerX - 30) * this.zoom / 12 - 20 + GameCanvas.screenShiftX, GameCanvas.centerY - (GameCanvas.centerY - 40) * this.zoom / 12, (GameCanvas.centerX - 30) * this.zoom / 6 + 40, (GameCanvas.centerY - 40) * this.zoom / 6);
                    GameUtil.fillAlpha(g, 10 + GameCanvas.screenShiftX, 40, GameCanvas.screenWidth - 60 + 40, GameCanvas.screenHeight - 80, -872415232);
                    g.setClip(0 + GameCanvas.screenShiftX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16514786);
                    g.drawRect(GameCanvas.centerX - (GameCanvas.centerX - 30) * this.zoom / 12 - 20 + GameCanvas.screenShiftX, GameCanvas.centerY - (GameCanvas.centerY - 40) * this.zoom / 12, (GameCanvas.centerX - 30) * this.zoom / 6 + 40, (GameCanvas.centerY - 40) * this.zoom / 6);
                    // Phase 0 adds 2 to zoom per paint, so the box opens in six paints. Reaching
                    // 12 switches to phase 1, the only phase in which handleKey acts.
                    if (this.phase == 0) {
                        this.zoom += 2;
                        if (this.zoom >= 12) {
                            this.phase = 1;
                            return;
                        }
                        break;
                    }
                    else {
                        if (this.phase == 1) {
                            g.drawString("\u8fd4\u56de", GameCanvas.screenWidth + GameCanvas.screenShiftX, GameCanvas.screenHeight - 4, 40);
                            g.setColor(16777215);
                            // Scroll markers: none when all lines fit on the first page, only the
                            // marker at x 75 at the top of longer text, both markers in between,
                            // and only the marker at x 50 on the last page. With 14 lines and
                            // scrollStep 6: offset 0 shows x 75, offset 6 shows both, offset 12
                            // shows only x 50.
                            if (this.scrollOffset == 0 && this.scrollOffset + this.scrollStep >= this.controlsText.lineCount) {}
                            else if (this.scrollOffset < this.controlsText.lineCount - this.scrollStep) {
                                if (this.scrollOffset == 0) {
                                    g.drawString("\u4e0b", 75 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 24, 0);
                                }
                                else {
                                    g.drawString("\u4e0a", 50 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 24, 0);
                                    g.drawString("\u4e0b", 75 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 24, 0);
                                }
                            }
                            else {
                                g.drawString("\u4e0a", 50 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 24, 0);
                            }
                            g.setClip(0 + GameCanvas.screenShiftX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            // The text is raised 20 px for each line of scrollOffset, so offset 6
                            // starts it 120 px higher.
                            this.controlsText.drawText(g, GameCanvas.centerX, 60 - this.scrollOffset * 20, 20, 60, GameCanvas.screenHeight - 120, 1);
                            return;
                        }
                        // Phase 2 shrinks the box one step per paint. When zoom drops below 0,
                        // phase and zoom both return to 0, and the view goes back to state 0 in
                        // mode 1 or when it was opened from the mode 2 pause list.
                        if (this.phase == 2) {
                            --this.zoom;
                            if (this.zoom < 0) {
                                this.phase = this.zoom = 0;
                                if (this.mode == 1) {
                                    this.state = 0;
                                    return;
                                }
                                if (this.mode == 2 && this.subState == 1) {
                                    this.state = 0;
                                    return;
                                }
                            }
                            break;
                        }
                        break;
                    }
                }
            // Same zoom box, scroll markers and phases as state 4, but drawing creditsText.
            case 5:
                {
                    g.setColor(0);
                    g.fillRect(0 + GameCanvas.screenShiftX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.setClip(GameCanvas.centerX - (GameCanvas.centerX - 30) * this.zoom / 12 - 20 + GameCanvas.screenShiftX, GameCanvas.centerY - (GameCanvas.centerY - 40) * this.zoom / 12, (GameCanvas.centerX - 30) * this.zoom / 6 + 40, (GameCanvas.centerY - 40) * this.zoom / 6);
                    GameUtil.fillAlpha(g, 10 + GameCanvas.screenShiftX, 40, GameCanvas.screenWidth - 60 + 40, GameCanvas.screenHeight - 80, -872415232);
                    g.setClip(0 + GameCanvas.screenShiftX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16514786);
                    g.drawRect(GameCanvas.centerX - (GameCanvas.centerX - 30) * this.zoom / 12 - 20 + GameCanvas.screenShiftX, GameCanvas.centerY - (GameCanvas.centerY - 40) * this.zoom / 12, (GameCanvas.centerX - 30) * this.zoom / 6 + 40, (GameCanvas.centerY - 40) * this.zoom / 6);
                    if (this.phase == 0) {
                        this.zoom += 2;
                        if (this.zoom >= 12) {
                            this.phase = 1;
                            return;
                        }
                        break;
                    }
                    else {
                        if (this.phase == 1) {
                            g.drawString("\u8fd4\u56de", GameCanvas.screenWidth + GameCanvas.screenShiftX, GameCanvas.screenHeight - 4, 40);
                            g.setColor(16777215);
                            if (this.scrollOffset == 0 && this.scrollOffset + this.scrollStep >= this.creditsText.lineCount) {}
                            else if (this.scrollOffset < this.creditsText.lineCount - this.scrollStep) {
                                if (this.scrollOffset == 0) {
                                    g.drawString("\u4e0b", 75 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 24, 0);
                                }
                                else {
                                    g.drawString("\u4e0a", 50 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 24, 0);
                                    g.drawString("\u4e0b", 75 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 24, 0);
                                }
                            }
                            else {
                                g.drawString("\u4e0a", 50 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 24, 0);
                            }
                            g.setClip(0 + GameCanvas.screenShiftX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            this.creditsText.drawText(g, GameCanvas.centerX, 60 - this.scrollOffset * 20, 20, 60, GameCanvas.screenHeight - 120, 1);
                            return;
                        }
                        if (this.phase == 2) {
                            --this.zoom;
                            if (this.zoom < 0) {
                                this.phase = this.zoom = 0;
                                if (this.mode == 1) {
                                    this.state = 0;
                                    return;
                                }
                                if (this.mode == 2 && this.subState == 1) {
                                    this.state = 0;
                                    return;
                                }
                            }
                            break;
                        }
                        break;
                    }
                }
            // Prompt for state 6. In handleKey, -7 ends the midlet and -6 returns to state 0.
            case 6:
                {
                    g.setColor(0);
                    g.fillRect(0 + GameCanvas.screenShiftX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);
                    g.drawString("\u786e\u8ba4\u9000\u51fa", GameCanvas.centerX + GameCanvas.screenShiftX, GameCanvas.centerY, 17);
                    g.drawString("\u5426", 0 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 4, 36);
                    g.drawString("\u662f", GameCanvas.screenWidth + GameCanvas.screenShiftX, GameCanvas.screenHeight - 4, 40);
                    return;
                }
            // Page over backgroundImage: three lines centred with anchor 17 (HCENTER|TOP), 20 px
            // apart, plus two softkey labels in the bottom corners.
            case 7:
                {
                    g.drawImage(this.backgroundImage, 0, 0, 0);
                    g.setColor(16777215);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", GameCanvas.centerX, GameCanvas.centerY - 20, 17);
                    g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", GameCanvas.centerX, GameCanvas.centerY, 17);
                    g.drawString("wap.games.example", GameCanvas.centerX, GameCanvas.centerY + 20, 17);
                    g.drawString("\u786e\u8ba4", 0, GameCanvas.screenHeight - 4, 36);
                    g.drawString("\u9000\u51fa", GameCanvas.screenWidth, GameCanvas.screenHeight - 4, 40);
                    return;
                }
            // Two-option sprite menu: frame 8 + cursor picks the highlighted variant, so cursor 0
            // shows frame 8 and cursor 1 frame 9. Like state 3, it needs a non-null sprite sheet.
            case 8:
                {
                    this.sprites.drawFrame(GameCanvas.centerX, GameCanvas.centerY, 0, 0, 0, g);
                    this.sprites.drawFrame(GameCanvas.centerX, GameCanvas.centerY, 8 + this.cursor, 0, 0, g);
                    g.drawString("\u786e\u5b9a", 20 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 10, 36);
                    return;
                }
            // Prompt for state 9. In handleKey, -7 goes back to a fresh start screen and -6
            // returns to state 0.
            case 9:
                {
                    g.setColor(0);
                    g.fillRect(0 + GameCanvas.screenShiftX, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);
                    g.drawString("\u786e\u8ba4\u56de\u4e3b\u83dc\u5355", GameCanvas.centerX + GameCanvas.screenShiftX, GameCanvas.centerY, 17);
                    g.drawString("\u5426", 0 + GameCanvas.screenShiftX, GameCanvas.screenHeight - 4, 36);
                    g.drawString("\u662f", GameCanvas.screenWidth + GameCanvas.screenShiftX, GameCanvas.screenHeight - 4, 40);
                    return;
                }
            case 10:
                {
                    // Layout origin of the shop's twelve-cell item grid, six cells per row; the
                    // first row is at baseY and the second 27 px lower.
                    final int baseX = 66 + this.offsetX;
                    final int baseY = 126 + this.offsetY;
                    // Choice bar over the canvas talk bubble: three button slices of
                    // attrImages[17], each picked by raising the image 0, 20 or 40 px. The marker
                    // x is 30 + selectedItem * (centerX - 40); with centerX 120 that is 30, 110 or
                    // 190.
                    if (this.subState == 0) {
                        g.drawImage(this.midlet.canvas.talkBubble, 0, this.midlet.canvas.textY, 0);
                        g.setClip(20, GameCanvas.screenHeight - 34, 40, 20);
                        g.drawImage(this.attrImages[17], 20, GameCanvas.screenHeight - 34, 0);
                        g.setClip(GameCanvas.centerX - 20, GameCanvas.screenHeight - 34, 40, 20);
                        g.drawImage(this.attrImages[17], GameCanvas.centerX - 20, GameCanvas.screenHeight - 34 - 20, 0);
                        g.setClip(GameCanvas.screenWidth - 60, GameCanvas.screenHeight - 34, 40, 20);
                        g.drawImage(this.attrImages[17], GameCanvas.screenWidth - 60, GameCanvas.screenHeight - 34 - 40, 0);
                        g.setClip(30 + this.selectedItem * (GameCanvas.centerX - 40), GameCanvas.screenHeight - 20, 18, 19);
                        g.drawImage(this.attrImages[12], 30 + this.selectedItem * (GameCanvas.centerX - 40) - 18, GameCanvas.screenHeight - 20, 20);
                    }
                    else if (this.subState == 1) {
                        g.drawImage(this.attrImages[18], GameCanvas.centerX, GameCanvas.centerY, 3);
                        g.setClip(GameCanvas.centerX - 53, GameCanvas.centerY - 86, 105, 23);
                        g.drawImage(this.attrImages[19], GameCanvas.centerX, GameCanvas.centerY - 86, 3);
                        g.setClip(GameCanvas.centerX - 100, GameCanvas.centerY + 70, 40, 20);
                        g.drawImage(this.attrImages[17], GameCanvas.centerX - 100, GameCanvas.centerY + 90 + 20, 36);
                        g.setClip(GameCanvas.centerX + 62, GameCanvas.centerY + 70, 40, 20);
                        g.drawImage(this.attrImages[17], GameCanvas.centerX + 102, GameCanvas.centerY + 90, 40);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(this.attrImages[5], GameCanvas.centerX, GameCanvas.centerY + 90, 33);
                        g.drawImage(this.attrImages[11], GameCanvas.centerX, GameCanvas.centerY, 33);
                        g.drawImage(this.attrImages[13], GameCanvas.centerX, GameCanvas.centerY + 65, 33);
                        for (int i = 0; i < 8; ++i) {
                            if (i < 6) {
                                this.midlet.canvas.sprites[28].drawFrame(baseX + i * 26, baseY, i, 0, 0, g);
                            }
                            else {
                                this.midlet.canvas.sprites[28].drawFrame(baseX + (i - 6) * 26, baseY + 27, i, 0, 0, g);
                            }
                        }
                        g.setColor(16777215);
                        if (this.selectedItem < 8) {
                            g.drawString("" + this.midlet.canvas.itemNames[this.selectedItem], 66 + this.offsetX, 175 + this.offsetY, 0);
                            g.drawString("\u4ef7\u683c\uff1a" + this.midlet.canvas.itemPrices[this.selectedItem], 66 + this.offsetX, 198 + this.offsetY, 0);
                        }
                        else {
                            g.drawString("\u65e0", 66 + this.offsetX, 180 + this.offsetY, 0);
                        }
                        // The marker follows selectedItem: cells 0 to 5 are on the row at centerY
                        // - 40 and cells 6 to 11 on the row at centerY - 12, 25 px apart.
                        if (this.selectedItem < 6) {
                            g.setClip(60 + this.selectedItem * 25 + this.offsetX, GameCanvas.centerY - 40, 18, 19);
                            g.drawImage(this.attrImages[12], 60 + this.selectedItem * 25 - 18 + this.offsetX, GameCanvas.centerY - 40, 20);
                        }
                        else {
                            g.setClip(60 + (this.selectedItem - 6) * 25 + this.offsetX, GameCanvas.centerY - 12, 18, 19);
                            g.drawImage(this.attrImages[12], 60 + (this.selectedItem - 6) * 25 - 18 + this.offsetX, GameCanvas.centerY - 12, 20);
                        }
                    }
                    else if (this.subState == 2) {
                        g.drawImage(this.attrImages[18], GameCanvas.centerX, GameCanvas.centerY, 3);
                        g.setClip(GameCanvas.centerX - 53, GameCanvas.centerY - 86, 105, 23);
                        g.drawImage(this.attrImages[19], GameCanvas.centerX, GameCanvas.centerY - 86, 3);
                        g.setClip(GameCanvas.centerX - 100, GameCanvas.centerY + 70, 40, 20);
                        g.drawImage(this.attrImages[17], GameCanvas.centerX - 100, GameCanvas.centerY + 90 + 20, 36);
                        g.setClip(GameCanvas.centerX + 62, GameCanvas.centerY + 70, 40, 20);
                        g.drawImage(this.attrImages[17], GameCanvas.centerX + 102, GameCanvas.centerY + 90, 40);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(this.attrImages[5], GameCanvas.centerX, GameCanvas.centerY + 90, 33);
                        g.drawImage(this.attrImages[11], GameCanvas.centerX, GameCanvas.centerY, 33);
                        g.drawImage(this.attrImages[13], GameCanvas.centerX, GameCanvas.centerY + 65, 33);
                        for (int i = 0; i < 8; ++i) {
                            if (i < 6) {
                                this.midlet.canvas.sprites[28].drawFrame(baseX + i * 26, baseY, i, 0, 0, g);
                            }
                            else {
                                this.midlet.canvas.sprites[28].drawFrame(baseX + (i - 6) * 26, baseY + 27, i, 0, 0, g);
                            }
                        }
                        g.setColor(0);
                        if (this.selectedItem < 8) {
                            g.drawString("" + this.midlet.canvas.itemNames[this.selectedItem], 66 + this.offsetX, 175 + this.offsetY, 0);
                            g.drawString("\u4ef7\u683c\uff1a" + this.midlet.canvas.itemPrices[this.selectedItem], 66 + this.offsetX, 198 + this.offsetY, 0);
                        }
                        else {
                            g.drawString("\u65e0", 66 + this.offsetX, 180 + this.offsetY, 0);
                        }
                        g.drawImage(this.attrImages[20], GameCanvas.centerX, GameCanvas.centerY, 3);
                        g.drawString("\u8d2d\u4e70" + this.midlet.canvas.itemNames[this.selectedItem], 70 + this.offsetX, 120 + this.offsetY, 0);
                        g.drawString("" + this.quantity, 90 + this.offsetX, 147 + this.offsetY, 0);
                        g.drawString("" + this.midlet.canvas.itemPrices[this.selectedItem] * this.quantity, 90 + this.offsetX, 167 + this.offsetY, 0);
                    }
                    else if (this.subState == 3) {
                        g.drawImage(this.attrImages[18], GameCanvas.centerX, GameCanvas.centerY, 3);
                        g.setClip(GameCanvas.centerX - 53, GameCanvas.centerY - 86, 105, 23);
                        g.drawImage(this.attrImages[19], GameCanvas.centerX, GameCanvas.centerY - 86, 3);
                        g.setClip(GameCanvas.centerX - 100, GameCanvas.centerY + 70, 40, 20);
                        g.drawImage(this.attrImages[17], GameCanvas.centerX - 100, GameCanvas.centerY + 90 + 20, 36);
                        g.setClip(GameCanvas.centerX + 62, GameCanvas.centerY + 70, 40, 20);
                        g.drawImage(this.attrImages[17], GameCanvas.centerX + 102, GameCanvas.centerY + 90, 40);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(this.attrImages[5], GameCanvas.centerX, GameCanvas.centerY + 90, 33);
                        g.drawImage(this.attrImages[11], GameCanvas.centerX, GameCanvas.centerY, 33);
                        g.drawImage(this.attrImages[13], GameCanvas.centerX, GameCanvas.centerY + 65, 33);
                        for (int i = 0; i < this.midlet.canvas.hero.itemCount; ++i) {
                            if (i < 6) {
                                this.midlet.canvas.sprites[28].drawFrame(baseX + i * 26, baseY, this.midlet.canvas.hero.items[i][0], 0, 0, g);
                                GameUtil.drawText(g, "" + this.midlet.canvas.hero.items[i][1], baseX + i * 26, baseY, 40, 255);
                            }
                            else {
                                this.midlet.canvas.sprites[28].drawFrame(baseX + (i - 6) * 26, baseY + 27, this.midlet.canvas.hero.items[i][0], 0, 0, g);
                                GameUtil.drawText(g, "" + this.midlet.canvas.hero.items[i][1], baseX + (i - 6) * 26, baseY + 27, 40, 255);
                            }
                        }
                        g.setColor(16777215);
                        if (this.selectedItem < this.midlet.canvas.hero.itemCount) {
                            g.drawString("" + this.midlet.canvas.itemNames[this.midlet.canvas.hero.items[this.selectedItem][0]], 66 + this.offsetX, 175 + this.offsetY, 0);
                            g.drawString("\u4ef7\u683c\uff1a" + this.midlet.canvas.itemPrices[this.midlet.canvas.hero.items[this.selectedItem][0]] / 2, 66 + this.offsetX, 198 + this.offsetY, 0);
                        }
                        else {
                            g.drawString("\u65e0", 66 + this.offsetX, 180 + this.offsetY, 0);
                        }
                        if (this.selectedItem < 6) {
                            g.setClip(60 + this.selectedItem * 25 + this.offsetX, GameCanvas.centerY - 40, 18, 19);
                            g.drawImage(this.attrImages[12], 60 + this.selectedItem * 25 - 18 + this.offsetX, GameCanvas.centerY - 40, 20);
                        }
                        else {
                            g.setClip(60 + (this.selectedItem - 6) * 25 + this.offsetX, GameCanvas.centerY - 12, 18, 19);
                            g.drawImage(this.attrImages[12], 60 + (this.selectedItem - 6) * 25 - 18 + this.offsetX, GameCanvas.centerY - 12, 20);
                        }
                    }
                    else if (this.subState == 4) {
                        g.drawImage(this.attrImages[18], GameCanvas.centerX, GameCanvas.centerY, 3);
                        g.setClip(GameCanvas.centerX - 53, GameCanvas.centerY - 86, 105, 23);
                        g.drawImage(this.attrImages[19], GameCanvas.centerX, GameCanvas.centerY - 86, 3);
                        g.setClip(GameCanvas.centerX - 100, GameCanvas.centerY + 70, 40, 20);
                        g.drawImage(this.attrImages[17], GameCanvas.centerX - 100, GameCanvas.centerY + 90 + 20, 36);
                        g.setClip(GameCanvas.centerX + 62, GameCanvas.centerY + 70, 40, 20);
                        g.drawImage(this.attrImages[17], GameCanvas.centerX + 102, GameCanvas.centerY + 90, 40);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(this.attrImages[5], GameCanvas.centerX, GameCanvas.centerY + 90, 33);
                        g.drawImage(this.attrImages[11], GameCanvas.centerX, GameCanvas.centerY, 33);
                        g.drawImage(this.attrImages[13], GameCanvas.centerX, GameCanvas.centerY + 65, 33);
                        for (int i = 0; i < this.midlet.canvas.hero.itemCount; ++i) {
                            if (i < 6) {
                                this.midlet.canvas.sprites[28].drawFrame(baseX + i * 26, baseY, this.midlet.canvas.hero.items[i][0], 0, 0, g);
                                GameUtil.drawText(g, "" + this.midlet.canvas.hero.items[i][1], baseX + i * 26, baseY, 40, 255);
                            }
                            else {
                                this.midlet.canvas.sprites[28].drawFrame(baseX + (i - 6) * 26, baseY + 27, this.midlet.canvas.hero.items[i][0], 0, 0, g);
                                GameUtil.drawText(g, "" + this.midlet.canvas.hero.items[i][1], baseX + (i - 6) * 26, baseY + 27, 40, 255);
                            }
                        }
                        g.setColor(0);
                        if (this.selectedItem < this.midlet.canvas.hero.itemCount) {
                            g.drawString("" + this.midlet.canvas.itemNames[this.midlet.canvas.hero.items[this.selectedItem][0]], 66 + this.offsetX, 175 + this.offsetY, 0);
                            g.drawString("\u4ef7\u683c\uff1a" + this.midlet.canvas.itemPrices[this.midlet.canvas.hero.items[this.selectedItem][0]] / 2, 66 + this.offsetX, 198 + this.offsetY, 0);
                        }
                        else {
                            g.drawString("\u65e0", 66 + this.offsetX, 180 + this.offsetY, 0);
                        }
                        g.drawImage(this.attrImages[20], GameCanvas.centerX, GameCanvas.centerY, 3);
                        g.drawString("\u51fa\u552e" + this.midlet.canvas.itemNames[this.midlet.canvas.hero.items[this.selectedItem][0]], 70 + this.offsetX, 120 + this.offsetY, 0);
                        g.drawString("" + this.quantity + "/" + this.midlet.canvas.hero.items[this.selectedItem][1], 90 + this.offsetX, 147 + this.offsetY, 0);
                        g.drawString("" + this.midlet.canvas.itemPrices[this.midlet.canvas.hero.items[this.selectedItem][0]] / 2 * this.quantity, 90 + this.offsetX, 167 + this.offsetY, 0);
                    }
                    // The popup stays visible for warnTimer paints (20 after a failed purchase),
                    // counting down here.
                    if (this.warnTimer > 0) {
                        --this.warnTimer;
                        GameUtil.drawPopup(g, "\u65e0\u6cd5\u8d2d\u4e70", "\u91d1\u5e01\u4e0d\u8db3\uff01");
                    }
                    // Gold is drawn on every shop sub-screen except the choice bar.
                    if (this.subState != 0) {
                        this.midlet.canvas.drawNumber(g, this.numberImage, GameCanvas.centerX + 20, GameCanvas.centerY + 75, this.midlet.canvas.hero.gold, 7, 10);
                        return;
                    }
                    break;
                }
            // Crafting screen: the inventory first, then the header for the equipment choice or
            // the slot row, the inventory again with counts, and finally the cursor, description
            // and any result message for the current craftMode.
            case 11:
                {
                    g.drawImage(this.attrImages[0], GameCanvas.centerX, GameCanvas.centerY, 3);
                    final int baseX = 66 + this.offsetX;
                    final int baseY = 153 + this.offsetY;
                    for (int i = 0; i < this.midlet.canvas.hero.itemCount; ++i) {
                        if (i < 6) {
                            this.midlet.canvas.sprites[28].drawFrame(baseX + i * 26, baseY, this.midlet.canvas.hero.items[i][0], 0, 0, g);
                        }
                        else {
                            this.midlet.canvas.sprites[28].drawFrame(baseX + (i - 6) * 26, baseY + 27, this.midlet.canvas.hero.items[i][0], 0, 0, g);
                        }
                    }
                    g.setColor(16777215);
                    // Marker placed from selectedItem with the same six-per-row layout as the
                    // grid.
                    if (this.selectedItem < 6) {
                        g.setClip(60 + this.selectedItem * 25 + this.offsetX, baseY, 18, 19);
                        g.drawImage(this.attrImages[12], 60 + this.selectedItem * 25 - 18 + this.offsetX, baseY, 20);
                    }
                    else {
                        g.setClip(60 + (this.selectedItem - 6) * 25 + this.offsetX, baseY + 27, 18, 19);
                        g.drawImage(this.attrImages[12], 60 + (this.selectedItem - 6) * 25 - 18 + this.offsetX, baseY + 27, 20);
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Before an equipment piece is chosen, each of the five shows Lv followed by
                    // hero.levels[i], 36 px apart.
                    if (!this.slotSelected) {
                        g.drawImage(this.attrImages[9], GameCanvas.centerX, 55 + this.offsetY, 17);
                        for (int i = 0; i < 5; ++i) {
                            GameUtil.drawText(g, "Lv" + this.midlet.canvas.hero.levels[i], this.levelPos[0] + i * 36 - 9 + 25 + this.offsetX, this.levelPos[1] + 3 + this.offsetY, 40, 255);
                        }
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    else {
                        g.drawImage(this.attrImages[10], GameCanvas.centerX, 55 + this.offsetY, 17);
                        if (this.selectedSlots[0] != -1) {
                            this.midlet.canvas.sprites[28].drawFrame(this.slotPos[0][0] + this.offsetX, this.slotPos[0][1] + this.offsetY, this.selectedSlots[0], 0, 0, g);
                        }
                        if (this.selectedSlots[1] != -1) {
                            this.midlet.canvas.sprites[28].drawFrame(this.slotPos[1][0] + this.offsetX, this.slotPos[1][1] + this.offsetY, this.selectedSlots[1], 0, 0, g);
                        }
                        if (this.selectedExtra[0] != -1) {
                            this.midlet.canvas.sprites[28].drawFrame(this.slotPos[3][0] + this.offsetX, this.slotPos[3][1] + this.offsetY, this.selectedExtra[0], 0, 0, g);
                        }
                        g.setClip(this.slotPos[4][0] - 14 + this.offsetX, this.slotPos[4][1] - 22 + this.offsetY, 24, 22);
                        g.drawImage(this.attrImages[8], this.slotPos[4][0] - 14 - this.levelSlot * 24 + this.offsetX, this.slotPos[4][1] - 22 + this.offsetY, 20);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        GameUtil.drawText(g, "Lv" + this.midlet.canvas.hero.levels[this.levelSlot], this.slotPos[4][0] + 10 + this.offsetX, this.slotPos[4][1] + 5 + this.offsetY, 40, 255);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    g.drawImage(this.attrImages[11], GameCanvas.centerX, 130 + this.offsetY, 17);
                    // Counts are drawn blue (0x0000FF) when above zero and red (0xFF0000) at zero.
                    for (int i = 0; i < this.midlet.canvas.hero.itemCount; ++i) {
                        int color;
                        if (this.midlet.canvas.hero.items[i][1] > 0) {
                            color = 255;
                        }
                        else {
                            color = 16711680;
                        }
                        if (i < 6) {
                            this.midlet.canvas.sprites[28].drawFrame(baseX + i * 26, baseY, this.midlet.canvas.hero.items[i][0], 0, 0, g);
                            GameUtil.drawText(g, "" + this.midlet.canvas.hero.items[i][1], baseX + i * 26, baseY, 40, color);
                        }
                        else {
                            this.midlet.canvas.sprites[28].drawFrame(baseX + (i - 6) * 26, baseY + 27, this.midlet.canvas.hero.items[i][0], 0, 0, g);
                            GameUtil.drawText(g, "" + this.midlet.canvas.hero.items[i][1], baseX + (i - 6) * 26, baseY + 27, 40, color);
                        }
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(this.attrImages[13], GameCanvas.centerX, 200 + this.offsetY, 17);
                    // craftMode 0 highlights one of the five equipment entries and shows its name
                    // and the craftRecipes text for its current level.
                    if (this.craftMode == 0) {
                        g.setClip(this.levelPos[0] + this.cursorIndex * 36 - 9 + this.offsetX, this.levelPos[1] - 9 + this.offsetY, 18, 19);
                        g.drawImage(this.attrImages[12], this.levelPos[0] + this.cursorIndex * 36 - 18 - 9 + this.offsetX, this.levelPos[1] - 9 + this.offsetY, 20);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawString("\u5408\u6210\uff1a" + this.midlet.canvas.equipNames[this.cursorIndex], this.textX, this.textY, 20);
                        g.drawString("" + this.midlet.canvas.craftRecipes[this.cursorIndex][this.midlet.canvas.hero.levels[this.cursorIndex]], this.textX, this.textY + 20, 20);
                    }
                    else if (this.craftMode == 1) {
                        g.setClip(this.slotPos[this.cursorIndex][0] - 9 + this.offsetX, this.slotPos[this.cursorIndex][1] - 9 + this.offsetY, 18, 19);
                        g.drawImage(this.attrImages[12], this.slotPos[this.cursorIndex][0] - 18 - 9 + this.offsetX, this.slotPos[this.cursorIndex][1] - 9 + this.offsetY, 20);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (this.cursorIndex < 2) {
                            if (this.selectedSlots[this.cursorIndex] != -1) {
                                g.drawString("" + this.midlet.canvas.itemNames[this.selectedSlots[this.cursorIndex]], this.textX, this.textY, 20);
                            }
                            else {
                                g.drawString("\u65e0\u6750\u6599!", this.textX, this.textY, 20);
                            }
                        }
                        else if (this.cursorIndex == 2) {
                            g.drawString("\u5408\u6210", this.textX, this.textY, 20);
                        }
                        else if (this.cursorIndex == 3) {
                            // The chance shown, 50 without an extra item and 100 with one, is the
                            // same successRate handleKey uses.
                            g.drawString("\u5408\u6210\u6982\u7387" + ((this.selectedExtra[0] == -1) ? 50 : 100) + "%", this.textX, this.textY, 20);
                        }
                        else if (this.cursorIndex == 4) {
                            g.drawString("\u5408\u6210\uff1a" + this.midlet.canvas.equipNames[this.levelSlot], this.textX, this.textY, 20);
                            g.drawString("" + this.midlet.canvas.craftRecipes[this.levelSlot][this.midlet.canvas.hero.levels[this.levelSlot]], this.textX, this.textY + this.lineHeight, 20);
                        }
                    }
                    else if (this.craftMode == 2) {
                        // Grid cursor: cursorIndex 7 is column 1 of the second row, so it is drawn
                        // at layout (84, 178), that is 67 + 26 - 9 and 160 + 27 - 9.
                        g.setClip(this.craftPos[0] + ((this.cursorIndex < 6) ? this.cursorIndex : (this.cursorIndex - 6)) * 26 - 9 + this.offsetX, this.craftPos[1] + ((this.cursorIndex < 6) ? 0 : 1) * 27 - 9 + this.offsetY, 18, 19);
                        g.drawImage(this.attrImages[12], this.craftPos[0] + ((this.cursorIndex < 6) ? this.cursorIndex : (this.cursorIndex - 6)) * 26 - 18 - 9 + this.offsetX, this.craftPos[1] + ((this.cursorIndex < 6) ? 0 : 1) * 27 - 9 + this.offsetY, 20);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (this.cursorIndex < this.midlet.canvas.hero.itemCount) {
                            g.drawString("" + this.midlet.canvas.itemNames[this.midlet.canvas.hero.items[this.cursorIndex][0]], this.textX, this.textY, 0);
                        }
                        else {
                            g.drawString("\u65e0", this.textX, this.textY, 0);
                        }
                    }
                    // Result messages are drawn last so they cover the panel. On success the new
                    // level is appended for pieces 0 to 3 but not for piece 4.
                    if (this.resultCode == 1) {
                        g.setColor(0);
                        g.fillRect(5, GameCanvas.centerY - 25, GameCanvas.screenWidth - 10, 70);
                        g.setColor(16777215);
                        g.drawRect(5, GameCanvas.centerY - 26, GameCanvas.screenWidth - 10, 72);
                        g.drawRect(10, GameCanvas.centerY - 23, GameCanvas.screenWidth - 20, 66);
                        GameUtil.drawText(g, "\u5408\u6210\u6210\u529f", GameCanvas.centerX, GameCanvas.centerY, 33, 255);
                        g.setColor(16777215);
                        if (this.levelSlot < 4) {
                            g.drawString("\u5408\u6210\uff1a" + this.midlet.canvas.equipNames[this.levelSlot] + "LV" + this.midlet.canvas.hero.levels[this.levelSlot], GameCanvas.centerX - 40, GameCanvas.centerY + 22, 36);
                            return;
                        }
                        g.drawString("\u5408\u6210\uff1a" + this.midlet.canvas.equipNames[this.levelSlot], GameCanvas.centerX - 40, GameCanvas.centerY + 22, 36);
                        return;
                    }
                    else {
                        if (this.resultCode == 2) {
                            GameUtil.drawPopup(g, "\u5408\u6210\u5931\u8d25", "\u8bf7\u9009\u62e9\u6b63\u786e\u6750\u6599\uff01");
                            return;
                        }
                        if (this.resultCode == 3) {
                            GameUtil.drawPopup(g, "\u65e0\u6cd5\u5408\u6210", "\u8bf7\u5148\u9009\u62e9\u6750\u6599\uff01");
                            return;
                        }
                        if (this.resultCode == 4) {
                            GameUtil.drawPopup(g, "\u5408\u6210\u5931\u8d25", "\u6ca1\u6709\u5408\u6210\u6210\u529f\uff01");
                            return;
                        }
                        break;
                    }
                }
        }
    }
	
	/**
	 * Applies one key to the current state. Number keys are accepted together with raw key codes
	 * in pairs, such as KEY_NUM2 with -1, KEY_NUM8 with -2 and KEY_NUM5 with -5. -6 and -7 answer
	 * the two-choice prompts and act as back keys.
	 */
	public final void handleKey(final int key) {
        switch (this.state) {
            case 0:
                {
                    // Up and down move only the mode 2 pause list, wrapping within 1 to
                    // optionCount; up from 1 gives 0 + 4 = 4.
                    if (key == Canvas.KEY_NUM2 || key == -1) {
                        if (this.mode == 2 && this.subState == 1) {
                            --this.cursor;
                            if (this.cursor < 1) {
                                this.cursor += this.optionCount;
                            }
                        }
                        return;
                    }
                    if (key == Canvas.KEY_NUM8 || key == -2) {
                        if (this.mode == 2 && this.subState == 1) {
                            ++this.cursor;
                            if (this.cursor > this.optionCount) {
                                this.cursor -= this.optionCount;
                            }
                        }
                        return;
                    }
                    // Left and right either move the mode 1 option strip, wrapping within 1 to 6
                    // and restarting the animFrame climb, or switch attribute tabs in mode 2,
                    // wrapping within 0 to 3 and restarting the task text scroll.
                    if (key == Canvas.KEY_NUM4 || key == -3) {
                        if (this.mode == 1) {
                            --this.cursor;
                            if (this.cursor < 1) {
                                this.cursor += this.optionCount;
                            }
                            if (this.mode == 1) {
                                this.animFrame = 10;
                                return;
                            }
                        }
                        else if (this.mode == 2) {
                            if (this.subState == 0) {
                                --this.tab;
                                if (this.tab < 0) {
                                    this.tab = (byte)(this.tabCount - 1);
                                }
                                this.midlet.canvas.taskScroll = 0;
                            }
                        }
                    }
                    else if (key == Canvas.KEY_NUM6 || key == -4) {
                        if (this.mode == 1) {
                            ++this.cursor;
                            if (this.cursor > this.optionCount) {
                                this.cursor -= this.optionCount;
                            }
                            if (this.mode == 1) {
                                this.animFrame = 10;
                                return;
                            }
                        }
                        else if (this.mode == 2) {
                            if (this.subState == 0) {
                                ++this.tab;
                                if (this.tab >= this.tabCount) {
                                    this.tab = 0;
                                }
                                this.midlet.canvas.taskScroll = 0;
                            }
                        }
                    }
                    else if (key == Canvas.KEY_NUM5 || key == -5) {
                        // Confirm on the mode 1 screen: option 1 starts a new game, option 2
                        // continues from the save if one exists and otherwise starts a new game,
                        // and options 3, 4, 5 and 6 open states 1, 4, 5 and 6.
                        if (this.mode == 1) {
                            if (this.cursor == 1) {
                                // New game: a fresh 30-entry sprite table, the chapter text box
                                // and loadMode 1. Each old particle is released before a new
                                // 40-slot array is made, then the canvas moves to game state 3.
                                // releaseSprites and clearing titleScene drop this screen's sheet
                                // and the canvas reference to this screen.
                                this.midlet.canvas.sprites = new SpriteSheet[30];
                                this.midlet.canvas.chapterTitle = new DialogBox(this.midlet.canvas.font);
                                this.midlet.canvas.chapterTitle.setText("\u6b8b\u9b42\u9501\u6068\uff0c\u51e0 \u5ea6 \u79cb\u3002/\u51b7\u5bb6\u5e84\u4e2d\uff0c\u5b64 \u9b42 \u6e38\u3002/\u4e3a\u4fdd\u96e8\u9732\uff0c\u6000 \u4e2d \u5a74\u3002/\u5fa1\u96f7\u771f\u8bc0\uff0c\u6cea \u6b8b \u7559\u3002/\u9057\u5b40\u624b\u63e1\uff0c\u6b8b \u9b42 \u5203\u3002/\u94dc\u5cb3\u5c71\u53e3\uff0c\u6cef \u6069 \u4ec7\u3002/\u771f\u60c5\u82e5\u5316\uff0c\u7ea2 \u989c \u6cea\u3002/\u5b64\u575f\u7891\u524d\uff0c\u843d \u53f6 \u79cb\u3002", GameCanvas.screenWidth - 20, 0);
                                this.midlet.canvas.chapterTitle.setColors(16777215, 16777215);
                                this.midlet.canvas.loadMode = 1;
                                this.releaseSprites();
                                this.midlet.canvas.titleScene = null;
                                this.cursor = 0;
                                if (this.midlet.canvas.particles != null) {
                                    for (int i = 0; i < this.midlet.canvas.particles.length; ++i) {
                                        if (this.midlet.canvas.particles[i] != null) {
                                            this.midlet.canvas.particles[i].release();
                                            this.midlet.canvas.particles[i] = null;
                                        }
                                    }
                                    this.midlet.canvas.particles = null;
                                }
                                this.midlet.canvas.lightImage = GameUtil.loadImage("/light.png");
                                this.midlet.canvas.particles = new Particle[40];
                                this.midlet.canvas.setGameState((byte)3);
                            }
                            else if (this.cursor == 3) {
                                this.state = 1;
                            }
                            else if (this.cursor == 7) {
                                try {
                                    this.midlet.platformRequest("http://games.example/gamecms/go/jpgd");
                                }
                                catch (ConnectionNotFoundException e) {
                                    e.printStackTrace();
                                }
                                this.midlet.exit();
                            }
                            else if (this.cursor == 2) {
                                this.midlet.canvas.sprites = new SpriteSheet[30];
                                // Continue: readProgress supplies mapCount, mapIndex and
                                // mapSubIndex in entries 0, 1 and 2. loadMode is set to 2 instead
                                // of 1, and the music is stopped and restarted on /mid/1.mid.
                                if (!this.midlet.canvas.gameSave.isEmpty()) {
                                    final int[] progress = this.midlet.canvas.gameSave.readProgress();
                                    this.midlet.canvas.mapCount = progress[0];
                                    this.midlet.canvas.mapIndex = progress[1];
                                    this.midlet.canvas.mapSubIndex = progress[2];
                                    this.midlet.canvas.loadMode = 2;
                                    this.midlet.canvas.showLoadTip();
                                    this.midlet.canvas.music.stop();
                                    this.midlet.canvas.music.play("/mid/1.mid", -1);
                                }
                                else {
                                    this.midlet.canvas.chapterTitle = new DialogBox(this.midlet.canvas.font);
                                    this.midlet.canvas.chapterTitle.setText("\u6b8b\u9b42\u9501\u6068\uff0c\u51e0 \u5ea6 \u79cb\u3002/\u51b7\u5bb6\u5e84\u4e2d\uff0c\u5b64 \u9b42 \u6e38\u3002/\u4e3a\u4fdd\u96e8\u9732\uff0c\u6000 \u4e2d \u5a74\u3002/\u5fa1\u96f7\u771f\u8bc0\uff0c\u6cea \u6b8b \u7559\u3002/\u9057\u5b40\u624b\u63e1\uff0c\u6b8b \u9b42 \u5203\u3002/\u94dc\u5cb3\u5c71\u53e3\uff0c\u6cef \u6069 \u4ec7\u3002/\u771f\u60c5\u82e5\u5316\uff0c\u7ea2 \u989c \u6cea\u3002/\u5b64\u575f\u7891\u524d\uff0c\u843d \u53f6 \u79cb\u3002", GameCanvas.screenWidth - 20, 0);
                                    this.midlet.canvas.chapterTitle.setColors(16777215, 16777215);
                                    this.midlet.canvas.loadMode = 1;
                                    if (this.midlet.canvas.particles != null) {
                                        for (int i = 0; i < this.midlet.canvas.particles.length; ++i) {
                                            if (this.midlet.canvas.particles[i] != null) {
                                                this.midlet.canvas.particles[i].release();
                                                this.midlet.canvas.particles[i] = null;
                                            }
                                        }
                                        this.midlet.canvas.particles = null;
                                    }
                                    this.midlet.canvas.lightImage = GameUtil.loadImage("/light.png");
                                    this.midlet.canvas.particles = new Particle[40];
                                    this.midlet.canvas.setGameState((byte)3);
                                }
                                this.cursor = 0;
                                this.releaseSprites();
                                this.midlet.canvas.titleScene = null;
                            }
                            else if (this.cursor == 4) {
                                this.state = 4;
                            }
                            else if (this.cursor == 6) {
                                this.state = 6;
                            }
                            else if (this.cursor == 5) {
                                this.state = 5;
                            }
                        }
                        else if (this.mode == 2) {
                            // Confirm in the pause list: option 1 starts the slide-out, 2 opens
                            // the sound setting, 3 the controls help and 4 the prompt for
                            // returning to a new start screen. Confirm on tab 2 of the attribute
                            // panel opens crafting.
                            if (this.subState == 1) {
                                if (this.cursor == 5) {}
                                else if (this.cursor == 1) {
                                    this.exiting = true;
                                }
                                else if (this.cursor == 2) {
                                    this.state = 1;
                                }
                                else if (this.cursor == 3) {
                                    this.state = 4;
                                }
                                else if (this.cursor == 4) {
                                    this.state = 9;
                                }
                                else if (this.cursor == 6) {
                                    this.state = 5;
                                }
                            }
                            else if (this.subState == 0 && this.tab == 2) {
                                this.state = 11;
                                return;
                            }
                        }
                    }
                    else if (key == -7 && this.mode == 2 && this.subState == 0) {
                        this.midlet.canvas.gameState = 4;
                        return;
                    }
                    break;
                }
            case 1:
                {
                    // Toggles sound, then pauses or resumes the music to match. -7 returns to
                    // state 0.
                    if (key == Canvas.KEY_NUM5 || key == -5 || key == -6) {
                        GameCanvas.soundOn = !GameCanvas.soundOn;
                        if (GameCanvas.soundOn) {
                            this.midlet.canvas.music.resume();
                        }
                        else {
                            this.midlet.canvas.music.pause();
                        }
                        return;
                    }
                    if (key == -7) {
                        this.state = 0;
                        return;
                    }
                    break;
                }
            case 2:
                {
                    // -7 makes the platform request and exits the midlet even if the request
                    // throws ConnectionNotFoundException. -6 goes back to the intro (state -1) in
                    // mode 1, or to state 0 otherwise.
                    if (key == -7) {
                        try {
                            this.midlet.platformRequest("http://games.example/gamecms/go/jpgd");
                        }
                        catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        this.midlet.exit();
                        return;
                    }
                    if (key == -6) {
                        if (this.mode == 1) {
                            this.state = -1;
                            return;
                        }
                        this.state = 0;
                        return;
                    }
                    break;
                }
            case 3:
                {
                    // Up and down toggle the cursor between 0 and 1 in mode 1; in mode 2 they do
                    // nothing.
                    if (key == Canvas.KEY_NUM2 || key == -1) {
                        if (this.mode == 1) {
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = 1;
                            }
                        }
                    }
                    else if (key == Canvas.KEY_NUM8 || key == -2) {
                        if (this.mode == 1) {
                            ++this.cursor;
                            if (this.cursor > 1) {
                                this.cursor = 0;
                            }
                        }
                    }
                    else if (key == Canvas.KEY_NUM5 || key == -5) {
                        // Confirm: with a save present and cursor 0, progress is loaded as on the
                        // start screen; otherwise a new game starts. readProgress is called once
                        // for each of the three entries.
                        this.midlet.canvas.sprites = new SpriteSheet[30];
                        if (!this.midlet.canvas.gameSave.isEmpty() && this.cursor == 0) {
                            this.midlet.canvas.mapSubIndex = this.midlet.canvas.gameSave.readProgress()[2];
                            this.midlet.canvas.mapIndex = this.midlet.canvas.gameSave.readProgress()[1];
                            this.midlet.canvas.mapCount = this.midlet.canvas.gameSave.readProgress()[0];
                            this.midlet.canvas.loadMode = 2;
                            this.midlet.canvas.showLoadTip();
                            this.midlet.canvas.music.stop();
                            this.midlet.canvas.music.play("/mid/1.mid", -1);
                        }
                        else {
                            this.midlet.canvas.chapterTitle = new DialogBox(this.midlet.canvas.font);
                            this.midlet.canvas.chapterTitle.setText("\u6b8b\u9b42\u9501\u6068\uff0c\u51e0 \u5ea6 \u79cb\u3002/\u51b7\u5bb6\u5e84\u4e2d\uff0c\u5b64 \u9b42 \u6e38\u3002/\u4e3a\u4fdd\u96e8\u9732\uff0c\u6000 \u4e2d \u5a74\u3002/\u5fa1\u96f7\u771f\u8bc0\uff0c\u6cea \u6b8b \u7559\u3002/\u9057\u5b40\u624b\u63e1\uff0c\u6b8b \u9b42 \u5203\u3002/\u94dc\u5cb3\u5c71\u53e3\uff0c\u6cef \u6069 \u4ec7\u3002/\u771f\u60c5\u82e5\u5316\uff0c\u7ea2 \u989c \u6cea\u3002/\u5b64\u575f\u7891\u524d\uff0c\u843d \u53f6 \u79cb\u3002", GameCanvas.screenWidth - 20, 0);
                            this.midlet.canvas.chapterTitle.setColors(16777215, 16777215);
                            this.midlet.canvas.loadMode = 1;
                            if (this.midlet.canvas.particles != null) {
                                for (int i = 0; i < this.midlet.canvas.particles.length; ++i) {
                                    if (this.midlet.canvas.particles[i] != null) {
                                        this.midlet.canvas.particles[i].release();
                                        this.midlet.canvas.particles[i] = null;
                                    }
                                }
                                this.midlet.canvas.particles = null;
                            }
                            this.midlet.canvas.lightImage = GameUtil.loadImage("/light.png");
                            this.midlet.canvas.particles = new Particle[40];
                            this.midlet.canvas.setGameState((byte)3);
                        }
                        this.releaseSprites();
                        this.midlet.canvas.titleScene = null;
                        break;
                    }
                    break;
                }
            case 4:
            case 5:
                {
                    // Keys in the text boxes count only while the box is fully open (phase 1). -7
                    // starts the shrink and resets the scroll. Down advances by scrollStep only
                    // while lines remain past the current page, and up moves back but never below
                    // 0.
                    if (this.phase == 1) {
                        if (key == -7) {
                            this.phase = 2;
                            this.scrollOffset = 0;
                        }
                        if (key == -2 || key == Canvas.KEY_NUM8) {
                            if (this.state == 4 && this.scrollOffset < this.controlsText.lineCount - this.scrollStep) {
                                this.scrollOffset += this.scrollStep;
                            }
                            if (this.state == 5 && this.scrollOffset < this.creditsText.lineCount - this.scrollStep) {
                                this.scrollOffset += this.scrollStep;
                            }
                        }
                        if (key == -1 || key == Canvas.KEY_NUM2) {
                            this.scrollOffset -= this.scrollStep;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            }
                        }
                        break;
                    }
                    break;
                }
            case 6:
                {
                    if (key == -7) {
                        this.midlet.exit();
                        return;
                    }
                    if (key == -6) {
                        this.state = 0;
                        return;
                    }
                    break;
                }
            case 7:
                {
                    // -7 exits at once; -6 makes the platform request first and exits either way.
                    if (key == -7) {
                        this.midlet.exit();
                        return;
                    }
                    if (key == -6) {
                        try {
                            this.midlet.platformRequest("http://games.example/gamecms/go/jpgd");
                        }
                        catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        this.midlet.exit();
                        return;
                    }
                    break;
                }
            case 11:
                {
                    // Confirm depends on craftMode: in 0 it picks the highlighted equipment piece,
                    // in 1 it crafts or clears a slot, and in 2 it puts the highlighted inventory
                    // item into a free slot.
                    if (key == -5 || key == Canvas.KEY_NUM5) {
                        if (this.craftMode == 0) {
                            // A piece can be picked only while its level is below 2. recipeTable
                            // holds two material pairs per piece, read at level * 2, so level 2
                            // has no recipe. Picking moves the cursor to the first cell of the
                            // slot row.
                            if (this.midlet.canvas.hero.levels[this.cursorIndex] < 2) {
                                this.craftMode = 1;
                                this.slotSelected = true;
                                this.levelSlot = this.cursorIndex;
                                this.cursorIndex = 0;
                            }
                            return;
                        }
                        if (this.craftMode == 1) {
                            if (this.cursorIndex == 2) {
                                // Crafting needs both material slots filled, or it only sets
                                // resultCode 3. The extra slot is optional and raises the chance
                                // from 50 to 100 percent.
                                if (this.selectedSlots[0] == -1 || this.selectedSlots[1] == -1) {
                                    this.resultCode = 3;
                                    return;
                                }
                                int successRate = 50;
                                if (this.selectedExtra[0] != -1) {
                                    successRate = 100;
                                }
                                // Each picked material must match the pair for the piece's current
                                // level, in either order. For piece 1 at level 0 the pair is 2 and
                                // 10, so picks 10 and 2 pass, while 2 and 7 fail with resultCode 2
                                // and consume nothing. The two slots never hold the same id, so
                                // both items of the pair are needed.
                                if ((this.recipeTable[this.levelSlot][this.midlet.canvas.hero.levels[this.levelSlot] * 2] != this.selectedSlots[0] && this.recipeTable[this.levelSlot][this.midlet.canvas.hero.levels[this.levelSlot] * 2 + 1] != this.selectedSlots[0]) || (this.recipeTable[this.levelSlot][this.midlet.canvas.hero.levels[this.levelSlot] * 2] != this.selectedSlots[1] && this.recipeTable[this.levelSlot][this.midlet.canvas.hero.levels[this.levelSlot] * 2 + 1] != this.selectedSlots[1])) {
                                    this.resultCode = 2;
                                }
                                else {
                                    // A success raises the piece's level by one, adds 2 to its
                                    // bonus from the second level on, and adds 2 to skill for
                                    // every piece except piece 0.
                                    if (GameUtil.randomInt(0, 100) < successRate) {
                                        ++this.midlet.canvas.hero.levels[this.levelSlot];
                                        if (this.midlet.canvas.hero.levels[this.levelSlot] > 1) {
                                            this.midlet.canvas.hero.bonuses[this.levelSlot] += 2;
                                        }
                                        if (this.levelSlot > 0) {
                                            this.midlet.canvas.hero.skill += 2;
                                        }
                                        this.resultCode = 1;
                                    }
                                    else {
                                        // A failed roll still goes on to the consumption below, so
                                        // the materials are used up whether or not the level
                                        // rises.
                                        this.resultCode = 4;
                                    }
                                    // consume the materials; removing an item shifts the later inventory indices down
                                    if (--this.midlet.canvas.hero.items[this.selectedSlots[2]][1] == 0) {
                                        this.midlet.canvas.hero.removeItem(this.selectedSlots[2]);
                                        // Example: materials at indices 2 and 5 and the extra at
                                        // 7. If the stack at 2 runs out, index 5 becomes 4 and 7
                                        // becomes 6 before they are used.
                                        if (this.selectedSlots[2] < this.selectedSlots[3]) {
                                            --this.selectedSlots[3];
                                        }
                                        if (this.selectedSlots[2] < this.selectedExtra[1]) {
                                            --this.selectedExtra[1];
                                        }
                                    }
                                    if (--this.midlet.canvas.hero.items[this.selectedSlots[3]][1] == 0) {
                                        this.midlet.canvas.hero.removeItem(this.selectedSlots[3]);
                                        if (this.selectedSlots[3] < this.selectedExtra[1]) {
                                            --this.selectedExtra[1];
                                        }
                                    }
                                    if (this.selectedExtra[0] != -1 && --this.midlet.canvas.hero.items[this.selectedExtra[1]][1] == 0) {
                                        this.midlet.canvas.hero.removeItem(this.selectedExtra[1]);
                                    }
                                }
                                // All picks are cleared after any attempt that reached the recipe
                                // check, so the next attempt starts with empty slots.
                                this.selectedSlots[0] = -1;
                                this.selectedSlots[1] = -1;
                                this.selectedSlots[2] = -1;
                                this.selectedSlots[3] = -1;
                                this.selectedExtra[0] = -1;
                                this.selectedExtra[1] = -1;
                            }
                            else if (this.cursorIndex == 0 || this.cursorIndex == 1) {
                                if (this.selectedSlots[this.cursorIndex] != -1) {
                                    this.selectedSlots[this.cursorIndex] = -1;
                                    this.selectedSlots[this.cursorIndex + 2] = -1;
                                }
                            }
                            else if (this.cursorIndex == 3 && this.selectedExtra[0] != -1) {
                                this.selectedExtra[0] = -1;
                                this.selectedExtra[1] = -1;
                            }
                            return;
                        }
                        // Grid picks work only after a piece is chosen. Item id 4 goes to the
                        // extra slot if that slot is free. Any other id fills material slot 0
                        // first, then slot 1, and an id already held in the other slot is refused,
                        // so the two materials always differ.
                        if (this.craftMode == 2 && this.slotSelected) {
                            if (this.midlet.canvas.hero.items[this.cursorIndex][0] == 4) {
                                if (this.selectedExtra[0] == -1) {
                                    this.selectedExtra[0] = this.midlet.canvas.hero.items[this.cursorIndex][0];
                                    this.selectedExtra[1] = this.cursorIndex;
                                }
                            }
                            else if (this.midlet.canvas.hero.items[this.cursorIndex][0] != -1) {
                                if (this.selectedSlots[0] == -1) {
                                    if (this.selectedSlots[1] != this.midlet.canvas.hero.items[this.cursorIndex][0]) {
                                        this.selectedSlots[0] = this.midlet.canvas.hero.items[this.cursorIndex][0];
                                        this.selectedSlots[2] = this.cursorIndex;
                                    }
                                }
                                else if (this.selectedSlots[1] == -1 && this.selectedSlots[0] != this.midlet.canvas.hero.items[this.cursorIndex][0]) {
                                    this.selectedSlots[1] = this.midlet.canvas.hero.items[this.cursorIndex][0];
                                    this.selectedSlots[3] = this.cursorIndex;
                                }
                            }
                        }
                        return;
                    }
                    // Up from the grid's top row leaves the grid for the slot row or the equipment
                    // row, depending on slotSelected; from the second row it moves up six cells.
                    if (key == Canvas.KEY_NUM2 || key == -1) {
                        if (this.craftMode == 2) {
                            if (this.cursorIndex < 6) {
                                this.craftMode = this.slotSelected ? 1 : 0;
                                this.cursorIndex = 0;
                            }
                            else {
                                this.cursorIndex -= 6;
                            }
                        }
                    }
                    else if (key == Canvas.KEY_NUM8 || key == -2) {
                        // Down enters the grid at cell 0 from either upper row, or moves from the
                        // grid's top row to the row below.
                        if (this.craftMode != 2) {
                            this.craftMode = 2;
                            this.cursorIndex = 0;
                        }
                        else if (this.cursorIndex < 6) {
                            this.cursorIndex += 6;
                        }
                    }
                    else if (key == Canvas.KEY_NUM4 || key == -3) {
                        // Left and right clamp rather than wrap: 0 to 4 on the upper rows and 0 to
                        // 11 in the grid.
                        --this.cursorIndex;
                        if (this.craftMode == 0 && this.cursorIndex < 0) {
                            this.cursorIndex = 0;
                        }
                        else if (this.craftMode == 1 && this.cursorIndex < 0) {
                            this.cursorIndex = 0;
                        }
                        else if (this.craftMode == 2 && this.cursorIndex < 0) {
                            this.cursorIndex = 0;
                        }
                    }
                    else if (key == Canvas.KEY_NUM6 || key == -4) {
                        ++this.cursorIndex;
                        if (this.craftMode == 0 && this.cursorIndex > 4) {
                            this.cursorIndex = 4;
                        }
                        else if (this.craftMode == 1 && this.cursorIndex > 4) {
                            this.cursorIndex = 4;
                        }
                        else if (this.craftMode == 2 && this.cursorIndex > 11) {
                            this.cursorIndex = 11;
                        }
                    }
                    else if (key == -7) {
                        // -7 leaves crafting for the attribute panel and forgets the chosen piece;
                        // the material picks are kept.
                        this.craftMode = 0;
                        this.state = 0;
                        this.slotSelected = false;
                        this.cursorIndex = 0;
                    }
                    break;
                }
            case 8:
                {
                    // Up and down toggle the cursor between 0 and 1.
                    if (key == Canvas.KEY_NUM2 || key == -1) {
                        if (this.cursor > 0) {
                            --this.cursor;
                        }
                        else {
                            this.cursor = 1;
                        }
                    }
                    else if (key == Canvas.KEY_NUM8 || key == -2) {
                        if (this.cursor < 1) {
                            ++this.cursor;
                        }
                        else {
                            this.cursor = 0;
                        }
                    }
                    else if (key == Canvas.KEY_NUM5 || key == -5) {
                        // Confirm with cursor 1 closes the menu and returns through showLoadTip
                        // with enteredMap cleared. Cursor 0 builds a new mode 1 start screen
                        // without a sprite sheet, switches to game state 1, resets the game and
                        // restarts /mid/0.mid, resuming it when sound is on.
                        if (this.cursor == 1) {
                            this.state = 0;
                            this.cursor = 1;
                            this.midlet.canvas.showLoadTip();
                            this.midlet.canvas.enteredMap = false;
                        }
                        else {
                            this.midlet.canvas.titleScene = new MenuScreen(null, this.midlet, (byte)1);
                            this.midlet.canvas.setGameState((byte)1);
                            this.midlet.canvas.resetGame();
                            this.midlet.canvas.music.stop();
                            this.midlet.canvas.music.play("/mid/0.mid", -1);
                            if (GameCanvas.soundOn) {
                                this.midlet.canvas.music.resume();
                            }
                        }
                    }
                    break;
                }
            case 9:
                {
                    // -7 returns to a new start screen: a fresh mode 1 screen, the /mid/0.mid
                    // music, a new light image and 40-slot particle array, game state 1 and a game
                    // reset. -6 goes back to state 0.
                    if (key == -7) {
                        this.midlet.canvas.titleScene = new MenuScreen(null, this.midlet, (byte)1);
                        this.midlet.canvas.music.play("/mid/0.mid", -1);
                        if (GameCanvas.soundOn) {
                            this.midlet.canvas.music.resume();
                        }
                        this.midlet.canvas.lightImage = GameUtil.loadImage("/light.png");
                        this.midlet.canvas.particles = new Particle[40];
                        this.midlet.canvas.setGameState((byte)1);
                        this.midlet.canvas.resetGame();
                    }
                    else if (key == -6) {
                        this.state = 0;
                    }
                    break;
                }
            case 10:
                {
                    // Choice bar: left and right wrap over 0 to 2. Confirm opens the buy grid for
                    // 0, the sell grid for 1, or closes the shop by setting game state 4 for 2.
                    if (this.subState == 0) {
                        if (key == Canvas.KEY_NUM4 || key == -3) {
                            --this.selectedItem;
                            if (this.selectedItem < 0) {
                                this.selectedItem = 2;
                            }
                        }
                        else if (key == Canvas.KEY_NUM6 || key == -4) {
                            ++this.selectedItem;
                            if (this.selectedItem > 2) {
                                this.selectedItem = 0;
                            }
                        }
                        else if (key == Canvas.KEY_NUM5 || key == -5) {
                            if (this.selectedItem == 0) {
                                this.subState = 1;
                                this.selectedItem = 0;
                            }
                            else if (this.selectedItem == 1) {
                                this.subState = 3;
                                this.selectedItem = 0;
                            }
                            else {
                                this.state = 0;
                                this.selectedItem = 0;
                                this.midlet.canvas.setGameState((byte)4);
                            }
                        }
                    }
                    else if (this.subState == 1) {
                        // While the warning popup is visible, every key is ignored.
                        if (this.warnTimer > 0) {
                            break;
                        }
                        // Left and right wrap over all 12 cells; up and down jump one row of six
                        // where there is a row to jump to.
                        if (key == Canvas.KEY_NUM4 || key == -3) {
                            --this.selectedItem;
                            if (this.selectedItem < 0) {
                                this.selectedItem = 11;
                            }
                        }
                        else if (key == Canvas.KEY_NUM6 || key == -4) {
                            ++this.selectedItem;
                            if (this.selectedItem > 11) {
                                this.selectedItem = 0;
                            }
                        }
                        else if (key == Canvas.KEY_NUM2 || key == -1) {
                            if (this.selectedItem >= 6) {
                                this.selectedItem -= 6;
                            }
                        }
                        else if (key == Canvas.KEY_NUM8 || key == -2) {
                            if (this.selectedItem < 6) {
                                this.selectedItem += 6;
                            }
                        }
                        else if (key == -7) {
                            this.state = 0;
                            this.selectedItem = 0;
                            this.subState = 0;
                            this.midlet.canvas.setGameState((byte)4);
                        }
                        else if (key == Canvas.KEY_NUM5 || key == -5 || key == -6) {
                            // Only ids 0 to 7 can be bought. The gold check uses the current
                            // quantity, which is back at 1 after every trade or cancel; failing it
                            // starts the 20-paint warning.
                            if (this.selectedItem < 8) {
                                if (this.midlet.canvas.hero.gold >= this.midlet.canvas.itemPrices[this.selectedItem] * this.quantity) {
                                    this.subState = 2;
                                }
                                else {
                                    this.warnTimer = 20;
                                }
                            }
                        }
                    }
                    else if (this.subState == 2) {
                        if (key == -7) {
                            this.subState = 1;
                            this.quantity = 1;
                        }
                        else if (key == Canvas.KEY_NUM5 || key == -5 || key == -6) {
                            // Buying adds to an existing stack with the same id when there is one,
                            // else adds a new entry, then takes price * quantity from gold.
                            // Example: price 30, quantity 3 and gold 100 leave 10.
                            boolean stacked = false;
                            for (int i = 0; i < this.midlet.canvas.hero.itemCount; ++i) {
                                if (this.midlet.canvas.hero.items[i][0] == this.selectedItem) {
                                    this.midlet.canvas.hero.items[i][1] += this.quantity;
                                    stacked = true;
                                    break;
                                }
                            }
                            if (!stacked) {
                                this.midlet.canvas.hero.addItem(this.selectedItem, this.quantity);
                            }
                            this.midlet.canvas.hero.gold -= this.midlet.canvas.itemPrices[this.selectedItem] * this.quantity;
                            this.subState = 1;
                            this.quantity = 1;
                        }
                        else if (key == Canvas.KEY_NUM4 || key == -3) {
                            if (this.quantity > 1) {
                                --this.quantity;
                            }
                        }
                        else if ((key == Canvas.KEY_NUM6 || key == -4) && this.midlet.canvas.itemPrices[this.selectedItem] * (this.quantity + 1) <= this.midlet.canvas.hero.gold) {
                            ++this.quantity;
                        }
                    }
                    else if (this.subState == 3) {
                        if (key == Canvas.KEY_NUM4 || key == -3) {
                            --this.selectedItem;
                            if (this.selectedItem < 0) {
                                this.selectedItem = 11;
                            }
                        }
                        else if (key == Canvas.KEY_NUM6 || key == -4) {
                            ++this.selectedItem;
                            if (this.selectedItem > 11) {
                                this.selectedItem = 0;
                            }
                        }
                        else if (key == Canvas.KEY_NUM2 || key == -1) {
                            if (this.selectedItem >= 6) {
                                this.selectedItem -= 6;
                            }
                        }
                        else if (key == Canvas.KEY_NUM8 || key == -2) {
                            if (this.selectedItem < 6) {
                                this.selectedItem += 6;
                            }
                        }
                        else if (key == -7) {
                            this.state = 0;
                            this.selectedItem = 0;
                            this.midlet.canvas.setGameState((byte)4);
                            this.subState = 0;
                        }
                        else if (key == Canvas.KEY_NUM5 || key == -5 || key == -6) {
                            // The sell dialog opens only on a cell that holds an item.
                            if (this.selectedItem < this.midlet.canvas.hero.itemCount) {
                                this.subState = 4;
                            }
                        }
                    }
                    else if (this.subState == 4) {
                        if (key == -7) {
                            this.subState = 3;
                            this.quantity = 1;
                        }
                        else if (key == Canvas.KEY_NUM5 || key == -5 || key == -6) {
                            // Selling takes quantity from the stack, pays half price per item with
                            // integer division, and removes the entry once its count reaches 0.
                            // Gold is computed after the count changes, but the id is unchanged,
                            // so the price is the same.
                            this.midlet.canvas.hero.items[this.selectedItem][1] -= this.quantity;
                            this.midlet.canvas.hero.gold += this.midlet.canvas.itemPrices[this.midlet.canvas.hero.items[this.selectedItem][0]] / 2 * this.quantity;
                            if (this.midlet.canvas.hero.items[this.selectedItem][1] <= 0) {
                                this.midlet.canvas.hero.removeItem(this.selectedItem);
                            }
                            this.subState = 3;
                            this.quantity = 1;
                        }
                        else if (key == Canvas.KEY_NUM4 || key == -3) {
                            if (this.quantity > 1) {
                                --this.quantity;
                            }
                        }
                        else if ((key == Canvas.KEY_NUM6 || key == -4) && this.quantity < this.midlet.canvas.hero.items[this.selectedItem][1]) {
                            ++this.quantity;
                        }
                    }
                    break;
                }
        }
    }
	
	/**
	 * Drops this screen's reference to the sprite sheet. States 3 and 8 draw through sprites, so
	 * they cannot be painted after this call.
	 */
	public final void releaseSprites() {
        if (this.sprites != null) {
            this.sprites = null;
        }
    }
}
