package ad.runtime;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import unnamed.Phone;
import unnamed.MenuScreen;
import unnamed.TransitionScreen;

// A phone's home (its record stores and its JAD, home/alpine.jad) and the stand-in GAMEPORT
// server of stubs/ that it talks to; and, within a launch, the ad runtime's screens driven as a
// user drives them: fields typed into, links and commands pressed
public final class Gameport implements AutoCloseable {
    public final File home;
    public final File data;
    public final int port;
    private Process server;

    // A new home whose JAD is the built one with AD-Site on a free port, plus the given lines
    public Gameport(String... jadLines) throws IOException {
        home = Files.createTempDirectory("gameport").toFile();
        data = new File(home, "server");
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StringBuilder jad = new StringBuilder();
        // Needs target/alpine.jad from a build; without it this throws IOException.
        for (String line : Files.readAllLines(new File("target/alpine.jad").toPath(), StandardCharsets.UTF_8)) {
            jad.append(line.startsWith("AD-Site:") ? "AD-Site: http://127.0.0.1:" + port : line).append('\n');
        }
        for (String line : jadLines) {
            jad.append(line).append('\n');
        }
        Files.write(new File(home, "alpine.jad").toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Starts the stand-in: python3 stubs/gameport_stub.py PORT, its users and log in data
    public Gameport up() throws Exception {
        // Stderr is merged into stdout, and both go to home/server.out.
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/gameport_stub.py", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(new File(home, "server.out"));
        builder.environment().put("GAMEPORT_DATA", data.getPath());
        server = builder.start();
        Phone.await("the stand-in server", () -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return this;
    }

    public void down() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    // Stops the server and removes the home
    public void close() throws Exception {
        down();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(home.toPath())) {
            // Reverse order puts each path after its children, so files go before their
            // directories. Failed deletes are ignored.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    // One launch of the program on this phone, driven by the given static method
    public void launch(Class<?> test, String method) throws Exception {
        Phone.launch(home.getPath(), test.getName(), method);
    }

    // What the server received: one JSON line a request
    public String log() throws IOException {
        // Gives "" while the server has logged nothing, since the log file does not exist yet.
        File log = new File(data, "requests.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    // --- within a launch -------------------------------------------------------------

    // What the program's display shows; nothing before the program has made its display, which
    // Display.getDisplay would make in a race with it
    static Displayable shown() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : Display.getDisplay(access.midlet).getCurrent();
    }

    // The runtime's screen on the display: the command listener of the form shown
    static ResultScreen screen() {
        Displayable shown = shown();
        try {
            // Reads Displayable's private "listener" field. If that field is renamed, this fails
            // with an AssertionError.
            java.lang.reflect.Field listener = Displayable.class.getDeclaredField("listener");
            listener.setAccessible(true);
            Object s = shown == null ? null : listener.get(shown);
            // Gives null when nothing is shown, or when the shown form's listener is not the
            // runtime's, as on the game's own screens.
            return s instanceof ResultScreen ? (ResultScreen) s : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Waits for the runtime's screen built for that action and with that text
    static ResultScreen await(int action, String text) {
        Phone.await("screen " + action + " " + text, () -> {
            ResultScreen s = screen();
            // Both action and text must match, because one action shows different texts:
            // SignInTest waits on action 2 for three messages.
            return s != null && s.action == action && text().contains(text);
        });
        return screen();
    }

    // The texts of the screen's string items, one a line
    static String text() {
        StringBuilder out = new StringBuilder();
        ResultScreen s = screen();
        // Only StringItems count, so field contents and choice labels are left out. Gives "" when
        // no runtime screen shows.
        for (int i = 0; s != null && i < s.form.size(); i++) {
            if (s.form.get(i) instanceof StringItem) {
                out.append(((StringItem) s.form.get(i)).getText()).append('\n');
            }
        }
        return out.toString();
    }

    static ResultScreen.Field field(String name) {
        // A runtime screen must be showing, or screen() is null here.
        for (Object f : screen().form.fields) {
            if (((ResultScreen.Field) f).name.equals(name)) {
                return (ResultScreen.Field) f;
            }
        }
        throw new AssertionError("no field " + name);
    }

    // Types into the named text field, as the phone's keys do
    static void type(String name, String value) {
        // Sets the text directly, as collectValues later reads it.
        field(name).text.setString(value);
    }

    static void tick(String name, boolean on) {
        ChoiceGroup box = field(name).choice;
        // A one-element flags array, so the named choice must have a single option, a check box. A
        // group with more options is rejected by setSelectedFlags.
        box.setSelectedFlags(new boolean[] { on });
    }

    // Presses the link or button with that text, or the command with that label
    static void press(String text) {
        ResultScreen s = screen();
        // Every command with a target is a candidate. An item's command matches on the
        // StringItem's text, and a form command matches on its label. The first match is pressed.
        for (Enumeration<?> e = s.targets.keys(); e.hasMoreElements();) {
            Command c = (Command) e.nextElement();
            Item item = (Item) s.commandItems.get(c);
            if (text.equals(item instanceof StringItem ? ((StringItem) item).getText() : c.getLabel())) {
                // A form command goes to the listener with the form and an item command with its
                // item, matching the two listener overloads.
                if (item == null) {
                    s.commandAction(c, s.form);
                } else {
                    s.commandAction(c, item);
                }
                return;
            }
        }
        // The failure message lists the screen's texts, so it shows what was there instead.
        fail("no " + text + " on\n" + text());
    }

    // Goes on from each ad that shows until the game's first screen
    public static void toGame() {
        // Presses Play on every runtime screen that has an entry, however many show, until the
        // game's MenuScreen is current.
        Phone.await("the game", () -> {
            ResultScreen s = screen();
            if (s != null && s.entry != null) {
                press("Play");
            }
            return TransitionScreen.current instanceof MenuScreen;
        });
    }

    // Signs up through the form, goes on from the registered screen and through the ads
    public static void signUp(String name, String password) {
        await(2, "User agreement");
        type("uname", name);
        type("upass", password);
        press("Proceed");
        await(6, "registered");
        press("Proceed");
        toGame();
    }

    /**
     * Record 1 of the store, or null when the store or that record is missing; openRecordStore
     * with false throws for a missing store.
     */
    static byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
