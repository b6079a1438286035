/*
 * Measures running time minus paused time, reading either the system clock or, when built with a
 * parent, that parent's last computed elapsed value, so watches can be chained. resume and pause
 * switch modes, while updateElapsed must be called to refresh the value getElapsed returns.
 */
import java.util.Random;

final class Stopwatch {
    private static final int MODE_IDLE = 0;
    private static final int MODE_RUNNING = 1;
    private static final int MODE_PAUSED = 2;
    private int elapsed;
    private long startMark;
    private long baseMark;
    private long accumulated;
    private int state;
    private Stopwatch parent;
    private static Random random = new Random();

    Stopwatch(Stopwatch parent) {
        this.state = MODE_IDLE;
        this.parent = parent;
    }

    final int getElapsed() {
        return this.elapsed;
    }

    static final int nextRandom() {
        return random.nextInt();
    }

    final void resume() {
        long time = this.now();
        // Idle falls through to the running case after setting the base. Example: base 1000,
        // paused at 1500 and resumed at 1800 adds 300, so at 2000 elapsed is 2000 - 1000 - 300 =
        // 700.
        switch (this.state) {
            case MODE_IDLE:
                this.baseMark = time;
            case MODE_RUNNING:
            default:
                break;
            case MODE_PAUSED:
                this.accumulated += time - this.startMark;
        }

        this.state = MODE_RUNNING;
        this.updateElapsed();
    }

    final void pause() {
        // Only a running watch marks a pause: a second mark would drop the time paused so far.
        if (this.state != MODE_RUNNING) {
            return;
        }
        this.updateElapsed();
        this.startMark = this.now();
        this.state = MODE_PAUSED;
    }

    final void reset() {
        this.elapsed = 0;
        this.startMark = 0L;
        this.baseMark = 0L;
        this.accumulated = 0L;
        this.state = MODE_IDLE;
    }

    final void updateElapsed() {
        if (this.state == MODE_RUNNING) {
            this.elapsed = (int) (this.now() - this.baseMark - this.accumulated);
        }

    }

    private final long now() {

        if (this.parent == null) { // a watch without a parent runs on the system clock
            return GameCanvas.currentTime();
        } else {
            // The parent's field is read directly, so a child advances only as far as the parent's
            // last updateElapsed.
            return this.parent.elapsed;
        }
    }
}
