/*
 * Runs one launch from the splash to the title menu, then takes Exit and checks that the MIDlet
 * ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void startsThroughTheSplashToTheMenuAndExits() throws Exception {
        Game.startToPrompt();
        // The integrity check passes once the whole splash has run.
        assertFalse(GameCanvas.verifyHash6());
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return Game.current() instanceof TitleCanvas;
            }
        });
        // Sound is off by the time the title screen is shown.
        assertFalse(Main.soundOn);

        // Exit is the third menu item.
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return Game.current() instanceof ExitCanvas;
            }
        });
        // The reference is kept before exit, so the last check can show that Main.midlet is still
        // the same object after the MIDlet has ended.
        MIDlet game = Main.midlet;
        // The MIDlet ends on the press, so there is nothing left to take the release.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // Waits for MIDletBridge to report a current MIDlet other than this game.
                return MIDletBridge.getCurrentMIDlet() != Main.midlet;
            }
        });
        assertEquals(game, Main.midlet);
    }
}
