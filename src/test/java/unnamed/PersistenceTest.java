/*
 * Runs two launches of the game one after the other through a Gameport. firstRun goes from a fresh
 * start to the main menu, types a name, changes settings with key presses, checks the resulting
 * GameState and leaves the program. nextRun starts again and checks that the same five values came
 * back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import ad.runtime.Gameport;

// G12: the name, settings and unlocked cups and courses set in one launch are there in the next,
// which signs in through the ad runtime's form first
public class PersistenceTest {
    @Test
    public void nameSettingsAndProgressSurviveARestart() throws Exception {
        try (Gameport phone = new Gameport().up()) {
            phone.launch(PersistenceTest.class, "firstRun");
            // nextRun depends on what firstRun left behind, so the two launches must stay in this
            // order.
            phone.launch(PersistenceTest.class, "nextRun");
        }
    }

    public static void firstRun() {
        Phone.toMainMenu();
        String[] l = AlpineMain.labels;
        Phone.choose(l[12]);
        Phone.choose(l[72]);
        OptionsTest.type("GIVEALL");
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(l[12]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.choose(l[25]);
        Phone.choose(l[29]);
        Phone.awaitMenu(l[12]);
        GameState state = GameState.getInstance();
        // The five values are joined into one string, so a failure shows all of them at once.
        assertEquals("GIVEALL 3 3 4 6", state.soloNames[0] + " " + state.volume + " " + state.difficulty + " " + state.unlockedStages + " " + state.unlockedLevels);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(l[41]);
        Phone.choose(l[15]);
        Phone.press(Phone.SOFT_LEFT);
        // Waits until the MIDlet context is back at the launcher, so firstRun returns only after
        // the program has ended and before nextRun's launch begins.
        Phone.await("the program's end", () -> org.microemu.MIDletBridge.getMIDletContext().isLauncher());
    }

    public static void nextRun() {
        Phone.start();
        Gameport.signUp("gil", "pw");
        String[] l = AlpineMain.labels;
        // A language menu here would mean the first run's choices were not kept.
        assertNotEquals("Language", Phone.menu().title);
        Phone.awaitMenu(l[21]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitTitle();
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(l[41]);
        GameState state = GameState.getInstance();
        // Must match the string checked at the end of firstRun.
        assertEquals("GIVEALL 3 3 4 6", state.soloNames[0] + " " + state.volume + " " + state.difficulty + " " + state.unlockedStages + " " + state.unlockedLevels);
    }
}
