/*
 * Robolectric tests that start the game through Host and then read static state on Game, Scene and
 * Material after taps, restarts, looper time and frames. Each test begins with Host.start before
 * checking that state.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newPlayerAcceptsPrivacyThenATapOpensTheTitleMenu() {
		Host h = Host.start();
		assertEquals(1, Game.gotAssets);
		assertEquals(2, Game.MenuCard.currentCard);
		assertEquals(1, Game.MenuCard.currentPage);
		assertTrue(Game.build_consentSeen);
		// Tapping id 701 and then id 703 moves the menu card from 2 to 1, as the next assertion
		// checks.
		h.tapID(701);
		h.tapID(703);
		assertEquals(1, Game.MenuCard.currentCard);
		assertTrue(Host.shows(98));

		// consent is saved, so the next start shows "tap to start"
		h = h.restart();
		assertEquals(-1, Game.gameState);
		assertEquals(0, Game.TitleScreen.state);
		assertEquals(-1, Game.MenuCard.currentCard);
		assertTrue(Host.showsText("TAP TO START"));
		h.tap(640, 400);
		assertEquals(1, Game.TitleScreen.state);
		assertEquals(1, Game.MenuCard.currentCard);
		assertTrue(Host.shows(98) && Host.shows(124));
		assertFalse(Host.showsText("TAP TO START"));
	}

	@Test
	public void deltaCountsThirtiethsOfASecondSinceTheLastUpdate() {
		Host.start();
		// Resetting the clock makes the 100 ms idle the only elapsed time: 100 ms in thirtieths of
		// a second gives delta 3.0, and an update with no time passing gives 0.
		Game.resetDeltaClock();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Game.update();
		assertEquals(3.0f, Game.delta, 0.01f);
		Game.update();
		assertEquals(0.0f, Game.delta, 0.01f);
	}

	@Test
	public void resumeReloadsTexturesBehindTheLoadingScreen() {
		Host h = Host.start();
		// Pausing and resuming marks textures dirty and empties the cache; the first frame shows
		// the loading screen and the second reloads both the font and the tileset.
		h.controller.pause().resume();
		assertEquals(1, Scene.gotDirtyTextures);
		assertEquals(-1, Material.getCachedTexture("hud/font.png"));
		h.frame();
		assertTrue(Scene.gotLoadingScreen);
		h.frame();
		assertEquals(0, Scene.gotDirtyTextures);
		assertNotEquals(-1, Material.getCachedTexture("hud/font.png"));
		assertNotEquals(-1, Material.getCachedTexture("maps/tileset0.png"));
	}
}
