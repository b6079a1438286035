/*
 * Tests world rules on a stage-1 game with the guard stilled. They cover a spawned object's life
 * and its one hatching, the cap of five walkers, and how ticks and Main.nowTime stop while the
 * screen is hidden or the MIDlet is paused. Shared setup and the standsStill check are used by
 * several tests; a test changes the world in locked blocks and then lets ticks run through
 * Game.ticks or Game.waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class WorldTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startToStage();
        // The guard stands still unless a test moves him.
        synchronized (Main.class) {
            StageTest.find(3).setState((byte) 0);
        }
    }

    @Test
    public void spawnedObjectIsFoundCollidesAndHatchesOnceAtItsEnd() throws Exception {
        final GameCanvas egg;
        synchronized (Main.class) {
            egg = GameCanvas.spawn((byte) 16, Main.tileCenter(3, 7), 0);
            // findEntity with 10 and 16 at tile (3, 7) returns the very object spawned there.
            assertSame(egg, Main.findEntity(3, 7, 10, 16, -1, null, -1));
            assertTrue(Main.player.collides(egg.key));
            // An egg laid long ago: it has 20 ticks of its life left.
            egg.birth = Main.tick - Main.getAttribute(10, 16, 0) + 20;
        }
        Game.ticks(10);
        assertTrue(egg.active);
        // Ten ticks leave the egg alive. Twelve more, 22 in all, pass its 20 remaining ticks.
        Game.ticks(12);
        synchronized (Main.class) {
            assertFalse(egg.active);
            assertNull(Main.findEntity(3, 7, 10, 16, -1, null, -1));
            // act() ran once: the nest tile and one enemy, hatched where the egg lay.
            assertEquals(23, Main.getFloorTile(3, 7));
            Unit hatched = (Unit) Main.findEntity(3, 7, 9, 3, -1, null, -1);
            assertNotNull(hatched);
            // Passing the hatched unit in the sixth argument finds no other unit of 9 and 3 there,
            // so exactly one enemy hatched.
            assertNull(Main.findEntity(3, 7, 9, 3, -1, hatched, -1));
        }
    }

    @Test
    public void walkersAreCappedAtFiveAndAllEnd() throws Exception {
        synchronized (Main.class) {
            Main.moveEntity(Main.player, Main.tileToFixed(2), Main.tileToFixed(12), false);
            for (int i = 0; i < 5; i++) {
                assertNotNull(Walker.create(Main.player, Main.player.key, 0, 24576, false, false));
            }
            // The sixth call is refused with null, so at most five walkers exist at once.
            assertNull(Walker.create(Main.player, Main.player.key, 0, 24576, false, false));
            assertEquals(5, Walker.activeCount);
        }
        // No further calls are made, so the walkers must end on their own as ticks run.
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return Walker.activeCount == 0;
            }
        });
    }

    @Test
    public void ticksStandStillWhileTheScreenIsHidden() throws Exception {
        final Display display = Display.getDisplay(Main.midlet);
        // The cast throws if the current screen is not the TitleCanvas.
        final TitleCanvas title = (TitleCanvas) display.getCurrent();
        // Showing another Displayable hides the game's screen, which must pause it.
        display.setCurrent(new ExitCanvas());
        standsStill();
        display.setCurrent(title);
        // The title is put back, and three ticks must then pass, which shows the game runs again.
        Game.ticks(3);
    }

    /** The host pauses the MIDlet (its window minimised, a call) and starts it again after. */
    @Test
    public void ticksGoOnWhenThePausedMIDletIsStartedAgain() throws Exception {
        // MIDletAccess lets the test call pauseApp and startApp as the emulator host would.
        MIDletAccess access = MIDletBridge.getMIDletAccess(Main.midlet);
        access.pauseApp();
        standsStill();
        // Paused once more before it starts again: the time paused stays out of the game's time.
        int time = Main.nowTime();
        access.pauseApp();
        access.startApp();
        // Less than 50 ms of game time may pass across the second pause and the restart.
        assertTrue(Main.nowTime() - time < 50);
        Game.ticks(3);
    }

    /** Waits for the pause, then checks that neither the ticks nor the game's time go on. */
    private static void standsStill() throws Exception {
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return Main.paused;
            }
        });
        int tick = Main.tick;
        int time = Main.nowTime();
        Thread.sleep(300);
        assertEquals(tick, Main.tick);
        assertTrue(Main.nowTime() - time < 50);
    }
}
