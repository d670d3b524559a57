/*
 * Runs the whole game on one canvas: a thread calls update and then paint about every 83 ms, and
 * screenMode picks the map (0), the equipment menu (2) or a battle (3). Key events only set bit
 * masks, and update reads them, so all game logic runs on the game thread. Config scripts drive
 * stages, messages, flags and timers through the host methods here. The map, the draw list and the
 * camera are rebuilt lazily through the dirty flag. Battles keep their own enemies list, and they
 * return to the map through tickPhase or, on a loss, through restartGame.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the game: the map, the script host for Config, battles and the equipment menu. Tiles are
 * isometric, 2:1, Hero.tileSize wide per half: tile (c, r) has its centre at world
 * ((c - r) * 16, (c + r) * 8). view is the camera in world pixels; a sprite's screen position is
 * its world position minus view, plus SCREEN_RECT in draw mode 2.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Set by the constructor before anything else, so Config, Hero and static helpers can reach
     * the one running canvas.
     */
    static GameCanvas INSTANCE;
    /**
     * Valid only during paint; paintEffect draws through it, so it must be called from inside a
     * paint pass.
     */
    static Graphics g_graphics;
    /**
     * The camera's top-left in world pixels. Its size stays at the screen size, so placeCamera can
     * centre it by subtracting half of width and height.
     */
    static Rect view = new Rect(0, 0, 240, 320);
    /**
     * Copied from view in placeCamera; paintMap offsets tiles by shadow rather than by view.
     */
    static Rect shadow = new Rect();
    static Rect SCREEN_RECT = new Rect(0, 0, 240, 320);

    /**
     * Winnings of the current battle, zeroed by startBattle and summed in updateBattle as each
     * enemy is removed.
     */
    static int wonXp;
    static int wonGold;
    /**
     * Copies of the hero's tile and facing, refreshed at the end of each update after scripts have
     * run.
     */
    static int heroCol;
    static int heroRow;
    static int heroFacing;
    static int wonCount;
    /**
     * The last tile script that attackAt started.
     */
    int lastScript;

    /** The script that follows every won battle; it reads wonXp, wonGold and wonCount. */
    static final int REWARD_SCRIPT = 3;
    static final int GAME_OVER_TEXT = 0;
    static final int BACK_TEXT = 1;
    static final int EXIT_TEXT = 2;
    static final int MENU_TEXT = 3;

    Hero player;
    /**
     * 0 is the map, 2 the equipment menu, 3 a battle; update and paint both switch on it.
     */
    int screenMode;
    /**
     * 1 and 2 both take control from the player; at 2 update calls Config.start once nothing else
     * blocks the screen.
     */
    int runState;
    /**
     * When set, the next update rebuilds the draw list and recentres the camera.
     */
    boolean dirty;
    boolean paused;
    boolean running = true;
    int frameCounter;
    int regenPeriod = 12;
    int _stage;
    int areaKind;
    int _money;
    /**
     * The size of _flags; setFlag and hasFlag index _flags directly, so flag numbers must be 0 to
     * 31.
     */
    int _flagCount = 32;
    byte[] _flags = new byte[_flagCount];

    int state = Constants.STATE_PLAY;
    int storyMode;
    /**
     * Battle opponents in the order they are drawn; Hero.selectedIndex indexes this list.
     */
    Vector enemies = new Vector();

    // map
    int mapWidth;
    int mapHeight;
    /**
     * Indexed [row][col]; 0 means no floor, which paintMap skips and isFreeAt treats as blocked.
     */
    byte[][] tiles;
    /**
     * A positive value is a script that attackAt starts for that tile and that also makes the tile
     * not free.
     */
    short[][] tileScripts;
    Vector objects = new Vector();
    /**
     * The draw list: the hero plus the objects in or near the view, kept in depth order by
     * sortObjects.
     */
    Vector nodes = new Vector();
    /**
     * The view position saved by beginStep, so removeNodes can tell whether the camera moved.
     */
    int stepX;
    int stepY;

    // script host
    Vector messages = new Vector();
    int scriptTimer;
    /**
     * The flag that setCounter arms; update sets it to 1 on the frame counterTimer reaches zero.
     */
    int counterFlag;
    int counterTimer;
    String hintText;
    int hintTimer;
    int flashX;
    int flashY;
    int flashColor;
    int flashTimer;

    // battle
    int battleScript;
    int phaseTimer;
    SpriteAnimator hpBar = new SpriteAnimator(9);
    SpriteAnimator mpBar = new SpriteAnimator(9);
    SpriteAnimator xpBar = new SpriteAnimator(9);

    int pressedKeys;
    int heldKeys;

    // 载入资源并开始新游戏或读取存档
    public GameCanvas() {
        // The statics are wired up first, because the script run by loadGame calls back into this
        // canvas.
        INSTANCE = this;
        Config.host = this;
        Hero.game = this;
        GameResources.loadTextTables();
        GameResources.loadImages();
        GameResources.loadAnimations();
        Config.open("/res/date/s.dat");
        player = new Hero(1, 0);
        // The hero must exist before loading, since rebuildStage reads and restores its anchor.
        loadGame();
        // The canvas is shown before the thread starts, so the first repaint has a visible target.
        Display.getDisplay(GMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /** The saved game, its stage rebuilt; a new game when there is none. */
    void loadGame() {
        // With false the saved game is read; _autoSaveDone then says whether one was found.
        GameResources.saveOrLoadGame(false);
        if (GameResources._autoSaveDone) {
            rebuildStage();
        } else {
            newGame();
        }
    }

    void newGame() {
        // Flags are cleared before script 0 runs so that it starts from a blank story state.
        player.setupMode();
        for (int i = 0; i < _flagCount; i++) {
            _flags[i] = 0;
        }
        Config.startScript(0, true);
    }

    /**
     * After a load: the stage's own script rebuilds it, then the hero goes back to the saved tile.
     */
    void rebuildStage() {
        // The saved tile is read before the stage script runs, since that script may place the
        // hero elsewhere.
        int col = player.anchor.x;
        int row = player.anchor.y;
        Config.startScript(_stage, true);
        // Run at once rather than on the next frame, so the map exists before the hero is placed
        // on it.
        Config.run();
        player.placeAt(col, row);
        player.resetStance();
        player.initRegen();
        placeCamera();
    }

    public void run() {
        while (running) {
            long time = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // Cleared after paint, so a press is seen by exactly one update; heldKeys lasts until
            // the key is released.
            pressedKeys = 0;
            // What is left of an 83 ms frame, about 12 frames a second. The sleep is at least 1
            // ms, so a slow frame still yields to the event thread.
            long rest = 83L - (System.currentTimeMillis() - time);
            try {
                Thread.sleep(Math.max(1L, rest));
            } catch (InterruptedException e) {
            }
        }
    }

    void update() {
        frameCounter++;
        // Done before anything else, so the logic of this frame sees the camera and draw list
        // built for the new stage.
        if (dirty) {
            buildNodes();
        }
        if (hintTimer > 0) {
            hintTimer--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (scriptTimer > 0) {
            scriptTimer--;
        }
        // Fires only on the decrement that reaches zero; a counter set to 0 never fires.
        if (counterTimer > 0 && --counterTimer == 0) {
            setFlag(counterFlag, 1);
        }
        if (state == Constants.STATE_STORY) {
            // A story page is advanced by the confirm mask. Once advanceTextSlot returns false,
            // the slot is reset and play resumes; MASK_2_12 steps back a page.
            if (isPressed(Constants.MASK_5_16_18) && !GameResources.advanceTextSlot(2)) {
                GameResources.resetTextSlot(2);
                changeState(Constants.STATE_PLAY);
            } else if (isPressed(Constants.MASK_2_12)) {
                GameResources.rewindTextSlot(2);
            }
        } else if (!messages.isEmpty()) {
            // Once the head message has no further page, it is dropped and the next queued message
            // is loaded into slot 0.
            if (isPressed(Constants.MASK_5_16_18) && !GameResources.advanceTextSlot(0)) {
                messages.removeElementAt(0);
                nextMessage();
            } else if (isPressed(Constants.MASK_2_12)) {
                GameResources.rewindTextSlot(0);
            }
        }
        switch (screenMode) {
            case 0:
                // Saving and exiting is offered only while the player has control, so a running
                // script is never cut off by a save.
                if (GameResources.screenInfo[0] == 1 && isPressed(Constants.BIT_17)) {
                    GameResources.saveOrLoadGame(true);
                    running = false;
                    GMIDlet.exit();
                    return;
                }
                player.updateState();
                if (!paused && GameResources.screenInfo[0] == 1) {
                    // The loop stops as soon as an object leaves map mode, for example by starting
                    // a battle, so the remaining roamers do not move during it.
                    for (int i = 0; i < objects.size() && screenMode == 0; i++) {
                        ((Hero) objects.elementAt(i)).updateState();
                    }
                    // Objects may have moved, so depth order is restored before painting.
                    sortObjects();
                }
                break;
            case 2:
                if (isPressed(Constants.BIT_17)) {
                    screenMode = 0;
                } else if (messages.isEmpty()) {
                    // The menu is driven by the hero's update only while no message covers it.
                    player.updateState();
                }
                break;
            case 3:
                updateBattle();
                break;
        }
        // The lost state waits until the game-over message is dismissed, so the player reads it
        // before the saved game returns.
        if (Hero.phase == Constants.PHASE_LOST && messages.isEmpty()) {
            Hero.phase = Constants.PHASE_NONE;
            restartGame();
        }
        // A pending script starts only once no message, story page, wait timer or battle is in the
        // way.
        if (runState == 2 && messages.isEmpty() && state != Constants.STATE_STORY && scriptTimer == 0 && screenMode != 3) {
            Config.start();
        }
        // Called every frame, so a started script advances in the same frame it was started.
        Config.run();
        heroCol = player.anchor.x;
        heroRow = player.anchor.y;
        heroFacing = player.facing;
        // Called last, so the control flag reflects everything that changed this frame.
        refreshState();
    }

    /**
     * screenInfo[0] is 1 when the player has control: no script runs or waits, and no message,
     * story page or battle end holds the screen.
     */
    void refreshState() {
        boolean control = runState != 1 && runState != 2 && messages.isEmpty() && state != Constants.STATE_STORY
                && Hero.phase != Constants.PHASE_WON && Hero.phase != Constants.PHASE_LOST;
        GameResources.screenInfo[0] = control ? 1 : 0;
    }

    // ---------------------------------------------------------------- input

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit >= 0) {
            // Both masks are set, so a press and release within one frame still registers as
            // pressed.
            pressedKeys |= 1 << bit;
            heldKeys |= 1 << bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit >= 0) {
            heldKeys &= ~(1 << bit);
        }
    }

    /**
     * Digits are bits 0 to 9, '*' 10, '#' 11, up/right/down/left 12 to 15, the soft keys 16 and
     * 17, select 18. Digits come first: MIDP maps 2, 4, 6 and 8 to game actions too.
     */
    int keyBit(int keyCode) {
        // Digits are tested before getGameAction, so 2, 4, 6 and 8 keep their own bits instead of
        // mapping to directions.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 10;
            case KEY_POUND:
                return 11;
            case -6:
                return 16;
            case -7:
                return 17;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 12;
            case RIGHT:
                return 13;
            case DOWN:
                return 14;
            case LEFT:
                return 15;
            case FIRE:
                return 18;
        }
        // An unmapped key returns -1, which keyPressed and keyReleased ignore.
        return -1;
    }

    boolean isPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    void flushInput() {
        pressedKeys = 0;
        heldKeys = 0;
    }

    // ---------------------------------------------------------------- coordinates

    /** World pixels to the nearest tile. */
    static void setRectAt(Rect dst, int x, int y) {
        // Adding tileSize before the shift by 5 (dividing by 32) rounds to the nearest tile. With
        // tileSize 16, world (32, 32) gives col (32 + 64 + 16) >> 5 = 3 and row (64 - 32 + 16) >>
        // 5 = 1, the centre of tile (3, 1).
        dst.setPosition((x + 2 * y + Hero.tileSize) >> 5, (2 * y - x + Hero.tileSize) >> 5);
    }

    /** A tile to the world pixels of its centre. */
    static void copyRectTo(Rect dst, Rect tile) {
        dst.setPosition((tile.x - tile.y) * Hero.tileSize, (tile.x + tile.y) * Hero.tileSize / 2);
    }

    /** World pixels to screen pixels. */
    static void setPositionAt(Rect dst, int x, int y) {
        dst.setPosition(x - view.x, y - view.y);
    }

    void placeCamera() {
        // Centres the view on the hero. With a 240x320 view and the hero at world (320, 400), view
        // moves to (200, 240).
        view.setPosition(player.baseRect.x - view.width / 2, player.baseRect.y - view.height / 2);
        shadow.setPositionFrom(view);
        // The hero's screen position follows from the new view, so it lands at the screen centre.
        setPositionAt(player.position, player.baseRect.x, player.baseRect.y);
    }

    boolean inBounds(Rect tile) {
        return tile.x >= 0 && tile.y >= 0 && tile.x < mapWidth && tile.y < mapHeight;
    }

    boolean isFreeAt(int col, int row) {
        // A tile is free when it has floor and no positive script; a negative script value still
        // counts as free.
        return tiles[row][col] != 0 && tileScripts[row][col] <= 0;
    }

    // ---------------------------------------------------------------- stage and objects

    void selectStage(int n) {
        _stage = n;
        // The old map and draw list are dropped, and dirty rebuilds them once the stage script has
        // filled in the new region.
        tiles = null;
        tileScripts = null;
        mapWidth = 0;
        mapHeight = 0;
        objects.removeAllElements();
        nodes.removeAllElements();
        dirty = true;
    }

    void setRegion(int kind, int width, int height) {
        areaKind = kind;
        mapWidth = width;
        mapHeight = height;
        // Arrays are [height][width]. Every later access uses [row][col], so rows must be below
        // height and columns below width.
        tiles = new byte[height][width];
        tileScripts = new short[height][width];
    }

    /**
     * Fills a width x height block at (col, row) with one tile and one script. The block must lie
     * inside the region from setRegion, as the arrays are indexed without checks.
     */
    void applyTile(int col, int row, int width, int height, int tile, int script) {
        for (int r = row; r < row + height; r++) {
            for (int c = col; c < col + width; c++) {
                tiles[r][c] = (byte) tile;
                tileScripts[r][c] = (short) script;
            }
        }
    }

    void spawnObject(int kind, int col, int row) {
        // dirty brings the new object into the draw list on the next update.
        objects.addElement(new Hero(4, kind, col, row));
        dirty = true;
    }

    void setObjectEnabled(int index, int value) {
        ((Hero) objects.elementAt(index)).setEnabled(value);
    }

    void setObjectsEnabled(int value) {
        for (int i = 0; i < objects.size(); i++) {
            setObjectEnabled(i, value);
        }
    }

    void moveObject(int index, int facing) {
        Hero object = (Hero) objects.elementAt(index);
        object.facing = facing;
        // Facing 0 moves up a row, 1 right a column, 2 down a row, 3 left a column; for example,
        // facing 3 from (5, 2) goes to (4, 2). There is no bounds or free-tile check here.
        object.placeAt(object.anchor.x + (facing == 1 ? 1 : facing == 3 ? -1 : 0), object.anchor.y + (facing == 2 ? 1 : facing == 0 ? -1 : 0));
    }

    /**
     * Runs the script of the tile at (col, row) and returns its number, else -1. A player's attack
     * also starts a battle with an enabled roamer standing on that tile.
     */
    int attackAt(int col, int row, boolean playerAttack) {
        // A tile script takes precedence: on a scripted tile, no roamer standing there is fought.
        int script = tileScripts[row][col];
        if (script > 0) {
            lastScript = script;
            Config.startScript(script, true);
            return script;
        }
        if (playerAttack) {
            for (int i = 0; i < objects.size(); i++) {
                Hero object = (Hero) objects.elementAt(i);
                // Only the first enabled object on the tile is fought. The method still returns -1
                // after starting that battle.
                if (object.enabled && object.anchor.x == col && object.anchor.y == row) {
                    object.chooseTargets();
                    encounter(object);
                    break;
                }
            }
        }
        return -1;
    }

    boolean inView(SpriteAnimator node) {
        // The view grown by 32 px on each side, so sprites near the edge are already in the list
        // before they scroll in.
        return GameResources.isPointInRect(node.baseRect.x, node.baseRect.y, view.x - 32, view.y - 32, view.width + 64, view.height + 64);
    }

    /** Rebuilds the draw list from every object, then centres the camera on the hero. */
    void buildNodes() {
        // Cleared first, so this rebuild runs once for each time dirty is set.
        dirty = false;
        placeCamera();
        nodes.removeAllElements();
        // The hero is always in the draw list; objects join only when inView says so.
        nodes.addElement(player);
        for (int i = 0; i < objects.size(); i++) {
            Hero object = (Hero) objects.elementAt(i);
            object.setDrawable(inView(object) ? 1 : 0);
            if (object.drawable) {
                nodes.addElement(object);
            }
        }
        sortObjects();
    }

    void beginStep() {
        stepX = view.x;
        stepY = view.y;
    }

    /**
     * After a step: the nodes left outside the view on the side it moved away from are dropped
     * (above it when drawBehind, below otherwise), the objects that came in are added.
     */
    void removeNodes(boolean drawBehind) {
        // An unmoved camera changes nothing, so the scan is skipped.
        if (stepX == view.x && stepY == view.y) {
            return;
        }
        for (int i = 0; i < objects.size(); i++) {
            Hero object = (Hero) objects.elementAt(i);
            // Objects out of view on the side not named by drawBehind keep their nodes. Any object
            // back in view is added, whichever side it came from.
            boolean behind = drawBehind ? object.baseRect.y < view.y : object.baseRect.y >= view.y + view.height;
            if (object.drawable && !inView(object) && behind) {
                object.setDrawable(0);
                nodes.removeElement(object);
            } else if (!object.drawable && inView(object)) {
                object.setDrawable(1);
                nodes.addElement(object);
            }
        }
        sortObjects();
    }

    /** Orders the draw list by baseRect.y, the farthest first. */
    void sortObjects() {
        // Insertion sort: it is stable, so equal depths keep their order, and it is fast on the
        // nearly sorted list left by small moves. Smaller baseRect.y is drawn first, so nearer
        // sprites cover farther ones.
        for (int i = 1; i < nodes.size(); i++) {
            SpriteAnimator node = (SpriteAnimator) nodes.elementAt(i);
            int j = i;
            while (j > 0 && ((SpriteAnimator) nodes.elementAt(j - 1)).baseRect.y > node.baseRect.y) {
                nodes.setElementAt(nodes.elementAt(j - 1), j);
                j--;
            }
            nodes.setElementAt(node, j);
        }
    }

    // ---------------------------------------------------------------- script host

    void setStoryMode(int m) {
        storyMode = m;
    }

    /** STATE_STORY shows the story run chosen by setStoryMode page by page; STATE_PLAY is play. */
    void changeState(int s) {
        state = s;
        if (s == Constants.STATE_STORY) {
            // storyMode 1 picks the first story and any other value the second. Slot 2 gets the
            // same box that paint draws the story page in.
            GameResources.initTextSlot((storyMode == 1 ? GameResources._firstStory : GameResources._secondStory).toString(),
                    8, 8, 224, 280, 2);
        }
        refreshState();
    }

    void showMessage(String text) {
        showMessageAt(2, text);
    }

    void showMessageAt(int pos, String text) {
        messages.addElement(new Object[]{new Integer(pos), text});
        // Only a message added to an empty queue is loaded at once; later ones wait until update
        // dismisses the head.
        if (messages.size() == 1) {
            nextMessage();
        }
        refreshState();
    }

    int messageTop() {
        return 4 + ((Integer) ((Object[]) messages.elementAt(0))[0]).intValue() * 104;
    }

    void nextMessage() {
        if (!messages.isEmpty()) {
            String text = (String) ((Object[]) messages.elementAt(0))[1];
            // The head's text goes both to _messageText, which paint draws, and to text slot 0,
            // which update pages through.
            GameResources.setText(GameResources._messageText, text);
            GameResources.initTextSlot(text, 4, messageTop(), 232, 84, 0);
        }
    }

    void clearQueue() {
        // Also drops the message being shown; nothing reloads slot 0 here.
        messages.removeAllElements();
    }

    void showHint(int n) {
        hintText = GameResources.getString(n);
        // Shown for 24 frames, about 2 s at the 83 ms frame rate.
        hintTimer = 24;
    }

    void setFlag(int n, int value) {
        _flags[n] = (byte) value;
    }

    boolean hasFlag(int n) {
        return _flags[n] != 0;
    }

    void setTimer(int frames) {
        scriptTimer = frames;
    }

    void setCounter(int flag, int frames) {
        // Only one counter exists; a new call replaces the flag and time of a pending one.
        counterFlag = flag;
        counterTimer = frames;
    }

    int pickRandom(int n) {
        return GameResources.randomBelow(n);
    }

    void tickTurn() {
        player.tickTimers();
        for (int i = 0; i < enemies.size(); i++) {
            ((Hero) enemies.elementAt(i)).tickTimers();
        }
    }

    void updatePlayers() {
        player.updateState();
        for (int i = 0; i < objects.size(); i++) {
            ((Hero) objects.elementAt(i)).updateState();
        }
    }

    void stepFrame() {
        // Paints one frame without update, so only frameCounter advances and no logic runs.
        frameCounter++;
        repaint();
        serviceRepaints();
    }

    void adjustValue(int which, int amount, int up) {
        // which 0 is the hero's energy, anything else is ammo; up 1 raises the value and any other
        // value lowers it.
        if (which == 0) {
            if (up == 1) {
                player.restoreEnergy(amount);
            } else {
                player.drainEnergy(amount);
            }
        } else if (up == 1) {
            player.addAmmo(amount);
        } else {
            player.useAmmo(amount);
        }
        // The bars are rescaled at once, so a battle HUD shows the change in the same frame.
        refreshHud();
    }

    void showFlash(int x, int y, int color) {
        flashX = x;
        flashY = y;
        flashColor = color;
        // The flash stays for 4 frames.
        flashTimer = 4;
    }

    void paintEffect(int type, int value, int x, int y, int drawMode) {
        // Type 3 is drawn red and every other type green.
        GameResources.drawOutlinedText(g_graphics, String.valueOf(value), x, y, Graphics.TOP | Graphics.HCENTER,
                type == 3 ? Constants.COLOR_RED : Constants.COLOR_GREEN, Constants.COLOR_WHITE, drawMode);
    }

    // ---------------------------------------------------------------- battle

    /** A roamer touched the hero: a battle against the kinds it chose. */
    void encounter(Hero roamer) {
        // Disabled first, so the roamer cannot trigger this battle again when the map resumes.
        roamer.setEnabled(0);
        roamer.stuckTicks = 0;
        startBattle(roamer);
    }

    /** A scripted battle; when it is won, script runs instead of the reward script. */
    void scriptedBattle(int kindA, int kindB, int script) {
        player.setTargets(kindA, kindB);
        startBattle(player);
        // Set after startBattle, which zeroes battleScript.
        battleScript = script;
    }

    void startBattle(Hero source) {
        enemies.removeAllElements();
        for (int i = 0; i < source.targetCount; i++) {
            Hero enemy = new Hero(5, source.targetKinds[i]);
            // Enemies stand at x 170. A lone enemy is centred at y 190; otherwise they are spaced
            // 100 px apart from y 140, so two stand at 140 and 240.
            enemy.setPosition(170, source.targetCount == 1 ? 190 : 140 + i * 100);
            enemies.addElement(enemy);
        }
        Hero.selectedIndex = 0;
        Hero.phase = Constants.PHASE_FIGHT;
        wonXp = 0;
        wonGold = 0;
        wonCount = 0;
        phaseTimer = 0;
        battleScript = 0;
        screenMode = 3;
        player.setPosition(60, 200);
        // Mode 27 is the hero's battle stance; the tests check animIndex 27 after a battle starts.
        player.setMode(27);
        player.setTag(0);
        refreshHud();
    }

    void updateBattle() {
        player.updateState();
        // The hero keeps updating after a win or loss, so his animations finish, but enemies and
        // the outcome are frozen.
        if (Hero.phase != Constants.PHASE_FIGHT) {
            return;
        }
        for (int i = 0; i < enemies.size(); i++) {
            Hero enemy = (Hero) enemies.elementAt(i);
            enemy.updateState();
            // An enemy is removed only once its death animation has finished and no effect is
            // still playing.
            if (enemy.energy <= 0 && enemy.finished && !enemy.effectActive) {
                wonXp += Hero.xpRewards[enemy.index];
                // Gold is looked up by kind and clamped to the last entry, so kinds beyond the
                // table get the last reward.
                wonGold += Hero.goldRewards[Math.min(enemy.index, Hero.goldRewards.length - 1)];
                wonCount++;
                // i-- keeps the element that shifted into this index from being skipped.
                enemies.removeElementAt(i--);
            }
        }
        if (Hero.selectedIndex >= enemies.size()) {
            Hero.selectedIndex = 0;
        }
        // A loss is checked first, so a hero at zero energy loses even when the last enemy also
        // fell.
        if (player.energy <= 0) {
            Hero.phase = Constants.PHASE_LOST;
            showMessage(GameResources.getString(GAME_OVER_TEXT));
        } else if (enemies.isEmpty()) {
            // Paid only once, because a later update returns early once the phase is no longer
            // PHASE_FIGHT.
            _money += wonGold;
            Hero.phase = Constants.PHASE_WON;
        }
        refreshHud();
    }

    /** After a won battle: a short pause, then back to the map and the reward script. */
    void tickPhase() {
        // Returns for the first 11 calls; the 12th ends the battle, about 1 s at 83 ms a frame.
        if (++phaseTimer < 12) {
            return;
        }
        Hero.phase = Constants.PHASE_NONE;
        screenMode = 0;
        player.resetStance();
        // The draw list is rebuilt, since the battle moved the hero's position.
        dirty = true;
        Config.startScript(battleScript > 0 ? battleScript : REWARD_SCRIPT, true);
        battleScript = 0;
    }

    /** After a lost battle: the saved game comes back, or a new game when there is none. */
    void restartGame() {
        // Scripts, messages and enemies are cleared before loading, so nothing from the lost
        // battle runs on the restored stage.
        Config.reset();
        clearQueue();
        enemies.removeAllElements();
        screenMode = 0;
        loadGame();
    }

    /**
     * Against the selected enemy: 99 a plain attack, 0 weapon slot, 1 item slot (items 0 to 2
     * heal the hero instead). False when there is no target.
     */
    boolean tryAction(int kind, int slot) {
        if (Hero.selectedIndex >= enemies.size()) {
            return false;
        }
        // Hero.selectedIndex was checked above, so this enemy exists.
        Hero target = (Hero) enemies.elementAt(Hero.selectedIndex);
        int damage;
        switch (kind) {
            case 0:
                damage = Hero.weaponAmounts[slot] + Hero.power;
                // Weapon damage is its amount plus Hero.power, and the ammo cost is paid before
                // the hit.
                player.useAmmo(Hero.weaponCosts[slot]);
                break;
            case 1:
                player.useAmmo(Hero.itemCosts[slot]);
                // Items 0 to 2 heal the hero and return before any hit, so the target is
                // untouched.
                if (slot < 3) {
                    player.restoreEnergy(Hero.itemAmounts[slot]);
                    return true;
                }
                damage = Hero.itemAmounts[slot];
                break;
            default:
                // The plain attack, 99 or any other kind, deals Hero.power plus a random roll
                // below spread.
                damage = Hero.power + GameResources.randomBelow(Hero.spread);
                break;
        }
        // The raw damage is handed to the target through cost, and takeHit applies it.
        target.cost = damage;
        target.takeHit();
        return true;
    }

    /** Drinks the potion in skillSlots[slot]; false when none is held. */
    boolean useSkill(int slot) {
        // -1, the skillSlot when no potion is chosen, and an empty stock both return false without
        // any effect.
        if (slot < 0 || Hero.skillSlots[slot] <= 0) {
            return false;
        }
        switch (slot) {
            case 0:
                player.restoreEnergy(player.maxEnergy);
                player.addAmmo(Hero.maxAmmo);
                break;
            case 1:
                // Slots 1 and 2 heal a fixed 6 and 12; in the tests a hero at 3 energy ends at 9
                // after slot 1.
                player.restoreEnergy(6);
                break;
            case 2:
                player.restoreEnergy(12);
                break;
            case 3:
                player.restoreEnergy(player.maxEnergy);
                break;
            case 4:
                player.addAmmo(3);
                break;
            case 5:
                player.addAmmo(6);
                break;
            case 6:
                player.addAmmo(Hero.maxAmmo);
                break;
        }
        // The used potion is taken out of its stock; in the tests a count of 1 becomes 0 and
        // skillSlot becomes -1.
        player.clearSlot(2, slot, 1);
        return true;
    }

    void refreshHud() {
        // Each maximum is clamped to at least 1, so setScaling never divides by zero when the hero
        // has no energy, ammo or xp range.
        hpBar.setScaling(player.energy, Math.max(1, player.maxEnergy), Constants.BAR_WIDTH, Constants.BAR_HEIGHT, Constants.COLOR_GREEN);
        mpBar.setScaling(Hero.ammo, Math.max(1, Hero.maxAmmo), Constants.BAR_WIDTH, Constants.BAR_HEIGHT, Constants.COLOR_BLUE);
        xpBar.setScaling(Hero.xp, Math.max(1, Hero.xpNeeded), Constants.BAR_WIDTH, Constants.BAR_HEIGHT, Constants.COLOR_YELLOW);
    }

    // ---------------------------------------------------------------- menu

    void openMenu(int kind) {
        screenMode = 2;
        // The cursor and scroll restart at the top, and at most 10 rows are shown.
        Hero.cursor = 0;
        Hero.scrollOffset = 0;
        Hero.visibleRows = Math.min(10, Hero.entryCount);
    }

    // ---------------------------------------------------------------- paint

    protected void paint(Graphics g) {
        g_graphics = g;
        // Clips and clears to black at the full screen size from screenInfo[4] and [5] before any
        // mode draws.
        g.setClip(0, 0, GameResources.screenInfo[4], GameResources.screenInfo[5]);
        g.setColor(0);
        g.fillRect(0, 0, GameResources.screenInfo[4], GameResources.screenInfo[5]);
        // A story page replaces the whole screen, including the hint and the message overlay
        // below.
        if (state == Constants.STATE_STORY) {
            GameResources.setDrawMode(GameResources.DRAW_MODE_IMMEDIATE);
            GameResources.drawWrappedText(g, GameResources._pageText, 8, 8, 224, 280, Constants.COLOR_WHITE, 0, 2);
            paintHint(g, 296);
            return;
        }
        switch (screenMode) {
            case 0:
                paintMap(g);
                break;
            case 2:
                paintMenu(g);
                break;
            case 3:
                paintBattle(g);
                break;
        }
        GameResources.setDrawMode(GameResources.DRAW_MODE_IMMEDIATE);
        // Hints and messages are drawn after the mode, so they sit on top of the map, menu or
        // battle.
        if (hintTimer > 0) {
            GameResources.drawOutlinedText(g, hintText, GameResources.screenInfo[8], 4, Graphics.TOP | Graphics.HCENTER,
                    Constants.COLOR_YELLOW, 0, 1);
        }
        if (!messages.isEmpty()) {
            int top = messageTop();
            GameResources.drawWrappedText(g, GameResources._messageText, 4, top, 232, 84, Constants.COLOR_WHITE, 0x202040, 0);
            paintHint(g, top + 86);
        }
    }

    /** The "press the left soft key to continue" line under a message or story page. */
    void paintHint(Graphics g, int y) {
        // Right-aligned 6 px from the screen's right edge.
        GameResources.drawText(g, new String(GameResources.hintChars), GameResources.screenInfo[4] - 6, y,
                Graphics.TOP | Graphics.RIGHT, Constants.COLOR_OLIVE, 1);
    }

    void paintMap(Graphics g) {
        GameResources.setDrawMode(GameResources.DRAW_MODE_BUFFERED);
        // Rows are drawn outermost, then columns, so tiles nearer the bottom of the screen are
        // painted over farther ones.
        for (int r = 0; r < mapHeight; r++) {
            for (int c = 0; c < mapWidth; c++) {
                if (tiles[r][c] != 0) {
                    int x = (c - r) * Hero.tileSize - shadow.x + SCREEN_RECT.x;
                    int y = (c + r) * Hero.tileSize / 2 - shadow.y + SCREEN_RECT.y;
                    // Tiles more than 32 px left or right or 16 px above or below the screen are
                    // skipped.
                    if (x > -32 && y > -16 && x < view.width + 32 && y < view.height + 16) {
                        g.drawImage(GameResources._images[tiles[r][c]], x, y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
        }
        for (int i = 0; i < nodes.size(); i++) {
            SpriteAnimator node = (SpriteAnimator) nodes.elementAt(i);
            // Nodes are drawn in the order sortObjects set, from far to near.
            node.drawAt(node.baseRect);
        }
        if (flashTimer > 0) {
            // A 24x40 box centred on flashX, with its bottom 4 px below flashY.
            GameResources.fillRoundRectAt(flashX - view.x - 12, flashY - view.y - 36, 24, 40, flashColor);
        }
        GameResources.setDrawMode(GameResources.DRAW_MODE_IMMEDIATE);
        // The exit key label shows only while the player has control, the same condition update
        // checks before exiting.
        if (GameResources.screenInfo[0] == 1) {
            GameResources.drawSoftKeyButton(g, 2, GameResources.getString(EXIT_TEXT), false);
        }
    }

    void paintMenu(Graphics g) {
        GameResources.setDrawMode(GameResources.DRAW_MODE_IMMEDIATE);
        // Each row is the font height from screenInfo[7] plus 6 px.
        int rowHeight = GameResources.screenInfo[7] + 6;
        GameResources.drawOutlinedText(g, GameResources.getString(MENU_TEXT), GameResources.screenInfo[8], 6,
                Graphics.TOP | Graphics.HCENTER, Constants.COLOR_YELLOW, 0, 1);
        for (int i = Hero.scrollOffset; i < Math.min(Hero.entryCount, Hero.scrollOffset + Hero.visibleRows); i++) {
            AnimationSpec entry = player.getEntry(i);
            int y = 30 + (i - Hero.scrollOffset) * rowHeight;
            if (i == Hero.cursor) {
                GameResources.fillRoundRectAt(10, y - 2, 220, rowHeight, 0x404080);
            }
            // Kind 2 entries are potions, marked when their id is the chosen skillSlot; other
            // entries are marked when their repeat is 3.
            boolean selected = entry.kind == 2 ? entry.id == Hero.skillSlot : entry.repeat == 3;
            // One shared buffer is cleared and refilled for each row.
            StringBuffer label = GameResources._entryLabel;
            label.delete(0, label.length());
            label.append(selected ? "* " : "  ");
            // The label's string index is 22 + id for kind 0, 27 + id for kind 1 and 15 + id
            // otherwise.
            label.append(GameResources.getAltString((entry.kind == 0 ? 22 : entry.kind == 1 ? 27 : 15) + entry.id));
            if (entry.kind == 2) {
                label.append(GameResources.getAltString(46));
                // Potion rows also show how many are held.
                label.append(Hero.skillSlots[entry.id]);
            }
            GameResources.drawText(g, label.toString(), 16, y, Graphics.TOP | Graphics.LEFT,
                    selected ? Constants.COLOR_YELLOW : Constants.COLOR_WHITE, 1);
        }
        if (messages.isEmpty()) {
            GameResources.drawSoftKeyButton(g, 2, GameResources.getString(BACK_TEXT), false);
        }
    }

    void paintBattle(Graphics g) {
        GameResources.setDrawMode(GameResources.DRAW_MODE_BUFFERED);
        g.setColor(0x203020);
        // Battle backdrop band from y 60 to 260, full screen width.
        g.fillRect(0, 60, GameResources.screenInfo[4], 200);
        for (int i = 0; i < enemies.size(); i++) {
            Hero enemy = (Hero) enemies.elementAt(i);
            enemy.draw(enemy.position.x, enemy.position.y);
            if (i == Hero.selectedIndex) {
                GameResources.fillRectAt(enemy.position.x - 4, enemy.position.y + 4, 8, 4, Constants.COLOR_RED);
            }
        }
        // The hero is drawn after the enemies, and all effects after all sprites, so effects are
        // never hidden behind a sprite.
        player.draw(player.position.x, player.position.y);
        for (int i = 0; i < enemies.size(); i++) {
            ((Hero) enemies.elementAt(i)).drawEffect();
        }
        player.drawEffect();
        GameResources.setDrawMode(GameResources.DRAW_MODE_IMMEDIATE);
        String[] labels = {GameResources.getAltString(53), GameResources.getAltString(54), GameResources.getAltString(50)};
        SpriteAnimator[] bars = {hpBar, mpBar, xpBar};
        // Energy, ammo and xp bars, each 16 px below the last, using the scaling refreshHud set.
        for (int i = 0; i < 3; i++) {
            GameResources.drawText(g, labels[i], 10, 270 + i * 16, Graphics.TOP | Graphics.LEFT, Constants.COLOR_WHITE, 1);
            GameResources.drawRectAt(60, 274 + i * 16, Constants.BAR_WIDTH, Constants.BAR_HEIGHT, Constants.COLOR_WHITE);
            bars[i].draw(60, 274 + i * 16);
        }
    }
}
