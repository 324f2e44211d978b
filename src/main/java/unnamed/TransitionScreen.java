package unnamed;

import javax.microedition.lcdui.Graphics;

// Screen with enter/exit transition animations
public abstract class TransitionScreen extends Widget implements Screen {
    public static TransitionScreen current = null;
    public static TransitionScreen next = null;
    public static TransitionScreen pendingScreen = null;
    public static int transitionFlags = 0;
    public int state2 = 0;
    public long startTime = 0L;
    public long elapsed = 0L;
    public int progress = 0;
    public int[] pointX = new int[5];
    public int[] pointY = new int[5];
    public int pointCount = -1;
    public boolean queueLocked = false;

    public TransitionScreen(int x, int y) {
        super(x, y);
        this.active = true;
        setVisible(true);
    }

    public abstract int getDuration();

    public final void reset2() {
        setHeight(3);
    }

    public final void paint3(Graphics g) {
        paint2(g);
        setHeight(0);
    }

    // States: 0 shown, 1 entering, 2 leaving, 3 about to enter, 4 leaving finished.
    // Bit 2 of transitionFlags skips the animations.
    public final void setState(int state) {
        this.state2 = state;
        switch (this.state2) {
            case 0: break;
            case 3:
                setHeight(3);
            case 1:
                if ((transitionFlags & 2) != 0) {
                    this.state2 = 0;
                    return;
                }
                this.startTime = System.currentTimeMillis();
                this.elapsed = 0L;
                this.progress = 100;
                break;
            case 2:
                if ((transitionFlags & 2) != 0) {
                    this.state2 = 4;
                    return;
                }
                this.startTime = System.currentTimeMillis();
                this.elapsed = 0L;
                this.progress = 0;
                break;
            default: return;
        }
        setHeight(3);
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
                TransitionScreen.current.setState(2);
            }
        }
    }

    public final void setSize(int x, int y) {
        if (this.bounds.width != x || this.bounds.height != y) {
            moveBy(x, y);
            if (this.state != 0) {
                GameManager.instance.refresh();
            }
        }
    }

    public final void setPosition2(int x, int y) {
        if (queueLocked) return;
        queueLocked = true;
        if (pointCount + 1 < 5) {
            pointX[pointCount + 1] = x;
            pointY[pointCount + 1] = y;
            pointCount++;
        }
        queueLocked = false;
    }

    public final void update2(long deltaTime, long timestamp) {
        if (state2 == 0) {
            if (pointCount != -1) {
                for (int i = 0; i <= pointCount; i++) {
                    indexAt(pointX[i], pointY[i]);
                }
                pointCount = -1;
            }
            update(deltaTime, timestamp);
        } else if (state2 == 3) {
            pendingScreen = null;
            setState(1);
        } else if (state2 == 1) {
            if (elapsed == 0L) {
                elapsed = startTime;
            } else {
                elapsed = elapsed + deltaTime;
            }

            int rawProgress = 100 - (int) (100L * (elapsed - startTime) / getDuration());
            if (progress > 0 && rawProgress <= 0) {
                rawProgress = 0;
            }
            progress = rawProgress;

            if (progress < 0) {
                setState(0);
            } else {
                pointCount = -1;
                update(deltaTime, timestamp);
            }
        } else if (state2 == 2) {
            if (elapsed == 0L) {
                elapsed = startTime;
            } else {
                elapsed = elapsed + deltaTime;
            }

            int rawProgress = (int) (100L * (elapsed - startTime) / getDuration());
            if (progress < 100 && rawProgress >= 100) {
                rawProgress = 100;
            }
            progress = rawProgress;

            if (progress > 100) {
                setState(4);
            } else {
                pointCount = -1;
                update(deltaTime, timestamp);
            }
        } else if (state2 == 4) {
            current.state2 = 3;
            current = next;
            current.setState(3);
            GameManager.instance.setScreen(current);
            System.gc();
        }
        if (state != 0) {
            GameManager.instance.refresh();
        }
    }
}
