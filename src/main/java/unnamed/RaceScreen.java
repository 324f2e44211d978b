/*
 * Runs one race session as a state machine held in state: the constructor starts a loader thread
 * (run) that reads sprites and the track file while drawBackground shows a loading panel, and tick
 * and paintFrame then drive the race. Track geometry lives in trackFlags, one packed int per
 * 20-pixel segment. Ground contact (updateCars, getTrackHeightAt), slope and gate drawing
 * (drawTrack, drawStartMarker) and streak scoring in tick all read it. updateRace steps the skier
 * at a fixed rate, records split times at checkpoints and calls saveResult at the finish.
 * keysPressed and advanceState then walk the result screens to the next player, the next track or
 * a restart. setSize must run before loading can finish, because the loader waits on ready.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends FixedMath, so toFixed, toInt, multiply, divide, divideBy, sin and abs used below are
 * inherited; Runnable supplies the loader thread body.
 */
public final class RaceScreen extends FixedMath implements Screen, Runnable {
	private FaceSprite slopeSprite;
	public FaceSprite objectSprite;
	/**
	 * Track x positions in pixels from the track file: index 0 is the start line, the last entry
	 * the finish, and the entries between are split points that updateRace compares with the
	 * skier's center x.
	 */
	public int[] checkpoints;
	/**
	 * Next checkpoint to cross; starts at 1 because entry 0 is the start line.
	 */
	private int checkpointIndex;
	/**
	 * stateTime in ms at each crossed checkpoint, parallel to recordTimes; the last entry is the
	 * finish time.
	 */
	public long[] splitTimes;
	/**
	 * Per-checkpoint times of the best run, taken from GameState.bestTimes as the same array, so
	 * the copy in saveResult also changes what this field shows.
	 */
	public long[] recordTimes;
	/**
	 * Scenery objects, one long each: x in bits 48-63, y in bits 32-47, frame in bits 0-7 and, for
	 * frames below 6, an animation period in bits 8-31. Left and right layers are drawn behind the
	 * slope, the center layer in front of the skier.
	 */
	public long[] leftLayer;
	public long[] rightLayer;
	public long[] centerLayer;
	private int segmentCount;

	/**
	 * One int per 20-pixel segment: the low 16 bits hold the surface y at the segment's left end,
	 * higher bits are flags. These include the gate bits 0x10000, 0x40000, 0x20000 and 0x80000,
	 * the cue bits 0x100000 to 0x1000000 added by readTrackSegments, the sound trigger 0x400000
	 * and the edge bit 0x2000000.
	 */
	public int[] trackFlags;
	/**
	 * Slope sprite per segment boundary, segmentCount-1 entries: frame index in the low 16 bits
	 * and a -1, 0 or 1 vertical offset in the high 16 bits.
	 */
	private int[] segmentData;
	/**
	 * Per dust sprite, x in the high 16 bits and y in the low 16 bits, filled by initDust.
	 */
	private int[] dustPositions;
	private int particleLayers = 4;

	public int screenWidth;
	public int screenHeight;
	public Skier car;
	/**
	 * 0 loading, 14 track intro text, 1 ready text, 2 start gauge, 3 racing, 4 coasting past the
	 * finish; 6 to 19 are result and menu screens handled by advanceState.
	 */
	public int state = 0;

	/**
	 * Input bits gathered for the next simulation step; updateRace clears them after each step.
	 */
	private int inputFlags;
	private int idleFrames;

	/**
	 * Race clock in ms: -5000 before the start so state 2 counts up to 0, reset to 0 when the
	 * player launches early.
	 */
	private long stateTime;
	/**
	 * Simulation time owed and done; updateRace runs steps until simTimeDone catches up with
	 * simAccumulator.
	 */
	private long simAccumulator;
	private long simTimeDone;

	/**
	 * Skier center x after the latest simulation step; carY holds the matching y.
	 */
	private int carPos;
	private int carY;
	/**
	 * Largest column-2 value of objectSprite's frame table, used as the culling margin in
	 * drawSegments.
	 */
	private int maxFrameWidth;

	/**
	 * Cached first visible index into each scenery layer, returned by drawSegments and fed back
	 * next frame so the search starts near the answer.
	 */
	private int leftOffset = 0;
	private int rightOffset = 0;
	private int centerOffset = 0;

	/**
	 * Start gauge level from 0 to 65536, where 65536 fills the gauge drawn by drawNitroGauge.
	 */
	private long introProgress = 0;
	/**
	 * -1 while approaching a checkpoint, so the HUD shows bannerTime, the record split; otherwise
	 * the stateTime until which the split difference stays on screen after a crossing.
	 */
	private long bannerTimer;
	private long bannerTime;
	/**
	 * Split time minus the record split at the last crossed checkpoint; positive means slower.
	 */
	private long bestDelta;
	/**
	 * First segment carrying 0x20000 or 0x80000 gate bits on screen; set by drawTrack, consumed
	 * and reset by drawTrackMarkers.
	 */
	private int markerIndex = 0;

	private Image roadImage;
	private Image skyImage;

	/**
	 * Time since the screen began ticking, driving blinking and scenery animation.
	 */
	private long elapsedTime = 0;
	private boolean newRecord = false;
	private boolean rankImproved = false;
	/**
	 * 0-based place in the cup records, set only when a cup's last track is finished; -1 before
	 * that.
	 */
	private int rank = -1;
	/**
	 * 0-based place of the latest run in the track's top-ten list, or 10 when it did not qualify.
	 */
	private int placement;
	private boolean promoted = false;

	private boolean initDone = false;
	private boolean blinkOn;
	private int menuSelection = 0;
	private String[] menuLines;

	public int streak = 0;
	public int scanIndex = 0;

	/**
	 * Ten particles moved by position difference: the next position is the current one plus
	 * current minus previous.
	 */
	private long[] particleX = new long[10];
	private long[] particleY = new long[10];
	private long[] prevParticleX = new long[10];
	private long[] prevParticleY = new long[10];
	/**
	 * Remaining life in ms; spawnParticles reuses a slot only once this is below zero.
	 */
	private int[] particleLife = new int[10];

	private Random random;

	/**
	 * Base gate frame, 6 when isFastTrack returns 0 and 8 otherwise; the other gate side uses the
	 * next frame.
	 */
	private int gateFrame = 0;
	private int playerIndex = 0;

	private int trackIndex = 0;

	public int[] trackIds;

	public int playerCount;
	/**
	 * Finish time per [track][player], summed for cup totals and rankings.
	 */
	public long[][] playerTimes;

	/**
	 * Width of the dust frame, added to the wrap width so dust leaves one side fully before
	 * reappearing.
	 */
	private int wrapOffset = 0;
	private int markerOffset = -40;
	/**
	 * Frame 38, 39 or 40 per segment index modulo 16, picked once in run.
	 */
	private int[] sparkColors = new int[16];
	private String[] playerNames;

	/**
	 * Written by the loader thread and read by the game thread, hence volatile: loading ends the
	 * loading screen, and ready, set by setSize, releases the loader.
	 */
	public volatile boolean loading = true;
	public volatile boolean ready = false;
	/**
	 * Hint texts from the track file; checkpointTimes holds the x position at which each hint
	 * appears.
	 */
	public String[] rankingTexts;
	public int[] checkpointTimes;
	private String[] labelLines;
	private long startTime = 0;
	private int[] menuBounds;
	private int[] menuInnerBounds;
	public int cupId;
	private boolean normalView = true;
	/**
	 * Set while another track is loaded so tick and paintFrame skip work on arrays being replaced.
	 */
	private boolean switchingTrack = false;
	private boolean drawCar;
	/**
	 * Which of the last two menu lines in state 10 is chosen; up and down keys toggle it.
	 */
	private boolean continueSelected = true;
	private String currentHint;
	private int hintIndex = 0;
	/**
	 * Cooldown in ms for the looped sound started on 0x400000 segments.
	 */
	private int soundTimer;
	private int sparkTimer;
	public static boolean trackDataLoaded = false;
	/**
	 * Width of "44" in plainStyle, measured in run; drawTime steps left by it between fields.
	 */
	private static int digitWidth;
	private long cameraX;
	private long cameraY;
	/**
	 * Screen shake runs while this is above zero; tick subtracts each frame's deltaTime.
	 */
	public int countdownTimer = -1;
	/**
	 * Bottom y of the ground strip, set by drawSky and used by drawTrack to fill below each slope
	 * column.
	 */
	private int roadBottom;
	private Image timeImage;
	private boolean fastTrack = false;

	private TextFont timeFont;

	/**
	 * Skier position before the latest step, for interpolating camTargetX and camTargetY between
	 * steps.
	 */
	private int prevCarX;
	private int prevCarY;
	private int camTargetX;
	private int camTargetY;
	private boolean showFps = false;

	/**
	 * Key bits for input modes 0 to 2, replaced by setDifficulty.
	 */
	private int keyMaskPrimary = 4;
	private int keyMaskSecondary = 32;
	private int keyMaskLeft = 2;
	private int keyMaskRight = 64;

	/**
	 * Milliseconds of play, added to GameState.totalPlayTime when the session ends.
	 */
	private long totalTime = 0;

	/**
	 * Input scheme from setDifficulty; mode 3 tests fixed key bits instead of the masks.
	 */
	private int inputMode = 0;

	/**
	 * Starts the loader thread at once; that thread still waits for setSize before loading
	 * resources. showFps turns on when the first solo name is the literal FPS.
	 */
	public RaceScreen(int playerCount, int[] trackIds, int cupId) {
		random = new Random();
		this.trackIds = trackIds;
		this.playerCount = playerCount;
		this.cupId = cupId;
		new Thread(this).start();
		showFps = GameState.getInstance().soloNames[0].equals("FPS");
	}

	/**
	 * Prepares timing arrays for the first track: splitTimes matches recordTimes in length, and
	 * playerTimes has a row per track and a column per player.
	 */
	private void loadTrack() {
		GameState game = GameState.getInstance();
		recordTimes = game.bestTimes[AlpineMain.getTrackIndex(trackIds[0])];
		playerTimes = new long[trackIds.length][playerCount];
		splitTimes = new long[recordTimes.length];
		gateFrame = AlpineMain.isFastTrack(trackIds[0]) == 0 ? 6 : 8;
		fastTrack = AlpineMain.isFastTrack(trackIds[0]) == 1;
		playerNames = playerCount == 1 ? game.soloNames : game.playerNames;
	}

	/**
	 * Loader thread body: prepares arrays and spark frames, polls every 100 ms until setSize sets
	 * ready, loads everything, then pads the loading screen to at least 1500 ms from startTime
	 * before clearing loading.
	 */
	public void run() {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
		startTime = System.currentTimeMillis();
		loadTrack();
		for(int x = 0; x < sparkColors.length; x++) {
			sparkColors[x] = 37 + Math.abs(random.nextInt()%3) + 1;
		}
		while(!ready) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// drawTime reads this static width, so it must be set before any race drawing.
		digitWidth = AlpineMain.plainStyle.measureText("44");
		loadResources();
		// Example: if loading took 900 ms, it sleeps the remaining 600 ms; the loop repeats if a
		// sleep ends early.
		while(System.currentTimeMillis() - startTime < 1500) {
			try {
				Thread.sleep(Math.max(0, 1500 - (System.currentTimeMillis() - startTime)));
			} catch (InterruptedException e) {
			}
		}
		loading = false;
	}

