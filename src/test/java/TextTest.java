/*
 * Tests the text screens on a game held at the title menu, in name order. a_ opens Help and
 * scrolls it by key, then returns to the menu. b_ opens the story and starts stage 1 from it, and
 * c_ uses that stage to page through a message. Reflection reads TextScroller's private static
 * leadPixels and Main's private static message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu();
    }

    /**
     * getInt(null) works only because leadPixels is a static int; renaming the field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    static int leadPixels() throws Exception {
        Field lead = TextScroller.class.getDeclaredField("leadPixels");
        lead.setAccessible(true);
        return lead.getInt(null);
    }

    @Test
    public void a_helpShowsAndDownMovesItOnByALine() throws Exception {
        // One DOWN from where the menu starts selects Help, and FIRE opens it.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return TextScroller.isActive();
            }
        });
        // Lines step only after the first delay, and not for the key that chose Help.
        Thread.sleep(900);
        assertEquals(0, TextScroller.cursor);
        Game.key(Game.DOWN);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return TextScroller.cursor == 1;
            }
        });
        // UP takes the cursor back from 1 to 0; the 900 ms sleep lets any pending step run before
        // the check.
        Game.key(Game.UP);
        Thread.sleep(900);
        assertEquals(0, TextScroller.cursor);
        Game.key(Game.SOFT_RIGHT);
        // UP undoes this test's first DOWN, so b_'s FIRE acts on the item the menu began on.
        Game.key(Game.UP);
    }

    @Test
    public void b_theStoryScrollsByItselfAndAKeyStartsTheStage() throws Exception {
        Game.key(Game.FIRE);
        // The story starts below the box and rises into it by itself.
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return leadPixels() > 100;
            }
        });
        // The lead is taken once it is above 100, then the test waits for it to drop by more than
        // 10. For example, 120 must go below 110.
        final int lead = leadPixels();
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return leadPixels() < lead - 10;
            }
        });
        // No player exists until the key at the story starts the stage.
        assertEquals(null, Main.player);
        Game.key(Game.FIRE);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // Main.tick above 0 shows that the stage's game loop has run at least once.
                return Main.player != null && Main.currentStage() == 1 && Main.tick > 0;
            }
        });
    }

    @Test
    public void c_aMessageTypesItselfOutDownFinishesItAndTheNextCloses() throws Exception {
        Game.wake();
        Game.meetFriend();
        final TextScroller box = message();
        assertFalse(box.isDone());
        // The tick is recorded before DOWN. After DOWN finishes the text, the tick must still
        // match and Main.locked stay true, so the game does not tick while the message is open.
        int tick = Main.tick;
        Game.key(Game.DOWN);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return box.isDone();
            }
        });
        Thread.sleep(200);
        assertTrue(Main.locked);
        assertEquals(tick, Main.tick);
        // The second DOWN closes the finished message, which clears Main.locked.
        Game.key(Game.DOWN);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return !Main.locked;
            }
        });
        Game.ticks(1);
    }

    /**
     * The cast needs the private static Main.message to hold a TextScroller. If it holds null,
     * null is returned.
     */
    static TextScroller message() throws Exception {
        Field message = Main.class.getDeclaredField("message");
        message.setAccessible(true);
        return (TextScroller) message.get(null);
    }
}
