/*
 * Runs a block-pushing tile game as a MIDlet: a splash runs first, then one TitleCanvas draws the
 * menu, the story and help pages and the play screen. A game thread calls step every 50 ms while
 * not paused, holding the Main.class lock that the static synchronized key handlers and drawTitle
 * also take, so a key or a frame never lands mid-step. Each stage fills the parallel arrays floor,
 * items, marks and cells, all indexed row * mapW + col. Every live object sits at once in a slot
 * of objects, in the sortKey-ordered list from head and in the chain of its tile. insertObject,
 * linkCell, moveObject and removeEntity keep those three in step, and a tick steps a copy of the
 * list.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the splash chain, then runs the menu, the texts and the stages on one game
 * loop. Positions are longs with x in the high 32 bits and y in the low 32; a tile is 65536 units
 * and 16 pixels, and a level of 4096 is one storey.
 */
public final class Main extends MIDlet implements Runnable {

    /**
     * Screens, kept in the game state that applyState sets. 86 restarts the current stage.
     */
    private static final int MENU = 0;
    private static final int STORY = 1;
    private static final int HELP = 2;
    private static final int PLAY = 3;
    /**
     * step reloads the stage once at this screen, because startStage then sets screen to PLAY, or
     * to MENU when the file is missing.
     */
    private static final int RESTART = 86;

    /**
     * Key bits: the four directions use the direction bits, then fire and the two soft keys.
     */
    private static final int FIRE = 16;
    /**
     * These sit above the four direction bits 1, 2, 4 and 8, so one int holds every held key
     * without overlap.
     */
    private static final int SOFT_LEFT = 32;
    private static final int SOFT_RIGHT = 64;

