/*
 * Runs the game's frame loop, menus, levels and tile editor, all through static state. Touch and
 * controller input is stored by enqueue as small float records and replayed on the GL thread by
 * runQueue at the start of update. After that, update advances the level timer, the fader, music
 * fades, the menu pointer and the UI and effect systems. Screens change by switching UI element
 * groups on and off: MenuCard shows one card page at a time, TitleScreen and LevelSelect move
 * gameState between -1 and 2, and startLevel and leaveLevel build and tear down the tile map. The
 * map is a grid of Chunk squares holding Tile cells, whose frames applyRulesets derives from their
 * neighbours. loadAssets must finish before update runs, because update uses the pointer, fader
 * and HUD elements it creates.
 */
package com.teltedex.mazuna;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * The game: states, the frame update, menu cards, screens, the tile map and its editor. Input
 * arrives from MyGLSurfaceView and UIElement.releaseTouches; work that must run on the GL thread
 * is queued and run in update().
 */
public class Game {

	// -1 title screen, 2 level select, 1 in a level, 0 a level paused
	public static int gameState = -1;
	/**
	 * Set to 1 only as the last step of loadAssets; awardTrophy checks it before it touches the
	 * trophy label, a sound or the save file.
	 */
	public static int gotAssets = 0;
	public static boolean loadingSounds = false;
	public static SoundManager sm;
	/**
	 * Frame time in units of one 30 fps frame, rewritten at the start of each update; 1.0 means
	 * 33.3 ms passed. Timers, fades and scrolling multiply by it so they keep the same real speed
	 * at any frame rate.
	 */
	public static float delta = 1.0f;
	/**
	 * elapsedRealtime of the previous update in milliseconds; resetDeltaClock moves it to now so
	 * that time spent outside the loop does not turn into one huge delta.
	 */
	private static long lastTime = 0;
	public static Node dummy = new Node("dummy");
	// 0 normal, 1 challenge, 2 coin dash, 3 custom levels (editor)
	private static int mode = 0;
	/**
	 * Index 0 to 7 of the level last started; saveCustomLevel, levelDone and the fade action 2 all
	 * read it.
	 */
	private static int level = 0;

	// consent, purchase and ads (the purchase flag comes only from the save file)
	public static boolean build_consentSeen = false;
	public static boolean build_consentMetrics = false;
	public static boolean build_consentPersonalizedAds = false;
	public static boolean build_purchasedIAPUnlockModes = false;
	public static boolean build_enableAds = true;
	public static boolean build_enableVideoRewardAds = true;
	public static boolean build_enableInterstitialAds = true;

	// per-mode records
	public static int[] game_modePlays = new int[4];
	public static int[] game_modeDeaths = new int[4];
	public static int[] game_modeGotGems = new int[4];
	public static int[] game_modeGotCoins = new int[4];
	public static int[] game_modeGotLives = new int[4];
	public static int[] game_modeGotScore = new int[4];
	public static boolean[] game_modeUnlocked = {true, false, false, false};
	public static boolean[] game_modeNew = {true, true, true, true};
	public static boolean[] game_modeComplete = new boolean[4];
	public static boolean[] game_modeGotHat = new boolean[4];
	public static boolean[] game_modeGotWhip = new boolean[4];

	// settings
	public static float config_HUDVisibility = 1.0f;
	public static int config_dpadScalePreset = 1;
	public static int config_mute_sfx = 0;
	public static int config_mute_bgm = 0;
	public static int config_audio_boost = 0;
	public static int config_texture_quality_preset = 1;
	public static String config_textureVariant = "";
	public static int config_dpadFixedPosition = 0;
	public static float config_gamepadLookSensitive = 1.0f;
	/**
	 * controllerAutoScale overwrites these from config_dpadScalePreset and the screen height.
	 */
	public static float config_dpadScale, config_dpadButtonScale, config_dpadMargin, config_dpadPadding, config_dpadDeadzone;
	public static float dpadhy, dpadty;

	// controller
	public static int ctrl_lft, ctrl_rgt, ctrl_up, ctrl_dn, ctrl_btn1, ctrl_btn2;
	/**
	 * ctrl_dirx and ctrl_dirz are -1, 0 or 1, recomputed from the held directions by controllerHit
	 * and resetController.
	 */
	public static float ctrl_dirx, ctrl_dirz, ctrl_lookx, ctrl_looky;
	public static int ctrl_touch = 0;
	/**
	 * Setting this to 1 makes the next update clear the left-hand directions on the GL thread and
	 * set the flag back to 0.
	 */
	public static int ctrl_needResetL = 0;
	public static int controllerOn = 0;
	public static boolean controllerPreview = false;
	public static float controllerPreviewAlpha = 1.0f;
	/**
	 * Icons in the order left, right, jump, fire, matching ctrlTex; ctrlShown records the
	 * visibility last applied, so setOn is called only when it changes.
	 */
	private static UIElement[] ctrlIcons = new UIElement[4];
	private static boolean ctrlShown = false;

	// menu pointer
	public static boolean hideMenuPointer = true;
	public static boolean canClickMenuPointer = false;
	private static UIElement pointer;
	/**
	 * Index into the list built by pointerTargets; pointerTarget clamps it on read because the
	 * list can shrink between calls.
	 */
	private static int pointerIndex = 0;

	// input queued for update()
	public static float queuedActionX, queuedActionY;
	public static int queuedActionVal;
	/**
	 * Each record is {type, number, queuedActionVal, queuedActionX, queuedActionY}. Access is
	 * guarded by the Game class lock: enqueue is static synchronized and runQueue locks
	 * Game.class.
	 */
	private static final ArrayList<float[]> queue = new ArrayList<float[]>();
	private static final int Q_ACTION = 0, Q_MENU = 1, Q_THEME = 2, Q_POINTER = 3, Q_CLICK = 4;

	// level and editor
	public static int editMode = 0;
	public static int editType = 0;
	public static int editTilePage = 0;
	public static boolean autoCamera = false;
	public static String levelName = "";
	public static UIElement ICO_pause;
	private static float timeLeft = 0;
	/**
	 * The picked palette tile as tileset 0 to 3 and base tile 0 to 15; its palette index is
	 * editTileset * 16 + editBaseTile.
	 */
	private static int editTileset = 0, editBaseTile = 0;
	/**
	 * mapChanged is set by every edit, clear and theme change, and cleared on load and save;
	 * action 11 uses it to choose between card 4 and leaving at once. clearConfirm arms the clear
	 * button on its first press. paletteOn is the palette toggle that editorSetEditType restores
	 * when leaving test play.
	 */
	private static boolean mapChanged = false, clearConfirm = false, paletteOn = true;
	/**
	 * Four pages of 16 tile buttons; index i belongs to tileset i / 16.
	 */
	private static UIElement[] paletteButtons = new UIElement[64];
	// left, right, top, bottom of the palette's scroll area
	private static float[] paletteArea;
	private static ArrayList<UIElement> toolButtons = new ArrayList<UIElement>();
	private static UIElement cursor, limitWarning, hudName, hudTime, trophyLabel, fader;
	/**
	 * faderAlpha moves toward faderTarget in updateFader. pendingFadeAction is -1 for none, 2 to
	 * start a level or 3 to leave it, and runs once the fader has reached a nonzero target.
	 */
	private static float faderAlpha = 0, faderTarget = 0;
	private static int pendingFadeAction = -1;
	/**
	 * Counts down in delta units; the 60 set by awardTrophy is about two seconds at 30 fps.
	 */
	private static float trophyLabelTime = 0;
	private static float musicTarget = 1.0f;
	private static boolean musicFading = false;

	// textures kept here, reloaded by loadTextureArrays
	private static Texture fontTex, numbersTex, pauseTex, pointerTex, faderTex, cursorTex;
	private static Texture[] ctrlTex = new Texture[4];
	private static Texture[] tilesetTex = new Texture[4];
	private static Texture[] bgTex = new Texture[16];
	private static Material[] tileMat = new Material[4];
	/**
	 * Text height, 5% of the screen height; loadAssets sets it before any text element is built.
	 */
	private static float txt;

	/**
	 * Group numbers below 100, so they never meet card groups, which start at MenuCard.group(0, 0)
	 * = 100.
	 */
	private static final int GROUP_TITLE = 40, GROUP_NAV = 50, GROUP_HUD = 60, GROUP_TOOLS = 70;

	// ---------------------------------------------------------------------------------------
	// start and frame loop

