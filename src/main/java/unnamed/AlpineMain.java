/*
 * Runs a MIDlet for a racing game that hands start-up to an ad runtime, which then calls back
 * through the fx methods to start or continue play. startGame sets up the shared fields, preloads
 * sprites, images and sounds through initGame, and then opens either the language list or the
 * first menu. Each menu screen is built on demand by a build method and shown through
 * TransitionScreen. Widgets built here get this object as owner, and their focus, value and
 * selection callbacks lead to navigate, which switches on an action code to pick the next screen
 * or to start, resume or restart a race. Progress lives in the GameState singleton, which is saved
 * at several navigation steps, while localized labels, fonts and lazily loaded graphics sit in
 * static fields.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import ad.runtime.AdRuntime;

/**
 * Owner of every menu widget it builds; the iMidlet callbacks further down react to those widgets
 * by item id and action code.
 */
public class AlpineMain extends MIDlet implements iMidlet {
	/** Reference to the running GameManager instance (set in startGame). */
	private GameManager mainScreen;
	/**
	 * Created once in startApp; the null check stops a second runtime from being created when
	 * startApp runs again after a pause.
	 */
	private AdRuntime adRuntime = null;
	
	// --- TextFont styles for menu text ---------------------------------
	public static final TextFont plainStyle = BitmapFont.getDefault();
	/**
	 * highlightStyle is the normal item font, accentStyle is set as the focused-item font, and
	 * dimStyle draws entries that cannot be chosen yet.
	 */
	public static final TextFont highlightStyle = BitmapFont.getInstance(0x992902, 0xFFDD1F);
	public static final TextFont accentStyle = BitmapFont.getInstance(0x992902, 0xF39B11);
	public static final TextFont dimStyle = BitmapFont.getInstance(0x4A0000, 0xC70505);
	
	/** Background widget of the menu screens. */
	private BaseView rootWidget;
	// Framed box built from the LED image, drawn behind menu lists
	public static MenuBox mainMenu = null;
	// Localized menu labels.
	public static String[] labels = null;
	// Background images (mountain, forest)
	public static Image mountainImage = null;
	/**
	 * Static caches filled by getImage; each stays null until its first successful load.
	 */
	public static Image backForestImage = null;
	public static Image frontForestImage = null;
	// Colors passed to the menu item lists
	private int[] menuColors = null;
	
	/* The running MIDlet */
	public static AlpineMain instance = null;
	
	/** Choice item shown by the current sub menu. */
	private ChoiceItem statusItem = null;
	/**
	 * Race held behind the pause menu; it is non-null only between setScreen and a resume,
	 * restart, new race or reset, and it decides whether buildPauseMenu offers resume and restart.
	 */
	private RaceScreen levelScreen = null;
	/**
	 * Language list on screen, kept so onItemFocused can rewrite its soft keys as focus moves;
	 * cleared whenever navigation leaves that list.
	 */
	private MenuScreen activeMenu;
	/**
	 * Player-count menu on screen, whose soft keys onItemFocused changes with focus.
	 */
	private MenuScreen subMenu;
	/**
	 * Set to 1 by buildPlayMenu and startGame, and to 2 to 4 by buildPlayerCountMenu; startLevel
	 * and the mode and level menus read it.
	 */
	private int playerCount;
	/**
	 * Stay -1 until initGame loads the sounds; destroyApp and startLevel pass them to unloadSound.
	 */
	public static int introSoundId = -1;
	public static int fanSoundId = -1;
	/**
	 * Static caches filled by getSprite.
	 */
	public static FaceSprite objectsSprite = null;
	public static FaceSprite slopeSprite = null;
	public static FaceSprite playerSprite = null;
	public static Image led2Image = null;
	public static Image timeLogoImage = null;
	
	// --- Sprite accessors (lazy-loaded) --------------------------------
	
	public final FaceSprite getSprite(int id) {
	    // Each sprite needs a PNG plus a matching .ssd stream. A failed load returns null and
	    // leaves the cache null, so a later call tries again. Ids outside 0 to 2 return null.
	    switch (id) {
	        case 0: // objects
	            if (objectsSprite == null) {
	                try { objectsSprite = new FaceSprite(Image.createImage("/objects.png"), getClass().getResourceAsStream("/objects.ssd")); } catch (Exception e) { return null; }
	            }
	            return objectsSprite;
	        case 1: // slope
	            if (slopeSprite == null) {
	                try { slopeSprite = new FaceSprite(Image.createImage("/slope.png"), getClass().getResourceAsStream("/slope.ssd")); } catch (Exception e) { return null; }
	            }
	            return slopeSprite;
	        case 2: // player
	            if (playerSprite == null) {
	                try { playerSprite = new FaceSprite(Image.createImage("/player.png"), getClass().getResourceAsStream("/player.ssd")); } catch (Exception e) { return null; }
	            }
	            return playerSprite;
	        default:
	            return null;
	    }
	}
	
	// --- Image accessors (lazy-loaded) ---------------------------------
	
	public static Image getImage(int id) {
	    // Same lazy scheme as getSprite, for ids 0 to 4; a failed load returns null and can be
	    // retried, and other ids return null.
	    switch (id) {
	        case 0: // mountain
	            if (mountainImage == null) {
	                try { mountainImage = Image.createImage("/mountain.png"); } catch (Exception e) { return null; }
	            }
	            return mountainImage;
	        case 1: // front forest
	            if (frontForestImage == null) {
	                try { frontForestImage = Image.createImage("/front_forrest.png"); } catch (Exception e) { return null; }
	            }
	            return frontForestImage;
	        case 2: // back forest
	            if (backForestImage == null) {
	                try { backForestImage = Image.createImage("/back_forrest.png"); } catch (Exception e) { return null; }
	            }
	            return backForestImage;
	        case 3: // led2 decoration
	            if (led2Image == null) {
	                try { led2Image = Image.createImage("/led2.png"); } catch (Exception e) { return null; }
	            }
	            return led2Image;
	        case 4: // time logo
	            if (timeLogoImage == null) {
	                try { timeLogoImage = Image.createImage("/timelogo.png"); } catch (Exception e) { return null; }
	            }
	            return timeLogoImage;
	        default:
	            return null;
	    }
	}
	
	// --- Application init ----------------------------------------------
	