    /**
     * Floor tiles: the index in FLOOR_CHARS is the tile. Raised and lowered forms are 2 apart.
     */
    private static final byte GROUND = 0;
    private static final byte WALL = 1;
    private static final byte RAMP = 2;
    private static final byte BLOCK = 3;
    private static final byte SWITCH_LOW = 4;
    private static final byte PAD_LOW = 5;
    private static final byte SWITCH_HIGH = 6;
    private static final byte PAD_HIGH = 7;
    private static final byte FACE = 9;
    private static final byte NEST = 23;
    /**
     * The floor rows of a stage file may use only these ten chars, because the tile is the char's
     * index and it indexes HEIGHTS.
     */
    private static final String FLOOR_CHARS = ".#/BslSL=|";
    /** Height in storeys of each floor tile, nests (23 and up) included. */
    private static final byte[] HEIGHTS = {0, 2, 0, 1, 0, 0, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * One colour per floor tile 0 to 9; drawStage draws any higher tile in a fixed brown.
     */
    private static final int[] TILE_COLORS = {0x3c6e32, 0x7a7a7a, 0x8c6e46, 0xa0602a, 0x2e4e78, 0x4646a0, 0x5a7ab4, 0x6464c8, 0x6e8c5a, 0x5a5a5a};

    /** Object tiles, by the character that stands for each in a stage file. */
    private static final String OBJECT_CHARS = ".^>v<!cdhoO$*+X";
    /**
     * Parallel to OBJECT_CHARS. The arrows ^ > v < become 13 to 16, and drawStage turns those into
     * the directions 1, 2, 4 and 8.
     */
    private static final byte[] OBJECT_TILES = {0, 13, 14, 15, 16, 17, 22, 23, 33, 34, 35, 38, 36, 37, 39};
    /**
     * drawStage colours this tile like tile 33.
     */
    private static final byte BOX_USED = 60;
    private static final byte EXIT = 39;

    /**
     * Type 9 (units) by subtype: size, height, speed, first state and frame time.
     */
    private static final short[] UNIT_ATTRIBUTES = {
        3, 3, 300, 1, 3,
        3, 3, 300, 1, 3,
        3, 3, 360, 1, 3,
        3, 3, 150, 41, 4,
        3, 3, 200, 41, 4,
        14, 14, 0, 21, 8,
        16, 16, 0, 0, 0,
        16, 16, 0, 0, 0,
        12, 12, 0, 21, 6,
    };
    /** Type 10 (timed objects) by subtype: life in ticks, 0 for none. */
    private static final short[] LIFETIMES = {6, 30, 0, 60, 6, 200, 200, 0, 0, 40, 40, 200, 200, 200, 200, 20, 700, 100, 0, 0, 0, 15};
    /**
     * Indexed by unit subtype. Party slots 0 to 2 share these colours on the play screen's party
     * squares.
     */
    private static final int[] UNIT_COLORS = {0xff4040, 0x40ff40, 0x4080ff, 0xffff00, 0xff8000, 0x996633, 0xc08040, 0x8080ff, 0x669933};

    /** sin of 0 to 90 degrees, times 4096. */
    private static final short[] SINES = {
        0, 71, 143, 214, 286, 357, 428, 499, 570, 641, 711, 782, 852, 921, 991, 1060, 1129, 1198, 1266,
        1334, 1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986, 2048, 2110, 2171, 2231, 2291,
        2349, 2408, 2465, 2522, 2578, 2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996, 3044, 3091, 3138,
        3183, 3228, 3271, 3314, 3355, 3396, 3435, 3474, 3511, 3547, 3582, 3617, 3650, 3681, 3712, 3742,
        3770, 3798, 3824, 3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991, 4006, 4021, 4034, 4046, 4056,
        4065, 4074, 4080, 4086, 4090, 4094, 4095, 4096,
    };

    static Main midlet;
    /**
     * tone plays nothing while this is false.
     */
    static boolean soundOn;
    /**
     * Set by onHide and cleared by onShow; while it is set, run neither steps nor refreshes.
     */
    static boolean paused;
    /**
     * Set while a message box is open; the box's closing or a new stage clears it.
     */
    static boolean locked;
    /**
     * A pending screen change, taken up by applyState together with nextState.
     */
    static boolean stateChanged;
    /**
     * Read after each tick: while a stage does not finish by sliding, this returns the game to the
     * menu.
     */
    static boolean allCaptured;
    /**
     * Read after each tick: the next stage starts with the present party.
     */
    static boolean slideFinished;
    static int nextState;
    /** Game ticks: one per step of the world, standing still while paused or locked. */
    static int tick;
    /**
     * Counts drawn frames; units in state 16 are drawn as outlines on even frames, so they blink.
     */
    static int frameCounter;
    /**
     * Held-key bits: a press ORs its bit in and a release clears it.
     */
    static int inputKeys;
    static int lastDirX;
    static int lastDirY;
    /**
     * -1 means off; while set, drawObjects draws the player half size if he is subtype 0.
     * startStage turns it off.
     */
    static int revertTick = -1;
    /** Milliseconds per pixel of the story page's scroll. */
    static int stepDivisor = 40;
    /**
     * Holds the result of the last nextRoll.
     */
    static long lastRoll;
    /** Paces the loop and feeds nowTime; paused with the game. */
    static Stopwatch clock;
    /**
     * Free slots are null; refreshObject takes the lowest one, and tile chains name an object by
     * its slot.
     */
    static final GameCanvas[] objects = new GameCanvas[128];
    static Unit player;
    /**
     * Indexed by hero subtype 0 to 2; an empty slot is a hero not in play or lost.
     */
    static final Unit[] party = new Unit[3];

    private static TitleCanvas title;
    private static Thread loop;
    private static int screen;
    /**
     * Text bodies by id from /texts.txt: 1 is the story, 2 the help, 3 to 5 the menu items and 6
     * the score label.
     */
    private static final String[] texts = new String[80];
    /**
     * The chosen menu item, always 0 to 2.
     */
    private static int menuIndex;
    private static int stage;
    static int score;
    /**
     * The score when the stage started; onHeroLost puts score back to it.
     */
    private static int stageScore;
    /** The heroes that walk in at the stage start, by subtype, the player's first. */
    private static int[] startParty = new int[0];
    private static TextScroller scroller;
    private static TextScroller message;
    private static Graphics graphics;
    /**
     * The offset that setFrame gave the Graphics; endFrame takes it back.
     */
    private static int frameX;
    private static int frameY;
    private static int lastInputTime;
    /**
     * Only up (1) or down (4) is kept here, and pollDir reads and clears it.
     */
    private static int pressedDir;
    /** The block that the player set sliding last, and the way he pushed it. */
    private static Unit pushed;
    private static int pushedDir;
    /**
     * First of the active list, which runs in ascending sortKey.
     */
    private static GameCanvas head;
    /** The active objects as a tick found them, so objects added or removed meanwhile are safe. */
    private static final GameCanvas[] stepping = new GameCanvas[128];
    /**
     * The first object of each tile's chain, or null for an empty tile.
     */
    private static GameCanvas[] cells = new GameCanvas[0];
    private static byte[] floor = new byte[0];
    private static byte[] items = new byte[0];
    /**
     * Tiles that drawStage crosses with a line.
     */
    private static boolean[] marks = new boolean[0];
    private static int mapW;
    private static int mapH;
    /** Enemies that a stage placed: subtype, return column and row, three ints each. */
    private static int[] spawns = new int[0];
    /**
     * Camera offset in pixels, set by followPlayer.
     */
    private static int camX;
    private static int camY;
    /**
     * Defaults until drawTitle passes in the canvas's real size.
     */
    private static int screenW = 176;
    private static int screenH = 208;

    public Main() {
    }

    protected void startApp() {
        // A null midlet marks the first start.
        if (midlet == null) {
            midlet = this;
            final GameCanvas splash = new GameCanvas(this, screenW, screenH);
            // The splash counts time only while its canvas shows, so its thread starts once the
            // display has shown it.
            Display.getDisplay(this).callSerially(new Runnable() {
                public void run() {
                    splash.start();
                }
            });
        } else {
            // Started again after pauseApp: the host shows no canvas anew, so the game goes on here.
            onShow();
        }
    }

    protected void pauseApp() {
        // onHide pauses the clock, so game time and ticks stand still until onShow.
        onHide();
    }

    protected void destroyApp(boolean unconditional) {
        // run loops only while loop is its own thread, so clearing it ends the game thread at its
        // next check.
        loop = null;
    }

    /**
     * Runs on the splash thread once the splash is over: the clock and the texts. Stages are read
     * when each starts.
     */
    public void loadGame() {
        clock = new Stopwatch(null);
        clock.resume();
        String all = readText("/texts.txt");
        // Entries have the form "#id", a newline, then the body up to the next newline that a '#'
        // follows. For "#3\nNew game\n#4..." at is 0, line is 2 and end is 11, so texts[3] is "New
        // game" and at moves on to 12. Text before the first '#' is ignored.
        for (int at = all.indexOf('#'); at >= 0 && at < all.length(); ) {
            int line = all.indexOf('\n', at);
            int end = all.indexOf("\n#", line);
            if (end < 0) {
                end = all.length();
            }
            texts[Integer.parseInt(all.substring(at + 1, line).trim())] = all.substring(line + 1, end);
            at = end + 1;
        }
    }

    public void startGame() {
        new SplashCanvas().start(0, true, Display.getDisplay(this), this);
    }

    /**
     * Called by the splash when it is done: from here on the one TitleCanvas shows every screen.
     */
    public void exitApp() {
        // The canvas and the game thread are made once; a later call only returns to the menu.
        if (title == null) {
            title = new TitleCanvas();
        }
        screen = MENU;
        Display.getDisplay(this).setCurrent(title);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * The game loop: one step every 50 ms while not paused.
     */
    public void run() {
        // The loop ends once destroyApp clears loop.
        while (loop == Thread.currentThread()) {
            int start = nowTime();
            if (!paused) {
                // This is the same lock that the static synchronized onKey, onKeyRelease and
                // drawTitle take.
                synchronized (Main.class) {
                    step();
                }
                title.refresh();
            }
            int spent = nowTime() - start;
            try {
                // The sleep makes each pass about 50 ms: a step that took 12 ms sleeps 38. If the
                // time spent is negative or 50 or more, the sleep is 1 ms. While paused, nowTime
                // stands still, so the sleep is the full 50.
                Thread.sleep(spent >= 0 && spent < 50 ? 50 - spent : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void step() {
        if (screen == STORY) {
            scroller.tick();
            // The story ends once its scroller is no longer active, and the first stage starts.
            if (!TextScroller.isActive()) {
                startStage(1);
            }
        } else if (screen == HELP) {
            scroller.tick();
        } else if (screen == RESTART) {
            startStage(stage);
        } else if (screen == PLAY) {
            if (message != null) {
                message.tick();
                // The box closes only when its scroller is idle, its text fully shown and down
                // pressed. pollDir clears the latch even for an up press, so only a fresh down
                // press closes the box.
                if (!TextScroller.isActive() && message.isDone() && pollDir() == 4) {
                    message = null;
                    locked = false;
                }
            } else {
                playTick();
            }
        }
    }

    private static void playTick() {
        tick++;
        // State 18 is the entry state that startStage gives the player, so enemies hold still
        // while he walks in.
        Unit.enemiesFrozen = player.state == 18;
        control();
        // Copying the list first means objects that the tick adds wait for the next tick, and
        // unlinking cannot break this walk.
        GameCanvas[] list = stepping;
        int n = 0;
        for (GameCanvas o = head; o != null; o = o.nextActive()) {
            list[n++] = o;
        }
        for (int i = 0; i < n; i++) {
            GameCanvas o = list[i];
            // Each object is checked again because an earlier one, or its own onEnd, may have
            // removed it during this tick.
            if (o.active) {
                o.onEnd();
            }
            if (o.active) {
                o.checkExpiry();
            }
            if (o instanceof Unit) {
                o.refresh();
            }
        }
        followPlayer();
        // Checked only after every object has stepped; the party as it stands now walks into the
        // next stage.
        if (slideFinished) {
            startParty = partyList();
            startStage(stage + 1);
        } else if (allCaptured) {
            screen = MENU;
        }
    }

    /**
     * Moves the player while a direction is held; a blocked left or right push moves a block, and
     * he does not walk on after it while it slides.
     */
    private static void control() {
        Unit p = player;
        int dir = inputKeys & 15;
        // x & -x keeps the lowest set bit, so one direction wins: up with left held (1 | 8 = 9)
        // gives 1, up.
        dir &= -dir;
        // Only a player in state 1 who is still in the world takes input.
        if (p.state != 1 || !p.active) {
            return;
        }
        // pushed is read only when dir equals pushedDir, which is nonzero only after both were set
        // together. The player waits while the block he pushed that way is still moving.
        if (dir == 0 || dir == pushedDir && pushed.active && pushed.state != 0) {
            p.moving = false;
        } else if (!p.retargetAndGo(dir, true, true) && (dir & 10) != 0) {
            int c = p.col + dirX(dir);
            // Looks for a unit of type 9, subtype 6, at the player's level in the next tile.
            Unit block = (Unit) findEntity(c, p.row, 9, 6, -1, null, p.level);
            int to = c + dirX(dir);
            if (block != null && block.state == 0
                    && !isBlocked(block, to, p.row, tileToFixed(to), tileToFixed(p.row), block.level, true, false)) {
                // The block drops when the floor beyond lies below its level, and the push picks
                // one of four states from that and the direction.
                boolean drops = levelAt(to, p.row, getFloorTile(to, p.row), 32768) < block.level;
                block.setState((byte) (dir == 2 ? (drops ? 4 : 6) : (drops ? 5 : 7)));
                pushed = block;
                pushedDir = dir;
            }
        }
    }

    private static void followPlayer() {
        // The view centres on the player and stays inside the map.
        camX = clampCamera(player.cellX - screenW / 2, mapW * 16 - screenW);
        camY = clampCamera(player.cellY - screenH / 2, mapH * 16 - screenH);
    }

    private static int clampCamera(int v, int max) {
        // When the map is smaller than the screen, max is negative and half of it centres the map.
        // A map 8 tiles wide is 128 px; on a 176 px screen max is -48, so camX is -24 and the map
        // spans x 24 to 152.
        return max < 0 ? max / 2 : v < 0 ? 0 : clampTo(v, max);
    }

    private static int[] partyList() {
        int[] list = new int[3];
        int n = 0;
        // The player goes first and the other heroes still in party follow by index. A player of
        // subtype 2 with hero 0 beside him gives [2, 0].
        list[n++] = player.subtype;
        for (int i = 0; i < 3; i++) {
            if (party[i] != null && party[i] != player) {
                list[n++] = i;
            }
        }
        int[] result = new int[n];
        System.arraycopy(list, 0, result, 0, n);
        return result;
    }

    /**
     * Clears the world and reads /stageN.txt: its size, the floor rows, the object rows, then one
     * line per thing placed: P col row (where the party walks in), U subtype col row [return col
     * row], O subtype col row [variant]. Without such a file the game returns to the menu.
     */
    private static void startStage(int number) {
        String data = readText("/stage" + number + ".txt");
        if (data == null) {
            screen = MENU;
            return;
        }
        // Every slot, list and chain from the last stage is dropped before the new one is read.
        for (int i = 0; i < objects.length; i++) {
            objects[i] = null;
        }
        head = null;
        player = null;
        party[0] = party[1] = party[2] = null;
        Walker.activeCount = 0;
        stage = number;
        stageScore = score;
        slideFinished = allCaptured = locked = false;
        message = null;
        pushedDir = 0;
        revertTick = -1;
        // Each stage line i runs from lines[i] to lines[i + 1] - 1.
        int[] lines = splitLines(data);
        int at = 0;
        // The first line holds the width and height in tiles.
        String[] size = words(data, lines, at++);
        mapW = Integer.parseInt(size[0]);
        mapH = Integer.parseInt(size[1]);
        cells = new GameCanvas[mapW * mapH];
        floor = new byte[mapW * mapH];
        items = new byte[mapW * mapH];
        marks = new boolean[mapW * mapH];
        for (int r = 0; r < mapH; r++, at++) {
            for (int c = 0; c < mapW; c++) {
                // Each floor row must have at least mapW chars.
                floor[r * mapW + c] = (byte) FLOOR_CHARS.indexOf(data.charAt(lines[at] + c));
            }
        }
        for (int r = 0; r < mapH; r++, at++) {
            for (int c = 0; c < mapW; c++) {
                items[r * mapW + c] = OBJECT_TILES[OBJECT_CHARS.indexOf(data.charAt(lines[at] + c))];
            }
        }
        // Each line adds at most one triple, so three ints per line is room enough; it is trimmed
        // later.
        spawns = new int[lines.length * 3];
        int spawnCount = 0;
        long entrance = 0;
        // Pass 0 reads only P lines and places the start party at the entrance, so those heroes
        // come before anything that pass 1 places from the U and O lines.
        for (int pass = 0; pass < 2; pass++) {
            // lines.length - 1 is the number of lines, since the last entry only marks the end.
            for (int i = at; i < lines.length - 1; i++) {
                String[] w = words(data, lines, i);
                // Blank or short lines, the size line among them, are skipped.
                if (w.length < 3) {
                    continue;
                } else if (w[0].equals("P")) {
                    entrance = tileCenter(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    continue;
                }
                int sub = Integer.parseInt(w[1]);
                int c = Integer.parseInt(w[2]);
                int r = Integer.parseInt(w[3]);
                // A hero who walked in with the party is not placed a second time from a U line.
                if (pass == 1 && w[0].equals("U") && !inList(startParty, sub)) {
                    // A return point needs both its column and row, six words in all;
                    // Integer.MIN_VALUE stands for none.
                    int rc = w.length > 5 ? Integer.parseInt(w[4]) : Integer.MIN_VALUE;
                    int rr = w.length > 5 ? Integer.parseInt(w[5]) : Integer.MIN_VALUE;
                    Unit.create((byte) sub, c, r, rc, rr);
                    // Only enemies that have a return point are kept for spawnUnit.
                    if (rc != Integer.MIN_VALUE) {
                        spawns[spawnCount++] = sub;
                        spawns[spawnCount++] = rc;
                        spawns[spawnCount++] = rr;
                    }
                } else if (pass == 1 && w[0].equals("O")) {
                    // The object stands at the tile centre, at the floor's level there.
                    GameCanvas o = GameCanvas.spawn((byte) sub, tileCenter(c, r), levelAt(c, r, getFloorTile(c, r), 32768));
                    o.variant = w.length > 4 ? Integer.parseInt(w[4]) : 0;
                }
            }
            // The party that this stage starts with walks in first, the player ahead.
            for (int i = 0; pass == 0 && i < startParty.length; i++) {
                Unit hero = new Unit((byte) startParty[i], Integer.MIN_VALUE, Integer.MIN_VALUE);
                party[startParty[i]] = hero;
                hero.place(entrance);
            }
        }
        // Trimmed so that spawnUnit sees only real triples.
        int[] placed = new int[spawnCount];
        System.arraycopy(spawns, 0, placed, 0, spawnCount);
        spawns = placed;
        // Some hero must have become the player by now, from the party or from a U line.
        party[player.subtype] = player;
        // A player in state 14 keeps that state; any other goes into entry state 18.
        if (player.state != 14) {
            player.setState((byte) 18);
        }
        screen = PLAY;
        followPlayer();
    }

    private static boolean inList(int[] list, int value) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    /** Start offsets of the lines of text, the text's length last. */
    private static int[] splitLines(String text) {
        int n = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            n++;
        }
        int[] starts = new int[n + 1];
        n = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            starts[n++] = i + 1;
        }
        starts[n] = text.length() + 1;
        return starts;
    }

    private static String[] words(String text, int[] lines, int line) {
        // trim also removes a trailing carriage return. Words are split at every single space, so
        // two spaces in a row give an empty word: "U 3 4 5" gives four words.
        String s = text.substring(lines[line], lines[line + 1] - 1).trim();
        int n = s.length() == 0 ? 0 : 1;
        for (int i = s.indexOf(' '); i >= 0; i = s.indexOf(' ', i + 1)) {
            n++;
        }
        String[] w = new String[n];
        for (int i = 0, from = 0; i < n; i++) {
            int to = s.indexOf(' ', from);
            w[i] = s.substring(from, to < 0 ? s.length() : to);
            from = to + 1;
        }
        return w;
    }

    /**
     * Reads the whole resource and decodes it as UTF-8. A missing resource or any exception gives
     * null, which startStage takes as no such stage.
     */
    static String readText(String name) {
        try {
            InputStream in = GameCanvas.openResource(Main.class, name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            // No image, or an image that cannot be read, gives null; the title draw skips a null
            // image.
            return null;
        }
    }

    /** Milliseconds of game time, standing still while paused. */
    static int nowTime() {
        // Until loadGame makes the clock, time is 0.
        if (clock == null) {
            return 0;
        }
        clock.updateElapsed();
        return clock.getElapsed();
    }

    /** The time of the last key press on the nowTime base, 0 before the first. */
    static int lastInput() {
        return lastInputTime;
    }

    static void onShow() {
        paused = false;
        if (clock != null) {
            clock.resume();
        }
    }

    static void onHide() {
        paused = true;
        if (clock != null) {
            clock.pause();
        }
    }

    /**
     * A screen set through nextState takes effect only here, once, and clears the flag.
     */
    static void applyState() {
        if (stateChanged) {
            stateChanged = false;
            screen = nextState;
        }
    }

    static int currentStage() {
        return stage;
    }

    // ---------------------------------------------------------------- keys

    private static int keyBit(int code) {
        // Several codes map to each soft key. The number keys come next, and only then the
        // canvas's game actions.
        if (code == -6 || code == -21 || code == 21) {
            return SOFT_LEFT;
        } else if (code == -7 || code == -22 || code == 22 || code == -11) {
            return SOFT_RIGHT;
        }
        switch (code) {
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM6:
                return 2;
            case Canvas.KEY_NUM8:
                return 4;
            case Canvas.KEY_NUM4:
                return 8;
            case Canvas.KEY_NUM5:
                return FIRE;
            default:
                break;
        }
        int action = 0;
        try {
            // Any exception leaves action 0, so the key gets no bit.
            action = title.getGameAction(code);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.RIGHT:
                return 2;
            case Canvas.DOWN:
                return 4;
            case Canvas.LEFT:
                return 8;
            case Canvas.FIRE:
                return FIRE;
            default:
                return 0;
        }
    }

    static synchronized void onKey(int code) {
        lastInputTime = nowTime();
        int bit = keyBit(code);
        inputKeys |= bit;
        // Up and down are also latched, so a short tap between two steps still reaches pollDir.
        if (bit == 1 || bit == 4) {
            pressedDir = bit;
        }
        if (screen == MENU) {
            if (bit == 1 || bit == 4) {
                // Adding 2 modulo 3 steps back one: up from item 0 gives 2, and down from item 2
                // gives 0.
                menuIndex = (menuIndex + (bit == 4 ? 1 : 2)) % 3;
            } else if (bit == FIRE || bit == SOFT_LEFT) {
                choose();
            }
        } else if (screen == STORY) {
            // Fire or the right soft key skips the story to the first stage; any other mapped key
            // moves the text on.
            if (bit == FIRE || bit == SOFT_RIGHT) {
                startStage(1);
            } else if (bit != 0) {
                scroller.advance();
            }
        } else if (screen == HELP) {
            if (bit == SOFT_RIGHT) {
                screen = MENU;
            }
        } else if (message == null && player != null) {
            if (bit == SOFT_RIGHT) {
                screen = MENU;
            } else if (bit == SOFT_LEFT) {
                nextHero();
            } else if (bit == FIRE && player.state == 1) {
                // Fire sends a Walker from the player's projected position along the angle he
                // faces.
                Walker.create(player, player.projectedPosition(), directionAngle(player.direction), 24576, false, true);
            }
        }
        // Every key press redraws the screen.
        repaint(true);
    }

    static synchronized void onKeyRelease(int code) {
        // A key that maps to no bit clears nothing.
        inputKeys &= ~keyBit(code);
    }

    private static void choose() {
        if (menuIndex == 0) {
            // A new game starts from score 0 with no party carried in, so stage 1 takes its heroes
            // from its U lines.
            score = 0;
            startParty = new int[0];
            openText(STORY, 1);
        } else if (menuIndex == 1) {
            openText(HELP, 2);
        } else {
            Display.getDisplay(midlet).setCurrent(new ExitCanvas());
        }
    }

    /** The story page (mode 1, scrolling by itself) or the help page (mode 0, line by line). */
    private static void openText(int page, int id) {
        scroller = new TextScroller(page == STORY ? 1 : 0);
        scroller.prefixed = page == STORY;
        // The text box is the canvas size less 8 px each way.
        scroller.setPosition(packXY(title.getWidth() - 8, title.getHeight() - 8), title.getWidth() - 8, 0, 0);
        scroller.setText(texts[id]);
        screen = page;
        pressedDir = 0;
    }

    private static void nextHero() {
        // Tries the next two subtypes in turn: player 2 tries 0, then 1. Heroes who are missing,
        // inactive or in state 17 are skipped; if none is left the player stays.
        for (int i = 1; i < 3; i++) {
            Unit u = party[(player.subtype + i) % 3];
            if (u != null && u.active && u.state != 17) {
                player = u;
                return;
            }
        }
    }

    /** The direction pressed since the last call (1 up, 4 down), or 0. */
    static int pollDir() {
        int dir = pressedDir;
        pressedDir = 0;
        return dir;
    }

    /** Now, or -1 while fewer than delay ms have passed since last. */
    static int pollDelay(int last, int delay) {
        int now = nowTime();
        // With last at 1000 and delay 300, a call at 1200 gives -1 and one at 1300 gives 1300.
        return now - last >= delay ? now : -1;
    }

    // ---------------------------------------------------------------- drawing

    static void repaint(boolean full) {
        // full is ignored: every call refreshes the whole canvas.
        if (title != null) {
            title.refresh();
        }
    }

    static void repaintAll() {
        repaint(true);
    }

    static synchronized void drawTitle(Graphics g, int w, int h) {
        // The Graphics and size kept here are what setFrame and endFrame work on for the rest of
        // this frame.
        graphics = g;
        screenW = w;
        screenH = h;
        frameCounter++;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (screen == MENU) {
            if (TitleCanvas.titleImage != null) {
                g.drawImage(TitleCanvas.titleImage, w / 2, 8, Graphics.TOP | Graphics.HCENTER);
            }
            Font font = font(1);
            for (int i = 0; i < 3; i++) {
                g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
                // Menu rows stand the font's height plus 6 px apart, from the screen's middle
                // down.
                g.drawString(texts[3 + i], w / 2, h / 2 + i * (font.getHeight() + 6), Graphics.TOP | Graphics.HCENTER);
            }
        } else if (screen == STORY || screen == HELP) {
            scroller.draw(g, w, h);
        } else if (player != null) {
            drawStage(g);
            drawObjects(g);
            g.setColor(0xffffff);
            g.setFont(font(0));
            g.drawString(texts[6] + score, 2, 2, Graphics.TOP | Graphics.LEFT);
            // One square per hero at the top right: an outline for state 17, filled for any other.
            for (int i = 0; i < 3; i++) {
                if (party[i] != null) {
                    g.setColor(UNIT_COLORS[i]);
                    if (party[i].state == 17) {
                        g.drawRect(w - 40 + i * 12, 3, 8, 8);
                    } else {
                        g.fillRect(w - 40 + i * 12, 3, 9, 9);
                    }
                }
            }
            if (message != null) {
                message.draw(g, w, h);
            }
        }
    }

    private static void drawStage(Graphics g) {
        for (int r = 0; r < mapH; r++) {
            for (int c = 0; c < mapW; c++) {
                int i = r * mapW + c;
                byte t = floor[i];
                int x = c * 16 - camX;
                // A tile's height in storeys lifts it 16 px per storey. A wall (height 2) lifts 32
                // px, and the darker front, 32 px tall, fills the gap below its top.
                int lift = limitOf(t, false) * 16;
                int y = r * 16 - camY - lift;
                int color = t < TILE_COLORS.length ? TILE_COLORS[t] : 0x806040;
                // Halving each channel darkens the colour, and the mask stops bits from spilling
                // into the next channel: 0x7a7a7a becomes 0x3d3d3d.
                int shade = color >> 1 & 0x7f7f7f;
                g.setColor(shade);
                g.fillRect(x, y + 16, 16, lift);
                g.setColor(color);
                g.fillRect(x, y, 16, 16);
                if (isRampTile(t)) {
                    g.setColor(shade);
                    g.drawLine(x, y + 5, x + 15, y + 5);
                    g.drawLine(x, y + 10, x + 15, y + 10);
                }
                if (marks[i]) {
                    g.setColor(0);
                    g.drawLine(x + 3, y + 2, x + 12, y + 13);
                }
                int item = items[i];
                if (item != 0) {
                    // Arrows are grey, 17 red, collectibles yellow, 33 and the used box brown, 34
                    // and 35 black, pickups green, 38 cyan and any other tile white.
                    g.setColor(item >= 13 && item <= 16 ? 0xc0c0c0 : item == 17 ? 0xff0000 : isCollectibleTile((byte) item)
                            ? 0xffff00 : item == 33 || item == BOX_USED ? 0x996633 : item == 34 || item == 35 ? 0
                            : isPickupTile((byte) item) ? 0x00ff00 : item == 38 ? 0x00ffff : 0xffffff);
                    if (item >= 13 && item <= 16) {
                        // Arrow tiles 13 to 16 become the directions 1, 2, 4 and 8: up, right,
                        // down and left.
                        int d = 1 << item - 13;
                        g.drawLine(x + 8, y + 8, x + 8 + dirX(d) * 6, y + 8 + dirY(d) * 6);
                        g.fillRect(x + 6 + dirX(d) * 5, y + 6 + dirY(d) * 5, 4, 4);
                    } else {
                        g.fillRect(x + 4, y + 4, 8, 8);
                    }
                }
            }
        }
    }

    /** The active objects in list order, so back to front. */
    private static void drawObjects(Graphics g) {
        for (GameCanvas o = head; o != null; o = o.nextActive()) {
            int x = o.cellX - camX;
            int y = o.cellY - camY;
            if (o instanceof Unit) {
                Unit u = (Unit) o;
                // The square stands with its bottom at the unit's point, lifted by getBonus.
                int s = u.getBodySize();
                if (u.subtype == 0 && u == player && revertTick != -1) {
                    s /= 2;
                }
                g.setColor(UNIT_COLORS[u.subtype]);
                // State 17 shows as an outline, and state 16 blinks between outline and fill.
                if (u.state == 17 || u.state == 16 && frameCounter % 2 == 0) {
                    g.drawRect(x - s / 2, y - s + u.getBonus(), s, s);
                } else {
                    g.fillRect(x - s / 2, y - s + u.getBonus(), s, s);
                }
                // A dot marks the way the unit faces; it is white for the player.
                if (u.isPlaced() || u.isWalking()) {
                    g.setColor(u == player ? 0xffffff : 0);
                    g.fillRect(x - 1 + dirX(u.direction) * s / 3, y - s / 2 - 1 + dirY(u.direction) * s / 3, 3, 3);
                }
            } else if (o instanceof Walker) {
                Walker w = (Walker) o;
                if (w.startX >= 0) {
                    // A stopped walker shows the enemy it defeated: 16 is subtype 3, 18 subtype 4.
                    g.setColor(UNIT_COLORS[w.startX == 16 ? 3 : 4] >> 1 & 0x7f7f7f);
                    g.fillRect(x - 8, y - 6, 16, 6);
                } else {
                    g.setColor(w.placed ? 0x808080 : 0xffffff);
                    g.fillRect(x - 1, y - 1, 3, 3);
                }
            } else if (o.subtype == 16) {
                g.setColor(o.state == 1 ? 0x808080 : 0xf0f0d0);
                g.fillArc(x - 4, y - 10, 8, 10, 0, 360);
            } else if (o.subtype == 9 || o.subtype == 10) {
                // These objects take their colour from variant, which a stage O line sets.
                g.setColor(o.variant);
                g.fillRect(x - 6, y - 14, 12, 4);
            } else if (o.subtype != 17) {
                // Subtype 17 is not drawn; subtype 15 takes its ring colour from the unit colour
                // at variant.
                g.setColor(o.subtype == 1 ? 0xff0000 : o.subtype == 15 ? UNIT_COLORS[o.variant] : 0xffffc0);
                g.drawArc(x - 5, y - 10, 10, 10, 0, 360);
            }
        }
    }

    private static Font font(int id) {
        // Font 1 is bold and any other id plain, always the small system face.
        return Font.getFont(Font.FACE_SYSTEM, id == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    // ---------------------------------------------------------------- text

    /**
     * Opens a message box over the play screen; the world stands still until it closes.
     */
    static void showMessage(int id) {
        // An id with no text opens nothing and leaves the game running.
        if (texts[id] == null) {
            return;
        }
        message = new TextScroller(2);
        // The box is three lines tall, each the font's height plus 6 px.
        message.setPosition(packXY(screenW - 8, 3 * (charWidth(0) + 6) + 1), screenW - 8, 0, 0);
        message.setText(texts[id]);
        locked = true;
        pressedDir = 0;
    }

    /**
     * Clips and moves the current Graphics to a text box of the size that position packs, centred
     * across and standing at the bottom of height.
     */
    static void setFrame(long position, int x, int height) {
        int w = getX(position);
        int h = getY(position);
        // The box is centred across the screen and ends 4 px above height. With screenW 176, a box
        // 168 wide and x 0, frameX is 4; with height 208 and a box 100 tall, frameY is 104.
        frameX = x + (screenW - w) / 2;
        frameY = height - h - 4;
        // The Graphics stays moved and clipped until endFrame, so each setFrame needs an endFrame
        // after it.
        graphics.translate(frameX, frameY);
        graphics.setClip(0, 0, w, h);
        graphics.setColor(0x101040);
        graphics.fillRect(0, 0, w, h);
    }

    static void endFrame() {
        graphics.translate(-frameX, -frameY);
        // The clip goes back to the whole screen, not to whatever clip came before.
        graphics.setClip(0, 0, screenW, screenH);
    }

    /**
     * Draws count lines from line first, the text of which starts at offset; line i is lengths[i]
     * chars long. A progress of -1 draws whole lines, else that many chars of the one line.
     */
    static void drawText(Graphics g, int x, int y, String text, int offset, short[] lengths, int progress,
            int first, int count, int font, int width, int anchor) {
        g.setColor(0xffffff);
        g.setFont(font(font));
        // Drawing stops after count lines, or at the first negative length.
        for (int i = first; i < first + count && lengths[i] >= 0; i++) {
            int end = Math.min(offset + lengths[i], text.length());
            String line = text.substring(offset, end).trim();
            // Every drawn line longer than progress is cut to progress chars.
            if (progress >= 0 && progress < line.length()) {
                line = line.substring(0, progress);
            }
            g.drawString(line, x, y, anchor);
            // Lines stand the font's height plus 6 px apart, as the menu rows do.
            y += charWidth(font) + 6;
            // The offset moves by the untrimmed length, so spaces removed by trim do not shift the
            // next line.
            offset = end;
        }
    }

    /** The font of the line that starts at pos: every line keeps the box's font. */
    static int nextChar(int font, String text, int pos, int boxFont, int width) {
        return boxFont;
    }

    /** The line height of a font. */
    static int charWidth(int font) {
        return font(font).getHeight();
    }

    /**
     * How many chars from pos fit in width pixels, broken after a space or at a newline, which the
     * count takes in.
     */
    static int measureChar(int font, int width, String text, int pos) {
        Font f = font(font);
        // The last space seen, where a line that grows too wide breaks.
        int space = -1;
        for (int end = pos; end < text.length(); end++) {
            char c = text.charAt(end);
            if (c == '\n') {
                // The newline counts towards this line, so the next line begins after it.
                return end + 1 - pos;
            }
            if (f.substringWidth(text, pos, end + 1 - pos) > width) {
                // If "the cat" gets too wide at the "a", the space at 3 makes the line "the ". A
                // word wider than the whole box, with no space before it, still gives at least one
                // char, so the text always moves on.
                return space >= 0 ? space + 1 - pos : Math.max(1, end - pos);
            }
            if (c == ' ') {
                space = end;
            }
        }
        return text.length() - pos;
    }

    /** Where c first stands in the text from start up to end, or -1. */
    static int markChar(String text, char c, int start, int end) {
        // A char that is not found gives -1, which is below end, so -1 comes back either way.
        int at = text.indexOf(c, start);
        return at < end ? at : -1;
    }

    static boolean showPrefix() {
        return true;
    }

    static void onScrollEnd() {
        playSound(1);
    }

    static int scaledStep(int v, int min) {
        // Raises v to at least min; there is no upper bound.
        return v < min ? min : v;
    }

    static int clampTo(int v, int max) {
        // Caps v at max; there is no lower bound.
        return v > max ? max : v;
    }

    // ---------------------------------------------------------------- sound

    static void playSound(int id) {
        // Each sound id is a tone two semitones above the last, starting from MIDI note 60: id 5
        // plays note 70 for 80 ms.
        tone(60 + id * 2, 80);
    }

    static void playAlarm() {
        tone(84, 200);
    }

    private static void tone(int note, int duration) {
        if (soundOn) {
            try {
                // Plays at volume 60 of 100; any error, even one where no tone can be played, is
                // dropped.
                Manager.playTone(note, duration, 60);
            } catch (Throwable e) {
            }
        }
    }

    // ---------------------------------------------------------------- geometry and chance

    static long packXY(int x, int y) {
        // y is masked so that a negative y does not fill the high half: packXY(1, -1) gives
        // 0x00000001FFFFFFFF. getY casts it back to -1, and getX uses a signed shift, so a
        // negative x also comes back.
        return (long) x << 32 | y & 0xffffffffL;
    }

    static int getX(long key) {
        return (int) (key >> 32);
    }

    static int getY(long key) {
        return (int) key;
    }

    static long addPositions(long a, long b) {
        return packXY(getX(a) + getX(b), getY(a) + getY(b));
    }

    static long subtractPositions(long a, long b) {
        return packXY(getX(a) - getX(b), getY(a) - getY(b));
    }

    private static int sin(int angle) {
        // Any angle is first brought into 0 to 359: -30 becomes 330, that becomes -sin(150), which
        // is -sin(30), or -2048.
        angle = (angle % 360 + 360) % 360;
        if (angle > 180) {
            return -sin(angle - 180);
        }
        return SINES[angle > 90 ? 180 - angle : angle];
    }

    /** key moved distance units along angle (degrees, y down: right 0, down 90). */
    static long offsetPosition(long key, int angle, int distance) {
        // sin(angle + 90) is the cosine, and >> 12 takes out the 4096 scale. At angle 0 with
        // distance 65536, x grows by exactly one tile and y stays put.
        return packXY(getX(key) + (int) ((long) sin(angle + 90) * distance >> 12),
                getY(key) + (int) ((long) sin(angle) * distance >> 12));
    }

    /** The angle of a vector in degrees, 0 to 359, y down. */
    static int angleOf(long vector) {
        long x = getX(vector);
        long y = getY(vector);
        long ax = x < 0 ? -x : x;
        long ay = y < 0 ? -y : y;
        int a = 0;
        // a rises while sin(a) * |x| < cos(a) * |y|, so it stops at the first whole degree at or
        // past the vector's slope. For (1, 1) both sides meet at 45 and the loop stops there.
        while (a < 90 && (long) SINES[a] * ax < (long) SINES[90 - a] * ay) {
            a++;
        }
        if (x < 0) {
            a = 180 - a;
        }
        // The quadrant is set after: (-1, -1) gives 45, then 135, then 225, up and to the left.
        // The zero vector gives 0.
        return y < 0 ? (360 - a) % 360 : a;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static boolean isWithin(long a, long b, int range) {
        long dx = getX(a) - getX(b);
        long dy = getY(a) - getY(b);
        // Squaring in long keeps distances of many tiles in world units from overflowing an int.
        return dx * dx + dy * dy <= (long) range * range;
    }

    /** The centre of a tile column or row. */
    static int tileToFixed(int col) {
        // Column 3 gives 3 * 65536 + 32768 = 229376, the middle of the tile.
        return (col << 16) + 32768;
    }

    static long tileCenter(int col, int row) {
        return packXY(tileToFixed(col), tileToFixed(row));
    }

    static int dirX(int dir) {
        return dir == 2 ? 1 : dir == 8 ? -1 : 0;
    }

    static int dirY(int dir) {
        return dir == 4 ? 1 : dir == 1 ? -1 : 0;
    }

    /** The direction of the longer axis of a vector, 0 for none. */
    static int directionOf(int dx, int dy) {
        // A tie goes to the vertical axis: (3, -3) gives 1, up.
        if (abs(dx) > abs(dy)) {
            return dx > 0 ? 2 : 8;
        }
        return dy > 0 ? 4 : dy < 0 ? 1 : 0;
    }

    static int directionAngle(int dir) {
        // Right, or any value that is not a direction, gives 0.
        return dir == 1 ? 270 : dir == 4 ? 90 : dir == 8 ? 180 : 0;
    }

    /** 0 to 3, the sprite row of a direction. */
    static int angleFrom(int dir) {
        // Left, or any value that is not a direction, gives 3.
        return dir == 1 ? 0 : dir == 2 ? 1 : dir == 4 ? 2 : 3;
    }

    static int rotateCW(int dir) {
        // The bits turn 1, 2, 4, 8 and back to 1: up, right, down, left.
        return dir == 8 ? 1 : dir << 1;
    }

    static int rotateCCW(int dir) {
        return dir == 1 ? 8 : dir >> 1;
    }

    static int randomDirection() {
        return 1 << random(4);
    }

    static int random(int n) {
        // The unsigned shift clears the sign bit, so the remainder is never negative.
        return n <= 0 ? 0 : (Stopwatch.nextRandom() >>> 1) % n;
    }

    static boolean randomBoolean() {
        return random(2) == 0;
    }

    static void nextRoll() {
        lastRoll = random(Integer.MAX_VALUE);
    }

    /** 16 steps make a tile. */
    static int scaleStep(int d) {
        return d * 4096;
    }

    static int heightToLevel(int height) {
        // One storey is 4096 level units.
        return height << 12;
    }

    static int levelOf(int level) {
        // A signed shift rounds down, so -1 gives -1, not 0.
        return level >> 12;
    }

    /** The way a tile faces: a wall's face looks down, towards the viewer. */
    static int angleTo(int col, int row) {
        return isReverse(getFloorTile(col, row)) ? 90 : 0;
    }

    /** The terrain that faces the other way from angle: a wall behind a downward face. */
    static byte oppositeTerrain(int angle) {
        // 270 and -90 both give WALL; every other angle gives GROUND.
        return (angle + 360) % 360 == 270 ? WALL : GROUND;
    }

    // ---------------------------------------------------------------- world

    static GameCanvas firstEntity() {
        return head;
    }

    static GameCanvas firstInCell(int col, int row) {
        // Outside the map there is no chain, so this gives null.
        return isValidTile(col, row) ? cells[row * mapW + col] : null;
    }

    /** Puts an object into the active list by sortKey, searching on from before when it can. */
    static void insertObject(GameCanvas obj, GameCanvas before, GameCanvas after) {
        int key = obj.sortKey();
        // The hint is used only if it is still listed and sorts no later than obj; otherwise the
        // search starts at head.
        GameCanvas prev = before != null && before.active && before.sortKey() <= key ? before : null;
        GameCanvas next = prev == null ? head : prev.nextActive();
        // Equal keys go after the ones already listed, so among equals the newest is drawn last,
        // on top.
        while (next != null && next.sortKey() <= key) {
            prev = next;
            next = next.nextActive();
        }
        GameCanvas.link(prev, obj);
        GameCanvas.link(obj, next);
        if (prev == null) {
            head = obj;
        }
    }

    static void unlinkObject(GameCanvas obj) {
        GameCanvas prev = obj.prev;
        GameCanvas next = obj.nextActive();
        GameCanvas.link(prev, next);
        if (head == obj) {
            head = next;
        }
        // Clearing obj's own links lets a removed object hold no neighbours.
        obj.prev = null;
        GameCanvas.link(obj, null);
    }

    /** Chains an object at the head of its tile; the last in a chain holds the floor tile. */
    private static void linkCell(GameCanvas obj) {
        if (!isValidTile(obj.col, obj.row)) {
            obj.linkIndex = GROUND;
            return;
        }
        int i = obj.row * mapW + obj.col;
        // The chain's tail holds the floor tile (zero or more), and every other link holds -(slot
        // + 1) of the next object. An object pushed onto a head in slot 5 gets -6. Off the map it
        // gets GROUND.
        obj.linkIndex = cells[i] == null ? floor[i] : (byte) -(cells[i].slot + 1);
        cells[i] = obj;
    }

    private static void unlinkCell(GameCanvas obj, int col, int row) {
        if (!isValidTile(col, row)) {
            return;
        }
        int i = row * mapW + col;
        if (cells[i] == obj) {
            // Removing the head moves the head on to the next object.
            cells[i] = obj.getParent();
            return;
        }
        for (GameCanvas o = cells[i]; o != null; o = o.getParent()) {
            if (o.getParent() == obj) {
                // The object in front takes over obj's link, which splices obj out. If obj was the
                // tail, that object now holds the floor tile.
                o.linkIndex = obj.linkIndex;
                return;
            }
        }
    }

    /** Keeps col, row and the tile chains right after a move; a new tile is released and touched. */
    static void moveObject(GameCanvas obj, long oldKey) {
        // >> 16 turns world units into tiles: x 229376 lies in column 3.
        int oldCol = getX(oldKey) >> 16;
        int oldRow = getY(oldKey) >> 16;
        int col = getX(obj.key) >> 16;
        int row = getY(obj.key) >> 16;
        // Moving within a tile changes no chain and calls neither onRelease nor onTouch.
        if (col == oldCol && row == oldRow) {
            return;
        }
        unlinkCell(obj, oldCol, oldRow);
        obj.col = col;
        obj.row = row;
        linkCell(obj);
        // The old tile is released only after the chains have changed, and before the new tile is
        // touched.
        obj.onRelease(oldCol, oldRow);
        obj.onTouch(col, row);
    }

    /** Adds a new object: a slot, then the list and its tile through dispatch, then onStart. */
    static void refreshObject(GameCanvas obj) {
        if (obj.active) {
            return;
        }
        int slot = 0;
        while (slot < objects.length && objects[slot] != null) {
            slot++;
        }
        // With all 128 slots taken, the object is quietly not added and stays inactive.
        if (slot == objects.length) {
            return;
        }
        objects[slot] = obj;
        obj.slot = slot;
        obj.active = true;
        obj.col = getX(obj.key) >> 16;
        obj.row = getY(obj.key) >> 16;
        // col and row are set first, since the tile chain is chosen from them.
        obj.dispatch();
        obj.onStart();
    }

    static void registerObject(GameCanvas obj) {
        insertObject(obj, null, null);
        linkCell(obj);
    }

    /** The first hero that a stage places is the player. */
    static void registerUnit(Unit unit) {
        registerObject(unit);
        // startStage clears player, so the first placed hero of each stage takes the role.
        if (player == null && unit.isPlaced()) {
            player = unit;
        }
    }

    static void registerWalker(Walker walker) {
        registerObject(walker);
    }

    /** Takes an object out of the world and runs its act() once. */
    static void removeEntity(GameCanvas obj) {
        // An object that was removed already is left alone, so act runs once.
        if (!obj.active) {
            return;
        }
        unlinkObject(obj);
        unlinkCell(obj, obj.col, obj.row);
        objects[obj.slot] = null;
        obj.active = false;
        // act runs after the object has left the list, its tile and its slot.
        obj.act();
    }

    static void moveEntity(GameCanvas obj, int x, int y, boolean flag) {
        // Only the new position counts; flag is ignored.
        obj.relocate(packXY(x, y));
    }

    /**
     * The first object in the tile that matches; -1 matches any type, subtype, state or level,
     * and a level matches within half a storey.
     */
    static GameCanvas findEntity(int col, int row, int type, int subtype, int state, GameCanvas exclude, int level) {
        for (GameCanvas o = firstInCell(col, row); o != null; o = o.getParent()) {
            if (o != exclude && (type == -1 || o.type == type) && (subtype == -1 || o.subtype == subtype)
                    && (state == -1 || o.state == state) && (level == -1 || abs(o.level - level) < 2048)) {
                return o;
            }
        }
        return null;
    }

    /** Whether a position at a level is on the screen, widened by the margins. */
    static boolean checkBounds(long key, int level, int marginX, int marginY) {
        int x = (getX(key) >> 12) - camX;
        // >> 12 turns world units into pixels, since a tile is 65536 units and 16 px. Each storey
        // raises the point 16 px: level 4096 takes 65536 units, 16 px, off y.
        int y = (getY(key) - 16 * level >> 12) - camY;
        return x > -(marginX >> 12) && x < screenW + (marginX >> 12) && y > -(marginY >> 12) && y < screenH + (marginY >> 12);
    }

    static boolean isValidPosition(long key) {
        return isInsideMap(getX(key), getY(key));
    }

    static boolean isInsideMap(int x, int y) {
        return x >= 0 && y >= 0 && isValidTile(x >> 16, y >> 16);
    }

    static boolean isValidTile(int col, int row) {
        return col >= 0 && row >= 0 && col < mapW && row < mapH;
    }

    /** Respawns at a return point the enemy that the stage placed with it. */
    static void spawnUnit(int col, int row) {
        for (int i = 0; i + 2 < spawns.length; i += 3) {
            if (spawns[i + 1] == col && spawns[i + 2] == row) {
                // The new enemy keeps the same return point, so it can come back again after its
                // next defeat.
                Unit.create((byte) spawns[i], col, row, col, row);
                return;
            }
        }
    }

    // ---------------------------------------------------------------- stage and tiles

    static int getAttribute(int type, int subtype, int index) {
        if (type == 9) {
            // Five values per subtype: subtype 3 has speed UNIT_ATTRIBUTES[3 * 5 + 2], 150.
            return UNIT_ATTRIBUTES[subtype * 5 + index];
        }
        // Other types have only a lifetime, at index 0; any other index, or a subtype past the
        // table, gives 0.
        return index == 0 && subtype < LIFETIMES.length ? LIFETIMES[subtype] : 0;
    }

    /** The floor tile; outside the map everything is wall. */
    static byte getFloorTile(int col, int row) {
        // The wall's height, 2 storeys, keeps units and paths at the map's edge.
        return isValidTile(col, row) ? floor[row * mapW + col] : WALL;
    }

    static void setFloorTile(int col, int row, byte tile, boolean redraw) {
        if (!isValidTile(col, row)) {
            return;
        }
        floor[row * mapW + col] = tile;
        GameCanvas last = null;
        for (GameCanvas o = firstInCell(col, row); o != null; o = o.getParent()) {
            last = o;
        }
        if (last != null) {
            // The chain's tail keeps the floor tile in its linkIndex, so it has to follow the
            // change.
            last.linkIndex = tile;
        }
        if (redraw) {
            redrawTile(col, row);
        }
    }

    static byte getObjectTile(int col, int row) {
        return isValidTile(col, row) ? items[row * mapW + col] : 0;
    }

    static void setObjectTile(int col, int row, byte tile) {
        if (isValidTile(col, row)) {
            items[row * mapW + col] = tile;
        }
    }

    static void redrawTile(int col, int row) {
        repaint(false);
    }

    /** The height of a tile in storeys; with top, a ramp's upper end. */
    static int limitOf(byte tile, boolean top) {
        // A ramp has height 0 at its foot and 1 at its top.
        return HEIGHTS[tile] + (top && isRampTile(tile) ? 1 : 0);
    }

    /**
     * The level at a point of a tile: its height, rising one storey up a ramp from its bottom to
     * its top edge, and carried by a lift on a lift pad.
     */
    static int levelAt(int col, int row, byte tile, int yInTile) {
        int level = heightToLevel(limitOf(tile, false));
        if (isRampTile(tile)) {
            // Additive binds tighter than shift, so this is (65536 - y in tile) >> 4. At the
            // tile's top edge it adds 4096 (one storey), at its centre 2048, and at its bottom
            // edge almost 0.
            level += 65536 - (yInTile & 0xffff) >> 4;
        } else if (isTransformTile(tile)) {
            Unit lift = (Unit) findEntity(col, row, 9, 7, -1, null, -1);
            if (lift != null) {
                // Eight bits up: a liftPosition of 16 is 4096, one storey.
                level += lift.liftPosition << 8;
            }
        }
        return level;
    }

    /** True where a point at that level cannot be: outside the map, or in terrain above it. */
    static boolean canStep(byte tile, int col, int row, int x, int y, int level) {
        // A point is blocked when the floor there lies more than half a storey above the level.
        // From level 0 a wall (8192) blocks, but a ramp's centre (2048) does not.
        return !isValidTile(col, row) || levelAt(col, row, tile, y) > level + 2048;
    }

    /** Terrain, and with objects set any solid object in the tile other than the unit. */
    static boolean isBlocked(Unit unit, int col, int row, int x, int y, int level, boolean objects, boolean b) {
        if (canStep(getFloorTile(col, row), col, row, x, y, level)) {
            return true;
        }
        // With objects false no object is checked; any solid object in the tile but the unit
        // blocks it.
        for (GameCanvas o = objects ? firstInCell(col, row) : null; o != null; o = o.getParent()) {
            if (o != unit && o.isSolid()) {
                return true;
            }
        }
        return false;
    }

    static boolean isDirectionBlocked(Unit unit, int dir) {
        int col = unit.col + dirX(dir);
        int row = unit.row + dirY(dir);
        // The tile beside the unit is tested at its centre, at the unit's level, objects included.
        return isBlocked(unit, col, row, tileToFixed(col), tileToFixed(row), unit.level, true, false);
    }

    static boolean isBlocked(byte tile) {
        return tile == BLOCK;
    }

    static boolean isOpen(byte tile) {
        return tile == RAMP;
    }

    static boolean isWall(byte tile) {
        return tile == WALL;
    }

    static boolean isReverse(byte tile) {
        return tile == FACE;
    }

    static boolean isHorizontal(byte tile) {
        return !isRampTile(tile);
    }

    static boolean isFreeTile(byte tile) {
        return tile == GROUND;
    }

    static boolean isAllied(byte variant) {
        // Even variants count as allied.
        return (variant & 1) == 0;
    }

    static boolean isRampTile(byte tile) {
        return tile == RAMP;
    }

    static boolean isRaisedTile(byte tile) {
        return tile == SWITCH_HIGH || tile == PAD_HIGH;
    }

    static boolean isTransformTile(byte tile) {
        return tile == PAD_LOW || tile == PAD_HIGH;
    }

    static boolean isSlideTile(byte tile) {
        return tile == EXIT;
    }

    static boolean isPickupTile(byte tile) {
        return tile == 36 || tile == 37;
    }

    static boolean isCollectibleTile(byte tile) {
        return tile == 22 || tile == 23;
    }

    static boolean isAttractorTile(byte tile) {
        return tile >= 13 && tile <= 17;
    }

    /** A shot breaks the block it hit from below. */
    static void carve(long key, int level, int col, int row, byte tile) {
        // Spawns an object of subtype 0 at the tile's centre, then turns the tile into ground.
        GameCanvas.spawn((byte) 0, tileCenter(col, row), level);
        setFloorTile(col, row, GROUND, true);
        playSound(6);
    }

    /** Every switch floor of the kind of tile switches between its raised and lowered forms. */
    static void flipTile(byte tile) {
        for (int i = 0; i < floor.length; i++) {
            if (floor[i] == SWITCH_LOW || floor[i] == SWITCH_HIGH) {
                // XOR with 2 swaps 4 and 6, so every switch floor in the map changes form at once.
                setFloorTile(i % mapW, i / mapW, (byte) (floor[i] ^ 2), true);
            }
        }
    }

    static void markTile(int col, int row, boolean flag) {
        if (isValidTile(col, row)) {
            marks[row * mapW + col] = flag;
        }
    }

    /** Raises (on) or lowers a switch floor. */
    static void toggleCell(int col, int row, boolean on) {
        byte tile = getFloorTile(col, row);
        if (tile == SWITCH_LOW || tile == SWITCH_HIGH) {
            // Only switch floors change; any other tile is left as it is.
            setFloorTile(col, row, on ? SWITCH_HIGH : SWITCH_LOW, true);
        }
    }

    static void openObject(GameCanvas obj) {
        toggleCell(obj.col, obj.row, false);
    }

    static void closeObject(GameCanvas obj) {
        toggleCell(obj.col, obj.row, true);
    }

    /**
     * Starts the lift one storey down from a raised floor, else up. With a rider the floor takes
     * its other form on arrival.
     */
    static void shiftFloor(boolean raised, Unit lift, byte tile) {
        // The lift counts from 0 towards ±16, one storey in levelAt's units.
        lift.liftPosition = 0;
        lift.liftTarget = raised ? -16 : 16;
        lift.savedFloor = tile;
        // The floor changes form on arrival only when the lift has a partner.
        lift.toggleFloor = lift.partner != null;
        lift.setState((byte) 10);
    }

    /**
     * A breadth-first search over the tiles that the unit can walk into. The path goes into
     * unit.waypoints as col << 8 | row, entry 0 the goal and waypointIndex the first step; 1 for
     * a whole path, 2 for one cut at 40 entries, 0 for none. The unit's own tile is found with no
     * step to take (waypointIndex -1).
     */
    static int findPath(Unit unit, int col, int row) {
        unit.waypointIndex = -1;
        // The unit needs a waypoints array of at least 40 entries; an invalid start or goal finds
        // no path.
        if (unit.waypoints == null || !isValidTile(col, row) || !isValidTile(unit.col, unit.row)) {
            return 0;
        }
        int start = unit.row * mapW + unit.col;
        int goal = row * mapW + col;
        // Standing on the goal counts as a whole path with no step to take.
        if (goal == start) {
            return 1;
        }
        int[] from = new int[floor.length];
        int[] queue = new int[floor.length];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        from[start] = start;
        queue[0] = start;
        // The search stops as soon as the goal is reached, so the queue is not drained any
        // further.
        for (int head = 0, tail = 1; head < tail && from[goal] < 0; head++) {
            int i = queue[head];
            int c = i % mapW;
            int r = i / mapW;
            // A step is judged from the level at the centre of the current tile, so ramps and
            // lifts count.
            int level = levelAt(c, r, floor[i], 32768);
            for (int dir = 1; dir <= 8; dir <<= 1) {
                int nc = c + dirX(dir);
                int nr = r + dirY(dir);
                // j may fall outside the array for an off-map tile, but isValidTile is checked
                // first and from[j] is read only for a tile on the map.
                int j = nr * mapW + nc;
                if (isValidTile(nc, nr) && from[j] < 0
                        && !isBlocked(unit, nc, nr, tileToFixed(nc), tileToFixed(nr), level, true, false)) {
                    from[j] = i;
                    queue[tail++] = j;
                }
            }
        }
        if (from[goal] < 0) {
            return 0;
        }
        int length = 0;
        // Counts steps by walking back from the goal to the start.
        for (int i = goal; i != start; i = from[i]) {
            length++;
        }
        int i = goal;
        // A path of over 40 steps is cut at the tile 40 steps from the start, which then takes the
        // goal's place as entry 0.
        for (int skip = length - 40; skip > 0; skip--) {
            i = from[i];
        }
        int n = 0;
        do {
            // Entries run from the goal back towards the start; a row must fit in 8 bits. For
            // start S, path A, B and goal G the array holds [G, B, A].
            unit.waypoints[n++] = (short) ((i % mapW) << 8 | i / mapW);
            i = from[i];
        } while (i != start && n < length);
        // The last entry filled is the first step: A in that example, at index 2.
        unit.waypointIndex = n - 1;
        return length > 40 ? 2 : 1;
    }

    // ---------------------------------------------------------------- play

    static void collectItem(int col, int row, int level) {
        // Each item is worth 10 points and leaves an object of subtype 21 in its tile.
        score += 10;
        GameCanvas.spawn((byte) 21, tileCenter(col, row), level);
    }

    static void updateScore() {
        score += 50;
    }

    /** Scores, and places at the return point the object whose end respawns the enemy there. */
    static void onEnemyDefeated(int returnX, int returnY) {
        // Each defeat is worth 100 points. An enemy without a return point gives the points but
        // leaves no object behind.
        score += 100;
        playSound(5);
        if (returnX != Integer.MIN_VALUE) {
            GameCanvas.spawn((byte) 17, tileCenter(returnX, returnY),
                    levelAt(returnX, returnY, getFloorTile(returnX, returnY), 32768));
        }
    }

    /** A crushed hero leaves the party; the stage restarts when his effect ends. */
    static void onHeroLost(int subtype) {
        party[subtype] = null;
        // Points won since the stage began are lost with the hero.
        score = stageScore;
        playSound(3);
    }

    static void onItemPlaced() {
        playSound(7);
    }

    /** The rider stands still while the lift carries him. */
    static void updateTransformed() {
        player.moving = false;
    }

    static void updateIdle(Unit unit) {
        unit.cycleFrame();
    }

    /** An enemy running faster than it walks, after a dodge, does not turn at arrows. */
    static boolean isBusy(Unit unit) {
        // stepSize above the unit's own speed marks the faster run.
        return unit.stepSize > unit.getSpeed();
    }

    /** An enemy that is patrolling, looking round or searching can be drawn off by a noise. */
    static boolean canAct(Unit unit) {
        // States 40 to 44 and 49.
        return unit.state >= 40 && unit.state <= 44 || unit.state == 49;
    }
}
