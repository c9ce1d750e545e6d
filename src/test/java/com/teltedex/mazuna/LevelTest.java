package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {

	/** Level select of a mode, unlocked as after the modes before it. */
	private static Host toLevelSelect(int modeButton) {
		Host h = Host.start();
		h.tapID(701);
		h.tapID(703);
		Game.game_modeUnlocked[modeButton - 109] = true;
		h.tapID(modeButton);
		h.tapID(98);
		h.tapID(833);
		return h;
	}

	@Test
	public void aBuiltInLevelCountsDownAndWhenTimeRunsOutTheNextLevelAndModeOpen() {
		Host h = toLevelSelect(109);
		h.tapID(1000);
		assertEquals("FIRST STEPS", Game.levelName);
		assertEquals(20, Game.Loader.timerStart);
		assertEquals(1, Game.Loader.levelTheme);
		assertTrue(Host.showsText("FIRST STEPS"));
		// the saved frames: cell 1,11 has floor tiles of its tileset left and right
		for (Game.Tile t : Game.Chunk.chunks.get(0).tiles) {
			if (t.gridx == 1 && t.gridy == 11) assertEquals(160, t.tile);
		}
		h.frames(300);
		assertEquals(1, Game.gameState);
		assertEquals(0, Game.LevelSelect.levelState[1]);
		h.frames(320);
		assertEquals(2, Game.gameState);
		assertEquals(2, Game.LevelSelect.levelState[0]);
		assertEquals(1, Game.LevelSelect.levelState[1]);
		assertTrue(Game.game_modeUnlocked[1]);
		assertTrue(Host.showsText("LEVEL 2"));

		// a level with no map of its own gets a new one with a floor and the default timer
		h.tapID(1001);
		assertEquals(200, Game.Loader.timerStart);
		assertEquals(48, Game.Chunk.chunks.get(0).tiles.size() * 4);
	}

	@Test
	public void autoScrollMovesTheViewRightUntilTheMapEndIsOnScreen() throws Exception {
		Host h = toLevelSelect(111);
		h.tapID(1000);
		assertTrue(Game.Loader.autoScroll);
		float x = Scene.scroll2Dx;
		h.frames(30);
		assertEquals(x - 60.0f, Scene.scroll2Dx, 3.0f);
		java.lang.reflect.Field timeLeft = Game.class.getDeclaredField("timeLeft");
		timeLeft.setAccessible(true);
		timeLeft.setFloat(null, 200);
		h.frames(30 * 30);
		assertEquals(Host.W - Game.Chunk.chunkMaxx, Scene.scroll2Dx, 0.01f);
	}
}