	public final void initGame() {
		// getSprite and getImage catch their own exceptions, so only led.png or the sound loads
		// can throw here; if led.png throws, the sounds and the three background images below are
		// skipped without notice.
		try {
			
			// Filling the caches now means later getSprite and getImage calls return at once
			// without loading.
			getSprite(0);getSprite(1);getSprite(2);
			getImage(3);getImage(4);
			
			Image ledImage = Image.createImage("/led.png");
			// Insets the LED image by 5 pixels on each side; a 40x30 image gives Rect(5, 5, 30,
			// 20).
			Rect borderRect = new Rect(5, 5, ledImage.getWidth() - 10, ledImage.getHeight() - 10);
			// rootWidget and the static mainMenu refer to the same MenuBox; createMenu uses it as
			// the screen background and createItemList as the list background.
			rootWidget = mainMenu = new MenuBox(new TiledImageLayer(null, ledImage, borderRect), ledImage, 5, 3);
			// Constructed before the first loadSound call; the instance is not kept, and only
			// static SoundPlayer methods are used afterwards.
			new SoundPlayer();
			fanSoundId = loadSound("/fan.snd", (byte) 0);
			// The returned ids are kept so destroyApp and startLevel can unload these sounds
			// later.
			introSoundId = loadSound("/intro.snd", (byte) 4);
			getImage(0);getImage(2);getImage(1);
			
		} catch (IOException ioe) { }
	}
	
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Reached from fxDestroy with true and from quit action 17 with false; the flag is not
		// read, so both paths run the same cleanup.
		GameState.getInstance().save();
		stopAllSounds();
		unloadSound(introSoundId);
		unloadSound(fanSoundId);
		GameManager.running = false;
	}
		
	public void pauseApp() {
	}
	
	// The ad runtime runs first; it starts or continues the game through the fx methods
	public void startApp() {
		// A repeated startApp leaves the running ad runtime in place.
		if (adRuntime == null) {
			adRuntime = new AdRuntime(this);
			adRuntime.start();
		}
	}
	
	public String fxGetAppID() {
		// Joins two application properties with a dash, so name "Game" and version "1.2" give
		// "Game-1.2".
		return getAppProperty("MIDlet-Name") + "-" + getAppProperty("MIDlet-Version");
	}
	
	public String fxGetAppName() {
		return getAppProperty("MIDlet-Name");
	}
	
	// Cups won
	public int fxGetScore() {
		// The score reported is the number of unlocked stages.
		return GameState.getInstance().unlockedStages;
	}
	
	public boolean fxIsStarted() {
		// mainScreen is set only by startGame, so this turns true once the game has started;
		// resumeGame needs mainScreen and belongs after that point.
		return mainScreen != null;
	}
	
	public void fxStart() {
		startGame();
	}
	
	public void fxContinueGame() {
		// A failure to resume is swallowed here.
		try { resumeGame(); } catch (MIDletStateChangeException msce) { }
	}
	
	public void fxDestroy() {
		// notifyDestroyed still runs when destroyApp throws, whereas quit action 17 gives up in
		// that case.
		try { destroyApp(true); } catch (MIDletStateChangeException msce) { }
		notifyDestroyed();
	}
	
	public void resumeGame() throws MIDletStateChangeException {
		// Reattaches the existing GameManager to this MIDlet; startGame must have run first.
		mainScreen.attach(this);
	}
	
	/**
	 * Static helper that draws a light box with a black outline and a small tail below it, fills
	 * it with lines of text, highlights one line and adds scroll arrows. It uses only its
	 * arguments, highlightStyle and GameManager.screenWidth, and returns the first visible line
	 * reported by TextLayout.drawLines.
	 */
	public static int drawScrollList(Graphics gfx, int x, int y, int width, int height, String[] lines, int offset, TextFont font, boolean standingText, int selected)
	{
		int x2 = x + width, y2 = y + height;
		// Two thirds of a line are kept free for padding; with height 100 and font.height 12 this
		// gives 100 - 8 = 92 pixels and a lineCount of 92 / 12 = 7.
		int height2 = y2 - y - ((font.height * 2) / 3);
		int lineCount = height2 / font.height;
		boolean listScrolling = false;
		if (lineCount < lines.length)
		{
			listScrolling = true;
		}
		else
		{
			// When every line fits, the offset passed in is ignored and the top edge moves down so
			// the box hugs the text: 3 lines of height 12 in a 100-pixel area move y down by 100 -
			// 48 = 52, leaving a 48-pixel box that still ends at y2.
			offset = 0;
			y += height - font.height * (lines.length + 1);
		}
		gfx.setColor(0xEEEEEE);
		gfx.fillRect(x + 1, y + 1, width - 2, y2 - y - 2);
		// Distance of the tail from the box edge: 30 pixels on screens narrower than 176,
		// otherwise 8.
		int centerX = GameManager.screenWidth < 176 ? 30 : 8;
		// The tail hangs below y2, near the left edge when standingText is set and mirrored to the
		// right otherwise; these fills paint its light inside before the outline is drawn.
		if (standingText)
		{
			gfx.fillRect(x + 2 + centerX, y2 - 1, 7, 3);
			gfx.fillRect(x + 2 + centerX, y2 + 2, 5, 2);
		}
		else
		{
			gfx.fillRect(x2 - 2 - centerX - 7, y2 - 1, 7, 3);
			gfx.fillRect(x2 - 2 - centerX - 5, y2 + 2, 5, 2);
		}
		// Black outline made of straight edges, with the four corners cut by single-pixel steps.
		gfx.setColor(0x000000);
		gfx.fillRect(x + 2, y, x2 - x - 4, 1);
		gfx.fillRect(x + 1, y + 1, 1, 1);
		gfx.fillRect(x2 - 2, y + 1, 1, 1);
		gfx.fillRect(x, y + 2, 1, y2 - y - 4);
		gfx.fillRect(x2 - 1, y + 2, 1, y2 - y - 4);
		gfx.fillRect(x + 1, y2 - 2, 1, 1);
		gfx.fillRect(x2 - 2, y2 - 2, 1, 1);
		// The bottom edge is drawn in two pieces with a gap where the tail opens, and the tail
		// outline fills that gap.
		if (standingText)
		{
			gfx.fillRect(x + 2, y2 - 1, centerX, 1);
			gfx.fillRect(x + 2 + centerX, y2, 1, 3);
			gfx.fillRect(x + 1 + centerX, y2 + 3, 1, 1);
			gfx.fillRect(x + centerX, y2 + 4, 5, 1);
			gfx.fillRect(x + 5 + centerX, y2 + 3, 2, 1);
			gfx.fillRect(x + 7 + centerX, y2 + 2, 1, 1);
			gfx.fillRect(x + 8 + centerX, y2, 1, 2);
			gfx.fillRect(x + 9 + centerX, y2 - 1, x2 - x - 11 - centerX, 1);
		}
		else
		{
			gfx.fillRect(x2 - 2 - centerX, y2 - 1, centerX, 1);
			gfx.fillRect(x2 - 2 - centerX - 1, y2, 1, 3);
			gfx.fillRect(x2 - 1 - centerX - 1, y2 + 3, 1, 1);
			gfx.fillRect(x2 - centerX - 5, y2 + 4, 5, 1);
			gfx.fillRect(x2 - 5 - centerX - 2, y2 + 3, 2, 1);
			gfx.fillRect(x2 - 7 - centerX - 1, y2 + 2, 1, 1);
			gfx.fillRect(x2 - 8 - centerX - 1, y2, 1, 2);
			gfx.fillRect(x + 2, y2 - 1, x2 - x - 11 - centerX, 1);
		}
		
		// Returns the index of the first line actually drawn, which the highlight and the arrows
		// below rely on.
		int line = TextLayout.drawLines(gfx, font, lines, offset, x, y + font.height / 2, x2 - x, height2, Graphics.TOP | Graphics.HCENTER);
		
		if (selected >= 0)
		{
			// Clipping to the visible rows keeps a selected line that lies outside the window from
			// being drawn over the frame.
			gfx.setClip(x, y + font.height / 2, x2 - x, lineCount * font.height);
			
			highlightStyle.drawText(gfx, lines[selected], x + (x2 - x) / 2, y + font.height / 2 + (selected - line) * font.height, Graphics.TOP | Graphics.HCENTER);
		}
		// The clip is reset before the arrows are drawn.
		gfx.setClip(0, 0, width, height);
				
		if (listScrolling)
		{
			// Arrow area: x2 moves 9 pixels in from the right edge, and the top and bottom move 2
			// and 3 pixels inward.
			y2 -= 3;
			y += 2;
			x2 -= 9;
			int iconSize = 6;
			gfx.setColor(0xFF0000);
			gfx.setClip(x, y - 2, width, height);
			// Up arrow only once the list has scrolled past its first line.
			if (line != 0)
			{
				gfx.drawLine(x2 + 3, y, x2, y + 3);
				gfx.drawLine(x2, y + 3, x2 + iconSize, y + 3);
				gfx.drawLine(x2 + 3, y, x2 + iconSize, y + 3);
				gfx.fillRect(x2 + 2, y + 1, 3, 2);
			}
			// Down arrow while lines remain below the window: with 10 lines and 7 visible it shows
			// while the first visible line is below 3.
			if (line < lines.length - lineCount)
			{
				gfx.drawLine(x2 + 3, y2, x2, y2 - 3);
				gfx.drawLine(x2, y2 - 3, x2 + iconSize, y2 - 3);
				gfx.drawLine(x2 + 3, y2, x2 + iconSize, y2 - 3);
				gfx.fillRect(x2 + 2, y2 - 2, 3, 2);
			}
		}
		return line;
	}
	
	public final void onItemFocused(int id, int actionCode) {
		// Action codes 59, 60 and 61 belong to language list entries whose id is the language
		// index; focusing one stores it and relabels the list's soft key straight away.
		if ((actionCode == 59 || actionCode == 60 || actionCode == 61) && activeMenu != null)
		{
			GameState.getInstance().selectedTrack = id;
			activeMenu.setSoftKeyLabels(GameManager.selectLabels[id], null);
		}
		// Ids 55 to 57 mark entries of the player-count menus; the first entry (action 43, to the
		// mode menu) and the name entries get different soft key labels.
		if (id == 55 || id == 56 || id == 57)
		{
			if (actionCode == 43)
			{
				if (subMenu != null) subMenu.setSoftKeyLabels(labels[3], labels[2]);
			}
			else
			{
				if (subMenu != null) subMenu.setSoftKeyLabels(labels[12], labels[2]);
			}
		}
		// Control scheme entries carry action 80, so focusing one stores its id as difficulty at
		// once; it is only saved when action 80 is selected.
		if (actionCode == 80)
		{
			GameState.getInstance().difficulty = id;
		}
	}
	
	public final void onValueChanged(int settingId, int value)
	{
		switch (settingId)
		{
		case 200:
			// Any nonzero value turns sound on; turning it off stops every sound and returns at
			// once.
			GameState.getInstance().soundEnabled = !(value == 0);
			if (!GameState.getInstance().soundEnabled)
			{
				SoundPlayer.stopAll();
				return;
			}
			break;
		case 201:
			// The volume is applied right away but only written to storage by a later save.
			GameState.getInstance().volume = value;
			SoundPlayer.setVolume(GameState.getInstance().volume);
			break;
		}
	}
	
	public final void dispatchCommand(int id, int actionCode)
	{
		// Commands and item selections share the same dispatcher.
		navigate(id, actionCode);
	}
	
	public final void onItemSelected(int id, int actionCode)
	{
		navigate(id, actionCode);
	}
	
	/**
	 * Central navigation dispatcher.
	 * id       — the item ID of the widget that triggered the action
	 * actionCode — constant that tells us which screen/action to switch to
	 */
	private void navigate(int id, int actionCode) {
		switch (actionCode)
		{
		// First launch with several languages: every language entry carries action 60 when sound
		// is on and 59 when it is off, which decides whether choosing a language leads to the
		// sound question or to the title screen.
		case 0:
			{
				MenuScreen screen = buildLanguageMenu(
						(GameState.getInstance().soundEnabled) ? 60 : 59);
				screen.modal = true;
				TransitionScreen.show(screen, 2);
			}
		break;
		case 60:
			GameState.getInstance().save();
			// labels must be reloaded before any further screen is built, because every builder
			// reads labels by index.
			labels = GameManager.instance.labelsFor(GameState.getInstance().selectedTrack);
			// continues with the intro screen
		case 1:
			{
				// Clearing activeMenu stops focus events from rewriting the language list's soft
				// keys.
				activeMenu = null;
				MenuScreen intro = buildSoundQuestion();
				intro.modal = true;
				TransitionScreen.show(intro, 2);
			}
		break;
		case 2: TransitionScreen.show(buildTitleScreen(), 2); break;
		case 3: TransitionScreen.show(buildPauseMenu(), 2); break;
		case 4:
			// A pending result first opens name entry with action 4 and clears the flag, so
			// confirming it returns here and the race starts; without a pending result a race
			// starts on track list {0} with no cup id (-1).
			if (GameState.getInstance().pendingResult) {
				TransitionScreen.show(buildSubMenu(4, -1, true), 2);
				GameState.getInstance().pendingResult = false;
				break;
			}
			startLevel(playerCount, new int[] {0}, -1);
		break;
		case 5: TransitionScreen.show(buildResultsMenu(), 2); break;
		case 6:
			activeMenu = null;
			TransitionScreen.show(buildOptionsMenu(), 2);
		break;
		case 7: TransitionScreen.show(buildMoreMenu(), 2); break;
		case 8:
			TransitionScreen.show(buildMoreGamesText(), 2);
		break;
		case 9:
			TransitionScreen.show(buildControlsHelp(), 2);
		break;
		case 10:
			TransitionScreen.show(buildAboutInfo(), 2);
		break;
		case 13:
			TransitionScreen.show(buildQuitConfirm(17), 2);
		break;
		case 14:
			TransitionScreen.show(buildLanguageMenu(61), 2);
		break;
		case 15:
			TransitionScreen.show(buildResetConfirm(), 2);
		break;
		case 16:
			GameState.getInstance().save();
			TransitionScreen.show(buildPauseMenu(), 2);
		break;
		case 17:
			// If destroyApp refuses, the MIDlet stays alive and nothing below runs.
			try { destroyApp(false); } catch (MIDletStateChangeException msce) { return; }
			AdRuntime.accumulateRuntime();
			notifyDestroyed();
		break;
		case 19:
			// Dropping the held race removes resume and restart from the next pause menu.
			GameState.getInstance().reset();
			levelScreen = null;
			TransitionScreen.show(buildOptionsMenu(), 2);
		break;
		case 20: 
			GameState.getInstance().soundEnabled = false;
			GameState.getInstance().save();
			TransitionScreen.show(buildTitleScreen(), 2);
		break;
		case 21: 
			GameState.getInstance().soundEnabled = true;
			GameState.getInstance().save();
			TransitionScreen.show(buildTitleScreen(), 2);
		break;
		case 22:
			// Name entry opened from the options list; its action 23 lands in the case below, and
			// pendingResult decides whether the name is replaced.
			TransitionScreen.show(buildSubMenu(23, -1, GameState.getInstance().pendingResult), 2);
		break;	
		case 23:
			// A first solo name equal to "GIVEALL" sets 4 unlocked stages and 6 unlocked levels,
			// which opens every entry in the mode, level and course menus.
			if (GameState.getInstance().soloNames[0].equals("GIVEALL"))
			{
				GameState.getInstance().unlockedStages = 4;
				GameState.getInstance().unlockedLevels = 6;
			}
			GameState.getInstance().pendingResult = false;
			statusItem = null;
			GameState.getInstance().save();
			TransitionScreen.show(buildOptionsMenu(), 2);
		break;
		case 25:
		{
			// The focused item id is the track id, as built by buildLevelMenu and buildCourseMenu.
			int[] tracks = new int[] {id};
			startLevel(playerCount, tracks, -1);
		} break;
		case 29:
			// Restart falls through into resume; both need levelScreen, which is non-null only
			// when this pause menu was built through setScreen.
			levelScreen.setDifficulty(GameState.getInstance().difficulty);
			levelScreen.restartTrack();
		case 30:
			levelScreen.setDifficulty(GameState.getInstance().difficulty);
			mainScreen.setScreen(levelScreen);
			// After the race is handed back, the next pause menu lacks resume entries until
			// setScreen runs again.
			levelScreen = null;
			TransitionScreen.current = null;
		break;
		case 41:
			subMenu = null;
			TransitionScreen.show(buildPlayMenu(), 2);
		break;
		case 43:
			subMenu = null;
			TransitionScreen.show(buildModeMenu(), 2);
		break;
		case 44: TransitionScreen.show(buildCourseMenu(false), 2); break;
		case 47: TransitionScreen.show(buildLevelMenu(3, false), 2); break;
		case 49:
		{
			int[] tracks = null;
			// Each of the first three cup ids maps to two tracks and 2015 maps to all six; any
			// other id leaves tracks null.
			switch (id) {
				case 2012:
					tracks = new int[] { 206, 209 };
				break;
				case 2013:
					tracks = new int[] { 207, 2010 };
				break;
				case 2014:
					tracks = new int[]{ 208, 2011 };
				break;
				case 2015:
					tracks = new int[] { 206, 209, 207, 2010, 208, 2011 };
				break;
			}
			startLevel(playerCount, tracks, id);
		} break;
		case 50: TransitionScreen.show(buildCourseMenu(true), 2); break;
		case 52:
		{
			// Picks where leaving the record table goes: single tracks return to the course
			// results (50), cups to the cup results (53), track 2018 to action 72, and other ids
			// to 0.
			int menuId = 0;
			switch (id)
			{
			case 206: case 207: case 208: case 209: case 2010: case 2011:
				menuId = 50;
			break;
			case 2012: case 2013: case 2014: case 2015:
				menuId = 53;
			break;
			case 2018:
				menuId = 72;
			break;
			}
			TransitionScreen.show(buildRecordTable(id, menuId), 2);
		} break;
		case 53: TransitionScreen.show(buildLevelMenu(3, true), 2); break;
		case 55:
			{
				// Each player-count menu stores itself in subMenu so onItemFocused can change its
				// soft keys.
				subMenu = buildPlayerCountMenu(2);
				TransitionScreen.show(subMenu, 2);
			}
		break;
		case 56:
			{
				subMenu = buildPlayerCountMenu(3);
				TransitionScreen.show(subMenu, 2);
			}
		break;
		case 57:
			{
				subMenu = buildPlayerCountMenu(4);
				TransitionScreen.show(subMenu, 2);
			}
		break;
		case 59:
		{
			// Same as action 60 except that it goes to the title screen instead of the sound
			// question.
			GameState.getInstance().save();
			labels = GameManager.instance.labelsFor(GameState.getInstance().selectedTrack);
			activeMenu = null;
			TransitionScreen.show(buildTitleScreen(), 2);
		} break;
		case 61: {
			GameState.getInstance().save();
			labels = GameManager.instance.labelsFor(GameState.getInstance().selectedTrack);
			activeMenu = null;
			TransitionScreen.show(buildOptionsMenu(), 2);
		} break;
		case 62:
		{
			// Actions 62 to 65 edit player slots 0 to 3; id is the player-count menu id 55 to 57,
			// which becomes the name entry's action, so leaving it reopens the same player-count
			// menu.
			TransitionScreen.show(buildSubMenu(id, 0, true), 2);
		} break;
		case 63:
		{
			TransitionScreen.show(buildSubMenu(id, 1, true), 2);
		} break;
		case 64:
		{
			TransitionScreen.show(buildSubMenu(id, 2, true), 2);
		} break;
		case 65:
		{
			TransitionScreen.show(buildSubMenu(id, 3, true), 2);
		} break;
		case 68:
		{
			// Name entry whose action 43 then leads on to the mode menu.
			TransitionScreen.show(buildSubMenu(43, -1, true), 2);
			GameState.getInstance().pendingResult = false;
		} break;
		case 71: TransitionScreen.show(buildLevelMenu(4, false), 2); break;
		case 72: TransitionScreen.show(buildLevelMenu(4, true), 2); break;
		case 73: TransitionScreen.show(buildHelpText(), 2); break;
		case 79:
			TransitionScreen.show(buildControlsMenu(), 2);
		break;
		case 80:
			GameState.getInstance().save();
			TransitionScreen.show(buildOptionsMenu(), 2);
		break;
		case 91:
			TransitionScreen.show(buildControlsText(), 2);
		break;
		default: break;
		}
	}
	
	private MenuScreen buildControlsMenu()
	{
		// The list opens on the stored scheme; its four entries use ids 0 to 3 with action 80, and
		// the soft keys lead to actions 6 (options) and 91 (the text for the chosen scheme).
		int scheme = GameState.getInstance().difficulty;
		MenuScreen submenu = createMenu(labels[25]);
		submenu.setContent(buildItems(new int[] { 0, 1, 2, 3 },
				new int[] { 80, 80, 80, 80 },
				new int[] { 26, 27, 28, 29 }),
				1);
		// open on the chosen scheme
		if (scheme != submenu.content.focusIndex) submenu.content.setFocus(scheme);
		submenu.setSoftKeys(GameManager.selectLabels[GameState.getInstance().selectedTrack], labels[13], 6, 91, false, false);
		return submenu;
	}
	
	private MenuScreen buildControlsText()
	{
		// Maps the scheme to a title and text pair matching buildControlsHelp; values outside 0 to
		// 3 keep the pair 26 and 42.
		int labelIdx = 42, titleIdx = 26;
		switch (GameState.getInstance().difficulty)
		{
		case 0: titleIdx = 26; labelIdx = 42; break;
		case 1: titleIdx = 27; labelIdx = 44; break;
		case 2: titleIdx = 28; labelIdx = 45; break;
		case 3: titleIdx = 29; labelIdx = 43; break;
		}
		MenuScreen submenu = createTextMenu(labels[titleIdx], labels[labelIdx]);
		submenu.setSoftKeys(null, labels[2], -1, 79, false, false);
		return submenu;
	}
	
	private MenuScreen buildHelpText()
	{
		StringBuffer cb = new StringBuffer();
		cb.append(labels[75]);
		cb.append("\u00ac\u00ac");
		cb.append(labels[66]);
		cb.append("\u00ac\u00ac");
		cb.append(labels[88]);
		cb.append("\u00ac\u00ac");
		cb.append(labels[91]);
		cb.append("\u00ac\u00ac");
		cb.append(labels[92]);
		MenuScreen submenu = createTextMenu(labels[31], cb.toString());
		submenu.setSoftKeys(null, labels[2], -1, 7, false, false);
		submenu.owner = this;
		return submenu;
	}
	
	private MenuScreen buildPlayerCountMenu(int count)
	{
		// Sets playerCount as a side effect; startLevel reads it later. A count outside 2 to 4
		// leaves submenuId at 0.
		playerCount = count;
		MenuScreen submenu = createMenu(labels[72]);
		ScrollBarList list = createItemList();
		int submenuId = 0;
		switch (count)
		{
		case 2: submenuId = 55; break;
		case 3: submenuId = 56; break;
		case 4: submenuId = 57; break;
		}
		// Every entry carries submenuId as its item id, which is how onItemFocused recognizes this
		// menu; this first entry leads on to the mode menu.
		TextItem item = new TextItem(submenuId, 43, labels[10], highlightStyle, 3);
		item.setHighlightFont(accentStyle);
		item.owner = this;
		list.add(item, 100);
		// One name entry per player, reading playerNames up to index count - 1; slot i gets action
		// 62 + i.
		for (int i = 0; i < count; i++)
		{
			switch (i)
			{
			case 0: item = new TextItem(submenuId, 62, GameState.getInstance().playerNames[i], highlightStyle, 3); break;
			case 1: item = new TextItem(submenuId, 63, GameState.getInstance().playerNames[i], highlightStyle, 3); break;
			case 2: item = new TextItem(submenuId, 64, GameState.getInstance().playerNames[i], highlightStyle, 3); break;
			case 3: item = new TextItem(submenuId, 65, GameState.getInstance().playerNames[i], highlightStyle, 3); break;
			}
			item.setHighlightFont(accentStyle);
			item.owner = this;
			list.add(item, 100);
		}
		submenu.setContent(list, 1);
		submenu.setSoftKeys(labels[3], labels[2], -1, 41, true, false);
		return submenu;
	}
	
	private TransitionScreen buildRecordTable(int track, int continueId)
	{
		GameState state = GameState.getInstance();
		// getTrackIndex picks the record row; names.length sets how many rows are shown, and times
		// must be at least that long.
		long[] times = state.timeRecords[getTrackIndex(track)];
		String[] names = state.nameRecords[getTrackIndex(track)];
		MenuScreen submenu = createMenu(labels[11]);
		ScrollBarList list = createItemList();
		Margins margins = new Margins(0, highlightStyle.height / 2, 0, 0);
		BorderFrame frame = new BorderFrame(new DefaultWidget(), new int[] { 0xF39B11, 0xF39B11, 0xF39B11, 0xF39B11 }, 32, 1);
		TextItem titleItem;
		// Cups 2012 to 2014 show the cup label above a common heading, cup 2015 shows only its
		// label, and single tracks show their category above the track name.
		switch (track)
		{
		case 2012: case 2013: case 2014:
			list.add(new TextItem(-1, -1, getTrackLabel(track), highlightStyle, 1), 100);
			titleItem = new TextItem(-1, -1, labels[76], highlightStyle, 1);
		break;
		case 2015:
			titleItem = new TextItem(-1, -1, getTrackLabel(track), highlightStyle, 1);
		break;
		default:
			list.add(new TextItem(-1, -1, getTrackCategory(track), highlightStyle, 1), 100);
			titleItem = new TextItem(-1, -1, getTrackName(track), highlightStyle, 1);
		break;
		}
		titleItem.setMargins(margins);
		list.add(titleItem, 100);
		// Column weights for rank, name and time, adding up to 100.
		int[] splitSpacing = new int[] { 15, 42, 43 };		
		WeightedLayout layout = new WeightedLayout(-1, -1, splitSpacing);
		layout.setMargins(margins);
		// Header row: an empty rank cell, then name and time headings framed like the entries.
		TextItem headerItem = new TextItem(-1, -1, "", accentStyle, 0);
		headerItem.setBackground(frame);
		layout.add(headerItem, 100);
		headerItem = new TextItem(-1, -1, labels[72], accentStyle, 0);
		headerItem.setBackground(frame);
		layout.add(headerItem, 100);
		headerItem = new TextItem(-1, -1, labels[82], accentStyle, 8);
		headerItem.setBackground(frame);
		layout.add(headerItem, 100);
		list.add(layout, 100);
		for (int i = 0; i < names.length; i++)
		{
			(layout = new WeightedLayout(-1, -1, splitSpacing)).setMargins(margins);
			layout.add(new TextItem(-1, -1, Integer.toString(i + 1), accentStyle, 0), 100);
			layout.add(new TextItem(-1, -1, names[i], highlightStyle, 0), 100);
			layout.add(new TextItem(-1, -1, RaceScreen.formatTime(times[i], false, false), highlightStyle, 8), 100);
			list.add(layout, 100);
		}
		submenu.setContent(list, 1);
		submenu.setSoftKeys(null, labels[2], -1, continueId, false, false);
		return submenu;
	}
	
	private TransitionScreen buildModeMenu()
	{
		MenuScreen submenu = createMenu(labels[10]);
		int[] commandIds, labelIds;
		// The third entry needs 4 unlocked stages with several players but only 1 with one player;
		// 2 players and 3 stages give just two entries.
		if ((playerCount > 1 && GameState.getInstance().unlockedStages >= 4) || (GameState.getInstance().unlockedStages >= 1 && playerCount == 1))
		{
			commandIds = new int[] { 47, 44, 71 };
			labelIds = new int[] { 76, 96, 48 };
		}
		else
		{
			commandIds = new int[] { 47, 44 };
			labelIds = new int[] { 76, 96 };
		}
		submenu.setContent(buildItems(null, commandIds, labelIds), 1);
		submenu.setSoftKeys(labels[3], labels[2], -1, 41, true, false);
		return submenu;
	}
	
	private TransitionScreen buildPlayMenu()
	{
		playerCount = 1;
		MenuScreen submenu = createMenu(labels[10]);
		// With a result pending, the first entry asks for a name before the mode menu.
		int[] commandIds = { GameState.getInstance().pendingResult ? 68 : 43, 55, 56, 57 };
		int[] labelIds = { 78, 79, 80, 81 };
		submenu.setContent(buildItems(new int[] { 0, 205, 205, 205 }, commandIds, labelIds), 1);
		submenu.setSoftKeys(labels[3], labels[2], -1, 3, true, false);
		return submenu;
	}
	
	private void startLevel(int players, int[] tracks, int cupId)
	{
		// The intro sound is stopped and unloaded and memory collected before RaceScreen is built;
		// collecting again at the end frees menu objects released here.
		stopAllSounds();
		unloadSound(introSoundId);
		adjustVolume(GameState.getInstance().volume);
		System.gc();
		RaceScreen race = new RaceScreen(players, tracks, cupId);
		race.setDifficulty(GameState.getInstance().difficulty);
		mainScreen.setScreen(race);
		// The race screen gets a cancel command labelled with the pause menu title.
		mainScreen.addCommand(new Command(labels[41], Command.CANCEL, 0));
		levelScreen = null;
		TransitionScreen.current = null;
		System.gc();
	}
	
	public final void setScreen(RaceScreen screen)
	{
		// Keeping the race makes buildPauseMenu add resume and restart entries to the menu shown
		// next.
		levelScreen = screen;
		GameManager.instance.showMenu(buildPauseMenu());
	}
	
	private TransitionScreen buildLevelMenu(int stage, boolean result) {
		// stage must be 0, 3 or 4, since other values leave the id arrays null; result switches
		// entries to action 52 (records) and back to the results menu.
		MenuScreen submenu = createMenu(result ? labels[11] : labels[10]);
		int[] commandIds = null, labelIds = null, allCommandIds = null;
		int count = 0;
		switch (stage)
		{
		case 0:
			count = GameState.getInstance().unlockedLevels;
			labelIds = new int[] { 135, 136, 138, 139, 141, 142 };
			commandIds = new int[] { 206, 209, 207, 2010, 208, 2011 };
			allCommandIds = (result) ? new int[] {52, 52, 52, 52, 52, 52} : new int[] {25, 25, 25, 25, 25, 25};
		break;
		case 3:
			// Cups unlock by stage count, while single tracks in stage 0 unlock by level count.
			count = GameState.getInstance().unlockedStages;
			labelIds = new int[] { 134, 137, 140, 143 };
			commandIds = new int[] { 2012, 2013, 2014, 2015 };
			allCommandIds = (result) ? new int[] {52, 52, 52, 52} : new int[] {49, 49, 49, 49};
		break;
		case 4:
			// 100 is never below the entry count, so no entry of stage 4 is dimmed.
			count = 100;
			if (result)
			{
				labelIds = new int[] { 144 };
				commandIds = new int[] { 2018 };
				allCommandIds = new int[] { 52 };
			}
			else
			{
				// Several players get only track 2018; one player gets 2016, adds 2017 at 3
				// unlocked stages and 2018 at 4.
				if (playerCount > 1)
				{
					labelIds = new int[] { 144 };
					commandIds = new int[] { 2018 };
					allCommandIds = new int[] { 25 };
				}
				else if (GameState.getInstance().unlockedStages <= 2)
				{
					labelIds = new int[] { 55 };
					commandIds = new int[] { 2016 };
					allCommandIds = new int[] { 25 };
				}
				else if (GameState.getInstance().unlockedStages <= 3)
				{
					labelIds = new int[] { 55, 56 };
					commandIds = new int[] { 2016, 2017 };
					allCommandIds = new int[] { 25, 25 };
				}
				else
				{
					labelIds = new int[] { 55, 56, 144 };
					commandIds = new int[] { 2016, 2017, 2018 };
					allCommandIds = new int[] { 25, 25, 25 };
				}
			}
		break;
		default:
		break;
		}
			// only the unlocked entries stay selectable
			if (count + 1 < allCommandIds.length)
			{
				int[] tempIds = new int[count + 1];
				System.arraycopy(allCommandIds, 0, tempIds, 0, tempIds.length);
				allCommandIds = tempIds;
			}
			submenu.setContent(buildItems(commandIds, allCommandIds, labelIds),
				1);
			if (result)
			{
				submenu.setSoftKeys(labels[3], labels[2], -1, 5, true, true);
			}
			else
			{
				submenu.setSoftKeys(labels[3], labels[2], -1, 43, true, true);
			}
		return submenu;
	}
	
	private MenuScreen buildCourseMenu(boolean result)
	{
		MenuScreen submenu = createMenu(result ? labels[11] : labels[10]);
		int courseState = GameState.getInstance().unlockedLevels;
		ScrollBarList list = createItemList();
		int commandId = 25;
		Margins margins = new Margins(1, 5, 1, 1);
		BorderFrame frame = new BorderFrame(new DefaultWidget(), new int[] { 0xC70505, 0xC70505, 0xC70505, 0xC70505 }, 32, 1);

		int[] commandIds = {206, 209, 207, 2010, 208, 2011};
		if (result)
		{
			commandId = 52;
		}
		// Tracks come in pairs under one category header per pair; a header is highlighted when
		// its index is below unlockedLevels, and a track is selectable when its index is at most
		// unlockedLevels. With 2 unlocked levels, tracks 0 to 2 are selectable, the headers at 0
		// and 2 are highlighted and the one at 4 is dimmed.
		for (int i = 0; i < 6; i++)
		{
			TextItem categoryItem = null;
			if (i % 2 == 0)
			{
				categoryItem = new TextItem(-1, -1, getTrackLabel(commandIds[i]), i < GameState.getInstance().unlockedLevels ? highlightStyle : dimStyle, 3);
				categoryItem.setBackground(frame);
				list.add(categoryItem, 100);
			}
			if (i <= courseState)
			{
				categoryItem = new TextItem(commandIds[i],
					commandId, getTrackName(commandIds[i]),
					highlightStyle, 3);
				categoryItem.setHighlightFont(accentStyle);
				categoryItem.owner = this;
			}
			else
			{
				categoryItem = new TextItem(-1, -1, getTrackName(commandIds[i]), dimStyle, 3);
			}
			// The second track of each pair gets an extra left margin.
			if (i % 2 != 0)
			{
				categoryItem.setMargins(margins);
			}
			list.add(categoryItem, 100);
		}
		submenu.setContent(list, 1);
		if (result)
		{
			submenu.setSoftKeys(labels[3], labels[2], -1, 5, true, true);
		}
		else
		{
			submenu.setSoftKeys(labels[3], labels[2], -1, 43, true, true);
		}
		return submenu;
	}
	
	private MenuScreen buildSubMenu(int id, int slot, boolean newName) {
		MenuScreen submenu = createMenu(null);
		ScrollBarList list = createItemList();
		// statusItem edits one player slot; id serves as its action and as both soft key actions,
		// so confirming or leaving goes to the same place.
		statusItem = new ChoiceItem(-1, id, highlightStyle, new StringBuffer().append(labels[72]).append(": ").toString(),
				slot, labels[77], 1,
				highlightStyle, accentStyle);
		statusItem.replaceName = newName;
		statusItem.owner = this;
		list.add(statusItem, 100);
		submenu.setContent(list, 1);
		submenu.setSoftKeys(labels[145], labels[146], id, id, true, true);
		// Unlike other lists, this one drops the menu box background.
		list.setBackground(null);
		return submenu;
	}
	
	public final MenuScreen buildPauseMenu() {
		MenuScreen submenu = createMenu(labels[41]);
		int[] commandIds = null, labelIds = null;
		
		// Without a held race the menu starts at the play entry; with one, resume (30) and restart
		// (29) come first.
		if (levelScreen == null)
		{
			commandIds = new int[] { 41, 5, 6, 7, 13};
			labelIds = new int[] { 10, 11, 12, 13, 15 };
		}		
		else
		{
			commandIds = new int[] { 30, 29, 41, 5, 6, 7, 13};
			labelIds = new int[] { 35, 34, 10, 11, 12, 13, 15 };
		}
		submenu.setContent(buildItems(null, commandIds, labelIds), 1);
		submenu.setSoftKeys(labels[3], null, -1, -1, true, true);
		return submenu;
	}
	
	private TransitionScreen buildTitleScreen()
	{
		// The title screen has no content list; it only plays the intro loop when sound is on.
		MenuScreen submenu = new MenuScreen(3, 3, null, highlightStyle, null);
		submenu.build();
		submenu.owner = this;
		if (GameState.getInstance().soundEnabled)
		{
			adjustVolume(GameState.getInstance().volume);
			playLooped(introSoundId, 1);
		}
		return submenu;
	}
	
	private TransitionScreen buildOptionsMenu()
	{
		GameState state = GameState.getInstance();
		// Sets colors statically before any widget here is created.
		ChoiceWidget.setColors(0, 0xFFDD1F, 0xF39B11, 17);
		MenuScreen submenu = createMenu(labels[12]);
		ScrollBarList list = createItemList();
		ChoiceWidget item = new ChoiceWidget(-1, 22, 1, labels[72], highlightStyle, accentStyle);
		item.owner = this;
		list.add(item, 100);
		item = new ChoiceWidget(200, state.soundEnabled ? 1 : 0, 3, labels[21], highlightStyle, accentStyle);
		item.owner = this;
		list.add(item, 100);
		// Volume shows as 0 while sound is off, while the stored volume stays as it was.
		item = new ChoiceWidget(201, state.soundEnabled ? state.volume : 0, 4, labels[22], highlightStyle, accentStyle);
		item.owner = this;
		list.add(item, 100);
		
		// The language entry only appears when there is more than one language.
		if (GameManager.languageLabels.length > 1)
		{
			item = new ChoiceWidget(-1, 14, 2,
					GameManager.languageLabels[state.selectedTrack], highlightStyle, accentStyle);
			item.owner = this;
			list.add(item, 100);
		}
		
		item = new ChoiceWidget(-1, 79, 6, labels[25], highlightStyle, accentStyle);
		item.owner = this;
		list.add(item, 100);
		item = new ChoiceWidget(-1, 15, 5, labels[23], highlightStyle, accentStyle);
		item.owner = this;
		list.add(item, 100);
		submenu.setContent(list, 1);
		// Leaving options takes action 16, which saves before showing the pause menu.
		submenu.setSoftKeys(GameManager.selectLabels[state.selectedTrack], labels[2], -1, 16, true, false);
		submenu.owner = this;
		list.setBackground(mainMenu);
		return submenu;
	}
	
	private MenuScreen buildLanguageMenu(int id) {
		// A negative index means no language was chosen yet and would fail as an array index, so
		// it is clamped to the first language.
		if (GameState.getInstance().selectedTrack < 0) {
			GameState.getInstance().selectedTrack = 0;
		}
		MenuScreen submenu = createMenu(GameManager.languageLabels[GameState.getInstance().selectedTrack]);
		// Stored so onItemFocused can rewrite this list's soft keys.
		activeMenu = submenu;
		ScrollBarList list = createItemList();
		for (int i = 0; i < GameManager.languageLabels.length; i++)
		{
			TextItem item = new TextItem(i, id, GameManager.languageNames[i],
					highlightStyle, 3);
			item.setHighlightFont(accentStyle);
			item.owner = this;
			list.add(item, 100);
		}
		// open on the chosen language
		if (GameState.getInstance().selectedTrack != list.focusIndex) list.setFocus(GameState.getInstance().selectedTrack);
		submenu.setContent(list, 1);
		// The soft key carries the same action as the entries, 59, 60 or 61.
		submenu.setSoftKeys(GameManager.selectLabels[GameState.getInstance().selectedTrack], null, id, -1, false, false);
		return submenu;
	}
	
	private TransitionScreen buildResultsMenu()
	{
		MenuScreen submenu = createMenu(labels[11]);
		int[] commandIds, labelIds;
		// The third results entry appears with more than 3 unlocked stages.
		if ((GameState.getInstance().unlockedStages > 3))
		{
			commandIds = new int[] { 53, 50, 72 };
			labelIds = new int[] { 76, 97, 48 };
		}
		else
		{
			commandIds = new int[] { 53, 50 };
			labelIds = new int[] { 76, 97 };
		}
		submenu.setContent(buildItems(null, commandIds, labelIds), 1);
		submenu.setSoftKeys(labels[3], labels[2], -1, 3, true, true);
		return submenu;
	}
	
	private TransitionScreen buildMoreGamesText() {
		MenuScreen submenu = createTextMenu(labels[13], labels[32]);
		submenu.setSoftKeys(null, labels[2], -1, 7, true, true);
		return submenu;
	}
	
	private MenuScreen buildSoundQuestion() {
		MenuScreen submenu = createTextMenu(labels[21], labels[5]);
		submenu.centered = true;
		// The first answer sends action 21 (sound on), the second action 20 (sound off); both save
		// and go to the title screen.
		submenu.setSoftKeys(labels[0], labels[1], 21, 20, false, false);
		return submenu;
	}
	
	private TransitionScreen buildControlsHelp()
	{
		// A top margin of one full line separates each description from the next heading.
		Margins margins = new Margins(0, highlightStyle.height, 0, 0);
		BorderFrame frame = new BorderFrame(new DefaultWidget(), new int[] { 0xF39B11, 0xF39B11, 0xF39B11, 0xF39B11 }, 32, 1);
		MenuScreen submenu = createMenu(labels[25]);
		ScrollBarList list = createItemList();
		TextItem item = new TextItem(-1, -1, labels[26], highlightStyle, 1);
		item.setBackground(frame);
		list.add(item, 100);
		WrappedLabel label = new WrappedLabel(-1, -1, labels[42], accentStyle, 1);
		label.setMargins(margins);
		list.add(label, 100);
		item = new TextItem(-1, -1, labels[27], highlightStyle, 1);
		item.setBackground(frame);
		list.add(item, 100);
		label = new WrappedLabel(-1, -1, labels[44], accentStyle, 1);
		label.setMargins(margins);
		list.add(label, 100);
		item = new TextItem(-1, -1, labels[28], highlightStyle, 1);
		item.setBackground(frame);
		list.add(item, 100);
		label = new WrappedLabel(-1, -1, labels[45], accentStyle, 1);
		label.setMargins(margins);
		list.add(label, 100);
		item = new TextItem(-1, -1, labels[29], highlightStyle, 1);
		item.setBackground(frame);
		list.add(item, 100);
		list.add(new WrappedLabel(-1, -1, labels[43], accentStyle, 1), 100);
		submenu.setContent(list, 1);
		submenu.setSoftKeys(null, labels[2], -1, 7, true, true);
		return submenu;
	}
	
	private TransitionScreen buildAboutInfo() {
		StringBuffer cb = new StringBuffer();
		cb.append(getAppProperty("MIDlet-Name"));
		cb.append("\u00acV ");
		cb.append(getAppProperty("MIDlet-Version"));
		cb.append("\u00ac\u00ac");
		// The fixed publisher block is added only when the X-Publisher property exists.
		if (getAppProperty("X-Publisher") != null)
		{
			cb.append("Publisher\u00acSample Games Ltd\u00acwww.publisher.example\u00ac\u00ac");
		}
		cb.append(labels[33]);
		MenuScreen submenu = createTextMenu(labels[14], cb.toString());
		submenu.setSoftKeys(null, labels[2], -1, 7, true, true);
		return submenu;
	}
	
	private TransitionScreen buildQuitConfirm(int id)
	{
		MenuScreen submenu = createTextMenu(labels[15], labels[7]);
		submenu.centered = true;
		// Confirming sends the given action (17, quit); declining returns to the pause menu (3).
		submenu.setSoftKeys(labels[0], labels[1], id, 3, true, true);
		return submenu;
	}
	
	private TransitionScreen buildResetConfirm()
	{
		MenuScreen submenu = createTextMenu(labels[23], labels[24]);
		// Confirming resets progress (19); declining returns to options (6).
		submenu.setSoftKeys(labels[0], labels[1], 19, 6, true, true);
		return submenu;
	}
	
	private TransitionScreen buildMoreMenu()
	{
		MenuScreen submenu = createMenu(labels[13]);
		submenu.setContent(buildItems(null, new int[] { 8, 9, 73, 10 },
				new int[] { 13, 25, 31, 14 }), 1);
		submenu.setSoftKeys(labels[3], labels[2], -1, 3, true, true);
		return submenu;
	}
	
	private MenuScreen createMenu(String title)
	{
		// Every menu shares highlightStyle for its title and the single MenuBox as frame and
		// background.
		MenuScreen submenu = new MenuScreen(-1,
				-1, title, highlightStyle, mainMenu);
		submenu.owner = this;
		submenu.setBackground(rootWidget);
		return submenu;
	}
	
	private ScrollBarList buildItems(int commandIds[], int ids[], int labelIds[])
	{
		ScrollBarList list = createItemList();
		// Builds max(ids.length, commandIds.length) entries; labelIds must have at least that many
		// indices.
		int total = ids.length;
		if (commandIds != null && commandIds.length > ids.length)
		{
			total = commandIds.length;
		}
		for (int i = 0; i < total; i++)
		{
			Widget item = null;
			// Entries with an action are focusable, use the accent font when focused and report to
			// this object.
			if (ids.length > i)
			{
				TextItem textItem = new TextItem((commandIds == null) ? -1 : commandIds[i],
						ids[i], labels[labelIds[i]],
						highlightStyle, 3);
				item = textItem;
				textItem.setHighlightFont(accentStyle);
				item.owner = this;
			}
			else
			{
				// Entries past the end of ids are dimmed, get action -1 and no owner, so selecting
				// them does nothing here.
				item = new TextItem((commandIds == null) ? -1 : commandIds[i],
						(i < ids.length) ? ids[i] : -1, labels[labelIds[i]],
						dimStyle, 3);
			}
			list.add(item, 100);
		}
		return list;
	}
	
	private ScrollBarList createItemList()
	{
		// menuColors is set by startGame, so lists built before it get null colors.
		ScrollBarList list = new ScrollBarList(-1, -1, 6, 2, menuColors, false);
		list.setMargins(new Margins(5, 5, 5, 5));
		list.setBackground(mainMenu);
		return list;
	}
	
	private MenuScreen createTextMenu(String title, String text) {
		MenuScreen submenu = createMenu(title);
		ScrollBarList list = createItemList();
		list.add(new WrappedLabel(-1, -1, text, accentStyle,
				3), 100);
		submenu.setContent(list, 1);
		return submenu;
	}
	
	/* Sound Controls */
	
	public static final int unloadSound(int id) {
		// Thin static wrappers around SoundPlayer.
		return SoundPlayer.unload(id);
	}
	public static final int loadSound(String name, byte format) {
		return SoundPlayer.load(name, format);
	}
	public static final void playLooped(int id, int loops) {
		// Looped playback is skipped entirely while sound is off.
		if (GameState.getInstance().soundEnabled) {
			SoundPlayer.play(id, loops);
		}
	}
	public static final void stopAllSounds() {
		SoundPlayer.stopAll();
	}
	public static final int adjustVolume(int volume) {
		return SoundPlayer.setVolume(volume);
	}

	/**
	 * Display name of a single track; cup ids and unknown ids give null.
	 */
	public static final String getTrackName(int id) {
		switch (id)
		{
		case 206: return labels[135];
		case 207: return labels[138];
		case 208: return labels[141];
		case 209: return labels[136];
		case 2010: return labels[139];
		case 2011: return labels[142];
		case 2016: return labels[55];
		case 2017: return labels[56];
		case 2018: return labels[144];
		}
		return null;
	}
	
	/**
	 * Both tracks of a category and their cup share one label; 2015 has its own, and other ids
	 * give null.
	 */
	public static final String getTrackLabel(int id) {
		switch (id)
		{
		case 206: case 209: case 2012: return labels[134];
		case 207: case 2010: case 2013: return labels[137];
		case 208: case 2011: case 2014: return labels[140];
		case 2015: return labels[143];
		}
		return null;
	}
	/**
	 * Resource base name of each track's data; cup ids and unknown ids give null.
	 */
	public static final String getTrackFile(int id) {
		switch (id)
		{
		case 206: return "mike_easy";
		case 207: return "mike_medium";
		case 208: return "mike_hard";
		case 209: return "mike_sl_easy";
		case 2010: return "mike_sl_medium";
		case 2011: return "mike_sl_hard";
		case 2016: return "fun";
		case 2017: return "fun2";
		case 2018: return "lauberhorn07";
		}
		return null;
	}
	
	/**
	 * Unknown ids fall back to the first category label.
	 */
	public static final String getTrackCategory(int id) {
		switch (id)
		{
		case 206: case 209: return labels[134];
		case 207: case 2010: return labels[137];
		case 208: case 2011: return labels[140];
		case 2018: return labels[133];
		}
		return labels[134];
	}
	
	/**
	 * Returns 1 for the second track of each pair (209, 2010, 2011) and 0 otherwise.
	 */
	public static final int isFastTrack(int id) {
		switch (id)
		{
		case 209: case 2010: case 2011:
			return 1;
		}
		return 0;
	}
	
	/**
	 * Row in the record arrays: the six tracks take rows 0 to 5 in pair order, cups take 6 to 9
	 * and 2018 row 10; unknown ids share row 0 with track 206.
	 */
	public static final int getTrackIndex(int id) {
		switch (id)
		{
		case 206: return 0;
		case 207: return 2;
		case 208: return 4;
		case 209: return 1;
		case 2010: return 3;
		case 2011: return 5;
		case 2012: return 6;
		case 2013: return 7;
		case 2014: return 8;
		case 2015: return 9;
		case 2018: return 10;
		}
		return 0;
	}
	
	public void startGame()
	{
		// These fields must be set before any menu is built, since createItemList and the menus
		// read them.
		menuColors = new int[] { 0xF39B11, 0xF39B11 };
		activeMenu = null;
		subMenu = null;
		playerCount = 1;
		// instance is published before the GameManager is created and initialized.
		instance = this;
		mainScreen = new GameManager();		
		initGame();
		// Counts every start of the game.
		GameState.getInstance().sessions++;		
		mainScreen.init();
		// A negative index means no language was chosen yet: with several languages the language
		// list opens, otherwise the first language is stored and labels are loaded.
		if (GameState.getInstance().selectedTrack < 0)
		{
			if (GameManager.selectLabels.length > 1)
			{
				navigate(0, 0);
			}
			else
			{
				GameState.getInstance().selectedTrack = 0;
				GameState.getInstance().save();
				labels = mainScreen.labelsFor(0);
				// Sound on leads to the sound question (action 1), sound off straight to the title
				// screen (action 2).
				navigate(0, (GameState.getInstance().soundEnabled) ? 1 : 2);
			}
		}
		else
		{
			labels = mainScreen.labelsFor(GameState.getInstance().selectedTrack);
			navigate(0, (GameState.getInstance().soundEnabled) ? 1 : 2);
		}
	}
}
