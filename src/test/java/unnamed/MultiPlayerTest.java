/*
 * Names the first player and starts a two-player cup. For each of the two tracks both players ski,
 * the second one after the first, and the ranking must list the faster time first. After both
 * tracks it checks the cup ranking by summed times.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// G6: two players race the first cup in turn, with a ranking after each track and for the cup
public class MultiPlayerTest {
    // The ranking text: the names in the order of the given times
    private static void assertRanking(RaceScreen race, long first, long second) {
        // menuLines is read by reflection and joined into one string.
        String text = String.join(" ", (String[]) Racer.field(race, "menuLines"));
        // Equal times expect ANNA first.
        String[] names = first <= second ? new String[] { "ANNA", "PLAYER2" } : new String[] { "PLAYER2", "ANNA" };
        // The first name must be found, and must come before the second, as in "1. ANNA … 2.
        // PLAYER2".
        assertTrue(text, text.indexOf("1. " + names[0]) >= 0 && text.indexOf("1. " + names[0]) < text.indexOf("2. " + names[1]));
    }

    @Test
    public void twoPlayersRaceTheCupInTurn() {
        Phone.toMainMenu();
        String[] l = AlpineMain.labels;
        GameState.getInstance().playerNames[0] = "ANNA";
        Phone.choose(l[10]);
        Phone.choose(l[79]);
        Phone.awaitMenu(l[72]);
        Phone.choose(l[10]);
        Phone.choose(l[76]);
        Phone.choose(l[134]);

        RaceScreen race = Racer.start();
        for (int track = 0; track < 2; track++) {
            Racer.ski(race, 0);
            Racer.pressUntil(race, 1);
            assertEquals(1, (int) (Integer) Racer.field(race, "playerIndex"));
            Racer.start();
            Racer.ski(race, 0);
            Racer.pressUntil(race, 12);
            // playerTimes is indexed by track first, then by player.
            assertRanking(race, race.playerTimes[track][0], race.playerTimes[track][1]);
            // Only after the first track does the race go on to state 14 and the next track; after
            // the second it goes to the cup ranking.
            if (track == 0) {
                Racer.pressUntil(race, 14);
                Racer.start();
            }
        }
        Racer.pressUntil(race, 11);
        assertRanking(race, race.playerTimes[0][0] + race.playerTimes[1][0], race.playerTimes[0][1] + race.playerTimes[1][1]);
        Racer.pressUntil(race, 10);
        Phone.press(Phone.DOWN);
        Racer.pressUntil(race, 17);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(l[41]);
    }
}
