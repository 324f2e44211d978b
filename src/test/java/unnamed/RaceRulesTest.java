/*
 * Checks RaceScreen's result rules without skiing a race. One single-course race and one two-track
 * cup are built and loaded once. finish then sets split times and calls the private saveResult by
 * reflection. Each test resets GameState and compares its record tables with copies of the tables
 * taken after the reset. Time formatting is checked on its own.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules races rest on: a course's record table, a cup's total and promotion, the time format
public class RaceRulesTest {
    /**
     * course has one track, 207. cup has the tracks 206 and 209, and its totals go to the record
     * table that getTrackIndex(2012) picks.
     */
    static RaceScreen course, cup;

    @BeforeClass
    public static void loadRaces() {
        Phone.toMainMenu();
        course = new RaceScreen(1, new int[] { 207 }, -1);
        cup = new RaceScreen(1, new int[] { 206, 209 }, 2012);
        GameManager.instance.setScreen(course);
        GameManager.instance.setScreen(cup);
        TransitionScreen.current = null;
        // Both races are used directly by the tests, so neither may still be loading.
        Phone.await("the races loaded", () -> !course.loading && !cup.loading);
    }

    /**
     * Writes value first unless it is null, then returns the field's current value. Passing null
     * therefore only reads the field and can never store null.
     */
    static Object field(RaceScreen race, String name, Object value) throws Exception {
        Field f = RaceScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(race, value);
        }
        return f.get(race);
    }

    // Finishes the race in the given time; the split times lead up to it
    static int finish(RaceScreen race, long time) throws Exception {
        // For 53000 the splits are 0, 10600, 26500, 42400, 53000, with the last equal to the
        // finish time.
        race.splitTimes = new long[] { 0, time / 5, time / 2, time * 4 / 5, time };
        Method save = RaceScreen.class.getDeclaredMethod("saveResult");
        save.setAccessible(true);
        // Holding GameManager.instance's lock keeps any code that synchronizes on the same object
        // from running in the middle of saveResult.
        synchronized (GameManager.instance) {
            return (Integer) save.invoke(race);
        }
    }

    /**
     * Builds the expected ten-entry table after a time is inserted at place. For place 4,
     * old[4..8] move to 4 + 1 through 9, old[9] drops out, and table[4] becomes time.
     */
    static long[] shifted(long[] old, int place, long time) {
        long[] table = old.clone();
        System.arraycopy(old, place, table, place + 1, 9 - place);
        table[place] = time;
        return table;
    }

    @Test
    public void aFinishTakesItsPlaceInTheCourseTable() throws Exception {
        GameState game = GameState.getInstance();
        game.reset();
        int t = AlpineMain.getTrackIndex(207);
        long[] times = game.timeRecords[t].clone(), splits = game.bestTimes[t].clone();
        String[] names = game.nameRecords[t].clone();

        assertEquals(4, finish(course, 53000)); // 52500 < 53000 < 54000
        assertArrayEquals(shifted(times, 4, 53000), game.timeRecords[t]);
        assertEquals("PLAYER", game.nameRecords[t][4]);
        assertEquals(Arrays.asList(names).subList(4, 9), Arrays.asList(game.nameRecords[t]).subList(5, 10));
        assertArrayEquals(splits, game.bestTimes[t]);

        game.reset();
        // Equalling the first time ranks second, at index 1, and keeps the best splits.
        assertEquals("a tie does not beat the record", 1, finish(course, times[0]));
        assertArrayEquals(splits, game.bestTimes[t]);

        game.reset();
        assertEquals(0, finish(course, 47000));
        assertArrayEquals(shifted(times, 0, 47000), game.timeRecords[t]);
        assertEquals("PLAYER", game.nameRecords[t][0]);
        assertEquals(Arrays.asList(names).subList(0, 9), Arrays.asList(game.nameRecords[t]).subList(1, 10));
        // Only a new first place replaces the best split times with this race's splits.
        assertArrayEquals(course.splitTimes, game.bestTimes[t]);
        assertEquals(47000, course.playerTimes[0][0]);
        assertEquals(1, course.car.jumpState);

        game.reset();
        // A time slower than the tenth returns 10 and leaves times, names and splits as they were.
        assertEquals(10, finish(course, times[9] + 500));
        assertArrayEquals(times, game.timeRecords[t]);
        assertArrayEquals(names, game.nameRecords[t]);
        assertArrayEquals(splits, game.bestTimes[t]);
    }

    @Test
    public void aCupTotalIsRankedAndATopThreeRankPromotesOnce() throws Exception {
        GameState game = GameState.getInstance();
        game.reset();
        int c = AlpineMain.getTrackIndex(2012), t = AlpineMain.getTrackIndex(209);
        long[] cupTimes = game.timeRecords[c].clone(); // 90000, 91500, 93000, ...
        // Index 1 makes the save count for the cup's second track, 209. That is why bestTimes[t]
        // is checked below.
        field(cup, "trackIndex", 1);

        cup.playerTimes[0][0] = 43000;
        assertEquals(4, finish(cup, 48600)); // 48500 < 48600 < 50000
        assertEquals("a top three cup rank (91600, third) cheers", 1, cup.car.jumpState);

        // The total is 40000 + 40000 = 80000, which heads the cup table. The 91600 earlier already
        // gave a top three rank.
        cup.playerTimes[0][0] = 40000;
        assertEquals(0, finish(cup, 40000));
        assertArrayEquals(cup.splitTimes, game.bestTimes[t]);
        assertEquals(80000, game.timeRecords[c][0]);
        assertEquals("a second win does not promote again", false, field(cup, "promoted", null));
        // These counts are the ones the promotion at the first finish set. The second win leaves
        // them unchanged.
        assertEquals(1, game.unlockedStages);
        assertEquals(3, game.unlockedLevels);

        game.reset();
        // The total is 44400 + 48600 = 93000, equal to the third cup time, so it is inserted at
        // index 3 and nothing is unlocked.
        cup.playerTimes[0][0] = 44400;
        assertEquals(4, finish(cup, 48600));
        assertArrayEquals("a tie with the third is fourth", shifted(cupTimes, 3, 93000), game.timeRecords[c]);
        assertEquals(false, field(cup, "promoted", null));
        assertEquals(0, game.unlockedStages);
        assertEquals(1, game.unlockedLevels);
        assertEquals("neither top three: the skier hangs his head", -1, cup.car.jumpState);

        game.reset();
        // The total is 200000, behind every entry, so the rank is 10 and the cup table stays the
        // same.
        cup.playerTimes[0][0] = 100000;
        finish(cup, 100000);
        assertEquals(10, field(cup, "rank", null));
        assertArrayEquals(cupTimes, game.timeRecords[c]);
    }

    @Test
    public void timesAreMinutesSecondsAndHundredths() {
        // 61230 ms is 1 minute, 1 second and 23 hundredths.
        assertEquals("1:01.23", RaceScreen.formatTime(61230, false, true));
        assertEquals("5.07", RaceScreen.formatTime(5070, false, false));
        assertEquals("0:05.07", RaceScreen.formatTime(5070, false, true));
        assertEquals("15.07", RaceScreen.formatTime(15070, false, false));
        // 754321 ms has 321 leftover ms, which shows as .32, so the hundredths are cut off, not
        // rounded.
        assertEquals("12:34.32", RaceScreen.formatTime(754321, false, true));
        // Minutes are not capped, so 100 minutes shows as 100:00.00.
        assertEquals("100:00.00", RaceScreen.formatTime(6000000, false, true));
        // With the sign flag set, a negative time gets "-" and zero or a positive time gets "+".
        assertEquals("-1.50", RaceScreen.formatTime(-1500, true, false));
        assertEquals("+1.50", RaceScreen.formatTime(1500, true, false));
        assertEquals("+0.00", RaceScreen.formatTime(0, true, false));
    }
}
