/*
 * Drives screen changes through a small state machine. show installs a first screen directly, or
 * stores the new one in next and starts the current one leaving, and tick then advances progress
 * each frame until the swap. The static current, next, pendingScreen and transitionFlags are
 * shared by every screen, so one transition runs at a time. Keys arriving through keysPressed are
 * queued and replayed into handleKeys only once the screen is fully shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Screen with enter/exit transition animations
public abstract class TransitionScreen extends Widget implements Screen {
    public static TransitionScreen current = null;
    public static TransitionScreen next = null;
    public static TransitionScreen pendingScreen = null;
    public static int transitionFlags = 0;
    public int transitionState = 0;
    public long startTime = 0L;
    public long elapsed = 0L;
    public int progress = 0;
    public int[] queuedKeys = new int[5];
    public int[] queuedHeld = new int[5];
    public int queuedCount = -1;
    public boolean queueLocked = false;

    public TransitionScreen(int itemId, int itemValue) {
        super(itemId, itemValue);
        this.focusable = true;
        setFocused(true);
    }

    public abstract int getDuration();

    public final void invalidate() {
        setRepaintLevel(3);
    }

    public final void paintFrame(Graphics g) {
        paint(g);
        setRepaintLevel(0);
    }

    // States: 0 shown, 1 entering, 2 leaving, 3 about to enter, 4 leaving finished.
    // Bit 2 of transitionFlags skips the animations.
    public final void setState(int state) {
        this.transitionState = state;
        // case 3 has no break, so it falls into case 1 and also starts the entering timer; case 0
        // reaches the final repaint request, while unknown states return without one.
        switch (this.transitionState) {
            case 0: break;
            case 3:
                setRepaintLevel(3);
            case 1:
                if ((transitionFlags & 2) != 0) {
                    this.transitionState = 0;
                    return;
                }
                this.startTime = System.currentTimeMillis();
                this.elapsed = 0L;
                // Entering counts progress down from 100, and leaving counts it up from 0.
                this.progress = 100;
                break;
            case 2:
                if ((transitionFlags & 2) != 0) {
                    this.transitionState = 4;
                    return;
                }
                this.startTime = System.currentTimeMillis();
                this.elapsed = 0L;
                this.progress = 0;
                break;
            default: return;
        }
        setRepaintLevel(3);
    }

    // Shows the given screen, first letting the current one leave if there is one
    public static final void show(TransitionScreen screen, int flags) {
        if (screen != null) {
            if (TransitionScreen.current == null) {
                TransitionScreen.current = screen;
                TransitionScreen.transitionFlags = flags;
                TransitionScreen.current.setState(3);
                GameManager.instance.setScreen(TransitionScreen.current);
            } else {
                next = screen;
                TransitionScreen.transitionFlags = flags;
                // The swap to next happens later, in tick, once the leaving state reaches 4.
                TransitionScreen.current.setState(2);
            }
        }
    }

    public final void setSize(int width, int height) {
        if (this.bounds.width != width || this.bounds.height != height) {
            layout(width, height);
            if (this.repaintLevel != 0) {
                GameManager.instance.refresh();
            }
        }
    }

    /**
     * Holds at most five pending key events between ticks; later ones are dropped, as is any call
     * made while queueLocked is set.
     */
    public final void keysPressed(int pressed, int held) {
        if (queueLocked) return;
        queueLocked = true;
        if (queuedCount + 1 < 5) {
            queuedKeys[queuedCount + 1] = pressed;
            queuedHeld[queuedCount + 1] = held;
            queuedCount++;
        }
        queueLocked = false;
    }

    public final void tick(long deltaTime, long timestamp) {
        if (transitionState == 0) {
            if (queuedCount != -1) {
                for (int i = 0; i <= queuedCount; i++) {
                    handleKeys(queuedKeys[i], queuedHeld[i]);
                }
                queuedCount = -1;
            }
            update(deltaTime, timestamp);
        } else if (transitionState == 3) {
            pendingScreen = null;
            setState(1);
        } else if (transitionState == 1) {
            // On the first tick elapsed is set to startTime, so measured time starts at zero
            // rather than at that frame's deltaTime.
            if (elapsed == 0L) {
                elapsed = startTime;
            } else {
                elapsed = elapsed + deltaTime;
            }

            // getDuration is a divisor and must not return zero. With a 400 ms duration, 200 ms in
            // gives 50. The clamp holds progress at exactly 0 for one tick, and only the next
            // tick's negative value ends the transition.
            int rawProgress = 100 - (int) (100L * (elapsed - startTime) / getDuration());
            if (progress > 0 && rawProgress <= 0) {
                rawProgress = 0;
            }
            progress = rawProgress;

            if (progress < 0) {
                setState(0);
            } else {
                // Keys queued during the animation are discarded, but the screen still updates.
                queuedCount = -1;
                update(deltaTime, timestamp);
            }
        } else if (transitionState == 2) {
            if (elapsed == 0L) {
                elapsed = startTime;
            } else {
                elapsed = elapsed + deltaTime;
            }

            int rawProgress = (int) (100L * (elapsed - startTime) / getDuration());
            // Mirrors entering: progress is held at 100 for one tick, and the next value above 100
            // moves the screen to state 4.
            if (progress < 100 && rawProgress >= 100) {
                rawProgress = 100;
            }
            progress = rawProgress;

            if (progress > 100) {
                setState(4);
            } else {
                queuedCount = -1;
                update(deltaTime, timestamp);
            }
        } else if (transitionState == 4) {
            // The outgoing screen is put straight into state 3 without setState, so no timer or
            // repaint starts for it; next then becomes current and is handed to the manager.
            current.transitionState = 3;
            current = next;
            current.setState(3);
            GameManager.instance.setScreen(current);
            System.gc();
        }
        if (repaintLevel != 0) {
            GameManager.instance.refresh();
        }
    }
}