	public static void loadAssets() {
		Context cx = OpenGLES20Activity.context;
		float W = MyGLRenderer.scr_width, H = MyGLRenderer.scr_height;
		// True only while the sound effects are being added.
		loadingSounds = true;
		sm = new SoundManager(cx);
		// Each number names both the file audio/sfx/<n>.ogg and the key given to addSound;
		// awardTrophy plays key 51.
		int[] sfx = {44, 46, 47, 48, 51, 52, 62};
		for (int i : sfx) sm.addSound(i, "audio/sfx/" + i + ".ogg");
		loadingSounds = false;
		// Settings load before the UI is built, so controllerAutoScale below sizes the pad from
		// the saved preset.
		FileIO.loadSettings(cx);
		FileIO.loadGameData(cx);
		FileIO.loadPrivacySettings(cx);
		// The names read here are what showTrophyDescriptor later prints.
		for (int i = 0; i < 16; i++) Trophies.name[i] = UIElement.getStringResource("trophy_" + i);

		fontTex = new Texture(cx, "hud/font.png", 1, 0, 0);
		numbersTex = new Texture(cx, "hud/numbers.png", 1, 0, 0);
		pauseTex = new Texture(cx, "hud/pause.png", 1, 0, 0);
		pointerTex = new Texture(cx, "hud/pointer.png", 1, 0, 0);
		faderTex = new Texture(cx, "hud/fader.png", 1, 0, 0);
		cursorTex = new Texture(cx, "hud/cursor.png", 1, 0, 0);
		String[] ctrl = {"left", "right", "jump", "fire"};
		for (int i = 0; i < 4; i++) ctrlTex[i] = new Texture(cx, "hud/" + ctrl[i] + ".png", 1, 0, 0);
		// The tile materials start without a texture; Loader.loadTilesets then fills their first
		// texture slot, so this loop must come before that call.
		for (int i = 0; i < 4; i++) tileMat[i] = material(null);
		for (int i = 0; i < 16; i++) bgTex[i] = new Texture(cx, "bg/theme" + i + ".png", 1, 0, 0);
		Loader.loadTilesets();
		Background.create();
		// MenuCard.create, LevelSelect.create and createEditor size all their text with txt, so it
		// must be set first.
		txt = H * 0.05f;

		// The tap-to-start line is the only element of GROUP_TITLE, switched on and off by
		// TitleScreen.show.
		text(UIElement.getStringResource("tap_to_start"), W * 0.5f, H * 0.75f, txt, 16, GROUP_TITLE);
		MenuCard.create(W, H);
		LevelSelect.create(W, H);
		createEditor(W, H);
		hudName = text("", W * 0.5f, H * 0.06f, txt, 24, GROUP_HUD);
		// Level timer: right-aligned, four characters of the numbers font, in the HUD group.
		hudTime = new UIElement(null, numbersTex, W * 0.8f, H * 0.06f, txt, 0.8f, 4, UIElement.ALIGN_RIGHT);
		hudTime.setGroup(GROUP_HUD);
		hudTime.setOn(0, 1);
		trophyLabel = text(UIElement.getStringResource("trophy"), W * 0.5f, H * 0.15f, txt, 12, -1);
		float s = H * 0.08f;
		// Square pause icon of side s = 8% of the height, its left edge 1.2 s from the right edge
		// of the screen; touch ID 1 with a margin of 0.2 s.
		ICO_pause = icon(pauseTex, W - s * 1.2f, s * 0.7f, s);
		ICO_pause.setTouchable(1, s * 0.2f);
		controllerAutoScale();
		pointer = icon(pointerTex, 0, 0, txt);
		// A square of side max(W, H) with its left edge at x = 0 and centred vertically covers the
		// screen in either orientation.
		fader = icon(faderTex, 0, H * 0.5f, Math.max(W, H));
		fader.setAlpha(0);
		// Restarting the clock keeps the loading time out of the first frame's delta.
		resetDeltaClock();
		gotAssets = 1;
	}

	/**
	 * Ends loading: hides the loading screen, then shows the tap-to-start stage, or, while consent
	 * has not been seen, leaves the title at stage 1 and shows page 1 of card 2 (the privacy
	 * notice) at once; title music track 0 then starts at volume 0.4 and fades to 1.
	 */
	public static class TeltedexLoader {
		public static void update() {
			Scene.hideLoadingScreen(1500);
			if (build_consentSeen) {
				TitleScreen.show(0, 1);
			} else {
				TitleScreen.state = 1;
				MenuCard.showCard(2, 1, 1, 1);
			}
			fadeMusic(0, 0.4f, 1.0f, 1);
		}
	}

	public static void resetDeltaClock() {
		lastTime = SystemClock.elapsedRealtime();
	}

	public static void update() {
		long now = SystemClock.elapsedRealtime();
		// Milliseconds divided by 33.33: for example 66 ms since the last frame gives a delta of
		// about 1.98, so every per-frame step below goes almost twice as far.
		delta = (now - lastTime) / (1000.0f / 30.0f);
		lastTime = now;

		// Queued input runs first, so the rest of the frame already sees the state it changed.
		runQueue();
		TitleScreen.update();
		// The timer runs only during play, not in the editor and not while paused (gameState 0).
		if (gameState == 1 && editMode == 0) {
			// Dividing by 30 turns frames into seconds: at delta 1 the timer loses 1/30 s.
			timeLeft -= delta / 30.0f;
			if (timeLeft <= 0) {
				timeLeft = 0;
				LevelSelect.levelDone();
			}
			// Whole seconds rounded up, so 0.2 s left still reads 1.
			hudTime.setNumber(String.valueOf((int) Math.ceil(timeLeft)), "t", false);
			// While the map's right edge lies beyond the screen, the view moves left one tile per
			// second (tileScale * delta / 30 per frame) and stops where the right edge meets the
			// screen edge, scroll W - chunkMaxx. With tileScale 60 and delta 1 that is 2 pixels a
			// frame.
			if (Loader.autoScroll && Chunk.chunkMaxx + Scene.scroll2Dx > MyGLRenderer.scr_width) {
				Scene.scroll2Dx = Math.max(Scene.scroll2Dx - Chunk.tileScale * delta / 30.0f, MyGLRenderer.scr_width - Chunk.chunkMaxx);
			}
		}
		// The fade keeps stepping by 0.02 * delta each frame until fadeMusicVolume returns true.
		if (musicFading && sm.fadeMusicVolume(musicTarget, 0.02f * delta)) musicFading = false;
		updateFader();
		if (trophyLabelTime > 0) {
			trophyLabelTime -= delta;
			if (trophyLabelTime <= 0) trophyLabel.setOn(0, 0);
		}
		updateControllerIcons();
		// The pointer is shown only when not hidden and there is a target; setOn is called only
		// when its visibility must change.
		UIElement target = hideMenuPointer ? null : pointerTarget();
		if ((target != null) != (pointer.on == 1)) pointer.setOn(target != null ? 1 : 0, 1);
		if (target != null) placePointer(target);

		UIElement.updateAll(delta);
		Particle.update(delta);
		Particle3D.update(delta);
		LightFlare.update(delta);
		SoundManager.SoundTrigger.update(delta);
		SoundManager.SoundEmitter.update(delta);
		sm.updateEcho();
		// The reset requested from input handling is done here, on the GL thread, after the
		// frame's UI update.
		if (ctrl_needResetL == 1) {
			resetController(1, 0);
			ctrl_needResetL = 0;
		}
	}

	/**
	 * Reloads the textures kept in Game's own arrays that the texture cache no longer holds.
	 */
	public static void loadTextureArrays() {
		// Game's own textures, followed by the controller, tileset and background arrays, are
		// gathered into one list and checked the same way.
		Texture[] own = {fontTex, numbersTex, pauseTex, pointerTex, faderTex, cursorTex};
		ArrayList<Texture> all = new ArrayList<Texture>();
		for (Texture t : own) all.add(t);
		for (Texture t : ctrlTex) all.add(t);
		for (Texture t : tilesetTex) all.add(t);
		for (Texture t : bgTex) all.add(t);
		for (Texture t : all) {
			// Null entries are skipped, as for slots not created yet; only textures missing from
			// the cache are reloaded.
			if (t != null && Material.getCachedTexture(t.filename) == -1) t.reload(OpenGLES20Activity.context);
		}
	}

	// ---------------------------------------------------------------------------------------
	// queue, run on the GL thread in update()

	private static synchronized void enqueue(int type, float n) {
		// The current scratch values are copied into the record here, because callers may
		// overwrite them before the next frame.
		queue.add(new float[]{type, n, queuedActionVal, queuedActionX, queuedActionY});
	}

	public static void queueAction(int action) {
		enqueue(Q_ACTION, action);
	}

	public static void queueHideMenuPointer(boolean hide) {
		enqueue(Q_POINTER, hide ? 1 : 0);
	}

	public static void queueClickMenuPointer() {
		enqueue(Q_CLICK, 0);
	}

	private static void runQueue() {
		float[][] items;
		// The records are copied and the list cleared under the lock, then run outside it; records
		// added meanwhile, even by a handler below, wait for the next frame instead of changing
		// the array being read.
		synchronized (Game.class) {
			items = queue.toArray(new float[0][]);
			queue.clear();
		}
		for (float[] q : items) {
			int n = (int) q[1];
			switch ((int) q[0]) {
				case Q_ACTION:
					queuedActionVal = (int) q[2];
					queuedActionX = q[3];
					queuedActionY = q[4];
					doAction(n);
					break;
				case Q_MENU:
					TitleScreen.doMenubutton(n);
					break;
				case Q_THEME:
					Loader.setLevelTheme(n, true);
					mapChanged = true;
					break;
				case Q_POINTER:
					// 1 hides the pointer, 0 shows it.
					hideMenuPointer = n == 1;
					break;
				case Q_CLICK:
					// A pointer click presses its target like a touch: only if clicking is
					// allowed, a target exists and getTouches reports a touch at the target's
					// centre does releaseTouches run.
					UIElement sel = pointerTarget();
					if (canClickMenuPointer && sel != null
							&& UIElement.getTouches(centreX(sel), centreY(sel))) {
						UIElement.releaseTouches();
					}
					break;
			}
		}
	}

