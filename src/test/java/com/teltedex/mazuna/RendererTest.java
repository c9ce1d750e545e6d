/*
 * Checks MyGLRenderer's projection setup, its GL state caches and its frame gating by reading the
 * renderer's static matrices and counters after each call. Each test starts from Host.reset() or
 * Host.start() because that state is static and shared between tests.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {

	@Test
	public void theProjectionFollowsTheSurfaceAndTheDrawDistance() {
		Host.reset();
		// A 1280x720 surface gives an aspect of about 1.7778. So m[0] is m[5] divided by that
		// aspect with its sign flipped, and the ortho x scale maps 1280 pixels onto 2 clip units.
		new MyGLRenderer().onSurfaceChanged(null, 1280, 720);
		float[] m = MyGLRenderer.mProjectionMatrix;
		assertEquals(-1.4281f / 1.7778f, m[0], 1e-3f);
		assertEquals(1.4281f, m[5], 1e-3f);
		assertEquals(-1.0017f, m[10], 1e-4f);
		assertEquals(-0.2002f, m[14], 1e-4f);
		assertEquals(-1.0f, m[11], 0);
		assertEquals(2.0f / 1280, MyGLRenderer.mOrthoMatrix[0], 1e-7f);
		assertEquals(640.0f, MyGLRenderer.scr_centreX, 0);
		MyGLRenderer.setDrawDistance(50);
		// -50.1/49.9 is -(far+near)/(far-near) with near 0.1 and far 50, so the new draw distance
		// becomes the far plane.
		assertEquals(-50.1f / 49.9f, MyGLRenderer.mProjectionMatrix[10], 1e-5f);
	}

	@Test
	public void stateCachesSkipRepeatsUntilReset() {
		Host.reset();
		Scene.stateChanges = 0;
		MyGLRenderer.setBlendMode(1);
		MyGLRenderer.setBlendMode(1);
		MyGLRenderer.setDepthMask(true);
		MyGLRenderer.setDepthMask(true);
		MyGLRenderer.enableDepthTest(false);
		MyGLRenderer.setDepthFunc(GLES20.GL_LESS);
		MyGLRenderer.bindTexture(GLES20.GL_TEXTURE0, 3);
		MyGLRenderer.bindTexture(GLES20.GL_TEXTURE0, 3);
		MyGLRenderer.setShader(5);
		MyGLRenderer.setShader(5);
		// Six changes: the first call of each setter counts, and each identical repeat is skipped.
		assertEquals(6, Scene.stateChanges);
		MyGLRenderer.resetUniforms();
		// -2 matches no blend mode passed here, so the following setBlendMode(1) counts again.
		assertEquals(-2, MyGLRenderer.currentBlend);
		MyGLRenderer.setBlendMode(1);
		MyGLRenderer.setDepthMask(true);
		MyGLRenderer.bindTexture(GLES20.GL_TEXTURE0, 3);
		assertEquals(9, Scene.stateChanges);
		MyGLRenderer.setUniformi(7, 0);
		MyGLRenderer.setUniformi(7, 0);
		MyGLRenderer.setShader(6);
		MyGLRenderer.setUniformi(7, 0);
		// Two recorded calls in all: the identical second setUniformi is skipped, and after the
		// shader change the same value is sent again.
		assertEquals(2, Host.RecordingGLES20.calls.size());
	}

	@Test
	public void framesWaitWhilePausedOrDelayedAndThenUpdate() {
		Host h = Host.start();
		Game.delta = 99;
		OpenGLES20Activity.isPaused = true;
		// A paused activity leaves the frame untouched, so the sentinel delta of 99 survives.
		h.renderer.onDrawFrame(null);
		assertEquals(99.0f, Game.delta, 0);
		OpenGLES20Activity.isPaused = false;
		// A delay 5 ms in the future also holds the frame back, and delayUntil stays set.
		MyGLRenderer.delayUntil = SystemClock.elapsedRealtime() + 5;
		h.renderer.onDrawFrame(null);
		assertEquals(99.0f, Game.delta, 0);
		assertTrue(MyGLRenderer.delayUntil > 0);
		h.frame();
		assertEquals(0, MyGLRenderer.delayUntil);
		assertTrue(Game.delta < 99);
	}
}
