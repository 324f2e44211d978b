package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// G3: a course race from the main menu: the name, the loading screen, a fall and its restart,
// the split times, the result, and the record table after it
public class CourseRaceTest {
    @Test
    public void slalomCourseRaceEntersTheRecordTable() {
        Phone.toMainMenu();
        String[] l = AlpineMain.labels;
        Phone.choose(l[10]);
        Phone.choose(l[78]);
        Phone.await("the name entry", () -> Phone.menu().content.getItem(0) instanceof ChoiceItem);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the modes", () -> Phone.texts().startsWith(l[76] + "\n" + l[96] + "\n"));
        Phone.choose(l[96]);
        Phone.choose(l[136]);

        RaceScreen race = Racer.start();
        assertEquals(3, race.state);
        Racer.ski(race, 1);
        assertEquals(6, race.state);
        assertEquals(1, race.car.resetCount);
        long time = race.splitTimes[4];
        for (int i = 1; i < 5; i++) {
            assertTrue(Arrays.toString(race.splitTimes), race.splitTimes[i] > race.splitTimes[i - 1]);
        }
        GameState state = GameState.getInstance();
        int place = Arrays.asList(state.nameRecords[1]).indexOf("PLAYER");
        assertEquals(time, state.timeRecords[1][place]);
        assertTrue(place == 0 || state.timeRecords[1][place - 1] <= time);
        assertEquals(time < 44000 ? time : state.bestTimes[1][4], state.bestTimes[1][4]);

        Phone.press(Phone.FIRE);
        assertEquals(7, race.state);
        Racer.pressUntil(race, 10);
        Phone.press(Phone.DOWN);
        Racer.pressUntil(race, 17);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(l[41]);
        Phone.choose(l[11]);
        Phone.choose(l[97]);
        Phone.choose(l[136]);
        assertEquals((place + 1) + " PLAYER " + RaceScreen.formatTime(time, false, false), Phone.texts().split("\n")[3 + place]);
    }
}
