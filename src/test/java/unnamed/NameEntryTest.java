package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The name entry of the multi-player names: its editing rules, and the name it leaves in the game
public class NameEntryTest {
    @Test
    public void secondPlayersNameIsEditedLetterByLetter() {
        Phone.toMainMenu();
        String[] l = AlpineMain.labels;
        Phone.choose(l[10]);
        Phone.choose(l[79]);
        Phone.awaitMenu(l[72]);
        assertEquals(l[10] + "\nPLAYER1\nPLAYER2\n", Phone.texts());
        Phone.choose("PLAYER2");
        ChoiceItem entry = (ChoiceItem) Phone.menu().content.getItem(0);
        // the first change replaces the default name: up gives B, down from A wraps to the last letter
        Phone.press(Phone.UP);
        assertEquals("B", entry.text.toString());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals("B ", entry.text.toString());
        // a trailing space is not kept in the name
        assertEquals("B", GameState.getInstance().playerNames[1]);
        // Two lefts return to the first letter, which UP raises from B to C.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals("C ", entry.text.toString());
        // Twelve rights are more than the entry can hold: each adds an A until MAX_LENGTH, and the
        // rest are ignored.
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(ChoiceItem.MAX_LENGTH, entry.text.length());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(l[72]);
        // Only trailing spaces are dropped; the inner space of "C AAAAAAAA" stays.
        assertEquals(l[10] + "\nPLAYER1\nC AAAAAAAA\n", Phone.texts());
    }
}
