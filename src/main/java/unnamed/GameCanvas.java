/*
 * Runs a J2ME role-playing game's screen. One frame thread polls keys, advances whichever integer
 * state is active, and repaints at most every 50 ms, while paint draws that same state. Key events
 * are gathered into bit masks and copied once per frame, so each press is seen by exactly one
 * update. The world keeps the hero, monsters, NPCs and map cells in a shared static Vector; it is
 * sorted by y before drawing and locked during map loads. Item, shop, upgrade and roulette screens
 * share one slot grid whose entries pack an item index and a count into an int. Modal overlays
 * take input before the current state, and many exits clear script.halted so the script runner
 * continues.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import game.Util;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply loadMap, which runs at the end of every map load, and expForLevel, which the
 * pause menu uses for the next experience target. Everything else runs on the frame thread started
 * in startGame, plus the platform's paint, key and command callbacks.
 */
public abstract class GameCanvas extends Canvas implements Runnable, CommandListener
{

    /*
     状态机：
     0：logo动画
     1：开场开门动画
     2：主菜单
     3：游戏主体
     4：暂停菜单
     5：音乐设置
     6：分页文字展示
     8：载入画面
     9：属性展示
     10：居中文字展示，按键返回
     11：居中文字展示，3秒后返回
     12：使用物品
     13：装备
     14：购买
     15：出售
     16：技能升级
     18：滚动图片
     21：发送短信阻塞画面
     23：教学关卡，输出与3同步
     24：随机获得道具
     */
    public static GameCanvas instance;
    /**
     * Set in startGame and used for every Display switch and for notifyDestroyed when the frame
     * loop ends.
     */
    public static MIDlet midlet;
    /**
     * Setting this ends the run loop, which then calls notifyDestroyed on the MIDlet.
     */
    public boolean quitting;
    // 画布绘制就绪标志
    private boolean paintReady;
    /**
     * While set, a yes on the confirmation banner charges 400 gold and starts the chest roulette,
     * and a top-up bought from offer kinds 5 or 6 uses follow-up code 25 instead of the shop or
     * upgrade code.
     */
    public boolean confirmOpen = false;
    /**
     * When set, closing a text box raises a yes/no banner, and a yes opens the skill upgrade menu.
     */
    public boolean confirmLevelUp = false;
    /**
     * Set by checkTutorialStep once the key named by the current tutorial hint was pressed;
     * showTutorialDetail clears it again.
     */
    public boolean tutorialDone = false;
    /**
     * Counted down once per world frame; drawHud blinks the holy-water icon on even values while
     * holyWaterActive is set.
     */
    public int holyWaterTimer;
    /**
     * Counted down once per world frame; drawHud blinks the magic-stone icon on even values while
     * magicStoneActive is set.
     */
    public int magicStoneTimer;
    /**
     * Cursor steps left in the roulette spin; when it reaches zero the slot under the cursor is
     * the prize.
     */
    public int spinCount;
    /**
     * Frames left for the floating number above the hero. Paint draws it at 50 - floatTimer pixels
     * above the hero, so it climbs from 30 to 49 pixels above over 20 frames.
     */
    private int floatTimer;
    private int floatValue;
    /**
     * Defaults to a 240x320 layout; the logo screen replaces the height with the canvas's real
     * height.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Wrap width for the full-screen page and centred-text screens, set to screenWidth - 30 in
     * startGame.
     */
    public int textWidth;
    // 所有文字使用的字体
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Font height plus two pixels of spacing; every text layout multiplies its row number by this.
     */
    public static final int lineHeight = font.getHeight() + 2;
    /**
     * Bit masks built by keyToMask. The platform callbacks write the live masks, and updateKeys
     * copies them once per frame into the last* pair that the query methods read.
     */
    private static int keysDown = 0;   // 持续按下
    private static int keysPressed = 0;   // 单次按下
    private static int keysReleased = 0;   // 释放
    private static int lastKeysDown = 0;  // 上次轮循期间持续按下
    private static int lastKeysPressed = 0;  // 上次轮循期间单次按下
    /**
     * Selects the key-code table in keyToMask: 0 and 2 share one table and 1 uses another. In mode
     * 1, drawLabels also swaps which bottom corner gets each label.
     */
    public static int displayMode = 2;   // 按键映射方式
    public boolean musicOn;   // 音乐开关
    public boolean effectsOn;   // 音效开关
    public static int lineY = 20;
    public AnimationSet logoAnim;
    /**
     * Static so scripts and other classes can reach it; startNewGame and loadGame create it on
     * first use and reuse it afterwards.
     */
    public static Inventory player;   // 主角
    /**
     * Created on the first load and reused for every later map, with loadMapById swapping its
     * contents.
     */
    public static TileMap map;   // 地图
    public static PathFinder pathFinder;
    public ScriptRunner script;
    /**
     * Current screen from the list above. setState changes it and clears all key state, while
     * showLogo, showMainMenu, enterMenu and startGame assign it directly and keep the keys.
     */
    public int state;
    /**
     * Load progress from 0 to 10, written between 50 ms sleeps by the load methods; drawLoadingBar
     * fills loadStep * 10 pixels of its bar.
     */
    public int loadStep;
    /**
     * Consumed by updateLoading to leave the loading screen; drawLoadingBar draws nothing while it
     * is set.
     */
    public boolean pendingTransition;
    public String debugMessage;
    /**
     * True when the main menu was opened from a running game, so its first action entry resumes
     * the world instead of loading.
     */
    public boolean newGame;
    public int menuIndex;
    /**
     * Index of the first of the two lines the text box shows; advanceText moves it forward by two.
     */
    public int textPage;
    public String[] textLines;
    public boolean textVisible;
    public Image portrait;
    public int textY;
    /**
     * When true, the box is fully closed after its last page; when false, textVisible stays set
     * with no lines.
     */
    public boolean textAutoClose;
    /**
     * Tells loadGame to build a fresh hero instead of reading the saved records; it is only
     * consulted when fromSave is false.
     */
    public boolean startsFresh;
    /**
     * Guards the menu against starting a second LoadThread; loadGame clears it when loading ends.
     */
    private boolean loadStarted;
    /**
     * Working copies edited on the settings screen; they are copied into musicOn and effectsOn
     * only on confirm.
     */
    private boolean pendingMusic;
    private boolean pendingEffects;
    /**
     * Shared static counter for the entity update loop and the chest scans. Because it is a field,
     * anything that changes it during those loops changes which entity is visited next.
     */
    public static int loopIndex = 0;
    /**
     * Chooses which 135-pixel half of clipImage the darkness overlay draws; it flips every third
     * frame.
     */
    public boolean flipFlag;
    public Image clipImage;
    /**
     * Shared counter. On the door screen it is the door's y position, 306 down to 0; in the world
     * it counts frames between darkness-overlay flips.
     */
    public int frameTimer;
    public Image rectImage;
    public Image selectImage;
    public Image peopleImage;
    /**
     * Top-left of the character image on the equipment screen; equipSlotPos offsets are relative
     * to it.
     */
    public int panelX;
    public int panelY;
    /**
     * Grid panel origin: on a 240x320 screen with three rows, panelLeft is (240 - 121) >> 1 = 59
     * and panelTop is 320 - 31 - 77 = 212.
     */
    public int panelLeft;
    public int panelTop;
    /**
     * Rows of five slots shown at once; the panel height formula 18 * rows + (rows - 1) * 4 + 15
     * gives 77 for 3.
     */
    public int visibleRows;
    public int panelHeight;
    /**
     * First grid row drawn; the menus recompute it after each move so the cursor stays on the
     * second visible row.
     */
    public int scrollRow;
    /**
     * Number of grid slots: the carry limit for item screens, 10 for the roulette and 15 for
     * skills.
     */
    public int itemCount;
    /**
     * Next free slot that addItemSlot fills; entries beyond itemIds.length are dropped.
     */
    public int itemSlot;
    /**
     * Incremented once per updated frame; paused frames and frames skipped during a paint are not
     * counted.
     */
    public static long frameCount = 0;   // 帧计数器
    public int cursorIndex;
    /**
     * State that the back key returns to from the grid screens, usually the state that opened
     * them.
     */
    public int returnState;
    public int itemDrawY;
    public int itemDrawX;
    /**
     * Grid contents. Item screens pack index << 16 | count, with a zero count meaning an empty
     * slot; the skill menu stores plain skill indexes with -1 for empty.
     */
    public int[] itemIds;
    public String[][] itemDescs;
    /**
     * Stat indexes passed to Item.describe; it must be set before addItemSlot runs, because
     * descriptions are built as slots are added.
     */
    public int[] describedStats;
    /**
     * Indexes into player.equipment, one for each slot shown on the character image, in cursor
     * order.
     */
    public int[] equipSlots = {6, 2, 4, 3, 5};
    /**
     * x and y pairs for each entry of equipSlots, relative to panelX and panelY: entry i uses [2i]
     * and [2i + 1], so entry 2 sits at (31, 28).
     */
    public int[] equipSlotPos = {6, 18, 31, 28, 10, 39, 44, 48, 36, 76};
    /**
     * In equip mode the cursor cycles the worn slots on the character image instead of the grid.
     */
    public boolean equipMode;
    public int equipIndex;
    public String[][] equipDescs;
    /**
     * Empty grid slot found before an unequip banner; the unequip step writes the removed item
     * there.
     */
    private int freeSlot;
    /**
     * The banner's line count: 1 is a notice dismissed by confirm, 2 adds a yes/no row.
     */
    private int bannerType;
    private int bannerHeight;
    private boolean bannerVisible;
    private String bannerText;
    /**
     * True means yes is highlighted; showBanner starts it at true.
     */
    private boolean bannerSelected;
    public int dialogSel;
    private String[] dialogLines;
    private int dialogY;
    private int dialogHeight;
    private boolean dialogVisible;
    /**
     * State that the page, stats, text and upgrade screens return to when closed.
     */
    public int backState;
    public String titleText;
    /**
     * Highlighted pause entry, 0 to 5, wrapping at both ends.
     */
    public int pauseMenuSel;
    /**
     * Experience needed for the next level, filled from expForLevel just before the stats screen
     * opens.
     */
    public int maxLevelCost;
    /**
     * saving shows the save box in state 4; saveDone switches its text to success and holds input;
     * savingTimer counts frames until the box closes.
     */
    private boolean saving;
    private boolean saveDone;
    public int savingTimer;
    /**
     * While set, the frame loop spins without updating or repainting.
     */
    public boolean paused;
    /**
     * Screen transition: black bars of height transitionOffset, shrinking when transitionIn is set
     * and growing otherwise; transitionDone marks the end.
     */
    private boolean transitionDone;
    private boolean transitionIn;
    private int transitionOffset;
    /**
     * What follows a closing transition: 1 opens the pause menu, 2 the main menu, 3 a map load.
     */
    public int transitionTarget;
    /**
     * When true, loadGame keeps the hero in memory and reads no saved records, as for a map
     * change.
     */
    public boolean fromSave;
    public MusicPlayer music;
    /**
     * Time the map name caption started, or -1 when no caption shows; it is reset to -1 after 5000
     * ms.
     */
    public long startTime;
    public static boolean debugMode = false;   // 调试模式标志
    /**
     * Lines for the page and centred-text screens; pageIndex is the current ten-line page and
     * pageCount the last page index.
     */
    public String[] pageLines;
    public int pageIndex;
    public int pageCount;
    /**
     * Hero, monsters, NPCs and map cells. It is locked during loads and sorting, reordered every
     * frame by sortEntities, and drawn and updated in that order.
     */
    public static Vector entities = new Vector();   // 对象集合
    /**
     * Objects drawn over all entities and updated after them; they are not sorted.
     */
    public static Vector effects = new Vector();
    /**
     * Scratch array that exists only during sortEntities and is the array quickSort works on.
     */
    public GameObject[] sortBuffer;
    /**
     * Stat indexes listed on the stats screen, in display order.
     */
    public byte[] statIndexes = {0, 1, 2, 4, 6, 9, 10, 15, 17};
    /**
     * Top y of the first line on the centred and timed text screens.
     */
    public int pageTextY;
    public Image scrollImage;
    public int scrollY;
    public long messageStart;
    /**
     * Next spawn point: map id, scroll x and y in pixels, hero column and row, and facing.
     * changeMap rewrites it, and startNewGame restores it from spawnDefaults.
     */
    public int[] spawnData = {9, 176, 272, 15, 25, 0};
    /**
     * Copy of spawnData's initial values taken in startGame; fresh games and failed loads restore
     * spawnData from it.
     */
    public int[] spawnDefaults;
    private Image dialogEdgeImage;   // 对话框边角图
    public AnimationSet pageAnim;
    /**
     * animState 0 blacks out the screen behind the animation; animId picks the sequence, with 99
     * meaning a flash; animParam -1 plays until a key is held.
     */
    public int animState;
    public int animId;
    public int animParam;
    public boolean animating;
    public int startGold;
    public int startExp;
    private Image menuBackground;
    private Image doorBottom;
    private Image doorTop;
    private Image menuShade;
    private Image menuFrame;
    private Image menuCursor;
    private Image cellImage;
    private Image dialogBox;
    private Image tipBox;
    private Image helpBg;
    private Image pauseMenu;
    private Image resumeImage; // 恢复游戏
    private Image quitImage; // 退出游戏
    public AnimationSet fireAnim;
    public AnimationSet loadAnim;
    public AnimationSet codeAnim;
    private boolean doorOpened;
    /**
     * Name entry form shown from the main menu, created once by buildNameForm and released by
     * clearImages.
     */
    private Form nameForm;
    private TextField nameField;
    private Command okCommand;
    private Command backCommand;
    /**
     * Replaces the placeholder in every text box; saved in the playerName record store.
     */
    public String playerName = "";
    private RecordStore recordStore;
    /**
     * True while an offer dialog from buildDialog is open; screens then route input to
     * handleDialogInput and draw the dialog on top.
     */
    public boolean hasText;
    /**
     * Set when the shop was opened from the level-up offer; backing out of the shop then returns
     * without clearing script.halted.
     */
    public boolean pendingUse;
    /**
     * Set when a purchase fails for lack of gold; the amount missing is used to pick which top-up
     * offer opens.
     */
    public boolean goldShortage;
    public int goldShortfall;
    /**
     * Table read by index: getText gives the text before each offer suffix and getCount the number
     * shown on the state-21 screen.
     */
    public Util textTable;
    /**
     * First eight bytes of the sms record, zeroed in the constructor before the record is read.
     */
    private byte[] saveBytes = new byte[8];
    /**
     * Flag stored in the sms record; with stats[18] at 4, a zero value blocks saving and the offer
     * key, and a nonzero one sends checkStartEvent straight to map 81.
     */
    public byte saveFlag = 0;
    /**
     * Stored with the sms record; the level-up offer shows a multiplier of expBonus + 2, capped at
     * 5, and refuses its last option once it reaches 4.
     */
    public byte expBonus = 0;
    private boolean saveDirty;
    /**
     * Count taken from textTable when an offer option is chosen and shown on the state-21 screen.
     */
    private int pendingPrice = 0;
    private int optionCursor = 0;
    private int dialogKind = 0;
    private String[][] dialogPages;
    /**
     * Suffixes appended to textTable entries to build each offer page; the array length sets the
     * page count.
     */
    private final String[] introText = {"元即可开启扑朔迷离的惊险之旅。"};
    private final String[] levelUpText = {"应急空间", "元立刻返回小镇", "元即获得3000银币", "元即获得1000银币", "元升为"};
    private final String[] confirmText = {
        "您是否放弃游戏使用权？"
    };
    private final String[] reviveText = {"元立即复活", "元立即复活并升级", "元立即复活并获得1200银币"};
    private final String[] shopText = {"元即获得3000银币", "元即获得1000银币"};
    private final String[] shopTextOne = {"元即获得3000银币"};
    /**
     * Offer block layout: height, top edge and line pitch, computed in buildDialog.
     */
    private int dialogBlockHeight;
    private int dialogBlockY;
    private int lineSpacing;
    /**
     * Slots added for items whose index is below the holy-water item; the menus subtract it from
     * cursorIndex to index the hero's own slot arrays.
     */
    private int equipCount;
    private Image stateImage; // 状态栏
    /**
     * While true, changeMap does nothing and the level-up offer refuses option 1.
     */
    private boolean blocked = false;
    public boolean shakeScreen = false;   // 画面抖动
    /**
     * Applied to both axes during shake frames 4 to 11, indexed by shakeFrame - 4.
     */
    private final int[] shakeOffsets = {-1, -2, 1, 2, 1, 2, -1, -2};   // 抖动偏移
    private int shakeFrame = 0;
    private Image bloodImage;
    private int floatUnused;
    private String tipText;   // 提示信息栏
    /**
     * Counts up to 10 while a tip shows; state 23 freezes it.
     */
    private int tipTimer;
    /**
     * Tips waiting to be shown, oldest first.
     */
    private Vector messageQueue = new Vector();
    /**
     * True when no tip is counting down, so updateMessages may take the next one.
     */
    private boolean tipIdle = true;
    /**
     * Set for a game started from the name form; entering the world then goes to tutorial state
     * 23.
     */
    public boolean fromIntro = false;
    /**
     * Tutorial progress: 0 before the first hint, 1 to 6 for key lessons, 7 when the tutorial
     * script loads.
     */
    public int tutorialStep = 0;
    public boolean holyWaterActive = false;
    public boolean magicStoneActive = false;
    private int phaseTimer;
    /**
     * Roulette phase and the packed entry won, held after the spin until the prize is claimed.
     */
    private int roulettePhase;   // 0=等待 1=转动 2=结果
    private int selectedItem;   // 选中的物品
    private int hintLevel;
    /**
     * Scratch lists used by sortEntities and emptied at the end of each sort.
     */
    public Vector sortVisible = new Vector();
    public Vector sortHidden = new Vector();

    /**
     * Builds the ten-slot prize grid for the chest roulette and switches to state 24, setting
     * returnState to 3 so the world resumes afterwards. It uses the same panel geometry as the
     * item menus: with three rows on a 240x320 screen, panelLeft is 59, panelHeight 77 and
     * panelTop 212. A draw from randomInt(1, 2) picks one of two fixed prize lists, and every slot
     * gets a count of 1.
     */
    private void fillRoulette() {
        panelLeft = screenWidth - 121 >> 1;
        panelHeight = 18 * visibleRows + (visibleRows - 1) * 4 + 15;
        panelTop = screenHeight - 31 - panelHeight;
        itemDrawX = panelLeft;
        loadSpriteImages();
        scrollRow = 0;
        itemCount = 10;
        itemIds = new int[itemCount];
        itemDescs = new String[itemCount][];
        itemSlot = 0;
        cursorIndex = 0;
        phaseTimer = 0;
        roulettePhase = 0;
        selectedItem = 0;
        returnState = 3;
        // setState also clears the key state, so the confirm press that opened the chest does not
        // start the spin at once.
        setState(24);
        // Set before addItemSlot is called, because each slot's description is built from this
        // list as it is added.
        describedStats = new int[]{0, 1, 2, 3, 4, 7, 8, 11, 12, 13};
        // The two lists differ only in slots 1, 4, 5 and 9; the other six entries are shared.
        if (GameUtils.randomInt(1, 2) > 1) {
            addItemSlot(Item.indexOf("魔力碎片"), 1);
            addItemSlot(Item.indexOf("中血瓶"), 1);
            addItemSlot(Item.indexOf("魔力碎片"), 1);
            addItemSlot(Item.indexOf("锁链护手"), 1);
            addItemSlot(Item.indexOf("大血瓶"), 1);
            addItemSlot(Item.indexOf("圣水"), 1);
            addItemSlot(Item.indexOf("荆棘"), 1);
            addItemSlot(Item.indexOf("魔力碎片"), 1);
            addItemSlot(Item.indexOf("铁剑"), 1);
            addItemSlot(Item.indexOf("小血瓶"), 1);
        } else {
            addItemSlot(Item.indexOf("魔力碎片"), 1);
            addItemSlot(Item.indexOf("中魔瓶"), 1);
            addItemSlot(Item.indexOf("魔力碎片"), 1);
            addItemSlot(Item.indexOf("锁链护手"), 1);
            addItemSlot(Item.indexOf("大魔瓶"), 1);
            addItemSlot(Item.indexOf("魔法石"), 1);
            addItemSlot(Item.indexOf("荆棘"), 1);
            addItemSlot(Item.indexOf("魔力碎片"), 1);
            addItemSlot(Item.indexOf("铁剑"), 1);
            addItemSlot(Item.indexOf("小魔瓶"), 1);
        }
    }

    /**
     * Draws the roulette: a full-screen panel, the grid panel, a preview box showing the icon and
     * name of the slot under the cursor, every visible slot, and the cursor frame last so it sits
     * on top. Slot i sits at column i % 5 and row i / 5 - scrollRow, 22 pixels apart and offset 7
     * and 8 into the panel. Slot 7 with scrollRow 0 lands at x = 2 * 22 + 59 + 7 = 110 and y = 22
     * + 212 + 8 = 242.
     */
    private void drawSelectPanel(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        drawPanel(graphics, panelLeft, panelTop, 121, panelHeight);
        graphics.setColor(16777215);
        graphics.drawImage(rectImage, itemDrawX, itemDrawY, 0);
        int cursorY = (cursorIndex / 5 - scrollRow) * 22 + panelTop + 8;
        int cursorX = cursorIndex % 5 * 22 + panelLeft + 7;
        // The lower 16 bits are the count; a zero count marks an empty slot, so no icon or name is
        // drawn.
        if ((itemIds[cursorIndex] & '\uffff') != 0) {
            graphics.drawImage(Item.getImage(itemIds[cursorIndex] >>> 16), itemDrawX + 9,
                    itemDrawY + 9, 3);
            graphics.drawString(Item.items[itemIds[cursorIndex] >> 16].name, itemDrawX + 20,
                    itemDrawY + (18 - (lineHeight - 2)), 0);
        }
        if (roulettePhase == 0) {
            // The prompt shows only while waiting for the first press; anchor 65 centres it
            // horizontally on its baseline, just above the panel.
            graphics.drawString("按确定选择物品", screenWidth / 2, panelTop - 5, 65);
        }
        int index = scrollRow * 5;
        int shown = 0;
        // Draws at most visibleRows rows of five, starting from the first visible row and stopping
        // early at itemCount.
        for (; shown < visibleRows * 5 && index < itemCount; ++index, ++shown) {
            int slotY = (index / 5 - scrollRow) * 22 + panelTop + 8;
            int slotX = index % 5 * 22 + panelLeft + 7;
            graphics.drawImage(rectImage, slotX, slotY, 0);
            if ((itemIds[index] & '\uffff') != 0) {
                graphics.drawImage(Item.getImage(itemIds[index] >>> 16), slotX + 9, slotY + 9, 3);
            }
        }
        graphics.drawImage(selectImage, cursorX, cursorY, 0);
        this.drawLabels(graphics, "确定", null);
    }