	private static void doAction(int action) {
		Context cx = OpenGLES20Activity.context;
		switch (action) {
			case 0:
				saveCustomLevel();
				leaveLevel();
				break;
			case 1:
				leaveLevel();
				break;
			case 2:
			case 3:
				// runs once the fader covers the screen
				pendingFadeAction = action;
				break;
			case 4:
			case 5:
				editorDrawOrErase(action == 4);
				break;
			case 6:
				// queuedActionVal carries the chosen type, restored from the record by runQueue.
				editorSetEditType(queuedActionVal);
				break;
			case 7:
				// The first press only turns the clear button into a confirmation; the second
				// builds an empty map of one row of four 12-tile chunks sized to the screen,
				// without the floor.
				if (!clearConfirm) {
					editorSetClearButtonConfirm(true);
				} else {
					editorSetClearButtonConfirm(false);
					Loader.clearTileMap();
					Loader.createTileMap(1, 4, 12, false, true);
					mapChanged = true;
				}
				break;
			case 8:
				paletteOn = !paletteOn;
				showPalette(paletteOn);
				break;
			case 9:
				// Palette pages wrap 0, 1, 2, 3, 0.
				editorSetTilePage((editTilePage + 1) % 4);
				break;
			case 10:
				autoCamera = !autoCamera;
				// The camera button (ID 819) is tinted with blue at 0.3 while auto camera is on,
				// as the selected tool button is.
				toolButton(819).setColor(1, 1, autoCamera ? 0.3f : 1);
				break;
			case 11:
				// With unsaved changes, card 4 offers save-and-exit or exit without saving.
				if (mapChanged) {
					MenuCard.showCard(4, 1, 0, 0);
				} else {
					leaveLevel();
				}
				break;
			case 13:
				saveCustomLevel();
				break;
			case 14:
				config_audio_boost = 1 - config_audio_boost;
				break;
			case 15:
				// Presets cycle 0, 1, 2, 0; textures are marked dirty so they reload at the new
				// quality.
				config_texture_quality_preset = (config_texture_quality_preset + 1) % 3;
				Scene.markAllTexturesDirty();
				break;
			case 16:
				// Toggles the variant between the empty string and "alt".
				config_textureVariant = config_textureVariant.equals("") ? "alt" : "";
				break;
			case 17:
				config_dpadFixedPosition = 1 - config_dpadFixedPosition;
				break;
			case 18:
				// Sensitivity doubles up to 2, then wraps to 0.5: 1 gives 2, 2 gives 0.5, 0.5
				// gives 1.
				config_gamepadLookSensitive = config_gamepadLookSensitive >= 2.0f ? 0.5f : config_gamepadLookSensitive * 2.0f;
				break;
			case 20:
				// Sign-in starts from the current player ID; the resulting ID is saved with the
				// game data and privacy settings and shown in the trophy card's descriptor.
				OpenGLES20Activity.playerID = GamesSignIn.signIn(OpenGLES20Activity.playerID);
				FileIO.saveGameData(cx);
				FileIO.savePrivacySettings(cx);
				Trophies.descriptor.setString(OpenGLES20Activity.playerID, 0);
				break;
			case 21:
				Trophies.descriptor.setString(UIElement.concatString(UIElement.getStringResource("achievements"), GamesSignIn.unlockedCount()), 0);
				break;
		}
		// card 10's selectors show the settings actions 14 to 18 change
		if (action >= 14 && action <= 18) MenuCard.updateSelectorValues();
	}

	// ---------------------------------------------------------------------------------------
	// UI helpers

	private static Material material(Texture t) {
		// A flat 2D material with lighting off and the default2D shader, registered in
		// Scene.materials; t may be null and filled in later, as tileMat is.
		Material mt = new Material(0, 13, -1, 0);
		mt.flagLighting(0);
		mt.texture[0] = t;
		mt.setShader("default2D");
		Scene.materials.add(mt);
		return mt;
	}

	/** A centred line of text, off. */
	private static UIElement text(String s, float x, float y, float scl, int chars, int group) {
		UIElement e = new UIElement(null, fontTex, x, y, scl, 0.7f, chars, UIElement.ALIGN_CENTRE);
		e.setString(s, 0);
		e.setGroup(group);
		// Created off, so it appears only when its group or its own setOn turns it on.
		e.setOn(0, 1);
		return e;
	}

	/** A text button labelled from a string resource. */
	private static UIElement button(int id, String res, float x, float y, float scl, int group) {
		String s = UIElement.getStringResource(res);
		UIElement e = text(s, x, y, scl, s.length(), group);
		// The touch margin is a fifth of the text size.
		e.setTouchable(id, scl * 0.2f);
		return e;
	}

	/** A square picture of the whole texture, left edge at x and centred on y, off. */
	private static UIElement icon(Texture t, float x, float y, float size) {
		UIElement e = new UIElement(null, t, x, y, size, 1, 1, UIElement.ALIGN_LEFT);
		e.setOn(0, 1);
		return e;
	}

	static float centreX(UIElement e) {
		// hx is the left edge, so the centre is half the width to its right.
		return e.hx + e.width * 0.5f;
	}

	static float centreY(UIElement e) {
		// For ALIGN_CENTRE elements the result is scr_height - hy, for the others hy itself;
		// placePointer and the pointer click in runQueue use this value.
		return e.align == UIElement.ALIGN_CENTRE ? MyGLRenderer.scr_height - e.hy : e.hy;
	}

	// ---------------------------------------------------------------------------------------
	// controller

	public static void controllerHit(int lft, int rgt, int up, int dn, int btn1, int btn2) {
		// prev and next are true only on a press edge, where a value goes from 0 to 1 in this
		// call; up or left steps the menu pointer back, down or right steps it forward.
		boolean prev = (up == 1 && ctrl_up == 0) || (lft == 1 && ctrl_lft == 0);
		boolean next = (dn == 1 && ctrl_dn == 0) || (rgt == 1 && ctrl_rgt == 0);
		// -1 leaves that input as it was, so a caller can report one side of the pad alone.
		if (lft > -1) ctrl_lft = lft;
		if (rgt > -1) ctrl_rgt = rgt;
		if (up > -1) ctrl_up = up;
		if (dn > -1) ctrl_dn = dn;
		if (btn1 > -1) ctrl_btn1 = btn1;
		if (btn2 > -1) ctrl_btn2 = btn2;
		// Left and right held together cancel to 0.
		ctrl_dirx = ctrl_rgt - ctrl_lft;
		ctrl_dirz = ctrl_up - ctrl_dn;
		if (!hideMenuPointer && (prev || next)) movePointer(prev ? -1 : 1);
	}

	public static void resetController(int left, int right) {
		// left 1 clears the directions, right 1 clears the two buttons; the axes are recomputed in
		// every case.
		if (left == 1) {
			ctrl_lft = 0; ctrl_rgt = 0; ctrl_up = 0; ctrl_dn = 0;
		}
		if (right == 1) {
			ctrl_btn1 = 0; ctrl_btn2 = 0;
		}
		ctrl_dirx = ctrl_rgt - ctrl_lft;
		ctrl_dirz = ctrl_up - ctrl_dn;
	}

	/**
	 * Sizes the on-screen controller from the preset and the screen height, and places its
	 * elements (left, right, jump, fire) over the zones that MyGLSurfaceView.onTouchEvent tests.
	 */
	public static void controllerAutoScale() {
		float H = MyGLRenderer.scr_height, W = MyGLRenderer.scr_width;
		float[] preset = {0.12f, 0.16f, 0.2f, 0.24f};
		// Example with preset 1 and H = 720: button 115.2, pad 230.4, margin 21.6, padding 28.8,
		// dead zone 34.56.
		config_dpadButtonScale = H * preset[config_dpadScalePreset];
		config_dpadScale = config_dpadButtonScale * 2;
		config_dpadMargin = H * 0.03f;
		config_dpadPadding = config_dpadButtonScale * 0.25f;
		config_dpadDeadzone = config_dpadScale * 0.15f;
		// Before loadAssets has made the textures, only the sizes are set.
		if (ctrlTex[0] == null) return;
		float b = config_dpadButtonScale, m = config_dpadMargin;
		// Left and right side by side at the bottom-left, jump at the bottom-right and fire one
		// button above it; each y is the button's vertical centre, half a button above the bottom
		// margin.
		float[][] place = {
				{m, H - m - b * 0.5f},
				{m + b + config_dpadPadding, H - m - b * 0.5f},
				{W - m - b, H - m - b * 0.5f},
				{W - m - b, H - m - b * 1.5f}};
		for (int i = 0; i < 4; i++) {
			// Old icons are removed first so repeated calls do not stack them.
			if (ctrlIcons[i] != null) UIElement.remove(ctrlIcons[i]);
			ctrlIcons[i] = icon(ctrlTex[i], place[i][0], place[i][1], b);
		}
		// Forcing ctrlShown to false makes updateControllerIcons apply the wanted visibility to
		// the new icons, which start off.
		ctrlShown = false;
		updateControllerIcons();
	}

	private static void updateControllerIcons() {
		// Shown while the live controller is on, or as a preview while card 0 (the options) is
		// current.
		boolean show = controllerOn == 1 || (controllerPreview && MenuCard.currentCard == 0);
		for (UIElement e : ctrlIcons) {
			if (show != ctrlShown) e.setOn(show ? 1 : 0, 1);
			// The preview alpha applies only when previewing without the live controller;
			// otherwise the HUD visibility setting is used.
			e.setAlpha(controllerOn == 0 && controllerPreview ? controllerPreviewAlpha : config_HUDVisibility);
		}
		ctrlShown = show;
	}

	private static void showController() {
		// Only the flag changes; updateControllerIcons shows the icons in the next update.
		controllerOn = 1;
	}

	public static void hideController() {
		controllerOn = 0;
	}

	// ---------------------------------------------------------------------------------------
	// menu pointer

	private static ArrayList<UIElement> pointerTargets() {
		ArrayList<UIElement> list = new ArrayList<UIElement>();
		// With no card open, the targets are level select's level and navigation buttons, and only
		// in gameState 2; IDs with no element found are skipped.
		if (MenuCard.currentCard < 0) {
			// level select without a card: its shown level and navigation buttons
			int[] ids = {1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 200, 201, 202, 203, 204, 205, 207, 208};
			for (int id : ids) {
				UIElement e = gameState == 2 ? UIElement.getByTouchID(id, true) : null;
				if (e != null) list.add(e);
			}
			return list;
		}
		// On a card, the targets are the touchable elements of the current page in the order
		// MenuCard.create added them, so the pointer moves in that order.
		int group = MenuCard.group(MenuCard.currentCard, MenuCard.currentPage);
		for (UIElement e : MenuCard.elements) {
			if (e.group == group && e.isTouchable()) list.add(e);
		}
		return list;
	}

	static UIElement pointerTarget() {
		ArrayList<UIElement> list = pointerTargets();
		if (list.isEmpty()) return null;
		// The index is clamped: index 5 with three targets selects the last one.
		return list.get(Math.min(pointerIndex, list.size() - 1));
	}

