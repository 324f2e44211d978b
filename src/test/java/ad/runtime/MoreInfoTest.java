package ad.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Phone;

// A3: more info and the connection test from the sign-in form: Back returns, Proceed tests the
// connection: success with the server up (Sign Up goes back to the form), failure with it down
public class MoreInfoTest {
    @Test
    public void connectionTestSucceedsOrFailsAndBackReturns() throws Exception {
        try (Gameport phone = new Gameport().up()) {
            phone.launch(AdsTest.class, "firstRun");
            phone.launch(MoreInfoTest.class, "serverUp");
            assertTrue(phone.log(), phone.log().contains("\"uname\": \"testUser\""));
            phone.down();
            phone.launch(MoreInfoTest.class, "serverDown");
        }
    }

    public static void serverUp() {
        Phone.start();
        ResultScreen form = Gameport.await(2, "User agreement");
        Gameport.type("uname", "eve");
        Gameport.press("More info");
        Gameport.await(17, "Welcome to GAMEPORT");
        Gameport.press("Back");
        assertEquals(form, Gameport.await(2, "User agreement"));
        assertEquals("eve", Gameport.field("uname").text.getString());
        Gameport.press("More info");
        Gameport.press("Check Internet connection");
        Gameport.await(14, "The test connection to the GAMEPORT system");
        Gameport.press("Back");
        Gameport.await(17, "Welcome to GAMEPORT");
        Gameport.press("Check Internet connection");
        Gameport.press("Proceed");
        Gameport.await(19, "you have succesfully connected");
        Gameport.press("Sign Up");
        assertEquals(form, Gameport.await(2, "User agreement"));
        assertEquals("eve", Gameport.field("uname").text.getString());
    }

    public static void serverDown() {
        Phone.start();
        Gameport.await(2, "User agreement");
        Gameport.press("More info");
        Gameport.press("Check Internet connection");
        Gameport.press("Proceed");
        Gameport.await(16, "Unable to connect to GAMEPORT system");
    }
}
