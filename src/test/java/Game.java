/*
 * Runs the real MIDlet inside the Headless emulator host and drives it from tests. The start
 * methods build on each other: startToStage calls startToMenu, which calls startToPrompt, and each
 * one waits for the screen to settle before it sends the next key. Keys travel through
 * MIDletBridge as separate press and release events. Every wait polls a condition on Main's shared
 * static state every 20 ms, with a twenty-second deadline. A start method must run first, because
 * press, release and current() all need Main.midlet.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's Headless host in this JVM, passes the
 * real splash, and sends keys the way the host does.
 */
final class Game {

    /**
     * The soft keys use negative codes; movement and fire are sent as the character codes of the
     * keypad digits 2, 4, 6, 8 and 5.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = '2';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int DOWN = '8';
    static final int FIRE = '5';

    /**
     * holds() may throw, so a failed reflection read or an assertion inside it ends the wait at
     * once.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet and waits for the splash's sound prompt. */
    static SplashCanvas startToPrompt() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // The instanceof check comes first because splashState reads the field from
                // current() and throws on any other screen.
                return current() instanceof SplashCanvas && splashState() == 1;
            }
        });
        return (SplashCanvas) current();
    }

    /** Starts the MIDlet, turns the sound off at the prompt and waits for the menu. */
    static void startToMenu() throws Exception {
        startToPrompt();
        key(SOFT_RIGHT);
        waitFor(new Condition() {
            public boolean holds() {
                // isShown requires the menu to actually be on screen, not just set as current.
                return current() instanceof TitleCanvas && current().isShown();
            }
        });
    }

    /** From the menu, Start, then the story skipped: stage 1 runs. */
    static void startToStage() throws Exception {
        startToMenu();
        // The first FIRE picks Start and brings up the story scroller; the second FIRE, below,
        // skips the story.
        key(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return TextScroller.isActive();
            }
        });
        key(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                // A tick above zero means the stage loop has started running, not only that the
                // player exists.
                return Main.player != null && Main.tick > 0;
            }
        });
    }

    /** Holds a key until the hero who waits at a stage start (state 18) has taken it. */
    static void wake() throws Exception {
        // The key is held rather than tapped, so the waiting hero sees it on whichever tick he
        // checks.
        press(DOWN);
        waitFor(new Condition() {
            public boolean holds() {
                return Main.player.state != 18;
            }
        });
        release(DOWN);
    }

    /** On stage 1, walks the player into the friend who waits at 13,12, which opens his message. */
    static void meetFriend() throws Exception {
        // Puts the player at 12,12, one tile left of the friend, so holding RIGHT walks him
        // straight in.
        StageTest.put(Main.player, Main.tileToFixed(12), Main.tileToFixed(12));
        press(RIGHT);
        waitFor(new Condition() {
            public boolean holds() {
                return Main.locked;
            }
        });
        release(RIGHT);
    }

    /** Down finishes the message's page, then closes the box. */
    static void closeMessage() throws Exception {
        // This loop has no deadline; it ends only when Main.locked clears.
        while (Main.locked) {
            key(DOWN);
            Thread.sleep(100);
        }
    }

    static int splashState() throws Exception {
        Field state = SplashCanvas.class.getDeclaredField("state");
        state.setAccessible(true);
        // Reads the private state field through reflection; getInt throws if current() is not a
        // SplashCanvas.
        return state.getInt(current());
    }

    static Displayable current() {
        // Returns null until the MIDlet exists, so conditions can poll during startup.
        return Main.midlet == null ? null : Display.getDisplay(Main.midlet).getCurrent();
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess(Main.midlet).getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess(Main.midlet).getDisplayAccess().keyReleased(code);
    }

    static void key(int code) {
        // A tap: press and release happen before any tick can pass, so moves that must last
        // several ticks use press and release separately.
        press(code);
        release(code);
    }

    /** Waits up to twenty seconds for the condition, then fails. */
    static void waitFor(Condition condition) throws Exception {
        // The condition is checked before each sleep, so one that already holds returns at once;
        // the deadline is only checked after a false result.
        for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** Waits for n more game ticks. */
    static void ticks(final int n) throws Exception {
        // The target is fixed when the method is called: at tick 100 with n 5, it returns once
        // tick reaches 105 or more.
        final int until = Main.tick + n;
        waitFor(new Condition() {
            public boolean holds() {
                return Main.tick >= until;
            }
        });
    }
}
