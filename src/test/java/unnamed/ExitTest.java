/*
 * Opens Exit from the main menu twice. The first time the right soft key goes back; the second
 * time the left soft key ends the MIDlet. A marker name set between the two must be found in the
 * game state that is built again after the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

// G11: Exit asks first; No goes back, Yes saves and ends the MIDlet
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        String[] l = AlpineMain.labels;
        Phone.choose(l[15]);
        Phone.awaitMenu(l[15]);
        assertEquals(l[7] + "\n", Phone.texts());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(l[41]);
        // Set after the refusal, so only the save that comes with Yes can keep it.
        GameState.getInstance().soloNames[0] = "SAVED";
        Phone.choose(l[15]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the MIDlet's end", () -> MIDletBridge.getMIDletContext().isLauncher());
        assertFalse(GameManager.running);
        // Clearing the static instance by reflection makes getInstance build a new state rather
        // than return the cached one.
        Field instance = GameState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals("SAVED", GameState.getInstance().soloNames[0]);
    }
}
