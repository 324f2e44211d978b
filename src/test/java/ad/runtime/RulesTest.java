package ad.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.TreeSet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AlpineMain;
import unnamed.Phone;
import unnamed.MenuScreen;
import unnamed.TransitionScreen;

// The rules the runtime rests on: its screen markup, the ad blocks' counts and expiry, and the
// mode that a server reply's block carries; within the running program, for its display and stores
public class RulesTest {
    static AdRuntime runtime;

    @BeforeClass
    public static void startTheProgram() {
        // One program serves the whole class. Tests share its display and stores, so each must
        // leave the stores as it found them.
        Phone.start("target/alpine.jad");
        Phone.await("the game", () -> TransitionScreen.current instanceof MenuScreen);
        // A runtime of the test's own over the running program; screens built here use it.
        runtime = new AdRuntime(AlpineMain.instance);
        runtime.localeIndex = 1;
    }

    static ResultScreen screen(String markup) {
        ResultScreen s = new ResultScreen(markup, AlpineMain.instance, runtime, (byte) 2);
        s.build();
        return s;
    }

    // Each command that is not an item's: its label and target
    static String commands(ResultScreen s) {
        TreeSet<String> out = new TreeSet<>();
        // Item commands are skipped. The TreeSet sorts the rest, so the expected string has a
        // fixed order.
        for (Object c : s.targets.keySet()) {
            if (!s.commandItems.containsKey(c)) {
                out.add(((Command) c).getLabel() + " " + s.targets.get(c));
            }
        }
        return out.toString();
    }

    @Test
    public void markupMakesItemsFieldsAndCommands() {
        ResultScreen s = screen("S:C:Time:: 10::30;Q:L:Rules:A:View:http:://x.example/?a=1;T:Name:uname:str;L:C:untitled:reg:New user:1;"
                + "L:L:Model:model:N73|6300:n73|6300;N:C:Back:A:OK:+return;");
        Form f = s.form;
        assertEquals("Time: 10:30", ((StringItem) f.get(0)).getText());
        assertEquals(Item.LAYOUT_CENTER, f.get(0).getLayout() & Item.LAYOUT_CENTER);
        assertEquals("Name", f.get(2).getLabel());
        // one option: a check box (MULTIPLE has no selected index) with the markup's state
        ChoiceGroup reg = (ChoiceGroup) f.get(3), model = (ChoiceGroup) f.get(4);
        assertEquals("-1 null true", reg.getSelectedIndex() + " " + reg.getLabel() + " " + reg.isSelected(0));
        assertEquals("Model N73", model.getLabel() + " " + model.getString(model.getSelectedIndex()));
        // links and buttons are commands of the form too; Back leaves, so no Proceed is added
        assertEquals("[Back +return, Rules http://x.example/?a=1]", commands(s));
        // the values go back as name#value| with '#' and '|' doubled
        ((TextField) f.get(2)).setString("a|b#c");
        reg.setSelectedIndex(0, false);
        model.setSelectedIndex(1, true);
        // reg#0 is the unticked box. model#6300 is the second option's value, not its label N73.
        assertEquals("uname#a||b##c|reg#0|model#6300|", s.collectValues());
        // a screen that neither goes on nor back gets a Proceed that goes on
        assertEquals("[Proceed +exit, Rules http://x.example]", commands(screen("S:L:Just text;Q:L:Rules:A:View:http:://x.example;")));
    }

    /**
     * expiresIn counts from now, so a negative value gives an entry already expired.
     */
    static CacheEntry entry(long id, int count, long expiresIn, String body) {
        CacheEntry e = new CacheEntry();
        e.id = id;
        e.count = count;
        e.expiry = System.currentTimeMillis() + expiresIn;
        e.body = body;
        e.setUsed(false);
        return e;
    }

    static String kept(long id) {
        // An entry's store is "ad3" + id; id 77 is kept as ad377.
        CacheEntry e = CacheEntry.open("ad3" + id);
        return e.count + " " + e.views + " " + e.body;
    }

    @Test
    public void entriesCountShowingsAndGoWhenSpent() throws Exception {
        // The body "I:C:5" uses image 5, kept as image35. That store is made here so the test can
        // check it goes with the spent entry.
        RecordStore image = RecordStore.openRecordStore("image35", true);
        image.addRecord(new byte[1], 0, 1);
        image.closeRecordStore();
        CacheEntry e = entry(77, 1, 60000, "S:L:hi;I:C:5;");
        e.setReady(true);
        e.setUsed(true);
        // With count 1, one showing leaves count 0 and views 1.
        assertEquals("the last showing, kept until its views are reported", "0 1 S:L:hi;I:C:5;", kept(77));
        // Views set to 0, as if reported. The next use finds the entry spent and removes it with
        // its image.
        e.views = 0;
        e.setUsed(true);
        assertNull(Gameport.record("ad377"));
        assertNull(Gameport.record("image35"));

        // Count -1 stays -1 after a showing: no limit.
        CacheEntry unlimited = entry(78, -1, 60000, "S:L:u;");
        unlimited.setReady(true);
        unlimited.setUsed(true);
        assertEquals("-1 1 S:L:u;", kept(78));
        entry(79, 3, -1, "S:L:x;");
        // An entry already expired, with no views, is gone at once.
        assertNull("expired with nothing to report", Gameport.record("ad379"));
        TreeSet<Long> ids = new TreeSet<>();
        for (Object kept : CacheEntry.loadAll()) {
            ids.add(((CacheEntry) kept).id);
        }
        // Limited to this test's ids, because other entries may be stored.
        assertEquals("[78]", ids.subSet(77L, 80L).toString());
        // Spends and empties 78, so that its store goes and later tests do not see it.
        unlimited.count = 0;
        unlimited.views = 0;
        unlimited.setUsed(true);
    }

    @Test
    public void aReplyBlockKeepsItsMode() throws Exception {
        Method load = AdRuntime.class.getDeclaredMethod("loadCacheBlocks", byte[].class, String.class);
        load.setAccessible(true);
        // The reply's block for id 90 is kept under ad390.
        load.invoke(runtime, "U:1;C:1;B:90:1:99999999999999:2:0:7;S:L:Hi;".getBytes(), "U:1;C:1;");
        assertEquals(1, CacheEntry.open("ad390").mode);
    }

    // a reply to the report that does not start with U:<user id> is a wrong package, and says so
    @Test
    public void aRefusedReportShowsTheWrongPackageScreen() throws Exception {
        Method process = AdRuntime.class.getDeclaredMethod("processResponse", byte.class, byte[].class);
        process.setAccessible(true);
        process.invoke(runtime, (byte) 32, "U:-1;".getBytes());
        Gameport.await(4, "Wrong package received");
    }
}