    /**
     * Three-phase roulette advanced once per frame. Phase 0 moves the cursor every third frame
     * while waiting for confirm. Phase 1 moves it every fourth frame and counts spinCount down,
     * stopping on the slot reached at zero. Phase 2 waits for confirm to grant the prize. With the
     * cursor on slot 3 and spinCount 12, the spin ends on (3 + 12) % 10 = 5.
     */
    private void updateRoulette() {
        switch (roulettePhase) {
            case 0:
                // Any of these confirm masks starts the spin; the phase-0 stepping below still
                // runs on the same frame.
                if (wasKeyPressed(262144) || wasKeyPressed(64) || wasKeyPressed(32768)) {
                    roulettePhase = 1;
                    // The spin length in cursor steps is ten plus the value from randomInt(1, 5).
                    spinCount = GameUtils.randomInt(1, 5) + 10;
                }

                // phaseTimer counts 0, 1, 2 and then resets, so the cursor moves every third
                // frame, about every 150 ms at the 50 ms frame pace.
                if (phaseTimer < 2) {
                    ++phaseTimer;
                } else {
                    phaseTimer = 0;
                    ++cursorIndex;
                    // Wraps round the ten roulette slots.
                    if (cursorIndex > 9) {
                        cursorIndex = 0;
                    }
                }
                break;
            case 1:
                // The spin moves every fourth frame, slower than the waiting phase.
                if (phaseTimer < 3) {
                    ++phaseTimer;
                } else {
                    phaseTimer = 0;
                    ++cursorIndex;
                    if (cursorIndex > 9) {
                        cursorIndex = 0;
                    }

                    --spinCount;
                    if (spinCount <= 0) {
                        roulettePhase = 2;
                        // Keeps the whole packed entry; the item index is its upper half.
                        selectedItem = itemIds[cursorIndex];
                    }
                }
                break;
            case 2:
                if (wasKeyPressed(262144) || wasKeyPressed(64) || wasKeyPressed(32768)) {
                    // Gives the item to the hero, returns through returnState, frees the grid
                    // arrays and cached item images, and clears the chest and equip flags.
                    player.addItem(selectedItem >> 16);
                    this.setState(returnState);
                    itemIds = null;
                    itemDescs = null;
                    Item.imageCache.clear();
                    equipMode = false;
                    confirmOpen = false;
                    equipIndex = 0;
                    // Clears script.halted so the script runner continues after the roulette.
                    script.halted = false;
                    System.gc();
                    // The banner text comes from selectedItem, which is unaffected by nulling the
                    // grid above.
                    showBanner("获得" + Item.items[selectedItem >> 16].name, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the tutorial to its next step and queues the matching key hint. Setting tipTimer to 10
     * makes updateMessages end the tip on screen at its next call; state 23 freezes the tip timer,
     * so without this a hint would stay up. Step 7 loads a script instead of queuing a hint, and
     * later steps only increase the counter.
     */
    public final void showTutorialHint() {
        ++tutorialStep;
        tipTimer = 10;
        switch (tutorialStep) {
            case 1:
                addMessage("按1键放闪电术");
                break;
            case 2:
                addMessage("按3键放火球术");
                break;
            case 3:
                addMessage("按7键放地震波");
                break;
            case 4:
                addMessage("按*键放恢复术");
                break;
            case 5:
                addMessage("按9键放防护屏障");
                break;
            case 6:
                addMessage("按5键物理攻击");
                break;
            case 7:
                script.loadScript("/script/how");
                break;
            default:
                break;
        }
    }

    /**
     * Marks the hero idle, clears tutorialDone and, for steps 1 to 6, opens an auto-closing text
     * box that explains the skill just taught. When the box closes, advanceText queues the next
     * hint as long as the tutorial NPC's state is 1.
     */
    public final void showTutorialDetail() {
        player.idle = true;
        tutorialDone = false;
        switch (tutorialStep) {
            case 1:
                showText("闪电术的等级越高，攻击的范围越大。", true);
                break;
            case 2:
                showText("火球术的等级越高，释放的火球数量越多，攻击距离越远。", true);
                break;
            case 3:
                showText("地震波：群体攻击，等级越高攻击的范围越大、攻击力越强。", true);
                break;
            case 4:
                showText("恢复术：瞬间恢复一定数量的血，等级越高恢复血量的越多。", true);
                break;
            case 5:
                showText("防护屏障的等级越高防御能力越强，防御的持续时间越长。使用后屏幕右上角将会出现一个盾牌的图标，表示防护状态，当盾牌图标消失后，防护效果消失。",
                        true);
                break;
            case 6:
                showText("连续按5键可以使用连击招数。", true);
                break;
            default:
                break;
        }
    }

    /**
     * Sets tutorialDone when, in tutorial state 23, the key named by the current hint was pressed
     * this frame. Digits map through keyToMask's 1 << (code - 47): key 1 gives 4, key 3 gives 16,
     * key 7 gives 256 and key 9 gives 1024, while * gives 65536 and 5 gives 32768. Any other key,
     * state or step leaves the flag unchanged.
     */
    public final void checkTutorialStep() {
        if (state != 23) {
            return;
        }

        switch (tutorialStep) {
            case 1:
                if (!wasKeyPressed(4)) {
                    return;
                }
                break;
            case 2:
                if (!wasKeyPressed(16)) {
                    return;
                }
                break;
            case 3:
                if (!wasKeyPressed(256)) {
                    return;
                }
                break;
            case 4:
                if (!wasKeyPressed(65536)) {
                    return;
                }
                break;
            case 5:
                if (!wasKeyPressed(1024)) {
                    return;
                }
                break;
            case 6:
                if (!wasKeyPressed(64) && !wasKeyPressed(32768)) {
                    return;
                }
                break;
            default:
                return;
        }

        tutorialDone = true;
    }

    /**
     * In tutorial state 23, shows the explanation for steps 1 to 6; step 0 and steps from 7 on are
     * ignored.
     */
    public final void advanceTutorial() {
        if (state != 23) {
            return;
        }
        if (tutorialStep > 0 && tutorialStep < 7) {
            showTutorialDetail();
        }
    }

    /**
     * Resets the world to the spawn defaults copied in startGame and loads that map. The entities
     * lock is held throughout, so sortEntities on the frame thread cannot reorder the list
     * mid-rebuild. loadStep moves through 1, 4, 5, 7, 9 and 10 with 50 ms sleeps so the loading
     * bar can repaint between stages.
     */
    public final void startNewGame() {
        synchronized (entities) {
            hintLevel = 0;
            // changeMap refuses to move while this is set; loadGame, the quest checks after a
            // boss, or the tutorial NPC reaching state 3 clear it.
            blocked = true;
            cellImage = null;
            messageQueue.removeAllElements();
            entities.removeAllElements();
            effects.removeAllElements();
            MapCell.imageCache.clear();
            // Register 10 is set to 1 when the player gives up in the confirm dialog, so it starts
            // from 0 here.
            instance.script.regs[10] = 0;
            // Keeps the script runner halted for the duration of the load.
            script.halted = true;
            textVisible = false;
            System.gc();
            // Kill counts restart from zero, so quest checks count only this game's kills.
            Monster.clearKills();
            if (map == null) {
                map = new TileMap();
            }

            loadStep = 1;
            sleep(50L);
            if (player == null) {
                player = new Inventory();
            }

            player.initDefaults();
            player.clearSlots();
            // Register 12 turns the darkness overlay on and register 11 skips the world layers;
            // both start off.
            script.regs[12] = 0;
            script.regs[11] = 0;
            textVisible = false;
            // Restores the first spawn point, which changeMap may have overwritten during an
            // earlier game.
            System.arraycopy(spawnDefaults, 0, spawnData, 0, spawnDefaults.length);
            // Every NPC state goes back to 0, one byte per NPC sprite.
            Npc.states = new byte[Npc.sprites.length];
            loadStep = 4;
            sleep(50L);
            // Cleared a second time just before the hero is added, so the hero is the only entry
            // when the map loads.
            entities.removeAllElements();
            System.gc();
            entities.addElement(player);
            loadStep = 5;
            sleep(50L);
            // Hero column, row and facing from spawnData entries 3 to 5.
            player.placeAt(spawnData[3], spawnData[4], spawnData[5]);
            loadStep = 6;
            loadStep = 7;
            sleep(50L);
            map.loadMapById(spawnData[0]);
            loadStep = 9;
            sleep(50L);
            // Scroll values in spawnData are already in pixels; changeMap stores them as tile <<
            // 4.
            map.scrollX = spawnData[1];
            loadStep = 10;
            map.scrollY = spawnData[2];
            // Spawn registers are set from the new map id before the subclass's loadMap runs.
            setMapParams();
            loadMap();
            // Starts the 5-second map name caption.
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Spawner for the tutorial map, called once per frame in state 23 after the hint check. It
     * does nothing until the named NPC's state reaches 2. While fewer monsters exist than register
     * 6 allows, it makes one attempt per frame on a random tile from column 4 to cols - 3 and row
     * 4 to rows - 3.
     */
    private void spawnMonsters() {
        if (Npc.states[Npc.find("天上的声音")] < 2) {
            return;
        }
        if (countMonsters(-1) < script.regs[6]) {
            int col = GameUtils.randomInt(4, map.cols - 3);
            int row = GameUtils.randomInt(4, map.rows - 3);
            // Tiles in columns 16 to 18 and rows 25 to 27 never get a monster; the attempt is
            // dropped for this frame instead of being retried.
            if (col > 15 && col < 19 && row > 24 && row < 28) {
                return;
            }

            // Only positive tiles qualify; spawnNpc flips the sign bit of a tile under an NPC so
            // it reads negative. The tile must also be more than 16 pixels from the hero on at
            // least one axis. Tile (20, 10) is pixel (320, 160): a hero at (310, 150) blocks it,
            // while one at (300, 150) does not.
            if (map.tiles[row][col] > 0
                    && (Math.abs((col << 4) - player.x) > 16 || Math.abs(
                    (row << 4) - player.y) > 16)) {
                int pick;
                int monsterType;
                // A draw from randomInt(1, 3) picks one of three named monster types.
                if ((pick = GameUtils.randomInt(1, 3)) == 1) {
                    monsterType = Monster.indexOfName("巫师");
                } else if (pick == 2) {
                    monsterType = Monster.indexOfName("骷髅兵");
                } else {
                    monsterType = Monster.indexOfName("巨人");
                }

                Monster monster = Monster.spawn(monsterType, col, row);
                entities.addElement(monster);
            }
        }
    }

    /**
     * Draws the current tip centred 30 pixels from the top; anchor 17 is the top edge, centred
     * horizontally.
     */
    private void drawTip(Graphics graphics) {
        if (tipText != null) {
            GameUtils.drawOutlinedString(graphics, tipText, screenWidth >> 1, 30, 17);
        }
    }

    /**
     * Queues a tip; updateMessages shows queued tips one at a time, oldest first.
     */
    public final void addMessage(String message) {
        messageQueue.addElement(message);
    }

    /**
     * Tip state machine run once per world frame. When idle it takes the oldest queued tip and
     * starts its timer; otherwise it counts tipTimer up to 10 and then goes idle. Outside the
     * tutorial a tip stays about a dozen frames, and the next one appears a frame later. In state
     * 23 the timer is frozen, so a tip stays until showTutorialHint forces tipTimer to 10.
     */
    private void updateMessages() {
        if (tipIdle) {
            if (messageQueue.size() > 0) {
                tipText = messageQueue.elementAt(0).toString();
                messageQueue.removeElementAt(0);
                tipTimer = 0;
                tipIdle = false;
            } else {
                // With an empty queue the text is cleared, so drawTip stops showing anything.
                tipText = null;
                tipIdle = true;
            }
        } else if (tipTimer < 10) {
            if (state != 23) {
                ++tipTimer;
            }
        } else {
            tipIdle = true;
            tipTimer = 0;
        }
    }

    /**
     * Starts a 20-frame floating number over the hero; paint lowers the timer each frame it draws
     * the number.
     */
    public final void showFloatValue(int value) {
        floatValue = value;
        floatTimer = 20;
    }

    /**
     * Draws a non-negative number right-aligned at x from the digit strip bloodImage, where each
     * digit is a 6x9 cell at x offset digit * 6. Digits go from least significant leftward: for
     * 305, the 5 is at x, the 0 at x - 6 and the 3 at x - 12. Each cell is clipped and filled
     * white for style 0 or yellow otherwise, and the strip is shifted so only that digit shows.
     * The do-while loop draws at least one digit, so zero still shows.
     */
    public final void drawNumber(int style, Graphics graphics, int number, int x, int y) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int rest = number;
        int digitIndex = 0;
        do {
            int digit = rest % 10;
            rest /= 10;
            graphics.setClip(x - digitIndex * 6, y, 6, 9);
            if (style == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(x - digitIndex * 6, y, 6, 9);
            } else {
                graphics.setColor(16776960);
                graphics.fillRect(x - digitIndex * 6, y, 6, 9);
            }

            graphics.drawImage(bloodImage, x - digitIndex * 6 - digit * 6, y, 0);
            ++digitIndex;
        } while (rest > 0);

        // Resets the clip so later drawing is not confined to the last digit cell.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Builds a multi-page offer dialog of the given kind as a block at the bottom of the screen.
     * Each page is a textTable string followed by a suffix from a fixed array, wrapped to
     * screenWidth - 10. The block is lines * lineSpacing + 30 high, with lineSpacing at least 16:
     * four lines give 94 and a top of 320 - 94 = 226. hasText then routes input to
     * handleDialogInput.
     */
    public final void buildDialog(int kind) {
        dialogKind = kind;
        // The option cursor always starts on the first page.
        optionCursor = 0;
        switch (dialogKind) {
            case 1:
                dialogPages = new String[introText.length][];
                for (int page = 0; page < dialogPages.length; ++page) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append("您已经进入一个精彩纷呈的迷幻世界，真正的探险将从此拉开序幕，只需");
                    buffer.append(textTable.getText(page + 100));
                    buffer.append(introText[page]);
                    dialogPages[page] = GameUtils.wrapText(font, buffer.toString(), screenWidth - 10);
                }
                break;
            case 2:
                // Offered only while stats[18] is between 1 and 56; otherwise it returns before
                // touching dialogPages or hasText, so nothing opens.
                if (player.stats[18] >= 1 && player.stats[18] <= 56) {
                    dialogPages = new String[levelUpText.length][];
                    for (int page = 0; page < dialogPages.length; ++page) {
                        StringBuffer buffer = new StringBuffer();
                        // Page 0 has no table text in front; pages 1 to 4 are prefixed with
                        // textTable entries 101 to 104.
                        if (page > 0) {
                            buffer.append(textTable.getText(page + 100));
                        }

                        buffer.append(levelUpText[page]);
                        // The last page names the experience multiplier: expBonus + 2 while
                        // expBonus is below 4, so 0 gives 2 and 3 gives 5, and a fixed 5 after
                        // that.
                        if (page == dialogPages.length - 1) {
                            if (expBonus < 4) {
                                buffer.append(expBonus + 2);
                            } else {
                                buffer.append(5);
                            }

                            buffer.append("倍经验");
                        }

                        dialogPages[page] = GameUtils
                                .wrapText(font, buffer.toString(), screenWidth - 10);
                    }
                } else {
                    return;
                }
                break;
            case 3:
                dialogPages = new String[confirmText.length][];
                for (int page = 0; page < dialogPages.length; ++page) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(confirmText[page]);
                    dialogPages[page] = GameUtils.wrapText(font, buffer.toString(), screenWidth - 10);
                }
                break;
            case 4:
                dialogPages = new String[reviveText.length][];
                for (int page = 0; page < dialogPages.length; ++page) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(textTable.getText(page + 105));
                    buffer.append(reviveText[page]);
                    dialogPages[page] = GameUtils.wrapText(font, buffer.toString(), screenWidth - 10);
                }
                break;
            case 5:
                dialogPages = new String[shopText.length][];
                for (int page = 0; page < dialogPages.length; ++page) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(textTable.getText(page + 102));
                    buffer.append(shopText[page]);
                    dialogPages[page] = GameUtils.wrapText(font, buffer.toString(), screenWidth - 10);
                }
                break;
            case 6:
                dialogPages = new String[shopTextOne.length][];
                for (int page = 0; page < dialogPages.length; ++page) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(textTable.getText(page + 102));
                    buffer.append(shopTextOne[page]);
                    dialogPages[page] = GameUtils.wrapText(font, buffer.toString(), screenWidth - 10);
                }
                break;
            default:
                break;
        }

        // Counts wrapped lines across all pages to size the block.
        int lines = 0;
        for (int page = 0; page < dialogPages.length; ++page) {
            for (int line = 0; line < dialogPages[page].length; ++line) {
                ++lines;
            }
        }

        // Rows are at least 16 pixels apart so the option marker, 10 pixels tall, fits between
        // lines.
        if (lineHeight < 16) {
            lineSpacing = 16;
        } else {
            lineSpacing = lineHeight;
        }

        dialogBlockHeight = lines * lineSpacing + 30;
        dialogBlockY = screenHeight - dialogBlockHeight;
        hasText = true;
    }

    /**
     * Drops the pages; every caller in this class also clears hasText so drawDialog is not reached
     * without pages.
     */
    public final void clearDialog() {
        dialogPages = null;
    }

    /**
     * Fills the dialog block and draws every wrapped line of every page, one lineSpacing apart
     * starting 5 pixels below the top. Kinds 1 and 3 are two-button prompts with fixed labels;
     * other kinds draw a yellow triangle on the first line of the page at optionCursor. With pages
     * of 2 and 1 lines and optionCursor 2, linesBefore is 3, so the marker sits at dialogBlockY +
     * 3 * 16 + 5 when lineSpacing is 16.
     */
    public final void drawDialog(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(8480003);
        graphics.fillRect(0, dialogBlockY, screenWidth, dialogBlockHeight);
        graphics.setColor(16777215);
        int lineIndex = 0;
        int linesBefore = 0;
        for (int page = 0; page < dialogPages.length; ++page) {
            for (int line = 0; line < dialogPages[page].length; ++line) {
                graphics.drawString(dialogPages[page][line], 10,
                        dialogBlockY + lineIndex * lineSpacing + 5, 0);
                ++lineIndex;
                if (page < optionCursor) {
                    ++linesBefore;
                }
            }
        }

        switch (dialogKind) {
            case 1:
                graphics.setColor(16777215);
                this.drawLabels(graphics, "继续", "放弃");
                return;
            case 3:
                graphics.setColor(16777215);
                this.drawLabels(graphics, "是", "否");
                return;
            default:
                int arrowY = linesBefore * lineSpacing + 5 + dialogBlockY;
                graphics.setColor(16776960);
                graphics.fillTriangle(2, arrowY, 2, arrowY + 10, 7, arrowY + 5);
                graphics.setColor(16777215);
                this.drawLabels(graphics, "确定", "返回");
                return;
        }
    }

    /**
     * Handles the frame's keys for the open dialog kind. Option lists wrap in both directions,
     * with 4096 or digit 8 stepping forward and 2048 or digit 2 back; mask 524288 backs out; 32768
     * or 262144 picks. A pick stores the textTable count in pendingPrice, switches to blocking
     * state 21 and starts an AClosure with an option code and a follow-up number. Follow-ups 14,
     * 16 and 25 are the codes applyAction handles; kinds 1, 2 and 4 pass 3.
     */
    public final void handleDialogInput() {
        AClosure thread;
        switch (dialogKind) {
            case 1:
                // Backing out of the opening offer asks for confirmation with kind 3 instead of
                // closing.
                if (wasKeyPressed(524288)) {
                    buildDialog(3);
                    return;
                }
                if (!wasKeyPressed(32768) && !wasKeyPressed(262144)) {
                    return;
                }
                pendingPrice = textTable.getCount(optionCursor + 100);
                thread = new AClosure(this, optionCursor, 3);
                break;
            case 2:
                if (wasKeyPressed(4096) || wasKeyPressed(512)) {
                    ++optionCursor;
                    if (optionCursor > dialogPages.length - 1) {
                        optionCursor = 0;
                    }
                    return;
                }
                if (wasKeyPressed(2048) || wasKeyPressed(8)) {
                    --optionCursor;
                    if (optionCursor < 0) {
                        optionCursor = dialogPages.length - 1;
                    }
                    return;
                }
                if (wasKeyPressed(524288)) {
                    hasText = false;
                    clearDialog();
                    return;
                }
                if (!wasKeyPressed(32768) && !wasKeyPressed(262144)) {
                    return;
                }
                // Option 0 opens the shop in state 14 with pendingUse set, so leaving that shop
                // does not clear script.halted.
                if (optionCursor == 0) {
                    hasText = false;
                    pendingUse = true;
                    openBuyMenu(1, 0);
                    return;
                }
                // Option 1 is refused while blocked is set.
                if (optionCursor == 1 && blocked) {
                    showBanner("目前不能使用", 1);
                    return;
                }
                // The last option is refused once expBonus has reached 4.
                if (optionCursor == dialogPages.length - 1 && expBonus >= 4) {
                    showBanner("已达到最高经验", 1);
                    return;
                }
                pendingPrice = textTable.getCount(optionCursor + 100);
                thread = new AClosure(this, optionCursor, 3);
                break;
            case 3:
                // Kind 3: mask 262144 confirms giving up, sets register 10 to 1 and returns to
                // world state 3; 524288 goes back to the opening offer.
                if (wasKeyPressed(262144)) {
                    hasText = false;
                    clearDialog();
                    script.regs[10] = 1;
                    setState(3);
                    return;
                }
                if (wasKeyPressed(524288)) {
                    buildDialog(1);
                }
                return;
            case 4:
                if (wasKeyPressed(4096) || wasKeyPressed(512)) {
                    ++optionCursor;
                    if (optionCursor > dialogPages.length - 1) {
                        optionCursor = 0;
                    }
                    return;
                }
                if (wasKeyPressed(2048) || wasKeyPressed(8)) {
                    --optionCursor;
                    if (optionCursor < 0) {
                        optionCursor = dialogPages.length - 1;
                    }
                    return;
                }
                // Declining the revive offer halts the script and returns to the main menu with
                // its cursor on entry 0.
                if (wasKeyPressed(524288)) {
                    hasText = false;
                    clearDialog();
                    script.halted = true;
                    enterMenu(false);
                    return;
                }
                if (!wasKeyPressed(32768) && !wasKeyPressed(262144)) {
                    return;
                }
                // Option 1 is refused at level 45, the level drawStats also treats as the maximum.
                if (optionCursor == 1 && player.stats[0] == 45) {
                    showBanner("已达到最高等级", 1);
                    return;
                }
                pendingPrice = textTable.getCount(optionCursor + 105);
                // Revive options use codes 5 to 7 and textTable entries 105 to 107.
                thread = new AClosure(this, optionCursor + 5, 3);
                break;
            case 5:
                if (wasKeyPressed(4096) || wasKeyPressed(512)) {
                    ++optionCursor;
                    if (optionCursor > dialogPages.length - 1) {
                        optionCursor = 0;
                    }
                    return;
                }
                if (wasKeyPressed(2048) || wasKeyPressed(8)) {
                    --optionCursor;
                    if (optionCursor < 0) {
                        optionCursor = dialogPages.length - 1;
                    }
                    return;
                }
                if (wasKeyPressed(524288)) {
                    hasText = false;
                    clearDialog();
                    return;
                }
                if (!wasKeyPressed(32768) && !wasKeyPressed(262144)) {
                    return;
                }
                pendingPrice = textTable.getCount(optionCursor + 102);
                AClosure shopThread;
                // The follow-up depends on where the shortage arose: a pending chest (25, clearing
                // confirmOpen), the skill upgrade state 16, or otherwise the shop code 14.
                if (confirmOpen) {
                    confirmOpen = false;
                    shopThread = new AClosure(this, optionCursor + 2, 25);
                } else if (state == 16) {
                    shopThread = new AClosure(this, optionCursor + 2, 16);
                } else {
                    shopThread = new AClosure(this, optionCursor + 2, 14);
                }
                setState(21);
                shopThread.start();
                return;
            case 6:
                if (wasKeyPressed(524288)) {
                    hasText = false;
                    clearDialog();
                    return;
                }
                if (!wasKeyPressed(32768) && !wasKeyPressed(262144)) {
                    return;
                }
                pendingPrice = textTable.getCount(optionCursor + 102);
                // Same routing as kind 5, for the one-option variant offered when the shortfall is
                // above 1000.
                if (confirmOpen) {
                    confirmOpen = false;
                    thread = new AClosure(this, optionCursor + 2, 25);
                } else if (state == 16) {
                    thread = new AClosure(this, optionCursor + 2, 16);
                } else {
                    thread = new AClosure(this, optionCursor + 2, 14);
                }
                break;
            default:
                return;
        }

        // setState clears the keys, so the confirm press does not also act on the state-21 screen.
        setState(21);
        thread.start();
    }

    /**
     * Fills the screen yellow on even shakeFrame values and red on odd ones, so the flash
     * alternates colour each frame as shakeFrame advances.
     */
    public final void drawFlashBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (shakeFrame % 2 == 0) {
            graphics.setColor(16776960);
        } else {
            graphics.setColor(16711680);
        }

        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the status image and darkens the empty part of two bars. The top bar spans 124 pixels
     * for stats[4] over stats[5] and the lower one 117 pixels for stats[2] over stats[3]. At 30 of
     * 60 the fill is 124 * 30 / 60 = 62, so the dark strip covers x 100 to 161. Multiplying before
     * dividing keeps integer precision.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(stateImage, 0, 0, 0);
        int upperFill = 124 * player.stats[4] / player.stats[5];
        graphics.setColor(5583656);
        graphics.fillRect(38 + upperFill, 6, 124 - upperFill, 2);
        int lowerFill = 117 * player.stats[2] / player.stats[3];
        graphics.fillRect(38 + lowerFill, 9, 117 - lowerFill, 2);
        // Status icons use anchor 24, right and top, so each sits with its right edge at the given
        // x: the buff icon at the screen edge, the others 16 and 32 pixels in.
        if (player.buffActive) {
            graphics.drawImage(MagicData.getImage(MagicData.indexOf("防护屏障1级")), screenWidth, 0, 24);
        }

        if (magicStoneActive && magicStoneTimer % 2 == 0) {
            graphics.drawImage(Item.getImage(Item.indexOf("魔法石")), screenWidth - 32, 0, 24);
        }

        if (holyWaterActive && holyWaterTimer % 2 == 0) {
            graphics.drawImage(Item.getImage(Item.indexOf("圣水")), screenWidth - 16, 0, 24);
        }
    }

