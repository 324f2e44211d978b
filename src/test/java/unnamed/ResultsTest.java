package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// G8: the ten best times with names of a course, from the main menu
public class ResultsTest {
    @Test
    public void courseResultsShowTheTenRecordsWithNames() {
        Phone.toMainMenu();
        String[] labels = AlpineMain.labels;
        Phone.choose(labels[11]);
        Phone.choose(labels[97]);
        Phone.choose(labels[136]);
        String[] lines = Phone.texts().split("\n");
        assertEquals(labels[134], lines[0]);
        assertEquals(labels[136], lines[1]);
        assertEquals(labels[72] + " " + labels[82], lines[2]);
        GameState state = GameState.getInstance();
        int track = AlpineMain.getTrackIndex(209);
        for (int i = 0; i < 10; i++) {
            assertEquals((i + 1) + " " + state.nameRecords[track][i] + " " + RaceScreen.formatTime(state.timeRecords[track][i], false, false), lines[3 + i]);
        }
        assertTrue(state.timeRecords[track][0] < state.timeRecords[track][9]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the courses", () -> Phone.menu().content.items.size() == 9);
    }
}
