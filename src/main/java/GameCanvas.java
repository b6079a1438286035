/*
 * Serves two roles in one class: a game entity kept in a doubly linked list and in a grid of
 * cells, and a full-screen splash screen that unpacks embedded resources before the game starts.
 * As an entity, relocate keeps the active nodes ordered by sortKey and reports each move to Main,
 * collides scans the surrounding 3 by 3 cells for overlapping targets, and act applies a
 * per-subtype effect to Main's map. As a splash screen, the constructor decrypts the static data
 * block with RC4 keyed through SHA-1, checks its SHA-1 tag, and turns the result into the strings
 * table and the logo image. start then runs a timed paint loop that decodes one string per frame.
 * When the loop ends, loadState rises to 1, which opens currentTime, openResource and
 * currentDisplayable, stops the splash drawing, and hands control to Main's loadGame and
 * startGame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameCanvas extends Canvas implements Runnable {
    /**
     * Only active nodes are seen by prevActive and nextActive, take part in reordering inside
     * relocate, and can be hit in collides. Inactive nodes stay linked but are skipped over.
     */
    boolean active;
    boolean flagged;
    /**
     * List neighbours, set in pairs by link. Either end may be null, which marks the head or tail
     * of the list.
     */
    GameCanvas prev;
    private GameCanvas next;
    int slot;
    /**
     * Position read through Main.getX and Main.getY. Its low 32 bits also serve as the sort key.
     */
    long key;
    byte zone;
    /**
     * A negative value points to a parent in Main.objects at index -(linkIndex + 1), so -1 means
     * objects[0] and -3 means objects[2]. A zero or positive value is returned as the zone itself
     * by resolveZone.
     */
    byte linkIndex;
    static int count;
    /**
     * Set by refresh to the result of Main.checkBounds for the current key and level.
     */
    boolean dirty;
    /**
     * Height step. updateCell lowers the Y coordinate by 16 per level before computing cellY, and
     * refreshLevel recomputes this value from the floor tile.
     */
    int level;
    /**
     * Tile coordinates used by act, refreshLevel and the Main map calls. They are kept apart from
     * key, which holds the fine position.
     */
    int col;
    int row;
    /**
     * Grid cell of the position, derived from key and level by updateCell. Every path that changes
     * key or level has to call updateCell again, or these two values go stale.
     */
    int cellX;
    int cellY;
    byte type;
    byte subtype;
    /**
     * Tick at creation. checkExpiry compares Main.tick with it against a per-type lifetime.
     */
    int birth;
    public int animFrame;
    public int animTick;
    /**
     * For subtype 16, act writes floor tile variant + 23 and passes variant to Main.isAllied to
     * choose which unit kind to create.
     */
    public int variant;
    /**
     * For subtype 16, a value of 1 stops act from creating a unit; the floor tile is still
     * written.
     */
    public int state;
    /**
     * Twenty entries. loadAssets fills each one with the decimal text of a 4-byte big-endian
     * number, then paint passes each entry through decodeString exactly once. The verify methods
     * hash entries 2 and 6.
     */
    private static String[] strings;
    /**
     * Holds the encrypted block set up in the static initializer. loadAssets replaces it with the
     * decrypted bytes and then sets it to null, so it is read only once.
     */
    private static byte[] data;
    /**
     * Index of the next strings entry that paint will decode. It stops at 20, so no entry is
     * decoded twice.
     */
    private int decodeCount = 0;
    /**
     * Target length of one splash frame in milliseconds. run sleeps off whatever the frame did not
     * use and adds this amount to elapsed.
     */
    private int frameDelay;
    /**
     * Total splash time in milliseconds. With frameDelay 64 and duration 2048, the loop ends after
     * 2048 / 64 = 32 shown frames.
     */
    private long duration;
    /**
     * Static splash clock, reset to 0 by the canvas constructor. After run finishes it holds 2048,
     * and the verify methods subtract it from their hash.
     */
    private static long elapsed;
    private static MIDlet midlet;
    private Image logo;
    /**
     * Required value of the first byte of the block that decrypt accepts. The static initializer
     * stores 2 in data[0], which matches.
     */
    private byte magic = 2;
    /**
     * RC4 permutation state, filled by initRc4 and changed at every step of rc4Transform.
     */
    private final byte[] sbox = new byte[256];
    /**
     * RC4 indices, saved between rc4Transform calls so that a later call continues the same
     * keystream rather than restarting it.
     */
    private int streamI;
    private int streamJ;
    /**
     * SHA-1 chaining words A to E. resetDigest sets them, processBlock adds to them, and
     * finishDigest writes them out big-endian.
     */
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    /**
     * Number of message bits already compressed. processBlock adds 512 for each 64-byte block, and
     * finishDigest adds the pending bytes times 8.
     */
    private long byteCount;
    /**
     * Count of bytes waiting in buffer for a full block, from 0 to 63 between updateDigest calls.
     */
    private int bufferLen;
    /**
     * Partial-block and padding buffer. finishDigest sets it to null, so resetDigest must run
     * again before the next updateDigest.
     */
    private byte[] buffer;
    /**
     * Eighty-word SHA-1 message schedule, reused for every block and set to null together with
     * buffer.
     */
    private int[] schedule;
    /**
     * Startup gate. It is 0 from the static initializer until run calls advanceState after the
     * splash; at 1 or more, the resource and time helpers work and paint stops drawing the splash.
     */
    private static int loadState;
    /**
     * Comparison values set in the static initializer. The int and long fields alternate.
     * verifyHash2, verifyHash2Alt and verifyHash6 compare against expectedHash2 and expectedHash6.
     */
    private static int expectedHash0;
    private static long expectedHash1;
    private static int expectedHash2;
    private static long expectedHash3;
    private static int expectedHash4;
    private static long expectedHash5;
    private static int expectedHash6;
    private static long expectedHash7;
    private static int expectedHash8;
    private static long expectedHash9;
    private static int expectedHash10;
    private static long expectedHash11;
    private static int expectedHash12;
    private static long expectedHash13;
    private static int expectedHash14;
    private static long expectedHash15;
    private static int expectedHash16;
    private static long expectedHash17;
    private static int expectedHash18;
    private static long expectedHash19;



    /**
     * Walks backwards by recursion until it reaches an active node. It returns null when no active
     * node comes before this one. The recursion depth equals the number of inactive nodes skipped.
     */
    final GameCanvas prevActive() {
        if (prev == null) {
            return null;
        }

        if (prev.active) {
            return prev;
        }

        return prev.prevActive();
    }

    /**
     * Mirror of prevActive in the forward direction. It returns the nearest active successor, or
     * null at the end of the list.
     */
    final GameCanvas nextActive() {
        if (next == null) {
            return null;
        }

        if (next.active) {
            return next;
        }

        return next.nextActive();
    }

    /**
     * Always calls Main.refreshObject, even when relocate returned early because the position had
     * not changed.
     */
    final void place(long pos) {
        relocate(pos);
        Main.refreshObject(this);
    }

    /**
     * Moves the node to a new packed position and keeps list order. When the key is unchanged,
     * nothing happens at all, not even a cell update.
     */
    final void relocate(long newKey) {
        if (key == newKey) {
            return;
        }

        long oldKey = key;
        key = newKey;
        // The cell is recomputed before the active check, so inactive nodes still carry a correct
        // cellX and cellY.
        updateCell();
        if (!active) {
            return;
        }

        // The neighbours are found before any unlinking, so insertObject receives the nodes that
        // surrounded the old place.
        GameCanvas before = prevActive();
        GameCanvas after = nextActive();
        int sortKey = sortKey();
        // Reinsertion happens only when order is broken. With active neighbours of sort keys 100
        // and 300, a new sort key of 350 exceeds the next one and forces insertObject, while 200
        // leaves the list alone. Equal keys never trigger it, because both tests are strict, and
        // pinned sort keys (MAX or MIN) compare the same way.
        if (after != null && after.sortKey() < sortKey
                || before != null && before.sortKey() > sortKey) {
            Main.unlinkObject(this);
            Main.insertObject(this, before, after);
        }

        // Main receives the previous key as well as the node, so it can move the node out of
        // whatever was filed under the old position.
        Main.moveObject(this, oldKey);
    }

    /**
     * Derives the grid cell from key, with Y raised by 16 units per level. Arithmetic shifting by
     * 12 rounds toward negative infinity. For example, x = 20480 gives cellX = 5, and y = 12288 at
     * level 1 becomes 12272 and gives cellY = 2, not 3.
     */
    final void updateCell() {
        int x = Main.getX(key);
        int y = Main.getY(key) - 16 * level;
        cellX = x >> 12;
        cellY = y >> 12;
    }

    /**
     * Follows negative linkIndex values from parent to parent until it reaches a node whose
     * linkIndex is zero or positive, and returns that value. A node with no parent returns its own
     * linkIndex.
     */
    final byte resolveZone() {
        if (linkIndex < 0) {
            return Main.objects[-(linkIndex + 1)].resolveZone();
        }

        return linkIndex;
    }

    /**
     * One step of the same parent chain. It gives null when linkIndex is zero or positive.
     * collides also uses it as the step to the next node in a cell.
     */
    final GameCanvas getParent() {
        if (linkIndex >= 0) {
            return null;
        }

        return Main.objects[-(linkIndex + 1)];
    }

    /**
     * Joins two nodes in one direction pair: prev.next and next.prev. A null on either side skips
     * that assignment. It does not touch the nodes' other links, so the caller must fix those when
     * it splices.
     */
    static final void link(GameCanvas prev, GameCanvas next) {
        if (prev != null) {
            prev.next = next;
        }

        if (next != null) {
            next.prev = prev;
        }
    }

    /**
     * Recomputes dirty from the current key and level together with two fixed extents passed to
     * Main.checkBounds.
     */
    public final void refresh() {
        dirty = Main.checkBounds(key, level, 131072, 229376);
    }

    /**
     * Tests whether this object placed at pos would overlap an active target near it. Returns true
     * on the first overlap that canInteract accepts.
     */
    final boolean collides(long pos) {
        int rawX = Main.getX(pos);
        // Cell size here is 65536 units. Negative values are shifted down before the truncating
        // division, so rawX = -1 gives (-65537) / 65536 = -1 instead of 0, and rawX = 70000 gives
        // 1.
        int cx = rawX < 0 ? (rawX - 65536) / 65536 : rawX / 65536;
        int rawY = Main.getY(pos);
        int cy = rawY < 0 ? (rawY - 65536) / 65536 : rawY / 65536;
        int minY = cy - 1;
        int maxY = cy + 1;
        int minX = cx - 1;
        int maxX = cx + 1;
        // Scans the 3 by 3 block of cells centred on pos, so an object lying in a neighbouring
        // cell is still found.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // Within a cell, the walk starts at Main.firstInCell and moves on through
                // getParent, and it stops when that returns null.
                for (GameCanvas other = Main.firstInCell(x, y);
                        other != null; other = other.getParent()) {
                    // Skips this object itself and every node whose isTarget is false. With the
                    // isTarget shown here, only subtype 16 counts.
                    if (other == this || !other.isTarget()) {
                        continue;
                    }

                    boolean hit = false;
                    // Compares centre distance against half the summed sizes on each axis, and
                    // only for active nodes. Two objects of width 32768 overlap on X when their
                    // centres are less than 32768 apart.
                    if (other.active && Main.abs(Main.getX(other.key) - Main.getX(pos))
                                    < (width() + other.width()) / 2) {
                        hit = Main.abs(Main.getY(other.key) - Main.getY(pos))
                                < (height() + other.height()) / 2;
                    }

                    if (hit) {
                        // A geometric overlap still needs canInteract to agree. The canInteract
                        // shown here returns false, so an object using it never reports a hit.
                        hit = canInteract(other);
                    }

                    if (hit) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Walker instances have a fixed size, Unit instances take attribute 0 from Main.getAttribute
     * shifted into position units (an attribute of 3 gives 3 << 12 = 12288), and every other
     * object uses 32768.
     */
    public final int width() {
        if (this instanceof Walker) {
            return 13107;
        } else if (this instanceof Unit) {
            return Main.getAttribute(type, subtype, 0) << 12;
        } else {
            return 32768;
        }
    }

    /**
     * Same rule as width, except that Unit reads attribute 1.
     */
    public final int height() {
        if (this instanceof Walker) {
            return 13107;
        } else if (this instanceof Unit) {
            return Main.getAttribute(type, subtype, 1) << 12;
        } else {
            return 32768;
        }
    }

    /**
     * Records the creation tick in both birth and animTick. checkExpiry measures age from birth.
     */
    GameCanvas(byte type, byte subtype) {
        this.type = type;
        this.subtype = subtype;
        birth = Main.tick;
        // Both results are thrown away, so each construction only advances whatever state
        // Main.random keeps.
        Main.random(Integer.MAX_VALUE);
        Main.random(Integer.MAX_VALUE);
        animFrame = 0;
        // animTick starts at the same tick as birth, and animFrame starts at 0.
        animTick = Main.tick;
    }

    /**
     * Creates a type 10 object at pos, or returns null when Main.isValidPosition rejects the
     * position.
     */
    static GameCanvas spawn(byte subtype, long pos, int level) {
        if (!Main.isValidPosition(pos)) {
            return null;
        }

        GameCanvas created = new GameCanvas((byte) 10, subtype);
        // level is set before place, because relocate calls updateCell, and updateCell uses level
        // to compute cellY.
        created.level = level;
        // A new object starts inactive with key 0. So place only stores the key and the cell
        // before refreshObject, without reordering or moveObject. If pos is 0 itself, relocate
        // returns at once and the cell stays at 0.
        created.place(pos);
        return created;
    }

    public void onStart() {
    }

    /**
     * Only type 10 objects do anything here, and nothing happens while Main.paused or Main.locked
     * is set. Each subtype triggers one effect on its tile at col, row and then returns. Subtypes
     * not listed do nothing.
     */
    public void act() {
        if (type == 10) {
            if (Main.paused || Main.locked) {
                return;
            }

            if (subtype == 5) {
                // Subtypes 5 and 6 are a pair: one calls Main.toggleCell with true and the other
                // with false, on the same tile.
                Main.toggleCell(col, row, true);
                return;
            } else if (subtype == 6) {
                Main.toggleCell(col, row, false);
                return;
            } else if (subtype == 11 || subtype == 13) {
                // 11 and 13 open this object through Main, and 12 and 14 close it.
                Main.openObject(this);
                return;
            } else if (subtype == 12 || subtype == 14) {
                Main.closeObject(this);
                return;
            } else if (subtype == 1) {
                // Subtype 1 asks for state 86, raises the change flag, and applies it at once
                // through Main.applyState.
                Main.nextState = 86;
                Main.stateChanged = true;
                Main.applyState();
                return;
            } else {
                if (subtype == 16) {
                    // Subtype 16 acts only on a free floor tile. It writes tile variant + 23, so
                    // variant 2 gives tile 25. Then, unless state is 1, it creates unit kind 3
                    // when Main.isAllied(variant) is true and kind 4 otherwise, with col, row
                    // passed for both coordinate pairs.
                    if (Main.isFreeTile(Main.getFloorTile(col, row))) {
                        Main.setFloorTile(col, row, (byte) (variant
                                        + 23), true);
                        if (state != 1) {
                            Unit.create(Main.isAllied((byte) variant)
                                    ? (byte) 3 : (byte) 4, col, row, col,
                                    row);
                        }
                    }

                    return;
                } else {
                    if (subtype == 17) {
                        // Subtype 17 spawns a unit on its tile only when Main.findEntity finds
                        // nothing of kind 9 there, so repeated calls do not stack units.
                        if (Main.findEntity(col,
                                    row, 9, -1, -1, null, -1) == null) {
                            Main.spawnUnit(col, row);
                        }

                        return;
                    }
                }
            }
        }
    }

    public void onEnd() {
    }

    /**
     * Refreshes bounds every time, then removes the object once its age goes past attribute 0. A
     * value of 0 means it never expires. With birth 100 and a threshold of 50, removal happens at
     * tick 151, because the test is strictly greater.
     */
    public void checkExpiry() {
        refresh();
        int threshold = Main.getAttribute(type, subtype, 0);
        if (threshold == 0) {
            return;
        }

        if (Main.tick - birth > threshold) {
            Main.removeEntity(this);
        }
    }

    /**
     * Normally the low 32 bits of key. Type 10 subtype 0 is pinned to Integer.MAX_VALUE and sorts
     * after everything; type 10 subtype 18 and type 9 subtype 7 are pinned to Integer.MIN_VALUE
     * and sort first. Pinned objects never trip the reorder test in relocate, because strict
     * comparisons cannot exceed these bounds.
     */
    public final int sortKey() {
        if (type == 10) {
            if (subtype == 0) {
                return Integer.MAX_VALUE;
            } else if (subtype == 18) {
                return Integer.MIN_VALUE;
            }
        } else if (type == 9 && subtype == 7) {
            return Integer.MIN_VALUE;
        }

        return (int) key;
    }

    public void onTouch(int x, int y) {
    }

    public void onRelease(int x, int y) {
    }

    public boolean canInteract(GameCanvas other) {
        return false;
    }

    /**
     * Depends only on subtype, whatever the type: subtype 16 is a target for collides, and nothing
     * else is.
     */
    public boolean isTarget() {
        if (subtype == 16) {
            return true;
        } else {
            return false;
        }
    }

    boolean isSolid() {
        return false;
    }

    /**
     * Removes the object whatever the flag says.
     */
    void onToggle(boolean flag) {
        Main.removeEntity(this);
    }

    /**
     * Every type except 10 is passable. Among type 10, only subtypes 16 and 17 are.
     */
    boolean isPassable() {
        if (type == 10) {
            if (subtype != 17 && subtype != 16) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Recomputes level from the floor tile and the position within the tile, then refreshes the
     * cell to match the new level.
     */
    final void refreshLevel() {
        byte tile = Main.getFloorTile(col, row);
        // Java's remainder keeps the sign, so Y = 70000 gives 4464, while a negative Y gives a
        // negative offset to Main.levelAt.
        int offset = Main.getY(key) % 65536;
        level = Main.levelAt(col, row, tile, offset);
        updateCell();
    }

    /**
     * Default value of 64 for objects that do not define their own.
     */
    int getBodySize() {
        return 64;
    }

    /**
     * Default bonus of 0.
     */
    int getBonus() {
        return 0;
    }

    /**
     * The Walker test comes first, so an object that is both a Walker and a Unit is registered
     * only through registerWalker. Anything that is neither goes to registerObject.
     */
    final void dispatch() {
        if (this instanceof Walker) {
            Main.registerWalker((Walker) this);
            return;
        } else if (this instanceof Unit) {
            Main.registerUnit((Unit) this);
            return;
        } else {
            Main.registerObject(this);
        }
    }

    /**
     * RC4 key schedule: start from the identity permutation, then swap each entry with one chosen
     * by the running sum of itself, j and the cycled key byte. An empty key fails with an
     * ArithmeticException from idx % 0.
     */
    private void initRc4(byte[] key) {
        for (int idx = 0; idx < 256; idx++) {
            sbox[idx] = (byte) idx;
        }

        int j = 0;
        for (int idx = 0; idx < 256; idx++) {
            // Addition binds tighter than &, so the whole sum is masked to 0-255. Signed sbox and
            // key bytes therefore give the same index as unsigned ones would.
            j = j + sbox[idx] + key[idx % key.length] & 0xff;
            byte tmp;
            tmp = sbox[idx];
            sbox[idx] = sbox[j];
            sbox[j] = tmp;
        }

        // Resetting both indices makes the next rc4Transform start at the beginning of the
        // keystream for this key.
        streamI = 0;
        streamJ = 0;
    }

    /**
     * Multiply-and-xor hash over the platform-encoded bytes, read from last to first, starting
     * from 147. For the single byte 65, the result is 147 * 147 = 21609, then 21609 ^ 65 = 21544.
     * Bytes above 127 are sign-extended, so they flip the high bits.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;

            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }

            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Returns 0 until the splash has finished and loadState is at least 1, then returns the system
     * clock.
     */
    public static long currentTime() {
        if (loadState >= 1) {
            return System.currentTimeMillis();
        } else {
            return 0L;
        }
    }

    /**
     * Returns null before loadState reaches 1. With an owner class, the name is resolved by that
     * class. Without one, a leading slash is added where absent, so the name is always looked up
     * as an absolute resource path through the String class.
     */
    public static InputStream openResource(Class owner, String name) {
        if (loadState >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(name);
            } else {
                if (!name.startsWith("/")) {
                    name = new StringBuffer().append("/").append(name).toString();
                }

                return "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    /**
     * Subtracts 1 from each character and xors it with its position, which counts up from 0. For
     * example, a character with code 100 at position 2 becomes 99 ^ 2 = 97. Applying it a second
     * time does not undo the first pass.
     */
    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int shift = (char) 0;

        for (int idx = 0; idx < chars.length; idx++) {
            chars[idx] = (char) (chars[idx] - 1
                            ^ shift++);
        }

        return new String(chars);
    }

    /**
     * RC4 keystream step: advance i, add the permuted byte to j, swap both entries, then xor the
     * source byte with the entry at their summed index. It can work in place when src and dst are
     * the same array, because each byte is read before it is written.
     */
    private void rc4Transform(byte[] src, int srcOff, byte[] dst,
            int dstOff, int len) {
        int si = streamI;
        int sj = streamJ;

        for (int n = 0; n < len; n++) {
            si = si + 1 & 0xff;
            sj = sj + sbox[si] & 0xff;
            byte tmp;
            tmp = sbox[si];
            sbox[si] = sbox[sj];
            sbox[sj] = tmp;
            dst[dstOff + n] =
                    (byte) (src[srcOff + n] ^ sbox[sbox[si] + sbox[sj] & 0xff]);
        }
        // The indices are stored back so that a later call continues the keystream instead of
        // repeating it.
        streamI = si;
        streamJ = sj;
    }

    /**
     * Starts a new SHA-1 computation with the standard starting values. It clears the counters and
     * allocates fresh buffer and schedule arrays, which finishDigest may have set to null.
     */
    private final void resetDigest() {
        digestA = 1732584193;
        digestB = -271733879;
        digestC = -1732584194;
        digestD = 271733878;
        digestE = 0;
        byteCount = 0L;
        bufferLen = 0;
        digestE = -1009589776;
        buffer = new byte[64];
        schedule = new int[80];
    }

    /**
     * Stores value big-endian, with the most significant byte first, in four bytes from off.
     */
    private static void writeInt(byte[] out, int off, int value) {
        out[off] = (byte) (value >>> 24);
        out[off + 1] = (byte) (value >>> 16);
        out[off + 2] = (byte) (value >>> 8);
        out[off + 3] = (byte) value;
    }

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte[] block, int offset) {
        int[] w = schedule;

        int idx = 0;
        while (idx < 16) {
            // Loads the first 16 schedule words big-endian. The first byte needs no mask, because
            // shifting it left by 24 pushes its sign extension out of the int.
            w[idx] = (block[offset] << 24)
                    | ((block[offset + 1] & 0xff) << 16)
                    | ((block[offset + 2] & 0xff) << 8)
                    | (block[offset + 3] & 0xff);
            idx++;
            offset += 4;
        }

        // Expands to 80 words: each new word is the xor of the words 3, 8, 14 and 16 back, rotated
        // left by one bit.
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8]
                    ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }

        int va = digestA;
        int vb = digestB;
        int vc = digestC;
        int vd = digestD;
        int ve = digestE;

        int round;
        // Rounds 0-19 use the choice function: bits of c where b is 1, bits of d where b is 0.
        // Every round rotates a left by 5 and b left by 30, and shifts the five working words down
        // by one.
        for (round = 0; round < 20; round++) {
            int temp = (va << 5 | va >>> 27)
                    + (vb & vc | ~ vb & vd) + ve
                    + w[round] + 1518500249;
            ve = vd;
            vd = vc;
            vc = vb << 30
                    | vb >>> 2;
            vb = va;
            va = temp;
        }

        // Rounds 20-39 use the parity function b ^ c ^ d, with their own round constant.
        for (; round < 40; round++) {
            int temp = (va << 5 | va >>> 27)
                    + (vb ^ vc ^ vd) + ve
                    + w[round] + 1859775393;
            ve = vd;
            vd = vc;
            vc = vb << 30
                    | vb >>> 2;
            vb = va;
            va = temp;
        }

        // Rounds 40-59 use the majority of b, c and d.
        for (; round < 60; round++) {
            int temp = (va << 5 | va >>> 27)
                    + (vb & vc | vb & vd | vc & vd) + ve
                    + w[round] + -1894007588;
            ve = vd;
            vd = vc;
            vc = vb << 30
                    | vb >>> 2;
            vb = va;
            va = temp;
        }

        // Rounds 60-79 use parity again, with the last round constant.
        for (; round < 80; round++) {
            int temp = (va << 5 | va >>> 27)
                    + (vb ^ vc ^ vd) + ve
                    + w[round] + -899497514;
            ve = vd;
            vd = vc;
            vc = vb << 30
                    | vb >>> 2;
            vb = va;
            va = temp;
        }

        // Adds the working words back into the chaining state, which feeds the next block.
        digestA += va;
        digestB += vb;
        digestC += vc;
        digestD += vd;
        digestE += ve;
        byteCount += 512L;
    }

    /**
     * Writes the 20-byte digest to out at off. On the first call it pads the pending bytes: 0x80,
     * zeros up to byte 56, then the 64-bit bit count. It compresses one or two final blocks and
     * sets the buffers to null. Later calls skip the padding and write the same words again.
     */
    private final void finishDigest(byte[] out, int off) {
        byte[] pad = buffer;
        if (pad != null) {
            int padLen = bufferLen;
            // The bit count is taken before padding, because each processBlock call below adds 512
            // to byteCount. After one full block plus 20 pending bytes, this gives 512 + 160 =
            // 672.
            long bits = byteCount + (padLen << 3);
            pad[padLen++] = (byte) -128;
            // If the 0x80 byte leaves no room for the 8 length bytes, the rest of this block is
            // zero-filled and compressed, and the length goes in a new block. 55 pending bytes
            // still fit in one block, while 60 pending bytes need two.
            if (padLen > 56) {
                while (padLen < 64) {
                    pad[padLen++] = (byte) 0;
                }

                processBlock(pad, 0);
                padLen = 0;
            }

            while (padLen < 56) {
                pad[padLen++] = (byte) 0;
            }

            writeInt(pad, 56, (int) (bits >> 32));
            writeInt(pad, 60, (int) bits);
            processBlock(pad, 0);
            buffer = null;
            schedule = null;
        }

        writeInt(out, off, digestA);
        writeInt(out, off + 4, digestB);
        writeInt(out, off + 8, digestC);
        writeInt(out, off + 12, digestD);
        writeInt(out, off + 16, digestE);
    }

    /**
     * Finishes the running SHA-1 into a new 20-byte array. Further updates need a resetDigest
     * first.
     */
    private final byte[] digest() {
        byte[] out = new byte[20];
        finishDigest(out, 0);
        return out;
    }

    /**
     * Adds len bytes to the running SHA-1. A partial buffer is topped up first, then whole blocks
     * are compressed straight from input, and the tail is copied into buffer. With 7 bytes pending
     * and len 70, 57 bytes complete a block and 13 stay pending.
     */
    private final void updateDigest(byte[] input, int off, int len) {
        if (bufferLen > 0) {
            int fill = 64 - bufferLen;
            // When the input is too short to complete the buffer, this step is skipped, and the
            // final copy appends it after the pending bytes.
            if (len >= fill) {
                System.arraycopy(input, off, buffer, bufferLen,
                        fill);
                processBlock(buffer, 0);
                bufferLen = 0;
                off += fill;
                len -= fill;
            }

        }

        while (len >= 64) {
            processBlock(input, off);
            off += 64;
            len -= 64;
        }

        System.arraycopy(input, off, buffer, bufferLen, len);
        bufferLen += len;
    }

    /**
     * Gives the display's current screen only once loadState is at least 1. Before that, or when
     * nothing is current, it gives null.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null
                ? null : (loadState < 1
                ? null : Display.getDisplay(midlet).getCurrent());
    }

    /**
     * Raises loadState. run calls it once, after the splash loop, which opens the loadState
     * checks.
     */
    private void advanceState() {
        loadState++;
    }

    /**
     * Big-endian read of four bytes. Each byte is masked, so negative bytes do not spread their
     * sign into the higher bits.
     */
    private static int readInt(byte[] bytes, int off) {
        return (bytes[off] & 0xff) << 24
                | (bytes[off + 1] & 0xff) << 16
                | (bytes[off + 2] & 0xff) << 8
                | bytes[off + 3] & 0xff;
    }

    // Decrypts the RC4 payload and checks its trailing SHA-1 tag
    private byte[] decrypt(byte[] key, byte[] cipher) {
        // Expected layout: byte 0 equals magic, bytes 1-7 are a header, and the rest is RC4
        // ciphertext. The RC4 key is the SHA-1 of the header bytes followed by key. Inside the
        // decrypted text, bytes 0-3 give the result size, bytes 4-7 must be -1, the payload
        // follows, and the last 20 bytes are the tag. 36 is the smallest length that holds 8 + 8 +
        // 20 bytes.
        int length = cipher.length;
        if (length >= 36 && cipher[0] == magic) {
            resetDigest();
            updateDigest(cipher, 1, 7);
            updateDigest(key, 0, key.length);
            initRc4(digest());
            byte[] plain = new byte[length - 8];
            rc4Transform(cipher, 8, plain, 0, length - 8);
            // The tag covers all 8 unencrypted leading bytes plus the decrypted text without its
            // final 20 bytes. For the 1083-byte block, that means 1075 decrypted bytes, with the
            // tag at indexes 1055 to 1074.
            resetDigest();
            updateDigest(cipher, 0, 8);
            updateDigest(plain, 0, length - 28);
            byte[] check = digest();

            // Any differing tag byte, a wrong magic byte, a short input, or a marker other than -1
            // ends in IllegalArgumentException, so callers never receive partial output.
            for (int i = 0; i < 20; i++) {
                if (check[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            // The result has the declared size, and length - 36 payload bytes are copied into it:
            // 1047 for the embedded block. If the declared size is smaller, arraycopy throws.
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0,
                        length - 36);
                return result;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds a 16-byte key from the first 8 bytes of two decoded strings and decrypts the static
     * block with it. Any exception, including a decoded string shorter than 8 bytes, gives null.
     */
    private byte[] decryptData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("d:38cb7f").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString(":f;77=af").getBytes(), 0, key, 8, 8);
            return decrypt(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unpacks the decrypted block: 20 strings from its first 20 * 4 = 80 bytes, and the logo image
     * from the rest. When decryption failed, data is null, the first read throws, and the handler
     * destroys the MIDlet.
     */
    private void loadAssets() {
        try {
            data = decryptData();
            int off = 0;
            for (int idx = 0; idx < strings.length; idx++) {
                // Each entry becomes the signed decimal text of four big-endian bytes. For
                // example, bytes 0, 0, 1, 2 give "258". paint later runs each entry through
                // decodeString.
                strings[idx] = new StringBuffer().append("").append((data[off] & 0xff) << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8 | data[off + 3] & 0xff).toString();
                off += 4;
            }
            // The image starts right after the 80 bytes that the string loop read and runs to the
            // end of the decrypted block.
            logo = Image.createImage(data, 80, data.length - 80);
            // The decrypted bytes are released once the image exists, so the static block cannot
            // be decrypted a second time.
            data = null;
            if (logo == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws black copies one pixel up, left, right and down, then white on top, which outlines the
     * text.
     */
    private static final void drawOutlined(Graphics g, String s, int x, int y) {
        g.setColor(0);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Assumes the MIDlet passed to the constructor is a Main, and loads the game before starting
     * it. Any exception propagates to run, which ignores it.
     */
    public void initGame() throws java.lang.Exception {
        ((Main) midlet).loadGame();
        ((Main) midlet).startGame();
    }

    private void tickFrame() {
    }

    /**
     * midlet is stored before loadAssets, because a failed load calls midlet.notifyDestroyed.
     * elapsed is static and is reset here for each new splash.
     */
    public GameCanvas(MIDlet app, int width, int height) {
        frameDelay = 64;
        duration = 2048L;
        elapsed = 0L;
        midlet = app;
        loadAssets();
        super.setFullScreenMode(true);
        // Becomes the current screen straight away. The splash loop only advances once start is
        // called and the canvas is shown.
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Splash loop. Each shown frame paints, waits out the rest of frameDelay, and adds frameDelay
     * to elapsed, so 32 shown frames end it whatever the real time. elapsed does not grow while
     * the canvas is hidden.
     */
    public void run() {
        while (elapsed < duration) {
            if (isShown()) {
                long currentTimeMillis = System.currentTimeMillis();
                tickFrame();
                repaint();
                // serviceRepaints makes the paint finish before the frame is timed. Thirty-two
                // forced paints are more than the 20 needed to decode every strings entry before
                // loadState changes.
                serviceRepaints();
                int frameTime = (int) (System.currentTimeMillis() - currentTimeMillis);
                if (frameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - frameTime);
                    } catch (Exception e) {
                    }

                    elapsed += frameDelay;
                } else {
                    elapsed += frameDelay;
                }
            }
        }

        // The state is raised before initGame, so the game starts with currentTime, openResource
        // and currentDisplayable already working.
        advanceState();
        try {
            initGame();
        } catch (Exception e) {
        }
    }

    public void start() {
        // Runs the splash loop on its own thread, so the caller is not blocked for the roughly two
        // seconds it lasts.
        new Thread(this).start();
    }

    /**
     * Until loadState reaches 1 this draws the splash: a black fill with the logo centred. After
     * that it draws nothing.
     */
    public void paint(Graphics graphics) {
        if (loadState < 1) {
            // Decodes one more strings entry per splash paint. After 20 paints every entry holds
            // its decoded text.
            if (decodeCount < 20) {
                strings[decodeCount] = decodeString(strings[decodeCount]);
                decodeCount++;
            }

            graphics.setColor(0);
            // Clears the whole canvas to black on every splash frame. The logo is drawn only when
            // loadAssets produced one.
            graphics.fillRect(0, 0, super.getWidth(), super.getHeight());
            graphics.setColor(16777215);
            if (logo != null) {
                graphics.drawImage(logo, super.getWidth() / 2, super.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            return;
        }

    }

    /**
     * Returns true when expectedHash6 differs from the hash of strings[6] minus elapsed. The
     * subtraction is done in long arithmetic. Once the splash loop has ended, elapsed is 2048, so
     * a false result needs the hash to be exactly 2048 above expectedHash6.
     */
    public static boolean verifyHash6() {
        return expectedHash6 != hashString(strings[6]) - elapsed;
    }

    /**
     * Same test as verifyHash6, applied to strings[2] and expectedHash2.
     */
    public static boolean verifyHash2() {
        return expectedHash2 != hashString(strings[2]) - elapsed;
    }

    /**
     * Evaluates exactly the same expression as verifyHash2, so the two always return the same
     * value.
     */
    public static boolean verifyHash2Alt() {
        return expectedHash2 != hashString(strings[2]) - elapsed;
    }

    static {
        // Sizes the strings table to 20 entries and the data block to 1083 bytes, and leaves
        // loadState at 0 so every gate stays closed until the splash ends.
        strings = new String[20];
        data = new byte[1083];
        loadState = 0;
        Object o = null;
        byte[] scratch = new byte[1083];
        // Byte 0 equals magic, as decrypt requires. The bytes after it are the header, ciphertext
        // and tag that decrypt takes apart.
        data[0] = (byte) 2;
        data[1] = (byte) -18;
        data[2] = (byte) -119;
        data[3] = (byte) -109;
        data[4] = (byte) -91;
        data[5] = (byte) -14;
        data[6] = (byte) 17;
        data[7] = (byte) -45;
        data[8] = (byte) 92;
        data[9] = (byte) -62;
        data[10] = (byte) -56;
        data[11] = (byte) -14;
        data[12] = (byte) -29;
        data[13] = (byte) -96;
        data[14] = (byte) 68;
        data[15] = (byte) 55;
        data[16] = (byte) 65;
        data[17] = (byte) -42;
        data[18] = (byte) 93;
        data[19] = (byte) -38;
        data[20] = (byte) 75;
        data[21] = (byte) 57;
        data[22] = (byte) 69;
        data[23] = (byte) 13;
        data[24] = (byte) -70;
        data[25] = (byte) 73;
        data[26] = (byte) 8;
        data[27] = (byte) -73;
        data[28] = (byte) -88;
        data[29] = (byte) -34;
        data[30] = (byte) 77;
        data[31] = (byte) -41;
        data[32] = (byte) 115;
        data[33] = (byte) -97;
        data[34] = (byte) 64;
        data[35] = (byte) -40;
        data[36] = (byte) -106;
        data[37] = (byte) -91;
        data[38] = (byte) 38;
        data[39] = (byte) -4;
        data[40] = (byte) 5;
        data[41] = (byte) 125;
        data[42] = (byte) 56;
        data[43] = (byte) 48;
        data[44] = (byte) -35;
        data[45] = (byte) -16;
        data[46] = (byte) 69;
        data[47] = (byte) -3;
        data[48] = (byte) -115;
        data[49] = (byte) -108;
        data[50] = (byte) 30;
        data[51] = (byte) -111;
        data[52] = (byte) 87;
        data[53] = (byte) 20;
        data[54] = (byte) -24;
        data[55] = (byte) -2;
        data[56] = (byte) 67;
        data[57] = (byte) -127;
        data[58] = (byte) 24;
        data[59] = (byte) -117;
        data[60] = (byte) 75;
        data[61] = (byte) -17;
        data[62] = (byte) 86;
        data[63] = (byte) 50;
        data[64] = (byte) 79;
        data[65] = (byte) -48;
        data[66] = (byte) -28;
        data[67] = (byte) 121;
        data[68] = (byte) -66;
        data[69] = (byte) -72;
        data[70] = (byte) -11;
        data[71] = (byte) -99;
        data[72] = (byte) 82;
        data[73] = (byte) 115;
        data[74] = (byte) -26;
        data[75] = (byte) -21;
        data[76] = (byte) -90;
        data[77] = (byte) -114;
        data[78] = (byte) 77;
        data[79] = (byte) 11;
        data[80] = (byte) 26;
        data[81] = (byte) -57;
        data[82] = (byte) -13;
        data[83] = (byte) -16;
        data[84] = (byte) 97;
        data[85] = (byte) -28;
        data[86] = (byte) 28;
        data[87] = (byte) -3;
        data[88] = (byte) 19;
        data[89] = (byte) -126;
        data[90] = (byte) 114;
        data[91] = (byte) -61;
        data[92] = (byte) -103;
        data[93] = (byte) 28;
        data[94] = (byte) -65;
        data[95] = (byte) -48;
        data[96] = (byte) -116;
        data[97] = (byte) 54;
        data[98] = (byte) -84;
        data[99] = (byte) -69;
        data[100] = (byte) -56;
        data[101] = (byte) -125;
        data[102] = (byte) -68;
        data[103] = (byte) -95;
        data[104] = (byte) 81;
        data[105] = (byte) -78;
        data[106] = (byte) -27;
        data[107] = (byte) 94;
        data[108] = (byte) 43;
        data[109] = (byte) -3;
        data[110] = (byte) 112;
        data[111] = (byte) 103;
        data[112] = (byte) 96;
        data[113] = (byte) 111;
        data[114] = (byte) -92;
        data[115] = (byte) 44;
        data[116] = (byte) 113;
        data[117] = (byte) -124;
        data[118] = (byte) 40;
        data[119] = (byte) 5;
        data[120] = (byte) -4;
        data[121] = (byte) 83;
        data[122] = (byte) 70;
        data[123] = (byte) 1;
        data[124] = (byte) -56;
        data[125] = (byte) -63;
        data[126] = (byte) 104;
        data[127] = (byte) -83;
        data[128] = (byte) -117;
        data[129] = (byte) -67;
        data[130] = (byte) -86;
        data[131] = (byte) 108;
        data[132] = (byte) 60;
        data[133] = (byte) 60;
        data[134] = (byte) 59;
        data[135] = (byte) 84;
        data[136] = (byte) 119;
        data[137] = (byte) 19;
        data[138] = (byte) 61;
        data[139] = (byte) 124;
        data[140] = (byte) -93;
        data[141] = (byte) 104;
        data[142] = (byte) -105;
        data[143] = (byte) -104;
        data[144] = (byte) -57;
        data[145] = (byte) 18;
        data[146] = (byte) -8;
        data[147] = (byte) -96;
        data[148] = (byte) 13;
        data[149] = (byte) -67;
        data[150] = (byte) 28;
        data[151] = (byte) -105;
        data[152] = (byte) -77;
        data[153] = (byte) -117;
        data[154] = (byte) 57;
        data[155] = (byte) -24;
        data[156] = (byte) -123;
        data[157] = (byte) 8;
        data[158] = (byte) -34;
        data[159] = (byte) 125;
        data[160] = (byte) -2;
        data[161] = (byte) 119;
        data[162] = (byte) -46;
        data[163] = (byte) 8;
        data[164] = (byte) -69;
        data[165] = (byte) -72;
        data[166] = (byte) -101;
        data[167] = (byte) -20;
        data[168] = (byte) 21;
        data[169] = (byte) -107;
        data[170] = (byte) 36;
        data[171] = (byte) -120;
        data[172] = (byte) 101;
        data[173] = (byte) 19;
        data[174] = (byte) 53;
        data[175] = (byte) 7;
        data[176] = (byte) -13;
        data[177] = (byte) -60;
        data[178] = (byte) -29;
        data[179] = (byte) -67;
        data[180] = (byte) -14;
        data[181] = (byte) -128;
        data[182] = (byte) 90;
        data[183] = (byte) 107;
        data[184] = (byte) 35;
        data[185] = (byte) -58;
        data[186] = (byte) -43;
        data[187] = (byte) -120;
        data[188] = (byte) -54;
        data[189] = (byte) 46;
        data[190] = (byte) -90;
        data[191] = (byte) -39;
        data[192] = (byte) -35;
        data[193] = (byte) -104;
        data[194] = (byte) -105;
        data[195] = (byte) -23;
        data[196] = (byte) -66;
        data[197] = (byte) -26;
        data[198] = (byte) -37;
        data[199] = (byte) 22;
        data[200] = (byte) 94;
        data[201] = (byte) 74;
        data[202] = (byte) -122;
        data[203] = (byte) 81;
        data[204] = (byte) 15;
        data[205] = (byte) -84;
        data[206] = (byte) -71;
        data[207] = (byte) -43;
        data[208] = (byte) 102;
        data[209] = (byte) -31;
        data[210] = (byte) -21;
        data[211] = (byte) -69;
        data[212] = (byte) 75;
        data[213] = (byte) 86;
        data[214] = (byte) 92;
        data[215] = (byte) 96;
        data[216] = (byte) 38;
        data[217] = (byte) -23;
        data[218] = (byte) 56;
        data[219] = (byte) 87;
        data[220] = (byte) -37;
        data[221] = (byte) -16;
        data[222] = (byte) -91;
        data[223] = (byte) -120;
        data[224] = (byte) 69;
        data[225] = (byte) -11;
        data[226] = (byte) 63;
        data[227] = (byte) -1;
        data[228] = (byte) 89;
        data[229] = (byte) 19;
        data[230] = (byte) -17;
        data[231] = (byte) -118;
        data[232] = (byte) -8;
        data[233] = (byte) 70;
        data[234] = (byte) -55;
        data[235] = (byte) 31;
        data[236] = (byte) -84;
        data[237] = (byte) 92;
        data[238] = (byte) 42;
        data[239] = (byte) -34;
        data[240] = (byte) 76;
        data[241] = (byte) 39;
        data[242] = (byte) -40;
        data[243] = (byte) -12;
        data[244] = (byte) 93;
        data[245] = (byte) -89;
        data[246] = (byte) 7;
        data[247] = (byte) -115;
        data[248] = (byte) -42;
        data[249] = (byte) -36;
        data[250] = (byte) 96;
        data[251] = (byte) 20;
        data[252] = (byte) 47;
        data[253] = (byte) 46;
        data[254] = (byte) -60;
        data[255] = (byte) -111;
        data[256] = (byte) 93;
        data[257] = (byte) 32;
        data[258] = (byte) 30;
        data[259] = (byte) -80;
        data[260] = (byte) 39;
        data[261] = (byte) 53;
        data[262] = (byte) -66;
        data[263] = (byte) 33;
        data[264] = (byte) 27;
        data[265] = (byte) 83;
        data[266] = (byte) -50;
        data[267] = (byte) -21;
        data[268] = (byte) 28;
        data[269] = (byte) -109;
        data[270] = (byte) -111;
        data[271] = (byte) -118;
        data[272] = (byte) -103;
        data[273] = (byte) -101;
        data[274] = (byte) -127;
        data[275] = (byte) 116;
        data[276] = (byte) 120;
        data[277] = (byte) -27;
        data[278] = (byte) 98;
        data[279] = (byte) 6;
        data[280] = (byte) -47;
        data[281] = (byte) 30;
        data[282] = (byte) -96;
        data[283] = (byte) -64;
        data[284] = (byte) 126;
        data[285] = (byte) 6;
        data[286] = (byte) -66;
        data[287] = (byte) -70;
        data[288] = (byte) -15;
        data[289] = (byte) -64;
        data[290] = (byte) -74;
        data[291] = (byte) -128;
        data[292] = (byte) -107;
        data[293] = (byte) 116;
        data[294] = (byte) -63;
        data[295] = (byte) 28;
        data[296] = (byte) 122;
        data[297] = (byte) 32;
        data[298] = (byte) 0;
        data[299] = (byte) -108;
        data[300] = (byte) -60;
        data[301] = (byte) -30;
        data[302] = (byte) -84;
        data[303] = (byte) -100;
        data[304] = (byte) 21;
        data[305] = (byte) 93;
        data[306] = (byte) -91;
        data[307] = (byte) 123;
        data[308] = (byte) 93;
        data[309] = (byte) -83;
        data[310] = (byte) -106;
        data[311] = (byte) -68;
        data[312] = (byte) -88;
        data[313] = (byte) -39;
        data[314] = (byte) 44;
        data[315] = (byte) -71;
        data[316] = (byte) 66;
        data[317] = (byte) 1;
        data[318] = (byte) -80;
        data[319] = (byte) 5;
        data[320] = (byte) -78;
        data[321] = (byte) -128;
        data[322] = (byte) 22;
        data[323] = (byte) -114;
        data[324] = (byte) -24;
        data[325] = (byte) -46;
        data[326] = (byte) 20;
        data[327] = (byte) 36;
        data[328] = (byte) 36;
        data[329] = (byte) -94;
        data[330] = (byte) 121;
        data[331] = (byte) 2;
        data[332] = (byte) -38;
        data[333] = (byte) -100;
        data[334] = (byte) -87;
        data[335] = (byte) -115;
        data[336] = (byte) 68;
        data[337] = (byte) -79;
        data[338] = (byte) -34;
        data[339] = (byte) -45;
        data[340] = (byte) -74;
        data[341] = (byte) 40;
        data[342] = (byte) 68;
        data[343] = (byte) 24;
        data[344] = (byte) -29;
        data[345] = (byte) -29;
        data[346] = (byte) 44;
        data[347] = (byte) 37;
        data[348] = (byte) -83;
        data[349] = (byte) -9;
        data[350] = (byte) 114;
        data[351] = (byte) 127;
        data[352] = (byte) 95;
        data[353] = (byte) 76;
        data[354] = (byte) -62;
        data[355] = (byte) 48;
        data[356] = (byte) -31;
        data[357] = (byte) -29;
        data[358] = (byte) 77;
        data[359] = (byte) -53;
        data[360] = (byte) 116;
        data[361] = (byte) -91;
        data[362] = (byte) -41;
        data[363] = (byte) -103;
        data[364] = (byte) 70;
        data[365] = (byte) 52;
        data[366] = (byte) 58;
        data[367] = (byte) 9;
        data[368] = (byte) 36;
        data[369] = (byte) 113;
        data[370] = (byte) 88;
        data[371] = (byte) 78;
        data[372] = (byte) 116;
        data[373] = (byte) 125;
        data[374] = (byte) 59;
        data[375] = (byte) -19;
        data[376] = (byte) -59;
        data[377] = (byte) -25;
        data[378] = (byte) 18;
        data[379] = (byte) 100;
        data[380] = (byte) 88;
        data[381] = (byte) -47;
        data[382] = (byte) 61;
        data[383] = (byte) 19;
        data[384] = (byte) -115;
        data[385] = (byte) 60;
        data[386] = (byte) -4;
        data[387] = (byte) -90;
        data[388] = (byte) -47;
        data[389] = (byte) -45;
        data[390] = (byte) -7;
        data[391] = (byte) 11;
        data[392] = (byte) 13;
        data[393] = (byte) -121;
        data[394] = (byte) -13;
        data[395] = (byte) 50;
        data[396] = (byte) -110;
        data[397] = (byte) -16;
        data[398] = (byte) -69;
        data[399] = (byte) -32;
        data[400] = (byte) 30;
        data[401] = (byte) -108;
        data[402] = (byte) -118;
        data[403] = (byte) 7;
        data[404] = (byte) 49;
        data[405] = (byte) -110;
        data[406] = (byte) -59;
        data[407] = (byte) -24;
        data[408] = (byte) 68;
        data[409] = (byte) 0;
        data[410] = (byte) 22;
        data[411] = (byte) 86;
        data[412] = (byte) 87;
        data[413] = (byte) 38;
        data[414] = (byte) 63;
        data[415] = (byte) 30;
        data[416] = (byte) -45;
        data[417] = (byte) 49;
        data[418] = (byte) -103;
        data[419] = (byte) -41;
        data[420] = (byte) 100;
        data[421] = (byte) 102;
        data[422] = (byte) 27;
        data[423] = (byte) -5;
        data[424] = (byte) 14;
        data[425] = (byte) -101;
        data[426] = (byte) -68;
        data[427] = (byte) 2;
        data[428] = (byte) -114;
        data[429] = (byte) -96;
        data[430] = (byte) -119;
        data[431] = (byte) 104;
        data[432] = (byte) -57;
        data[433] = (byte) 2;
        data[434] = (byte) -116;
        data[435] = (byte) 38;
        data[436] = (byte) -42;
        data[437] = (byte) -118;
        data[438] = (byte) 105;
        data[439] = (byte) -31;
        data[440] = (byte) -79;
        data[441] = (byte) -100;
        data[442] = (byte) -34;
        data[443] = (byte) 6;
        data[444] = (byte) 41;
        data[445] = (byte) -123;
        data[446] = (byte) 116;
        data[447] = (byte) 15;
        data[448] = (byte) -66;
        data[449] = (byte) -71;
        data[450] = (byte) -97;
        data[451] = (byte) 13;
        data[452] = (byte) -30;
        data[453] = (byte) 106;
        data[454] = (byte) 15;
        data[455] = (byte) 58;
        data[456] = (byte) 40;
        data[457] = (byte) -39;
        data[458] = (byte) 10;
        data[459] = (byte) 72;
        data[460] = (byte) -72;
        data[461] = (byte) 65;
        data[462] = (byte) 121;
        data[463] = (byte) 64;
        data[464] = (byte) -105;
        data[465] = (byte) -31;
        data[466] = (byte) -29;
        data[467] = (byte) -27;
        data[468] = (byte) 50;
        data[469] = (byte) -123;
        data[470] = (byte) 81;
        data[471] = (byte) 22;
        data[472] = (byte) -79;
        data[473] = (byte) -70;
        data[474] = (byte) 34;
        data[475] = (byte) -69;
        data[476] = (byte) 99;
        data[477] = (byte) -59;
        data[478] = (byte) 7;
        data[479] = (byte) -124;
        data[480] = (byte) 123;
        data[481] = (byte) 11;
        data[482] = (byte) -37;
        data[483] = (byte) 93;
        data[484] = (byte) -86;
        data[485] = (byte) -126;
        data[486] = (byte) 27;
        data[487] = (byte) 68;
        data[488] = (byte) -45;
        data[489] = (byte) 50;
        data[490] = (byte) -106;
        data[491] = (byte) -14;
        data[492] = (byte) 62;
        data[493] = (byte) -8;
        data[494] = (byte) -38;
        data[495] = (byte) 19;
        data[496] = (byte) -40;
        data[497] = (byte) 88;
        data[498] = (byte) -127;
        data[499] = (byte) 38;
        data[500] = (byte) -5;
        data[501] = (byte) 100;
        data[502] = (byte) -39;
        data[503] = (byte) 68;
        data[504] = (byte) 91;
        data[505] = (byte) 60;
        data[506] = (byte) 125;
        data[507] = (byte) 42;
        data[508] = (byte) -5;
        data[509] = (byte) -4;
        data[510] = (byte) 80;
        data[511] = (byte) 51;
        data[512] = (byte) 12;
        data[513] = (byte) 42;
        data[514] = (byte) -109;
        data[515] = (byte) -22;
        data[516] = (byte) 42;
        data[517] = (byte) -104;
        data[518] = (byte) 115;
        data[519] = (byte) 108;
        data[520] = (byte) -38;
        data[521] = (byte) 124;
        data[522] = (byte) 107;
        data[523] = (byte) 40;
        data[524] = (byte) -116;
        data[525] = (byte) -87;
        data[526] = (byte) -99;
        data[527] = (byte) 95;
        data[528] = (byte) -30;
        data[529] = (byte) 57;
        data[530] = (byte) 81;
        data[531] = (byte) 10;
        data[532] = (byte) -93;
        data[533] = (byte) -1;
        data[534] = (byte) -104;
        data[535] = (byte) -21;
        data[536] = (byte) 106;
        data[537] = (byte) -4;
        data[538] = (byte) 11;
        data[539] = (byte) 104;
        data[540] = (byte) 59;
        data[541] = (byte) 49;
        data[542] = (byte) -100;
        data[543] = (byte) -86;
        data[544] = (byte) -115;
        data[545] = (byte) -53;
        data[546] = (byte) 61;
        data[547] = (byte) 32;
        data[548] = (byte) 67;
        data[549] = (byte) 65;
        data[550] = (byte) 124;
        data[551] = (byte) 69;
        data[552] = (byte) 0;
        data[553] = (byte) 57;
        data[554] = (byte) -22;
        data[555] = (byte) 18;
        data[556] = (byte) 61;
        data[557] = (byte) -68;
        data[558] = (byte) -18;
        data[559] = (byte) -25;
        data[560] = (byte) -50;
        data[561] = (byte) 10;
        data[562] = (byte) -96;
        data[563] = (byte) 68;
        data[564] = (byte) 114;
        data[565] = (byte) -125;
        data[566] = (byte) 13;
        data[567] = (byte) 120;
        data[568] = (byte) -48;
        data[569] = (byte) 116;
        data[570] = (byte) -22;
        data[571] = (byte) -88;
        data[572] = (byte) -116;
        data[573] = (byte) -119;
        data[574] = (byte) -12;
        data[575] = (byte) 25;
        data[576] = (byte) -5;
        data[577] = (byte) 81;
        data[578] = (byte) 35;
        data[579] = (byte) 74;
        data[580] = (byte) -128;
        data[581] = (byte) -25;
        data[582] = (byte) 24;
        data[583] = (byte) 125;
        data[584] = (byte) -12;
        data[585] = (byte) -121;
        data[586] = (byte) -59;
        data[587] = (byte) 48;
        data[588] = (byte) -81;
        data[589] = (byte) -35;
        data[590] = (byte) 117;
        data[591] = (byte) -77;
        data[592] = (byte) -78;
        data[593] = (byte) -36;
        data[594] = (byte) 11;
        data[595] = (byte) 124;
        data[596] = (byte) 48;
        data[597] = (byte) 123;
        data[598] = (byte) -33;
        data[599] = (byte) 31;
        data[600] = (byte) 20;
        data[601] = (byte) 0;
        data[602] = (byte) 126;
        data[603] = (byte) 64;
        data[604] = (byte) -81;
        data[605] = (byte) 43;
        data[606] = (byte) -101;
        data[607] = (byte) -20;
        data[608] = (byte) -110;
        data[609] = (byte) 75;
        data[610] = (byte) -89;
        data[611] = (byte) 102;
        data[612] = (byte) 76;
        data[613] = (byte) -114;
        data[614] = (byte) 110;
        data[615] = (byte) -25;
        data[616] = (byte) 58;
        data[617] = (byte) 64;
        data[618] = (byte) -109;
        data[619] = (byte) -35;
        data[620] = (byte) 108;
        data[621] = (byte) -102;
        data[622] = (byte) -115;
        data[623] = (byte) -85;
        data[624] = (byte) -111;
        data[625] = (byte) 9;
        data[626] = (byte) -29;
        data[627] = (byte) 7;
        data[628] = (byte) -93;
        data[629] = (byte) -72;
        data[630] = (byte) 76;
        data[631] = (byte) 124;
        data[632] = (byte) 13;
        data[633] = (byte) -88;
        data[634] = (byte) 115;
        data[635] = (byte) 43;
        data[636] = (byte) -68;
        data[637] = (byte) -90;
        data[638] = (byte) 127;
        data[639] = (byte) 62;
        data[640] = (byte) 124;
        data[641] = (byte) 6;
        data[642] = (byte) 73;
        data[643] = (byte) 96;
        data[644] = (byte) -103;
        data[645] = (byte) -107;
        data[646] = (byte) 19;
        data[647] = (byte) -121;
        data[648] = (byte) 63;
        data[649] = (byte) -19;
        data[650] = (byte) 79;
        data[651] = (byte) -98;
        data[652] = (byte) 71;
        data[653] = (byte) -80;
        data[654] = (byte) -90;
        data[655] = (byte) -120;
        data[656] = (byte) 20;
        data[657] = (byte) -44;
        data[658] = (byte) 0;
        data[659] = (byte) 59;
        data[660] = (byte) -67;
        data[661] = (byte) 95;
        data[662] = (byte) 39;
        data[663] = (byte) 24;
        data[664] = (byte) 3;
        data[665] = (byte) 63;
        data[666] = (byte) 102;
        data[667] = (byte) -1;
        data[668] = (byte) 100;
        data[669] = (byte) 81;
        data[670] = (byte) 119;
        data[671] = (byte) 37;
        data[672] = (byte) 19;
        data[673] = (byte) -127;
        data[674] = (byte) -74;
        data[675] = (byte) 46;
        data[676] = (byte) -37;
        data[677] = (byte) 88;
        data[678] = (byte) 19;
        data[679] = (byte) -24;
        data[680] = (byte) -64;
        data[681] = (byte) -52;
        data[682] = (byte) -112;
        data[683] = (byte) 22;
        data[684] = (byte) -56;
        data[685] = (byte) 72;
        data[686] = (byte) -120;
        data[687] = (byte) -17;
        data[688] = (byte) 102;
        data[689] = (byte) -31;
        data[690] = (byte) -108;
        data[691] = (byte) -7;
        data[692] = (byte) -118;
        data[693] = (byte) 110;
        data[694] = (byte) 109;
        data[695] = (byte) -65;
        data[696] = (byte) 60;
        data[697] = (byte) 101;
        data[698] = (byte) -37;
        data[699] = (byte) -51;
        data[700] = (byte) -1;
        data[701] = (byte) -52;
        data[702] = (byte) 65;
        data[703] = (byte) 110;
        data[704] = (byte) 19;
        data[705] = (byte) -9;
        data[706] = (byte) -119;
        data[707] = (byte) 107;
        data[708] = (byte) 86;
        data[709] = (byte) 39;
        data[710] = (byte) -76;
        data[711] = (byte) 94;
        data[712] = (byte) -49;
        data[713] = (byte) -8;
        data[714] = (byte) 80;
        data[715] = (byte) 9;
        data[716] = (byte) -15;
        data[717] = (byte) 112;
        data[718] = (byte) 29;
        data[719] = (byte) -45;
        data[720] = (byte) -81;
        data[721] = (byte) 94;
        data[722] = (byte) -91;
        data[723] = (byte) -97;
        data[724] = (byte) -109;
        data[725] = (byte) -2;
        data[726] = (byte) 11;
        data[727] = (byte) 56;
        data[728] = (byte) 14;
        data[729] = (byte) -19;
        data[730] = (byte) 68;
        data[731] = (byte) 60;
        data[732] = (byte) 64;
        data[733] = (byte) 46;
        data[734] = (byte) -124;
        data[735] = (byte) -118;
        data[736] = (byte) 17;
        data[737] = (byte) -123;
        data[738] = (byte) 83;
        data[739] = (byte) 81;
        data[740] = (byte) 95;
        data[741] = (byte) 42;
        data[742] = (byte) 14;
        data[743] = (byte) -75;
        data[744] = (byte) 53;
        data[745] = (byte) -110;
        data[746] = (byte) -7;
        data[747] = (byte) 48;
        data[748] = (byte) 61;
        data[749] = (byte) -60;
        data[750] = (byte) 91;
        data[751] = (byte) 32;
        data[752] = (byte) 20;
        data[753] = (byte) -95;
        data[754] = (byte) -126;
        data[755] = (byte) 67;
        data[756] = (byte) 100;
        data[757] = (byte) -54;
        data[758] = (byte) 82;
        data[759] = (byte) -116;
        data[760] = (byte) -126;
        data[761] = (byte) 81;
        data[762] = (byte) -10;
        data[763] = (byte) 78;
        data[764] = (byte) -28;
        data[765] = (byte) 37;
        data[766] = (byte) 34;
        data[767] = (byte) 0;
        data[768] = (byte) -6;
        data[769] = (byte) -108;
        data[770] = (byte) -35;
        data[771] = (byte) 40;
        data[772] = (byte) 25;
        data[773] = (byte) -101;
        data[774] = (byte) -72;
        data[775] = (byte) 124;
        data[776] = (byte) 16;
        data[777] = (byte) -65;
        data[778] = (byte) 58;
        data[779] = (byte) -86;
        data[780] = (byte) -57;
        data[781] = (byte) -104;
        data[782] = (byte) 33;
        data[783] = (byte) 61;
        data[784] = (byte) 95;
        data[785] = (byte) 94;
        data[786] = (byte) -63;
        data[787] = (byte) -111;
        data[788] = (byte) 74;
        data[789] = (byte) -82;
        data[790] = (byte) -96;
        data[791] = (byte) 58;
        data[792] = (byte) 53;
        data[793] = (byte) 36;
        data[794] = (byte) -55;
        data[795] = (byte) -82;
        data[796] = (byte) -34;
        data[797] = (byte) 111;
        data[798] = (byte) -11;
        data[799] = (byte) 20;
        data[800] = (byte) -112;
        data[801] = (byte) -20;
        data[802] = (byte) 36;
        data[803] = (byte) -17;
        data[804] = (byte) -100;
        data[805] = (byte) -101;
        data[806] = (byte) 11;
        data[807] = (byte) 17;
        data[808] = (byte) 121;
        data[809] = (byte) -111;
        data[810] = (byte) -13;
        data[811] = (byte) 49;
        data[812] = (byte) 97;
        data[813] = (byte) 56;
        data[814] = (byte) -66;
        data[815] = (byte) -3;
        data[816] = (byte) 46;
        data[817] = (byte) 6;
        data[818] = (byte) -85;
        data[819] = (byte) -9;
        data[820] = (byte) -108;
        data[821] = (byte) -117;
        data[822] = (byte) -38;
        data[823] = (byte) -99;
        data[824] = (byte) -100;
        data[825] = (byte) 83;
        data[826] = (byte) 23;
        data[827] = (byte) -123;
        data[828] = (byte) -76;
        data[829] = (byte) 61;
        data[830] = (byte) -57;
        data[831] = (byte) 11;
        data[832] = (byte) 29;
        data[833] = (byte) 9;
        data[834] = (byte) 9;
        data[835] = (byte) -42;
        data[836] = (byte) 4;
        data[837] = (byte) 56;
        data[838] = (byte) -101;
        data[839] = (byte) -23;
        data[840] = (byte) 64;
        data[841] = (byte) 8;
        data[842] = (byte) 110;
        data[843] = (byte) 70;
        data[844] = (byte) 57;
        data[845] = (byte) -122;
        data[846] = (byte) -41;
        data[847] = (byte) 4;
        data[848] = (byte) 38;
        data[849] = (byte) 35;
        data[850] = (byte) -56;
        data[851] = (byte) 72;
        data[852] = (byte) 87;
        data[853] = (byte) 65;
        data[854] = (byte) 101;
        data[855] = (byte) 51;
        data[856] = (byte) 18;
        data[857] = (byte) 20;
        data[858] = (byte) 52;
        data[859] = (byte) -125;
        data[860] = (byte) 119;
        data[861] = (byte) -107;
        data[862] = (byte) -85;
        data[863] = (byte) -45;
        data[864] = (byte) 78;
        data[865] = (byte) -19;
        data[866] = (byte) 51;
        data[867] = (byte) 123;
        data[868] = (byte) 127;
        data[869] = (byte) -56;
        data[870] = (byte) -85;
        data[871] = (byte) -51;
        data[872] = (byte) 46;
        data[873] = (byte) 38;
        data[874] = (byte) -109;
        data[875] = (byte) -109;
        data[876] = (byte) 65;
        data[877] = (byte) 116;
        data[878] = (byte) -11;
        data[879] = (byte) -61;
        data[880] = (byte) -127;
        data[881] = (byte) -81;
        data[882] = (byte) 116;
        data[883] = (byte) 43;
        data[884] = (byte) -12;
        data[885] = (byte) 66;
        data[886] = (byte) 32;
        data[887] = (byte) -82;
        data[888] = (byte) 38;
        data[889] = (byte) -4;
        data[890] = (byte) -73;
        data[891] = (byte) 39;
        data[892] = (byte) -46;
        data[893] = (byte) -25;
        data[894] = (byte) 73;
        data[895] = (byte) -63;
        data[896] = (byte) 40;
        data[897] = (byte) -60;
        data[898] = (byte) 41;
        data[899] = (byte) -80;
        data[900] = (byte) -63;
        data[901] = (byte) 95;
        data[902] = (byte) 91;
        data[903] = (byte) 124;
        data[904] = (byte) -56;
        data[905] = (byte) -73;
        data[906] = (byte) -69;
        data[907] = (byte) -17;
        data[908] = (byte) -44;
        data[909] = (byte) 68;
        data[910] = (byte) 24;
        data[911] = (byte) 20;
        data[912] = (byte) -82;
        data[913] = (byte) 93;
        data[914] = (byte) -110;
        data[915] = (byte) -67;
        data[916] = (byte) 104;
        data[917] = (byte) 25;
        data[918] = (byte) 18;
        data[919] = (byte) -96;
        data[920] = (byte) -106;
        data[921] = (byte) 23;
        data[922] = (byte) 71;
        data[923] = (byte) 3;
        data[924] = (byte) -107;
        data[925] = (byte) 29;
        data[926] = (byte) 6;
        data[927] = (byte) -77;
        data[928] = (byte) -69;
        data[929] = (byte) 124;
        data[930] = (byte) 102;
        data[931] = (byte) 127;
        data[932] = (byte) -110;
        data[933] = (byte) -12;
        data[934] = (byte) -88;
        data[935] = (byte) -91;
        data[936] = (byte) -41;
        data[937] = (byte) -40;
        data[938] = (byte) -128;
        data[939] = (byte) -16;
        data[940] = (byte) -111;
        data[941] = (byte) -18;
        data[942] = (byte) 55;
        data[943] = (byte) 67;
        data[944] = (byte) -105;
        data[945] = (byte) 62;
        data[946] = (byte) -98;
        data[947] = (byte) -79;
        data[948] = (byte) -95;
        data[949] = (byte) -121;
        data[950] = (byte) -11;
        data[951] = (byte) -10;
        data[952] = (byte) -92;
        data[953] = (byte) -37;
        data[954] = (byte) 26;
        data[955] = (byte) 109;
        data[956] = (byte) 78;
        data[957] = (byte) -126;
        data[958] = (byte) 111;
        data[959] = (byte) 6;
        data[960] = (byte) -48;
        data[961] = (byte) 4;
        data[962] = (byte) -40;
        data[963] = (byte) 58;
        data[964] = (byte) -97;
        data[965] = (byte) -55;
        data[966] = (byte) 96;
        data[967] = (byte) -81;
        data[968] = (byte) -66;
        data[969] = (byte) -7;
        data[970] = (byte) 78;
        data[971] = (byte) -43;
        data[972] = (byte) -121;
        data[973] = (byte) 101;
        data[974] = (byte) -113;
        data[975] = (byte) 44;
        data[976] = (byte) -98;
        data[977] = (byte) -1;
        data[978] = (byte) 103;
        data[979] = (byte) -119;
        data[980] = (byte) 14;
        data[981] = (byte) -123;
        data[982] = (byte) -83;
        data[983] = (byte) 0;
        data[984] = (byte) 21;
        data[985] = (byte) -88;
        data[986] = (byte) -44;
        data[987] = (byte) -105;
        data[988] = (byte) -40;
        data[989] = (byte) 100;
        data[990] = (byte) -46;
        data[991] = (byte) 83;
        data[992] = (byte) 21;
        data[993] = (byte) 119;
        data[994] = (byte) 122;
        data[995] = (byte) -75;
        data[996] = (byte) 33;
        data[997] = (byte) -36;
        data[998] = (byte) 127;
        data[999] = (byte) 0;
        data[1000] = (byte) -107;
        data[1001] = (byte) -41;
        data[1002] = (byte) 57;
        data[1003] = (byte) -13;
        data[1004] = (byte) 20;
        data[1005] = (byte) -3;
        data[1006] = (byte) -92;
        data[1007] = (byte) 10;
        data[1008] = (byte) 58;
        data[1009] = (byte) 53;
        data[1010] = (byte) -99;
        data[1011] = (byte) 36;
        data[1012] = (byte) 16;
        data[1013] = (byte) -84;
        data[1014] = (byte) -64;
        data[1015] = (byte) -107;
        data[1016] = (byte) 123;
        data[1017] = (byte) 56;
        data[1018] = (byte) 36;
        data[1019] = (byte) 92;
        data[1020] = (byte) -67;
        data[1021] = (byte) -46;
        data[1022] = (byte) -117;
        data[1023] = (byte) 29;
        data[1024] = (byte) 124;
        data[1025] = (byte) -34;
        data[1026] = (byte) 113;
        data[1027] = (byte) 80;
        data[1028] = (byte) -38;
        data[1029] = (byte) -104;
        data[1030] = (byte) 38;
        data[1031] = (byte) 65;
        data[1032] = (byte) -123;
        data[1033] = (byte) 87;
        data[1034] = (byte) -119;
        data[1035] = (byte) -35;
        data[1036] = (byte) -17;
        data[1037] = (byte) -96;
        data[1038] = (byte) 103;
        data[1039] = (byte) 7;
        data[1040] = (byte) -9;
        data[1041] = (byte) 57;
        data[1042] = (byte) -15;
        data[1043] = (byte) -88;
        data[1044] = (byte) 79;
        data[1045] = (byte) 85;
        data[1046] = (byte) 54;
        data[1047] = (byte) 27;
        data[1048] = (byte) -62;
        data[1049] = (byte) -23;
        data[1050] = (byte) -115;
        data[1051] = (byte) 118;
        data[1052] = (byte) 108;
        data[1053] = (byte) -126;
        data[1054] = (byte) -110;
        data[1055] = (byte) -37;
        data[1056] = (byte) -18;
        data[1057] = (byte) 45;
        data[1058] = (byte) -63;
        data[1059] = (byte) -42;
        data[1060] = (byte) -76;
        data[1061] = (byte) 44;
        data[1062] = (byte) 113;
        data[1063] = (byte) 33;
        data[1064] = (byte) -41;
        data[1065] = (byte) 120;
        data[1066] = (byte) 30;
        data[1067] = (byte) -115;
        data[1068] = (byte) -121;
        data[1069] = (byte) 65;
        data[1070] = (byte) -3;
        data[1071] = (byte) -128;
        data[1072] = (byte) 91;
        data[1073] = (byte) -65;
        data[1074] = (byte) -79;
        data[1075] = (byte) -22;
        data[1076] = (byte) -25;
        data[1077] = (byte) -33;
        data[1078] = (byte) 43;
        data[1079] = (byte) 92;
        data[1080] = (byte) 84;
        data[1081] = (byte) -31;
        data[1082] = (byte) 60;
        // Reference values for the verify methods. Entries with an even index are int fields and
        // those with an odd index are long fields.
        expectedHash0 = 466154551;
        expectedHash1 = -140614749L;
        expectedHash2 = -1477866064;
        expectedHash3 = 1788025160L;
        expectedHash4 = 3172581;
        expectedHash5 = 19526L;
        expectedHash6 = -745015639;
        expectedHash7 = -745015639L;
        expectedHash8 = -531976851;
        expectedHash9 = -93731927L;
        expectedHash10 = -1814324598;
        expectedHash11 = 19551L;
        expectedHash12 = 1319798952;
        expectedHash13 = 1788025160L;
        expectedHash14 = 162494330;
        expectedHash15 = 2041162680L;
        expectedHash16 = -1484669029;
        expectedHash17 = 1760009450L;
        expectedHash18 = -1814324598;
        expectedHash19 = 2080603819L;
    }
}