    /**
     * Runs the follow-up for an action code. 14 buys the item under the cursor; 16 spends 10
     * shards and 2000 gold to upgrade the skill under the cursor; 25 charges 400 gold, marks every
     * chest whose prompt is showing as state 1 and starts the roulette. Other codes do nothing.
     */
    private void applyAction(int action) {
        switch (action) {
            case 14:
                buyItem();
                return;
            case 16:
                player.itemCounts[Item.indexOf("魔力碎片")] -= 10;
                player.stats[17] -= 2000;
                // In the upgrade menu itemIds holds plain skill indexes, so the entry is passed as
                // it is.
                player.upgradeSkill(itemIds[cursorIndex]);
                break;
            case 25:
                player.stats[17] -= 400;
                loopIndex = 0;
                while (loopIndex < entities.size()) {
                    Chest chest;
                    if (entities.elementAt(loopIndex) instanceof Chest
                            && (chest = (Chest) entities.elementAt(loopIndex)).promptShown) {
                        chest.state = 1;
                    }

                    ++loopIndex;
                }
                fillRoulette();
                return;
            default:
                break;
        }
    }

    /**
     * Reads the sms record into the eight saveBytes, then saveFlag and expBonus, so the record
     * must hold at least 10 bytes. With no record the fields keep their current values, zero when
     * called from the constructor.
     */
    public final synchronized void loadSmsSettings() {
        byte[] data;
        if ((data = GameUtils.accessRecordStore(true, null, "sms")) != null) {
            for (int i = 0; i < saveBytes.length; ++i) {
                saveBytes[i] = data[i];
            }

            saveFlag = data[8];
            expBonus = data[9];
        }
    }

    /**
     * Writes the same 10-byte layout back: saveBytes[0] to [7], then saveFlag, then expBonus.
     */
    public final synchronized void saveSmsSettings() {
        GameUtils.accessRecordStore(false, new byte[]{saveBytes[0], saveBytes[1], saveBytes[2],
                saveBytes[3], saveBytes[4], saveBytes[5], saveBytes[6], saveBytes[7], saveFlag,
                expBonus}, "sms");
    }

    /**
     * Buys the item under the cursor at its stats[19] price. Gold is taken only after addItem
     * succeeds, so a full bag costs nothing; callers check the balance beforehand.
     */
    private void buyItem() {
        int itemIndex = itemIds[cursorIndex] >> 16;
        short itemPrice = Item.items[itemIndex].stats[19];
        if (!player.addItem(itemIndex)) {
            showBanner("背包已满!", 1);
            return;
        }
        player.stats[17] -= itemPrice;
        showBanner("购买成功!", 1);
    }

    /**
     * Sets defaults for a 240x320 layout, preloads the loading and quest-marker animations and the
     * digit strip, opens the text table and reads the sms record. Most other assets are loaded in
     * startGame.
     */
    public GameCanvas() {
        quitting = false;
        paintReady = true;
        screenWidth = 240;
        screenHeight = 320;
        musicOn = true;
        effectsOn = true;
        state = 0;
        for (int i = 0; i < saveBytes.length; ++i) {
            saveBytes[i] = 0;
        }

        loadStep = 0;
        pendingTransition = false;
        textPage = 0;
        textAutoClose = false;
        loadStarted = false;
        visibleRows = 3;
        scrollRow = 0;
        itemDrawY = 5;
        equipMode = false;
        bannerVisible = false;
        dialogSel = 0;
        saveDone = false;
        paused = false;
        transitionDone = false;
        fromSave = false;
        // -1 means no map name caption is showing.
        startTime = -1L;
        pageIndex = 0;
        animState = 1;
        animating = false;
        loadAnim = new AnimationSet("/other/load.bin");
        codeAnim = new AnimationSet("/other/code.bin");
        bloodImage = GameUtils.loadImage("/other/blood.png");
        textTable = new Util(midlet, "/game.png");
        this.loadSmsSettings();
    }

    /**
     * Second-stage setup from the MIDlet. It snapshots spawnData as the new-game defaults, records
     * the MIDlet and key mode, loads sound settings and UI images, then opens the door screen when
     * state is 1 and the logo otherwise. The frame thread starts before the item, monster, NPC,
     * task and magic tables load, followed by the script runner and the path finder thread.
     */
    public final void startGame(int state, MIDlet midlet, int mode) {
        // spawnData still holds its initial values here, so this copy is the starting spawn that
        // new games and failed loads restore.
        spawnDefaults = new int[spawnData.length];
        System.arraycopy(spawnData, 0, spawnDefaults, 0, spawnData.length);
        GameCanvas.midlet = midlet;
        displayMode = mode;
        textWidth = screenWidth - 30;
        loadSoundSettings();
        dialogEdgeImage = GameUtils.loadImage("/other/angle");
        dialogBox = GameUtils.loadImage("/other/dialog.png");
        tipBox = GameUtils.loadImage("/other/tishi.png");
        helpBg = GameUtils.loadImage("/other/helpbg.png");
        pauseMenu = GameUtils.loadImage("/other/pauseMenu.png");
        resumeImage = GameUtils.loadImage("/other/resume.png");
        quitImage = GameUtils.loadImage("/other/quit.png");
        stateImage = GameUtils.loadImage("/other/state.png");
        this.state = state;
        // Published before the frame thread starts, since static helpers such as startNewGame
        // reach the canvas through it.
        instance = this;
        if (state == 1) {
            showMainMenu();
        } else {
            showLogo();
        }

        new Thread(this).start();
        Item.loadItems();
        Monster.loadMonsterData();
        Npc.loadTable();
        TaskList.load();
        MagicData.load();
        script = new ScriptRunner(this);
        pathFinder = new PathFinder();
        pathFinder.start();
    }

    /**
     * Loads the logo animation; state 0 plays it once and then opens the door screen.
     */
    private void showLogo() {
        logoAnim = new AnimationSet("/logo.bin");
        state = 0;
    }

    /**
     * Loads the door-screen images once and starts the door closed at y 306; state 1 raises it 10
     * pixels per frame until it opens.
     */
    public final void showMainMenu() {
        if (menuBackground == null) {
            menuBackground = GameUtils.loadImage("/other/menu0.png");
        }

        if (menuShade == null) {
            menuShade = GameUtils.loadImage("/other/menu1.png");
        }

        if (doorBottom == null) {
            doorBottom = GameUtils.loadImage("/other/door1.png");
        }

        if (doorTop == null) {
            doorTop = GameUtils.loadImage("/other/door2.png");
        }

        if (fireAnim == null) {
            fireAnim = new AnimationSet("/other/fire.bin");
        }

        doorOpened = false;
        frameTimer = 306;
        state = 1;
    }

    /**
     * Called when the logo finishes: opens the door screen and removes the logo's frames from the
     * shared animation cache.
     */
    private void returnToMenu() {
        showMainMenu();
        AnimationSet.imageCache.remove(logoAnim.path);
        System.gc();
    }