	private static void movePointer(int step) {
		int n = pointerTargets().size();
		if (n == 0) return;
		// Wraps both ways: index 0, step -1 and five targets give (0 - 1 + 5) % 5 = 4.
		pointerIndex = (pointerIndex + step + n) % n;
		placePointer(pointerTarget());
	}

	private static void placePointer(UIElement sel) {
		if (sel == null || pointer == null) return;
		// The pointer sits left of the target by 1.2 of its own width, on the target's centre
		// line.
		pointer.hx = sel.hx - pointer.width * 1.2f;
		pointer.hy = centreY(sel);
		pointer.m.setPosition2D(pointer.hx, pointer.hy);
	}

	// ---------------------------------------------------------------------------------------
	// pause, fades, HUD and music

	public static void pauseGame(int pause) {
		// Pausing sets state 0, pauses music, hides the controller and shows card 0 page 0 with
		// restart, quit and resume.
		if (pause == 1) {
			gameState = 0;
			if (sm != null) sm.pauseMusic(1);
			hideController();
			MenuCard.showCard(0, 1, 0, 0);
		} else {
			gameState = 1;
			MenuCard.showCard(0, 0, 0, 0);
			if (sm != null) sm.pauseMusic(0);
			// On resume the controller returns only for play or for the editor's test type 2.
			if (editMode == 0 || editType == 2) showController();
		}
	}

	/**
	 * on 1 fades the screen to black at the given alpha, 0 fades back; instant 1 jumps there.
	 */
	public static void fadeToBlack(int on, float alpha, int instant) {
		faderTarget = on == 1 ? alpha : 0;
		if (instant == 1) faderAlpha = faderTarget;
		if (fader == null) return;
		// The fader stays on while either the current or the target alpha is above 0, so a fade
		// back to clear remains visible until updateFader ends it.
		fader.setOn(faderAlpha > 0 || faderTarget > 0 ? 1 : 0, 1);
		fader.setAlpha(faderAlpha);
	}

	private static void updateFader() {
		// Alpha moves 0.1 * delta per frame, so at delta 1 a full fade from 0 to 1 takes ten
		// frames.
		if (faderAlpha < faderTarget) faderAlpha = Math.min(faderTarget, faderAlpha + 0.1f * delta);
		else if (faderAlpha > faderTarget) faderAlpha = Math.max(faderTarget, faderAlpha - 0.1f * delta);
		fader.setAlpha(faderAlpha);
		// Turned off once fully clear.
		if (faderAlpha <= 0 && fader.on == 1) fader.setOn(0, 1);
		// The pending action runs once the fader has reached a nonzero target; it is cleared
		// before running so it happens only once, and the fader then fades back.
		if (pendingFadeAction > -1 && faderAlpha >= faderTarget && faderTarget > 0) {
			int action = pendingFadeAction;
			pendingFadeAction = -1;
			if (action == 2) startLevel(level);
			else leaveLevel();
			fadeToBlack(0, 0, 0);
		}
	}

	public static void showHUDStats(int on, int instant) {
		// Name and time are refreshed before the group is switched, so they never show stale
		// values.
		hudName.setString(levelName, 0);
		hudTime.setNumber(String.valueOf((int) Math.ceil(timeLeft)), "t", false);
		UIElement.setGroupOn(GROUP_HUD, on, instant);
	}

	/**
	 * restart 1 plays audio/music/track[track].ogg from volume from; update() then fades to to.
	 */
	public static void fadeMusic(int track, float from, float to, int restart) {
		if (restart == 1) {
			sm.playMusic("audio/music/track" + track + ".ogg", true);
			sm.setMusicVolume(from);
		}
		// With restart 0 only the target changes and the current track keeps playing.
		musicTarget = to;
		musicFading = true;
	}

	// ---------------------------------------------------------------------------------------
	// levels

	private static int[] levelStates() {
		// Each mode keeps its own eight-level array: 0 locked, 1 open, 2 done, as showPage and
		// levelDone use them.
		switch (mode) {
			case 1: return LevelSelect.levelState_challenge;
			case 2: return LevelSelect.levelState_coindash;
			case 3: return LevelSelect.levelState_edit;
			default: return LevelSelect.levelState;
		}
	}

	private static String customName(int n) {
		// For example level 2 is saved as custom2.map.
		return "custom" + n + ".map";
	}

	private static void startLevel(int n) {
		Context cx = OpenGLES20Activity.context;
		level = n;
		LevelSelect.showPage(0);
		LevelSelect.hideNavigation(true);
		OpenGLES20Activity.showInGameBannerAd(false);
		Scene.scroll2Dx = 0;
		Scene.scroll2Dy = 0;
		// Example: mode 1 level 3 loads level1_3.map from the assets, while custom levels load
		// from storage (assets false).
		String name = mode == 3 ? customName(n) : "level" + mode + "_" + n + ".map";
		boolean assets = mode != 3;
		// A missing or failing file gives a default level: no name, a 200 s timer, no auto-scroll,
		// theme 0 and one row of four chunks with a floor, sized to the screen.
		if (!(FileIO.fileExists(cx, name, assets) && FileIO.loadTileMap(cx, name, assets, true))) {
			levelName = "";
			Loader.timerStart = 200;
			Loader.autoScroll = false;
			Loader.setLevelTheme(0, false);
			Loader.clearTileMap();
			Loader.createTileMap(1, 4, 12, true, true);
		}
		// Rules are applied after loading so every tile's frame matches its neighbours.
		Chunk.applyRulesets(true);
		Background.show(1);
		// The timer starts from Loader.timerStart, which the default branch sets to 200.
		timeLeft = Loader.timerStart;
		gameState = 1;
		ICO_pause.setOn(1, 1);
		mapChanged = false;
		// Custom levels open the editor in move type with the palette on, the picked tile
		// highlighted again and the scroll clamped; other modes start play with the controller,
		// the HUD, a play count and music track 1.
		if (mode == 3) {
			editMode = 1;
			paletteOn = true;
			editorSetTileButtons(editTileset * 16 + editBaseTile);
			editorSetEditType(0);
			applyEditorCameraBounds();
		} else {
			editMode = 0;
			editType = 0;
			showController();
			showHUDStats(1, 0);
			game_modePlays[mode]++;
			fadeMusic(1, 0.4f, 1.0f, 1);
		}
	}

	private static void leaveLevel() {
		// Any open card is closed at its current page, without sliding.
		if (MenuCard.currentCard > -1) MenuCard.showCard(MenuCard.currentCard, 0, MenuCard.currentPage, 1);
		hideController();
		showHUDStats(0, 1);
		UIElement.setGroupOn(GROUP_TOOLS, 0, 1);
		showPalette(false);
		editorSetCursorOn(0, 1);
		editorShowLimitWarning(false, 1);
		ICO_pause.setOn(0, 1);
		Loader.clearTileMap();
		Background.show(0);
		editMode = 0;
		editType = 0;
		Scene.scroll2Dx = 0;
		Scene.scroll2Dy = 0;
		// Back to level select, with its navigation, level page and banner ad shown again.
		gameState = 2;
		LevelSelect.hideNavigation(false);
		LevelSelect.showPage(1);
		OpenGLES20Activity.showInGameBannerAd(true);
		fadeMusic(0, 0.4f, 1.0f, 1);
	}

	private static void saveCustomLevel() {
		Context cx = OpenGLES20Activity.context;
		FileIO.saveTileMap(cx, customName(level));
		// Saving marks the level open; for example saving level 2 also opens level 3 if it was
		// locked. The check level < 7 keeps the index inside the eight entries.
		LevelSelect.levelState_edit[level] = 1;
		if (level < 7 && LevelSelect.levelState_edit[level + 1] == 0) LevelSelect.levelState_edit[level + 1] = 1;
		FileIO.saveGameData(cx);
		mapChanged = false;
	}

	// ---------------------------------------------------------------------------------------
	// editor

	private static void createEditor(float W, float H) {
		float s = H * 0.04f;
		// IDs and label resources pair by index; the ID order is the order toolButton searches.
		int[] ids = {800, 801, 802, 821, 822, 823, 820, 819};
		String[] res = {"ed_draw", "ed_erase", "ed_move", "ed_test", "ed_clear", "ed_tiles", "ed_page", "ed_camera"};
		for (int i = 0; i < ids.length; i++) {
			String label = UIElement.getStringResource(res[i]);
			// Buttons are spread evenly across the top: button i sits at W * (i + 1) / 9.
			UIElement e = text(label, W * (i + 1) / (ids.length + 1), H * 0.06f, s, 6, GROUP_TOOLS);
			e.setTouchable(ids[i], s * 0.2f);
			toolButtons.add(e);
		}
		// Palette cells are 10% of the height, in four columns from x0; the touch area reaches
		// half a cell left of x0 and one cell above y0, to the right edge and four cells down.
		float c = H * 0.1f, x0 = W - c * 4.2f, y0 = H * 0.2f;
		paletteArea = new float[]{x0 - c * 0.5f, W, y0 - c, y0 + c * 4};
		for (int i = 0; i < 64; i++) {
			int p = i / 16, k = i % 16;
			// Cell k of a page is at column k % 4 and row k / 4, drawn at 0.9 of the cell to leave
			// gaps; page p lies p screen heights lower, so a scroll offset of -p * H brings it
			// into view.
			UIElement e = new UIElement(null, tilesetTex[p], x0 + (k % 4) * c, y0 + (k / 4) * c + p * H, c * 0.9f, 1, 1, UIElement.ALIGN_LEFT);
			// Page 0 uses IDs 803 to 818, and pages 1 to 3 use 903 to 950 (i = 16 gives 903).
			e.setTouchable(p == 0 ? 803 + k : 903 + i - 16, 0);
			e.setOn(0, 1);
			paletteButtons[i] = e;
		}
		// One tile in size; createTileMap remakes it when the tile size changes.
		cursor = icon(cursorTex, 0, 0, Chunk.tileScale);
		limitWarning = text(UIElement.getStringResource("limit"), W * 0.5f, H * 0.5f, txt, 12, -1);
	}

