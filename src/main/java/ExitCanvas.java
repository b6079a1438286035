/*
 * Full-screen farewell canvas that shows an exit image and waits for one of two groups of key
 * codes. The first group opens the URL from AddPayment.getURL through platformRequest, the second
 * ends the MIDlet, and other keys do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExitCanvas extends Canvas {

    private Image exitImage;

    public ExitCanvas() {
        super.setFullScreenMode(true);

        try {
            // If loading fails, the image stays null and paint draws nothing, but the keys still
            // work.
            this.exitImage = Image.createImage("/128/exit.png");
        } catch (Exception e) { // ignored
        }
        super.repaint();
    }

    public final void keyPressed(int i) {
        if (i == -6 || i == -21 || i == 21) {
            String s = AddPayment.getURL();

            try {
                // The MIDlet is destroyed only when platformRequest returns false; a true result
                // or an exception leaves this canvas showing.
                if (!Main.midlet.platformRequest(s)) {
                    Main.midlet.notifyDestroyed();
                    return;
                }
            } catch (Exception e) { // ignored
                return;
            }

            return;
        } else if (i == -7 || i == -22 || i == 22 || i == -11) {
            this.exitImage = null;
            Main.midlet.notifyDestroyed();
            return;
        }
    }

    protected final void paint(Graphics g) {
        if (this.exitImage != null) {
            g.setColor(0x000000);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(this.exitImage, this.getWidth() / 2, this.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
