/*
 * Plays both tracks of the first cup through Racer. Checks that the summed time ranks among the
 * first three of cup table 6 under the name PLAYER, and that stages and levels open. Afterwards
 * the modes menu must gain a third entry, and a course listed there must start track 2010.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// G4: the first cup's two tracks in turn, the cup time and rank, and the promotion it brings
public class CupRaceTest {
    @Test
    public void winningTheFirstCupOpensTheNextCupCoursesAndSpecialEvents() {
        Phone.toMainMenu();
        String[] l = AlpineMain.labels;
        GameState state = GameState.getInstance();
        state.pendingResult = false;
        Phone.choose(l[10]);
        Phone.choose(l[78]);
        Phone.await("the modes", () -> Phone.texts().equals(l[76] + "\n" + l[96] + "\n"));
        Phone.choose(l[76]);
        assertEquals(l[134] + "\n" + l[137] + "\n" + l[140] + "\n" + l[143] + "\n", Phone.texts());
        Phone.choose(l[134]);

        RaceScreen race = Racer.start();
        Racer.ski(race, 0);
        Racer.pressUntil(race, 14);
        // The second track's id is already set before Racer.start runs it.
        assertEquals(209, race.trackIds[1]);
        Racer.start();
        Racer.ski(race, 0);
        long total = race.playerTimes[0][0] + race.playerTimes[1][0];
        // binarySearch needs the table in ascending order and gives a non-negative index only when
        // the exact total is stored, so a rank of 0 to 2 means the total sits in the first three
        // places.
        int rank = Arrays.binarySearch(state.timeRecords[6], total);
        assertTrue(rank >= 0 && rank < 3);
        assertEquals("PLAYER", state.nameRecords[6][rank]);
        assertEquals(1, state.unlockedStages);
        assertEquals(3, state.unlockedLevels);
        // Steps the race through states 15, 10 and 17 before FIRE leads back to the main menu.
        Racer.pressUntil(race, 15);
        Racer.pressUntil(race, 10);
        Racer.pressUntil(race, 17);
        Phone.press(Phone.FIRE);

        Phone.awaitMenu(l[41]);
        Phone.choose(l[10]);
        Phone.choose(l[78]);
        Phone.await("the modes", () -> Phone.texts().equals(l[76] + "\n" + l[96] + "\n" + l[48] + "\n"));
        Phone.choose(l[96]);
        String courses = Phone.texts();
        Phone.choose(l[139]);
        Phone.await("the race on the newly opened course", () -> Racer.race() != null);
        assertEquals(2010, Racer.race().trackIds[0]);
        assertTrue(courses.contains(l[138]));
    }
}
