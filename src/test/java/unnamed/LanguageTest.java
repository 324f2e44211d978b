/*
 * Picks the second language in the first-run chooser and checks that German labels reach the main
 * menu. Then it opens the chooser from Options twice: confirming without moving keeps German, and
 * moving up brings English back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// G2: the language chosen at the first run, and changed again from Options
public class LanguageTest {
    @Test
    public void chosenLanguageGivesEveryText() {
        Phone.start();
        Phone.awaitMenu("Language");
        Phone.press(Phone.DOWN);
        // Moving to the German entry already changes the soft key's word, before anything is
        // chosen.
        assertEquals("Wählen", Phone.menu().leftLabel);
        Phone.press(Phone.SOFT_LEFT);
        // Waits until the label table has been filled.
        Phone.await("the German labels", () -> AlpineMain.labels != null);
        assertEquals("Ja", AlpineMain.labels[0]);
        Phone.awaitMenu(AlpineMain.labels[21]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitTitle();
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(AlpineMain.labels[41]);
        assertTrue(Phone.texts().startsWith("Spielen\n"));

        Phone.choose(AlpineMain.labels[12]);
        Phone.choose("Sprache");
        // opening the chooser leaves the language as it is
        assertEquals("Wählen", Phone.menu().leftLabel);
        Phone.press(Phone.SOFT_LEFT);
        // The German title shows that confirming without moving kept the language.
        Phone.awaitMenu("Optionen");
        Phone.choose("Sprache");
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        // Back in English, Options lists its six entries.
        Phone.awaitMenu("Options");
        assertEquals(0, GameState.getInstance().selectedTrack);
        assertEquals("Name\nSound\nVolume\nLanguage\nControls\nReset\n", Phone.texts());
        assertEquals("Yes", AlpineMain.labels[0]);
    }
}
