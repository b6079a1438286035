/*
 * Full-screen canvas that hands drawing, key events and show/hide notices to Main's static methods
 * and keeps the backlight on while the player is active. The title image is loaded once and shared
 * by all instances.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleCanvas extends Canvas {

    private long lastInputTime = 0L;
    public static Image titleImage = null;

    TitleCanvas() {
        this.setFullScreenMode(true);
        if(titleImage == null)
            titleImage = Main.loadImage("/title.png");
    }

    protected final void paint(Graphics g) {

        // Keep the backlight on, refreshed at most every five seconds, while input was seen within the last minute.
        long now = Main.nowTime();
        if ((now - this.lastInputTime) >= 5000L) {
            long lastInput = Main.lastInput();
            if (lastInput <= 0L || (now - lastInput) < 60000L) {
                DeviceControl.setLights(0, 100);
                this.lastInputTime = now;
            }
        }
        Main.drawTitle(g, this.getWidth(), this.getHeight());
    }

    protected final void showNotify() {
        Main.onShow();
    }

    protected final void hideNotify() {
        Main.onHide();
    }

    protected final void keyPressed(int keyCode) {
        // lastInputTime also records the last light refresh, so a key press pushes the next
        // setLights call back by 5 s.
        this.lastInputTime = Main.nowTime();
        Main.onKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        Main.onKeyRelease(keyCode);
    }

    public final void refresh() {
        this.repaint();
    }
}
