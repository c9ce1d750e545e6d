/*
 * Drives the level editor through Host taps and drags, then checks the map it builds by reading
 * back Game.Chunk.chunks. A map cell is the chunk grid times 12 plus the tile grid. At zero
 * scroll, the touch coordinates used fall on cells 60 pixels wide; for example, x 340 is in cell
 * 5. The tests cover drawing, erasing, neighbour framing, the palette, saving and reloading custom
 * maps, old map files, scissor clipping, the unsaved-changes prompt, clearing and camera
 * scrolling.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/** Opens custom level 0 in the editor; mode 3 is unlocked as after the modes before it. */
	private static Host toEditor() {
		Host h = Host.start();
		h.tapID(701);
		h.tapID(703);
		Game.game_modeUnlocked[3] = true;
		h.tapID(112);
		h.tapID(98);
		h.tapID(833);
		h.tapID(1000);
		return h;
	}

	/** Every tile of the map as "gx,gy,tileset,baseTile" in map cells. */
	private static List<String> tiles() {
		List<String> list = new ArrayList<String>();
		for (Game.Chunk c : Game.Chunk.chunks) {
			for (Game.Tile t : c.tiles) {
				// Removed tiles stay in their chunk's list, so they are skipped here.
				if (!t.removed) list.add((c.gridx * 12 + t.gridx) + "," + (c.gridy * 12 + t.gridy) + "," + t.tileset + "," + t.baseTile);
			}
		}
		// Sorting makes two maps compare equal whatever their chunk order. The sort is by text, so
		// "15,4,2,7" comes before "5,2,0,2".
		java.util.Collections.sort(list);
		return list;
	}

	/** Every tile's shown frame, in the order of tiles(). */
	private static List<Integer> frames() {
		List<Integer> list = new ArrayList<Integer>();
		for (String s : tiles()) {
			String[] c = s.split(",");
			// Each frame is looked up by the cell in the sorted strings, so the list follows the
			// order of tiles().
			list.add(tileAt(Integer.parseInt(c[0]), Integer.parseInt(c[1])).tile);
		}
		return list;
	}

	private static Game.Tile tileAt(int gx, int gy) {
		for (Game.Chunk c : Game.Chunk.chunks) {
			for (Game.Tile t : c.tiles) {
				// Returns the first non-removed tile in the cell, or null when there is none.
				if (!t.removed && c.gridx * 12 + t.gridx == gx && c.gridy * 12 + t.gridy == gy) return t;
			}
		}
		return null;
	}

	@Test
	public void aDrawnMapIsSavedAndLoadedBackWithItsThemeTimerAndAutoScroll() {
		Host h = toEditor();
		assertEquals(1, Game.gameState);
		assertEquals(1, Game.editMode);
		assertTrue(Host.shows(800) && Host.shows(803));
		// 800 switches to drawing (editType 1). Page 2 is drawn at (100, 100), which is cell (1,
		// 1), then page 0 at (340, 160), which is cell (5, 2).
		h.tapID(800);
		assertEquals(1, Game.editType);
		h.tapID(921);
		assertEquals(2, Game.editTilePage);
		h.tap(100, 100);
		h.tapID(805);
		assertEquals(0, Game.editTilePage);
		h.tap(340, 160);
		List<String> drawn = tiles();
		List<Integer> framesDrawn = frames();
		assertTrue(drawn.contains("1,1,2,2"));
		assertTrue(drawn.contains("5,2,0,2"));
		h.tapID(1);
		assertEquals(3, Game.MenuCard.currentCard);
		// The taps after card 3 switch auto scroll on and save, after which both levelState_edit
		// entries are 1.
		h.tapID(405);
		h.tapID(599);
		assertTrue(Host.showsText("AUTO SCROLL: ON"));
		h.tapID(597);
		assertTrue(h.file("custom0.map").exists());
		assertEquals(1, Game.LevelSelect.levelState_edit[0]);
		assertEquals(1, Game.LevelSelect.levelState_edit[1]);

		h.tapID(598);
		assertEquals(2, Game.gameState);
		assertTrue(Game.Chunk.chunks.isEmpty());
		// Theme and auto scroll are moved away from the saved values, so the reload itself must
		// restore theme 5, auto scroll and timer 200 from custom0.map. The restart then checks
		// that levelState_edit survives.
		Game.Loader.setLevelTheme(0, false);
		Game.Loader.autoScroll = false;
		h.tapID(1000);
		assertEquals(drawn, tiles());
		assertEquals(framesDrawn, frames());
		assertEquals(5, Game.Loader.levelTheme);
		assertTrue(Game.Loader.autoScroll);
		assertEquals(200, Game.Loader.timerStart);
		h.restart();
		assertEquals(1, Game.LevelSelect.levelState_edit[1]);
	}

	@Test
	public void aDragDrawsAndErasesEachCellOnce() {
		Host h = toEditor();
		h.tapID(800);
		int before = tiles().size();
		// A 300-pixel drag in 20 steps crosses cells 1 to 6 on row 4 and must add each cell once,
		// six tiles in all.
		h.drag(70, 250, 370, 250, 20);
		assertEquals(before + 6, tiles().size());
		for (int x = 1; x <= 6; x++) assertTrue(tileAt(x, 4) != null);
		h.tapID(801);
		assertEquals(-1, Game.editType);
		// The sentinel is a value no erase would leave, so the assertions prove the erase ran and
		// that its last cell was (4, 4). Erasing cells 1 to 4 leaves two of the six.
		Game.Chunk.lastDelGridX = -9999;
		h.drag(70, 250, 250, 250, 20);
		assertEquals(before + 2, tiles().size());
		assertEquals(4, Game.Chunk.lastDelGridX);
		assertEquals(4, Game.Chunk.lastDelGridY);
	}

	@Test
	public void rulesetsFrameATileByItsNeighboursOfTheSameTileset() {
		Host h = toEditor();
		h.tapID(800);
		// Cell (2, 2) on its own takes frame 0. A right neighbour at (3, 2) adds 32 and one below
		// at (2, 3) adds 64, giving 96, whose UVs start at u 0 and v 6/16.
		h.tap(130, 130);
		Game.Tile t = tileAt(2, 2);
		assertEquals(0, t.tile);
		h.tap(190, 130);
		assertEquals(32, t.tile);
		h.tap(130, 190);
		assertEquals(32 + 64, t.tile);
		MeshBuffer mb = t.m.mbuffers.get(0);
		assertEquals(0.0f, mb.uvs[0], 0.01f);
		assertEquals(6 / 16.0f, mb.uvs[1], 0.01f);
		// After 811, a tile drawn above at (3, 1) leaves the frame at 96.
		h.tapID(811);
		h.tap(190, 70);
		assertEquals(32 + 64, t.tile);
	}

	@Test
	public void aTouchInThePaletteNeitherDrawsNorErases() {
		Host h = toEditor();
		h.tapID(800);
		h.tapID(823);
		// With the palette hidden, this tap draws at cell (19, 7). Once 823 shows the palette
		// again, drags over it scroll the palette in both draw and erase mode and leave the tiles
		// unchanged.
		h.tap(1150, 420);
		List<String> before = tiles();
		assertTrue(before.contains("19,7,0,0"));
		h.tapID(823);
		h.drag(1150, 400, 1150, 80, 10);
		assertTrue(UIElement.scrollAreaOffset < 0);
		assertEquals(before, tiles());
		h.tapID(801);
		h.drag(1150, 420, 1150, 80, 10);
		assertEquals(before, tiles());
	}

	@Test
	public void anOlderMapVersionTakesTheDefaults() throws Exception {
		Host h = toEditor();
		// Written with DataOutputStream's own big-endian writes rather than FileIO's little-endian
		// ones.
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(h.file("old.map")));
		dos.writeInt(1);
		dos.writeInt(1);
		dos.writeInt(2);
		dos.writeInt(12);
		dos.writeInt(1);
		dos.writeInt(1);
		dos.writeInt(0);
		dos.writeInt(1);
		for (int v : new int[]{3, 4, 2, 7, 7}) dos.writeInt(v);
		dos.close();
		// The name, theme and auto scroll are first set away from their defaults, so the
		// assertions show that loading the older version resets each one.
		Game.levelName = "X";
		Game.Loader.setLevelTheme(4, false);
		Game.Loader.autoScroll = true;
		assertTrue(FileIO.loadTileMap(OpenGLES20Activity.context, "old.map", false, true));
		assertEquals("", Game.levelName);
		assertEquals(200, Game.Loader.timerStart);
		assertEquals(0, Game.Loader.levelTheme);
		assertFalse(Game.Loader.autoScroll);
		assertEquals(2, Game.Chunk.chunks.size());
		assertEquals(60.0f, Game.Chunk.tileScale, 0.01f);
		assertEquals("15,4,2,7", tiles().get(0));
	}

	@Test
	public void theEditorClipsDrawingToTheMap() {
		Host h = toEditor();
		Game.Loader.clearTileMap();
		// Builds a map one chunk by one chunk. Its scissor box is {0, 510, 240, 180}, and the box
		// follows _scroll2Dx, moving to x 100 when the scroll is 100.
		Game.Loader.createTileMap(1, 1, 4, false, false);
		Host.RecordingGLES20.scissors.clear();
		h.frame();
		assertArrayEquals(new int[]{0, 510, 240, 180}, Host.RecordingGLES20.scissors.get(0));
		Scene._scroll2Dx = 100;
		Host.RecordingGLES20.scissors.clear();
		h.frame();
		assertArrayEquals(new int[]{100, 510, 240, 180}, Host.RecordingGLES20.scissors.get(0));
		// 821 switches to editType 2 with the controller on and the edit buttons gone, and in that
		// state a frame sets no scissor.
		h.tapID(821);
		assertEquals(2, Game.editType);
		assertEquals(1, Game.controllerOn);
		assertFalse(Host.shows(800));
		Host.RecordingGLES20.scissors.clear();
		h.frame();
		assertTrue(Host.RecordingGLES20.scissors.isEmpty());
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() {
		Host h = toEditor();
		// With nothing drawn, 598 goes straight to gameState 2. After a draw it opens card 4
		// instead, where 602 leaves without writing custom0.map and 601 writes it first.
		h.tapID(1);
		h.tapID(598);
		assertEquals(2, Game.gameState);

		h.tapID(1000);
		h.tapID(800);
		h.tap(100, 100);
		h.tapID(1);
		h.tapID(598);
		assertEquals(4, Game.MenuCard.currentCard);
		h.tapID(602);
		assertEquals(2, Game.gameState);
		assertFalse(h.file("custom0.map").exists());

		h.tapID(1000);
		h.tapID(800);
		h.tap(100, 100);
		h.tapID(1);
		h.tapID(598);
		h.tapID(601);
		assertEquals(2, Game.gameState);
		assertTrue(h.file("custom0.map").exists());
	}

	@Test
	public void clearAsksOnceThenEmptiesTheMapAndThePaletteScrollsByDrag() {
		Host h = toEditor();
		// The first tap on 822 only asks SURE?; the second empties the map.
		h.tapID(822);
		assertTrue(Host.showsText("SURE?"));
		assertFalse(tiles().isEmpty());
		h.tapID(822);
		assertTrue(tiles().isEmpty());
		// A drag at x 1100 scrolls the palette rather than the map.
		h.drag(1100, 300, 1100, 100, 10);
		assertTrue(UIElement.scrollAreaOffset < 0);
		h.tapID(823);
		assertFalse(Host.shows(803));
	}

	@Test
	public void moveDragsScrollWithinTheMapAndAutoCameraFollowsDrawingAtAnEdge() {
		Host h = toEditor();
		assertEquals(0, Game.editType);
		// In move mode (editType 0), a 300-pixel left drag scrolls x to -300 while the 100-pixel
		// upward drag leaves y at 0. Dragging 600 back to the right stops at x 0.
		h.drag(600, 600, 300, 500, 10);
		assertEquals(-300.0f, Scene.scroll2Dx, 0.01f);
		assertEquals(0.0f, Scene.scroll2Dy, 0.01f);
		h.drag(300, 600, 900, 600, 10);
		assertEquals(0.0f, Scene.scroll2Dx, 0.01f);
		h.tapID(819);
		assertTrue(Game.autoCamera);
		h.tapID(800);
		// With autoCamera on, drawing at x 1250 (cell 20, at the right edge) scrolls the view one
		// cell, to -60.
		h.tap(1250, 600);
		assertEquals(-60.0f, Scene.scroll2Dx, 0.01f);
		assertTrue(tileAt(20, 10) != null);
	}
}
