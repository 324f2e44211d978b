/*
 * Starts the MIDlet through Phone and answers the language and sound menus with the left soft key.
 * It then checks the title screen, that sound is on, and the main menu's entries, selected track
 * and empty right label.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// G1: the first run from the ad runtime's start to the main menu
public class StartTest {
    @Test
    public void firstRunAsksLanguageAndSoundThenShowsTitleAndMainMenu() {
        Phone.start();
        Phone.awaitMenu("Language");
        // The first menu is modal.
        assertTrue(Phone.menu().modal);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the English labels", () -> AlpineMain.labels != null);
        Phone.awaitMenu(AlpineMain.labels[21]);
        // The left soft key here leads to soundEnabled being true, which is checked once the title
        // shows.
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitTitle();
        assertTrue(GameState.getInstance().soundEnabled);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(AlpineMain.labels[41]);
        ScrollBarList list = Phone.menu().content;
        String[] entries = new String[list.items.size()];
        for (int i = 0; i < entries.length; i++) {
            // Each main menu item is cast to TextItem, so any other kind of widget would throw a
            // ClassCastException here.
            entries[i] = ((TextItem) list.getItem(i)).text;
        }
        assertEquals("Play,Results,Options,More,Exit", String.join(",", entries));
        assertEquals(0, GameState.getInstance().selectedTrack);
        assertNull(Phone.menu().rightLabel);
    }
}
