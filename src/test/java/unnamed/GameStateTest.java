/*
 * Writes a short record under the game's store name and rebuilds the GameState singleton. It must
 * come back with starting values: no track selected, a pending result, no stages and one level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

// A saved game that cannot be read whole, in MicroEmulator's record store, gives a new game
public class GameStateTest {
    private static GameState reload() throws Exception {
        // Clearing the cached instance forces getInstance to build the state again.
        Field instance = GameState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return GameState.getInstance();
    }

    @Test
    public void anUnreadableRecordGivesANewGame() throws Exception {
        Phone.start();
        // Waits for the first-run language menu before the store is written.
        Phone.awaitMenu("Language");
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        // Five bytes, too few to be read as a whole saved game.
        cut.write(new byte[] { 0, 0, 0, 1, 1 });
        RecordStorage.saveRecord(GameState.STORE_NAME, cut);
        GameState fresh = reload();
        assertEquals(-1, fresh.selectedTrack);
        assertTrue(fresh.pendingResult);
        assertEquals(0, fresh.unlockedStages);
        assertEquals(1, fresh.unlockedLevels);
    }
}
