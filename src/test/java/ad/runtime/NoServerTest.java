package ad.runtime;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Phone;

// A5: from the second launch on, with no server to reach, the failure screen shows; its Exit
// ends the program
public class NoServerTest {
    @Test
    public void failureScreenExitEndsTheProgram() throws Exception {
        // No up(), so nothing listens on the AD-Site port.
        try (Gameport phone = new Gameport("AD-User: ski??")) {
            phone.launch(AdsTest.class, "firstRun");
            phone.launch(NoServerTest.class, "noServer");
        }
    }

    public static void noServer() {
        Phone.start();
        Gameport.await(16, "Unable to connect to GAMEPORT system");
        // The program still runs while the failure screen shows, so the end that follows comes
        // from Exit.
        assertFalse(MIDletBridge.getMIDletContext().isLauncher());
        Gameport.press("Exit");
        Phone.await("the program's end", () -> MIDletBridge.getMIDletContext().isLauncher());
    }
}