	/**
	 * Puts the skier back on the start line for the current track and player and clears timing,
	 * banners and hints; state becomes 1 unless loading is still running.
	 */
	private void resetRace() {
		checkpointIndex = 1;
		newRecord = false;
		state = loading ? 0 : 1;
		inputFlags = 0;
		idleFrames = 0;
		stateTime = 0;
		simAccumulator = 0;
		simTimeDone = 0;
		// Places the skier 5 px before the start checkpoint.
		car.start(checkpoints[0] - 5, 0, true);
		car.yaw = 0;
		// The first gate found sets the initial yawStep: 0x50000 gates give +0x10000, 0xa0000
		// gates -0x10000.
		for(int x = -1; ++x < segmentCount;) {
			if((trackFlags[x]&0x50000) != 0) {
				car.yawStep = 0x10000;
				break;
			}
			if((trackFlags[x]&0xa0000) != 0) {
				car.yawStep = -0x10000;
				break;
			}
		}
		camTargetX = carPos = car.getCenterX();
		camTargetY = carY = car.getCenterY();
		// First segment the state 3 scan in tick examines for streaks and sounds.
		scanIndex = carPos/20;
		leftOffset = 0;
		rightOffset = 0;
		centerOffset = 0;
		introProgress = 0;
		bannerTimer = 0;
		bannerTime = 0;
		bestDelta = 0;
		markerIndex = 0;
		menuSelection = 0;
		// Overrides the 0 set above so state 2 runs the gauge for 5000 ms before the automatic
		// start.
		stateTime = -5000;
		gateFrame = AlpineMain.isFastTrack(trackIds[trackIndex]) == 0 ? 6 : 8;
		fastTrack = AlpineMain.isFastTrack(trackIds[trackIndex]) == 1;
		car.setHardSnow(AlpineMain.isFastTrack(trackIds[trackIndex]) == 1);
		countdownTimer = -1;
		showFps = GameState.getInstance().soloNames[0].equals("FPS");
		hintIndex = 0;
	}

