/*
 * Checks that link and SMS buttons on the ad runtime's screens make the MIDlet ask the device to
 * open a URL. Every message MicroEmulator posts is recorded, and the newest one is compared with
 * the expected text. The first launch runs AdsTest's first run. The second walks the sign-in form,
 * the failure screen and the GPRS help screen.
 */
package ad.runtime;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

import unnamed.Phone;

// A6: links open through the MIDlet's platformRequest, which MicroEmulator hands on to the
// phone's handler: headless, a message naming the URL
public class LinksTest {
    /**
     * Filled by the Message listener and read by the test thread; Vector's methods are
     * synchronized, so both can use it.
     */
    static final Vector<String> opened = new Vector<>();

    @Test
    public void httpAndSmsLinksGoToPlatformRequest() throws Exception {
        try (Gameport phone = new Gameport()) {
            phone.launch(AdsTest.class, "firstRun");
            phone.launch(LinksTest.class, "links");
        }
    }

    static void open(String link, String url) {
        // The size is taken before the press so that only a message added after it ends the wait
        // and gets checked.
        int before = opened.size();
        Gameport.press(link);
        Phone.await(url, () -> opened.size() > before);
        assertEquals("MIDlet requests that the device handle the following URL: " + url, opened.lastElement());
    }

    public static void links() {
        Message.addListener((level, title, text, error) -> opened.add(text));
        Phone.start();
        ResultScreen form = Gameport.await(2, "User agreement");
        open("User agreement", "http://www.gameport.example/wap/?page=useraggr");
        open("View", "http://wap.gameport.example");
        // Following both links leaves the same form on the display.
        assertEquals(form.form, Gameport.shown());
        Gameport.press("Proceed");
        Gameport.await(16, "Unable to connect");
        Gameport.press("Setup GPRS-Internet");
        Gameport.await(18, "There are few different ways of setting up GPRS-Internet:");
        open("send SMS", "sms:4444?body=70");
        Gameport.press("Back");
        Gameport.await(16, "Unable to connect");
    }
}
