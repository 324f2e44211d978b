package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

// GameState saved and loaded through RecordStorage in MicroEmulator's record store
public class GameStateTest {
    private static GameState reload() throws Exception {
        Field instance = GameState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return GameState.getInstance();
    }

    @Test
    public void savedStateLoadsBackAndAnUnreadableRecordGivesANewGame() throws Exception {
        Phone.start();
        Phone.awaitMenu("Language");
        GameState state = GameState.getInstance();
        state.selectedTrack = 1;
        state.volume = 2;
        state.difficulty = 3;
        state.soloNames[0] = "ANNA";
        state.playerNames[3] = "TONI";
        state.unlockedStages = 2;
        state.unlockedLevels = 5;
        state.pendingResult = false;
        state.timeRecords[10][9] = 99999L;
        state.nameRecords[10][9] = "LAST";
        state.bestTimes[5][GameState.CHECKPOINT_COUNT - 1] = 12345L;
        state.save();

        GameState loaded = reload();
        assertEquals(1, loaded.selectedTrack);
        assertEquals(2, loaded.volume);
        assertEquals(3, loaded.difficulty);
        assertEquals("ANNA", loaded.soloNames[0]);
        assertEquals("TONI", loaded.playerNames[3]);
        assertEquals(2, loaded.unlockedStages);
        assertEquals(5, loaded.unlockedLevels);
        assertEquals(false, loaded.pendingResult);
        assertEquals(99999L, loaded.timeRecords[10][9]);
        assertEquals("LAST", loaded.nameRecords[10][9]);
        assertEquals(12345L, loaded.bestTimes[5][GameState.CHECKPOINT_COUNT - 1]);

        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        cut.write(new byte[] { 0, 0, 0, 1, 1 });
        RecordStorage.saveRecord(GameState.STORE_NAME, cut);
        GameState fresh = reload();
        assertEquals(-1, fresh.selectedTrack);
        assertTrue(fresh.pendingResult);
        assertEquals(0, fresh.unlockedStages);
        assertEquals(1, fresh.unlockedLevels);
    }
}