	private static UIElement toolButton(int id) {
		// Returns null when no tool button has the ID; callers pass only IDs made in createEditor.
		for (UIElement e : toolButtons) {
			if (e.touchID == id) return e;
		}
		return null;
	}

	private static void showPalette(boolean on) {
		if (on) {
			// The scroll range runs from 0 to -3 screen heights, covering the four pages; the page
			// is then re-applied so the offset matches editTilePage.
			UIElement.setScrollArea(1, paletteArea[0], paletteArea[1], paletteArea[2], paletteArea[3], -3 * MyGLRenderer.scr_height, 0);
			for (UIElement e : paletteButtons) {
				e.setOn(1, 1);
				e.setScrollable();
			}
			editorSetTilePage(editTilePage);
		} else {
			for (UIElement e : paletteButtons) e.setOn(0, 1);
			UIElement.unsetScrollArea();
		}
	}

	public static void editorSetEditType(int t) {
		editType = t;
		// IDs and types pair by index; the button whose type matches is tinted with blue at 0.3,
		// the others reset to white.
		int[] ids = {800, 801, 802, 821};
		int[] types = {1, -1, 0, 2};
		for (int i = 0; i < ids.length; i++) {
			toolButton(ids[i]).setColor(1, 1, types[i] == t ? 0.3f : 1);
		}
		// Test type 2 hides the tools, palette and cursor and shows the controller for play; any
		// other type hides the controller and restores the tools and the remembered palette state.
		if (t == 2) {
			UIElement.setGroupOn(GROUP_TOOLS, 0, 1);
			showPalette(false);
			editorSetCursorOn(0, 1);
			showController();
		} else {
			hideController();
			UIElement.setGroupOn(GROUP_TOOLS, 1, 1);
			showPalette(paletteOn);
		}
	}

	public static void editorSetClearButtonConfirm(boolean confirm) {
		clearConfirm = confirm;
		toolButton(822).setString(UIElement.getStringResource(confirm ? "ed_sure" : "ed_clear"), 0);
	}

	public static void editorSetTileButtons(int i) {
		// Example: i = 21 gives tileset 1, base tile 5; that button is drawn at full brightness,
		// the other 63 at half.
		editTileset = i / 16;
		editBaseTile = i % 16;
		for (int k = 0; k < 64; k++) {
			float c = k == i ? 1.0f : 0.5f;
			paletteButtons[k].setColor(c, c, c);
		}
	}

	public static void editorSetTilePage(int p) {
		editTilePage = p;
		// Page p needs an offset of -p * H, since createEditor placed it p screen heights down.
		UIElement.scrollAreaOffset = -p * MyGLRenderer.scr_height;
		for (UIElement e : paletteButtons) e.setYScroll(UIElement.scrollAreaOffset);
	}

	public static void editorShowLimitWarning(boolean on, int instant) {
		limitWarning.setOn(on ? 1 : 0, instant);
	}

	public static void editorSetCursorOn(int on, int instant) {
		cursor.setOn(on, instant);
	}

	/** Puts the cursor over the map cell under the screen point (x, y). */
	public static void editorSetCursorPosition(float x, float y) {
		float ts = Chunk.tileScale;
		// Snaps to the cell under the point. Example: tileScale 60, chunkMinx 0, scroll2Dx -100
		// and x = 250 give floor(350 / 60) = 5, so hx = 300 - 100 = 200.
		cursor.hx = Chunk.chunkMinx + (float) Math.floor((x - Scene.scroll2Dx - Chunk.chunkMinx) / ts) * ts + Scene.scroll2Dx;
		// Map y adds the scroll where x subtracts it, as in editorDrawOrErase; the half tile puts
		// hy on the cell's vertical centre.
		cursor.hy = Chunk.chunkMiny + (float) Math.floor((y + Scene.scroll2Dy - Chunk.chunkMiny) / ts) * ts + ts * 0.5f - Scene.scroll2Dy;
		cursor.m.setPosition2D(cursor.hx, cursor.hy);
	}

	/** Keeps the 2D scroll so that the map stays on screen. */
	public static void applyEditorCameraBounds() {
		float W = MyGLRenderer.scr_width, H = MyGLRenderer.scr_height;
		// Example: W = 1280 and a map from 0 to 2880 give lo -1600 and hi 0. min and max keep a
		// valid range when the map is narrower than the screen.
		float lo = Math.min(-Chunk.chunkMinx, W - Chunk.chunkMaxx), hi = Math.max(-Chunk.chunkMinx, W - Chunk.chunkMaxx);
		Scene.scroll2Dx = Math3D.clamp(Scene.scroll2Dx, lo, hi);
		// The vertical range uses the opposite sign because screen y adds scroll2Dy.
		lo = Math.min(Chunk.chunkMiny, Chunk.chunkMaxy - H);
		hi = Math.max(Chunk.chunkMiny, Chunk.chunkMaxy - H);
		Scene.scroll2Dy = Math3D.clamp(Scene.scroll2Dy, lo, hi);
	}

	/** Actions 4 and 5: the picked tile drawn, or the tile erased, at the queued screen point. */
	private static void editorDrawOrErase(boolean draw) {
		// a touch in the shown palette picks or scrolls tiles, it does not paint
		if (UIElement.scrollAreaOn == 1 && queuedActionX > paletteArea[0] && queuedActionX < paletteArea[1]
				&& queuedActionY > paletteArea[2] && queuedActionY < paletteArea[3]) return;
		float ts = Chunk.tileScale;
		// Screen point to map coordinates: x subtracts the scroll and y adds it.
		float mx = queuedActionX - Scene.scroll2Dx, my = queuedActionY + Scene.scroll2Dy;
		Chunk target = null;
		// Finds the chunk holding the point, the last match if several; a point outside every
		// chunk shows the limit warning instead.
		for (Chunk c : Chunk.chunks) {
			if (mx >= c.minx && mx < c.minx + Chunk.gridTileRows * ts && my >= c.miny && my < c.miny + Chunk.gridTileRows * ts) target = c;
		}
		if (target == null) {
			editorShowLimitWarning(true, 1);
			return;
		}
		// gx and gy are cells on the whole map, used only to skip repeated erases.
		int gx = (int) Math.floor((mx - Chunk.chunkMinx) / ts), gy = (int) Math.floor((my - Chunk.chunkMiny) / ts);
		if (draw) {
			target.addTile(editTileset, editBaseTile, mx, my, ts);
		} else {
			// Dragging while erasing sends many actions in the same cell; only the first is used.
			if (gx == Chunk.lastDelGridX && gy == Chunk.lastDelGridY) return;
			Chunk.lastDelGridX = gx;
			Chunk.lastDelGridY = gy;
			// Cell within the chunk; Chunk.update then drops the marked tile and recomputes the
			// bounds.
			target.removeTile((int) Math.floor((mx - target.minx) / ts), (int) Math.floor((my - target.miny) / ts));
			Chunk.update();
		}
		// The whole map is re-ruled because a change alters its neighbours' frames.
		Chunk.applyRulesets(true);
		mapChanged = true;
		editorShowLimitWarning(false, 1);
		if (autoCamera) {
			float W = MyGLRenderer.scr_width, H = MyGLRenderer.scr_height;
			// A touch within one tile of a screen edge scrolls one tile toward it, then the scroll
			// is clamped.
			if (queuedActionX < ts) Scene.scroll2Dx += ts;
			else if (queuedActionX > W - ts) Scene.scroll2Dx -= ts;
			if (queuedActionY < ts) Scene.scroll2Dy -= ts;
			else if (queuedActionY > H - ts) Scene.scroll2Dy += ts;
			applyEditorCameraBounds();
		}
	}

	// ---------------------------------------------------------------------------------------

	public static class Tile {
		/**
		 * gridx and gridy are 0 to gridTileRows - 1 within the chunk; baseTile is the picked tile
		 * and tile the frame after the rules; removed hides the mesh until Chunk.update drops it.
		 */
		public int gridx, gridy, tileset, baseTile, tile;
		public Mesh m;
		public boolean removed = false;
	}

	/**
	 * One square of gridTileRows by gridTileRows tiles; minx and miny are its top-left corner in
	 * 2D screen coordinates before the scroll.
	 */
	public static class Chunk {
		public static ArrayList<Chunk> chunks = new ArrayList<Chunk>();
		/**
		 * Result slot for getChunkByGrid: null when no chunk has that grid position.
		 */
		public static Chunk chk;
		public static int gridRows = 1, gridColumns = 4, gridTileRows = 12;
		/**
		 * Size of one tile in pixels; createTileMap with fitScreen sets it from the screen height.
		 */
		public static float tileScale = 64;
		/**
		 * Union of the chunks' squares, recomputed by Chunk.update.
		 */
		public static float chunkMinx, chunkMaxx, chunkMiny, chunkMaxy;
		/**
		 * Cell of the last erase, for skipping repeats; starts far outside any map.
		 */
		public static int lastDelGridX = -9999, lastDelGridY = -9999;
		public int gridx, gridy;
		public float minx, miny;
		public ArrayList<Tile> tiles = new ArrayList<Tile>();

		public Chunk(int gx, int gy) {
			gridx = gx;
			gridy = gy;
			// Example: gx 2 with 12 tiles of 60 pixels gives minx 1440.
			minx = gx * gridTileRows * tileScale;
			miny = gy * gridTileRows * tileScale;
			// Each new chunk registers itself in chunks.
			chunks.add(this);
		}

		public static void getChunkByGrid(int gx, int gy) {
			chk = null;
			for (Chunk c : chunks) {
				// No early exit, so with duplicate positions the last match wins.
				if (c.gridx == gx && c.gridy == gy) chk = c;
			}
		}

