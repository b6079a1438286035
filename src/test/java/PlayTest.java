/*
 * Plays stage 1 through the real game, in name order, with each test starting from the state the
 * previous one left. The class setup reaches the stage, parks the guard out of the way and wakes
 * the hero. Tests move units directly, holding Main.class's lock while they do so, then send keys
 * and poll the shared state. d and dd each end the game by capture; dd and e come back through the
 * menu, f restarts the stage by crushing a hero, and g leaves for stage 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In name order, on stage 1: the last two tests restart it and leave it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Shared by the tests: first the stage's type-3 unit, then replaced by d and dd.
     */
    static Unit guard;

    @BeforeClass
    public static void start() throws Exception {
        Game.startToStage();
        guard = StageTest.find(3);
        // The guard waits out of the way until a test calls it.
        StageTest.put(guard, Main.tileToFixed(14), Main.tileToFixed(1));
        Game.wake();
        // Only after the hero is awake is the guard put into state 0.
        guard.setState((byte) 0);
    }

    @Test
    public void a_theHeroMovesWhileAKeyIsHeld() throws Exception {
        Unit hero = Main.player;
        // Positions are fixed-point, with 4096 units to a pixel, so 4 * 4096 below means four
        // pixels.
        int x = Main.getX(hero.key);
        Game.press(Game.RIGHT);
        Game.ticks(5);
        Game.release(Game.RIGHT);
        Game.ticks(2);
        int moved = Main.getX(hero.key);
        assertTrue(moved > x + 4 * 4096);
        Game.ticks(5);
        // Five more ticks with no key must not move him at all, so movement stops when the key is
        // released.
        assertEquals(moved, Main.getX(hero.key));
    }

    @Test
    public void b_aPickupRaisesTheScore() throws Exception {
        int score = Main.score;
        // At 6,12, holding UP reaches the pickup at 6,11; afterwards the score has risen by 10 and
        // the object tile there is 0.
        StageTest.put(Main.player, Main.tileToFixed(6), Main.tileToFixed(12));
        Game.press(Game.UP);
        Game.ticks(6);
        Game.release(Game.UP);
        assertEquals(score + 10, Main.score);
        assertEquals(0, Main.getObjectTile(6, 11));
    }

    @Test
    public void c_aShotDefeatsAGuardInItsLine() throws Exception {
        // The guard, the player and the facing all change together while the lock is held.
        synchronized (Main.class) {
            // Within four cells ahead, so the shot aims at him.
            StageTest.put(guard, Main.tileToFixed(7), Main.tileToFixed(7));
            StageTest.put(Main.player, Main.tileToFixed(4), Main.tileToFixed(7));
            // Direction 2 is the one push maps to RIGHT; the guard is three columns ahead.
            Main.player.setDirection(2);
        }
        Game.key(Game.FIRE);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return !guard.active;
            }
        });
    }

    @Test
    public void c2_aGuardCrushedByABlockScoresAndComesBackAtHisReturnPoint() throws Exception {
        final int score = Main.score;
        final Unit crushed;
        Unit hero = Main.player;
        Unit block = StageTest.find(6);
        synchronized (Main.class) {
            // The stage placed its guard with the return point 8,6.
            crushed = Unit.create((byte) 3, 6, 10, 8, 6);
            crushed.setState((byte) 0);
            StageTest.put(hero, Main.tileToFixed(4), Main.tileToFixed(10));
        }
        push(2);
        // The hero who pushed, the key held, does not walk on into the sliding block.
        assertTrue(hero.active);
        assertSame(hero, Main.player);
        assertEquals(6, block.col);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return !crushed.active;
            }
        });
        // Crushing the guard is worth exactly 100 points.
        assertEquals(score + 100, Main.score);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return Main.findEntity(8, 6, 9, 3, -1, null, -1) != null;
            }
        });
        synchronized (Main.class) {
            // The guard that came back is removed, so later tests meet only the stage's own guard.
            Main.removeEntity(Main.findEntity(8, 6, 9, 3, -1, null, -1));
        }
    }

    @Test
    public void c3_aShotEggDoesNotHatch() throws Exception {
        final GameCanvas egg;
        synchronized (Main.class) {
            // Near enough that the shot's random spread of up to 8 degrees still hits it.
            egg = GameCanvas.spawn((byte) 16, Main.tileCenter(8, 7), 0);
            // Only an egg older than 500 ticks can be hit; this one ends in 40 ticks.
            egg.birth = Main.tick - Main.getAttribute(10, 16, 0) + 40;
            StageTest.put(Main.player, Main.tileToFixed(6), Main.tileToFixed(7));
            Main.player.setDirection(2);
        }
        Game.key(Game.FIRE);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return !egg.active;
            }
        });
        // Its nest is left, but nothing hatches from it.
        assertEquals(1, egg.state);
        assertEquals(23, Main.getFloorTile(8, 7));
        assertEquals(null, Main.findEntity(8, 7, 9, -1, -1, null, -1));
    }

    @Test
    public void c4_aGuardsShotStunsAHeroAndASecondLeavesHimAsHeIs() throws Exception {
        final Unit hero = Main.player;
        synchronized (Main.class) {
            Unit shooter = Unit.create((byte) 3, 7, 7, 8, 6);
            shooter.setState((byte) 0);
            StageTest.put(hero, Main.tileToFixed(5), Main.tileToFixed(7));
            // Both shots happen under one lock, so the game cannot change the hero between them;
            // the second must leave his marker as the first set it.
            assertTrue(Unit.walk(shooter, hero, 1, -1, false).canInteract(hero));
            assertEquals(16, hero.state);
            int marker = hero.marker;
            assertTrue(Unit.walk(shooter, hero, 1, -1, false).canInteract(hero));
            assertEquals(marker, hero.marker);
            // The shooter is removed before the lock is released, so no further shots follow.
            Main.removeEntity(shooter);
        }
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return hero.state == 1;
            }
        });
    }

    /** Walks the player into the block beside him, the key held until the block has stopped. */
    static void push(int dir) throws Exception {
        // The direction key stays held from the first push until the block stops, which c2 relies
        // on.
        final Unit block = StageTest.find(6);
        Game.press(dir == 2 ? Game.RIGHT : Game.LEFT);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return block.state != 0;
            }
        });
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // The block either stops or is removed.
                return block.state == 0 || !block.active;
            }
        });
        Game.release(dir == 2 ? Game.RIGHT : Game.LEFT);
    }

    @Test
    public void d_aGuardWhoSeesAHeroChasesAndCatchesHim() throws Exception {
        synchronized (Main.class) {
            // A new guard, since the earlier one was defeated by the shot in c.
            guard = Unit.create((byte) 3, 5, 4, 8, 6);
        }
        // From above: in his tile the guard goes straight at him, and does not stop at its centre.
        caughtBy(5, 4, 4);
    }

    @Test
    public void dd_aGuardFromTheNextTileCatchesAHeroByTheEdgeOfHisTile() throws Exception {
        restart();
        guard = StageTest.find(3);
        // From the right, along row 7: the guard can touch him only from tile 6,7.
        caughtBy(8, 7, 8);
    }

    /**
     * The guard stands at a tile, facing a direction, and the hero alone at pixel 94,122: 6 px right
     * of the centre of tile 5,7, 2 px from its edge, and 2 px below it. He is caught within 300
     * ticks of the chase, with nobody left to free him, and the game is over.
     */
    static void caughtBy(int col, int row, int dir) throws Exception {
        final Unit hero = Main.player;
        synchronized (Main.class) {
            StageTest.put(guard, Main.tileToFixed(col), Main.tileToFixed(row));
            guard.setDirection(dir);
            // The hero is offset 6 and 2 pixels, in fixed-point units, from the corner returned by
            // tileToFixed.
            StageTest.put(hero, Main.tileToFixed(5) + 6 * 4096, Main.tileToFixed(7) + 2 * 4096);
        }
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // State 52 starts the 300-tick count.
                return guard.state == 52;
            }
        });
        final int end = Main.tick + 300;
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // A failed assertion here escapes through waitFor and fails the test immediately,
                // not after twenty seconds.
                assertTrue(Main.tick < end);
                return hero.state == 17;
            }
        });
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // Once every hero is captured, the game is over.
                return Main.allCaptured;
            }
        });
    }

    /** From the menu after the game is over, back into stage 1 with the hero awake. */
    static void restart() throws Exception {
        Game.key(Game.FIRE);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return TextScroller.isActive();
            }
        });
        Game.key(Game.FIRE);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // The wait ends with the new stage's hero in state 18, so wake can release him.
                return Main.player != null && Main.player.state == 18;
            }
        });
        Game.wake();
    }

    @Test
    public void e_touchingAHeroAddsHimToTheParty() throws Exception {
        restart();
        Unit friend = StageTest.find(1);
        // Party slot 1 is empty before the meeting and holds this same friend afterwards.
        assertEquals(null, Main.party[1]);
        Game.meetFriend();
        assertSame(friend, Main.party[1]);
        Game.closeMessage();
        // The left soft key changes to the next hero who is free, and not to a captured one.
        final Unit hero = Main.player;
        switchTo(friend);
        switchTo(hero);
        Unit captor;
        synchronized (Main.class) {
            // The captor gets Integer.MIN_VALUE for its return point and sits on the friend's tile
            // while the friend is in state 17.
            captor = Unit.create((byte) 3, friend.col, friend.row, Integer.MIN_VALUE, Integer.MIN_VALUE);
            captor.setState((byte) 0);
            friend.setState((byte) 17);
        }
        Game.key(Game.SOFT_LEFT);
        // After three ticks, the left soft key must have skipped the captured friend and kept the
        // current hero.
        Game.ticks(3);
        assertSame(hero, Main.player);
        synchronized (Main.class) {
            Main.removeEntity(captor);
        }
    }

    static void switchTo(final Unit hero) throws Exception {
        // One tap moves to the next hero, and the method waits until that hero is the player.
        Game.key(Game.SOFT_LEFT);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return Main.player == hero;
            }
        });
    }

    @Test
    public void f_aCrushedHeroRestartsTheStage() throws Exception {
        final Unit hero = Main.player;
        Unit friend = StageTest.find(1);
        StageTest.put(friend, Main.tileToFixed(6), Main.tileToFixed(10));
        // The push from 4,10 sends the block toward the friend standing at 6,10.
        StageTest.put(hero, Main.tileToFixed(4), Main.tileToFixed(10));
        push(2);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // A restarted stage creates a new player object, so the identity change marks the
                // restart.
                return Main.player != hero;
            }
        });
        assertEquals(1, Main.currentStage());
        assertFalse(friend.active);
        // The friend found now is a new unit, not the inactive one that was crushed.
        assertNotSame(friend, StageTest.find(1));
    }

    @Test
    public void g_theWayOutLeadsToStage2() throws Exception {
        // From 13,2, UP is held until the stage number becomes 2.
        StageTest.put(Main.player, Main.tileToFixed(13), Main.tileToFixed(2));
        Game.press(Game.UP);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return Main.currentStage() == 2;
            }
        });
        Game.release(Game.UP);
    }
}
