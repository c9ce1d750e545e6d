/*
 * Exercises FileIO's readers and writers. The mesh, animation, scene and text tests build
 * little-endian asset files with Data and serve them through Data.context(), then check what lands
 * in Mesh, Scene, Paths, Light and Animation. The save tests write and read files in the app's
 * external files directory, some of them hand-made big-endian files in older versions. Each test
 * starts from Host.reset, with the application set as the context of both the activity and the
 * view.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileIOTest {
	private Context app;

	@Before
	public void fresh() {
		// The game's state lives in statics, so each test resets them before pointing the context
		// fields at the application.
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		OpenGLES20Activity.context = app;
		MyGLSurfaceView.context = app;
	}

	/**
	 * The directory the save tests expect FileIO to use, as the existence checks confirm.
	 */
	private File file(String name) {
		return new File(app.getExternalFilesDir(null), name);
	}

	@Test
	public void loadMeshReadsOneMeshWithItsBufferAndTexture() throws Exception {
		// One mesh at (1, 2, 3) holding one unit triangle and textured with tex.png, which is a
		// copy of one of the game's images.
		Data.mesh("IDX200", "tex.png", new Object[]{"box", "", 1f, 2f, 3f}).as("t/box.dpx");
		Data.asset("t/tex.png", "hud/pause.png");
		// An empty prefix leaves names unchanged, and the texture filename comes back joined to
		// the directory "t/".
		Mesh m = FileIO.loadMesh("t/", "box.dpx", "", Data.context());
		assertEquals("box", m.name);
		assertEquals(1.0f, m.x, 0);
		assertEquals(3.0f, m.z, 0);
		assertEquals(1, m.mbuffers.size());
		assertEquals(3, m.mbuffers.get(0).vcnt);
		assertEquals(1, m.mbuffers.get(0).tcnt);
		// The triangle spans 0 to 1, so bounds[1] is 1.
		assertEquals(1.0f, m.bounds[1], 1e-5f);
		assertEquals("t/tex.png", m.mbuffers.get(0).material.texture[0].filename);
	}

	@Test
	public void loadMeshJoinsAGroupUnderOneRootAndAddsParentOffsets() throws Exception {
		// Two meshes, with hand naming arm as its parent; the prefix "p1_" is added to each mesh
		// name and to parentName.
		Data.mesh("IDX200", "", new Object[]{"arm", "", 2f, 0f, 0f}, new Object[]{"hand", "arm", 1f, 0f, 0f}).as("t/body.dpx");
		Mesh root = FileIO.loadMesh("t/", "body.dpx", "p1_", Data.context());
		// The file gets a root mesh named after it, and both meshes hang from that root. Hand's x
		// is its own 1 plus arm's 2.
		assertEquals("body.dpx", root.name);
		Mesh arm = Scene.findMesh("p1_arm");
		Mesh hand = Scene.findMesh("p1_hand");
		assertSame(root, arm.parent);
		assertSame(root, hand.parent);
		assertEquals(3.0f, hand.x, 1e-5f);
		assertEquals("p1_arm", hand.parentName);
	}

	@Test
	public void aParentIsTheOneInItsOwnFile() throws Exception {
		// An arm at x 5 from another file is loaded first, yet hand still comes out at 3 rather
		// than 6, so its parent was looked up in b.dpx only.
		Data.mesh("IDX200", "", new Object[]{"arm", "", 5f, 0f, 0f}).as("t/a.dpx");
		Data.mesh("IDX200", "", new Object[]{"arm", "", 2f, 0f, 0f}, new Object[]{"hand", "arm", 1f, 0f, 0f}).as("t/b.dpx");
		Context cx = Data.context();
		FileIO.loadMesh("t/", "a.dpx", "", cx);
		FileIO.loadMesh("t/", "b.dpx", "", cx);
		assertEquals(3.0f, Scene.findMesh("hand").x, 1e-5f);
	}

	@Test
	public void aMeshFilePlacedInASceneGivesItsSettingsToEachOfItsMeshesEveryTime() throws Exception {
		Data.mesh("IDX200", "", new Object[]{"arm", "", 2f, 0f, 0f}, new Object[]{"hand", "", 1f, 0f, 0f}).as("t/body.dpx");
		// A scene that places body.dpx twice: "one" with alpha 128 and colour 0xFFFF0000, and
		// "two" at x 9 with colour -1.
		Data d = new Data().s("SCN", "level").i(0xFF202020);
		d.i(2, 0, 0, 1, 1, 0, 1);
		d.i(0).i(0);
		d.i(2);
		d.i(0).s("one").f(0, 0, 0, 0, 0, 0, 1, 1, 1).i(1).s("body.dpx").i(128, 0, 0xFFFF0000, 0);
		d.i(0).s("two").f(9, 0, 0, 0, 0, 0, 1, 1, 1).i(2).s("body.dpx").i(255, 0, -1, 0);
		d.i(0).i(0);
		d.as("t/level.scn");
		Context cx = Data.context();
		MyGLSurfaceView.context = cx;
		FileIO.loadScene("t/", "level.scn", cx);
		// The first placement's meshes take its alpha of 128/255, get color_override 1 from its
		// colour, and end in area 0, whose bounds grow.
		Mesh arm = Scene.findMesh("arm");
		assertEquals(0, arm.area);
		assertEquals(1, arm.color_override);
		assertEquals(128 / 255f, arm.mbuffers.get(0).material.color_diffuse[3], 1e-4f);
		assertTrue(Scene.areaBounds[0][1] > Scene.areaBounds[0][0]);
		// The second placement of the same file still gives each of its two parts area 1 and one
		// mesh buffer.
		Mesh two = Scene.findMesh("two");
		int parts = 0;
		for (Mesh x : Scene.meshNodes) {
			if (x.parent == two) {
				parts++;
				assertEquals(1, x.area);
				assertEquals(1, x.meshbuffer_cnt);
			}
		}
		assertEquals(2, parts);
	}

	@Test
	public void loadMeshUsesTheCacheAndRejectsBadOrMissingFiles() throws Exception {
		Data.mesh("IDX200", "", new Object[]{"box", "", 0f, 0f, 0f}).as("t/box.dpx");
		Data.mesh("IDX100", "", new Object[]{"box", "", 0f, 0f, 0f}).as("t/old.dpx");
		Context cx = Data.context();
		// A second load of box.dpx shares the first load's buffers and owns none of them
		// (ownsMeshBuffers 0).
		Mesh first = FileIO.loadMesh("t/", "box.dpx", "", cx);
		Mesh second = FileIO.loadMesh("t/", "box.dpx", "", cx);
		assertSame(first.mbuffers, second.mbuffers);
		assertEquals(0, second.ownsMeshBuffers);
		// An IDX100 header gives a mesh with the file's name and no buffers, while a missing file
		// gives null.
		Mesh bad = FileIO.loadMesh("t/", "old.dpx", "", cx);
		assertEquals("old.dpx", bad.name);
		assertTrue(bad.mbuffers.isEmpty());
		assertNull(FileIO.loadMesh("t/", "none.dpx", "", cx));
		// ends four bytes into the first mesh, after its name's length
		Data.files.put("t/cut.dpx", Arrays.copyOf(Data.mesh("IDX200", "", new Object[]{"box", "", 0f, 0f, 0f}).bytes.toByteArray(), 140));
		assertNull(FileIO.loadMesh("t/", "cut.dpx", "", Data.context()));
		try {
			// Three bytes are one short of a float, so readFloatLE throws EOFException.
			FileIO.readFloatLE(new DataInputStream(new ByteArrayInputStream(new byte[]{0, 0, (byte) 0x80})));
			fail();
		} catch (EOFException expected) {
		}
	}

	@Test
	public void animationsAndMorphTargetsLoadForTheirMeshes() throws Exception {
		Data.mesh("IDX200", "", new Object[]{"arm", "", 0f, 0f, 0f}).as("t/arm.dpx");
		// Two tracks, one for arm with a keyframe at frame 3 and one for ghost; only a single
		// keyframe results.
		new Data().s("ANI").i(2).s("arm").i(3).f(1, 2, 3, 270, -90, 0).s("ghost").i(0).f(0, 0, 0, 0, 0, 0).as("t/arm.ani");
		// Two morph targets with vertices of 1 and 2; the first vertex of the second buffer reads
		// 2.
		new Data().s("MOR").i(2, 1).i(0).f(1, 1, 1, 0, 1, 0).i(1).f(2, 2, 2, 0, 1, 0).as("t/arm.mor");
		Context cx = Data.context();
		Mesh arm = FileIO.loadMesh("t/", "arm.dpx", "", cx);
		arm.setScale(2, 2, 2);
		FileIO.loadAnimation(arm, 4, "t/", "arm.ani", "", cx);
		assertEquals(1, Animation.keyframes.size());
		Keyframe k = Animation.keyframes.get(0);
		assertEquals(3, k.frame);
		assertEquals(2.0f, k.x, 0);
		assertEquals(-90.0f, k.rx, 0);
		FileIO.loadMorphAnimation(arm, 1, "t/", "arm.mor", cx);
		assertEquals(2, arm.mobuffers.size());
		assertEquals(2.0f, arm.mobuffers.get(1).vertices[0], 0);
	}

	@Test
	public void loadSceneBuildsAreasNodesSpritesMeshesPathsLightsAndSounds() throws Exception {
		Data.mesh("IDX200", "", new Object[]{"rock", "", 0f, 0f, 0f}).as("t/rock.dpx");
		Data.asset("t/spr.png", "hud/fire.png");
		// The ambient colour 0xFF202020 has 0x20 in each colour byte, and ambient[0] comes out as
		// 0x20/255. Next come two areas, a spawn node, a sprite, five meshes, a light and a sound.
		Data d = new Data().s("SCN", "level").i(0xFF202020);
		d.i(2, 0, 0, 1, 1, 0, 1);
		d.i(1).i(0).s("spawn").f(1, 2, 3, 0, 90, 0).i(1);
		d.i(1).i(0).s("flare").f(0, 1, 0, 0, 0, 0, 2, 2).i(2).s("spr.png").i(12);
		d.i(5);
		// rock1 carries colour -1, so it keeps color_override 0 while still taking alpha 128/255.
		d.i(0).s("rock1").f(5, 0, 0, 0, 0, 0, 1, 1, 1).i(1).s("rock.dpm").i(128, 0, -1, 0);
		d.i(0).s("wall").f(0, 0, 0, 0, 0, 0, 4, 4, 4).i(1).s("_block.dpx").i(255, 0, -1, 0);
		// Among the five meshes, these produce two path nodes, of types 1 and 2, the second with
		// miny 0.5, and set area 0's floor and Paths.floory to 2.5.
		d.i(0).s("floor").f(0, 2, 0, 0, 0, 0, 10, 1, 10).i(1).s("_step.dpx").i(255, 0, -1, 0);
		d.i(0).s("floor").f(0, 8, 0, 0, 0, 0, 10, 1, 10).i(0).s("_step.dpx").i(255, 0, -1, 0);
		d.i(0).s("stair").f(0, 0, 0, 0, 0, 0, 1, 1, 1).i(2).s("_step.dpx").i(255, 0, -1, 0);
		d.i(1).s("sun").i(0, 0xFFFFFFFF).f(10, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0).i(1);
		d.i(1).i(0).s("wind").f(0, 0, 0).i(1).s("wind.ogg").f(3).i(0, 0).f(75, 1).i(0, 0).f(1).i(0, 0, 0);
		d.as("t/level.scn");
		// The scene's sound names wind.ogg, served from a copy of a game sound under
		// audio/ambient; Game.sm is created on the same context before loading.
		Data.asset("audio/ambient/wind.ogg", "audio/sfx/44.ogg");
		Context cx = Data.context();
		MyGLSurfaceView.context = cx;
		Game.sm = new SoundManager(cx);
		FileIO.loadScene("t/", "level.scn", cx);
		assertEquals(2, Scene.area_cnt);
		assertEquals(1, Scene.areavis[0][1]);
		assertEquals(1, Scene.areavis[1][1]);
		assertEquals(1, Scene.useAreaVis);
		Node spawn = Scene.findNode("spawn");
		assertEquals(0, spawn.area);
		assertEquals(90.0f, spawn.ry, 0);
		assertEquals(1, Scene.spriteNodes.size());
		assertEquals(1, Scene.spriteNodes.get(0).area);
		Mesh rock = Scene.findMesh("rock1");
		assertEquals(5.0f, rock.x, 0);
		assertEquals(128 / 255f, rock.mbuffers.get(0).material.color_diffuse[3], 1e-4f);
		assertEquals(0, rock.color_override);
		assertEquals(2.5f, Scene.areaFloor[0], 0);
		assertEquals(2.5f, Paths.floory, 0);
		assertEquals(2, Paths.pathNodes.size());
		assertEquals(1, Paths.pathNodes.get(0).type);
		assertEquals(2, Paths.pathNodes.get(1).type);
		assertEquals(0.5f, Paths.pathNodes.get(1).miny, 0);
		assertEquals(1, Light.lights.size());
		assertEquals(0, Light.lights.get(0).area);
		assertEquals(10.0f, Light.lights.get(0).range, 0);
		assertTrue(Light.areaPoint[0]);
		assertEquals(0x20 / 255f, Light.ambient[0], 1e-5f);
	}

	@Test
	public void loadTextFileTrimsTheText() throws Exception {
		new Data().as("t/empty.txt");
		// Leading and trailing spaces and newlines are removed while inner newlines stay, so "
		// one\ntwo  \n\n" becomes "one\ntwo".
		Data.files.put("t/a.txt", "  one\ntwo  \n\n".getBytes());
		assertEquals("one\ntwo", FileIO.loadTextFile("t/", "a.txt", Data.context()));
	}

	@Test
	public void settingsGameDataAndPrivacyRoundTripAndOldGameDataTakesDefaults() throws Exception {
		// Each value is changed after the save and before the load, so equality proves the load
		// read the file.
		Game.config_HUDVisibility = 0.5f;
		Game.config_dpadScalePreset = 3;
		FileIO.saveSettings(app);
		Game.config_HUDVisibility = 1;
		Game.config_dpadScalePreset = 0;
		FileIO.loadSettings(app);
		assertEquals(0.5f, Game.config_HUDVisibility, 0);
		assertEquals(3, Game.config_dpadScalePreset);

		OpenGLES20Activity.playerID = "p7";
		Game.LevelSelect.levelState_coindash[5] = 2;
		Game.Trophies.cnt[9] = 4;
		Game.build_purchasedIAPUnlockModes = true;
		FileIO.saveGameData(app);
		// Host.reset clears the statics, so the restored player ID, coin-dash state, trophy count
		// and purchase flag can only come from the file; build_enableAds ends false.
		Host.reset();
		OpenGLES20Activity.context = app;
		FileIO.loadGameData(app);
		assertEquals("p7", OpenGLES20Activity.playerID);
		assertEquals(2, Game.LevelSelect.levelState_coindash[5]);
		assertEquals(4, Game.Trophies.cnt[9]);
		assertTrue(Game.build_purchasedIAPUnlockModes);
		assertFalse(Game.build_enableAds);

		Game.build_consentMetrics = true;
		FileIO.savePrivacySettings(app);
		Game.build_consentMetrics = false;
		FileIO.loadPrivacySettings(app);
		assertTrue(Game.build_consentMetrics);

		// version 1: no player, plays, purchase flag or medals
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(file("gamedata.sav")));
		dos.writeInt(1);
		for (int j = 0; j < 4; j++) {
			dos.writeInt(9);
			for (int i = 0; i < 9; i++) dos.writeInt(i == 8 ? 7 : 1);
		}
		for (int j = 0; j < 4; j++) {
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
			for (int i = 0; i < 4; i++) dos.writeInt(0);
			dos.writeBoolean(false);
			dos.writeBoolean(false);
		}
		dos.writeInt(0);
		dos.close();
		// Set to 3 first, so reading -1 after the load shows that the missing medals take their
		// default; only mode 0 comes back unlocked.
		Game.TitleScreen.game_modeGotMedal[2] = 3;
		FileIO.loadGameData(app);
		assertEquals(1, Game.LevelSelect.levelState[7]);
		assertEquals(-1, Game.TitleScreen.game_modeGotMedal[2]);
		assertTrue(Game.game_modeUnlocked[0]);
		assertFalse(Game.game_modeUnlocked[1]);
	}

	@Test
	public void demosCheckTheirFrameCount() throws Exception {
		// Starting from the state Host.reset leaves, slot 1's file is 16 bytes long.
		FileIO.saveDemo(app, 1);
		assertEquals(4 + 8 + 4, file("demo1.vid").length());
		// Two frames, indices 0 and 1, with each array holding one entry per frame. Loading
		// restores them and rewinds BFrame to -1.
		Game.Demo.maxBFrame = 1;
		Game.Demo.BFrame_millisecs = new long[]{10, 20};
		Game.Demo.BFrame_cycles = new long[2];
		Game.Demo.BFrame_delta = new float[]{1, 1.5f};
		Game.Demo.BFrame_lft = new int[]{0, 1};
		Game.Demo.BFrame_rgt = new int[2];
		Game.Demo.BFrame_btn1 = new int[2];
		Game.Demo.BFrame_btn2 = new int[2];
		Game.Demo.BFrame_lft_sticky = new int[2];
		Game.Demo.BFrame_rgt_sticky = new int[2];
		Game.Demo.BFrame_btn1_sticky = new int[2];
		FileIO.saveDemo(app, 2);
		Game.Demo.maxBFrame = -1;
		FileIO.loadDemo(app, 2, false);
		assertEquals(1, Game.Demo.maxBFrame);
		assertEquals(-1, Game.Demo.BFrame);
		assertArrayEquals(new int[]{0, 1}, Game.Demo.BFrame_lft);
		assertEquals(1.5f, Game.Demo.BFrame_delta[1], 0);

		// A hand-written file whose frame count does not check out: loading it takes scr_width 100
		// but keeps maxBFrame at the 1 left by the previous load.
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(file("demo3.vid")));
		dos.writeInt(2);
		dos.writeFloat(100);
		dos.writeFloat(50);
		dos.writeInt(5);
		dos.close();
		FileIO.loadDemo(app, 3, false);
		assertEquals(1, Game.Demo.maxBFrame);
		assertEquals(100.0f, Game.Demo.scr_width, 0);
	}

	@Test
	public void saveSlotsExistenceAndDeletion() throws Exception {
		// Slot 7 is saved as savegame.007. Slot -1 saves too and then reports loadable, unlike
		// slot 8, which was never saved.
		FileIO.saveGame(app, 7);
		FileIO.saveGame(app, -1);
		assertTrue(file("savegame.007").exists());
		assertTrue(FileIO.canLoadGame(app, -1));
		assertFalse(FileIO.canLoadGame(app, 8));
		assertTrue(FileIO.fileExists(app, "savegame.007", false));
		// With its last argument true, fileExists looks among the assets, where level0_0.map is
		// present and level9_9.map is not.
		assertTrue(FileIO.fileExists(app, "level0_0.map", true));
		assertFalse(FileIO.fileExists(app, "level9_9.map", true));
		// deleteFile returns true the first time and false once the file is already gone.
		assertTrue(FileIO.deleteFile(app, "savegame.007"));
		assertFalse(FileIO.deleteFile(app, "savegame.007"));
		assertNotNull(FileIO.loadTextFile("shaders/stock/", "default2D.vert", app));
	}
}
