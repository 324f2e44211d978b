package ad.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Phone;
import unnamed.MenuScreen;
import unnamed.TransitionScreen;

// A4 (and A2's AD-User "name??"): after the sign-in the runtime reports to the server, keeps
// the ad blocks and images of its reply, shows the best one before the game, and goes on
public class AdsTest {
    @Test
    public void reportStoresAndShowsTheServersAdsThenTheGame() throws Exception {
        // The three launches share one phone, so each run sees the records the one before it left
        try (Gameport phone = new Gameport("AD-User: ski??").up()) {
            phone.launch(AdsTest.class, "firstRun");
            phone.launch(AdsTest.class, "signedInRun");
            phone.launch(AdsTest.class, "thirdRun");
            String log = phone.log();
            // The name sent is the attribute's prefix followed by ten letters from a to y
            assertTrue(log, log.matches("(?s).*\"uname\": \"ski[a-y]{10}\".*\"reg\": \"1\".*registered ski.*"));
            // The fields of the report body are matched in order; values that vary match any
            // digits
            assertTrue(log, log.matches("(?s).*\"path\": \"/doProc\".*\"body\": \"I:3:\\d+:\\d+:E_MicroEmulator-2.0:en:IMEI=:;CT:\\d+;LT:0;RT:2;SCORE:0:H=-?\\d+;REQB:5;\".*2 block\\(s\\) sent.*"));
        }
    }

    public static void firstRun() {
        Phone.start();
        Phone.await("the game", () -> TransitionScreen.current instanceof MenuScreen);
    }

    public static void signedInRun() {
        Phone.start();
        ResultScreen ad = Gameport.await(4, "New slopes every week");
        assertEquals(1001, ad.entry.id);
        assertEquals(16, ((ImageItem) ad.form.get(0)).getImage().getWidth());
        assertNotNull(Gameport.record("image30"));
        assertNotNull(Gameport.record("ad31002"));
        Gameport.toGame();
        CacheEntry shown = CacheEntry.open("ad31001");
        assertTrue(shown.views >= 1);
        // A view takes one from the count, so the two always add up to 3
        assertEquals(3 - shown.views, shown.count);
    }

    // the reply brings block 1001 again: the image of the one it replaces goes with it
    public static void thirdRun() {
        Phone.start();
        Gameport.toGame();
        // One image record is left after the replacement
        assertEquals(1, java.util.Arrays.stream(RecordStore.listRecordStores()).filter(s -> s.startsWith("image3")).count());
    }
}
