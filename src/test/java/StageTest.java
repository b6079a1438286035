/*
 * Tests on a started game at stage 1 that share one run, so each test leaves the state the next
 * one starts from. Units are placed with put() under the Main.class lock, keys go in through the
 * Game helpers, and Game.waitFor polls a condition until the game thread has acted. The lift test
 * leaves stage 1, so the u_ test, last by name, plays on stage 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In name order: the last test moves on to stage 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    @BeforeClass
    public static void start() throws Exception {
        // The whole class shares this one started game, begun once before the first test.
        Game.startToStage();
        Game.wake();
        // The guard stands still unless a test moves him.
        synchronized (Main.class) {
            // Set under the lock so the game thread cannot be partway through updating the guard
            // when its state is written.
            find(3).setState((byte) 0);
        }
    }

    /**
     * Walks the active list from Main.firstEntity through nextActive and returns the first Unit
     * with that subtype. If there are several, only the first in list order is found; if there are
     * none, the result is null.
     */
    static Unit find(int subtype) {
        for (GameCanvas o = Main.firstEntity(); o != null; o = o.nextActive()) {
            if (o instanceof Unit && o.subtype == subtype) {
                return (Unit) o;
            }
        }
        return null;
    }

    /**
     * Both calls sit in one locked block, so the game thread never sees the unit at its new place
     * before refreshLevel has run.
     */
    static void put(Unit unit, int x, int y) {
        synchronized (Main.class) {
            Main.moveEntity(unit, x, y, false);
            unit.refreshLevel();
        }
    }

    @Test
    public void aBlockPushedOffARaisedFloorDropsAway() throws Exception {
        final Unit block = find(6);
        put(block, Main.tileToFixed(5), Main.tileToFixed(3));
        // The player is put one column left of the block, on the same row, before the push.
        put(Main.player, Main.tileToFixed(4), Main.tileToFixed(3));
        // Level 4096 is the raised floor's level here; after the push the block goes to state 4
        // and then must stop being active.
        assertEquals(4096, block.level);
        PlayTest.push(2);
        assertEquals(4, block.state);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return !block.active;
            }
        });
    }

    @Test
    public void aUnitClimbsARampAtAThirdOfItsSpeed() throws Exception {
        final Unit hero = Main.player;
        int speed = hero.getSpeed();
        // The hero starts at column 2, row 5, and walking up takes it to row 4, where its level
        // rises past 1024.
        put(hero, Main.tileToFixed(2), Main.tileToFixed(5));
        Game.press(Game.UP);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return hero.row == 4 && hero.level > 1024;
            }
        });
        Game.release(Game.UP);
        // Integer division: a speed of 9 before the climb must read 3 on the ramp, and a speed of
        // 10 must also read 3.
        assertEquals(speed / 3, hero.getSpeed());
    }

    @Test
    public void aWallStopsAUnit() throws Exception {
        Unit hero = Main.player;
        put(hero, 65536 + hero.width() / 2, Main.tileToFixed(7));
        synchronized (Main.class) {
            // From this spot by the wall, direction 8 is refused and direction 2 is allowed. Both
            // moves are tried in one locked block, so no tick runs between them.
            assertFalse(hero.moveInDirection(8, true));
            assertTrue(hero.moveInDirection(2, true));
        }
    }

    @Test
    public void pathsGoRoundWallsAndNotIntoClosedTiles() throws Exception {
        synchronized (Main.class) {
            Unit guard = find(3);
            Main.moveEntity(guard, Main.tileToFixed(9), Main.tileToFixed(3), false);
            // The walls at columns 10 to 12 stand between the guard and the goal.
            assertEquals(1, Main.findPath(guard, 13, 3));
            // Waypoints are packed as column << 8 | row, so (13, 3) is 3331, and the goal is
            // stored at index 0. The row takes the low 8 bits.
            assertEquals(13 << 8 | 3, guard.waypoints[0]);
            // Going round the walls needs at least six waypoints; the loop below checks that every
            // one of them, from the top index down to 0, is floor tile 0.
            assertTrue(guard.waypointIndex >= 5);
            for (int i = guard.waypointIndex; i >= 0; i--) {
                int col = guard.waypoints[i] >> 8;
                int row = guard.waypoints[i] & 0xff;
                assertEquals(0, Main.getFloorTile(col, row));
            }
            // Column 11 is inside the walls, so no path is found and the result is 0.
            assertEquals(0, Main.findPath(guard, 11, 3));
        }
    }

    @Test
    public void theLiftCarriesTheHeroAStoreyAndTheFloorSwitchesForm() throws Exception {
        // Stage 2 is reached through the way out of stage 1.
        put(Main.player, Main.tileToFixed(13), Main.tileToFixed(2));
        Game.press(Game.UP);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // Read under the game's lock, so never in the middle of the stage's start.
                synchronized (Main.class) {
                    // Player state 1 after the stage change shows that stage 2 has started and the
                    // hero can move again.
                    return Main.currentStage() == 2 && Main.player.state == 1;
                }
            }
        });
        Game.release(Game.UP);
        final Unit hero = Main.player;
        put(hero, Main.tileToFixed(5), Main.tileToFixed(7) + 16384);
        // Tile (5, 6) holds 5 before the ride. After it the tile holds 7, the hero stands at level
        // 4096, and findEntity with 9 and 7 there finds nothing.
        assertEquals(5, Main.getFloorTile(5, 6));
        Game.press(Game.UP);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // State 15 lasts while the hero is on the lift. State 1 after the key is released
                // marks the end of the ride.
                return hero.state == 15;
            }
        });
        Game.release(Game.UP);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return hero.state == 1;
            }
        });
        assertEquals(4096, hero.level);
        assertEquals(7, Main.getFloorTile(5, 6));
        assertEquals(null, Main.findEntity(5, 6, 9, 7, -1, null, -1));
    }

    @Test
    public void u_aShotFromBelowBreaksTheBlockAndSwitchesTheFloors() throws Exception {
        synchronized (Main.class) {
            // Entity subtype 4 is stilled, and the hero is placed at (11, 6) facing direction 1,
            // all under one lock, so no tick runs before the shot.
            find(4).setState((byte) 0);
            put(Main.player, Main.tileToFixed(11), Main.tileToFixed(6));
            Main.player.setDirection(1);
        }
        assertEquals(3, Main.getFloorTile(11, 4));
        assertEquals(4, Main.getFloorTile(1, 8));
        assertEquals(6, Main.getFloorTile(2, 8));
        Game.key(Game.FIRE);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return Main.getFloorTile(11, 4) == 0;
            }
        });
        // The shot clears tile (11, 4) from 3 to 0, and tiles (1, 8) and (2, 8) swap their values
        // 4 and 6.
        assertEquals(6, Main.getFloorTile(1, 8));
        assertEquals(4, Main.getFloorTile(2, 8));
    }
}
