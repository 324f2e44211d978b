package unnamed;

// What the ad runtime asks of the game's MIDlet
public interface iMidlet {
    /**
     * The runtime takes the game's ID, name and score from these methods
     */
    public String fxGetAppID();

    public int fxGetScore();

    public String fxGetAppName();

    public boolean fxIsStarted();

    public void fxStart();

    public void fxContinueGame();

    public void fxDestroy();
}