		private Tile tileAt(int gx, int gy) {
			for (Tile t : tiles) {
				// Removed tiles are skipped, so a cell that was replaced finds its live tile.
				if (!t.removed && t.gridx == gx && t.gridy == gy) return t;
			}
			return null;
		}

		/** Puts a tile in the cell under (x, y), replacing one there. */
		public void addTile(int tileset, int baseTile, float x, float y, float scale) {
			// floor makes points left of or above the chunk negative, which the bounds check
			// rejects.
			int gx = (int) Math.floor((x - minx) / scale), gy = (int) Math.floor((y - miny) / scale);
			if (gx < 0 || gy < 0 || gx >= gridTileRows || gy >= gridTileRows) return;
			// Any tile already there is marked removed; it stays in the list until Chunk.update.
			removeTile(gx, gy);
			Tile t = new Tile();
			t.gridx = gx;
			t.gridy = gy;
			t.tileset = tileset;
			t.baseTile = baseTile;
			t.tile = baseTile;
			t.m = Mesh.makeQuad(tileMat[tileset], scale);
			// The mesh is placed by its left edge and vertical centre.
			t.m.setPosition2D(minx + gx * scale, miny + gy * scale + scale * 0.5f);
			t.m.setQuadFrame(t.tile, 16, false, true);
			t.m.setVisible(1);
			tiles.add(t);
		}

		void removeTile(int gx, int gy) {
			Tile t = tileAt(gx, gy);
			if (t != null) {
				t.removed = true;
				t.m.setVisible(0);
			}
		}

		/** Drops removed tiles and recomputes the bounds of the map. */
		public static void update() {
			// Extreme starting values so the first chunk sets every bound.
			chunkMinx = chunkMiny = Float.MAX_VALUE;
			chunkMaxx = chunkMaxy = -Float.MAX_VALUE;
			for (Chunk c : chunks) {
				// Backward loop, so removing by index does not skip the next tile.
				for (int i = c.tiles.size() - 1; i >= 0; i--) {
					if (c.tiles.get(i).removed) {
						Scene.remove(c.tiles.get(i).m);
						c.tiles.remove(i);
					}
				}
				float size = gridTileRows * tileScale;
				chunkMinx = Math.min(chunkMinx, c.minx);
				chunkMiny = Math.min(chunkMiny, c.miny);
				chunkMaxx = Math.max(chunkMaxx, c.minx + size);
				chunkMaxy = Math.max(chunkMaxy, c.miny + size);
			}
			// An empty map gets all-zero bounds instead of the starting extremes.
			if (chunks.isEmpty()) chunkMinx = chunkMiny = chunkMaxx = chunkMaxy = 0;
		}

		/**
		 * tile = baseTile + 16 * mask, where mask holds the neighbours of the same tileset: up 1,
		 * right 2, down 4, left 8.
		 */
		public static void applyRulesets(boolean redraw) {
			for (Chunk c : chunks) {
				for (Tile t : c.tiles) {
					if (t.removed) continue;
					int mask = 0;
					// Cell on the whole map. Example: neighbours of the same tileset above and to
					// the left give mask 1 | 8 = 9, so tile = baseTile + 144.
					int ax = c.gridx * gridTileRows + t.gridx, ay = c.gridy * gridTileRows + t.gridy;
					if (sameTileset(ax, ay - 1, t.tileset)) mask |= 1;
					if (sameTileset(ax + 1, ay, t.tileset)) mask |= 2;
					if (sameTileset(ax, ay + 1, t.tileset)) mask |= 4;
					if (sameTileset(ax - 1, ay, t.tileset)) mask |= 8;
					t.tile = t.baseTile + 16 * mask;
					if (redraw) t.m.setQuadFrame(t.tile, 16, false, true);
				}
			}
		}

		private static boolean sameTileset(int ax, int ay, int tileset) {
			// Negative cells are rejected because integer division and remainder round toward
			// zero: ax -1 would map to chunk 0, cell -1.
			if (ax < 0 || ay < 0) return false;
			// Cells past the right or bottom of the map find no chunk and count as empty.
			getChunkByGrid(ax / gridTileRows, ay / gridTileRows);
			if (chk == null) return false;
			Tile t = chk.tileAt(ax % gridTileRows, ay % gridTileRows);
			return t != null && t.tileset == tileset;
		}
	}

	public static class Loader {
		/**
		 * Start value of the level timer in seconds; update counts timeLeft down from it.
		 */
		public static int timerStart = 200;
		public static int levelTheme = 0;
		public static boolean autoScroll = false;

		public static void setLevelTheme(int t, boolean apply) {
			levelTheme = t;
			// apply true refreshes the background at once.
			if (apply) Background.show(1);
		}

		public static void queueSetLevelTheme(int t) {
			// Queued so the change runs on the GL thread, where it also marks the map changed.
			enqueue(Q_THEME, t);
		}

		public static void createTileMap(int rows, int cols, int tileRows, boolean floor, boolean fitScreen) {
			Chunk.gridRows = rows;
			Chunk.gridColumns = cols;
			Chunk.gridTileRows = tileRows;
			// Example: H = 720 with one row of 12 tiles gives tileScale 60, so four chunks are
			// 2880 pixels wide.
			if (fitScreen) Chunk.tileScale = MyGLRenderer.scr_height / (rows * tileRows);
			loadTilesets();
			for (int gy = 0; gy < rows; gy++) {
				for (int gx = 0; gx < cols; gx++) new Chunk(gx, gy);
			}
			// Bounds are set before the floor is added, for the camera and auto-scroll.
			Chunk.update();
			if (floor) {
				float ts = Chunk.tileScale;
				for (Chunk c : Chunk.chunks) {
					if (c.gridy != rows - 1) continue;
					// The floor fills the bottom row of the last chunk row; cell centres are
					// passed so the floor division lands inside cell x.
					for (int x = 0; x < tileRows; x++) c.addTile(0, 0, c.minx + (x + 0.5f) * ts, c.miny + (tileRows - 0.5f) * ts, ts);
				}
			}
			Chunk.applyRulesets(true);
			// The cursor is remade at the new tile size.
			if (cursor != null && cursor.scl != Chunk.tileScale) {
				UIElement.remove(cursor);
				cursor = icon(cursorTex, 0, 0, Chunk.tileScale);
			}
		}

		/** The tileset textures, under maps/ (or the texture variant's folder). */
		static void loadTilesets() {
			for (int i = 0; i < 4; i++) {
				// The previous texture is unloaded first; tileMat must already exist.
				if (tilesetTex[i] != null) tilesetTex[i].unload();
				tilesetTex[i] = new Texture(OpenGLES20Activity.context, "maps/tileset" + i + ".png", 0, 0, 0);
				tileMat[i].texture[0] = tilesetTex[i];
			}
		}

		public static void clearTileMap() {
			for (Chunk c : Chunk.chunks) {
				// Tile meshes are taken out of the scene before the chunk list is cleared.
				for (Tile t : c.tiles) Scene.remove(t.m);
			}
			Chunk.chunks.clear();
			Chunk.chk = null;
			// With no chunks left, Chunk.update sets all bounds to 0.
			Chunk.update();
		}
	}

	public static class Background {
		private static Mesh quad;
		private static Material mat;

		static void create() {
			mat = material(bgTex[0]);
			quad = Mesh.makeQuad(mat, 1);
			// noScroll2D keeps the background still while the map scrolls; it is scaled to the
			// screen with its left edge at 0 and centred vertically.
			quad.noScroll2D = true;
			quad.setScale(MyGLRenderer.scr_width, MyGLRenderer.scr_height, 1);
			quad.setPosition2D(0, MyGLRenderer.scr_height * 0.5f);
		}

		/** The current theme's background on or off. */
		public static void show(int on) {
			// levelTheme picks one of the 16 background textures.
			mat.texture[0] = bgTex[Loader.levelTheme];
			quad.setVisible(on);
		}
	}

	public static class Demo {
		public static float scr_width, scr_height, scr_centreX, scr_centreY;
		public static int maxBFrame = -1;
		public static int BFrame = -1;
		public static long[] BFrame_millisecs = new long[0], BFrame_cycles = new long[0];
		public static float[] BFrame_delta = new float[0];
		public static int[] BFrame_lft = new int[0], BFrame_rgt = new int[0], BFrame_btn1 = new int[0], BFrame_btn2 = new int[0];
		public static int[] BFrame_lft_sticky = new int[0], BFrame_rgt_sticky = new int[0], BFrame_btn1_sticky = new int[0];
	}

	// ---------------------------------------------------------------------------------------
	// cards

	/**
	 * A card is a set of UI elements, one group per page: group 100 + card * 10 + page.
	 */
	public static class MenuCard {
		/**
		 * currentCard is -1 when no card is shown. gotTouchables tells whether the shown page has
		 * any pointer targets.
		 */
		public static int currentCard = -1;
		public static int currentPage = 0;
		public static boolean gotTouchables = false;
		/**
		 * All card elements, searched by pointerTargets; selectors and selectorLabels are parallel
		 * lists.
		 */
		static ArrayList<UIElement> elements = new ArrayList<UIElement>();
		private static ArrayList<UIElement> selectors = new ArrayList<UIElement>();
		private static ArrayList<String> selectorLabels = new ArrayList<String>();
		static float W, H;

		static int group(int card, int page) {
			// Example: card 3 page 0 is group 130, card 10 page 0 is group 200.
			return 100 + card * 10 + page;
		}

		private static UIElement add(UIElement e) {
			elements.add(e);
			return e;
		}

		private static UIElement label(String res, float y, int card, int page) {
			String s = UIElement.getStringResource(res);
			return add(text(s, W * 0.5f, H * y, txt, s.length(), group(card, page)));
		}

		private static void column(int[] ids, String[] res, float y, float step, int card, int page) {
			for (int i = 0; i < ids.length; i++) {
				add(button(ids[i], res[i], W * 0.5f, H * (y + step * i), txt, group(card, page)));
			}
		}

