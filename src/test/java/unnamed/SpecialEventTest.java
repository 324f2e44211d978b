/*
 * Sets GameState's unlockedStages directly and walks the menus to check which event entries each
 * count lists. It skis the first event with Racer, checking that its record table does not change
 * and then pressing through the end texts back to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// G5: the special events as the cups won open them, and a fun run, which keeps no record
public class SpecialEventTest {
    @Test
    public void funRunOpensAfterTheFirstCupAndKeepsNoRecord() {
        Phone.toMainMenu();
        String[] l = AlpineMain.labels;
        GameState state = GameState.getInstance();
        state.pendingResult = false;
        state.unlockedStages = 1;
        // This copy of table 0 is compared after the run to show that the run stored no time.
        long[] records = state.timeRecords[0].clone();
        Phone.choose(l[10]);
        Phone.choose(l[78]);
        Phone.choose(l[48]);
        assertEquals(l[55] + "\n", Phone.texts());
        Phone.choose(l[55]);

        RaceScreen race = Racer.start();
        assertEquals(2016, race.trackIds[0]);
        Racer.ski(race, 0);
        assertEquals(19, race.state);
        assertArrayEquals(records, state.timeRecords[0]);
        Racer.pressUntil(race, 10);
        Phone.press(Phone.DOWN);
        Racer.pressUntil(race, 17);
        Phone.press(Phone.FIRE);

        Phone.awaitMenu(l[41]);
        // At 3 the list has two entries, and at 4 it has three.
        state.unlockedStages = 3;
        Phone.choose(l[10]);
        Phone.choose(l[78]);
        Phone.choose(l[48]);
        assertEquals(l[55] + "\n" + l[56] + "\n", Phone.texts());
        // Leaves the list so that l[48] can be chosen again with the new count.
        Phone.press(Phone.SOFT_RIGHT);
        state.unlockedStages = 4;
        Phone.choose(l[48]);
        assertEquals(l[55] + "\n" + l[56] + "\n" + l[144] + "\n", Phone.texts());
    }
}