	/**
	 * Loading and intro screen: a gradient sky, three image strips tiled across the width and
	 * scrolled at different speeds by MenuScreen.gameTime, then the text panel with labelLines and
	 * a loading or blinking prompt line.
	 */
	private void drawBackground(Graphics g) {
		Image bg = AlpineMain.frontForestImage;
		Image mountainImage = AlpineMain.mountainImage;
		Image backgroundImage = AlpineMain.backForestImage;
		int backHeight = backgroundImage.getHeight();
		int mountainY;
		int hillY;
		// The front strip sits at the bottom, raised by its own height but by at most a third of
		// the screen.
		int ey = screenHeight-(screenHeight/3 > bg.getHeight() ? bg.getHeight() : screenHeight/3);
		// The back strip sits its own height plus half the front strip's above the bottom, but no
		// higher than mid-screen; mountains sit on top of it, no higher than a third of the
		// screen.
		if((hillY = screenHeight-bg.getHeight()/2 - backHeight) < screenHeight/2) {
			hillY = screenHeight/2;
		}
		if((mountainY = hillY-mountainImage.getHeight()) < screenHeight/3) {
			mountainY = screenHeight/3;
		}
		DrawUtil.fillGradient(g, 0, 0, screenWidth, mountainY + 50, 0x1234FF, 0x9ABCFF, 2, 16);
		// The offset cycles from 0 to width-1 as gameTime grows; e.g. gameTime 10000 with a
		// 128-wide image gives 200 % 128 = 72, and tiles go at 72, 200 and onward to the right
		// edge.
		int mountainOffset = (int)((MenuScreen.gameTime/50)%mountainImage.getWidth());
		while(mountainOffset < screenWidth) {
			DrawUtil.drawRegion(g, mountainImage, 0, 0, mountainImage.getWidth(), mountainImage.getHeight(), mountainOffset, mountainY, 0);
			mountainOffset += mountainImage.getWidth();
		}
		g.setColor(0xD8E4E8);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, mountainY+mountainImage.getHeight(), screenWidth, screenHeight);
		int hillOffset = (int)((MenuScreen.gameTime/40)%backgroundImage.getWidth());
		while(hillOffset < screenWidth) {
			DrawUtil.drawRegion(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), hillOffset, hillY, 0);
			hillOffset += backgroundImage.getWidth();
		}
		g.setColor(0xFFFFFF);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, hillY+backgroundImage.getHeight(), screenWidth, screenHeight);
		int cloudOffset = (int)((MenuScreen.gameTime/30)%bg.getWidth());
		while(cloudOffset < screenWidth) {
			DrawUtil.drawRegion(g, bg, 0, 0, bg.getWidth(), bg.getHeight(), cloudOffset, ey, 0);
			cloudOffset += bg.getWidth();
		}
		// Panel height is the label lines plus three dimStyle ascents, or two on screens 128 px
		// high or less, leaving room for the status line.
		int panelH = AlpineMain.dimStyle.ascent*(labelLines.length+3);
		if(screenHeight <= 128) {
			panelH = AlpineMain.dimStyle.ascent*(labelLines.length+2);
		}
		int panelY = (screenHeight-panelH)/2;
		int panelW = screenWidth-(2*screenWidth)/10;
		AlpineMain.mainMenu.paint(g, screenWidth/10, panelY, panelW, panelH, 0, false);
		TextLayout.drawLines(g, AlpineMain.dimStyle, labelLines, 0, screenWidth/10, panelY + AlpineMain.dimStyle.ascent/2, screenWidth-(2*screenWidth)/10, panelH, 17);
		g.setClip(0, 0, screenWidth, screenHeight);
		if(loading) {
			StringBuffer loadText;
			(loadText = new StringBuffer()).append(AlpineMain.labels[9]);
			// Cycles 0 to 4, stepping every 256 ms.
			int dotCount = ((int)(System.currentTimeMillis() >>> 8)&0xFFFF)%5;
			loadText.append("..");
			String baseText = loadText.toString();
			// Centering uses the width of the full text so changing dot counts do not move its
			// start.
			int baseWidth = AlpineMain.plainStyle.measureText(baseText);
			// Length runs from two characters short of the label up to the label plus both dots,
			// depending on dotCount.
			loadText.setLength(loadText.length()-4 + dotCount);
			AlpineMain.highlightStyle.drawText(g, loadText.toString(), (screenWidth-baseWidth)/2, panelY + panelH-(AlpineMain.highlightStyle.ascent*3)/2, 20);
		} else {
			// Blinks with a 512 ms half period.
			if((System.currentTimeMillis()&0x200) != 0) {
				AlpineMain.highlightStyle.drawText(g, AlpineMain.labels[8], screenWidth/2, panelY + panelH - (AlpineMain.highlightStyle.ascent * 3) / 2, 17);
			}
		}
	}

	/**
	 * Draws the world for every state but 0, then the overlay for the current state, the progress
	 * bar and, if showFps, the frame rate.
	 */
	public final void paintFrame(Graphics g) {
		if(switchingTrack) {
			return;
		}
		if (state != 0) {
			// The world is shifted so the interpolated skier center sits 30 px from the left and
			// at mid-height, while the skier itself is drawn from its exact fixed-point center
			// through camX and camY.
			long camX = 1966080-car.getCenterXFixed();
			int translateX = 30 - camTargetX;
			// Stops scrolling at the finish: with the finish at 4000, translateX is clamped to
			// -3970, keeping the finish 30 px into the screen.
			if (translateX < -(checkpoints[checkpoints.length - 1] - 30))
				camX = toFixed(translateX = -(checkpoints[checkpoints.length - 1] - 30));
			int translateY = (screenHeight >> 1) - camTargetY;
			long camY = toFixed(screenHeight)/2-car.getCenterYFixed();
			cameraX = camX;
			cameraY = camY;
			// Shakes world and skier by -2 to 2 px on both axes while countdownTimer is positive.
			if (countdownTimer > 0) {
				int shakeX = random.nextInt() % 3;
				int shakeY = random.nextInt() % 3;
				translateX += shakeX;
				translateY += shakeY;
				cameraX += shakeX * 0x10000L;
				cameraY += shakeY * 0x10000L;
			}
			drawWorld(g, translateX, translateY, cameraX, cameraY);
		}
		drawCar = true;
		switch(state) {
			case 0:
				drawBackground(g);
				return;
			case 1:
			case 14:
				normalView = true;
				drawCar = true;
				FaceAnimator animator;
				(animator = FaceAnimator.getInstance()).draw(g, true, 0, 100, screenWidth, screenHeight);
				g.setClip(0, 0, screenWidth, screenHeight);
				// The returned selection is stored back and used by the next key event.
				menuSelection = AlpineMain.drawScrollList(g, menuBounds[0], menuBounds[1], menuBounds[2], menuBounds[3],
						menuLines, menuSelection, AlpineMain.plainStyle, false, -1);
				break;
			case 2:
				drawCar = true;
				drawDirectionIcon(g);
				drawNitroGauge(g);
				break;
			case 3:
				drawCar = true;
				if (carPos < checkpoints[0]+100) {
					drawNitroGauge(g);
				}
				drawDirectionIcon(g);
				drawSpeedHud(g);
				break;
			case 4:
				drawCar = true;
				drawDirectionIcon(g);
				drawSpeedHud(g);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 13:
			case 15:
			case 16:
				// States 6-9, 13, 15 and 16 add the time panel, then fall through to the shared
				// result view.
				drawLapTimer(g);
			case 10:
			case 11:
			case 12:
			case 17:
			case 18:
			case 19:
				(animator = FaceAnimator.getInstance()).draw(g, true, normalView ? 0 : 1, 100, screenWidth, screenHeight);
				// In normal view the second face uses variant 1 after a promotion or a top-three
				// place, else 2.
				animator.draw(g, false, normalView ? (promoted || placement < 3 ? 1 : 2) : 0, 100, 0, screenHeight);
				g.setClip(0, 0, screenWidth, screenHeight);
				drawCar = false;
				boolean accented = !normalView;
				int choiceIndex = -1;
				// State 10 highlights one of the two lines that buildEndText(4) appends last,
				// chosen by continueSelected.
				if (state == 10) {
					choiceIndex = menuLines.length - (continueSelected ? 2 : 1);
				}
				menuSelection = AlpineMain.drawScrollList(g, menuBounds[0], menuBounds[1], menuBounds[2], menuBounds[3],
						menuLines, menuSelection, AlpineMain.plainStyle, accented, choiceIndex);
				break;
		}
		drawProgressBar(g);
		if(showFps) {
			g.setClip(0, 0, screenWidth, screenHeight);
			AlpineMain.plainStyle.drawText(g, Integer.toString(GameManager.frameRate), 5, 5, 0);
		}
	}

	/**
	 * Builds a 65-px panel from the left 30 px and right 35 px of timeImage, centered at the
	 * bottom, then shows a time and a place.
	 */
	private void drawLapTimer(Graphics g) {
		DrawUtil.drawRegion(g, timeImage, 0, 0, 30, timeImage.getHeight(), (screenWidth-65)/2, (screenHeight-timeImage.getHeight())-2, 0);
		DrawUtil.drawRegion(g, timeImage, timeImage.getWidth()-35, 0, 35, timeImage.getHeight(), (screenWidth-65)/2+30, (screenHeight-timeImage.getHeight())-2, 0);
		long lapTime = splitTimes[splitTimes.length -1];
		int place = placement + 1;
		// States 8 and 15, and 9 in a multi-track cup, show the player's time summed over the cup
		// and the cup rank instead of the last run.
		if((trackIds.length > 1 && state == 9) || state == 8 || state == 15) {
			lapTime = 0;
			for(int lap = 0; lap < playerTimes.length; lap++) {
				lapTime += playerTimes[lap][playerIndex];
			}
			place = rank + 1;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		drawTime(g, AlpineMain.plainStyle, lapTime, false, true, screenWidth/2+25, screenHeight-timeImage.getHeight()+1, 8);
		// place is 1-based; places beyond ten are not shown.
		if(place <= 10) {
			AlpineMain.plainStyle.drawText(g, new StringBuffer().append(place).append(".").toString(), screenWidth/2-27, screenHeight-timeImage.getHeight()+1, 0);
		}
	}

	/**
	 * Race HUD: for tracks other than 2016 and 2017, a clock at bottom right and split information
	 * at bottom left; speed at top right for every track.
	 */
	private void drawSpeedHud(Graphics g) {
		int trackId = trackIds[trackIndex];
		g.setClip(0, 0, screenWidth, screenHeight);
		if(!(trackId == 2016 || trackId == 2017)) {
			DrawUtil.drawRegion(g, timeImage, 0, 0, 56, 16, screenWidth - 56, screenHeight - 18, 0);
			long timeValue;
			// Within 1000 px before a checkpoint, the record split is shown while the clock keeps
			// running.
			if(bannerTimer < 0) {
				g.setClip(0, 0, screenWidth, screenHeight);
				DrawUtil.drawRegion(g, timeImage, timeImage.getWidth() - 56, 0, 56, 16, 0, screenHeight - 18, 0);
				drawTime(g, AlpineMain.plainStyle, bannerTime, false, true, 51, screenHeight - 15, 8);
				g.setClip(0, 0, screenWidth, screenHeight);
				timeValue = stateTime;
			} else if(bannerTimer > stateTime) {
				g.setClip(0, 0, screenWidth, screenHeight);
				if(bannerTime > 0) {
					DrawUtil.drawRegion(g, timeImage, timeImage.getWidth() - 56, 0, 56, 16, 0, screenHeight - 18, 0);
					drawTime(g, bestDelta > 0 ? AlpineMain.dimStyle : timeFont, bestDelta, true, false, 51, screenHeight - 15, 8);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				// checkpointIndex was already advanced, so index - 1 is the checkpoint just
				// crossed.
				timeValue = splitTimes[checkpointIndex - 1];
			} else {
				timeValue = stateTime;
			}
			drawTime(g, AlpineMain.plainStyle, timeValue, false, true, screenWidth - 2, screenHeight - 15, 8);
		}
		DrawUtil.drawRegion(g, timeImage, 0, 0, 60, 16, screenWidth - 60, 9, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		// Speed text is the integer part of car.speed followed by the unit.
		StringBuffer speedBuf;
		(speedBuf = new StringBuffer()).append(toInt(car.speed));
		speedBuf.append(" km/h");
		AlpineMain.plainStyle.drawText(g, speedBuf.toString(), screenWidth - 2, 11, 24);
		speedBuf.setLength(0);
	}

	/**
	 * Draws a 6-px bar at the top: fill length is (skier x - start) over the finish position times
	 * screenWidth-4, with a tick at each checkpoint between start and finish. Example: width 176,
	 * start 100, finish 4000 and skier at 2100 give 172*2000/4000 = 86 px.
	 */
	private void drawProgressBar(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int progressWidth = (screenWidth-4)*(car.getCenterX()-checkpoints[0])/checkpoints[checkpoints.length - 1];
		g.setColor(0x111111);
		g.drawRect(0, 0, screenWidth-1, 5);
		g.setColor(0xff0000);
		if(progressWidth > 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(2, 2, progressWidth, 2);
		}
		g.setColor(0xffbaba);
		// Light top and dark bottom edges are drawn even when the fill is empty.
		g.drawLine(1, 1, 2+progressWidth, 1);
		g.drawLine(1, 2, 1, 3);
		g.setColor(0xaa0000);
		g.drawLine(1, 4, 2+progressWidth, 4);
		g.drawLine(2+progressWidth, 2, 2+progressWidth, 3);
		g.setColor(0);
		int checkpointIdx = checkpoints.length-1;
		// Skips index 0 and the last index, so only intermediate checkpoints get ticks.
		while(--checkpointIdx > 0) {
			int markX = (screenWidth-4)*checkpoints[checkpointIdx]/checkpoints[checkpoints.length - 1] + 2;
			g.drawLine(markX, 0, markX, 5);
		}
	}

	/**
	 * Draws a small red triangle in the bottom-left corner, pointing down: a light top edge, dark
	 * sides and four fill lines that widen by one pixel per side as they rise.
	 */
	private void drawDirectionIcon(Graphics g) {
		int length = 5;
		int xOffset = 7;
		int yOffset = screenHeight-3;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffbaba);
		g.drawLine(3, yOffset-length, 3+8, yOffset-length);
		g.setColor(0xaa0000);
		g.drawLine(7, yOffset, 3, yOffset-length + 1);
		g.drawLine(8, yOffset-1, 3+8, yOffset-length + 1);
		g.setColor(0xff0000);
		int xPos = 7;
		--xPos;
		xOffset++;
		while(--length > 0) {
			xOffset--;
			yOffset--;
			xPos++;
			g.drawLine(xOffset, yOffset, xPos, yOffset);
		}
	}

	/**
	 * Paints frame 44 as the empty gauge, then frame 45 clipped to frameWidth * introProgress /
	 * 65536 px from x 10; e.g. a 40-px frame at introProgress 32768 shows 20 px.
	 */
	private void drawNitroGauge(Graphics g) {
		objectSprite.setPosition(10, screenHeight/2-45);
		objectSprite.setFrame(44);
		objectSprite.paint(g);
		objectSprite.setFrame(45);
		g.setClip(10, 0, (int)((objectSprite.frameWidth*introProgress)/65536), screenHeight);
		objectSprite.drawFrame(g);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Paint order sets depth: sky and dust, left and right scenery, slope columns, skier,
	 * particles, gates deferred by drawTrack, start and finish banners, front scenery, the turn
	 * cue and the hint text.
	 */
	private void drawWorld(Graphics g, int scrollX, int scrollY, long camX, long camY) {
		drawSky(g, scrollX);
		// Each layer's returned index is kept so the next frame's search starts there.
		leftOffset = drawSegments(g, leftLayer, leftOffset, scrollX, scrollY);
		rightOffset = drawSegments(g, rightLayer, rightOffset, scrollX, scrollY);
		drawTrack(g, scrollX, scrollY);
		if(drawCar) {
			car.draw(g, camX, camY);
		}
		drawParticles(g, scrollX, scrollY);
		// markerIndex is set by drawTrack earlier in this same call, so this must stay after
		// drawTrack.
		if (markerIndex != 0) {
			drawTrackMarkers(g, scrollX, scrollY);
		}
		// Start banner only while the start line is within 60 px of the visible range, placed from
		// the surface height there.
		if (-scrollX < checkpoints[0]+60 && (-scrollX+screenWidth) > checkpoints[0]-60) {
			int x = checkpoints[0] + scrollX - 50;
			int y = toInt(getTrackHeightAt(toFixed(checkpoints[0]))) + scrollY + markerOffset - 10 - 20;
			objectSprite.setPosition(x, y);
			objectSprite.setFrame(36);
			objectSprite.paint(g);
		}
		if (-scrollX < checkpoints[checkpoints.length - 1]+10 && (-scrollX+screenWidth) > checkpoints[checkpoints.length - 1]-10) {
			int markerX = checkpoints[checkpoints.length - 1] + scrollX;
			int markerY = toInt(getTrackHeightAt(toFixed(checkpoints[checkpoints.length - 1]))) + scrollY + markerOffset - 20;
			objectSprite.setFrame(10);
			objectSprite.setPosition(markerX, markerY);
			objectSprite.paint(g);
			g.setColor(0x3D3D3D);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(markerX - 17, markerY + 30, 4, 45);
		}
		centerOffset = drawSegments(g, centerLayer, centerOffset, scrollX, scrollY);
		drawStartMarker(g);
		// checkpointTimes holds x positions compared with carPos. The hint shows while blinking
		// and within 300 px; otherwise hintIndex moves one entry per frame, backward if the
		// current hint lies ahead of the skier.
		if(checkpointTimes.length > 0) {
			int checkTime = checkpointTimes[hintIndex];
			if(blinkOn && checkTime < carPos+300 && checkTime+300 > carPos) {
				if(screenHeight <= 132) {
					AlpineMain.highlightStyle.drawText(g, currentHint, screenWidth>>1, 30, 3);
				} else {
					AlpineMain.highlightStyle.drawText(g, currentHint, screenWidth>>1, 50, 3);
				}
			} else {
				if(checkTime > carPos && hintIndex > 0) {
					currentHint = rankingTexts[--hintIndex];
				} else {
					if(hintIndex < rankingTexts.length-1) {
						currentHint = rankingTexts[++hintIndex];
					}
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Blinking center-screen cue: frame 28 over segments flagged 0x100000 while yaw is negative,
	 * frame 29 over segments flagged 0x200000 while yaw is positive.
	 */
	private void drawStartMarker(Graphics g) {
		int segment;
		// Clamped so a skier beyond the last segment still reads valid flags.
		if((segment = carPos/20) >= segmentCount) {
			segment = segmentCount-1;
		}
		int flags = trackFlags[segment];
		FaceSprite startSprite;
		if((flags&0x100000) != 0 && car.yaw < 0) {
			if (!this.blinkOn) {
				return;
			}
			startSprite = objectSprite;
			startSprite.setFrame(28);
		} else if((flags&0x200000) != 0) {
			if (car.yaw <= 0 || !this.blinkOn) {
				return;
			}
			startSprite = objectSprite;
			startSprite.setFrame(29);
		} else {
			return;
		}
		startSprite.setPosition(screenWidth/2, screenHeight/2);
		objectSprite.paint(g);
	}

	/**
	 * Draws gates with the 0x20000 or 0x80000 bits from markerIndex to the right edge, after the
	 * skier so they cover it, then resets markerIndex so drawTrack can set it again next frame.
	 */
	private void drawTrackMarkers(Graphics g, int xAdjust, int y) {
		int sx = markerIndex*20 + xAdjust;
		// Gate y offset is 6 px on fast tracks, 10 otherwise.
		int yOffset = fastTrack ? 6 : 10;
		while (sx < screenWidth) {
			int flags = trackFlags[markerIndex];
			int spriteY;
			FaceSprite markerSprite;
			if ((flags & 0x20000) != 0) {
				spriteY = (flags & 0xffff) + y + yOffset;
				markerSprite = this.objectSprite;
				markerSprite.setFrame(this.gateFrame + 1);
				markerSprite.setPosition(sx, spriteY);
				markerSprite.paint(g);
			} else if ((flags & 0x80000) != 0) {
				spriteY = (flags & 0xffff) + y + yOffset;
				markerSprite = this.objectSprite;
				markerSprite.setFrame(this.gateFrame);
				markerSprite.setPosition(sx, spriteY);
				markerSprite.paint(g);
			}
			sx += 20;
			markerIndex++;
		}
		markerIndex = 0;
	}

	/**
	 * Racing background: flat sky colour, four drifting dust sprites, a mountain strip and a
	 * ground strip, each scrolled at a fraction of scrollX, then white fill below the ground
	 * strip.
	 */
	private void drawSky(Graphics g, int scrollX) {
		int skyWidth;
		int loopWidth = skyWidth = skyImage.getWidth();
		int parallaxX = toInt(toFixed(scrollX/4)) % loopWidth;
		int skyHeight = skyImage.getHeight();
		// Mountain y rises from a third of the screen as scrollX grows more negative along the
		// track; e.g. height 160, finish 4000 and scrollX -2000 give 53 - 26 - 10 = 17.
		int skyY = screenHeight/3 + (screenHeight/3*scrollX)/checkpoints[checkpoints.length - 1] + -10;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x1976D5);
		g.fillRect(0, 0, screenWidth, skyY + 30);
		// Ground y follows the same progress and also drops by a quarter of how far the camera
		// target is above the surface.
		int groundY = screenHeight/2 + (roadImage.getHeight()*scrollX)/checkpoints[checkpoints.length - 1] + 10 + (toInt(getTrackHeightAt(toFixed(camTargetX))) - camTargetY)/4;
		// Mountains are cut so they reach at most 30 px below the ground strip's top.
		if(skyHeight > groundY-skyY+30) {
			skyHeight = groundY-skyY+30;
		}
		int tilingX;
		int tilingY;
		// Two wrap positions in [0, screenWidth + wrapOffset): dust layers 0 and 1 move at 1/40 of
		// the scroll, layers 2 and 3 at 1/64.
		if((tilingX = -scrollX/40%(screenWidth+wrapOffset)) < 0) {
			tilingX += screenWidth+wrapOffset;
		}
		if((tilingY = (-scrollX>>6)%(screenWidth+wrapOffset)) < 0) {
			tilingY += screenWidth+wrapOffset;
		}
		objectSprite.setFrame(23);
		int layer = particleLayers;
		while (--layer >= 0) {
			int packed = dustPositions[layer];
			int baseY = packed & 0xFFFF;
			int baseX = packed >>> 16;
			int offsetX = layer < particleLayers >> 1 ? tilingX : tilingY;
			int x = baseX - offsetX;
			// A sprite wrapped too far left moves one full wrap width to the right.
			if (x < -wrapOffset) {
				x += screenWidth + wrapOffset;
			}
			objectSprite.setPosition(x, baseY);
			objectSprite.paint(g);
		}
		int skyBottom = skyY + skyHeight;
		// Fills any gap between the mountain strip and the ground strip with snow colour.
		if (skyBottom < groundY + 30) {
			g.setColor(0xD8E4E8);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, skyBottom, screenWidth, (groundY+30)-skyBottom);
		}
		int skyDraw = parallaxX;
		while(skyDraw < screenWidth) {
			DrawUtil.drawRegion(g, skyImage, 0, 0, skyWidth, skyHeight, skyDraw, skyY, 0);
			skyDraw += loopWidth;
		}
		int groundX = toInt(toFixed(scrollX / 3));
		int roadWidth = roadImage.getWidth();
		int roadHeight = roadImage.getHeight();
		int groundDraw = groundX % roadWidth;
		while(groundDraw < screenWidth) {
			DrawUtil.drawRegion(g, roadImage, 0, 0, roadWidth, roadHeight, groundDraw, groundY, 0);
			groundDraw += roadWidth;
		}
		g.setColor(0xFFFFFF);
		// Kept for drawTrack, which runs later in the same frame.
		roadBottom = groundY+roadHeight;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, groundY+roadHeight, screenWidth, (screenHeight)-roadBottom);
	}

	/**
	 * Draws one scenery layer and returns the index of the first object that may be visible, for
	 * the next call. Objects are taken as ordered by x: the first loop walks forward past objects
	 * whose x plus maxFrameWidth lies left of the screen, or backward while they do not. The
	 * second loop paints until an object starts more than maxFrameWidth past the right edge.
	 */
	private int drawSegments(Graphics g, long[] positions, int startIndex, int offsetX, int offsetY) {
		int visibleSteps = positions.length;
		// A cached index past the end, such as the length returned once every object scrolled off,
		// is clamped back.
		if(startIndex >= positions.length) {
			startIndex = positions.length-1;
		}
		if(visibleSteps == 0) {
			return startIndex;
		}
		if(startIndex < 0) {
			startIndex = 0;
		}
		long x;
		// The high 32 bits hold x in their upper 16 and y in their lower 16.
		int posX = (int) ((x = positions[startIndex]) >>> 32);

		int maxX = maxFrameWidth+offsetX;
		boolean offLeft = (posX >>> 16)+maxFrameWidth+offsetX < 0;
		// move the start index to the first object that can reach the screen
		while(true) {
			if((posX>>>16)+maxX < 0) {
				if(offLeft) {
					if(++startIndex >= visibleSteps) {
						return startIndex;
					}
					posX = (int) ((x = positions[startIndex]) >>> 32);
					continue;
				}
			} else if(!offLeft) {
				// Walking back stops at the first object off the left edge, or at index 0.
				if(--startIndex >= 0) {
					posX = (int) ((x = positions[startIndex]) >>> 32);
					continue;
				}
				startIndex = 0;
			}
			break;
		}
		int startIdx = startIndex;
		while(true) {
			int finalX = (posX >>> 16) + offsetX;
			int finalY = (posX&0xFFFF) + offsetY;
			if((finalX - maxFrameWidth) > screenWidth) {
				return startIdx;
			}
			int index;
			// Periods come from readLongArray, 200 to 1223 ms; e.g. period 500 at elapsedTime 1200
			// gives 2, even, so the base frame is shown.
			if((index = (int)(x&0xFF)) < 6) {
				// animated objects toggle between two frames at their own period
				index += (int) ((elapsedTime/(int)((x>>>8)&0xffffff))&1L);
			}
			objectSprite.setPosition(finalX, finalY);
			objectSprite.setFrame(index);
			objectSprite.paint(g);
			if(++startIndex >= visibleSteps) {
				return startIdx;
			}
			posX = (int) ((x = positions[startIndex]) >>> 32);
		}
	}

	/**
	 * Draws the slope one 20-px column at a time from the first visible segment: white fill down
	 * to roadBottom, the slope sprite, optional spark frames and gates, then the start and finish
	 * banners.
	 */
	private void drawTrack(Graphics g, int offsetX, int offsetY) {
		// Surface heights are drawn 20 px above their stored values.
		offsetY -= 20;
		int segmentIdx;
		if((segmentIdx = -offsetX/20) < 0) {
			segmentIdx = 0;
		}
		int sx = segmentIdx*20+offsetX;
		int flags = trackFlags[segmentIdx];
		int sy = (flags & 0xffff) + offsetY;
		int trackSeg = segmentIdx;
		int markerPos;
		int piece;
		g.setColor(0xFFffff);
		int gateOffset = fastTrack ? 18 : 10;
		while (sx < this.screenWidth) {
			// Past the last slope entry, columns repeat segmentData[2] with the last height and
			// flags read.
			if (trackSeg < segmentData.length) {
				flags = trackFlags[trackSeg];
				sy = (flags & 0xffff) + offsetY;
				piece = segmentData[trackSeg];
			} else {
				piece = segmentData[2];
			}
			int fillHeight;
			if ((fillHeight = roadBottom - (sy + 20)) > 0) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(sx, sy + 20, 20, fillHeight);
			}
			// The high half is the -1, 0 or 1 offset left by readTrackSegments' rounding.
			int pieceOffset = piece >> 16;
			slopeSprite.setFrame(piece & 0xFFFF);
			slopeSprite.setPosition(sx, sy + pieceOffset);
			slopeSprite.paint(g);
			// 0x800000 and 0x1000000 come from readTrackSegments' tagging before gates; each picks
			// a frame from sparkColors and its own height.
			if ((flags & 0x800000) != 0) {
				objectSprite.setFrame(sparkColors[trackSeg & 0xf]);
				objectSprite.setPosition(sx, sy + 10);
				objectSprite.paint(g);
			} else if ((flags & 0x1000000) != 0) {
				objectSprite.setFrame(sparkColors[trackSeg & 0xf]);
				objectSprite.setPosition(sx, sy + 30);
				objectSprite.paint(g);
			}
			if ((flags & 0x10000) != 0) {
				objectSprite.setFrame(gateFrame + 1);
				objectSprite.setPosition(sx, sy + gateOffset);
				objectSprite.paint(g);
			} else if ((flags & 0x40000) != 0) {
				objectSprite.setFrame(gateFrame);
				objectSprite.setPosition(sx, sy + gateOffset);
				objectSprite.paint(g);
			} else if ((flags & 0xa0000) != 0 && markerIndex == 0) {
				markerIndex = trackSeg;
			}
			sx += 20;
			trackSeg++;
		}
		markerPos = checkpoints[0];
		if(-offsetX<markerPos+60&&(-offsetX+screenWidth)>markerPos-60) {
			int x = markerPos+offsetX;
			int y = toInt(getTrackHeightAt(toFixed(markerPos)))+offsetY+markerOffset;
			x -= 50;
			y -= 10;
			objectSprite.setPosition(x, y);
			objectSprite.setFrame(37);
			objectSprite.paint(g);
			objectSprite.setFrame(41);
			objectSprite.paint(g);
		}
		markerPos = checkpoints[checkpoints.length - 1];
		if(-offsetX<markerPos+10&&(-offsetX+screenWidth)>markerPos-10) {
			int x = markerPos+offsetX;
			int y = toInt(getTrackHeightAt(toFixed(markerPos)))+offsetY+markerOffset;
			objectSprite.setFrame(11);
			objectSprite.setPosition(x, y);
			objectSprite.paint(g);
			g.setColor(0x3D3D3D);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(x + 14, y + 5, 4, 45);
		}
	}

	/**
	 * Advances timers and particles, then runs the per-state update: start gauge in state 2,
	 * racing and streak scoring in state 3, coasting in state 4. Nothing moves in states 0 and 1
	 * or while a track is being switched.
	 */
	public final void tick(long deltaTime, long now) {
		if(switchingTrack) {
			return;
		}
		if(state == 0) {
			return;
		}
		totalTime += deltaTime;
		elapsedTime += deltaTime;
		updateParticles(deltaTime);
		// On whenever bit 8 or 9 of elapsedTime is set, i.e. three of every four 256-ms slots.
		blinkOn = (elapsedTime&0x300) != 0;
		soundTimer-=deltaTime;
		sparkTimer-=deltaTime;
		countdownTimer-=deltaTime;
		switch(state) {
			case 4:
				// Keeps simulating until the skier is a screen width past the finish, nudging it
				// forward while its speed is below 65536.
				if(carPos < checkpoints[checkpoints.length-1]+screenWidth) {
					if(car.speed < 65536) {
						car.shiftX(1);
					}
					updateRace(deltaTime);
					return;
				}
				// Tracks 2016 and 2017 go to state 19, others to state 6; the game state is saved
				// once on this transition.
				state = ((trackIds[trackIndex]==2016||trackIds[trackIndex]==2017) ? 19 : 6);
				GameState.getInstance().save();
				break;
			case 1:
				return;
			case 2:
				stateTime += deltaTime;
				// Gauge level pulses on a 1000 ms cycle; targetSpeed falls linearly from MAX_SPEED
				// at level 0 to MIN_SPEED at 65536.
				introProgress = 65536 - multiply(65536, abs(sin((205892L * ((stateTime + 500) % 1000)) / 1000)));
				car.targetSpeed = Skier.MAX_SPEED - ((Skier.MAX_SPEED - Skier.MIN_SPEED)*introProgress)/65536;
				car.leanAngle = -3;
				car.useFixedPose = true;
				// Automatic launch when the 5000 ms lead-in ends, pushing the skier by four times
				// the gauge level.
				if (stateTime >= 0) {
					car.shiftX(toInt(introProgress * 4));
					state = 3;
					car.useFixedPose = false;
				}
				break;
			case 3:
				stateTime += deltaTime;
				updateRace(deltaTime);
				int segment = carPos / 20;
				int checkFlag = 0;
				// Yaw beyond ±0x10000 selects which cue flag counts; otherwise checkFlag stays 0
				// and every passed segment resets the streak.
				if(car.yaw > 0x10000) {
					checkFlag = 0x1000000;
				} else if(car.yaw < -0x10000) {
					checkFlag = 0x800000;
				}
				// Handles every segment passed since the last tick, so fast movement skips none.
				while(scanIndex < segment) {
					int flags = trackFlags[scanIndex];
					if((flags&0x400000) != 0 && soundTimer < 0) {
						AlpineMain.playLooped(AlpineMain.fanSoundId, 1);
						soundTimer = 1000;
					}
					if((flags&checkFlag) != 0) {
						streak++;
					} else {
						streak = 0;
					}
					scanIndex++;
				}
				// Example: three matching segments in a row give streak 3, spawning up to three
				// particles and setting friction to -3 * divide(1, 1000) while speed exceeds
				// toFixed(30) and frameCount is not positive.
				if(streak > 0) {
					if(car.frameCount <= 0 && car.speed > toFixed(30)) {
						spawnParticles(streak, toFixed(carPos), toFixed(carY)+car.yaw);
						car.friction = -streak*divide(1, 1000);
					}
				} else {
					car.friction = 0;
				}
				break;
		}
	}

	/**
	 * Fixed-step simulation: each frame adds divide(deltaTime, 5) to simAccumulator and each step
	 * consumes toFixed(10), so the number of steps varies with frame time. Each step reads held
	 * keys, updates the skier pose, resolves ground contact and constraints and checks
	 * checkpoints.
	 */
	private void updateRace(long deltaTime) {
		simAccumulator +=divide(deltaTime,5);
		while(simTimeDone < simAccumulator) {
			idleFrames++;
			int input = GameManager.keyState;
			switch(inputMode) {
				case 0:
				case 1:
				case 2:
					if((input&keyMaskPrimary) != 0) {
						inputFlags |= (0|(1<<2));
					}
					if((input&keyMaskSecondary) != 0) {
						inputFlags |= (0|(1<<3));
					}
					break;
				case 3:
					// Mode 3 ignores the masks and tests fixed bits; key bit 4 sets flag 1<<2 only
					// while bit 0x80000 is not held.
					if(((input&0x200000) != 0) || ((input&0x20) != 0)) {
						inputFlags |= (1<<3);
					}
					if(((input&0x100000) != 0)) {
						inputFlags |= (1<<2);
					}
					if((input&0x80000) == 0 && (input&4) != 0) {
						inputFlags |= (1<<2);
					}
					break;
			}
			int segment;
			segment = carPos/20;
			if(segment >= segmentCount) {
				segment = segmentCount-1;
			}
			// Start and finish zones carry 0x2000000, set in readTrackSegments.
			car.nearEdge = (trackFlags[segment] & 0x2000000) != 0;
			car.updatePose(inputFlags);
			// Flags last one step, so bits gathered in keysPressed take effect on the next step
			// only.
			inputFlags = 0;
			updateCars();
			car.solveConstraints();
			simTimeDone += toFixed(10);
			int xpos = car.getCenterX();
			int ypos = car.getCenterY();
			prevCarX = carPos;
			prevCarY = carY;
			carPos = xpos;
			carY = ypos;
			// No checkpoint checks in state 4, after the finish.
			if(state != 4) {
				if(xpos > checkpoints[checkpointIndex]) {
					splitTimes[checkpointIndex] = stateTime;
					bestDelta = stateTime-recordTimes[checkpointIndex];
					checkpointIndex++;
					bannerTimer = stateTime+3000;
					// Finish crossed: the result is saved and the loop ends for this frame;
					// remaining owed time is stepped on later frames in state 4.
					if(checkpointIndex >= checkpoints.length) {
						saveResult();
						state = 4;
						break;
					}
				} else {
					// Within 1000 px before the next checkpoint, switches the HUD to the record
					// split.
					if(xpos+1000 > checkpoints[checkpointIndex]) {
						bannerTimer = -1;
						bannerTime = recordTimes[checkpointIndex];
					}
				}
			}
		}
		// frac is how far, in percent of a step, the simulation ran past the owed time; the camera
		// target is pulled back that share toward the previous position, e.g. 30 gives carPos -
		// 0.3 * (carPos - prevCarX).
		int frac = (int) (100 * (simTimeDone - simAccumulator) / toFixed(10));
		camTargetX = carPos-(carPos-prevCarX)*frac/100;
		camTargetY = carY-(carY-prevCarY)*frac/100;
	}

	/**
	 * Tests each skier point, x in the high 16 bits, against the straight surface between the ends
	 * of the segment under it; points over the first segment or the last two are skipped. A
	 * successful tryMove resets idleFrames.
	 */
	private void updateCars() {
		int[] points = car.getPoints();
		int pointIndex = points.length;
		while(--pointIndex >= 0) {
			int x;
			if((x = points[pointIndex]>>>16)/20 > 0 && x/20 < segmentCount-2) {
				int flags=trackFlags[x/20];
				int nextFlags=trackFlags[x/20+1];
				if(car.tryMove(pointIndex, (x/20)*20, flags&0xFFFF, (x/20)*20+20, nextFlags&0xFFFF, flags)) {
					idleFrames = 0;
				}
			}
		}
	}

	public final int getMaxFrameTime() {
		return 125;
	}

	public final int getMinFrameTime() {
		return 40;
	}

	/**
	 * Picks one of eight intro texts at random, or the first (83 plus difficulty) when forceIntro
	 * is set, which is then cleared, and wraps it into labelLines for drawBackground's panel.
	 */
	public final void onShow() {
		int intro = Math.abs(random.nextInt()) % 8;
		if(GameState.getInstance().forceIntro) {
			intro = 0;
			GameState.getInstance().forceIntro = false;
		}
		switch(intro) {
			case 0: intro = 83+GameState.getInstance().difficulty;break;
			case 1: intro = 65; break;
			case 2: intro = 87; break;
			case 3: intro = 88; break;
			case 4: intro = 75; break;
			case 5: intro = 66; break;
			case 6: intro = 91; break;
			case 7: intro = 92; break;
		}
		int lineHeight = AlpineMain.highlightStyle.measureText("W");
		// Box inset by a tenth of the screen on each side and shrunk by the width of "W".
		int[] trackInfoBounds = {screenWidth/10, screenHeight/10, (screenWidth-(2*screenWidth)/10)-lineHeight, (screenHeight-(2*screenHeight)/10)-lineHeight};
		labelLines = TextLayout.wrapText(AlpineMain.highlightStyle, AlpineMain.labels[intro], trackInfoBounds, 0);
		menuSelection = 0;
	}

	/**
	 * Runs once on the loader thread, guarded by initDone. Short sleeps separate the steps, and
	 * step names the current one, so on any Throwable the panel shows the step and error text
	 * instead of the intro text.
	 */
	private void loadResources() {
		if(initDone) {
			return;
		}
		String step = "";
		try {
			step = "objSprite";
			objectSprite = AlpineMain.objectsSprite;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			step = "slopeSprite";
			slopeSprite = AlpineMain.slopeSprite;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			step = "timeImg";
			timeImage = AlpineMain.led2Image;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// wrapOffset takes column 2 of frame 23, the dust frame drawn by drawSky, and
			// maxFrameWidth the largest column-2 value over all frames.
			int[][] objects = objectSprite.checkpoints2;
			wrapOffset = objects[23][2];
			maxFrameWidth = 0;
			for(int j = 0; j < objects.length; j++) {
				if(objects[j][2] > maxFrameWidth) {
					maxFrameWidth = objects[j][2];
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			step = "timeFont";
			timeFont = BitmapFont.getInstance(92161, 1244946);
			roadImage = AlpineMain.backForestImage;
			skyImage = AlpineMain.mountainImage;
			step = "loadTrack";
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			loadTrackFile(AlpineMain.getTrackFile(trackIds[trackIndex]));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			step =  "createplayer";
			// Same start placement and initial yawStep rule as resetRace.
			car=new Skier(this);
			car.start(checkpoints[0]-5, 0, true);
			camTargetX = carPos = car.getCenterX();
			camTargetY = carY = car.getCenterY();
			car.setHardSnow(AlpineMain.isFastTrack(trackIds[0]) == 1);
			scanIndex = carPos/20;
			for(int u = 0; u < segmentCount; u++) {
				if((trackFlags[u]&0x50000) != 0) {
					car.yawStep = 0x10000;
					break;
				}
				if((trackFlags[u]&0xa0000) != 0) {
					car.yawStep = -0x10000;
					break;
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			initDust();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			buildHudText();
			initDone = true;
		} catch(Throwable e) {
			labelLines = new String[]{step, e.getMessage(), e.toString()};
		}
	}

	/**
	 * Fills menuLines with the state 14 track intro, whose $introtext$ depends on the track id, or
	 * with the ready text, replacing $track$, $player$, $hiscore$ and the other keys.
	 */
	private void buildHudText() {
		normalView = true;
		menuSelection = 0;
		int messageKey = 147;
		int trackId = trackIds[trackIndex];
		String baseText;
		if(state == 14) {
			switch(trackId) {
				case 206:
				case 207:
				case 208:
					messageKey = 147;
					break;
				case 209:
				case 2010:
				case 2011:
					messageKey = 148;
					break;
				case 2016:
				case 2017:
					messageKey = 149;
					break;
				default:
					messageKey = 150;
					break;
			}
			// The first player on the first track of cup 2015 gets its own text.
			baseText = cupId == 2015 && trackIndex == 0 && playerIndex == 0 ?  AlpineMain.labels[151] : AlpineMain.labels[93];
			if(trackId == 2016 || trackId == 2017) {
				baseText = AlpineMain.labels[156];
			}
		} else {
			if(trackId == 2016 || trackId == 2017) {
				baseText = AlpineMain.labels[156];
			} else {
				int textKey;
				if(playerIndex == 0 && (cupId == 2015 && trackIndex == 0)) {
					textKey = 154;
				} else {
					if(playerCount > 1 && playerIndex == 0) {
						textKey = 94;
					} else {
						// Solo runs pick 94 or 95 at random; in multi-player the first player gets
						// 94 and the others 95.
						textKey = playerCount > 1 ? 95 :(93 + (Math.abs(random.nextInt()) % 2) + 1);
					}
				}
				baseText = AlpineMain.labels[textKey];
			}
		}

		String[] keys = {"$track$", "$player$", "$hiscore$", "$location$", "$introtext$", "$type$"};
		// $hiscore$ is the top entry of the track's record list.
		String[] values = {AlpineMain.getTrackName(trackIds[trackIndex]), playerNames[playerIndex], formatTime(GameState.getInstance().timeRecords[AlpineMain.getTrackIndex(trackIds[trackIndex])][0], false, true),
				AlpineMain.getTrackCategory(trackIds[trackIndex]), AlpineMain.labels[messageKey], AlpineMain.getTrackName(trackIds[trackIndex])};
		baseText = replacePlaceholders(baseText, keys, values);
		menuLines = TextLayout.wrapText(AlpineMain.plainStyle, baseText, menuInnerBounds, 0);
	}

	/**
	 * Builds the text for end screen 0 to 13 into menuLines; most cases also set normalView, which
	 * paintFrame uses to pick the face animation.
	 */
	private void buildEndText(int endScreen) {
		String[] keys = new String[0];
		String[] values = new String[0];
		String text = "";
		menuSelection = 0;
		switch(endScreen) {
			case 0:
				normalView = true;
				keys = new String[]{"$time$", "$hiscore$"};
				values = new String[]{formatTime(splitTimes[splitTimes.length - 1], false, true), formatTime(recordTimes[recordTimes.length - 1], false, true)};
				text = newRecord ? (AlpineMain.labels[117]) : (placement < 10 ? AlpineMain.labels[118] : AlpineMain.labels[119]);
				break;
			case 1:
				normalView = false;
				String prefixText = "";
				if (newRecord) {
					prefixText += AlpineMain.labels[98];
				}
				int crash = car.resetCount;
				int totalTicks = car.idleCount;
				int cleanTicks = car.turnRightCount;
				int wobbleTicks = car.turnLeftCount;
				// Style label from the skier's counters: turnRightCount above 95% of idleCount
				// gives 101, else turnLeftCount above 10% gives 99, else 100; e.g. 900 and 50 of
				// 1000 give 100.
				int accuracyText = 100*cleanTicks/totalTicks > 95 ? 101 : (100*wobbleTicks/totalTicks > 10 ? 99 : 100);
				// Result label by place: top three 124, top ten 125, else 126.
				int resultText = placement < 3 ? 124 : (placement < 10 ? 125 : 126);
				keys = new String[]{"$style$", "$crash$", "$result$"};
				values = new String[]{AlpineMain.labels[accuracyText], crash+"", AlpineMain.labels[resultText]};
				if(crash == 0) {
					prefixText += AlpineMain.labels[102];
				} else if(crash < 4) {
					prefixText += AlpineMain.labels[103];
				} else {
					prefixText += AlpineMain.labels[104];
				}
				text = prefixText;
				break;
			case 2:
				normalView = true;
				keys = new String[]{"$time$", "$rank$"};
				long mt = 0;
				for(int track = 0; track < playerTimes.length; track++) {
					mt += playerTimes[track][playerIndex];
				}
				values = new String[]{formatTime(mt, false, true), Integer.toString(rank + 1)};
				text = (rank < 10 ? AlpineMain.labels[120] : AlpineMain.labels[122]);
				break;
			case 3:
				normalView = false;
				keys = new String[]{"$nextcup$"};
				values = new String[]{AlpineMain.getTrackLabel(cupId + 1)};
				text = rank < 3 ? (cupId == 2015 ? AlpineMain.labels[108] : AlpineMain.labels[106]) : (rank < 10 ? AlpineMain.labels[107] : AlpineMain.labels[105]);
				break;
			case 4:
				normalView = true;
				text = AlpineMain.labels[cupId < 0 ? 109 : 152];
				break;
			case 5: {
				normalView = true;
				StringBuffer sb;
				(sb = new StringBuffer()).append(AlpineMain.labels[131]);
				sb.append("¬¬");
				// Players ordered by their time on this track, fastest first.
				int[] pr = sortIndices(playerTimes[trackIndex]);
				for(int pos = 0; pos < playerCount; pos++) {
					sb.append(pos + 1);
					sb.append(". ");
					sb.append(playerNames[pr[pos]]);
					sb.append('¬');
					sb.append(formatTime(playerTimes[trackIndex][pr[pos]], false, true));
					sb.append("¬¬");
				}
				text = sb.toString();
				break;
			}
			case 6: {
				normalView = true;
				StringBuffer sb;
				(sb = new StringBuffer()).append(AlpineMain.labels[132]);
				sb.append("¬¬");
				long[] totals = new long[playerCount];
				for(int track = 0; track < trackIds.length; track++) {
					for(int player = 0; player < playerCount; player++) {
						totals[player] += playerTimes[track][player];
					}
				}
				// Same ordering by time summed over all tracks.
				int[] pr = sortIndices(totals);
				for(int pos = 0; pos < playerCount; pos++) {
					sb.append(pos + 1);
					sb.append(". ");
					sb.append(playerNames[pr[pos]]);
					sb.append('¬');
					sb.append(formatTime(totals[pr[pos]], false, true));
					sb.append("¬¬");
				}
				text = sb.toString();
				break;
			}
			case 7:
				normalView = true;
				long cupTime = 0;
				for(int track = 0; track < playerTimes.length; track++) {
					cupTime += playerTimes[track][0];
				}
				keys = new String[]{"$rank$", "$time$"};
				values = new String[]{Integer.toString(rank + 1), formatTime(cupTime, false, true)};
				text = (rank < 10 ? AlpineMain.labels[120] : AlpineMain.labels[122]);
				break;
			case 8:
				normalView = true;
				keys = new String[]{"$player$", "$rank$", "$time$"};
				values = new String[]{playerNames[playerIndex], (placement + 1) + "", formatTime(splitTimes[splitTimes.length - 1], false, true)};
				text = placement == 0 ? (AlpineMain.labels[117]) : (placement < 10 ? AlpineMain.labels[118] : AlpineMain.labels[119]);
				break;
			case 9:
				normalView = true;
				keys = new String[]{"$player$"};
				values = new String[]{playerNames[playerIndex]};
				text = AlpineMain.labels[130];
				break;
			case 10:
				normalView = true;
				keys = new String[]{"$track$"};
				values = new String[]{AlpineMain.getTrackName(trackIds[trackIndex] + 1)};
				text = AlpineMain.labels[129];
				break;
			case 11:
				normalView = true;
				keys = new String[]{"$cup$"};
				values = new String[]{AlpineMain.getTrackLabel(cupId + 1)};
				text = AlpineMain.labels[127];
				break;
			case 12:
				normalView = true;
				// unlockedStages 1 names track 2016, 3 names 2017, any other value 2018.
				int trackId = GameState.getInstance().unlockedStages == 1 ? 2016 : (GameState.getInstance().unlockedStages == 3 ? 2017 : 2018);
				keys = new String[]{"$track$"};
				values = new String[]{AlpineMain.getTrackName(trackId)};
				text = AlpineMain.labels[128];
				break;
			case 13:
				text = car.resetCount < 4 ? AlpineMain.labels[153] : AlpineMain.labels[155];
				break;
			default:
				text = "TODO: ENDTEXT for id " + endScreen;
		}
		text = replacePlaceholders(text, keys, values);
		// The continue screen ends with two extra lines, labels 0 and 1, which state 10 highlights
		// as the two choices; screens under 176 px high get one separator instead of two.
		if(endScreen == 4) {
			text += (screenHeight < 176 ? "¬" : "¬¬") + AlpineMain.labels[0] + "¬" + AlpineMain.labels[1];
		}
		menuLines = TextLayout.wrapText(AlpineMain.plainStyle, text, menuInnerBounds, 0);
	}

	/**
	 * Returns indices that order values ascending, via bubble sort on a copy that stops after a
	 * pass with no swap; ties keep their original order. Example: {50, 30, 40} gives {1, 2, 0}.
	 */
	private static int[] sortIndices(long[] values) {
		long[] sorted = new long[values.length];
		System.arraycopy(values, 0, sorted, 0, values.length);
		int[] pr = new int[values.length];
		for(int i = 0; i < pr.length; i++) {
			pr[i] = i;
		}
		int remaining = sorted.length;
		while(--remaining >= 0) {
			boolean swap = false;
			for(int lap = 0; lap < remaining; lap++) {
				if(sorted[lap] > sorted[lap+1]) {
					long temp = sorted[lap];
					sorted[lap] = sorted[lap+1];
					sorted[lap+1] = temp;
					int index = pr[lap];
					pr[lap] = pr[lap+1];
					pr[lap+1] = index;
					swap = true;
				}
			}
			if(!swap) {
				return pr;
			}
		}
		return pr;
	}

	/**
	 * Replaces each $key$ whose full text, dollars included, is in keys with the matching value;
	 * scanning resumes just after the start of the inserted value. An unknown key is kept and its
	 * closing $ is tried as the opening of the next key, so "$a$ $b$" with only $b$ known keeps
	 * "$a$" and replaces the second.
	 */
	private static String replacePlaceholders(String text, String[] keys, String[] values) {
		StringBuffer sb = new StringBuffer(text);
		int start=0;
		int end=0;
		int index = -1;
		while(++index < sb.length()) {
			boolean found;
			if(sb.charAt(index) == '$') {
				start = index;
				while(++index < sb.length()) {
					if(sb.charAt(index) == '$') {
						end = index;
						String key = sb.toString().substring(start, end+1);
						String value = "";
						found = false;
						for(int u = 0; u < keys.length; u++) {
							if(key.equals(keys[u])) {
								value = values[u];
								found = true;
								break;
							}
						}
						if(!found) {
							index = end-1;
							break;
						}
						sb.delete(start, end+1);
						sb.insert(start, value);
						index = start;
						break;
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Odd layers start at half the width and an eighth of the height; even layers get random
	 * positions within about the screen width and the top quarter of the height.
	 */
	private void initDust() {
		this.dustPositions = new int[particleLayers];
		for(int i = 0; i < particleLayers; i++) {
			int x = (((random.nextInt()>>>16)*screenWidth+wrapOffset)/65535);
			int y = (((random.nextInt()>>>16)*(screenHeight>>2))/65535);
			if((i&1) != 0) {
				x = screenWidth>>1;
				y = screenHeight>>3;
			}
			// Packs x into the high 16 bits and y into the low 16, as drawSky unpacks them.
			dustPositions[i] = ((x&0xFFFF)<<16)|y&0xFFFF;
		}
	}

	public final boolean isFullScreen() {
		return true;
	}

	/**
	 * Stores the screen size, releases the loader thread through ready and lays out the text box:
	 * 25-px margins, at least 120 px wide and centered when narrower, with a smaller top margin
	 * below 160 px height. Example: 128x128 gives menuBounds {4, 8, 120, 75}.
	 */
	public final void setSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		ready = true;
		int menuX = 25;
		int margin = 25;
		int menuWidth = screenWidth-margin*2;
		int menuHeight = screenHeight-50-20;
		if(menuWidth < 120) {
			menuWidth = 120;
			menuX = (screenWidth-menuWidth)/2;
		}
		if(height < 160) {
			margin = 8;
			menuHeight+=25-margin;
		}
		menuBounds = new int[]{menuX, margin, menuWidth, menuHeight};
		// Inner bounds for wrapped text, inset 5 px on every side.
		menuInnerBounds = new int[]{menuX + 5, margin + 5, menuWidth - 10, menuHeight - 10};
	}

	public final void invalidate() {
	}

	/**
	 * Handles key events per state; held keys are also read every step in updateRace. Bits 2 and
	 * 0x40 move the selection, 0x6100 confirms, and 0x6000 in states 2 and 3 passes this screen to
	 * AlpineMain.instance.setScreen.
	 */
	public final void keysPressed(int keysPressed, int keysHeld) {
		switch(state) {
			case 0:
				if(!loading) {
					state = 14;
					buildHudText();
				}
				break;
			case 2:
				// Early launch resets stateTime to 0, so the race clock starts now.
				if((keysPressed&0x124) != 0) {
					car.shiftX(toInt(introProgress * 4));
					state = 3;
					car.useFixedPose = false;
					stateTime = 0;
				}
				if((keysPressed&0x6000) != 0) {
					AlpineMain.instance.setScreen(this);
					return;
				}
				break;
			case 3:
				int input = GameManager.keyState;

				// Mode 3 also maps bits 0x100 and 0x80000 to flag 1; modes 0 to 2 add flags 5 and
				// 6 from the left and right masks.
				switch(inputMode) {
					case 3:
						if(((input&0x200000) != 0) || ((input&0x20) != 0)) {
							inputFlags |= (1<<3);
						}
						if(((input&0x100000) != 0)) {
							inputFlags |= (1<<2);
						} else {
							if((input&0x100) != 0) {
								inputFlags |= (1<<0);
							}
						}
						if((input&0x80000) != 0) {
							inputFlags |= (1<<0);
						} else {
							if((input&4) != 0) {
								inputFlags |= (1<<2);
							}
						}
						break;
					case 0:
					case 1:
					case 2:
						if((input&keyMaskLeft) != 0) {
							inputFlags |= (1<<5);
						}
						if((input&keyMaskRight) != 0) {
							inputFlags |= (1<<6);
						}
						if((input&keyMaskPrimary) != 0) {
							inputFlags |= (0|(1<<2));
						}
						if((input&keyMaskSecondary) != 0) {
							inputFlags |= (0|(1<<3));
						}
						break;
				}
				if((keysPressed&0x6000) != 0) {
					AlpineMain.instance.setScreen(this);
					return;
				}
				break;
			case 1:
				if((keysPressed&2) != 0) {
					menuSelection--;
				}
				if((keysPressed&0x40) != 0) {
					menuSelection++;
				}
				if((keysPressed&0x6100) != 0) {
					state = 2;
					stateTime = -5000;
				}
				break;
			case 14:
				if((keysPressed&2) != 0) {
					menuSelection--;
				}
				if((keysPressed&0x40) != 0) {
					menuSelection++;
				}
				if((keysPressed&0x6100) != 0) {
					// Tracks 2016 and 2017 skip the ready screen and go straight to the start
					// gauge.
					if(trackIds[trackIndex] == 2017 || trackIds[trackIndex] == 2016) {
						state = 2;
						stateTime = -5000;
					} else {
						state = 1;
					}
					buildHudText();
				}
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				if ((keysPressed & 0x6100) != 0) {
					advanceState(state);
				}
				if((keysPressed&2) != 0) {
					menuSelection--;
					// State 10 has two choices, so either direction toggles continueSelected.
					if (state == 10) {
						continueSelected = !continueSelected;
					}
				}
				if((keysPressed&0x40) != 0) {
					menuSelection++;
					if(state == 10) {
						continueSelected = !continueSelected;
					}
				}
				break;
		}
	}

	/**
	 * Reads /<trackFile>.dat in order: checkpoints, segment data, hint texts, hint positions and
	 * the three scenery layers. Any exception is swallowed, leaving fields as far as they were
	 * read; nothing is read while the static trackDataLoaded is set.
	 */
	private void loadTrackFile(String trackFile) {
		if(trackDataLoaded) {
			return;
		}
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + trackFile + ".dat"));
			checkpoints = readIntArray(dis);
			recordTimes = GameState.getInstance().bestTimes[AlpineMain.getTrackIndex(trackIds[trackIndex])];
			splitTimes = new long[recordTimes.length];
			checkpointIndex = 1;
			readTrackSegments(dis);
			rankingTexts = readStringArray(dis);
			checkpointTimes = readIntArray(dis);
			leftLayer = readLongArray(dis);
			rightLayer = readLongArray(dis);
			centerLayer = readLongArray(dis);
			dis.close();
		} catch (Exception e) {
		}
	}

	/**
	 * An int count followed by that many ints.
	 */
	private static int[] readIntArray(DataInputStream dis) throws IOException {
		int count;
		int[] values = new int[count = dis.readInt()];
		for(int q = 0; q < count; q++) {
			values[q] = dis.readInt();
		}
		return values;
	}

	/**
	 * An int count followed by that many readUTF strings.
	 */
	private static String[] readStringArray(DataInputStream dis)
			throws IOException {
		int count;
		String[] values = new String[count = dis.readInt()];
		for(int q = 0; q < count; q++) {
			values[q] = dis.readUTF();
		}
		return values;
	}

	/**
	 * Decodes segment heights into trackFlags, derives a slope frame per segment, tags segments
	 * before each gate with cue flags and marks the start and finish zones with 0x2000000.
	 */
	private void readTrackSegments(DataInputStream dis) throws IOException {
		segmentCount = dis.readInt();
		trackFlags = new int[segmentCount];
		segmentData = new int[segmentCount-1];
		int prevHeight = 0;
		int toothMarker = 0;
		for(int q = 0; q < segmentCount; q++) {
			if(q == 0) {
				trackFlags[q] = dis.readInt();
			} else {
				// height delta in the low 7 bits, high bit announces an extra flag byte
				byte flagByte = 0;
				byte heightByte;
				if(((heightByte = dis.readByte())&0x80) != 0) {
					flagByte = dis.readByte();
				}
				// Example: previous height 100 and byte 0x18 give 100 + 24 - 20 = 104; one byte
				// covers deltas from -20 to 107.
				trackFlags[q] = flagByte << 16 | prevHeight + (heightByte & 0x7F) - 20;
			}
			int trackRel = trackFlags[q]&0x0000ffff;
			if(q != 0) {
				// The rise is measured from where the previous sprite ended, prevHeight plus its
				// offset, and rounded to a multiple of 3, the leftover becoming the next offset.
				// Example: rise 4 draws 3, frame 2 + 1 = 3, toothMarker -1; rise 5 draws 6, frame
				// 4, toothMarker 1.
				int rel2=trackRel-(prevHeight+toothMarker);
				int xOff=((rel2)%3);
				int prevToothTemp = toothMarker;
				toothMarker = xOff != 0 ? 1 - ((xOff == 1 || xOff == -2) ? 1 : 0) * 2 : 0;
				if(xOff != 0) {
					if(xOff != 1 && xOff != -2) {
						rel2++;
					} else {
						rel2--;
					}
				}
				int slopeFrame;
				// Frame clamped to the slope sprite's frame table; a rise of -6 or less gives
				// frame 0.
				if((slopeFrame = 2+rel2/3) >= slopeSprite.checkpoints2.length) {
					slopeFrame = slopeSprite.checkpoints2.length-1;
				}
				if(slopeFrame < 0){
					slopeFrame=0;
				}
				// Stores the offset this sprite starts from, which is the previous step's
				// leftover.
				segmentData[q-1] = (prevToothTemp<<16)|slopeFrame&0x0000ffff;
			}
			prevHeight = trackRel;
		}
		int trackSegment=0;
		int above=0;
		int eqPyramid=0;
		int read=0;
		for(int q=0; q < segmentCount; q++) {
			boolean found = false;
			// The two gate kinds use separate cue sets: 0x50000 gates use 0x800000 with 0x100000,
			// 0xa0000 gates 0x1000000 with 0x200000; above keeps the previous gate's set.
			if((trackFlags[q]&0x50000) != 0) {
				above = eqPyramid;
				eqPyramid = 8388608;
				read = 1048576;
				found = true;
			} else if((trackFlags[q]&0xa0000) != 0) {
				above = eqPyramid;
				eqPyramid = 16777216;
				read = 2097152;
				found = true;
			}
			if(found) {
				// Up to 15 segments before this gate, stopping above middle+6, get both flags;
				// further ones, above middle-6, get only the cue flag. Up to 15 segments after the
				// previous gate, below middle-7, get its flag, and non-fast tracks also tag the
				// segments right next to both gates.
				int middle=trackSegment+((q-trackSegment)/2);
				if(AlpineMain.isFastTrack(trackIds[trackIndex])==0) {
					trackFlags[q-1] |= eqPyramid;
					trackFlags[trackSegment+1] |= above;
				}
				int o=q;
				while(--o > middle+6 && o > q-15) {
					trackFlags[o] |= eqPyramid|read;
				}
				while(--o > middle-6 && o > trackSegment) {
					trackFlags[o] |= read;
				}
				for(int u=trackSegment+1; u < middle-7 && u < trackSegment+16; u++) {
					trackFlags[u] |= above;
				}
				trackSegment=q;
			}
		}
		// Example: start at 100 marks segments 8 down to 0.
		int m=checkpoints[0]/20+4;
		while(--m >= 0) {
			trackFlags[m] |= 0x2000000;
		}
		// Example: finish at 4000 gives 190, marking every segment from 191 to the last.
		int finishSegment=(checkpoints[checkpoints.length - 1]/20)-10;
		m=segmentCount;
		while(--m > finishSegment) {
			trackFlags[m] |= 0x2000000;
		}
	}

	/**
	 * Reads a count, then entries: the first has a type byte and absolute short x and y. Later
	 * ones with a non-negative type byte do the same, while a negative byte b means type -(b+1)
	 * with byte deltas for x and y, e.g. -3 gives type 2. Types below 6 get a random period of 200
	 * to 1223 ms in bits 8 and up. On IOException the partly filled array is returned, or null if
	 * the count was not read.
	 */
	private long[] readLongArray(DataInputStream dis) {
		long[] values2 = null;
		try {
			int count;
			long[] values = new long[count = dis.readInt()];
			values2 = values;
			if(count == 0) {
				return values;
			}
			long type=dis.readByte();
			long ox = dis.readShort();
			long oy = dis.readShort();
			if(type<6) {
				type|=(200+(Math.abs(random.nextInt())&1023))<<8;
			}
			values[0] = (ox<<48)|(oy<<32)|type;
			for(int u = 1; u < count; u++) {
				if((type=dis.readByte()) >= 0) {
					ox = dis.readShort();
					oy = dis.readShort();
				} else {
					ox+=dis.readByte();
					oy+=dis.readByte();
					type=-(type+1);
				}
				if(type<6) {
					type|=(200+(Math.abs(random.nextInt())&1023))<<8;
				}
				values[u] = (ox<<48)|(oy<<32)|type;
			}
			return values;
		} catch (IOException e) {
		}
		return values2;
	}

	/**
	 * Surface height at fixed-point x, interpolated within its 20-px segment, and extended along
	 * the second-to-last segment beyond that. Example: heights 100 and 110 at x 20 and 40 give
	 * 102.5 at x 25.
	 */
	public final long getTrackHeightAt(long x) {
		int segment;
		if ((segment = toInt(x) / 20) > segmentCount - 2) {
			segment = segmentCount - 2;
		}
		int flags = trackFlags[segment];
		int nextFlags = trackFlags[segment + 1];
		long x1 = toFixed(segment * 20);
		long h1 = toFixed(flags & 0x0000ffff);
		long x2 = x1 + toFixed(20);
		// linear interpolation between the heights of both segment ends
		return h1 + divideBy(multiply(toFixed(nextFlags & 0x0000ffff) - h1, x - x1), x2 - x1);
	}

	/**
	 * Formats ms as m:ss.hh with forceSeconds, or as short as possible without it; the last
	 * millisecond digit is dropped, and includeSign adds + or -. Example: 83456 forced gives
	 * 1:23.45, 63456 forced 1:03.45, 3456 unforced 3.45.
	 */
	public static final String formatTime(long milliseconds, boolean includeSign, boolean forceSeconds) {
		StringBuffer buffer = new StringBuffer();
		boolean negative = milliseconds < 0;
		if(negative) {
			milliseconds = -milliseconds;
		}

		int minutes = (int) (milliseconds / 60000L);
		long rem = milliseconds - minutes * 1000 * 60;

		int minuteTens = minutes / 10;
		int minuteHundreds = minuteTens / 10;
		int minuteTensDigit = minuteTens - minuteHundreds * 10;

		int seconds = (int) (rem / 1000L);
		rem -= seconds * 1000;

		int secondTens = seconds / 10;
		int secondOnes = seconds - secondTens * 10;

		int tenths = (int) (rem / 100L);
		rem -= tenths * 100;

		// Digits go in from the right, so each insert(0, ...) puts the next larger unit in front.
		buffer.append((int) (rem / 10L));
		buffer.insert(0, tenths);
		buffer.insert(0, '.');
		buffer.insert(0, secondOnes);
		if(forceSeconds || secondTens != 0 || minutes != 0 || minuteTensDigit != 0 || minuteHundreds != 0) {
			buffer.insert(0, secondTens);
			if(forceSeconds || minutes != 0 || minuteTensDigit != 0 || minuteHundreds != 0) {
				buffer.insert(0, ':');
				buffer.insert(0, minutes - minuteTens * 10);
				if(minuteTensDigit != 0 || minuteHundreds != 0) {
					buffer.insert(0, minuteTensDigit);
					if(minuteHundreds != 0) {
						buffer.insert(0, minuteHundreds);
					}
				}
			}
		}
		if(includeSign) {
			if(negative) {
				buffer.insert(0, '-');
			} else {
				buffer.insert(0, '+');
			}
		}
		return buffer.toString();
	}

	/**
	 * Draws the fields of formatTime as separate pieces, stepping x left by digitWidth, so digits
	 * keep fixed positions. Seconds get two digits when shown; with includeSign, no minutes and no
	 * forceSeconds only signed seconds are drawn, e.g. -1230 as "-1", "." and "23".
	 */
	private static void drawTime(Graphics g, TextFont style, long milliseconds, boolean includeSign, boolean forceSeconds, int x, int y, int anchor) {
		boolean negative = milliseconds < 0;
		if(negative) {
			milliseconds = -milliseconds;
		}
		int rest = (int) milliseconds;
		int totalMinutes = rest / (1000*60);
		rest -= totalMinutes * 1000 * 60;
		int seconds = rest / 1000;
		rest -= seconds * 1000;
		int hundredths = rest / 10;
		style.drawText(g, hundredths < 10 ? new StringBuffer().append("0").append(hundredths).toString() : Integer.toString(hundredths), x, y, anchor);
		x -= digitWidth - 4;
		style.drawText(g, ".", x, y, anchor);
		x -= AlpineMain.plainStyle.measureText(".");
		if(!includeSign || totalMinutes != 0 || forceSeconds) {
			style.drawText(g, (seconds < 10 ? new StringBuffer().append("0").append(seconds).toString() : Integer.toString(seconds)), x, y, anchor);
			if(totalMinutes != 0 || forceSeconds) {
				x -= digitWidth - 3;
				style.drawText(g, ":", x, y, anchor);
				x -= AlpineMain.plainStyle.measureText(":");
				if(includeSign) {
					style.drawText(g, new StringBuffer().append(negative ? "-" : "+").append(totalMinutes).toString(), x, y, anchor);
				} else {
					style.drawText(g, Integer.toString(totalMinutes), x, y, anchor);
				}
			}
		} else {
			style.drawText(g, new StringBuffer().append(negative ? "-" : "+").append(seconds).toString(), x, y, anchor);
		}
	}

	/**
	 * Stores the finish time for the current track and player and inserts it into the track's
	 * top-ten list. On a cup's last track it also inserts the summed time into the cup list and
	 * may unlock a stage. Tracks 2016 and 2017 raced alone only get end text 13.
	 */
	private int saveResult() {
		int trackId = trackIds[trackIndex];
		int place;
		if(trackIds.length == 1 && (trackId == 2016 || trackId == 2017)) {
			buildEndText(13);
			return placement = 0;
		} else {
			GameState game;
			long[] records = (game=GameState.getInstance()).timeRecords[AlpineMain.getTrackIndex(trackId)];
			String[] recordNames = game.nameRecords[AlpineMain.getTrackIndex(trackId)];
			placement = 0;
			long time = splitTimes[splitTimes.length - 1];
			playerTimes[trackIndex][playerIndex] = splitTimes[splitTimes.length - 1];
			// placement is the first record slower than this time, or 10 when none is. Example:
			// records 50000, 60000, 70000 and time 65000 give placement 2; entries 2 to 8 move
			// down one and the tenth drops out.
			while(placement < 10) {
				if(time < records[placement]) {
					break;
				}
				placement++;
			}
			// A new best also replaces the per-checkpoint splits that recordTimes shows next time.
			if(placement == 0) {
				System.arraycopy(splitTimes, 0, game.bestTimes[AlpineMain.getTrackIndex(trackIds[trackIndex])], 0, splitTimes.length);
			}
			if(placement < 10) {
				if(placement < 9) {
					System.arraycopy(records, placement, records, placement+1, 10-placement-1);
					System.arraycopy(recordNames, placement, recordNames, placement + 1, 10 - placement - 1);
				}
				records[placement] = splitTimes[splitTimes.length - 1];
				recordNames[placement] = playerNames[playerIndex];
			}
			if(trackIds.length > 1 && trackIndex == trackIds.length-1) {
				long cupTotal = 0;
				for(int u=0; u < trackIds.length; u++) {
					cupTotal += playerTimes[u][playerIndex];
				}
				long[] recordsCompilation = game.timeRecords[AlpineMain.getTrackIndex(cupId)];
				String[] nameRecordsComp = game.nameRecords[AlpineMain.getTrackIndex(cupId)];
				rank = 0;
				rankImproved = false;
				// rank stops at the first cup record slower than the total, or reaches the list
				// length if none is.
				for(int m=0; m < recordsCompilation.length; m++) {
					if(cupTotal < recordsCompilation[rank]) {
						rankImproved = true;
						break;
					}
					rank++;
				}
				if(rankImproved) {
					System.arraycopy(recordsCompilation, rank, recordsCompilation, rank+1, 10-rank-1);
					System.arraycopy(nameRecordsComp, rank, nameRecordsComp, rank+1, 10-rank-1);
					recordsCompilation[rank] = cupTotal;
					nameRecordsComp[rank] = playerNames[playerIndex];
				}
				promoted = false;
				// Promotion needs a top-three cup rank and unlockedStages at most cupId - 2012 and
				// below 4; it adds one stage and two levels.
				if(rank < 3 && GameState.getInstance().unlockedStages<=cupId-2012 && GameState.getInstance().unlockedStages < 4) {
					promoted = true;
					GameState.getInstance().unlockedStages++;
					GameState.getInstance().unlockedLevels+=2;
				}
			}
			// -1 only when both the track place and the cup rank are outside the top three; rank
			// is -1 before a cup is finished.
			car.jumpState = placement >= 3 && rank >= 3 ? -1 : 1;
			buildEndText((trackIds[trackIndex] == 2016 || trackIds[trackIndex] == 2017) ? 13 : 8);
			place = placement;
		}
		return place;
	}

	/**
	 * Reuses up to count slots whose life is below zero, giving each 400 to 1599 ms of life and a
	 * previous y up to one unit greater, so the first update moves it toward smaller y.
	 */
	public final void spawnParticles(int count, long x, long y) {
		for(int i = 0; i < 10; i++) {
			if(count <= 0) {
				break;
			}
			if(particleLife[i] < 0) {
				count--;
				particleX[i] = x;
				particleY[i] = y;
				prevParticleX[i] = x;
				prevParticleY[i] = y + Math.abs(random.nextInt()) % toFixed(1);
				particleLife[i] = 400 + Math.abs(random.nextInt()) % 1200;
			}
		}
	}

	/**
	 * Moves each particle by its last displacement and subtracts deltaTime from its life, free
	 * slots included.
	 */
	private void updateParticles(long deltaTime) {
		for(int i = 0; i < 10; i++) {
			long x = particleX[i];
			long y = particleY[i];
			long vx = x+(particleX[i]-prevParticleX[i]);
			long vy = y+(particleY[i]-prevParticleY[i]);
			prevParticleX[i] = x;
			prevParticleY[i] = y;
			particleX[i] = vx;
			particleY[i] = vy;
			particleLife[i] -= deltaTime;
		}
	}

	/**
	 * Life 0 hides particles, but slots become reusable only after the next updateParticles makes
	 * it negative.
	 */
	public final void clearParticles() {
		for(int lap = 0; lap < 10; lap++) {
			particleLife[lap] = 0;
		}
	}

	/**
	 * Frame is 27 minus life/400, so 24 to 27 from fresh to nearly expired; e.g. life 1000 gives
	 * 25.
	 */
	private void drawParticles(Graphics g, int offsetX, int offsetY) {
		for(int lap = 0; lap < 10; lap++) {
			if(particleLife[lap] > 0) {
				objectSprite.setFrame(27 - particleLife[lap] / 400);
				objectSprite.setPosition(toInt(particleX[lap]) + offsetX, toInt(particleY[lap]) + offsetY);
				objectSprite.paint(g);
			}
		}
	}

	/**
	 * Picks the next result screen. Cases fall through, so checks run in order until one matches:
	 * lap, course, cup and promotion results, ranking end, ranking, then the next player, the next
	 * track and finally the continue prompt. State 10 restarts or ends, 17 saves and leaves, and
	 * 19 opens the continue prompt.
	 */
	private void advanceState(int currentState) {
		switch(currentState) {
			case 6:
				showLapResult();
				return;
			case 7:
			case 16:
				if(trackIndex == trackIds.length-1 && cupId >= 0) {
					showCourseResult();
					return;
				}
				//no break
			case 8:
				if(cupId >= 0 && trackIndex == trackIds.length-1) {
					showCupResult();
					return;
				}
				//no break
			case 9:
				if(cupId >= 0 && trackIndex == trackIds.length-1 && promoted) {
					if(GameState.getInstance().unlockedStages == 4) {
						showFinalResult();
					} else {
						showPromotionResult();
					}
					return;
				}
				//no break
			case 15:
				if((cupId==2012 || cupId == 2014 || cupId == 2015) && currentState == 15) {
					showRankingEnd();
					return;
				}
				//no break
			case 18:
				if(playerIndex == playerCount-1 && playerCount > 1) {
					showRankingResult();
					return;
				}
				//no break
			case 12:
				// After the last player of a multi-player cup's last track, the cup totals;
				// otherwise the next player on this track, then the next track's first player, and
				// when neither is left the switch ends and the continue prompt follows.
				if(trackIds.length > 1 && trackIndex == trackIds.length-1 && (playerCount > 1 && playerIndex == playerCount-1)) {
					showCupEnd();
				} else {
					if(playerIndex < playerCount - 1) {
						startNextTrack();
					} else {
						if(trackIndex < trackIds.length - 1) {
							startNextCup();
						} else {
							break;
						}
					}
				}
				return;
			case 10:
				if(continueSelected) {
					restartTrack();
				} else {
					showCupOver();
				}
				return;
			case 11:
				break;
			case 17:
				saveProgress();
				return;
			case 19:
				showContinue();
				return;
			default:
				return;
		}
		if(cupId >= 0) {
			showContinue();
		} else {
			showContinue();
		}
	}

	private void showLapResult() {
		buildEndText(1);
		state = 7;
	}

	private void showCourseResult() {
		buildEndText(2);
		state = 8;
	}

	private void showCupResult() {
		buildEndText(3);
		state = 9;
	}

	/**
	 * Continue is preselected unless the player was just promoted.
	 */
	private void showContinue() {
		continueSelected = !promoted;
		buildEndText(4);
		state = 10;
	}

	private void showCupEnd() {
		buildEndText(6);
		state = 11;
	}

	private void showRankingResult() {
		buildEndText(5);
		state = 12;
	}

	private void showPromotionResult() {
		buildEndText(11);
		state = 15;
	}

	private void showFinalResult() {
		if(GameState.getInstance().unlockedStages == 4) {
			buildEndText(12);
			state = 18;
		} else {
			buildEndText(10);
			state = 16;
		}
	}

	private void showCupOver() {
		buildEndText(9);
		state = 17;
	}

	private void showRankingEnd() {
		buildEndText(12);
		state = 18;
	}

	/**
	 * Moves to the next player on the same track and returns to the ready screen.
	 */
	private void startNextTrack() {
		playerIndex++;
		buildHudText();
		resetRace();
		state = 1;
	}

	/**
	 * Loads the next track for its first player; switchingTrack keeps tick and paintFrame idle
	 * while arrays are replaced.
	 */
	private void startNextCup() {
		switchingTrack = true;
		playerIndex = 0;
		trackIndex++;
		loadTrackFile(AlpineMain.getTrackFile(trackIds[trackIndex]));
		resetRace();
		state = 14;
		buildHudText();
		switchingTrack = false;
	}

	/**
	 * Returns to the first track and player for a new attempt at the whole set, then requests
	 * garbage collection after the arrays are replaced.
	 */
	public final void restartTrack() {
		switchingTrack = true;
		playerIndex = 0;
		trackIndex = 0;
		loadTrackFile(AlpineMain.getTrackFile(trackIds[trackIndex]));
		resetRace();
		state = 14;
		buildHudText();
		switchingTrack = false;
		System.gc();
	}

	/**
	 * Adds this session's play time to the saved total and passes null to setScreen.
	 */
	private void saveProgress() {
		GameState.getInstance().totalPlayTime += totalTime;
		AlpineMain.instance.setScreen(null);
	}

	/**
	 * Selects input mode 0 to 3 and its key masks; mode 3 leaves left and right masks at 0 because
	 * keysPressed and updateRace test fixed bits for it.
	 */
	public final void setDifficulty(int type) {
		inputMode = type;
		switch(type) {
			case 0:
				keyMaskPrimary = 4;
				keyMaskSecondary = 32;
				keyMaskLeft = 2;
				keyMaskRight = 64;
				break;
			case 1:
				keyMaskPrimary = 0x100000;
				keyMaskSecondary = 0x200000;
				keyMaskLeft = 0x10000;
				keyMaskRight = 0x80000;
				break;
			case 2:
				keyMaskPrimary = 0x80000;
				keyMaskSecondary = 0x100000;
				keyMaskLeft = 0x40000;
				keyMaskRight = 0x200000;
				break;
			case 3:
				keyMaskPrimary = 0x100000;
				keyMaskSecondary = 0x200000;
				keyMaskLeft = 0;
				keyMaskRight = 0;
				break;
		}
	}
}