    /**
     * Draws the two soft-key labels along the bottom edge, each either text or an image, 9 pixels
     * in from its corner. In mode 1 the left argument goes bottom-right and the right argument
     * bottom-left; in other modes it is the reverse. Right-aligned items subtract their own width,
     * text sits one lineHeight above the bottom, and images rest on the bottom edge. A null
     * argument leaves that side empty.
     */
    public final void drawLabels(Graphics graphics, Object left, Object right) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (displayMode == 1) {
            if (left != null) {
                if (left instanceof String) {
                    String text = left.toString();
                    int textW = font.stringWidth(text);
                    graphics.drawString(text, screenWidth - 9 - textW, screenHeight - lineHeight, 0);
                } else if (left instanceof Image) {
                    Image image = (Image) left;
                    graphics.drawImage(image,
                            screenWidth - 9 - image.getWidth(),
                            screenHeight - image.getHeight(), 0);
                }
            }

            if (right != null) {
                if (right instanceof String) {
                    graphics.drawString(right.toString(), 9, screenHeight - lineHeight, 0);
                } else if (right instanceof Image) {
                    Image image = (Image) right;
                    graphics.drawImage(image, 9,
                            screenHeight - image.getHeight(), 0);
                }
            }
        } else {
            if (right != null) {
                if (right instanceof String) {
                    String text = right.toString();
                    int textW = font.stringWidth(text);
                    graphics.drawString(text, screenWidth - 9 - textW, screenHeight - lineHeight, 0);
                } else if (right instanceof Image) {
                    Image image = (Image) right;
                    graphics.drawImage(image,
                            screenWidth - 9 - image.getWidth(),
                            screenHeight - image.getHeight(), 0);
                }
            }

            if (left != null) {
                if (left instanceof String) {
                    graphics.drawString(left.toString(), 9, screenHeight - lineHeight, 0);
                } else if (left instanceof Image) {
                    Image image = (Image) left;
                    graphics.drawImage(image, 9,
                            screenHeight - image.getHeight(), 0);
                }
            }
        }
    }

    /**
     * Draws a 101x10 outlined bar centred on screen and fills loadStep * 10 pixels of it, so
     * loadStep 10 fills 100. The loading animation rides at the fill's edge. On a 240x320 screen
     * the bar starts at ((240 - 102) >> 1, (320 - 10) >> 1) = (69, 155). A nonzero hintLevel adds
     * the recommended level and the hero's current level below it.
     */
    public final void drawLoadingBar(Graphics graphics) {
        graphics.setGrayScale(255);
        if (!pendingTransition) {
            graphics.drawRect(screenWidth - 102 >> 1, screenHeight - 10 >> 1, 101, 10);
            graphics.setColor(0, 0, 255);
            graphics.fillRect((screenWidth - 102 >> 1) + 1, (screenHeight - 10 >> 1) + 1,
                    loadStep * 10, 8);
            graphics.setColor(16777215);
            loadAnim.drawSequence(0, graphics, (screenWidth - 102 >> 1) + loadStep * 10,
                    (screenHeight - 10 >> 1) + 1);
            if (hintLevel > 0) {
                graphics.drawString("建议进入等级" + hintLevel, screenWidth >> 1,
                        (screenHeight - 10 >> 1) + 10, 17);
                graphics.drawString("您的等级" + player.stats[0], screenWidth >> 1,
                        (screenHeight - 10 >> 1) + 10 + lineHeight, 17);
            }
        }
    }

    /**
     * Picks the recommended level shown while mapId loads, with 0 hiding the hint. Some maps
     * depend on stats[18]: map 4 shows 12 when it is 14 or 15 and 38 when it is 51; map 5 shows
     * nothing below 2, 14 at 22 and 1 otherwise; map 20 shows nothing at 56.
     */
    private void setHintLevel(int mapId) {
        switch (mapId) {
            case 4:
                if (player.stats[18] != 14 && player.stats[18] != 15) {
                    if (player.stats[18] == 51) {
                        hintLevel = 38;
                    } else {
                        hintLevel = 0;
                    }
                } else {
                    hintLevel = 12;
                }
                break;
            case 5:
                if (player.stats[18] < 2) {
                    hintLevel = 0;
                } else if (player.stats[18] == 22) {
                    hintLevel = 14;
                } else {
                    hintLevel = 1;
                }
                break;
            case 6:
                hintLevel = 4;
                break;
            case 7:
                hintLevel = 8;
                break;
            case 8:
                hintLevel = 18;
                break;
            case 9:
            case 13:
            case 15:
            case 16:
            case 17:
            case 19:
                hintLevel = 34;
                break;
            case 10:
            case 11:
                hintLevel = 24;
                break;
            case 12:
                hintLevel = 32;
                break;
            case 18:
                hintLevel = 10;
                break;
            case 20:
                if (player.stats[18] == 56) {
                    hintLevel = 0;
                } else {
                    hintLevel = 34;
                }
                break;
            default:
                hintLevel = 0;
        }
    }

    /**
     * Runs each frame in state 8, keeping the loading animation cycling. Once pendingTransition is
     * set it enters the world: a game begun from the name form goes to state 23 with the tutorial
     * script, anything else to state 3 with the map-init script. loadStep returns to 0 ready for
     * the next load.
     */
    private final void updateLoading() {
        loadAnim.playSequence(0, -1);

        if (pendingTransition) {
            pendingTransition = false;

            if (fromIntro) {
                setState(23);
                loadStep = 0;
                enterWorld();
                script.loadScript("/script/how.scr");
                return;
            }
            setState(3);
            loadStep = 0;

            // At stats[18] 24 or 25 on map 87, register 12 turns on the darkness overlay that
            // paint draws around the hero.
            if ((player.stats[18] == 24 || player.stats[18] == 25) && map.mapId == 87) {
                script.regs[12] = 1;
            }

            enterWorld();
            script.loadScript("/script/mapinit.scr");
        }
    }

    /**
     * Platform callback: adds the key's bit to both the one-shot and the held masks. Several
     * presses of one key between frames merge into one bit, so a key counts as pressed at most
     * once per frame.
     */
    public final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        keysPressed |= mask;
        keysDown |= mask;
    }

    /**
     * Clears only the held bit; a press made and released within one frame is still reported by
     * wasKeyPressed.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        keysReleased |= mask;
        keysDown &= ~mask;
    }

    /**
     * True if any bit of mask was pressed during the last frame's window. It reads the copy taken
     * by updateKeys, so every check within a frame agrees.
     */
    public static final boolean wasKeyPressed(int mask) {
        if ((lastKeysPressed & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the held mask as copied at the start of the frame.
     */
    public static final boolean isKeyHeld(int mask) {
        if ((lastKeysDown & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the live held mask, not the frame copy, so it sees a key that went down since the
     * frame began and stays true while any key is held.
     */
    public static final boolean anyKeyDown() {
        if (keysDown != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called once at the top of each frame: presses gathered since the last call become visible to
     * wasKeyPressed for this frame only, and gathering restarts empty.
     */
    private static final void updateKeys() {
        lastKeysPressed = keysPressed;
        lastKeysDown = keysDown;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * 25 is an alias for world state 3 used as a follow-up code. All key state is cleared so the
     * press that caused the change is not acted on again by the new screen.
     */
    public final void setState(int newState) {
        if (newState == 25) {
            state = 3;
        } else {
            state = newState;
        }

        clearKeys();
    }

    public static final void clearKeys() {
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
        lastKeysDown = 0;
        lastKeysPressed = 0;
    }

    /**
     * Turns a key code into one bit, dropping the sign first so negative device codes share the
     * positive table. '#' gives 131072, '*' 65536 and '5' 32768; other digits give 1 << (code -
     * 47), so '0' is 2, '2' is 8 and '9' is 1024. Other codes use the displayMode table: modes 0
     * and 2 map 5, 6, 7 to 32768, 262144, 524288 and 1 to 4 to 2048, 4096, 8192, 16384; mode 1
     * maps 20, 22, 21 and 1, 6, 2, 5 to the same masks. Unknown codes give 0.
     */
    private static final int keyToMask(int keyCode) {
        int code = keyCode >= 0 ? keyCode : -keyCode;
        int mask = 0;

        if (code == 35) {
            mask = 131072;
        } else if (code == 42) {
            mask = 65536;
        } else if (code == 53) {
            mask = 32768;
        } else if (code >= 48 && code <= 57) {
            mask = 1 << code - 47;
        } else {
            switch (displayMode) {
                case 0:
                case 2:
                    if (code == 5) {
                        mask = 32768;
                    } else if (code == 6) {
                        mask = 262144;
                    } else if (code == 7) {
                        mask = 524288;
                    } else if (code == 1) {
                        mask = 2048;
                    } else if (code == 2) {
                        mask = 4096;
                    } else if (code == 3) {
                        mask = 8192;
                    } else if (code == 4) {
                        mask = 16384;
                    }
                    break;
                case 1:
                    if (code == 20) {
                        mask = 32768;
                    } else if (code == 22) {
                        mask = 262144;
                    } else if (code == 21) {
                        mask = 524288;
                    } else if (code == 1) {
                        mask = 2048;
                    } else if (code == 6) {
                        mask = 4096;
                    } else if (code == 2) {
                        mask = 8192;
                    } else if (code == 5) {
                        mask = 16384;
                    }
                    break;
                default:
                    break;
            }
        }

        return mask;
    }

    /**
     * Releases the door-screen overlay image when leaving for the menu.
     */
    public final void releaseMenuShade() {
        menuShade = null;
    }

    /**
     * Shows the main menu. The cursor starts on entry 1 when coming from a game and on entry 0
     * otherwise; the name form and menu images are made ready, and any playing track is replaced
     * by a new menu track.
     */
    public final void enterMenu(boolean inGame) {
        newGame = inGame;
        menuIndex = newGame ? 1 : 0;
        buildNameForm();
        state = 2;
        if (music != null) {
            music.stop();
            music.close();
            music = null;
        }

        music = new MusicPlayer("menu");
        music.start();
    }

    /**
     * Creates the name form once, limited to six characters with this canvas as its command
     * listener, and reloads any menu images that clearImages dropped.
     */
    public final void buildNameForm() {
        if (nameForm == null) {
            nameForm = new Form("请输入主角名字");
            nameField = new TextField("请输入主角名字", "", 6, 0);
            okCommand = new Command("确定", 4, 1);
            backCommand = new Command("返回", 3, 1);
            nameForm.append(nameField);
            nameForm.addCommand(okCommand);
            nameForm.addCommand(backCommand);
            nameForm.setCommandListener(this);
        }

        if (menuBackground == null) {
            menuBackground = GameUtils.loadImage("/other/menu0.png");
        }

        if (doorBottom == null) {
            doorBottom = GameUtils.loadImage("/other/door1.png");
        }

        if (menuFrame == null) {
            menuFrame = GameUtils.loadImage("/other/menu2.png");
        }

        if (menuCursor == null) {
            menuCursor = GameUtils.loadImage("/other/menu3.png");
        }

        if (fireAnim == null) {
            fireAnim = new AnimationSet("/other/fire.bin");
        }
    }

    public final void fillScreen(int color, Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * The cursor marks both ends of the selected entry, 28 pixels per entry from y 93, so entry 2
     * puts them at y 149. The cursor image holds two 12-pixel frames: the left mark shows the
     * first, and the right one is drawn 12 pixels left of its clip so the second frame shows.
     */
    public final void drawMenu(Graphics graphics) {
        graphics.drawImage(doorBottom, screenWidth / 2, screenHeight, 33);
        graphics.drawImage(menuBackground, 0, 0, 0);
        fireAnim.drawSequence(0, graphics, 25, 235);
        fireAnim.drawSequence(0, graphics, 213, 235);
        graphics.drawImage(menuFrame, screenWidth / 2, 90, 17);
        int cursorY = menuIndex * 28 + 93;
        graphics.setClip(57, cursorY, 12, 13);
        graphics.drawImage(menuCursor, 57, cursorY, 0);
        graphics.setClip(171, cursorY, 12, 13);
        graphics.drawImage(menuCursor, 159, cursorY, 0);
    }

    /**
     * Main menu with six entries that wrap round. Forward keys are 4096, 16384 and digits 8 and 6;
     * back keys are 2048, 8192 and digits 2 and 4. Confirm acts on the entry: 0 opens name entry
     * unless a load is running, 1 resumes the current game or loads the save, 2 loads the save, 3
     * opens settings, 4 pages the help file, 5 ends the frame loop.
     */
    private final void handleMenuInput() {
        if (!wasKeyPressed(4096) && !wasKeyPressed(16384) && !wasKeyPressed(512) && !wasKeyPressed(128)) {
            if (!wasKeyPressed(2048) && !wasKeyPressed(8192) && !wasKeyPressed(8) && !wasKeyPressed(32)) {
                if (wasKeyPressed(32768) || wasKeyPressed(64)) {
                    switch (menuIndex) {
                        case 0:
                            if (!loadStarted) {
                                if (music != null) {
                                    music.stop();
                                    music.close();
                                    music = null;
                                }

                                // The name form takes over the display; commandAction starts the
                                // new game once a name is confirmed.
                                Display.getDisplay(midlet).setCurrent(nameForm);
                                return;
                            }
                            break;
                        case 1:
                            if (music != null) {
                                music.stop();
                                music.close();
                                music = null;
                            }

                            // Coming from a running game, the world resumes without loading: menu
                            // images are released, loadMap runs again and the opening transition
                            // plays.
                            if (newGame) {
                                clearImages();
                                loadMap();
                                enterWorld();
                                return;
                            }

                            // A save is recognised by the playerName record store that saveRecord
                            // writes; without it the player is sent to name entry.
                            if (!hasRecordStore("playerName")) {
                                Display.getDisplay(midlet).setCurrent(nameForm);
                                return;
                            }

                            // loadStarted stops a second LoadThread while one is running; loadGame
                            // clears it at the end.
                            if (!loadStarted) {
                                clearImages();
                                loadStarted = true;
                                startsFresh = false;
                                fromSave = false;
                                setState(8);
                                (new LoadThread(this)).start();
                                return;
                            }
                            break;
                        case 2:
                            if (music != null) {
                                music.stop();
                                music.close();
                                music = null;
                            }

                            if (!hasRecordStore("playerName")) {
                                Display.getDisplay(midlet).setCurrent(nameForm);
                                return;
                            }

                            if (!loadStarted) {
                                clearImages();
                                loadStarted = true;
                                startsFresh = false;
                                fromSave = false;
                                setState(8);
                                (new LoadThread(this)).start();
                                return;
                            }
                            break;
                        case 3:
                            // The settings screen edits copies, so backing out leaves the live
                            // values unchanged.
                            pendingMusic = musicOn;
                            pendingEffects = effectsOn;
                            setState(5);
                            return;
                        case 4:
                            // The help resource holds one UTF string, shown as pages that return
                            // to menu state 2.
                            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(
                                    "/help.bin"));
                            try {
                                showPages(stream.readUTF(), 2, "帮助");
                                stream.close();
                                return;
                            } catch (IOException e) {
                                try { stream.close(); } catch (IOException closing) { }
                                return;
                            }
                        case 5:
                            // The run loop checks this before its next frame and then ends the
                            // MIDlet.
                            quitting = true;
                            break;
                        default:
                            return;
                    }
                }
                return;
            }
            --menuIndex;
            if (menuIndex < 0) {
                menuIndex = 5;
            }
            return;
        }
        ++menuIndex;
        if (menuIndex > 5) {
            menuIndex = 0;
        }
    }

    /**
     * Opens the two-line text box at the bottom with the hero's name substituted. If the first
     * wrapped line contains a full-width colon, the text before it is treated as a speaker name
     * and Npc.imageOf supplies the portrait. autoClose decides whether advanceText clears the
     * visible flag at the end.
     */
    public final void showText(String text, boolean autoClose) {
        String replaced = replacePlayerName(text);
        textPage = 0;
        textLines = GameUtils.wrapText(font, replaced, screenWidth - 10);
        // The box top sits 64 pixels above the bottom edge.
        textY = screenHeight - 64;

        int colon;
        if ((colon = textLines[0].indexOf("：")) == -1) {
            portrait = null;
        } else {
            portrait = Npc.imageOf(textLines[0].substring(0, colon));
        }

        textVisible = true;
        textAutoClose = autoClose;
    }

    /**
     * Replaces each two-character placeholder with playerName, resuming the search at the end of
     * the inserted name. If the placeholder is at index 0 and 5 and the name has 3 characters, the
     * first pass resumes at 3 and finds the second one, which has moved to 6.
     */
    public final String replacePlayerName(String text) {
        int index;
        if ((index = text.indexOf("玩家")) == -1) {
            return text;
        }
        StringBuffer buffer;
        // 从插入的名字之后继续查找，名字本身含有"玩家"时也不会重复替换
        for (; index != -1; index = (text = buffer.toString()).indexOf("玩家", index + playerName.length())) {
            (buffer = new StringBuffer()).append(text.substring(0, index));
            buffer.append(playerName);
            buffer.append(text.substring(index + 2, text.length()));
        }
        return text;
    }

    /**
     * Draws the box image anchored bottom-left (36) and up to two lines from textPage. The speaker
     * portrait is anchored by its bottom-right corner (40) at the box's top edge on the right.
     */
    public final void drawText(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setGrayScale(0);
        graphics.drawImage(dialogBox, 0, screenHeight, 36);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (textLines != null) {
            int line = textPage;
            int row = 0;
            // Stops after two rows or at the last line, so an odd line count leaves one line on
            // the final page.
            while (line < textPage + 2 && line < textLines.length) {
                graphics.drawString(textLines[textPage + row], 5, textY + 5 + row * lineHeight, 0);
                ++line;
                ++row;
            }

            if (portrait != null) {
                graphics.drawImage(portrait, screenWidth, textY, 40);
            }
        }
    }

    /**
     * On confirm, pages forward two lines. After the last page it closes the text, clears
     * script.halted and then runs one follow-up in this order: the next tutorial hint, the upgrade
     * menu in state 12 when at least 10 shards are held, the upgrade banner in state 16, the chest
     * or level-up yes/no banners, or the revive offer when the hero's state is 7.
     */
    private final void advanceText() {
        if (wasKeyPressed(32768) || wasKeyPressed(64)) {
            if (textPage + 2 < textLines.length) {
                textPage += 2;
                return;
            }

            // With autoClose false, the box stays flagged visible with no lines until
            // clearTextState or another showText.
            textVisible = !textAutoClose;
            textLines = null;
            portrait = null;
            System.gc();
            script.halted = false;
            if (state == 23 && tutorialStep > 0
                    && Npc.states[Npc.find("天上的声音")] == 1) {
                showTutorialHint();
                return;
            }
            if (state == 12) {
                if (player.itemCounts[Item.indexOf("魔力碎片")] >= 10) {
                    openUpgradeMenu(4);
                }
                return;
            }
            if (state == 16) {
                showBanner("确定升级吗？", 2);
                return;
            }
            if (confirmOpen) {
                showBanner("是否打开？", 2);
                return;
            }
            if (confirmLevelUp) {
                showBanner("是否升级？", 2);
                return;
            }
            if (player.state == 7) {
                buildDialog(4);
            }
        }
    }

    /**
     * Closes the text box and clears script.halted without running any advanceText follow-up.
     */
    public final void clearTextState() {
        textVisible = false;
        script.halted = false;
        System.gc();
    }

    /**
     * Wraps text to textWidth and opens it as a page screen returning to backTo.
     */
    public final void showPages(String text, int backTo, String title) {
        pageLines = GameUtils.wrapText(font, text, textWidth);
        setPages(pageLines, backTo, title);
    }

    /**
     * pageCount is the index of the last ten-line page: 25 lines give (25 - 1) / 10 = 2, so three
     * pages labelled 1/3 to 3/3.
     */
    public final void setPages(String[] lines, int backTo, String title) {
        backState = backTo;
        titleText = title;
        pageLines = lines;
        pageCount = (pageLines.length - 1) / 10;
        pageIndex = 0;
        setState(6);
    }

    /**
     * Only the music toggle is shown; pendingEffects passes through unchanged.
     */
    public final void drawSettings(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("设置", screenWidth >> 1, lineY, 65);
        graphics.setColor(0, 0, 255);
        graphics.drawString("背景音乐:" + (pendingMusic ? "开" : "关"), screenWidth >> 1,
                (screenHeight >> 1) - 10, 65);
        graphics.setColor(16777215);
        this.drawLabels(graphics, "确定", "返回");
    }

    /**
     * Left and right keys (8192, 16384, digits 4 and 6) flip the pending music value. Confirm
     * stores both settings, saves them, and starts or stops the current track. 524288 returns to
     * the menu and discards the edit.
     */
    private final void updateSettings() {
        if (!wasKeyPressed(8192) && !wasKeyPressed(16384) && !wasKeyPressed(32) && !wasKeyPressed(128)) {
            if (!wasKeyPressed(32768) && !wasKeyPressed(262144) && !wasKeyPressed(64)) {
                if (wasKeyPressed(524288)) {
                    setState(2);
                }
            } else {
                musicOn = pendingMusic;
                effectsOn = pendingEffects;
                saveSoundSettings();
                if (musicOn && music != null) {
                    music.start();
                } else if (music != null) {
                    music.stop();
                }

                setState(2);
            }
        } else {
            pendingMusic = !pendingMusic;
        }
    }

    /**
     * Reads two bytes from the sound record, where 1 means on; a missing or short record turns
     * both on.
     */
    private final void loadSoundSettings() {
        byte[] data;
        if ((data = GameUtils.accessRecordStore(true, null, "sound")) != null && data.length > 1) {
            musicOn = data[0] == 1;
            effectsOn = data[1] == 1;
        } else {
            musicOn = true;
            effectsOn = true;
        }
    }

    /**
     * Writes music then effects as 1 or 0 bytes.
     */
    private final void saveSoundSettings() {
        GameUtils.accessRecordStore(false,
                new byte[]{(byte) (musicOn ? 1 : 0), (byte) (effectsOn ? 1 : 0)}, "sound");
    }

    /**
     * Before the door opens, doorTop is drawn with its bottom edge at y = frameTimer, so it rises
     * as the run loop lowers frameTimer, and the background image is painted after it. Once open,
     * the shade image is centred over the scene.
     */
    public final void drawDoor(Graphics graphics) {
        if (doorOpened) {
            graphics.drawImage(doorBottom, screenWidth / 2, screenHeight, 33);
            graphics.drawImage(menuBackground, 0, 0, 0);
            fireAnim.drawSequence(0, graphics, 25, 235);
            fireAnim.drawSequence(0, graphics, 213, 235);
            graphics.drawImage(menuShade, screenWidth / 2, screenHeight / 2, 3);
        } else {
            graphics.drawImage(doorBottom, screenWidth / 2, screenHeight, 33);
            graphics.drawImage(doorTop, screenWidth / 2, frameTimer, 33);
            graphics.drawImage(menuBackground, 0, 0, 0);
            fireAnim.drawSequence(0, graphics, 25, 235);
            fireAnim.drawSequence(0, graphics, 213, 235);
        }
    }

    /**
     * Draws the current state, then the banner, choice box and full-screen animation, in that
     * order, over any state. paintReady is false while painting, which holds back the frame loop.
     * An exception in the state drawing is caught and kept in debugMessage, shown top-left only in
     * debug mode; the overlays are still drawn.
     */
    public final synchronized void paint(Graphics graphics) {
        paintReady = false;
        graphics.setFont(font);
        fillScreen(0, graphics);

        try {
            switch (state) {
                case 0:
                    // The logo screen reads the real canvas height; other states keep the last
                    // value.
                    screenHeight = getHeight();
                    logoAnim.drawSequence(0, graphics, screenWidth >> 1, screenHeight >> 1);
                    break;
                case 1:
                    drawDoor(graphics);
                    break;
                case 2:
                    drawMenu(graphics);
                    break;
                case 3:
                    // A nonzero register 11 skips the world layers, leaving HUD, tips and text
                    // over black.
                    if (script.regs[11] == 0) {
                        // Shake frames 0 to 3 show only the flash and skip the world. Frames 4 to
                        // 11 offset the world equally on both axes, and the offset is undone
                        // afterwards so HUD and text stay still.
                        if (shakeScreen) {
                            if (shakeFrame < 4) {
                                drawFlashBackground(graphics);
                                break;
                            }
                            graphics.translate(shakeOffsets[shakeFrame - 4],
                                    shakeOffsets[shakeFrame - 4]);
                        }

                        map.paint(graphics);
                        map.drawTiles(graphics, 1);
                        // Maps above 80, except 88, get the cell overlay image that loadGame
                        // loaded, drawn at the scroll position.
                        if (map.mapId > 80 && map.mapId != 88) {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(cellImage, -map.scrollX, -map.scrollY, 0);
                        }

                        // Entities are in ascending y order after sortEntities, so objects lower
                        // on screen paint over those above them; NPCs also get their quest marker.
                        for (int i = 0; i < entities.size(); ++i) {
                            GameObject object = (GameObject) entities.elementAt(i);
                            object.paint(graphics);
                            if (object instanceof Npc) {
                                drawQuestMark(graphics, object);
                            }
                        }

                        for (int i = 0; i < effects.size(); ++i) {
                            ((GameObject) effects.elementAt(i)).paint(graphics);
                        }

                        // The floating number rises one pixel per frame as the timer falls.
                        if (floatTimer > 0) {
                            drawNumber(0, graphics, floatValue, player.x - map.scrollX,
                                    player.y - map.scrollY - 50 + floatTimer);
                            --floatTimer;
                        }

                        // Darkness overlay: everything outside a 135-pixel square is filled black,
                        // with the square's top-left 60 pixels left of and 81 above the hero.
                        // clipImage holds two 135-pixel frames side by side, and flipFlag
                        // alternates them every third frame. The image loads on the first frame it
                        // is needed, so that frame shows no overlay.
                        if (script.regs[12] == 1) {
                            if (clipImage != null) {
                                int left = player.x - 60 - map.scrollX;
                                int top = player.y - 81 - map.scrollY;
                                graphics.setGrayScale(0);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.fillRect(0, 0, screenWidth, top);
                                graphics.fillRect(0, 0, left, screenHeight);
                                graphics.fillRect(left + 135, 0, screenWidth - (left + 135),
                                        screenHeight);
                                graphics.fillRect(0, top + 135, screenWidth,
                                        screenHeight - (top + 135));
                                graphics.setClip(left, top, 135, 135);
                                if (flipFlag) {
                                    graphics.drawImage(clipImage, left, top, 0);
                                } else {
                                    graphics.drawImage(clipImage, left - 135, top, 0);
                                }

                                if (frameTimer++ >= 2) {
                                    flipFlag = !flipFlag;
                                    frameTimer = 0;
                                }
                            } else {
                                clipImage = GameUtils.loadImage("/cl.png");
                            }
                        }

                        if (shakeScreen && shakeFrame >= 4) {
                            graphics.translate(-shakeOffsets[shakeFrame - 4],
                                    -shakeOffsets[shakeFrame - 4]);
                        }
                    }

                    // The HUD appears on maps 4 to 20 and on map 88.
                    if (map.mapId > 3 && map.mapId < 21 || map.mapId == 88) {
                        drawHud(graphics);
                    }

                    drawTip(graphics);
                    // While the transition runs, its bars are drawn and the caption and text are
                    // skipped.
                    if (!transitionDone) {
                        drawTransition(graphics);
                    } else {
                        // Map name caption for the first 5 seconds after a load.
                        if (startTime != -1L) {
                            GameUtils.drawOutlinedString(graphics, map.mapName, screenWidth >> 1,
                                    screenHeight >> 1, 65);
                        }

                        if (textVisible) {
                            drawText(graphics);
                        } else {
                            // With no text open, a small triangle is drawn in the bottom-right
                            // corner.
                            graphics.setColor(16777215);
                            graphics.drawLine(screenWidth - 15, screenHeight - 10,
                                    screenWidth - 5, screenHeight - 10);
                            graphics.drawLine(screenWidth - 15, screenHeight - 10, screenWidth - 10,
                                    screenHeight - 5);
                            graphics.drawLine(screenWidth - 10, screenHeight - 5, screenWidth - 5,
                                    screenHeight - 10);
                            graphics.setColor(4772072);
                            graphics.fillTriangle(screenWidth - 14, screenHeight - 9,
                                    screenWidth - 6, screenHeight - 9, screenWidth - 10,
                                    screenHeight - 5);
                        }
                    }

                    if (hasText) {
                        drawDialog(graphics);
                    }
                    break;
                case 4:
                    drawPauseMenu(graphics);
                    if (hasText) {
                        drawDialog(graphics);
                    }

                    // An 80-pixel box centred on screen, reading saving or saved depending on
                    // saveDone.
                    if (saving) {
                        int boxX = screenWidth - 80 >> 1;
                        int boxY = screenHeight - lineHeight >> 1;
                        graphics.setClip(boxX, boxY, 80, lineHeight);
                        graphics.setColor(0);
                        graphics.fillRect(boxX, boxY, 80, lineHeight);
                        graphics.setColor(16777215);
                        graphics.drawRect(boxX, boxY, 79, lineHeight - 1);
                        if (saveDone) {
                            graphics.drawString("保存成功", screenWidth >> 1,
                                    (screenHeight >> 1) + 5, 65);
                        } else {
                            graphics.drawString("正在保存", screenWidth >> 1,
                                    (screenHeight >> 1) + 5, 65);
                        }
                    }
                    break;
                case 5:
                    this.drawSettings(graphics);
                    break;
                case 6:
                    this.drawPages(graphics);
                    break;
                case 8:
                    this.drawLoadingBar(graphics);
                    break;
                case 9:
                    this.drawStats(graphics);
                    break;
                case 10:
                    this.drawCenteredText(graphics);
                    break;
                case 11:
                    this.drawTimedText(graphics);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    this.drawItemMenu(graphics);
                    break;
                case 16:
                    this.drawUpgradeMenu(graphics);
                    break;
                // Full-screen notice for state 21 that includes pendingPrice.
                case 21:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString("将发送文字短信" + pendingPrice, screenWidth / 2, 50, 17);
                    graphics.drawString("次，请按确定键，", screenWidth / 2, 70, 17);
                    graphics.drawString("即可继续精彩游戏", screenWidth / 2, 90, 17);
                    graphics.drawString("，要有耐心哦！", screenWidth / 2, 110, 17);
                    break;
                // The tutorial state draws the same world layers as state 3, but without the cell
                // overlay, quest markers, darkness or register-11 check, and it always shows the
                // HUD.
                case 23:
                    if (shakeScreen) {
                        if (shakeFrame < 4) {
                            drawFlashBackground(graphics);
                            break;
                        }
                        graphics.translate(shakeOffsets[shakeFrame - 4],
                                shakeOffsets[shakeFrame - 4]);
                    }
                    map.paint(graphics);
                    map.drawTiles(graphics, 1);
                    for (int i = 0; i < entities.size(); ++i) {
                        ((GameObject) entities.elementAt(i)).paint(graphics);
                    }
                    for (int i = 0; i < effects.size(); ++i) {
                        ((GameObject) effects.elementAt(i)).paint(graphics);
                    }
                    if (this.floatTimer > 0) {
                        drawNumber(0, graphics, floatValue, player.x - map.scrollX,
                                player.y - map.scrollY - 50 + floatTimer);
                        --this.floatTimer;
                    }
                    if (shakeScreen && shakeFrame >= 4) {
                        graphics.translate(-shakeOffsets[shakeFrame - 4],
                                -shakeOffsets[shakeFrame - 4]);
                    }

                    drawHud(graphics);
                    drawTip(graphics);
                    if (!transitionDone) {
                        drawTransition(graphics);
                        break;
                    }
                    if (startTime != -1L) {
                        GameUtils.drawOutlinedString(graphics, map.mapName, screenWidth >> 1, screenHeight >> 1, 65);
                    }

                    if (textVisible) {
                        drawText(graphics);
                    }
                    break;
                case 24:
                    this.drawSelectPanel(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Keeps the failing state and exception for the debug line.
            debugMessage = "draw:" + state + e.toString();
            e.printStackTrace();
        }

        if (debugMode && debugMessage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setGrayScale(255);
            graphics.drawString(debugMessage, 0, 0, 0);
        }

        // Overlays are drawn last so they sit above every state, including menus.
        if (bannerVisible) {
            drawBanner(graphics);
        }

        if (dialogVisible) {
            drawDialogBox(graphics);
        }

        if (animating) {
            drawAnimation(graphics);
        }

        paintReady = true;
    }

    /**
     * Draws a marker from codeAnim above an NPC based on its kind, its entry in Npc.states and,
     * for some kinds, stats[18]. Sequence 0 is used in most cases and sequence 1 for certain
     * states of kinds 3, 5 and 8. The marker sits 35 to 45 pixels above the NPC in screen space.
     * Kinds 4 and 14 never get one, and kind 7 always does.
     */
    private void drawQuestMark(Graphics graphics, GameObject object) {
        int type;
        switch (type = object.kind) {
            case 0:
                if (Npc.states[type] == 0) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                    return;
                }
                break;
            case 1:
                if (Npc.states[type] == 0 && player.stats[18] == 5) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                    return;
                }
                if (Npc.states[type] != 2 && Npc.states[type] != 0 && Npc.states[type] != 7) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                    return;
                }
                break;
            case 2:
                if (Npc.states[type] != 0) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                    return;
                }
                break;
            case 3:
                if (Npc.states[type] == 2) {
                    codeAnim.drawSequence(1, graphics, object.x - map.scrollX, object.y - map.scrollY - 35);
                    return;
                }
                if (Npc.states[type] != 0) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 35);
                    return;
                }
                if (player.stats[18] == 7) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 35);
                    return;
                }
                break;
            case 4:
                return;
            case 5:
                if (Npc.states[type] != 2 && Npc.states[type] != 4 && Npc.states[type] != 6 && Npc.states[type] != 8) {
                    if (Npc.states[type] != 0) {
                        codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                        return;
                    }
                    if (player.stats[18] == 9) {
                        codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                        return;
                    }
                    break;
                }
                codeAnim.drawSequence(1, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                return;
            case 6:
                if (Npc.states[type] != 0) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                    return;
                }
                break;
            case 7:
                codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 35);
                return;
            case 8:
                if (Npc.states[type] != 3 && Npc.states[type] != 6) {
                    if (Npc.states[type] != 1 && Npc.states[type] != 4) {
                        codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                        return;
                    }
                    break;
                }
                codeAnim.drawSequence(1, graphics, object.x - map.scrollX, object.y - map.scrollY - 35);
                return;
            case 9:
                if (Npc.states[type] != 1) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                    return;
                }
                break;
            case 10:
                if (Npc.states[type] != 0) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                    return;
                }
                break;
            case 11:
                if (Npc.states[type] == 0) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 45);
                    return;
                }
                break;
            case 12:
                if (Npc.states[type] == 0) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 40);
                    return;
                }
                break;
            case 13:
                if (Npc.states[type] == 0) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 45);
                    return;
                }
                break;
            case 14:
                return;
            case 16:
                if (Npc.states[type] == 0) {
                    codeAnim.drawSequence(0, graphics, object.x - map.scrollX, object.y - map.scrollY - 45);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the slot frame and the cursor frame shared by every grid screen.
     */
    public final void loadSpriteImages() {
        rectImage = GameUtils.loadImage("/other/rect.png");
        selectImage = GameUtils.loadImage("/other/selectrect.png");
    }

    /**
     * Opens the equipment screen (state 13). The character image sits at (20, 40), the preview box
     * to its right and the grid below. The grid lists one slot per carried equipment piece,
     * meaning type 2 items with a nonzero slot. equipDescs keeps one description per worn slot,
     * filled as drawItemMenu shows them.
     */
    public final void openInventory() {
        equipCount = 0;
        peopleImage = GameUtils.loadImage("/other/people");
        panelLeft = screenWidth - 121 >> 1;
        panelHeight = 18 * visibleRows + (visibleRows - 1) * 4 + 15;
        panelTop = screenHeight - 31 - panelHeight;
        panelX = 20;
        panelY = 40;
        itemDrawX = panelX + peopleImage.getWidth() + 5;
        itemDrawY = panelY;
        loadSpriteImages();
        scrollRow = 0;
        itemCount = Inventory.getCarryLimit();
        itemIds = new int[itemCount];
        itemDescs = new String[itemCount][];
        itemSlot = 0;
        cursorIndex = 0;
        returnState = state;
        setState(13);
        describedStats = new int[]{0, 1, 2, 3, 4, 7, 8, 11, 12, 13};
        for (int itemIndex = 0; itemIndex < player.itemCounts.length; ++itemIndex) {
            byte count;
            // Items whose index is at or above the carry limit are skipped.
            if ((count = player.itemCounts[itemIndex]) > 0 && itemIndex < itemCount
                    && Item.items[itemIndex].type == 2 && Item.items[itemIndex].slot != 0) {
                for (int i = 0; i < count; ++i) {
                    addItemSlot(itemIndex, 1);
                }
            }
        }

        equipDescs = new String[equipSlots.length][];
    }

    /**
     * Sell screen (state 15): lists every carried item with a nonzero sell price, stats[18].
     * Consumables (type 1) are split into stacks of 10, so 23 of one item fill slots of 10, 10 and
     * 3; each type 2 item gets its own slot. The extra describedStats entry 9 adds one more stat
     * line here.
     */
    public final void openSellMenu() {
        equipCount = 0;
        panelLeft = screenWidth - 121 >> 1;
        panelHeight = 18 * visibleRows + (visibleRows - 1) * 4 + 15;
        panelTop = screenHeight - 31 - panelHeight;
        itemDrawX = panelLeft;
        loadSpriteImages();
        scrollRow = 0;
        itemCount = Inventory.getCarryLimit();
        itemIds = new int[itemCount];
        itemDescs = new String[itemCount][];
        itemSlot = 0;
        cursorIndex = 0;
        returnState = state;
        setState(15);
        describedStats = new int[]{0, 1, 2, 3, 4, 7, 8, 11, 12, 13, 9};
        for (int itemIndex = 0; itemIndex < player.itemCounts.length; ++itemIndex) {
            byte count;
            if ((count = player.itemCounts[itemIndex]) > 0 && itemIndex < itemCount
                    && Item.items[itemIndex].stats[18] != 0) {
                if (Item.items[itemIndex].type == 1) {
                    int stacks = count / 10;
                    for (int i = 0; i < stacks; ++i) {
                        addItemSlot(itemIndex, 10);
                    }

                    int rest;
                    if ((rest = count % 10) > 0) {
                        addItemSlot(itemIndex, rest);
                    }
                } else if (Item.items[itemIndex].type == 2) {
                    for (int i = 0; i < count; ++i) {
                        addItemSlot(itemIndex, 1);
                    }
                }
            }
        }
    }

    /**
     * Shop screen (state 14). The holy-water and magic-stone items always come first, then every
     * item that passes the filter: type -1 takes all items whose type is nonzero, otherwise both
     * type and slot must match. Shards and the two leading items are never added again, and one
     * more item is left out while pendingUse is set.
     */
    public final void openBuyMenu(int type, int slot) {
        equipCount = 0;
        panelLeft = screenWidth - 121 >> 1;
        panelHeight = 18 * visibleRows + (visibleRows - 1) * 4 + 15;
        panelTop = screenHeight - 31 - panelHeight;
        itemDrawX = panelLeft;
        loadSpriteImages();
        scrollRow = 0;
        itemCount = Inventory.getCarryLimit();
        itemIds = new int[itemCount];
        itemDescs = new String[itemCount][];
        itemSlot = 0;
        cursorIndex = 0;
        returnState = state;
        setState(14);
        describedStats = new int[]{0, 1, 2, 3, 4, 7, 8, 11, 12, 13, 10};
        addItemSlot(Item.indexOf("圣水"), 1);
        addItemSlot(Item.indexOf("魔法石"), 1);
        for (int itemIndex = 0; itemIndex < Item.items.length; ++itemIndex) {
            if ((!pendingUse || itemIndex != Item.indexOf("清馨丸")) && itemIndex != Item.indexOf("魔力碎片") &&
                    itemIndex != Item.indexOf("圣水") && itemIndex != Item.indexOf("魔法石")) {
                Item item = Item.items[itemIndex];
                if (type == -1 && item.type != 0) {
                    addItemSlot(itemIndex, 1);
                } else if (type == item.type && slot == item.slot) {
                    addItemSlot(itemIndex, 1);
                }
            }
        }
    }

    /**
     * Use screen (state 12): lists carried items, stacking types below 2 by tens and giving each
     * type 2 item its own slot. When returnTo is 17 only consumables (type 1) are listed.
     */
    public final void openUseMenu(int returnTo) {
        equipCount = 0;
        panelLeft = screenWidth - 121 >> 1;
        panelHeight = 18 * visibleRows + (visibleRows - 1) * 4 + 15;
        panelTop = screenHeight - 31 - panelHeight;
        itemDrawX = panelLeft;
        loadSpriteImages();
        scrollRow = 0;
        itemCount = Inventory.getCarryLimit();
        itemIds = new int[itemCount];
        itemDescs = new String[itemCount][];
        itemSlot = 0;
        cursorIndex = 0;
        returnState = returnTo;
        setState(12);
        describedStats = new int[]{0, 1, 2, 3, 4, 7, 8, 11, 12, 13};
        for (int itemIndex = 0; itemIndex < player.itemCounts.length; ++itemIndex) {
            byte count;
            if ((count = player.itemCounts[itemIndex]) > 0) {
                if (returnState != 17) {
                    if (Item.items[itemIndex].type < 2) {
                        int stacks = count / 10;
                        for (int i = 0; i < stacks; ++i) {
                            addItemSlot(itemIndex, 10);
                        }
                        int rest;
                        if ((rest = count % 10) > 0) {
                            addItemSlot(itemIndex, rest);
                        }
                    } else {
                        for (int i = 0; i < count; ++i) {
                            addItemSlot(itemIndex, 1);
                        }
                    }
                } else if (Item.items[itemIndex].type == 1) {
                    int stacks = count / 10;
                    for (int i = 0; i < stacks; ++i) {
                        addItemSlot(itemIndex, 10);
                    }
                    int rest;
                    if ((rest = count % 10) > 0) {
                        addItemSlot(itemIndex, rest);
                    }
                }
            }
        }
    }

    /**
     * Appends one grid entry with the item index in the upper 16 bits and the count in the lower:
     * item 7 with a count of 3 gives (7 << 16) | 3 = 458755. A full grid drops further entries.
     * Items whose index is below the holy-water item increase equipCount.
     */
    public final void addItemSlot(int itemIndex, int count) {
        if (itemSlot < itemIds.length) {
            itemIds[itemSlot] = itemIndex << 16 | count;
            String[] desc = Item.describe(itemIndex, describedStats);
            itemDescs[itemSlot] = desc;
            ++itemSlot;
            if (itemIndex < Item.indexOf("圣水")) {
                ++equipCount;
            }
        }
    }

    /**
     * Shared renderer for states 12 to 15. The preview box shows either the worn item of the
     * chosen slot in equip mode or the slot under the cursor, with its count in brackets,
     * description and a durability line when its stats[12] is positive. The shop shows stats[10]
     * as the current value; other screens read the hero's amounts at cursorIndex - equipCount.
     * Then the grid, cursor, labels and any open text or dialog follow.
     */
    public final void drawItemMenu(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        drawPanel(graphics, panelLeft, panelTop, 121, panelHeight);
        graphics.setColor(16777215);
        graphics.drawImage(rectImage, itemDrawX, itemDrawY, 0);
        int cursorY;
        int cursorX;
        if (!equipMode) {
            cursorY = (cursorIndex / 5 - scrollRow) * 22 + panelTop + 8;
            cursorX = cursorIndex % 5 * 22 + panelLeft + 7;
        } else {
            // In equip mode the cursor sits on the character image at that slot's offsets; slot 2
            // puts it at (panelX + 31, panelY + 28).
            cursorY = panelY + equipSlotPos[(equipIndex << 1) + 1];
            cursorX = panelX + equipSlotPos[equipIndex << 1];
        }

        // The equipment screen also draws each worn item, centred on its slot of the character
        // image.
        if (state == 13) {
            graphics.drawImage(peopleImage, panelX, panelY, 0);
            for (int slot = 0; slot < equipSlots.length; ++slot) {
                byte equipped;
                if ((equipped = player.equipment[equipSlots[slot]]) != -1) {
                    graphics.drawImage(Item.getImage(equipped), panelX + equipSlotPos[slot << 1] + 9,
                            panelY + equipSlotPos[(slot << 1) + 1] + 9, 3);
                }
            }
        }

        int itemIndex = itemIds[cursorIndex] >> 16;
        if (equipMode) {
            byte equipped;
            if ((equipped = player.equipment[equipSlots[equipIndex]]) != -1) {
                graphics.drawImage(Item.getImage(equipped), itemDrawX + 9, itemDrawY + 9, 3);
                graphics.drawString(Item.items[equipped].name, itemDrawX + 20, itemDrawY + (18 - (lineHeight - 2)), 0);
                // The worn item's description is rebuilt each frame it is shown.
                equipDescs[equipIndex] = Item.describe(equipped, describedStats);
                for (int line = 0; line < equipDescs[equipIndex].length; ++line) {
                    graphics.drawString(equipDescs[equipIndex][line], itemDrawX, itemDrawY + 22 +
                            line * lineHeight, 0);
                }
            }
        } else if ((itemIds[cursorIndex] & '\uffff') != 0) {
            graphics.drawImage(Item.getImage(itemIds[cursorIndex] >>> 16), itemDrawX + 9,
                    itemDrawY + 9, 3);
            graphics.drawString(
                    Item.items[itemIds[cursorIndex] >> 16].name + "(" + (itemIds[cursorIndex] & '\uffff') + ")",
                    itemDrawX + 20, itemDrawY + (18 - (lineHeight - 2)), 0);
            itemDescs[cursorIndex] = Item.describe(itemIndex, describedStats);

            if (state == 14) {
                short itemDurability = Item.items[itemIndex].stats[12];
                short itemValue = Item.items[itemIndex].stats[10];
                for (int line = 0; line < itemDescs[cursorIndex].length; ++line) {
                    graphics.drawString(itemDescs[cursorIndex][line], itemDrawX,
                            itemDrawY + 22 + line * lineHeight, 0);
                }

                if (itemDurability > 0) {
                    graphics.drawString("耐久：" + itemValue + "/" +
                            itemDurability, itemDrawX,
                            itemDrawY + 22 + (itemDescs[cursorIndex]).length * lineHeight, 0);
                }
            } else {
                short itemDurability;
                short itemValue;
                if ((itemDurability = Item.items[itemIndex].stats[12]) > 0) {
                    itemValue = player.amounts[cursorIndex - equipCount];
                } else {
                    itemValue = 0;
                }

                for (int line = 0; line < itemDescs[cursorIndex].length; ++line) {
                    graphics.drawString(itemDescs[cursorIndex][line], itemDrawX,
                            itemDrawY + 22 + line * lineHeight, 0);
                }

                if (itemDurability > 0) {
                    graphics.drawString("耐久：" + itemValue + "/" +
                            itemDurability, itemDrawX,
                            itemDrawY + 22 + (itemDescs[cursorIndex]).length * lineHeight, 0);
                }
            }
        }

        int index = scrollRow * 5;
        int shown = 0;
        for (; shown < visibleRows * 5 && index < itemCount; ++index, ++shown) {
            int slotY = (index / 5 - scrollRow) * 22 + panelTop + 8;
            int slotX = index % 5 * 22 + panelLeft + 7;
            graphics.drawImage(rectImage, slotX, slotY, 0);
            if ((itemIds[index] & '\uffff') != 0) {
                graphics.drawImage(Item.getImage(itemIds[index] >>> 16), slotX + 9, slotY + 9, 3);
            }
        }

        graphics.drawImage(selectImage, cursorX, cursorY, 0);
        switch (state) {
            case 12:
                this.drawLabels(graphics, "", "返回");
                break;
            case 13:
                this.drawLabels(graphics, "切换", "返回");
                break;
            case 14:
            case 15:
                this.drawLabels(graphics, "确定", "返回");
                break;
            default:
                break;
        }

        if (textVisible) {
            drawText(graphics);
        }

        if (hasText) {
            drawDialog(graphics);
        }
    }

    /**
     * Input for states 12 to 15, deferring first to an open dialog and then to open text. Back
     * (524288) refills the hero's life, returns to returnState and frees the grid. Moves step 5
     * slots vertically and 1 sideways within 0 to itemCount - 1, or cycle the worn slots in equip
     * mode. In state 13, 262144 toggles equip mode; otherwise confirm raises the banner whose yes
     * updateBanner carries out.
     */
    public final void updateItemMenu() {
        if (hasText) {
            handleDialogInput();
            return;
        }
        if (textVisible) {
            advanceText();
            return;
        }
        if (wasKeyPressed(524288)) {
            player.refillLife();
            // Leaving a shop opened from the level-up offer skips clearing script.halted.
            if (pendingUse) {
                pendingUse = false;
                setState(returnState);
                itemIds = null;
                itemDescs = null;
                Item.imageCache.clear();
                equipMode = false;
                equipIndex = 0;
                System.gc();
                return;
            }
            setState(returnState);
            itemIds = null;
            itemDescs = null;
            Item.imageCache.clear();
            equipMode = false;
            equipIndex = 0;
            script.halted = false;
            System.gc();
        } else if (wasKeyPressed(2048) || wasKeyPressed(8)) {
            if (equipMode) {
                --equipIndex;
                if (equipIndex < 0) {
                    equipIndex = equipSlots.length - 1;
                }
            } else if (cursorIndex - 5 >= 0) {
                cursorIndex -= 5;
            }
        } else if (!wasKeyPressed(4096) && !wasKeyPressed(512)) {
            if (!wasKeyPressed(16384) && !wasKeyPressed(128)) {
                if (!wasKeyPressed(8192) && !wasKeyPressed(32)) {
                    if (wasKeyPressed(262144) && state == 13) {
                        equipMode = !equipMode;
                        equipIndex = 0;
                    } else if (wasKeyPressed(262144) || wasKeyPressed(32768) || wasKeyPressed(64)) {
                        int itemIndex;
                        switch (state) {
                            case 12:
                                if ((itemIds[cursorIndex] & '\uffff') == 0) {
                                    break;
                                }

                                int type;
                                // Quest items (type 0) are refused; consumables ask to be used and
                                // equipment asks to be thrown away.
                                if ((type = Item.items[itemIds[cursorIndex] >>> 16].type) == 0) {
                                    showBanner("任务物品不能扔掉", 1);
                                } else if (type == 1) {
                                    showBanner("使用物品吗?", 2);
                                } else if (type == 2) {
                                    showBanner("扔掉物品吗?", 2);
                                }
                                break;
                            case 13:
                                if (equipMode) {
                                    byte equipped;
                                    if ((equipped = player.equipment[equipSlots[equipIndex]]) == -1) {
                                        break;
                                    }

                                    // Unequipping needs an empty grid slot and room in the bag;
                                    // freeSlot keeps that slot for updateBanner.
                                    freeSlot = findEmptySlot();
                                    if (freeSlot != -1 && player.canAddItem(equipped, 1)) {
                                        showBanner("取下装备吗?", 2);
                                        break;
                                    }
                                    showBanner("背包已满!", 1);
                                    return;
                                }

                                if ((itemIds[cursorIndex] & '\uffff') != 0) {
                                    itemIndex = itemIds[cursorIndex] >> 16;
                                    // Equipping requires the hero's level to reach the item's
                                    // stats[20].
                                    if (player.stats[0] < Item.items[itemIndex].stats[20]) {
                                        showBanner("等级不够!", 1);
                                    } else {
                                        showBanner("装备物品吗?", 2);
                                    }
                                }
                                break;
                            case 14:
                                if ((itemIds[cursorIndex] & '\uffff') == 0) {
                                    break;
                                }

                                itemIndex = itemIds[cursorIndex] >> 16;
                                // A shortage records the missing gold; when the notice is
                                // dismissed, updateBanner offers kind 6 if it is above 1000 and
                                // kind 5 otherwise.
                                if (player.stats[17] < Item.items[itemIndex].stats[19]) {
                                    showBanner("金钱不够!", 1);
                                    goldShortage = true;
                                    goldShortfall = Item.items[itemIndex].stats[19] -
                                            player.stats[17];
                                    break;
                                }

                                if (!player.canAddItem(itemIndex, 1)) {
                                    showBanner("背包已满!", 1);
                                    break;
                                }

                                showBanner("购买物品吗?", 2);
                                break;
                            case 15:
                                if ((itemIds[cursorIndex] & '\uffff') != 0) {
                                    showBanner("卖掉物品吗?", 2);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (!equipMode && cursorIndex - 1 >= 0) {
                    --cursorIndex;
                }
            } else if (!equipMode && cursorIndex + 1 < itemCount) {
                ++cursorIndex;
            }
        } else if (equipMode) {
            ++equipIndex;
            if (equipIndex >= equipSlots.length) {
                equipIndex = 0;
            }
        } else if (cursorIndex + 5 < itemCount) {
            cursorIndex += 5;
        }

        // Scrolls so the cursor's row is the second visible one, clamped to the top and to 12 rows
        // in all; cursorIndex 17 is in row 3, giving scrollRow 2.
        int firstRow = cursorIndex / 5 - 1;
        if (firstRow < 0) {
            firstRow = 0;
        } else if (firstRow + visibleRows > 12) {
            firstRow = 12 - visibleRows;
        }

        scrollRow = firstRow;
    }

    /**
     * First slot whose count is zero, or -1 when every slot holds something.
     */
    private int findEmptySlot() {
        for (int slot = 0; slot < itemIds.length; ++slot) {
            if ((itemIds[slot] & '\uffff') == 0) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * type is the banner's line count, 1 for a notice and 2 for a yes/no prompt; the height is 15
     * + lineHeight * type. Yes starts highlighted.
     */
    public final void showBanner(String text, int type) {
        bannerText = text;
        bannerHeight = 15 + lineHeight * type;
        bannerType = type;
        bannerSelected = true;
        bannerVisible = true;
    }

    /**
     * The banner image is centred on screen. The yes/no row is drawn one lineHeight below the
     * text, with the highlighted choice white and the other grey.
     */
    private void drawBanner(Graphics graphics) {
        int top = screenHeight - bannerHeight >> 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(tipBox, screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setColor(16771590);
        graphics.drawString(bannerText, screenWidth >> 1, top + 8, 17);
        if (bannerType == 2) {
            if (!bannerSelected) {
                graphics.setColor(11184810);
                graphics.drawString("是", (screenWidth >> 1) - 20, top + 12 + lineHeight, 17);
                graphics.setColor(16777215);
                graphics.drawString("否", (screenWidth >> 1) + 20, top + 12 + lineHeight, 17);
            } else {
                graphics.setColor(16777215);
                graphics.drawString("是", (screenWidth >> 1) - 20, top + 12 + lineHeight, 17);
                graphics.setColor(11184810);
                graphics.drawString("否", (screenWidth >> 1) + 20, top + 12 + lineHeight, 17);
            }
        }
    }

    public final void showDialogLines(String text) {
        dialogLines = GameUtils.wrapText(font, text, screenWidth - 40);
        dialogHeight = dialogLines.length * lineHeight + 15;
        dialogY = screenHeight - dialogHeight;
        dialogVisible = true;
        dialogSel = 1;
    }

    /**
     * Draws the prompt in white and the options below it, with the highlighted line in yellow.
     */
    private void drawDialogBox(Graphics graphics) {
        drawFilledPanel(graphics, 0, dialogY, screenWidth, dialogHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString(dialogLines[0], 20, dialogY + 8, 0);
        for (int line = 1; line < dialogLines.length; ++line) {
            if (line != dialogSel) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(16771590);
            }

            graphics.drawString(dialogLines[line], 20, dialogY + 8 + line * lineHeight, 0);
        }
    }

    private void updateDialogChoice() {
        if (wasKeyPressed(2048) || wasKeyPressed(8)) {
            --dialogSel;
            if (dialogSel < 1) {
                dialogSel = dialogLines.length - 1;
            }
        } else if (wasKeyPressed(4096) || wasKeyPressed(512)) {
            ++dialogSel;
            if (dialogSel >= dialogLines.length) {
                dialogSel = 1;
            }
        } else if (wasKeyPressed(32768) || wasKeyPressed(64) || wasKeyPressed(262144)) {
            script.regs[9] = dialogSel;
            dialogVisible = false;
            script.halted = false;
        }
    }

    /**
     * Banner input, which takes priority over all other input each frame. Left and right toggle
     * yes and no. Confirm on a notice closes it and clears script.halted, then opens a top-up
     * offer if a shortage was recorded. No clears the chest and level-up flags. Yes buys the chest
     * roulette, opens the upgrade menu, or carries out the state's action on the slot under the
     * cursor, in that order of priority.
     */
    private void updateBanner() {
        if (!wasKeyPressed(16384) && !wasKeyPressed(8192)) {
            if (wasKeyPressed(32768) || wasKeyPressed(262144) || wasKeyPressed(64)) {
                if (bannerType == 1) {
                    script.halted = false;
                    clearBanner();
                    if (goldShortage) {
                        if (goldShortfall > 1000) {
                            buildDialog(6);
                        } else {
                            buildDialog(5);
                        }

                        goldShortage = false;
                    }
                } else if (!bannerSelected) {
                    clearBanner();
                    confirmOpen = false;
                    confirmLevelUp = false;
                } else {
                    clearBanner();
                    if (confirmOpen) {
                        // Short of 400 gold becomes a notice with the missing amount: 150 gold
                        // makes goldShortfall 250, so kind 5 is offered when the notice closes.
                        if (player.stats[17] < 400) {
                            showBanner("金钱不够!", 1);
                            goldShortage = true;
                            goldShortfall = 400 - player.stats[17];
                            return;
                        }
                        player.stats[17] -= 400;
                        loopIndex = 0;
                        while (loopIndex < entities.size()) {
                            Chest chest;
                            if (entities.elementAt(loopIndex) instanceof Chest
                                    && (chest = (Chest) entities.elementAt(loopIndex)).promptShown) {
                                chest.state = 1;
                            }

                            ++loopIndex;
                        }
                        fillRoulette();
                    } else if (confirmLevelUp) {
                        confirmLevelUp = false;
                        openUpgradeMenu(4);
                    } else {
                        int itemIndex;
                        switch (state) {
                            case 12:
                                if ((itemIds[cursorIndex] & '\uffff') == 0) {
                                    return;
                                }

                                itemIndex = itemIds[cursorIndex] >> 16;
                                int type;
                                if ((type = Item.items[itemIndex].type) == 1) {
                                    switch (itemIndex) {
                                        // Item 8 has no direct effect here: its message leads
                                        // advanceText into the upgrade menu when at least 10
                                        // shards are held.
                                        case 8:
                                            if (player.itemCounts[Item.indexOf("魔力碎片")] < 10) {
                                                showText("需要10个魔力碎片才能升级技能。", true);
                                                return;
                                            }
                                            showText("请选择您要升级的技能。", true);
                                            return;
                                        case 16:
                                        case 17:
                                            showBanner("此物品自动使用", 1);
                                            return;
                                        default:
                                            player.useItem(itemIndex, true);
                                            player.itemCounts[itemIndex]--;
                                            if (player.itemCounts[itemIndex] < 0) {
                                                player.itemCounts[itemIndex] = 0;
                                            }
                                            // Decrementing the packed entry lowers only its count;
                                            // at 0 the slot is drawn empty while keeping its item
                                            // index.
                                            itemIds[cursorIndex]--;
                                            return;
                                    }
                                }
                                if (type != 2 && type != 0) {
                                    return;
                                }
                                // Throwing away equipment or quest items also removes the hero's
                                // slot entry at cursorIndex - equipCount.
                                player.itemCounts[itemIndex]--;
                                if (player.itemCounts[itemIndex] < 0) {
                                    player.itemCounts[itemIndex] = 0;
                                }
                                player.removeSlot(cursorIndex - equipCount);
                                itemIds[cursorIndex]--;
                                return;
                            case 13:
                                if (equipMode) {
                                    // Unequipping puts the worn item into freeSlot with a count of
                                    // 1, returns it to the bag and removes its effect through
                                    // useItem with false.
                                    byte equipped = player.equipment[equipSlots[equipIndex]];
                                    equipDescs[equipIndex] = null;
                                    player.equipment[equipSlots[equipIndex]] = -1;
                                    player.itemCounts[equipped]++;
                                    itemIds[freeSlot] = (equipped << 16) + 1;
                                    player.useItem(equipped, false);
                                    return;
                                }
                                itemIndex = itemIds[cursorIndex] >> 16;
                                int slot = Item.items[itemIndex].slot;
                                itemIds[cursorIndex] = 0;
                                // Swapping removes the old item's effect, puts it in the cursor
                                // slot with a count of 1 and back in the bag, then wears and
                                // applies the new one. (previous + 0 << 16) + 1 equals (previous
                                // << 16) + 1, because + binds tighter than <<.
                                if (player.equipment[slot] != -1) {
                                    byte previous = player.equipment[slot];
                                    player.useItem(previous, false);
                                    equipDescs[equipIndex] = null;
                                    itemDescs[cursorIndex] = null;
                                    itemIds[cursorIndex] = (previous + 0 << 16) + 1;
                                    player.itemCounts[previous]++;
                                    player.equipment[slot] = (byte) itemIndex;
                                    player.itemCounts[itemIndex]--;
                                    player.useItem(itemIndex, true);
                                    return;
                                }

                                player.equipment[slot] = (byte) itemIndex;
                                player.useItem(itemIndex, true);
                                player.itemCounts[itemIndex]--;
                                return;
                            case 14:
                                buyItem();
                                return;
                            case 15:
                                itemIndex = itemIds[cursorIndex] >> 16;
                                // Selling adds the item's stats[18] price and removes its slot.
                                short sellPrice = Item.items[itemIndex].stats[18];
                                player.itemCounts[itemIndex]--;
                                player.stats[17] += sellPrice;
                                player.removeSlot(cursorIndex - equipCount);
                                itemIds[cursorIndex]--;
                                return;
                            case 16:
                                // Upgrading a skill costs 10 shards and 2000 gold, with each
                                // shortage reported separately.
                                if (player.itemCounts[Item.indexOf("魔力碎片")] < 10) {
                                    showBanner("魔力碎片不够!", 1);
                                    return;
                                }

                                if (player.stats[17] < 2000) {
                                    showBanner("金钱不够!", 1);
                                    goldShortage = true;
                                    goldShortfall = 2000 - player.stats[17];
                                    return;
                                }

                                player.itemCounts[Item.indexOf("魔力碎片")] -= 10;
                                player.stats[17] -= 2000;
                                player.upgradeSkill(itemIds[cursorIndex]);
                                break;
                            default:
                                return;
                        }
                    }
                }
            }
        } else {
            bannerSelected = !bannerSelected;
        }
    }

    private void clearBanner() {
        bannerText = null;
        bannerVisible = false;
        System.gc();
    }

    /**
     * Draws six 38x20 entries down the centre, 35 pixels apart from y 35; on a 240 screen the
     * column starts at x 101. The strip holds twelve 38-pixel frames: unselected entries show
     * frames 6 to 11 through offset -i * 38 - 228, and the selected entry is drawn again from
     * frame pauseMenuSel.
     */
    public final void drawPauseMenu(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        int left = (screenWidth - 38) / 2;
        for (int item = 0; item < 6; ++item) {
            graphics.setClip(left, 35 + item * 35, 38, 20);
            graphics.drawImage(pauseMenu, left - item * 38 - 228, 35 + item * 35, 0);
        }
        graphics.setClip(left, 35 + pauseMenuSel * 35, 38, 20);
        graphics.drawImage(pauseMenu, left - pauseMenuSel * 38, 35 + pauseMenuSel * 35, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.drawLabels(graphics, resumeImage, quitImage);
    }

    /**
     * Pause menu input. After a successful save, input is ignored for about 21 frames, then the
     * box closes. Entries 0 to 5 wrap. 262144 resumes the world, 524288 goes to the main menu, and
     * confirm opens stats, equipment, skill upgrades, items or tasks, or saves.
     */
    public final void updatePauseMenu() {
        if (saveDone && savingTimer++ > 20) {
            savingTimer = 0;
            saving = false;
            saveDone = false;
        }

        if (saveDone) {
            return;
        }
        if (!wasKeyPressed(4096) && !wasKeyPressed(512)) {
            if (!wasKeyPressed(2048) && !wasKeyPressed(8)) {
                if (wasKeyPressed(262144)) {
                    enterWorld();
                } else if (wasKeyPressed(524288)) {
                    enterMenu(true);
                } else if (wasKeyPressed(32768) || wasKeyPressed(64)) {
                    switch (pauseMenuSel) {
                        case 0:
                            // The stats screen compares experience with expForLevel for the next
                            // level.
                            maxLevelCost = expForLevel(player.stats[0] + 1);
                            setState(9);
                            break;
                        case 1:
                            openInventory();
                            break;
                        case 2:
                            openUpgradeMenu(4);
                            break;
                        case 3:
                            openUseMenu(4);
                            break;
                        case 4:
                            setPages(TaskList.getActiveTexts(), 4, "任务列表");
                            break;
                        case 5:
                            // Saving is refused at stats[18] 4 while saveFlag is 0, and whenever
                            // blocked is set.
                            if (saveFlag == 0 && player.stats[18] == 4 || blocked) {
                                showBanner("目前不能存档", 1);
                                return;
                            }
                            if (saveDone) {
                                saving = false;
                                saveDone = false;
                                savingTimer = 0;
                                return;
                            }
                            if (!saving) {
                                startSaving();
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                --pauseMenuSel;
                if (pauseMenuSel < 0) {
                    pauseMenuSel = 5;
                }
            }
        } else {
            ++pauseMenuSel;
            if (pauseMenuSel == 6) {
                pauseMenuSel = 0;
            }
        }
    }

    /**
     * Shows the saving box by forcing a repaint first, then saves the name, hero progress,
     * inventory, map, NPC states and tasks in that order on the calling thread. Success sets
     * saveDone until updatePauseMenu's timer closes the box; any exception hides the box without
     * marking success.
     */
    public final void startSaving() {
        saving = true;
        repaint();
        serviceRepaints();

        try {
            saveRecord();
            player.saveProgress();
            player.saveInventory();
            map.saveMap();
            Npc.saveStates();
            TaskList.save();
            saveDone = true;
        } catch (Exception e) {
            saveDone = false;
            saving = false;
            e.printStackTrace();
        }
    }

    /**
     * Skill upgrade screen (state 16). Each skill with a nonzero level gets one slot, in
     * skillLevels order, storing its plain skill index; -1 marks the empty slots of the fixed
     * 15-slot grid. Descriptions are wrapped to the width right of the panel's left edge.
     * MagicData.images is replaced with a new array sized to effectIds.
     */
    public final void openUpgradeMenu(int backTo) {
        backState = backTo;
        MagicData.images = new Image[MagicData.effectIds.length];
        panelLeft = screenWidth - 121 >> 1;
        panelHeight = 18 * visibleRows + (visibleRows - 1) * 4 + 15;
        panelTop = screenHeight - 31 - panelHeight;
        itemDrawX = panelLeft;
        loadSpriteImages();
        scrollRow = 0;
        itemCount = 15;
        itemIds = new int[itemCount];
        for (int i = 0; i < itemIds.length; ++i) {
            itemIds[i] = -1;
        }

        itemDescs = new String[itemCount][];
        cursorIndex = 0;
        itemSlot = 0;
        for (int skill = 0; skill < player.skillLevels.length; ++skill) {
            byte level;
            if ((level = player.skillLevels[skill]) != 0) {
                itemIds[itemSlot] = skill;
                itemDescs[itemSlot++] =
                        GameUtils.wrapText(font, MagicData.describe(skill), screenWidth - panelLeft - 20);
            }
        }
        setState(16);
    }

    /**
     * Drawn like drawItemMenu, but reads skill indexes directly and uses MagicData for icons and
     * names. The confirm label reads upgrade when the screen was opened from the pause menu
     * (backState 4) and use otherwise.
     */
    public final void drawUpgradeMenu(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        drawPanel(graphics, panelLeft, panelTop, 121, panelHeight);
        graphics.setColor(16777215);
        graphics.drawImage(rectImage, itemDrawX, itemDrawY, 0);
        int cursorY = (cursorIndex / 5 - scrollRow) * 22 + panelTop + 8;
        int cursorX = cursorIndex % 5 * 22 + panelLeft + 7;
        if (itemIds[cursorIndex] != -1) {
            graphics.drawImage(MagicData.getImage(itemIds[cursorIndex]), itemDrawX + 9,
                    itemDrawY + 9, 3);
            graphics.drawString(MagicData.names[itemIds[cursorIndex]], itemDrawX + 20,
                    itemDrawY + (18 - (lineHeight - 2)), 0);
            for (int line = 0; line < itemDescs[cursorIndex].length; ++line) {
                graphics.drawString(itemDescs[cursorIndex][line], itemDrawX, itemDrawY + 22 +
                        line * lineHeight, 0);
            }
        }

        int index = scrollRow * 5;
        int shown = 0;
        for (; shown < visibleRows * 5 && index < itemCount; ++index, ++shown) {
            int slotY = (index / 5 - scrollRow) * 22 + panelTop + 8;
            int slotX = index % 5 * 22 + panelLeft + 7;
            graphics.drawImage(rectImage, slotX, slotY, 0);
            if (itemIds[index] != -1) {
                graphics.drawImage(MagicData.getImage(itemIds[index]), slotX + 9, slotY + 9, 3);
            }
        }

        graphics.drawImage(selectImage, cursorX, cursorY, 0);
        if (backState == 4) {
            this.drawLabels(graphics, "升级", "返回");
        } else {
            this.drawLabels(graphics, "使用", "返回");
        }

        if (textVisible) {
            drawText(graphics);
        }

        if (hasText) {
            drawDialog(graphics);
        }
    }

    /**
     * Same navigation as updateItemMenu. Confirm tries an upgrade only when the screen came from
     * the pause menu and the slot holds a skill. With three visible rows and a three-row grid, the
     * scroll clamp keeps scrollRow at 0.
     */
    public final void updateUpgradeMenu() {
        if (hasText) {
            handleDialogInput();
            return;
        }
        if (textVisible) {
            advanceText();
            return;
        }
        if (wasKeyPressed(524288)) {
            setState(backState);
            itemIds = null;
            itemDescs = null;
            equipIndex = 0;
            System.gc();
        } else if (wasKeyPressed(2048) || wasKeyPressed(8)) {
            if (cursorIndex - 5 >= 0) {
                cursorIndex -= 5;
            }
        } else if (!wasKeyPressed(4096) && !wasKeyPressed(512)) {
            if (!wasKeyPressed(16384) && !wasKeyPressed(128)) {
                if (!wasKeyPressed(8192) && !wasKeyPressed(32)) {
                    if (backState == 4 && itemIds[cursorIndex] >= 0 &&
                            (wasKeyPressed(262144) || wasKeyPressed(32768) || wasKeyPressed(64))) {
                        tryUpgrade(itemIds[cursorIndex]);
                    }
                } else if (cursorIndex - 1 >= 0) {
                    --cursorIndex;
                }
            } else if (cursorIndex + 1 < itemCount) {
                ++cursorIndex;
            }
        } else if (cursorIndex + 5 < itemCount) {
            cursorIndex += 5;
        }
        int firstRow;
        if ((firstRow = cursorIndex / 5 - 1) < 0) {
            firstRow = 0;
        } else if (firstRow + visibleRows > 3) {
            firstRow = 3 - visibleRows;
        }

        scrollRow = firstRow;
    }

    /**
     * The listed skill indexes report that they are already at the top level; any other skill gets
     * a text giving the shard and silver cost, and in state 16 advanceText follows it with a
     * confirmation banner.
     */
    private void tryUpgrade(int skill) {
        if (skill != 4 && skill != 7 && skill != 9 && skill != 7 && skill != 14 && skill != 20 && skill != 22) {
            showText("精灵：升级魔法需要10块魔法碎片和2000银币的费用去请精灵第一工匠加工。", true);
            return;
        }
        showBanner("已到最高等级", 1);
    }

    /**
     * Frame loop on its own thread until quitting is set. Each frame copies the input, passes it
     * to the first open overlay (banner, then choice box, then animation) or else to the current
     * state, repaints synchronously and sleeps so each frame takes at least 50 ms, about 20 per
     * second. Update exceptions are printed and the loop continues. While paused or while a paint
     * is running, the loop spins without updating.
     */
    public final void run() {
        while (!quitting) {
            long frameStart = System.currentTimeMillis();
            if (paused || !paintReady) {
                continue;
            }
            ++frameCount;
            updateKeys();
            if (bannerVisible) {
                updateBanner();
            } else if (dialogVisible) {
                updateDialogChoice();
            } else if (animating) {
                updateAnimation();
            } else {
                try {
                    switch (state) {
                        case 0:
                            // The logo sequence plays once (parameter 1), then the door screen
                            // opens.
                            logoAnim.playSequence(0, 1);
                            if (logoAnim.isSequenceDone(0)) {
                                returnToMenu();
                            }
                            break;

                        case 1:
                            fireAnim.playSequence(0, -1);
                            if (!doorOpened) {
                                // From 306 the door rises 10 pixels a frame; at 86 the next frame
                                // snaps it to 0 and marks it open, 23 frames in all.
                                if (frameTimer > 86) {
                                    frameTimer -= 10;
                                } else {
                                    frameTimer = 0;
                                    doorOpened = true;
                                }
                            }
                            // Leaves the door screen when a key is held, the door is open and the
                            // runtime's total memory in whole megabytes is at most 6.
                            if (anyKeyDown() &&
                                    (Runtime.getRuntime().totalMemory() >> 20) <= 6L &&
                                    doorOpened) {
                                releaseMenuShade();
                                enterMenu(false);
                            }
                            break;

                        case 2:
                            fireAnim.playSequence(0, -1);
                            handleMenuInput();
                            break;

                        case 3:
                            // During a transition only the bars move and the entity order is
                            // refreshed; nothing else updates.
                            if (!transitionDone) {
                                updateTransition();
                                sortEntities();
                                break;
                            }
                            // shakeFrame climbs from 0 to 11 with no world update, then resets and
                            // the frame continues normally.
                            if (shakeScreen) {
                                if (shakeFrame < 11) {
                                    ++shakeFrame;
                                    break;
                                }
                                shakeFrame = 0;
                                shakeScreen = false;
                            }
                            if (hasText) {
                                handleDialogInput();
                            } else if (textVisible) {
                                advanceText();
                            } else {
                                // 262144 opens the pause menu through the closing transition, but
                                // not while the hero is walking. 524288 opens offer kind 2, except
                                // at stats[18] 4 with saveFlag 0.
                                if (wasKeyPressed(262144) && player.state != Hero.STATE_WALK && state != 23) {
                                    startTransition(1);
                                } else if (wasKeyPressed(524288)) {
                                    if (player.stats[18] == 4 && saveFlag == 0) {
                                        break;
                                    }
                                    buildDialog(2);
                                    break;
                                }

                                // Sorting first makes the update order match the draw order.
                                sortEntities();
                                loopIndex = 0;
                                while (loopIndex < entities.size()) {
                                    GameObject object = (GameObject) entities.elementAt(loopIndex);
                                    object.update();
                                    object.tickFrame();
                                    ++loopIndex;
                                }

                                for (int i = 0; i < effects.size(); ++i) {
                                    ((GameObject) effects.elementAt(i)).update();
                                }

                                // Per-frame hero upkeep, then the two item timers count down.
                                player.saveSlots();
                                player.refillMagic();
                                player.checkCarriedRefills();
                                if (holyWaterTimer > 0) {
                                    --holyWaterTimer;
                                }

                                if (magicStoneTimer > 0) {
                                    --magicStoneTimer;
                                }

                                // Register 5 is set by setMapParams and cleared by
                                // updateMonsterSpawn at certain quest stages.
                                if (script.regs[5] != 0) {
                                    updateMonsterSpawn();
                                }
                            }

                            // Ends the map name caption after 5 seconds.
                            if (startTime != -1L && System.currentTimeMillis() - startTime >= 5000L) {
                                startTime = -1L;
                            }

                            // The script runner and the marker animations advance every world
                            // frame, including while text or a dialog is open.
                            script.step();
                            codeAnim.playSequence(0, -1);
                            codeAnim.playSequence(1, -1);
                            updateMessages();
                            break;
                        case 4:
                            if (hasText) {
                                handleDialogInput();
                                break;
                            }
                            updatePauseMenu();
                            break;
                        case 5:
                            updateSettings();
                            break;
                        case 6:
                            updatePageList();
                            break;
                        case 8:
                            // During loading the script advances only until pendingTransition is
                            // set.
                            updateLoading();
                            if (!pendingTransition) {
                                script.step();
                            }
                            break;
                        case 9:
                            updateStats();
                            break;
                        case 10:
                            updateCenteredText();
                            break;
                        case 11:
                            updateTimedText();
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            updateItemMenu();
                            break;
                        case 16:
                            updateUpgradeMenu();
                            break;
                        case 18:
                            updateScrollImage();
                            break;
                        case 23:
                            if (!transitionDone) {
                                updateTransition();
                                sortEntities();
                                break;
                            }
                            if (shakeScreen) {
                                if (shakeFrame < 11) {
                                    ++shakeFrame;
                                    break;
                                }
                                shakeFrame = 0;
                                shakeScreen = false;
                            }

                            if (textVisible) {
                                advanceText();
                            } else {
                                sortEntities();

                                loopIndex = 0;
                                while (loopIndex < entities.size()) {
                                    GameObject object = (GameObject) entities.elementAt(loopIndex);
                                    object.update();
                                    object.tickFrame();
                                    ++loopIndex;
                                }

                                for (int i = 0; i < effects.size(); ++i) {
                                    ((GameObject) effects.elementAt(i)).update();
                                }

                                // The first hint appears once the tutorial NPC's state is 1, and
                                // that frame skips spawning.
                                if (Npc.states[Npc.find("天上的声音")] == 1 && tutorialStep == 0) {
                                    showTutorialHint();
                                    break;
                                }
                                spawnMonsters();
                            }
                            if (startTime != -1L && System.currentTimeMillis() - startTime >= 5000L) {
                                startTime = -1L;
                            }

                            script.step();
                            updateMessages();
                            break;
                        case 24:
                            updateRoulette();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // serviceRepaints waits for the pending paint to finish before the frame continues.
            repaint();
            serviceRepaints();
            long elapsed;
            // Sleeps off the rest of the 50 ms frame; a frame that already took longer does not
            // sleep.
            if ((elapsed = System.currentTimeMillis() - frameStart) < 50L) {
                sleep(50L - elapsed);
            }
        }
        // Reached only after quitting is set.
        midlet.notifyDestroyed();
    }

    /**
     * Switches to the world (state 23 when fromIntro is set) and starts the opening transition
     * with bars of half the screen height each, 160 pixels on a 320 screen, which updateTransition
     * shrinks by 13 a frame.
     */
    public final void enterWorld() {
        if (fromIntro) {
            setState(23);
        } else {
            setState(3);
        }

        transitionIn = true;
        transitionOffset = screenHeight >> 1;
        transitionDone = false;
    }

    /**
     * Starts the closing bars from 0. When they meet, updateTransition opens the pause menu (1),
     * the main menu (2) or a map load (3).
     */
    public final void startTransition(int target) {
        transitionIn = false;
        transitionOffset = 0;
        transitionDone = false;
        transitionTarget = target;
    }

    /**
     * Moves the bars 13 pixels per frame. Opening from 160 takes 13 steps to pass 0, ending at -9,
     * plus one frame to finish; closing reaches 169 after 13 steps and finishes on the next frame.
     * Finishing clears the keys, and an opening transition also restarts the music.
     */
    private final void updateTransition() {
        if (transitionIn) {
            if (transitionOffset <= 0) {
                transitionDone = true;
                clearKeys();
                if (music != null) {
                    music.start();
                }
            } else {
                transitionOffset -= 13;
            }
        } else if (transitionOffset >= screenHeight >> 1) {
            transitionDone = true;
            clearKeys();
        } else {
            transitionOffset += 13;
        }

        if (transitionDone && !transitionIn) {
            if (transitionTarget == 1) {
                openPauseMenu();
            } else if (transitionTarget == 2) {
                enterMenu(true);
            } else if (transitionTarget == 3) {
                // A map change from the tutorial state loads as a fresh game; otherwise fromSave
                // makes loadGame keep the hero in memory and read no records.
                if (state == 23) {
                    fromSave = false;
                } else {
                    fromSave = true;
                }

                fromIntro = false;
                setState(8);
                (new LoadThread(this)).start();
            }
        }
    }

    public final void openPauseMenu() {
        setState(4);
    }

    /**
     * Bars of height transitionOffset at the top and bottom meet at half the screen height; a zero
     * or negative height draws nothing.
     */
    private final void drawTransition(Graphics graphics) {
        graphics.setGrayScale(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, transitionOffset);
        graphics.fillRect(0, screenHeight - transitionOffset, screenWidth, transitionOffset);
    }

    /**
     * Interruptions end the sleep early and are otherwise ignored.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the load thread while holding the entities lock, as startNewGame does. When fromSave
     * is false, it either builds a fresh hero with maxima of 140 and 60 and two starting items, or
     * reads every saved record. A failed read falls back to a fresh inventory and the starting
     * spawn. Then it places the hero, loads the map from spawnData, loads the cell overlay for
     * maps above 80 except 88, and clears loadStarted.
     */
    public final void loadGame() {
        synchronized (entities) {
            // Unlike startNewGame, this clears blocked, so map changes work after the load.
            blocked = false;
            cellImage = null;
            messageQueue.removeAllElements();
            entities.removeAllElements();
            effects.removeAllElements();
            MapCell.imageCache.clear();
            instance.script.regs[10] = 0;
            script.halted = true;
            textVisible = false;
            System.gc();
            if (map == null) {
                map = new TileMap();
            }

            loadStep = 1;
            sleep(50L);
            if (!fromSave) {
                if (startsFresh) {
                    if (player == null) {
                        player = new Inventory();
                    }

                    player.stats = new int[Hero.statNames.length];
                    player.maxStats = new int[Hero.statNames.length];
                    player.stats[3] = 140;
                    player.stats[5] = 60;
                    player.stats[2] = player.stats[3];
                    player.stats[4] = player.stats[5];
                    player.maxStats[3] = player.stats[3];
                    player.maxStats[5] = player.stats[5];
                    player.maxStats[2] = player.stats[2];
                    player.maxStats[4] = player.stats[4];
                    player.reset();
                    player.clearSlots();
                    player.addItem(Item.indexOf("铁剑"));
                    player.addItem(Item.indexOf("皮手套"));
                    script.regs[12] = 0;
                    script.regs[11] = 0;
                    textVisible = false;
                    Npc.states = new byte[Npc.sprites.length];
                } else {
                    if (player == null) {
                        player = new Inventory();
                        player.stats = new int[Hero.statNames.length];
                        player.maxStats = new int[Hero.statNames.length];
                        player.reset();
                        player.clearSlots();
                    }

                    try {
                        loadRecord();
                        player.loadProgress();
                        player.loadInventory();
                        player.loadSlots();
                        TileMap.loadSavedMap();
                        Npc.loadStates();
                        TaskList.restore();
                    } catch (Exception e) {
                        player.reset();
                        player.clearSlots();
                        player.addItem(Item.indexOf("铁剑"));
                        player.addItem(Item.indexOf("皮手套"));
                        script.regs[12] = 0;
                        script.regs[11] = 0;
                        textVisible = false;
                        Npc.states = new byte[Npc.sprites.length];
                        System.arraycopy(spawnDefaults, 0, spawnData, 0, spawnDefaults.length);
                    }

                    // Maxima are recomputed from the loaded equipment and progress.
                    player.updateMaxStats();
                }
            }

            // The hint is chosen before the bar reaches stage 4, so drawLoadingBar shows it for
            // the rest of the load.
            setHintLevel(spawnData[0]);
            loadStep = 4;
            sleep(50L);
            entities.removeAllElements();
            System.gc();
            entities.addElement(player);
            loadStep = 5;
            sleep(50L);
            player.placeAt(spawnData[3], spawnData[4], spawnData[5]);
            loadStep = 6;
            loadStep = 7;
            sleep(50L);
            map.loadMapById(spawnData[0]);
            loadStep = 9;
            sleep(50L);
            map.scrollX = spawnData[1];
            loadStep = 10;
            map.scrollY = spawnData[2];
            // Map 87 uses overlay 90 instead of 87 once stats[18] is above 23.
            if (spawnData[0] > 80 && spawnData[0] != 88) {
                if (player.stats[18] > 23 && spawnData[0] == 87) {
                    cellImage = GameUtils.loadEncryptedImage("/map/cell/90");
                } else {
                    cellImage = GameUtils.loadEncryptedImage("/map/cell/" + spawnData[0]);
                }
            }

            loadStarted = false;
            setMapParams();
            loadMap();
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Checks quest conditions in a fixed order and runs only the first branch whose outer
     * condition holds, even when its inner count is not met yet. While an earlier branch's outer
     * test is true, later quests cannot complete on that call. Completions set task flags, grant
     * items, raise stats[18], change NPC states, load a script or move the hero with changeMap.
     * The diamond branch adds one diamond per call on map 9, up to 7.
     */
    public final void checkQuestProgress() {
        if (TaskList.flags[TaskList.indexOfName("神豆")] != 0 && player.itemCounts[Item.indexOf("神豆")] == 0) {
            if (Monster.killCounts[Monster.indexOfName("老鼠")] >= 6) {
                showBanner("获得神豆", 1);
                player.itemCounts[Item.indexOf("神豆")] = 1;
                TaskList.flags[TaskList.indexOfName("神豆")] = 0;
                TaskList.flags[TaskList.indexOfName("神豆完成")] = 1;
            }
        } else if (TaskList.flags[TaskList.indexOfName("蜘蛛")] != 0 &&
                Monster.killCounts[Monster.indexOfName("水灵")] >= 10) {
            showBanner("任务完成", 1);
            TaskList.flags[TaskList.indexOfName("蜘蛛")] = 0;
            TaskList.flags[TaskList.indexOfName("蜘蛛完成")] = 1;
        } else if (player.stats[18] == 15 &&
                TaskList.flags[TaskList.indexOfName("后院")] != 0 && map.mapId == 4) {
            // A negative type counts every monster, so this waits until the map is empty.
            if (countMonsters(-1) == 0) {
                showBanner("任务完成", 1);
                TaskList.flags[TaskList.indexOfName("后院")] = 0;
                TaskList.flags[TaskList.indexOfName("找修女")] = 1;
                Npc.states[Npc.find("修女")] = 3;
            }
        } else if (player.stats[18] == 20 &&
                TaskList.flags[TaskList.indexOfName("首饰盒")] != 0 && map.mapId == 7) {
            if (countMonsters(6) == 0) {
                showBanner("得到首饰盒", 1);
                player.itemCounts[Item.indexOf("首饰盒")] = 1;
                player.stats[18] = 21;
                Npc.states[Npc.find("愚人")] = 3;
            }
        } else if (TaskList.flags[TaskList.indexOfName("盾牌")] != 0 && map.mapId == 5 &&
                player.stats[18] == 22 && player.itemCounts[Item.indexOf("精致盾牌")] == 0) {
            if (Monster.killCounts[Monster.indexOfName("幽灵")] >= 10) {
                showBanner("得到精致盾牌", 1);
                player.itemCounts[Item.indexOf("精致盾牌")] = 1;
                TaskList.flags[TaskList.indexOfName("盾牌")] = 0;
                TaskList.flags[TaskList.indexOfName("还盾牌")] = 1;
                player.stats[18] = 23;
                Npc.states[Npc.find("商人")] = 4;
            }
        } else if (player.stats[18] == 25 && map.mapId == 88) {
            // These branches clear blocked, which spawnMonster set when the named monster
            // appeared, so changeMap works again.
            if (countMonsters(Monster.indexOfName("修女")) == 0) {
                blocked = false;
                player.stats[18] = 26;
                script.loadScript("/script/womenwin");
            }
        } else if (player.stats[18] == 28 && map.mapId == 11 && Npc.states[Npc.find("人马")] == 2) {
            if (countMonsters(Monster.indexOfName("人马")) == 0) {
                blocked = false;
                player.stats[18] = 29;
                script.loadScript("/script/horsewin");
            }
        } else if (player.stats[18] == 33 && map.mapId == 10 &&
                Npc.states[Npc.find("暗黑武士")] == 2) {
            if (countMonsters(Monster.indexOfName("暗黑武士")) == 0) {
                blocked = false;
                player.stats[18] = 34;
                script.loadScript("/script/darkwin");
            }
        } else if (player.stats[18] == 38 && map.mapId == 14 &&
                Npc.states[Npc.find("老板娘")] == 9) {
            if (countMonsters(Monster.indexOfName("老板娘")) == 0) {
                blocked = false;
                player.stats[18] = 39;
                script.loadScript("/script/restwin");
            }
        } else if (player.stats[18] == 56 && map.mapId == 20 &&
                Npc.states[Npc.find("鹦鹉")] == 2) {
            if (countMonsters(Monster.indexOfName("鹦鹉")) == 0) {
                blocked = false;
                player.stats[18] = 57;
                script.loadScript("/script/birdwin");
            }
        } else if (player.stats[18] == 32 &&
                TaskList.flags[TaskList.indexOfName("暗黑武士")] != 0 && map.mapId == 10) {
            if (countMonsters(-1) == 0) {
                player.stats[18] = 33;
                // For map 10 this stores scroll (144, 96) and hero tile (13, 14).
                changeMap(10, 9, 6, 13, 14, 0);
            }
        } else if (TaskList.flags[TaskList.indexOfName("毒蜂之刺")] != 0 &&
                player.itemCounts[Item.indexOf("毒蜂之刺")] >= 5) {
            TaskList.flags[TaskList.indexOfName("毒蜂之刺")] = 0;
            TaskList.flags[TaskList.indexOfName("毒蜂刺")] = 1;
            showBanner("任务完成", 1);
        } else if (TaskList.flags[TaskList.indexOfName("钻石")] != 0 && map.mapId == 9) {
            if (player.itemCounts[Item.indexOf("无暇钻石")] < 7) {
                ++player.itemCounts[Item.indexOf("无暇钻石")];
                if (player.itemCounts[Item.indexOf("无暇钻石")] == 7) {
                    showBanner("任务完成", 1);
                } else {
                    showBanner("得到无暇钻石", 1);
                }
            }
        } else if (player.stats[18] == 51 && TaskList.flags[TaskList.indexOfName("清理怪物")] != 0 &&
                map.mapId == 4 && countMonsters(-1) == 0) {
            player.stats[18] = 52;
            changeMap(4, 11, 28, 15, 36, 0);
        }
    }

    /**
     * At stats[18] 4 with no dialog open: a nonzero saveFlag moves straight to map 81; otherwise
     * the script is halted and the opening offer shows.
     */
    public final void checkStartEvent() {
        if (player.stats[18] == 4 && !hasText) {
            if (saveFlag > 0) {
                changeMap(81, 1, 2, 5, 10, 0);
                return;
            }
            script.halted = true;
            buildDialog(1);
        }
    }

    /**
     * Sets the spawn registers for the map just loaded. Register 5 turns spawning on, 6 caps the
     * monster count at 10, and 7 and 8 bound the monster types randomInt picks from. Maps with no
     * case, map 5 below stats[18] 2, map 20 at 56 and map 4 outside its quest stages end with
     * spawning off.
     */
    private void setMapParams() {
        script.regs[5] = 1;
        script.regs[6] = 10;
        script.regs[7] = 0;
        script.regs[8] = 0;
        switch (map.mapId) {
            case 4:
                if (player.stats[18] != 14 && player.stats[18] != 15) {
                    if (player.stats[18] == 51) {
                        script.regs[7] = 18;
                        script.regs[8] = 18;
                        return;
                    }
                    script.regs[5] = 0;
                    script.regs[6] = 0;
                    return;
                }
                script.regs[7] = 5;
                script.regs[8] = 6;
                return;
            case 9:
            case 13:
            case 15:
            case 16:
            case 17:
            case 19:
                script.regs[7] = 16;
                script.regs[8] = 18;
                return;
            case 8:
                script.regs[7] = 8;
                script.regs[8] = 9;
                return;
            case 10:
            case 11:
                script.regs[7] = 11;
                script.regs[8] = 11;
                return;
            case 5:
                if (player.stats[18] < 2) {
                    break;
                }
                if (player.stats[18] == 22) {
                    script.regs[7] = 6;
                    script.regs[8] = 6;
                    return;
                }
                // Map 5 at other stages keeps spawning on with type 0 only.
                script.regs[7] = 0;
                script.regs[8] = 0;
                return;
            case 6:
                script.regs[7] = 1;
                script.regs[8] = 2;
                return;
            case 7:
                script.regs[7] = 3;
                script.regs[8] = 4;
                return;
            case 18:
                script.regs[7] = 4;
                script.regs[8] = 4;
                return;
            case 20:
                if (player.stats[18] == 56) {
                    break;
                }
                script.regs[7] = 16;
                script.regs[8] = 18;
                return;
            case 12:
                script.regs[7] = 15;
                script.regs[8] = 15;
                return;
            default:
                break;
        }
        script.regs[5] = 0;
        script.regs[6] = 0;
    }

    /**
     * World spawner, called each frame while register 5 is set. Below the cap it makes one attempt
     * on a random tile, using the same margin, tile-sign and hero-distance rules as spawnMonsters
     * and skipping a 3x3 block on certain maps; the type comes from randomInt of registers 7 and
     * 8. At the cap, three quest stages turn spawning off, so no more monsters appear there.
     */
    private void updateMonsterSpawn() {
        if (countMonsters(-1) < script.regs[6]) {
            int col = GameUtils.randomInt(4, map.cols - 3);
            int row = GameUtils.randomInt(4, map.rows - 3);
            // Each block is given by open bounds: map 10 excludes columns 12 to 14 and rows 12 to
            // 14.
            if (map.mapId == 10 && col > 11 && col < 15 && row > 11 && row < 15) {
                return;
            }
            if (map.mapId == 11 && col > 5 && col < 9 && row > 12 && row < 16) {
                return;
            }
            if (map.mapId == 13 && col > 8 && col < 12 && row > 9 && row < 13) {
                return;
            }
            if (map.mapId == 14 && col > 18 && col < 22 && row > 2 && row < 6) {
                return;
            }
            if (map.mapId == 17 && col > 18 && col < 22 && row > 1 && row < 5) {
                return;
            }
            if (map.mapId == 19 && col > 26 && col < 30 && row > 3 && row < 7) {
                return;
            }
            if (map.mapId == 20 && col > 15 && col < 19 && row > 24 && row < 28) {
                return;
            }
            if (map.tiles[row][col] > 0 && (Math.abs((col << 4) - player.x) > 16 ||
                    Math.abs((row << 4) - player.y) > 16)) {
                int monsterType;
                Monster monster = Monster
                        .spawn(monsterType = GameUtils.randomInt(script.regs[7], script.regs[8]),
                                col, row);
                entities.addElement(monster);
            }
        } else {
            if (player.stats[18] == 15 && TaskList.flags[TaskList.indexOfName("后院")] != 0 &&
                    map.mapId == 4) {
                script.regs[5] = 0;
            }
            if ((player.stats[18] == 32 || player.stats[18] == 33) &&
                    TaskList.flags[TaskList.indexOfName("暗黑武士")] != 0 && map.mapId == 10) {
                script.regs[5] = 0;
            }
            if (player.stats[18] == 51 && TaskList.flags[TaskList.indexOfName("清理怪物")] != 0 &&
                    map.mapId == 4) {
                script.regs[5] = 0;
            }
        }
    }

    /**
     * Called at the end of every load, after the map and spawn registers are set.
     */
    public abstract void loadMap();

    /**
     * Drops the menu images and the name form before a load; buildNameForm and showMainMenu
     * recreate them.
     */
    public final void clearImages() {
        menuBackground = null;
        menuFrame = null;
        doorBottom = null;
        doorTop = null;
        fireAnim = null;
        menuCursor = null;
        nameForm = null;
        nameField = null;
        okCommand = null;
        backCommand = null;
        System.gc();
    }

    /**
     * Ten lines per page from y 35; the second label shows the page number over the page count.
     */
    public final void drawPages(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        if (titleText != null) {
            graphics.drawString(titleText, screenWidth >> 1, lineY, 65);
        }
        graphics.setColor(255, 255, 255);
        int first = pageIndex * 10;
        for (int line = 0; line < 10 && first + line < pageLines.length; ++line) {
            graphics.drawString(pageLines[first + line], 15, 35 + lineHeight * line, 0);
        }
        this.drawLabels(graphics, "确定", (pageIndex + 1) + "/" + (pageCount + 1));
    }

    /**
     * Down keys go forward and up keys go back, clamped to 0 and pageCount. Confirm returns to
     * backState, frees the lines and clears script.halted.
     */
    public final void updatePageList() {
        if (!wasKeyPressed(4096) && !wasKeyPressed(512)) {
            if (!wasKeyPressed(2048) && !wasKeyPressed(8)) {
                if (wasKeyPressed(32768) || wasKeyPressed(64) || wasKeyPressed(262144)) {
                    setState(backState);
                    pageLines = null;
                    pageIndex = 0;
                    script.halted = false;
                    System.gc();
                }
            } else {
                --pageIndex;
                if (pageIndex <= 0) {
                    pageIndex = 0;
                }
            }
        } else {
            ++pageIndex;
            if (pageIndex >= pageCount + 1) {
                pageIndex = pageCount;
            }
        }
    }

    /**
     * Orders entities by y. Map cells are split into on-screen and off-screen groups by their
     * screen rectangle, and every other object counts as on-screen. quickSort orders the visible
     * ones by descending y and they are re-added from the end, so the list ends ascending: 50, 10,
     * 30 sorts to 50, 30, 10 and is re-added as 10, 30, 50. Off-screen cells follow in their
     * previous order.
     */
    private void sortEntities() {
        synchronized (entities) {
            int size;
            if ((size = entities.size()) == 0) {
                return;
            }
            for (int i = 0; i < size; ++i) {
                Object object;
                if ((object = entities.elementAt(i)) instanceof MapCell) {
                    MapCell cell;
                    if ((cell = (MapCell) object).screenX + cell.width > 0 &&
                            cell.screenY + cell.height > 0 && cell.screenX < screenWidth &&
                            cell.screenY < screenHeight) {
                        sortVisible.addElement(object);
                    } else {
                        sortHidden.addElement(object);
                    }
                } else {
                    sortVisible.addElement(object);
                }
            }

            int visibleCount = sortVisible.size();
            sortBuffer = new GameObject[visibleCount];
            sortVisible.copyInto(sortBuffer);
            quickSort(0, visibleCount - 1);
            entities.removeAllElements();
            for (int i = sortBuffer.length - 1; i >= 0; --i) {
                entities.addElement(sortBuffer[i]);
            }
            for (int i = 0; i < sortHidden.size(); ++i) {
                entities.addElement(sortHidden.elementAt(i));
            }
            sortVisible.removeAllElements();
            sortHidden.removeAllElements();
            sortBuffer = null;
        }
    }

    /**
     * Partition sort on sortBuffer with the first element's y as pivot. The left scan skips larger
     * ys and the right scan skips smaller ones, so larger ys end up first. Each side is sorted
     * recursively while it spans more than one element.
     */
    private void quickSort(int low, int high) {
        int left = low;
        int right = high;
        int pivot = sortBuffer[left].y;
        while (left < right) {
            while (sortBuffer[left].y > pivot) {
                ++left;
            }

            while (sortBuffer[right].y < pivot) {
                --right;
            }

            if (left <= right) {
                GameObject swap = sortBuffer[left];
                sortBuffer[left] = sortBuffer[right];
                sortBuffer[right] = swap;
                ++left;
                --right;
            }
        }

        if (right > low) {
            quickSort(low, right);
        }

        if (left < high) {
            quickSort(left, high);
        }
    }

    /**
     * Lists the nine stats in statIndexes from y 30, eight per column, so the ninth starts a
     * second column at the top. Stats 2 and 4 show their maxima after a slash, and stat 1 shows
     * maxLevelCost, or MAX for both values at level 45.
     */
    public final void drawStats(Graphics graphics) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("状态", screenWidth >> 1, lineY, 65);
        for (int i = 0; i < statIndexes.length; ++i) {
            StringBuffer stringBuffer = new StringBuffer(Hero.statNames[statIndexes[i]]);
            stringBuffer.append(':');
            if (player.stats[0] == 45 && statIndexes[i] == 1)
                stringBuffer.append("MAX");
            else {
                stringBuffer.append(player.stats[statIndexes[i]]);
            }

            if (statIndexes[i] == 2) {
                stringBuffer.append("/" + player.stats[3]);
            } else if (statIndexes[i] == 4) {
                stringBuffer.append("/" + player.stats[5]);
            } else if (statIndexes[i] == 1) {
                if (player.stats[0] == 45)
                    stringBuffer.append("/MAX");
                else {
                    stringBuffer.append("/" + maxLevelCost);
                }
            }
            // Index 8 goes to the right half at row 8 % 8 = 0.
            int x = i >= 8 ? (screenWidth >> 1) + 5 : 5;
            int y = 30 + i % 8 * lineHeight;

            graphics.drawString(stringBuffer.toString(), x, y, 0);
        }
        graphics.setColor(16777215);
        this.drawLabels(graphics, "确定", "");
    }

    public final void updateStats() {
        if (wasKeyPressed(32768) || wasKeyPressed(262144)) {
            setState(4);
        }
    }

    /**
     * Centres the wrapped lines vertically: three lines at a lineHeight of 16 start at (320 - 48)
     * / 2 = 136.
     */
    public final void showCenteredText(String text, int backTo, boolean unused) {
        backState = backTo;
        pageLines = GameUtils.wrapText(font, text, textWidth);
        pageTextY = (screenHeight - pageLines.length * lineHeight) / 2;
        setState(10);
    }

    public final void drawCenteredText(Graphics graphics) {
        fillScreen(0, graphics);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < pageLines.length; i++)
            graphics.drawString(pageLines[i], screenWidth / 2, pageTextY + i * lineHeight, 17);
    }

    /**
     * setState cleared the held mask on entry, so only a key pressed after the screen opened
     * dismisses it.
     */
    public final void updateCenteredText() {
        if (anyKeyDown()) {
            setState(backState);
            script.halted = false;
        }
    }

    /**
     * Moves up one pixel per frame until scrollY reaches minus the image height, then returns to
     * backState and clears script.halted.
     */
    public final void updateScrollImage() {
        scrollY--;
        if (scrollY <= -scrollImage.getHeight()) {
            setState(backState);
            script.halted = false;
        }
    }

    /**
     * Same layout as showCenteredText, but it closes itself after 3 seconds instead of on a key.
     */
    public final void showTimedText(String text, int backTo) {
        backState = backTo;
        pageLines = GameUtils.wrapText(font, text, textWidth);
        pageTextY = screenHeight - pageLines.length * lineHeight >> 1;
        messageStart = System.currentTimeMillis();
        setState(11);
    }

    /**
     * Lines are anchored at their baseline (65), whereas drawCenteredText anchors them at the top
     * (17).
     */
    public final void drawTimedText(Graphics graphics) {
        fillScreen(0, graphics);
        graphics.setColor(16777215);
        for (int i = 0; i < pageLines.length; i++)
            graphics.drawString(pageLines[i], screenWidth >> 1, pageTextY + i * lineHeight, 65);
    }

    public final void updateTimedText() {
        if (System.currentTimeMillis() - messageStart > 3000L) {
            script.halted = false;
            setState(backState);
        }
    }

    /**
     * Requests a map change. The tutorial NPC at state 3 in state 23 lifts blocked; otherwise any
     * block refuses the move. Tile coordinates become pixel scroll values: changeMap(81, 1, 2, 5,
     * 10, 0) stores {81, 16, 32, 5, 10, 0}. The music is stopped and released, and the closing
     * transition ends in a load on LoadThread.
     */
    public final synchronized void changeMap(int mapId, int scrollCol, int scrollRow, int playerCol, int playerRow, int facing) {
        if (Npc.states[Npc.find("天上的声音")] == 3 && state == 23) {
            blocked = false;
        }

        if (blocked) {
            return;
        }
        spawnData = new int[]{mapId, scrollCol << 4, scrollRow << 4, playerCol, playerRow, facing};
        if (music != null) {
            music.stop();
            music.close();
        }

        music = null;
        startTransition(3);
    }

    /**
     * Moves the first NPC of the named kind to a tile inside the map. The old tile gets back the
     * value kept in tileUnder, the NPC is placed at the tile centre (col << 4) + 8, and the new
     * tile's sign bit is flipped to mark it taken.
     */
    public static void teleportNpc(String name, int col, int row) {
        if (col >= 0 && row >= 0 && col < map.cols && row < map.rows) {
            int type;
            if ((type = Npc.find(name)) >= 0 && type < Npc.names.length) {
                for (int i = 0; i < entities.size(); ++i) {
                    Npc npc;
                    if (entities.elementAt(i) instanceof Npc
                            && (npc = (Npc) entities.elementAt(i)).kind == type) {
                        map.tiles[npc.y >> 4][npc.x >> 4] = npc.tileUnder;
                        npc.x = (col << 4) + 8;
                        npc.y = (row << 4) + 8;
                        map.tiles[npc.y >> 4][npc.x >> 4] ^= Integer.MIN_VALUE;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Restores the tile under the first NPC of the named kind and removes that NPC.
     */
    public static void removeNpc(String name) {
        int type;
        if ((type = Npc.find(name)) >= 0 && type < Npc.names.length) {
            for (int i = 0; i < entities.size(); ++i) {
                Npc npc;
                if (entities.elementAt(i) instanceof Npc
                        && (npc = (Npc) entities.elementAt(i)).kind == type) {
                    map.tiles[npc.y >> 4][npc.x >> 4] = npc.tileUnder;
                    npc.remove();
                    return;
                }
            }
        }
    }

    /**
     * Activates every monster of the named kind.
     */
    public static void resetMonster(String name) {
        int type;
        if ((type = Monster.indexOfName(name)) >= 0 && type < Npc.names.length) {
            for (int i = 0; i < entities.size(); ++i) {
                Monster monster;
                if (entities.elementAt(i) instanceof Monster
                        && (monster = (Monster) entities.elementAt(i)).kind == type) {
                    monster.activate();
                }
            }
        }
    }

    /**
     * Calls remove on every monster in the list.
     */
    public static void removeMonsters() {
        for (int i = 0; i < entities.size(); ++i) {
            if (entities.elementAt(i) instanceof Monster) {
                ((Monster) entities.elementAt(i)).remove();
            }
        }
    }

    /**
     * Spawns a named monster. The five boss names set blocked, which holds map changes until
     * checkQuestProgress sees that monster gone.
     */
    public final void spawnMonster(String name, int col, int row) {
        if (col >= 0 && row >= 0) {
            int type;
            if ((type = Monster.indexOfName(name)) == Monster.indexOfName("鹦鹉") ||
                    type == Monster.indexOfName("老板娘") ||
                    type == Monster.indexOfName("暗黑武士") || type == Monster.indexOfName("人马") ||
                    type == Monster.indexOfName("修女")) {
                blocked = true;
            }

            Monster monster = Monster.spawn(name, col, row);
            entities.addElement(monster);
        }
    }

    /**
     * Sets the state of the first NPC of the named kind only.
     */
    public static void setNpcState(String name, int newState) {
        int type;
        if ((type = Npc.find(name)) >= 0 && type < Npc.names.length) {
            for (int i = 0; i < entities.size(); ++i) {
                Npc npc;
                if (entities.elementAt(i) instanceof Npc
                        && (npc = (Npc) entities.elementAt(i)).kind == type) {
                    npc.state = newState;
                    return;
                }
            }
        }
    }

    /**
     * Spawns an NPC on a tile inside the map, keeping the tile's value in tileUnder and flipping
     * its sign bit, so a positive tile reads negative and the spawners skip it.
     */
    public static void spawnNpc(String name, int col, int row, int direction) {
        if (col >= 0 && row >= 0 && col < map.cols && row < map.rows) {
            Npc npc = Npc.spawnNamed(name, col, row, direction);
            npc.tileUnder = map.tiles[row][col];
            map.tiles[row][col] ^= Integer.MIN_VALUE;
            entities.addElement(npc);
        }
    }

    public static void setPlayerPos(int col, int row, int direction) {
        player.placeAt(col, row, direction);
    }

    /**
     * A negative type counts every monster; otherwise only monsters of that kind.
     */
    public static int countMonsters(int type) {
        int count = 0;
        for (int i = 0; i < entities.size(); i++) {
            if (entities.elementAt(i) instanceof Monster) {
                GameObject object = (GameObject) entities.elementAt(i);
                if (type < 0) {
                    count++;
                } else if (object.kind == type) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Draws the help background from the screen origin, then a framed panel: dark and light double
     * border lines running between 9-pixel corners, and the 9x9 corner region of dialogEdgeImage
     * drawn at all four corners with a different transform code each.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        // 背景
        graphics.drawImage(this.helpBg, 0, 0, 0);
        // 边框
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(54, 37, 6);
        graphics.drawLine(x + 9, y, x + width - 9, y);
        graphics.drawLine(x, y + 9, x, y + height - 9);
        graphics.drawLine(x + width - 1, y + 9, x + width - 1, y + height - 9);
        graphics.drawLine(x + 9, y + height - 1, x + width - 9, y + height - 1);
        graphics.drawLine(x + 9, y + 2, x + width - 9, y + 2);
        graphics.drawLine(x + 2, y + 9, x + 2, y + height - 9);
        graphics.drawLine(x + width - 3, y + 9, x + width - 3, y + height - 9);
        graphics.drawLine(x + 9, y + height - 3, x + width - 9, y + height - 3);
        graphics.setColor(222, 205, 170);
        graphics.drawLine(x + 9, y + 1, x + width - 9, y + 1);
        graphics.drawLine(x + 1, y + 9, x + 1, y + height - 9);
        graphics.drawLine(x + width - 2, y + 9, x + width - 2, y + height - 9);
        graphics.drawLine(x + 9, y + height - 2, x + width - 9, y + height - 2);

        graphics.setColor(129, 101, 3);
        // 四角
        GameUtils.drawImageRegion(graphics, this.dialogEdgeImage, x, y, 0, 0, 9, 9, 0);
        GameUtils.drawImageRegion(graphics, this.dialogEdgeImage, x + width - 9, y, 0, 0, 9, 9, 5);
        GameUtils.drawImageRegion(graphics, this.dialogEdgeImage, x, y + height - 9, 0, 0, 9, 9, 1);
        GameUtils.drawImageRegion(graphics, this.dialogEdgeImage, x + width - 9, y + height - 9, 0,
                0, 9, 9, 7);

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Same frame as drawPanel, but filled with a solid colour inside the border and without the
     * background image.
     */
    public final void drawFilledPanel(Graphics graphics, int x, int y, int width, int height) {
        // 边框
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(54, 37, 6);
        graphics.drawLine(x + 9, y, x + width - 9, y);
        graphics.drawLine(x, y + 9, x, y + height - 9);
        graphics.drawLine(x + width - 1, y + 9, x + width - 1, y + height - 9);
        graphics.drawLine(x + 9, y + height - 1, x + width - 9, y + height - 1);
        graphics.drawLine(x + 9, y + 2, x + width - 9, y + 2);
        graphics.drawLine(x + 2, y + 9, x + 2, y + height - 9);
        graphics.drawLine(x + width - 3, y + 9, x + width - 3, y + height - 9);
        graphics.drawLine(x + 9, y + height - 3, x + width - 9, y + height - 3);
        graphics.setColor(222, 205, 170);
        graphics.drawLine(x + 9, y + 1, x + width - 9, y + 1);
        graphics.drawLine(x + 1, y + 9, x + 1, y + height - 9);
        graphics.drawLine(x + width - 2, y + 9, x + width - 2, y + height - 9);
        graphics.drawLine(x + 9, y + height - 2, x + width - 9, y + height - 2);
        // 背景
        graphics.setColor(129, 101, 3);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        // 四角
        GameUtils.drawImageRegion(graphics, this.dialogEdgeImage, x, y, 0, 0, 9, 9, 0);
        GameUtils.drawImageRegion(graphics, this.dialogEdgeImage, x + width - 9, y, 0, 0, 9, 9, 5);
        GameUtils.drawImageRegion(graphics, this.dialogEdgeImage, x, y + height - 9, 0, 0, 9, 9, 1);
        GameUtils.drawImageRegion(graphics, this.dialogEdgeImage, x + width - 9, y + height - 9, 0,
                0, 9, 9, 7);

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Starts a modal animation that the frame loop runs before any state. animParam -1 plays until
     * a key is held, any other value until the sequence reports done; animState 0 blacks out the
     * screen behind it.
     */
    public final void playAnimation(int animState, int animParam, int animId, String path) {
        // 99 表示闪屏效果，不加载动画
        if (animId == 99) {
            // The flash shares shakeFrame with the screen shake and lasts six frames in
            // updateAnimation.
            this.animId = animId;
            shakeFrame = 0;
            animating = true;
            return;
        }
        pageAnim = new AnimationSet(path);
        this.animState = animState;
        this.animId = animId;
        this.animParam = animParam;
        animating = true;
    }

    /**
     * A flash draws only the alternating colour fill; other animations are centred on screen.
     */
    private final void drawAnimation(Graphics graphics) {
        if (animId == 99) {
            drawFlashBackground(graphics);
            return;
        }
        if (animState == 0) {
            fillScreen(0, graphics);
        }
        pageAnim.drawSequence(animId, graphics, screenWidth >> 1, screenHeight >> 1);
    }

    /**
     * The flash counts shakeFrame from 0 to 5, then ends. Other animations advance one step per
     * frame and, when they end, clear script.halted.
     */
    private final void updateAnimation() {
        if (animId == 99) {
            if (shakeFrame < 5) {
                shakeFrame++;
                return;
            }
            shakeFrame = 0;
            animating = false;
            script.halted = false;
            return;
        }
        pageAnim.playSequence(animId, animParam);
        if (animParam == -1 && anyKeyDown() || animParam != -1 && pageAnim.isSequenceDone(animId)) {
            animating = false;
            script.halted = false;
        }
    }

    /**
     * Returns the experience target for a level; the pause menu passes the hero's level plus one.
     */
    public abstract int expForLevel(int level);

    /**
     * Name form handler. A name of only spaces is ignored. A valid name clears every task flag and
     * starts a fresh game with the tutorial on LoadThread, then returns the display to this
     * canvas; back returns without changes.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String name;
            if ((name = nameField.getString()).trim().length() <= 0) {
                return;
            }

            playerName = name;
            for (int i = 0; i < TaskList.flags.length; ++i) {
                TaskList.flags[i] = 0;
            }

            clearImages();
            loadStarted = true;
            startsFresh = true;
            fromSave = false;
            fromIntro = true;
            tutorialStep = 0;
            setState(8);
            (new LoadThread(this)).start();
            Display.getDisplay(midlet).setCurrent(this);
            return;
        }
        if (command == backCommand) {
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    /**
     * Stops the music when the canvas is hidden, except during the logo, door and loading screens
     * and state 20.
     */
    protected void hideNotify() {
        if (state != 0 && state != 1 && state != 8 && state != 20) {
            if (music != null) {
                music.stop();
            }
        }
    }

    /**
     * Restarts the music in the same states that hideNotify stops it.
     */
    protected void showNotify() {
        if (state != 0 && state != 1 && state != 8 && state != 20) {
            if (music != null) {
                music.start();
            }
        }
    }

    /**
     * Stores playerName as a UTF string in record 1 of the playerName store, adding the record the
     * first time. The store's presence is what the main menu treats as a save. Errors are printed
     * and ignored.
     */
    private void saveRecord() {
        try {
            recordStore = RecordStore.openRecordStore("playerName", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(playerName);
            byte[] data = byteStream.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            dataStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        recordStore = null;
    }

    /**
     * Reads the name back from record 1; on failure it prints the error, tries to close the store
     * and keeps the current name.
     */
    private void loadRecord() {
        try {
            recordStore = RecordStore.openRecordStore("playerName", false);
            byte[] data = recordStore.getRecord(1);
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
            playerName = dataStream.readUTF();
            dataStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            try { recordStore.closeRecordStore(); } catch (Exception closing) { }
        }

        recordStore = null;
    }

    /**
     * Searches this suite's record store names from the end; listRecordStores returns null when
     * there are none.
     */
    public static boolean hasRecordStore(String storeName) {
        boolean found = false;
        String[] names;
        if ((names = RecordStore.listRecordStores()) == null) {
            return false;
        }
        int index = names.length;
        while (--index >= 0) {
            if (names[index].equals(storeName)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Package accessor that returns the canvas's own saveBytes array, so changes through it reach
     * the next saveSmsSettings.
     */
    static byte[] getSaveData(GameCanvas canvas) {
        return canvas.saveBytes;
    }

    static boolean isSaveDirty(GameCanvas canvas) {
        return canvas.saveDirty;
    }

    /**
     * Package entry point for running applyAction's follow-up codes.
     */
    static void callApplyAction(GameCanvas canvas, int action) {
        canvas.applyAction(action);
    }
}
