/*
 * Robolectric tests that drive the menu cards the way a player would, tapping elements by touch ID
 * through Host. Each test then checks Game's static state, the text and elements on screen, and
 * the intents the activity starts. Several tests restart through Host to show that settings,
 * consents and the player id come back from saved data.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	private static Host toTitleMenu() {
		Host h = Host.start();
		h.tapID(701);
		h.tapID(703);
		return h;
	}

	/** From the title menu into level select of mode 0, past its intro card. */
	private static Host toLevelSelect() {
		Host h = toTitleMenu();
		h.tapID(98);
		h.tapID(833);
		return h;
	}

	/**
	 * Robolectric's shadow returns the next recorded activity start and takes it off its queue, so
	 * each call sees a newer intent.
	 */
	private static Intent nextIntent() {
		return shadowOf(OpenGLES20Activity.thisActivity).getNextStartedActivity();
	}

	@Test
	public void optionsAreSavedAndComeBackAfterARestart() {
		// Options open as card 0, page 1. Taps 101 to 104 leave pad size 2, HUD 0% and both mutes
		// on, and the restart reloads all four.
		Host h = toTitleMenu();
		h.tapID(99);
		assertEquals(0, Game.MenuCard.currentCard);
		assertEquals(1, Game.MenuCard.currentPage);
		h.tapID(101);
		h.tapID(102);
		h.tapID(103);
		h.tapID(104);
		assertTrue(Host.showsText("PAD SIZE: 2"));
		assertTrue(Host.showsText("HUD: 0%"));
		h.tapID(108);
		assertEquals(1, Game.MenuCard.currentCard);
		h = h.restart();
		assertEquals(2, Game.config_dpadScalePreset);
		assertEquals(0.0f, Game.config_HUDVisibility, 0.001f);
		assertEquals(1, Game.config_mute_sfx);
		assertEquals(1, Game.config_mute_bgm);
	}

	@Test
	public void aLockedModeShakesPlayUntilTheUnlockIsBought() {
		Host h = toTitleMenu();
		h.tapID(110);
		assertTrue(Host.showsText("CHALLENGE LOCKED"));
		// While the mode is locked, play keeps gameState at -1 and shakes the button. After the
		// unlock flag is set and 20 frames pass, the same tap reaches level select, gameState 2.
		h.tapID(98, 1);
		assertEquals(-1, Game.gameState);
		assertEquals(1, UIElement.getByTouchID(98, true).shaking);
		Game.build_purchasedIAPUnlockModes = true;
		h.frames(20);
		h.tapID(98);
		assertEquals(2, Game.gameState);
	}

	@Test
	public void menuButtonsWaitUntilTheTouchThatOpenedTheMenuIsReleased() {
		Host h = Host.start();
		h.tapID(701);
		h.tapID(703);
		h.tapID(121);
		// Holding start as the menu opens leaves canTapMenu false. Taps then do nothing until the
		// key comes up and one frame runs.
		h.keyDown(KeyEvent.KEYCODE_BUTTON_START);
		h.frames(30);
		assertEquals(1, Game.TitleScreen.state);
		assertFalse(Game.TitleScreen.canTapMenu);
		h.tapID(99);
		assertEquals(1, Game.MenuCard.currentCard);
		h.keyUp(KeyEvent.KEYCODE_BUTTON_START);
		h.frame();
		h.tapID(99);
		assertEquals(0, Game.MenuCard.currentCard);
	}

	@Test
	public void levelSelectPagesLocksAndALevelStartAndQuit() {
		Host h = toTitleMenu();
		h.tapID(98);
		assertEquals(2, Game.gameState);
		assertEquals(9, Game.MenuCard.currentCard);
		assertTrue(Host.showsText("RUN THROUGH"));
		h.tapID(833);
		assertTrue(Host.shows(1000) && Host.shows(202));
		assertTrue(BannerAd.showing);
		// Tap 201 turns the page, swapping element 1000 for 1004. Back on the first page, the
		// locked level 1001 only shakes.
		h.tapID(201);
		assertTrue(Host.shows(1004) && !Host.shows(1000));
		h.tapID(200);
		h.tapID(1001, 1);
		assertEquals(2, Game.gameState);
		assertEquals(1, UIElement.getByTouchID(1001, true).shaking);

		// Starting level 1000 enters play with the controller on, counts one play of mode 0 and
		// hides the banner. Tap 1 drops gameState to 0, 107 returns to play with no card open, and
		// 106 goes back to level select with the banner shown.
		h.tapID(1000);
		assertEquals(1, Game.gameState);
		assertEquals(0, Game.editMode);
		assertEquals(1, Game.controllerOn);
		assertEquals(1, Game.game_modePlays[0]);
		assertTrue(Host.shows(1));
		assertFalse(BannerAd.showing);
		h.tapID(1);
		assertEquals(0, Game.gameState);
		assertEquals(0, Game.controllerOn);
		h.tapID(107);
		assertEquals(1, Game.gameState);
		assertEquals(-1, Game.MenuCard.currentCard);
		h.tapID(1);
		h.tapID(106);
		assertEquals(2, Game.gameState);
		assertTrue(Host.shows(1000));
		assertTrue(BannerAd.showing);
	}

	@Test
	public void startOnLevelSelectOpensAndClosesTheOptionsCardAndTheOptionsAreKept() {
		Host h = toLevelSelect();
		// Start opens and closes the options card over level select and also inside a level. The
		// changes made there survive a restart.
		h.key(KeyEvent.KEYCODE_BUTTON_START);
		assertEquals(0, Game.MenuCard.currentCard);
		assertFalse(Host.shows(1000));
		h.tapID(101);
		h.key(KeyEvent.KEYCODE_BUTTON_START);
		assertEquals(-1, Game.MenuCard.currentCard);
		assertTrue(Host.shows(1000));
		h.tapID(1000);
		h.key(KeyEvent.KEYCODE_BUTTON_START);
		h.tapID(103);
		h.key(KeyEvent.KEYCODE_BUTTON_START);
		assertEquals(1, Game.gameState);
		h = h.restart();
		assertEquals(2, Game.config_dpadScalePreset);
		assertEquals(1, Game.config_mute_sfx);
	}

	@Test
	public void trophiesCardDescribesSignsInAndCloses() {
		Host h = toLevelSelect();
		Game.Trophies.awardTrophy(2);
		h.tapID(204);
		assertEquals(7, Game.MenuCard.currentCard);
		h.tapID(302);
		assertTrue(Host.showsText(Game.Trophies.name[2] + " - GOT IT"));
		h.tapID(303);
		assertTrue(Host.showsText(Game.Trophies.name[3] + " - NOT YET"));
		h.tapID(298);
		assertFalse(Host.showsText("NOT YET"));
		// Signing in gives an id beginning "local-" and writes gamedata.sav.
		h.tapID(316);
		assertTrue(OpenGLES20Activity.playerID.startsWith("local-"));
		assertTrue(h.file("gamedata.sav").exists());
		Game.Trophies.awardTrophy(4);
		h.tapID(317);
		assertTrue(Host.showsText("ACHIEVEMENTS: 1"));
		h.tapID(299);
		assertEquals(-1, Game.MenuCard.currentCard);
		assertTrue(Host.shows(204));

		// the id is kept over a restart, signing in again keeps it, and metrics carry it
		String id = OpenGLES20Activity.playerID;
		h = h.restart();
		assertEquals(id, OpenGLES20Activity.playerID);
		h.tap(640, 360);
		h.tapID(98);
		h.tapID(204);
		h.tapID(316);
		assertEquals(id, OpenGLES20Activity.playerID);
		h.tapID(299);
		h.tapID(205);
		h.tapID(704);
		h.tapID(703);
		assertEquals("consent:" + id, MetricsSink.events.get(0));
	}

	@Test
	public void privacyChoicesAreSavedSentAndThePolicyOpens() {
		Host h = toLevelSelect();
		// On card 2, taps 704 and 705 set both consents, 700 opens the policy address, and 703
		// closes the card after sending one metrics event. After a restart both consents hold and
		// the title state is 0.
		h.tapID(205);
		assertEquals(2, Game.MenuCard.currentCard);
		h.tapID(704);
		h.tapID(705);
		assertTrue(Host.showsText("METRICS: ON"));
		h.tapID(700);
		assertEquals("https://example.com/privacy", nextIntent().getData().toString());
		h.tapID(703);
		assertEquals(1, MetricsSink.events.size());
		assertTrue(Host.shows(1000));
		h = h.restart();
		assertTrue(Game.build_consentMetrics);
		assertTrue(Game.build_consentPersonalizedAds);
		assertEquals(0, Game.TitleScreen.state);
	}

	@Test
	public void moreCardSelectorsAndIntents() {
		Host h = toLevelSelect();
		h.tapID(207);
		assertEquals(10, Game.MenuCard.currentCard);
		// Taps 824 to 828 each set one option checked below. Taps 829 to 831 start share, store
		// and website intents, and 832 closes the card.
		h.tapID(824);
		h.tapID(825);
		h.tapID(826);
		h.tapID(827);
		h.tapID(828);
		assertEquals(1, Game.config_audio_boost);
		assertEquals(2, Game.config_texture_quality_preset);
		assertEquals("alt", Game.config_textureVariant);
		assertEquals(1, Game.config_dpadFixedPosition);
		assertEquals(2.0f, Game.config_gamepadLookSensitive, 0.001f);
		assertTrue(Host.showsText("LOOK SPEED: 2.0"));
		h.tapID(829);
		Intent share = nextIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.teltedex.mazuna"));
		h.tapID(830);
		assertEquals("market://details?id=com.teltedex.mazuna", nextIntent().getData().toString());
		h.tapID(831);
		assertEquals("https://example.com/", nextIntent().getData().toString());
		h.tapID(832);
		assertEquals(-1, Game.MenuCard.currentCard);
		assertTrue(Host.shows(1000));
	}
}
