/*
 * Reaches a course race through the menus, skis it with Racer, and then checks the stored record
 * table and the records screen. The course's record times are copied first, so the expected table
 * can be worked out: the old times plus the new one, sorted, first ten.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.LongStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// G3: a course race from the main menu: the name, the loading screen, a fall and its restart,
// the split times, the result, and the record table after it; G8: that table among the results
public class CourseRaceTest {
    @Test
    public void slalomCourseRaceEntersTheRecordTable() {
        Phone.toMainMenu();
        String[] l = AlpineMain.labels;
        GameState state = GameState.getInstance();
        // A copy, so the assertion below compares against the times as they were before the race.
        long[] before = state.timeRecords[1].clone();
        Phone.choose(l[10]);
        Phone.choose(l[78]);
        Phone.await("the name entry", () -> Phone.menu().content.getItem(0) instanceof ChoiceItem);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the modes", () -> Phone.texts().startsWith(l[76] + "\n" + l[96] + "\n"));
        Phone.choose(l[96]);
        Phone.choose(l[136]);

        RaceScreen race = Racer.start();
        assertEquals(3, race.state);
        // the HUD draws the speed in the default style, over its panel
        Image screen = (Image) Racer.field(GameManager.instance, "buffer");
        int[] pixel = new int[1];
        Phone.await("the speed in the HUD", () -> {
            synchronized (GameManager.instance) {
                screen.getRGB(pixel, 0, 1, GameManager.screenWidth - 4, 14, 1, 1);
            }
            return (pixel[0] & 0xFFFFFF) == 0;
        });
        Racer.ski(race, 1);
        assertEquals(6, race.state);
        assertEquals(1, race.car.resetCount);
        // The fifth split time, index 4, is taken as the race time, and the split times must rise
        // strictly from each one to the next.
        long time = race.splitTimes[4];
        for (int i = 1; i < 5; i++) {
            assertTrue(Arrays.toString(race.splitTimes), race.splitTimes[i] > race.splitTimes[i - 1]);
        }
        int place = Arrays.asList(state.nameRecords[1]).indexOf("PLAYER");
        assertEquals(time, state.timeRecords[1][place]);
        // If the table held the ten times 50, 60 … 140 and the new time is 65, the expected table
        // is 50, 60, 65, 70 … 130, and 140 drops out.
        assertArrayEquals(LongStream.concat(Arrays.stream(before), LongStream.of(time)).sorted().limit(10).toArray(), state.timeRecords[1]);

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
        // Three header lines, then one line for each of the ten places: rank, name and formatted
        // time.
        String[] lines = Phone.texts().split("\n");
        assertEquals(l[134] + "\n" + l[136] + "\n" + l[72] + " " + l[82], lines[0] + "\n" + lines[1] + "\n" + lines[2]);
        for (int i = 0; i < 10; i++) {
            assertEquals((i + 1) + " " + state.nameRecords[1][i] + " " + RaceScreen.formatTime(state.timeRecords[1][i], false, false), lines[3 + i]);
        }
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the courses", () -> Phone.menu().content.items.size() == 9);
    }
}
