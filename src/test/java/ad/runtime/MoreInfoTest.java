package ad.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Phone;

// A3: more info and the connection test from the sign-in form: Back returns, Proceed tests the
// connection: success with the server up (Sign Up goes back to the form), failure with it down;
// there Exit goes on to a stored ad, whose Back leaves the test's screens behind and goes on
public class MoreInfoTest {
    @Test
    public void connectionTestSucceedsOrFailsAndBackReturns() throws Exception {
        try (Gameport phone = new Gameport().up()) {
            phone.launch(AdsTest.class, "firstRun");
            phone.launch(MoreInfoTest.class, "serverUp");
            assertTrue(phone.log(), phone.log().contains("\"uname\": \"testUser\""));
            // Stopped between launches, so the second launch's connection test fails.
            phone.down();
            phone.launch(MoreInfoTest.class, "serverDown");
        }
    }

    public static void serverUp() {
        Phone.start();
        ResultScreen form = Gameport.await(2, "User agreement");
        // Typed before leaving, so backToTheForm can check the form keeps it.
        Gameport.type("uname", "eve");
        Gameport.press("More info");
        Gameport.await(17, "Welcome to GAMEPORT");
        Gameport.press("Back");
        backToTheForm(form);
        Gameport.press("More info");
        Gameport.await(17, "Welcome to GAMEPORT");
        Gameport.press("Check Internet connection");
        Gameport.await(14, "The test connection to the GAMEPORT system");
        Gameport.press("Back");
        Gameport.await(17, "Welcome to GAMEPORT");
        Gameport.press("Check Internet connection");
        Gameport.await(14, "The test connection to the GAMEPORT system");
        Gameport.press("Proceed");
        Gameport.await(19, "you have succesfully connected");
        Gameport.press("Sign Up");
        backToTheForm(form);
    }

    // The sign-in form again, with the name typed into it
    static void backToTheForm(ResultScreen form) {
        assertEquals(form, Gameport.await(2, "User agreement"));
        // Awaited, not asserted at once, since the field's text may be set after the form shows.
        Phone.await("eve in the form", () -> "eve".equals(Gameport.field("uname").text.getString()));
    }

    public static void serverDown() throws Exception {
        Phone.start();
        ResultScreen form = Gameport.await(2, "User agreement");
        // A stored ad: id 5, one showing, expiring in a minute, whose Back goes +return. It is
        // kept under "ad3" + id, that is ad35.
        RulesTest.entry(5, 1, 60000, "S:L:Stored ad;N:C:Back:A:OK:+return;");
        Gameport.press("More info");
        Gameport.await(17, "Welcome to GAMEPORT");
        Gameport.press("Check Internet connection");
        Gameport.await(14, "The test connection to the GAMEPORT system");
        Gameport.press("Proceed");
        Gameport.await(16, "Unable to connect to GAMEPORT system");
        // the ad comes every time, not at random
        java.lang.reflect.Field runtime = ResultScreen.class.getDeclaredField("runtime");
        // The runtime is private in ResultScreen; the form's runtime is the one that handles Exit.
        runtime.setAccessible(true);
        ((AdRuntime) runtime.get(form)).setRetryLimits(new int[] { 10 });
        Gameport.press("Exit");
        Gameport.await(16, "Stored ad");
        Gameport.press("Back");
        // isLauncher turns true once MicroEmulator is back at its launcher, that is, once the
        // program has ended.
        Phone.await("the program's end", () -> MIDletBridge.getMIDletContext().isLauncher());
    }
}
