package ad.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

import unnamed.Phone;

// A2: from the second launch on, the sign-in form goes to the server, and its answers show:
// user exists, login failed, registered, then signed in; a plain AD-User fills in the user name
public class SignInTest {
    @Test
    public void formAnswersUserExistsLoginFailedAndRegistered() throws Exception {
        try (Gameport phone = new Gameport("AD-User: bob").up()) {
            new URL("http://127.0.0.1:" + phone.port + "/doLog?apid=AlpineSki-1.0.0&uname=bob&upass=0&reg=1").openStream().close();
            phone.launch(AdsTest.class, "firstRun");
            phone.launch(SignInTest.class, "signIn");
            phone.launch(SignInTest.class, "signedIn");
            String log = phone.log();
            // Requests must come in this order. upass goes as a number, not as typed: "pw" is sent
            // as 1775087665 and "p#w" as 306227328.
            assertTrue(log, log.matches("(?s).*\"uname\": \"bob\".*\"reg\": \"1\".*register refused"
                    + ".*\"uname\": \"bob\", \"upass\": \"1775087665\", \"reg\": \"0\".*sign-in refused"
                    + ".*\"uname\": \"carol\", \"upass\": \"306227328\", \"reg\": \"1\".*registered carol.*signed in carol.*"));
        }
    }

    public static void signIn() {
        Phone.start();
        Gameport.await(2, "It is quite easy to become a gameporter");
        // The AD-User line fills in uname, which may happen after the form shows.
        Phone.await("the hint", () -> "bob".equals(Gameport.field("uname").text.getString()));
        Gameport.type("upass", "pw");
        Gameport.press("Proceed");
        Gameport.await(2, "The user with the name you entered already exists");
        // With reg unticked, the next Proceed signs in instead of registering.
        Gameport.tick("reg", false);
        Gameport.type("uname", "bob");
        Gameport.type("upass", "pw");
        Gameport.press("Proceed");
        Gameport.await(2, "The user with the data you entered does not exist");
        Gameport.type("uname", "carol");
        Gameport.type("upass", "p#w");
        Gameport.press("Proceed");
        Gameport.await(6, "You have just registered a new user");
        // Kept in collectValues form, '#' doubled and reg left out; the next launch signs in from
        // it.
        assertEquals("uname#carol|upass#p##w|", new String(Gameport.record("ADUser3")));
    }

    // the next launch signs in with the name and password kept
    public static void signedIn() {
        Phone.start();
        Gameport.toGame();
    }
}