		private static void row(int[] ids, String[] res, float y, int card, int page) {
			for (int i = 0; i < ids.length; i++) {
				// Buttons are spread evenly across the width: button i of n sits at W * (i + 1) /
				// (n + 1).
				add(button(ids[i], res[i], W * (i + 1) / (ids.length + 1), H * y, txt, group(card, page)));
			}
		}

		/** Buttons whose text shows a setting, written by updateSelectorValues. */
		private static void selectors(int[] ids, String[] res, float y, int card, int page) {
			for (int i = 0; i < ids.length; i++) {
				// Selectors stand 10% of the height apart and hold 22 characters for label plus
				// value; the plain label is kept so the value can be rewritten.
				UIElement e = add(text(UIElement.getStringResource(res[i]), W * 0.5f, H * (y + 0.1f * i), txt, 22, group(card, page)));
				e.setTouchable(ids[i], txt * 0.2f);
				selectors.add(e);
				selectorLabels.add(UIElement.getStringResource(res[i]));
			}
		}

		private static void grid(int firstID, String prefix, float y, int card) {
			for (int i = 0; i < 16; i++) {
				String s = prefix + (i + 1);
				// Sixteen cells in two rows of eight at x = W * (column + 1) / 9, with IDs firstID
				// to firstID + 15 and labels such as "T1" to "T16".
				UIElement e = add(text(s, W * ((i % 8) + 1) / 9, H * (y + 0.12f * (i / 8)), txt, s.length(), group(card, 0)));
				e.setTouchable(firstID + i, txt * 0.2f);
			}
		}

		static void create(float w, float h) {
			W = w;
			H = h;
			int[] opt = {101, 102, 103, 104};
			String[] optRes = {"opt_pad", "opt_hud", "opt_sound", "opt_music"};
			// Card 0 page 0 (the pause card) and page 1 (options from the title) share selector
			// IDs 101 to 104, so both show the same settings.
			selectors(opt, optRes, 0.2f, 0, 0);
			row(new int[]{105, 106, 107}, new String[]{"opt_restart", "opt_quit", "opt_resume"}, 0.75f, 0, 0);
			selectors(opt, optRes, 0.2f, 0, 1);
			row(new int[]{108}, new String[]{"close"}, 0.75f, 0, 1);

			// Card 1 page 1 is the title menu: play, the mode label with prev and next, the four
			// mode buttons and options, privacy, back and exit.
			label("app_name", 0.15f, 1, 1);
			add(button(98, "play", W * 0.5f, H * 0.3f, txt, group(1, 1)));
			titleModeLabel = add(text("", W * 0.5f, H * 0.42f, txt, 20, group(1, 1)));
			add(button(122, "prev", W * 0.25f, H * 0.42f, txt, group(1, 1)));
			add(button(123, "next", W * 0.75f, H * 0.42f, txt, group(1, 1)));
			row(new int[]{109, 110, 111, 112}, new String[]{"mode_0", "mode_1", "mode_2", "mode_3"}, 0.56f, 1, 1);
			row(new int[]{99, 100, 121, 124}, new String[]{"options", "privacy", "back", "exit"}, 0.8f, 1, 1);

			// Card 2 page 1 is the privacy notice; page 0 holds the consent switches.
			label("privacy_notice", 0.3f, 2, 1);
			row(new int[]{702, 701}, new String[]{"privacy_policy", "privacy_choices"}, 0.7f, 2, 1);
			selectors(new int[]{704, 705}, new String[]{"consent_metrics", "consent_ads"}, 0.25f, 2, 0);
			row(new int[]{700, 703}, new String[]{"privacy_policy", "accept"}, 0.7f, 2, 0);

			// Card 3 is the editor's level settings, card 4 the unsaved-changes prompt.
			grid(400, "T", 0.25f, 3);
			selectors(new int[]{599}, new String[]{"auto_scroll"}, 0.55f, 3, 0);
			row(new int[]{597, 598}, new String[]{"save", "exit_editor"}, 0.8f, 3, 0);

			label("unsaved", 0.35f, 4, 0);
			row(new int[]{601, 602}, new String[]{"save_exit", "exit_no_save"}, 0.65f, 4, 0);

			// Card 7 is the trophy grid, IDs 300 to 315 that Trophies.refresh reads.
			grid(300, "#", 0.2f, 7);
			Trophies.descriptor = add(text("", W * 0.5f, H * 0.48f, txt, 30, group(7, 0)));
			add(button(298, "ok", W * 0.5f, H * 0.6f, txt, group(7, 0)));
			row(new int[]{316, 317, 299}, new String[]{"sign_in", "achievements", "close"}, 0.8f, 7, 0);

			// Card 9 shows a mode's intro text, filled by showIntroCard.
			introName = add(text("", W * 0.5f, H * 0.3f, txt, 20, group(9, 0)));
			introText = add(text("", W * 0.5f, H * 0.45f, txt * 0.8f, 44, group(9, 0)));
			add(button(833, "ok", W * 0.5f, H * 0.7f, txt, group(9, 0)));

			// Card 10 holds the selectors that actions 14 to 18 change.
			selectors(new int[]{824, 825, 826, 827, 828}, new String[]{"more_boost", "more_quality", "more_variant", "more_fixed", "more_look"}, 0.12f, 10, 0);
			row(new int[]{829, 830, 831, 832}, new String[]{"share", "rate", "website", "close"}, 0.8f, 10, 0);
		}

		static UIElement titleModeLabel, introName, introText;

		/**
		 * onOff 1 shows the page (hiding the card that was current), 0 hides it, -1 toggles the
		 * card. instant 1 switches without sliding.
		 */
		public static void showCard(int card, int onOff, int page, int instant) {
			// Toggle: if the card is current it is hidden at its current page, otherwise shown at
			// the given page.
			if (onOff == -1) {
				if (currentCard == card) {
					onOff = 0;
					page = currentPage;
				} else {
					onOff = 1;
				}
			}
			if (onOff == 1) {
				// Only one card is shown at a time: the current page is hidden first.
				if (currentCard > -1) UIElement.setGroupOn(group(currentCard, currentPage), 0, instant);
				UIElement.setGroupOn(group(card, page), 1, instant);
				currentCard = card;
				currentPage = page;
				// Showing card 2 records that consent has been seen.
				if (card == 2) build_consentSeen = true;
				if (card == 7) Trophies.refresh();
				gotTouchables = !pointerTargets().isEmpty();
				// The pointer restarts at the first target of the new page.
				pointerIndex = 0;
				placePointer(pointerTarget());
				updateSelectorValues();
			} else {
				// Hiding card 0 saves the settings.
				if (card == 0) FileIO.saveSettings(OpenGLES20Activity.context);
				UIElement.setGroupOn(group(card, page), 0, instant);
				// currentCard is cleared only when the hidden page was the one shown.
				if (currentCard == card && currentPage == page) {
					currentCard = -1;
					gotTouchables = false;
				}
			}
		}

		private static String onOff(boolean on) {
			return UIElement.getStringResource(on ? "on" : "off");
		}

		/** Rewrites the value shown on every selector button from its setting. */
		public static void updateSelectorValues() {
			for (int i = 0; i < selectors.size(); i++) {
				UIElement e = selectors.get(i);
				String v;
				switch (e.touchID) {
					case 101: v = String.valueOf(config_dpadScalePreset); break;
					// Example: 0.75 shows as 75%.
					case 102: v = (int) (config_HUDVisibility * 100 + 0.5f) + "%"; break;
					case 103: v = onOff(config_mute_sfx == 0); break;
					case 104: v = onOff(config_mute_bgm == 0); break;
					case 704: v = onOff(build_consentMetrics); break;
					case 705: v = onOff(build_consentPersonalizedAds); break;
					case 599: v = onOff(Loader.autoScroll); break;
					case 824: v = onOff(config_audio_boost == 1); break;
					case 825: v = String.valueOf(config_texture_quality_preset); break;
					case 826: v = config_textureVariant.equals("") ? "-" : config_textureVariant; break;
					case 827: v = onOff(config_dpadFixedPosition == 1); break;
					// Only selector 828, the look sensitivity, falls through here.
					default: v = String.valueOf(config_gamepadLookSensitive); break;
				}
				e.setString(selectorLabels.get(i) + " " + v, 0);
			}
			if (titleModeLabel != null) {
				// The title menu's mode label gets a locked suffix while the mode is closed.
				titleModeLabel.setString(UIElement.getStringResource("mode_" + mode) + (game_modeUnlocked[mode] ? "" : " " + UIElement.getStringResource("locked")), 0);
			}
		}

