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
        Gameport phone = new Gameport("AD-User: ski??");
        try {
            phone.launch(AdsTest.class, "firstRun");
            phone.launch(NoServerTest.class, "noServer");
        } finally {
            phone.close();
        }
    }

    public static void noServer() {
        Gameport.start();
        Gameport.await(16, "Unable to connect to GAMEPORT system");
        assertFalse(MIDletBridge.getMIDletContext().isLauncher());
        Gameport.press("Exit");
        Phone.await("the program's end", () -> MIDletBridge.getMIDletContext().isLauncher());
    }
}
