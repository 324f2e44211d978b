/*
 * Changes each option through the Options menu and checks GameState after each step. The name
 * GIVEALL opens stages and levels and clears the pending result. Volume and sound change both the
 * state and the sound player. Reset takes stages, levels and the pending result back but keeps the
 * difficulty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// G9: the options, each changed through its menu entry
public class OptionsTest {
    // Types a word into the focused name entry: up and down step through its letters, right adds one
    static void type(String word) {
        // labels[77] serves as the alphabet the entry steps through, and each new letter starts at
        // its first entry.
        String letters = AlpineMain.labels[77];
        for (int i = 0; i < word.length(); i++) {
            // Right adds the next position before every letter after the first.
            if (i > 0) {
                Phone.press(Phone.RIGHT);
            }
            // Takes the shorter way round: k ups, or length−k downs, wrapping past the first
            // letter. In a list of 26 letters, index 6 takes 6 ups and index 24 takes 2 downs. A
            // letter that is missing gives k −1 and no presses.
            int k = letters.indexOf(word.charAt(i));
            int down = letters.length() - k;
            for (int n = 0; n < Math.min(k, down); n++) {
                Phone.press(k <= down ? Phone.UP : Phone.DOWN);
            }
        }
    }

    @Test
    public void nameVolumeSoundControlsAndResetChangeTheGame() {
        Phone.toMainMenu();
        String[] labels = AlpineMain.labels;
        GameState state = GameState.getInstance();
        Phone.choose(labels[12]);
        Phone.choose(labels[72]);
        type("GIVEALL");
        assertEquals("GIVEALL", state.soloNames[0]);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(labels[12]);
        assertEquals(4, state.unlockedStages);
        assertEquals(6, state.unlockedLevels);
        assertFalse(state.pendingResult);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        // One step left from the default leaves level 4, which the sound player holds as 80.
        assertEquals(4, state.volume);
        assertEquals(80, SoundPlayer.volume);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertFalse(state.soundEnabled);

        Phone.choose(labels[25]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, state.difficulty);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(labels[28]);
        assertEquals(labels[45] + "\n", Phone.texts());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(labels[25]);
        // Leaving the controls help keeps the chosen difficulty.
        assertEquals(2, state.difficulty);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(labels[12]);
        assertEquals(2, state.difficulty);

        Phone.choose(labels[23]);
        Phone.awaitMenu(labels[23]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(labels[12]);
        // Reset must restore the starting stages, levels and pending result.
        assertEquals(0, state.unlockedStages);
        assertEquals(1, state.unlockedLevels);
        assertTrue(state.pendingResult);
        assertEquals(2, state.difficulty);
        assertEquals(0, state.selectedTrack);
    }
}
