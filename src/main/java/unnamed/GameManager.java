/*
 * Runs the game loop on its own thread and passes timing, keys and painting to the current Screen.
 * init loads the language table, shows the canvas and starts the loop. Key callbacks set bits in
 * keyState and pressedKeys. Each loop pass, holding the canvas's lock, hands the pressed bits to
 * the screen, ticks it and, when asked, paints it into an off-screen buffer that paint only
 * copies. setScreen takes the same lock, so a switch from another thread lands between passes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The Canvas that runs the game: it drives the current Screen's timing, keys and painting
public final class GameManager extends Canvas implements Runnable, CommandListener {
    public static GameManager instance = null;
    public static boolean running = false;
    // Keys held now: 1 << gameAction for the arrows and fire, 0x2000 and 0x4000 for the
    // soft keys, 1 << (15 + k) for the number key k
    public static int keyState = 0;
    public static int frameRate = 0;
    public static int screenWidth = 0;
    public static int displayWidth = 0;
    public static int displayHeight = 0;
    // Per language, from /lang.txt: its word for "select", its word for "language", its name
    public static String[] selectLabels = null;
    public static String[] languageLabels = null;
    public static String[] languageNames = null;
    private static String[] languageCodes = null;

    private Screen screen = null;
    /**
     * Keys pressed since the last pass; cleared each pass, so a tap released before the pass still
     * reaches the screen once.
     */
    private int pressedKeys = 0;
    /**
     * Asks the next pass to paint; it is set on a screen change, a resize or refresh.
     */
    private boolean dirty = true;
    /**
     * Created in the first pass, when the canvas size first differs from the zero display size,
     * and again on each resize.
     */
    private Image buffer = null;
    private Command pauseCommand = null;

    public GameManager() {
        instance = this;
        setCommandListener(this);
    }

    public final void init() {
        // Each line of /lang.txt holds four '|'-separated fields: code, select word, language word
        // and name; for example, "xx|a|b|c" gives the code "xx".
        String[] lines = readLines("/lang.txt");
        languageCodes = new String[lines.length];
        selectLabels = new String[lines.length];
        languageLabels = new String[lines.length];
        languageNames = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            Vector fields = new Vector();
            int start = 0;
            int end;
            while ((end = lines[i].indexOf('|', start)) != -1) {
                fields.addElement(lines[i].substring(start, end));
                start = end + 1;
            }
            fields.addElement(lines[i].substring(start));
            languageCodes[i] = (String) fields.elementAt(0);
            selectLabels[i] = (String) fields.elementAt(1);
            languageLabels[i] = (String) fields.elementAt(2);
            languageNames[i] = (String) fields.elementAt(3);
        }
        attach(AlpineMain.instance);
        // running must be true before the thread starts, or its loop would end at once.
        running = true;
        new Thread(this).start();
    }

    // The labels of language i, one a line of its file
    public final String[] labelsFor(int i) {
        return readLines("/lang_" + languageCodes[i] + ".txt");
    }

    private String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                // Lines end at '\n' and '\r' is dropped, so CRLF files read the same; a last line
                // without a newline is kept, and an empty one is not.
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (IOException e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Shows the game on the MIDlet's display again
    public final void attach(MIDlet midlet) {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final synchronized void setScreen(Screen next) {
        screen = next;
        if (next == null) {
            return;
        }
        if (next instanceof RaceScreen && pauseCommand != null) {
            super.addCommand(pauseCommand);
        }
        next.setSize(displayWidth, displayHeight);
        next.onShow();
        next.invalidate();
        // Keys pressed for the old screen are dropped, so they do not act on the new one.
        pressedKeys = 0;
        dirty = true;
    }

    // Leaves the race for the given menu
    public final void showMenu(MenuScreen menu) {
        if (pauseCommand != null) {
            removeCommand(pauseCommand);
        }
        TransitionScreen.show(menu, 2);
    }

    // The race's command: it pauses the race
    public final void addCommand(Command command) {
        // Only one such command is kept: an earlier one is removed before the new one is stored
        // and shown.
        if (pauseCommand != null) {
            removeCommand(pauseCommand);
        }
        pauseCommand = command;
        super.addCommand(command);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == pauseCommand && screen instanceof RaceScreen) {
            AlpineMain.instance.setScreen((RaceScreen) screen);
        }
    }

    public final void refresh() {
        dirty = true;
    }

    public final void run() {
        long last = System.currentTimeMillis();
        long fpsTime = last;
        int frames = 0;
        while (running) {
            long now = System.currentTimeMillis();
            Screen current = screen;
            long delta = now - last;
            // Under the screen's minimum frame time the loop sleeps the rest and retries without
            // moving last; with a minimum of 50 ms and 30 ms gone, it sleeps 20 ms. With no screen
            // it sleeps 20 ms.
            if (current == null || delta < current.getMinFrameTime()) {
                try {
                    Thread.sleep(current == null ? 20 : current.getMinFrameTime() - delta);
                } catch (InterruptedException e) {
                }
                continue;
            }
            last = now;
            // A longer gap is cut to the maximum frame time, so one tick and gameTime advance by
            // at most that.
            if (delta > current.getMaxFrameTime()) {
                delta = current.getMaxFrameTime();
            }
            synchronized (this) {
                if (getWidth() != displayWidth || getHeight() != displayHeight) {
                    screenWidth = displayWidth = getWidth();
                    displayHeight = getHeight();
                    buffer = Image.createImage(displayWidth, displayHeight);
                    current.setSize(displayWidth, displayHeight);
                    current.invalidate();
                    dirty = true;
                }
                MenuScreen.gameTime += delta;
                // Read and cleared under the lock that keyPressed also takes, so no press falls
                // between the two steps.
                int pressed = pressedKeys;
                pressedKeys = 0;
                if (pressed != 0) {
                    current.keysPressed(pressed, keyState);
                }
                // Handling keys may have switched screens, and then the old screen is neither
                // ticked nor painted.
                if (current == screen) {
                    current.tick(delta, now);
                }
                if (current == screen && (dirty || current.isFullScreen())) {
                    dirty = false;
                    Graphics g = buffer.getGraphics();
                    current.paintFrame(g);
                }
            }
            // The loop repaints and waits outside the lock, so key callbacks on the UI thread are
            // not held up while the frame is shown.
            repaint();
            serviceRepaints();
            frames++;
            if (now - fpsTime >= 1000) {
                // Passes per second over a window of at least a second; 27 passes in 1080 ms give
                // 25.
                frameRate = (int) (frames * 1000 / (now - fpsTime));
                frames = 0;
                fpsTime = now;
            }
            Thread.yield();
        }
    }

    protected final void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private int keyBits(int keyCode) {
        // Codes -6 and -7 map straight to the soft key bits, skipping the game action lookup.
        if (keyCode == -6) {
            return 0x2000;
        }
        if (keyCode == -7) {
            return 0x4000;
        }
        int bits = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Number keys start at bit 15, so KEY_NUM5 gives 1 << 20; the key's game action bit,
            // if any, is added too.
            bits = 1 << (15 + keyCode - KEY_NUM0);
        }
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a key, and then
            // only the number bits are returned.
            int action = getGameAction(keyCode);
            if (action != 0) {
                bits |= 1 << action;
            }
        } catch (IllegalArgumentException e) {
        }
        return bits;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        keyState |= bits;
        pressedKeys |= bits;
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Only the held bits are cleared; pressedKeys keeps the press for the next pass.
        keyState &= ~keyBits(keyCode);
    }
}
