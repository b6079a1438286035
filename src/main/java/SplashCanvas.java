/*
 * start loads the images, shows the canvas and launches run on a new thread; run then steps a
 * small state machine about every 50 ms while paint draws the current state. paint and run share
 * frameCounter, which paint increments per drawn frame and run reads as a timer. They also share
 * lastKey, which keyPressed writes from the event thread and run consumes. States go from 0
 * (title) to 1 (sound prompt) or straight to 2 (logo), then to 3, which ends the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Splash screen canvas: shows the title and the sound prompt on its own thread,
// then releases its images and hands control back to the MIDlet.
public final class SplashCanvas extends Canvas implements Runnable {
    private int width;
    private int height;
    private int step;
    private int lastKey;
    private Image logoImage, starImage, soundAskImage, titleImage;
    private int state;
    private int frameCounter;
    private boolean soundEnabled;
    private boolean running;
    private Main midlet;

    // Start the splash thread and show the canvas.
    public final void start(int demoDelay, boolean soundByDefault, Display display, Main midlet) {
        super.setFullScreenMode(true);
        this.midlet = midlet;
        // step is set to 3 and not changed here, so 3 - step is 0 and the star's bottom edge meets
        // the bottom of the clip band in paint.
        this.step = 3;
        this.soundEnabled = soundByDefault;
        this.width = super.getWidth();
        this.height = super.getHeight();
        this.running = true;

        try {
            this.logoImage = Image.createImage("/128/logo.png");
            this.starImage = Image.createImage("/128/star.png");
            this.soundAskImage = Image.createImage("/128/soundAsk.png");
            this.titleImage = Image.createImage("/128/title.png");
        } catch (Exception e) {
        }

        display.setCurrent(this);
        (new Thread(this)).start();
    }

    private void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
    }

    protected final void paint(Graphics g) {
        // Size is read again on every paint so clearScreen and the centring use the canvas's
        // current dimensions.
        this.width = super.getWidth();
        this.height = super.getHeight();
        switch (this.state) {
            case 0:
                this.clearScreen(g);
                g.drawImage(this.titleImage, this.width / 2, 8, Graphics.TOP | Graphics.HCENTER);
                // The clip is a band as wide as the sound prompt and a third of the star's height,
                // ending 5 px above the prompt; with a 30 px star, only the star's lowest 10 px
                // show.
                g.setClip(this.width / 2 - this.soundAskImage.getWidth() / 2, this.height - this.soundAskImage.getHeight() - 5 - this.starImage.getHeight() / 3, this.soundAskImage.getWidth(), this.starImage.getHeight() / 3);
                g.drawImage(this.starImage, this.width / 2, this.height - this.soundAskImage.getHeight() - 5 - this.starImage.getHeight() / 3 * (3 - this.step), Graphics.BOTTOM | Graphics.HCENTER);
                g.setClip(0, 0, this.width, this.height);
                break;

            case 1:
                this.clearScreen(g);
                g.drawImage(this.titleImage, this.width / 2, 8, Graphics.TOP | Graphics.HCENTER);
                g.setClip(this.width / 2 - this.soundAskImage.getWidth() / 2, this.height - this.soundAskImage.getHeight() - 5 - this.starImage.getHeight() / 3, this.soundAskImage.getWidth(), this.starImage.getHeight() / 3);
                g.drawImage(this.starImage, this.width / 2, this.height - this.soundAskImage.getHeight() - 5 - this.starImage.getHeight() / 3 * (3 - this.step), Graphics.BOTTOM | Graphics.HCENTER);
                g.setClip(0, 0, this.width, this.height);
                g.drawImage(this.soundAskImage, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 2:
                this.clearScreen(g);
                g.drawImage(this.logoImage, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;

            default:
                break;
        }

        // Because paints are counted rather than loop passes, the 20-frame delays in run last as
        // long as 20 completed repaints.
        ++this.frameCounter;
    }

    public final void keyPressed(int key) {
        this.lastKey = key;
    }

    public final void run() {
        while (this.running) {
            long frameStart = GameCanvas.currentTime();

            switch (this.state) {
                case 0:
                    // After 20 drawn frames the title gives way to the prompt when sound was on by
                    // default, and otherwise goes straight to the logo.
                    if (this.frameCounter >= 20) {
                        if (this.soundEnabled) {
                            this.state = 1;
                        } else {
                            this.state = 2;
                        }

                        // Clearing lastKey here stops a key pressed during the title from
                        // answering the prompt.
                        this.lastKey = 0;
                        this.frameCounter = 0;
                    }
                    break;

                case 1:
                    // Only these two key groups answer the prompt; any other key leaves it waiting
                    // with no time-out.
                    if (this.lastKey == -6 || this.lastKey == -21 || this.lastKey == 21) {
                        Main.soundOn = true;
                        this.frameCounter = 0;
                        this.state = 2;
                        this.lastKey = 0;
                    } else if (this.lastKey == -7 || this.lastKey == -22 || this.lastKey == 22 || this.lastKey == -11) {
                        Main.soundOn = false;
                        this.frameCounter = 0;
                        this.state = 2;
                        this.lastKey = 0;
                    }
                    break;

                case 2:
                    if (this.frameCounter >= 20) {
                        this.frameCounter = 0;
                        this.lastKey = 0;
                        this.state = 3;
                    }
                    break;

                case 3:
                    // The loop exits at its next check; the repaint below still runs, and paint's
                    // default case draws nothing.
                    this.running = false;
                    break;

                default:
                    break;
            }

            super.repaint();

            long now = GameCanvas.currentTime();
            // Sleeping for the rest of 50 ms keeps passes evenly spaced: a pass that took 12 ms
            // sleeps 38 ms, and one over 50 ms does not sleep.
            if (now - frameStart < 50L) {
                try {
                    Thread.sleep(50L - (now - frameStart));
                } catch (Exception e) {
                }
            }
        }

        this.logoImage = this.starImage = this.soundAskImage = this.titleImage = null;
        this.midlet.exitApp();
    }
}