		/** Shows on or off on switch id of card. */
		public static void setSwitchSelector(int card, int id, int value) {
			for (int i = 0; i < selectors.size(); i++) {
				UIElement e = selectors.get(i);
				// The card is decoded from the group: group 200 gives (200 - 100) / 10 = 10; only
				// that card's copy of the switch is written.
				if (e.touchID == id && (e.group - 100) / 10 == card) e.setString(selectorLabels.get(i) + " " + onOff(value == 1), 0);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// screens

	public static class TitleScreen {
		/**
		 * state 0 is tap-to-start, 1 the title menu.
		 */
		public static int state = 0;
		public static boolean canTapMenu = false;
		public static int[] game_modeGotMedal = {-1, -1, -1, -1};

		/** Stage 0 shows "tap to start", stage 1 the title menu (card 1 page 1). */
		public static void show(int stage, int instant) {
			state = stage;
			// Both stages count as the title: gameState -1 and no scroll.
			gameState = -1;
			Scene.scroll2Dx = 0;
			Scene.scroll2Dy = 0;
			if (stage == 0) {
				if (MenuCard.currentCard > -1) MenuCard.showCard(MenuCard.currentCard, 0, MenuCard.currentPage, instant);
				UIElement.setGroupOn(GROUP_TITLE, 1, instant);
			} else {
				UIElement.setGroupOn(GROUP_TITLE, 0, instant);
				MenuCard.showCard(1, 1, 1, instant);
			}
		}

		static void update() {
			// A touch on tap-to-start with no card open opens the menu; menu taps stay blocked
			// until every touch is released, so the same tap cannot also press a menu button.
			if (gameState == -1 && state == 0 && ctrl_touch > 0 && MenuCard.currentCard == -1) {
				show(1, 0);
				canTapMenu = false;
			}
			if (!canTapMenu && ctrl_touch == 0) canTapMenu = true;
		}

		public static void queueMenubutton(int n) {
			// Taps are dropped while blocked.
			if (canTapMenu) enqueue(Q_MENU, n);
		}

		static void doMenubutton(int n) {
			switch (n) {
				case 0:
					// Play needs the mode unlocked or the unlock purchase; otherwise the play
					// button (ID 98) shakes.
					if (game_modeUnlocked[mode] || build_purchasedIAPUnlockModes) {
						MenuCard.showCard(1, 0, 1, 0);
						gameState = 2;
						LevelSelect.open();
					} else {
						UIElement.getByTouchID(98, false).shake();
					}
					break;
				case 1:
					MenuCard.showCard(0, 1, 1, 0);
					break;
				case 2:
					MenuCard.showCard(2, 1, 0, 0);
					break;
				case 3: case 4: case 5: case 6:
					// Buttons 3 to 6 pick modes 0 to 3.
					mode = n - 3;
					break;
				case 7:
					show(0, 0);
					break;
				case 8:
					// Previous mode with wrap: 0 gives 3.
					mode = (mode + 3) % 4;
					break;
				case 9:
					mode = (mode + 1) % 4;
					break;
				case 10:
					OpenGLES20Activity.thisActivity.finish();
					break;
			}
			// Every button refreshes the selectors and the mode label.
			MenuCard.updateSelectorValues();
		}
	}

	public static class LevelSelect {
		/**
		 * Values: 0 locked, 1 open, 2 done; only the first level of each mode starts open.
		 */
		public static int[] levelState = {1, 0, 0, 0, 0, 0, 0, 0};
		public static int[] levelState_challenge = {1, 0, 0, 0, 0, 0, 0, 0};
		public static int[] levelState_coindash = {1, 0, 0, 0, 0, 0, 0, 0};
		public static int[] levelState_edit = {1, 0, 0, 0, 0, 0, 0, 0};
		/**
		 * Page 0 shows levels 0 to 3, page 1 levels 4 to 7.
		 */
		private static int page = 0;
		private static UIElement[] levelButtons = new UIElement[8];
		private static UIElement title;

		static void create(float W, float H) {
			for (int i = 0; i < 8; i++) {
				// x depends on i % 4, so both pages use the same four places; IDs 1000 to 1007,
				// group -1, switched by showPage.
				levelButtons[i] = text(UIElement.getStringResource("level"), W * (0.2f + 0.2f * (i % 4)), H * 0.45f, txt, 10, -1);
				levelButtons[i].setTouchable(1000 + i, txt * 0.2f);
			}
			title = text("", W * 0.5f, H * 0.15f, txt, 20, GROUP_NAV);
			add(200, "prev", W * 0.05f, H * 0.45f);
			add(201, "next", W * 0.95f, H * 0.45f);
			int[] ids = {202, 203, 204, 205, 207, 208};
			String[] res = {"back", "options", "trophies", "privacy", "more", "intro"};
			for (int i = 0; i < ids.length; i++) add(ids[i], res[i], W * (i + 1) / (ids.length + 1), H * 0.85f);
		}

		private static void add(int id, String res, float x, float y) {
			button(id, res, x, y, txt, GROUP_NAV);
		}

		static void open() {
			page = 0;
			title.setString(UIElement.getStringResource("mode_" + mode), 0);
			// The first open of a mode shows its intro card once and saves that it was seen.
			if (game_modeNew[mode]) {
				game_modeNew[mode] = false;
				FileIO.saveGameData(OpenGLES20Activity.context);
				showIntroCard(true);
			} else {
				hideNavigation(false);
				showPage(1);
			}
			OpenGLES20Activity.showInGameBannerAd(true);
		}

		/** 1 shows the current page's level buttons, 0 hides them all. */
		public static void showPage(int on) {
			int[] states = levelStates();
			for (int i = 0; i < 8; i++) {
				UIElement e = levelButtons[i];
				// Locked levels read "locked", the others "level" and their number.
				String s = states[i] == 0 ? UIElement.getStringResource("locked") : UIElement.concatString(UIElement.getStringResource("level"), i + 1);
				e.setString(s, 0);
				float c = states[i] == 0 ? 0.5f : 1.0f;
				// Locked grey at 0.5, done tinted with blue at 0.3, open white.
				e.setColor(c, c, states[i] == 2 ? 0.3f : c);
				// A button shows only when on is 1 and it is on the current page: on page 1, i / 4
				// == 1 for levels 4 to 7.
				e.setOn(on == 1 && i / 4 == page ? 1 : 0, 0);
			}
		}

		public static void nextPage() {
			// Pages are clamped to 0 and 1.
			page = Math.min(1, page + 1);
			showPage(1);
		}

		public static void prevPage() {
			page = Math.max(0, page - 1);
			showPage(1);
		}

		public static void hideNavigation(boolean hide) {
			UIElement.setGroupOn(GROUP_NAV, hide ? 0 : 1, 0);
		}

		/** 0: back to the title menu; 1: start level n if it is open. */
		public static void closeWithIntent(int intent, int n) {
			if (intent == 0) {
				showPage(0);
				hideNavigation(true);
				OpenGLES20Activity.showInGameBannerAd(false);
				TitleScreen.show(1, 0);
			} else if (n >= 0 && n < 8) {
				// A locked level shakes its button instead of starting.
				if (levelStates()[n] == 0) {
					levelButtons[n].shake();
				} else {
					startLevel(n);
				}
			}
		}

		/** A level whose time ran out counts as done: the next level and mode open. */
		static void levelDone() {
			int[] states = levelStates();
			// The level is marked done and the next one opened; mode < 3 keeps the unlocked mode
			// index within the four modes.
			states[level] = 2;
			if (level < 7 && states[level + 1] == 0) states[level + 1] = 1;
			if (mode < 3) game_modeUnlocked[mode + 1] = true;
			FileIO.saveGameData(OpenGLES20Activity.context);
			// An instant full fade lets updateFader run action 3, leaving the level, at once.
			fadeToBlack(1, 1.0f, 1);
			pendingFadeAction = 3;
		}

		public static void doSocialButton(int n) {
			switch (n) {
				// 3 opens trophies (card 7), 4 options (card 0 page 1), 6 privacy (card 2 page 0),
				// 0 card 10, and 5 the intro; the level page and navigation are hidden first.
				case 3: case 4: case 6: case 0: case 5:
					showPage(0);
					hideNavigation(true);
					if (n == 3) MenuCard.showCard(7, 1, 0, 0);
					else if (n == 4) MenuCard.showCard(0, 1, 1, 0);
					else if (n == 6) MenuCard.showCard(2, 1, 0, 0);
					else if (n == 0) MenuCard.showCard(10, 1, 0, 0);
					else showIntroCard(true);
					break;
				case 7:
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					// The shared text ends with a store link built from the app's package name.
					share.putExtra(Intent.EXTRA_TEXT, UIElement.getStringResource("share_text") + " market://details?id=" + OpenGLES20Activity.context.getPackageName());
					OpenGLES20Activity.thisActivity.startActivity(share);
					break;
				case 10:
					OpenGLES20Activity.openUrl("market://details?id=" + OpenGLES20Activity.context.getPackageName());
					break;
				case 9:
					OpenGLES20Activity.openUrl(UIElement.getStringResource("url_website"));
					break;
			}
		}

		public static void showIntroCard(boolean show) {
			if (show) {
				showPage(0);
				hideNavigation(true);
				// The intro card shows the current mode's name and description.
				MenuCard.introName.setString(UIElement.getStringResource("mode_" + mode), 0);
				MenuCard.introText.setString(UIElement.getStringResource("mode_desc_" + mode), 0);
				MenuCard.showCard(9, 1, 0, 0);
			} else {
				MenuCard.showCard(9, 0, 0, 0);
				hideNavigation(false);
				showPage(1);
			}
		}
	}

	public static class Trophies {
		/**
		 * Parallel arrays for 16 trophies, indexed as in the grid on card 7.
		 */
		public static String[] name = new String[16];
		public static int[] cnt = new int[16];
		public static boolean[] got = new boolean[16];
		static UIElement descriptor;

		public static void awardTrophy(int i) {
			// Every award is counted, but the unlock happens only the first time.
			cnt[i]++;
			if (got[i]) return;
			got[i] = true;
			GamesSignIn.unlockAchievement(i);
			// The label, sound and save run only after loadAssets; the label stays for 60 delta
			// units, about two seconds.
			if (gotAssets == 1) {
				trophyLabel.setOn(1, 0);
				trophyLabelTime = 60;
				sm.playSound(51, 1.0f);
				FileIO.saveGameData(OpenGLES20Activity.context);
			}
		}

		/** Got trophies show brighter on the card. */
		static void refresh() {
			for (int i = 0; i < 16; i++) {
				// Got trophies show at full brightness with blue at 0.3, the others at 0.4.
				UIElement e = UIElement.getByTouchID(300 + i, false);
				float c = got[i] ? 1.0f : 0.4f;
				e.setColor(c, c, got[i] ? 0.3f : c);
			}
		}

		/** on 1 shows trophy i's name and whether it is got; 0 hides the description. */
		public static void showTrophyDescriptor(int on, int i) {
			if (on == 1) {
				// The text is the trophy's name and its got or not-got status, separated by a
				// dash.
				descriptor.setString(name[i] + " - " + UIElement.getStringResource(got[i] ? "got" : "not_got"), 0);
			} else {
				descriptor.setString("", 0);
			}
		}
	}
}
