/*
 * Lays a text out as lines whose character counts are measured lazily into lengths, and shows a
 * window of visibleCount lines starting at line cursor. Mode 1 scrolls that window by pixels, mode
 * 2 reveals its lines a few characters at a time, and other modes step cursor a line at a time
 * after a delay. Text and layout state are static, so all instances share one text. setPosition
 * and then setText prepare it, and layout runs after each change to recompute the window and
 * active, which tells whether text remains past it.
 */
import javax.microedition.lcdui.Graphics;

final class TextScroller {
    private static final int CHAR_GAP = 6;
    private static final int CHAR_PAUSE_TICKS = 30;
    private static final int TEXT_INITIAL_DELAY_TICKS = 800;
    private static String text;
    /**
     * One entry per line, 70 at most. -1 marks an entry not yet measured; layout fills entries
     * lazily and resetLengths clears them.
     */
    private static short[] lengths = new short[70];
    /**
     * pixelOffset shifts the top line in mode 1: -1 places it at y 0, and each line scrolled past
     * moves cursor on and adds that line's height back.
     */
    private static int pixelOffset;
    /**
     * leadPixels is an empty gap above the text, set to baseY for prefixed text so it starts one
     * full area below and scrolls in before pixelOffset moves.
     */
    private static int leadPixels;
    private static int offset;
    private static int lastTick;
    /**
     * charSum, charProgress, charIndex and pixelPosition drive mode 2: the text offset of the line
     * being revealed, how much of it is shown, its line index and its y position.
     */
    private static int charSum;
    private static int charProgress;
    private static int charIndex;
    private static int pixelPosition;
    private static boolean active = false;
    long position;
    private int mode;
    private int lineWidth;
    private int lineHeight;
    private boolean scrolling;
    boolean wrapping;
    boolean prefixed;
    private boolean ready;
    private int fallbackValue;
    /**
     * baseX and baseY come from the position key; layout passes baseX to measureChar and uses
     * baseY as the height limit for the window.
     */
    private int baseX;
    private int baseY;
    static int cursor = 0;
    static int visibleCount = 0;

    TextScroller(int mode) {
        this.scrolling = this.wrapping = this.prefixed = this.ready = false;
        this.mode = mode;
    }

    final int getMode() {
        return this.mode;
    }

    final void startScroll(boolean anyKey) {
        this.scrolling = true;
        lastTick = Main.nowTime();
    }

    public final void draw(Graphics g, int width, int height) {
        Main.setFrame(this.position, 0, height);
        if (this.mode == 2 && !this.isDone()) {
            if (Main.showPrefix()) {
                Main.drawText(g, 0, 0, text, offset, lengths, -1, cursor, charIndex - cursor, this.lineHeight, this.lineWidth, Graphics.TOP | Graphics.LEFT);
            }

            Main.drawText(g, 0, pixelPosition, text, charSum, lengths, charProgress, charIndex, 1, this.lineHeight, this.lineWidth, Graphics.TOP | Graphics.LEFT);
        } else {

            Main.drawText(g, 0, pixelOffset + leadPixels + 1, text, offset, lengths, -1, cursor, visibleCount, this.lineHeight, this.lineWidth, Graphics.TOP | Graphics.LEFT);
        }

        Main.endFrame();
    }

    public final void advance() {
        int index;
        if (!this.isDone()) {
            // Mid-reveal, the rest of the window is finished at once: charSum skips the lines
            // before the last visible one, which is then shown in full.
            for (index = charIndex; index < cursor + visibleCount - 1; ++index) {
                charSum += lengths[index];
            }

            charIndex = cursor + visibleCount - 1;
            charProgress = lengths[charIndex];
        } else {
            // While scrolling with a lead gap left, the first advance only drops the gap; later
            // ones turn the page.
            if (this.scrolling && leadPixels > 0) {
                leadPixels = 0;
            } else {
                cursor += visibleCount;
                if (this.mode == 2) {
                    charProgress = 0;

                    for (index = charIndex; index < cursor; ++index) {
                        charSum += lengths[index];
                    }

                    charIndex = cursor;
                    pixelPosition = 0;
                }

                // Mode 1 counts the partly shown bottom line in visibleCount, so stepping back one
                // keeps that line at the top of the new page.
                if (this.mode == 1) {
                    pixelOffset = -1;
                    --cursor;
                }
            }

            this.layout();
        }

        lastTick = Main.nowTime();
        Main.repaint(true);
    }

