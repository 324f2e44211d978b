package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's Headless mode inside this JVM, as the README's start
// command runs it in a window, and presses the phone's keys
public final class Phone {
    /**
     * The negative key codes that keyPressed and keyReleased receive.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static void start(String jad) {
        System.setProperty("java.awt.headless", "true");
        // In a launch of its own, record stores are files that outlive the process. Otherwise they
        // are kept in memory only.
        String rms = launched ? "file" : "memory";
        // The emulator gets its own thread, so the test can go on pressing keys while it runs.
        new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "--propertiesjad", jad, "unnamed.AlpineMain" })).start();
    }

    private static boolean launched = false;

    // One launch of the program in a JVM of its own, its record stores kept in files under home:
    // the given static method of a test class drives it, and its failure fails the caller
    public static void launch(String home, String testClass, String method) throws Exception {
        // Surefire sets surefire.test.class.path; outside Surefire the JVM's own class path is
        // used.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp", classpath,
                Phone.class.getName(), testClass, method).redirectErrorStream(true).start();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads the output to its end before waitFor, so the child cannot stall on a full pipe.
        for (int n; (n = p.getInputStream().read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        String output = out.toString();
        if (p.waitFor() != 0) {
            // Only the last 4000 characters of output are shown.
            fail(method + " failed:\n" + output.substring(Math.max(0, output.length() - 4000)));
        }
    }

    public static void main(String[] args) {
        // Makes start() use the home's JAD and file-based record stores.
        launched = true;
        try {
            Class.forName(args[0]).getDeclaredMethod(args[1]).invoke(null);
            // The exit code, 0 or 1, is what launch checks; exiting also ends the emulator's
            // threads.
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    // The built JAD, or in a launch of its own the JAD of its home
    public static void start() {
        start(launched ? System.getProperty("user.home") + "/alpine.jad" : "target/alpine.jad");
    }

    public static void await(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 30 seconds, then fails.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    // Presses and releases a key, leaving the game a few frames for each
    static void press(int keyCode) {
        // Waits for the game to exist; calling keyPressed on a null instance would throw.
        await("the game", () -> GameManager.instance != null);
        GameManager.instance.keyPressed(keyCode);
        sleep(120);
        GameManager.instance.keyReleased(keyCode);
        sleep(120);
    }

    // A first run: English, sound on, past the title screen to the main menu
    static void toMainMenu() {
        start();
        awaitMenu("Language");
        press(SOFT_LEFT);
        await("the labels", () -> AlpineMain.labels != null);
        awaitMenu(AlpineMain.labels[21]);
        press(SOFT_LEFT);
        awaitTitle();
        press(FIRE);
        awaitMenu(AlpineMain.labels[41]);
    }

    // The menu on the screen now
    static MenuScreen menu() {
        // Null when no screen is current; a current screen that is not a MenuScreen fails the
        // cast.
        return (MenuScreen) TransitionScreen.current;
    }

    static void awaitTitle() {
        // The title screen is a MenuScreen with no content.
        await("the title screen", () -> menu() != null && menu().content == null && menu().transitionState == 0);
    }

    // Waits until the menu with that title is on the screen and takes keys
    static void awaitMenu(String title) {
        await("the menu " + title, () -> menu() != null && title.equals(menu().title) && menu().transitionState == 0);
    }

    // Moves the focus down to the item with the given text and selects it
    static void choose(String text) {
        // Gives up after 20 DOWNs and fails.
        for (int i = 0; i < 20; i++) {
            ScrollBarList list = menu().content;
            Scene item = list.getItem(list.focusIndex);
            // Text items match on their text and choice widgets on their label; other items never
            // match.
            if (text.equals(item instanceof TextItem ? ((TextItem) item).text : item instanceof ChoiceWidget ? ((ChoiceWidget) item).label : null)) {
                MenuScreen before = menu();
                press(FIRE);
                // Waits for a different screen and, if that screen is a menu, for its transition
                // to end.
                await("the screen after " + text, () -> TransitionScreen.current != before && (menu() == null || menu().transitionState == 0));
                return;
            }
            press(DOWN);
        }
        fail("no item " + text + " in " + menu().title);
    }

    // The texts of the menu's items, one a line, the cells of a table row side by side
    static String texts() {
        StringBuilder out = new StringBuilder();
        for (Object item : menu().content.items) {
            out.append(text(item)).append('\n');
        }
        return out.toString();
    }

    private static String text(Object item) {
        if (item instanceof TextItem) {
            return ((TextItem) item).text;
        }
        if (item instanceof WrappedLabel) {
            return ((WrappedLabel) item).text;
        }
        if (item instanceof ChoiceWidget) {
            return ((ChoiceWidget) item).label;
        }
        if (item instanceof ChoiceItem) {
            return ((ChoiceItem) item).text.toString();
        }
        // Any other item is taken as an ItemList row, its cells joined by spaces and trimmed.
        StringBuilder row = new StringBuilder();
        for (Object cell : ((ItemList) item).items) {
            row.append(text(cell)).append(' ');
        }
        return row.toString().trim();
    }
}
