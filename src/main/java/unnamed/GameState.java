package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The saved game: settings, names, unlocked cups and courses, and the records of every
// track index of AlpineMain.getTrackIndex, kept in one record store through RecordStorage
public final class GameState {
    /**
     * Changing this name leaves earlier saves unread, and the defaults of reset() are used instead
     */
    public static final String STORE_NAME = "alpine";
    // Records kept for each track index: six courses, four cups, the Lauberhorn
    public static final int TRACK_COUNT = 11;
    /**
     * Ten places in each track's table
     */
    public static final int RECORD_COUNT = 10;
    // Checkpoints of every track file, start and finish included
    public static final int CHECKPOINT_COUNT = 5;
    /**
     * Default table names: track t, place r takes entry (t + r) % 10
     */
    private static final String[] DEFAULT_NAMES = { "HERMANN", "ANNA", "TONI", "MARIA", "FRANZ", "KATJA", "BODE", "LINDSEY", "MARCEL", "JANICA" };

    private static GameState instance = null;

    // The language: index into GameManager's language list, -1 before the first choice
    public int selectedTrack;
    public boolean soundEnabled;
    public int volume;
    // The control scheme, 0..3
    public int difficulty;
    public int sessions;
    public long totalPlayTime;
    // The name is asked before the first play
    public boolean pendingResult;
    // The next race's loading screen shows the controls
    public boolean forceIntro;
    // Cups won, 0..4: cup n is open when n <= unlockedStages
    public int unlockedStages;
    // Course n is open when n <= unlockedLevels
    public int unlockedLevels;
    public String[] soloNames;
    public String[] playerNames;
    public long[][] timeRecords;
    public String[][] nameRecords;
    // Split times of each track's record run, one a checkpoint
    public long[][] bestTimes;

    /**
     * The settings are set here and not in reset(), which leaves them as they are
     */
    private GameState() {
        selectedTrack = -1;
        soundEnabled = true;
        volume = 5;
        difficulty = 0;
        reset();
    }

    /**
     * Built on first use. With no record the defaults stay, since load() returns true
     */
    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
            if (!instance.load()) {
                // a record that cannot be read whole leaves a new game
                instance = new GameState();
            }
        }
        return instance;
    }

    // Sets the progress, names and records back to those of a new game; the language, sound and control settings stay
    public final void reset() {
        pendingResult = true;
        forceIntro = true;
        unlockedStages = 0;
        unlockedLevels = 1;
        soloNames = new String[] { "PLAYER" };
        playerNames = new String[] { "PLAYER1", "PLAYER2", "PLAYER3", "PLAYER4" };
        timeRecords = new long[TRACK_COUNT][RECORD_COUNT];
        nameRecords = new String[TRACK_COUNT][RECORD_COUNT];
        bestTimes = new long[TRACK_COUNT][CHECKPOINT_COUNT];
        for (int track = 0; track < TRACK_COUNT; track++) {
            // a course's default best is 40 s and more, a cup's is the sum of its courses'
            long best = track < 6 ? 40000L + 4000L * track : (track < 9 ? 90000L + 16000L * (track - 6) : (track == 9 ? 300000L : 60000L));
            for (int r = 0; r < RECORD_COUNT; r++) {
                // Each place is 1.5 s slower than the one above: track 0, place 3 is 44500
                timeRecords[track][r] = best + 1500L * r;
                nameRecords[track][r] = DEFAULT_NAMES[(track + r) % DEFAULT_NAMES.length];
            }
            for (int c = 0; c < CHECKPOINT_COUNT; c++) {
                // Splits spread evenly from start to finish: a best of 40000 gives 0, 10000,
                // 20000, 30000, 40000
                bestTimes[track][c] = best * c / (CHECKPOINT_COUNT - 1);
            }
        }
    }

    /**
     * The write order is the save format, and load() reads it back field for field. A field added
     * to one and not the other leaves old saves unreadable, and they fall back to a new game
     */
    public final void save() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(selectedTrack);
            dos.writeBoolean(soundEnabled);
            dos.writeInt(volume);
            dos.writeInt(difficulty);
            dos.writeInt(sessions);
            dos.writeLong(totalPlayTime);
            dos.writeBoolean(pendingResult);
            dos.writeBoolean(forceIntro);
            dos.writeInt(unlockedStages);
            dos.writeInt(unlockedLevels);
            // Only the first solo name is kept; no count is written for either name list
            dos.writeUTF(soloNames[0]);
            // Four player names are expected on both sides
            for (int i = 0; i < playerNames.length; i++) {
                dos.writeUTF(playerNames[i]);
            }
            for (int track = 0; track < TRACK_COUNT; track++) {
                for (int r = 0; r < RECORD_COUNT; r++) {
                    dos.writeLong(timeRecords[track][r]);
                    dos.writeUTF(nameRecords[track][r]);
                }
                for (int c = 0; c < CHECKPOINT_COUNT; c++) {
                    dos.writeLong(bestTimes[track][c]);
                }
            }
            dos.flush();
        } catch (IOException e) {
            // On a write failure nothing is handed to RecordStorage
            return;
        }
        RecordStorage.saveRecord(STORE_NAME, baos);
    }

    /**
     * Returns false only when a read fails part way. By then the fields already read have changed,
     * which is why getInstance() throws this instance away
     */
    private boolean load() {
        DataInputStream dis = RecordStorage.loadRecord(STORE_NAME);
        if (dis == null) {
            return true;
        }
        try {
            selectedTrack = dis.readInt();
            soundEnabled = dis.readBoolean();
            volume = dis.readInt();
            difficulty = dis.readInt();
            sessions = dis.readInt();
            totalPlayTime = dis.readLong();
            pendingResult = dis.readBoolean();
            forceIntro = dis.readBoolean();
            unlockedStages = dis.readInt();
            unlockedLevels = dis.readInt();
            // Reads into the arrays that reset() made in the constructor, so their sizes must
            // match the record
            soloNames[0] = dis.readUTF();
            for (int i = 0; i < playerNames.length; i++) {
                playerNames[i] = dis.readUTF();
            }
            for (int track = 0; track < TRACK_COUNT; track++) {
                for (int r = 0; r < RECORD_COUNT; r++) {
                    timeRecords[track][r] = dis.readLong();
                    nameRecords[track][r] = dis.readUTF();
                }
                for (int c = 0; c < CHECKPOINT_COUNT; c++) {
                    bestTimes[track][c] = dis.readLong();
                }
            }
            dis.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