    /**
     * Only mode 2 can be unfinished: done means the last visible entry's progress has reached its
     * length.
     */
    public final boolean isDone() {
        boolean result = true;
        if (this.mode == 2) {
            boolean lastLine = charIndex == cursor + visibleCount - 1;
            boolean lineDone = charProgress >= lengths[charIndex];
            result = lastLine && lineDone;
        }

        return result;
    }

    public static boolean isActive() {
        return active;
    }

    public final int getOpacity() {
        // The fallback value is returned while more text remains or a reveal is unfinished, unless
        // auto-scrolling; otherwise -128 is returned.
        if ((active || !this.isDone()) && !this.scrolling) {
            return this.fallbackValue;
        }
        return -128;
    }

    final void setPosition(long key, int width, int height, int fallback) {
        this.position = key;
        this.baseX = Main.getX(key);
        this.baseY = Main.getY(key);
        this.lineWidth = width;
        this.lineHeight = height;
        cursor = 0;
        offset = 0;
        active = true;
        this.fallbackValue = fallback;
        resetLengths();
    }

    /**
     * Lengths must be reset before layout, which also requires non-null text.
     */
    final void setText(String value) {
        text = value;

        resetLengths();
        cursor = 0;
        offset = 0;
        active = true;
        pixelOffset = -1;
        // Prefixed text begins a full baseY below the top: draw's y of pixelOffset + leadPixels +
        // 1 is -1 + baseY + 1 = baseY, and auto-scrolling pulls it up.
        if (this.prefixed) {
            leadPixels = this.baseY;
            this.startScroll(true);
        } else {
            leadPixels = 0;
        }

        charProgress = charIndex = charSum = pixelPosition = 0;

        lastTick = Main.nowTime();
        this.layout();
    }

    static void clearText() {
        text = null;
    }

    final void tick() {
        int now;
        int dir;
        int oldPixelOffset;
        int oldLeadPixels;
        int font;
        int step;
        switch (this.mode) {
            case 1:
                if (this.scrolling) {
                    now = Main.nowTime();
                    if (active) {
                        // The step comes from the time since lastTick; scrolling stops once active
                        // turns false, with all remaining text in view.
                        step = Main.scaledStep((now - lastTick) / Main.stepDivisor, 1);
                        lastTick = now;
                        if (leadPixels > 0) {
                            leadPixels -= step;
                        } else {
                            pixelOffset -= step;
                            font = Main.nextChar(-1, text, offset, this.lineHeight, this.lineWidth);
                            int lineStep = Main.charWidth(font) + CHAR_GAP;
                            // Example: with pixelOffset -1, 20 px lines and 3 px per tick, after
                            // seven ticks pixelOffset is -22; since -22 + 20 < 0, cursor moves on
                            // and pixelOffset becomes -2.
                            if (pixelOffset + lineStep < 0) {
                                ++cursor;
                                pixelOffset += lineStep;
                            }
                        }

                        this.layout();
                        Main.repaint(true);
                    }
                } else {
                    dir = Main.pollDir();
                    oldPixelOffset = pixelOffset;
                    oldLeadPixels = leadPixels;
                    font = Main.nextChar(-1, text, offset, this.lineHeight, this.lineWidth);
                    step = Main.charWidth(font) + CHAR_GAP;
                    if (leadPixels > 0) {
                        if (dir == 1) {
                            ++leadPixels;
                        } else if (dir == 4) {
                            --leadPixels;
                        }
                    } else if (dir == 1) {
                        ++pixelOffset;
                    } else if (dir == 4) {
                        --pixelOffset;
                    }

                    if (pixelOffset != oldPixelOffset) {
                        if (pixelOffset < oldPixelOffset) {
                            if (active) {
                                if (pixelOffset + step < 0) {
                                    ++cursor;
                                    pixelOffset += step;
                                }
                            } else {
                                // Forward movement is undone when no text remains below the
                                // window.
                                pixelOffset = oldPixelOffset;
                            }
                        } else if (pixelOffset >= 0) {
                            if (cursor > 0) {
                                --cursor;
                                computeOffset();
                                font = Main.nextChar(-1, text, offset, this.lineHeight, this.lineWidth);
                                pixelOffset = -Main.charWidth(font) - CHAR_GAP + pixelOffset;
                            } else {
                                pixelOffset = -1;
                            }
                        }
                    }

                    if (pixelOffset != oldPixelOffset || leadPixels != oldLeadPixels) {
                        this.layout();
                        Main.repaint(true);
                    }
                }
                break;
            case 2:
                // pollDir is read only when the text isn't both fully laid out and revealed;
                // direction 4 then skips via onScrollEnd and advance, while any other value keeps
                // revealing.
                if (!active && this.isDone() || Main.pollDir() != 4) {
                    if (!this.isDone()) {
                        boolean lineDone = charProgress >= lengths[charIndex];
                        if (lineDone) {
                            charProgress = 0;
                            font = Main.nextChar(-1, text, charSum, this.lineHeight, this.lineWidth);
                            pixelPosition += Main.charWidth(font) + CHAR_GAP;
                            charSum += lengths[charIndex];
                            ++charIndex;
                        } else {
                            now = Main.nowTime();
                            // One character is added per 30 ticks, and lastTick moves only when at
                            // least one was added, so shorter gaps build up. Example: 75 ticks
                            // adds 2 characters and drops the remaining 15.
                            step = (now - lastTick) / CHAR_PAUSE_TICKS;
                            charProgress = Main.clampTo(charProgress + step, lengths[charIndex]);
                            if (step > 0) {
                                lastTick = now;
                            }
                        }

                        if (this.isDone()) {
                            Main.repaintAll();
                            Main.repaint(true);
                        } else {
                            Main.repaint(false);
                        }
                    }
                    break;
                }

                Main.onScrollEnd();
                this.advance();
                break;
            default:
                // The cursor moves only when pollDelay gives a non-negative value, which also
                // becomes lastTick after a move.
                now = Main.pollDelay(lastTick, TEXT_INITIAL_DELAY_TICKS);
                if (now >= 0) {
                    dir = Main.pollDir();
                    int oldCursor = cursor;
                    if (dir == 1) {
                        --cursor;
                    } else if (dir == 4) {
                        ++cursor;
                    }

                    if (cursor < 0) {
                        cursor = 0;
                    } else if (cursor > oldCursor && !active) {
                        cursor = oldCursor;
                    }

                    if (cursor != oldCursor) {
                        this.layout();
                        Main.repaint(true);
                        lastTick = now;
                    }
                }
        }

    }

