/*
 * Starts a course race and opens the pause menu three ways: the left soft key, the race's pause
 * Command passed straight to commandAction, and the right soft key. Continue, restart and leave
 * are told apart by the race state, the skier's x position and whether a race remains.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

// G7: the pause menu, from a soft key or the race's command: continue, restart, or leave
public class PauseTest {
    @Test
    public void pauseMenuContinuesRestartsOrLeavesTheRace() {
        Phone.toMainMenu();
        String[] l = AlpineMain.labels;
        GameState.getInstance().pendingResult = false;
        Phone.choose(l[10]);
        Phone.choose(l[78]);
        Phone.choose(l[96]);
        Phone.choose(l[135]);
        RaceScreen race = Racer.start();
        // Lets the skier move off the start, so that a restart shows as a smaller x.
        Phone.sleep(1000);

        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(l[41]);
        assertTrue(Phone.texts().startsWith(l[35] + "\n" + l[34] + "\n" + l[10] + "\n"));
        // Continuing must carry the skier past this x within 500 ms; restarting must put it back
        // before this x.
        int x = race.car.getCenterX();
        Phone.choose(l[35]);
        assertEquals(race, Racer.race());
        assertEquals(3, race.state);
        Phone.sleep(500);
        assertTrue(race.car.getCenterX() > x);

        Command pause = (Command) Racer.field(GameManager.instance, "pauseCommand");
        assertEquals(l[41], pause.getLabel());
        // Delivers the command the way the platform would, without a key press.
        GameManager.instance.commandAction(pause, GameManager.instance);
        Phone.awaitMenu(l[41]);
        Phone.choose(l[34]);
        assertEquals(race, Racer.race());
        assertEquals(14, race.state);
        assertTrue(race.car.getCenterX() < x);

        Racer.start();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(l[41]);
        Phone.choose(l[11]);
        Phone.awaitMenu(l[11]);
        // Leaving the race clears it.
        assertNull(Racer.race());
    }
}
