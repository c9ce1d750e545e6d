/*
 * Drives SoundManager against the recording sound pool in Host.DeviceSoundPool. Each entry in
 * plays mirrors SoundPool.play's arguments: id, left, right, priority, loop and rate. Setup loads
 * slot 44 and fakes a long MediaPlayer duration so music can start under Robolectric. The tests
 * cover slot numbering, volume scaling, mute, boost, 3D panning, area damping, echoes, emitters,
 * triggers and music fades.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private SoundManager sm;
	private final List<float[]> plays = Host.DeviceSoundPool.plays;

	@Before
	public void fresh() throws Exception {
		Host.reset();
		// Every media source reports a 600000 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		Data.asset("audio/sfx/44.ogg", "audio/sfx/44.ogg");
		Data.asset("audio/ambient/wind.ogg", "audio/sfx/44.ogg");
		Data.asset("audio/music/track0.ogg", "audio/music/track0.ogg");
		Context cx = Data.context();
		sm = new SoundManager(cx);
		Game.sm = sm;
		sm.addSound(44, "audio/sfx/44.ogg");
		// Plays only succeed once the pool's pending loads are marked complete.
		Host.DeviceSoundPool.completeLoads();
	}

	private float[] last() {
		return plays.get(plays.size() - 1);
	}

	@Test
	public void soundsAreAddedPlayedAndRemoved() {
		assertTrue(sm.playSound(44) > 0);
		// A default play comes out at 0.9 on the left channel.
		assertEquals(0.9f, last()[1], 1e-6f);
		int slot = sm.addSound("audio/sfx/44.ogg");
		assertEquals(45, slot);
		Host.DeviceSoundPool.completeLoads();
		assertTrue(sm.playSound(45, 0.5f) > 0);
		int id = (int) last()[0];
		sm.removeSound(45);
		assertEquals(id, (int) Host.DeviceSoundPool.unloaded.get(0));
		assertEquals(-1, sm.playSound(45));
		// The freed slot 45 is not reused; the next add takes 46.
		assertEquals(46, sm.addSound("audio/sfx/44.ogg"));
		Host.DeviceSoundPool.completeLoads();
		// Dropping every slot above 44 lets numbering resume at 45.
		sm.removeSoundsAfter(44);
		assertTrue(sm.playSound(44) > 0);
		assertEquals(-1, sm.playSound(46));
		assertEquals(45, sm.addSound("audio/sfx/44.ogg"));
	}

	@Test
	public void clearingTriggersBeforeAnyWasMadeKeepsTheSlots() {
		SoundManager.SoundTrigger.clear();
		assertEquals(45, sm.addSound("audio/sfx/44.ogg"));
	}

	@Test
	public void expiredEmittersAreAllRemovedInOneUpdate() throws Exception {
		new SoundManager.SoundEmitter(44, -1, 0, 0, 0, 1, 1, 10, 0, 1);
		new SoundManager.SoundEmitter(44, -1, 0, 0, 0, 1, 1, 10, 0, 1);
		new SoundManager.SoundEmitter(44, -1, 0, 0, 0, 1, 1, 10, 0, 10000);
		SoundManager.SoundEmitter.update(1);
		java.lang.reflect.Field list = SoundManager.SoundEmitter.class.getDeclaredField("soundEmitters");
		list.setAccessible(true);
		// Both short-lived emitters leave in the same update, and only the long one remains in the
		// private list.
		assertEquals(1, ((List<?>) list.get(null)).size());
	}

	@Test
	public void withoutThreeDSoundAnEmitterPlaysAtItsPlainVolume() {
		SoundManager.enable3DSound = false;
		new SoundManager.SoundEmitter(44, -1, 30, 0, 0, 1, 1, 10, 0, 1000);
		// With 3D sound off, the emitter 30 units to the side still gets the same 0.45 on both
		// channels.
		assertEquals(0.45f, last()[1], 1e-5f);
		assertEquals(0.45f, last()[2], 1e-5f);
	}

	@Test
	public void aOneShotTriggerStillEchoes() {
		new SoundManager.SoundTrigger(-1, "once", "wind.ogg", 0, 0, 0, 1, 5, 10, 0, 0, 1, 0, 1, 1, 1, 0);
		Host.DeviceSoundPool.completeLoads();
		int n = plays.size();
		for (int i = 0; i < 12; i++) SoundManager.SoundTrigger.update(1);
		// Twelve updates give the one-shot trigger's play plus one echo.
		assertEquals(n + 2, plays.size());
		assertEquals(0.9f * 0.2f, last()[1], 1e-5f);
	}

	@Test
	public void playVariantsFollowMuteBoostRateAndLoop() {
		sm.playSound(44, 0.5f, 1.5f);
		// A volume of 0.5 scaled by 0.9 gives 0.45, and the rate passes through as 1.5.
		assertEquals(0.45f, last()[1], 1e-6f);
		assertEquals(1.5f, last()[5], 0);
		Game.config_audio_boost = 1;
		sm.playSound(44, 0.5f, 1f, 3);
		// The boost raises 0.45 by half to 0.675, and the priority argument 3 passes through.
		assertEquals(0.675f, last()[1], 1e-6f);
		assertEquals(3.0f, last()[3], 0);
		sm.playSound(44, 0.9f);
		assertEquals(0.9f, last()[1], 1e-6f);
		sm.playLoopedSound(44, 0.4f);
		// A looped play uses SoundPool's loop value -1.
		assertEquals(-1.0f, last()[4], 0);
		Game.config_mute_sfx = 1;
		int n = plays.size();
		assertEquals(-1, sm.playSound(44, 1f, 1f));
		assertEquals(-1, sm.playLoopedSound(44, 1f, 1));
		// With effects muted, both play forms return -1 and record nothing.
		assertEquals(n, plays.size());
	}

	@Test
	public void soundIn3dFadesWithDistancePansAndDimsBehindAreas() {
		Scene.positionCamera(0, 0, 0);
		Scene.rotateCamera(0, 0, 0);
		sm.play3DSound(44, 1, 1, 10, 6, 0, 0);
		assertEquals(0.45f, last()[1], 1e-5f);
		// At x 6 the whole 0.45 goes to one channel, while at x 0.5 both channels get it.
		assertEquals(0.0f, last()[2], 1e-5f);
		sm.play3DSound(44, 1, 1, 10, 0.5f, 0, 0);
		assertEquals(0.45f, last()[1], 1e-5f);
		assertEquals(0.45f, last()[2], 1e-5f);
		Scene.area_cnt = 2;
		Scene.areaBounds[1] = new float[]{-10, 10, -10, 10, -10, 10};
		Scene.inArea = 0;
		sm.play3DSound(44, 1, 1, 10, 0.5f, 0, 0);
		// A sound inside area 1 heard from area 0 drops to a fifth (0.09) and plays at rate 0.95.
		assertEquals(0.09f, last()[1], 1e-5f);
		assertEquals(0.95f, last()[5], 1e-5f);
		sm.update3DSound(7, 1, 1, 10, -1, -6, 0, 0);
		// Updating stream 7 to x -6 moves the volume to the other channel.
		float[] v = Host.DeviceSoundPool.volumes.get(0);
		assertEquals(0.0f, v[1], 1e-5f);
		assertEquals(0.45f, v[2], 1e-5f);
	}

	@Test
	public void echoesReplayQuieterAfterTheirDelay() {
		SoundManager.enableEcho(true, 2, 0.5f, 4);
		sm.playSound(44);
		int n = plays.size();
		Game.delta = 1;
		sm.updateEcho();
		sm.updateEcho();
		// The echo delay of 2 is not reached after two updates of delta 1.
		assertEquals(n, plays.size());
		sm.updateEcho();
		assertEquals(n + 1, plays.size());
		// The echo plays at half the original 0.9.
		assertEquals(0.45f, last()[1], 1e-5f);
		SoundManager.enableEcho(false, 0, 0, 0);
		sm.playSound(44);
		sm.updateEcho();
		// With echo off, the new play is the only one added.
		assertEquals(n + 2, plays.size());
	}

	@Test
	public void musicPlaysFadesPausesAndStops() {
		sm.playMusic("audio/music/track0.ogg", true);
		assertNotNull(SoundManager.mp);
		assertEquals(256, SoundManager.trackPlaying);
		assertTrue(SoundManager.mp.isPlaying());
		assertTrue(SoundManager.mp.isLooping());
		sm.setMusicVolume(0.4f);
		assertFalse(sm.fadeMusicVolume(1.0f, 0.25f));
		// A step of 0.25 from 0.4 stops at 0.65 short of the target and returns false; a step of
		// 0.5 reaches 1.0 and returns true.
		assertEquals(0.65f, SoundManager.currentVolume, 1e-5f);
		assertTrue(sm.fadeMusicVolume(1.0f, 0.5f));
		assertEquals(1.0f, SoundManager.currentVolume, 0);
		Game.config_mute_bgm = 1;
		sm.fadeMusicVolume(1.0f, 0.5f);
		// With music muted, a fade drives the volume to 0.
		assertEquals(0.0f, SoundManager.currentVolume, 0);
		sm.pauseMusic(1);
		assertFalse(SoundManager.mp.isPlaying());
		sm.pauseMusic(0);
		assertTrue(SoundManager.mp.isPlaying());
		assertTrue(sm.setMusicSpeed(1.5f));
		sm.stopMusic();
		assertNull(SoundManager.mp);
		assertEquals(0, SoundManager.trackPlaying);
		sm.playMusic("audio/music/none.ogg", true);
		assertNull(SoundManager.mp);
		// A missing file leaves no player and marks the track as -1.
		assertEquals(-1, SoundManager.trackPlaying);
	}

	@Test
	public void soundTriggersFireByTheirRuleAndEmittersFollowTheCamera() {
		Scene.positionCamera(0, 0, 0);
		// always, mono: fires, then waits its delay of 100 ms
		new SoundManager.SoundTrigger(-1, "tick", "wind.ogg", 0, 0, 0, 0.5f, 5, 10, 0, 100, 0, 0, 0, 1, 1, 0);
		Host.DeviceSoundPool.completeLoads();
		int n = plays.size();
		// The first update fires the trigger, and the next short update falls inside its wait.
		SoundManager.SoundTrigger.update(1);
		assertEquals(n + 1, plays.size());
		SoundManager.SoundTrigger.update(1);
		assertEquals(n + 1, plays.size());
		SoundManager.SoundTrigger.update(3);
		SoundManager.SoundTrigger.update(1);
		assertEquals(n + 2, plays.size());
		// radius, positional: an emitter that update3DSound keeps placing
		new SoundManager.SoundTrigger(-1, "near", "wind.ogg", 3, 0, 0, 1, 5, 10, 0, 0, 1, 0, 0, 0, 2, 0);
		new SoundManager.SoundTrigger(-1, "far", "wind.ogg", 30, 0, 0, 1, 5, 10, 0, 0, 1, 0, 0, 0, 2, 0);
		new SoundManager.SoundTrigger(2, "room", "wind.ogg", 0, 0, 0, 1, 5, 10, 0, 0, 1, 0, 0, 1, 3, 0);
		new SoundManager.SoundTrigger(-1, "step", "wind.ogg", 0, 0, 0, 1, 5, 10, 0, 0, 1, 0, 0, 1, 5, 0);
		n = plays.size();
		// The same update plays only one new sound.
		SoundManager.SoundTrigger.update(1);
		assertEquals(n + 1, plays.size());
		SoundManager.SoundEmitter.update(1);
		// The emitter update sets the stream volume to 0.72, that is 0.9 × 0.8.
		assertEquals(0.9f * 0.8f, Host.DeviceSoundPool.volumes.get(0)[1], 1e-4f);
		Scene.inArea = 2;
		Game.ctrl_dirx = 1;
		SoundManager.SoundTrigger.update(1);
		// Entering area 2 and moving add two plays.
		assertEquals(n + 3, plays.size());
		// Triggering by name plays "far" even though the camera is 30 units away.
		SoundManager.SoundTrigger.triggerByName("far");
		assertEquals(n + 4, plays.size());
		// Emitters and triggers are static lists, so they are cleared for the tests that follow.
		SoundManager.SoundEmitter.clear();
		SoundManager.SoundTrigger.clear();
	}
}