    // Lay out the lines that fit from the cursor on and record each line's length.
    private void layout() {
        // used starts from pixelOffset + 1, so a top line shifted up counts only its visible part:
        // at -11, a 20 px line adds 10.
        int used = pixelOffset + 1;
        visibleCount = 0;
        computeOffset();
        int pos = offset;
        int font = -1;

        // At most 70 lines exist; measuring stops there, and a line already measured is not
        // measured again.
        while (pos < text.length() && used < this.baseY && cursor + visibleCount < 70) {
            font = Main.nextChar(font, text, pos, this.lineHeight, this.lineWidth);
            if (lengths[cursor + visibleCount] < 0) {
                lengths[cursor + visibleCount] = (short) Main.measureChar(font, this.baseX, text, pos);
            }

            used = used + Main.charWidth(font) + CHAR_GAP;
            // Mode 1 keeps a line only if it ends strictly above baseY but still counts the
            // partial one; other modes count lines ending exactly at baseY. Example: with baseY
            // 100 and 20 px lines from used 0, the fifth line ends at 100 and is counted by both,
            // but mode 1 doesn't move pos past it.
            if (this.mode == 1 ? used < this.baseY : used <= this.baseY) {
                pos += lengths[cursor + visibleCount];
                if (this.mode != 1) {
                    ++visibleCount;
                }
            }

            if (this.mode == 1) {
                ++visibleCount;
            }

            int start = pos - lengths[cursor + visibleCount - 1];
            Main.markChar(text, 'p', start, pos);
        }

        // active means text remains past the window within the 70-line limit; prefixed mode-1 text
        // stays active until offset reaches the end, so the last line scrolls past the top.
        if (pos < text.length() && cursor + visibleCount < 70) {
            setActive(true);
        } else if (this.mode == 1 && this.prefixed) {
            if (offset < text.length()) {
                setActive(true);
            } else {
                setActive(false);
            }
        } else {
            setActive(false);
        }

    }

    /**
     * offset is the sum of the lengths of the lines before cursor, so those lines must already be
     * measured.
     */
    private static void computeOffset() {
        offset = 0;

        for (int line = 0; line < cursor; ++line)
        {
            offset += lengths[line];
        }
    }

    private static void setActive(boolean value) {
        if (value != active) {
            active = value;
            Main.repaintAll();
        }

    }

    private static void resetLengths() {
        for (int line = 0; line < 70; ++line)
        {
            lengths[line] = -1;
        }
    }
}
