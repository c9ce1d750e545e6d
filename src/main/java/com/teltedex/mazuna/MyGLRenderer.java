/*
 * Drives each GL frame, moving through title loading, asset loading, texture reloads, timed delays
 * and then update, draw and UI passes, and requests the next frame at the end of most of them. It
 * also keeps a static cache of GL state (blend, depth, bound textures, program, last int uniform),
 * so setters skip GL calls whose values are already set and count real changes in
 * Scene.stateChanges. resetUniforms fills that cache with sentinels so that the next setter calls
 * go through. onSurfaceChanged must run before drawing, because it sets the screen size, scissor
 * and matrices that the frame code and setDrawDistance read.
 */
package com.teltedex.mazuna;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLRenderer implements GLSurfaceView.Renderer {

	public static final float[] mMatrix = new float[16];
	/**
	 * Shared transform buffers that other classes read and write, since none of them are filled
	 * here.
	 */
	public final static float[] mMVPMatrix = new float[16];
	public static final float[] mMVPMatrixP = new float[16];
	/**
	 * Not final, because onSurfaceChanged and setDrawDistance replace it with a new array, so any
	 * reference kept elsewhere goes stale.
	 */
	public static float[] mProjectionMatrix = new float[16];
	public static float[] mOrthoMatrix = new float[16];
	public static final float[] mViewMatrix = new float[16];

	public static final float[] mRotationMatrix = new float[16];
	public static final float[] mRotationMatrix2 = new float[16];
	public static final float[] mRotationMatrixX = new float[16];
	public static final float[] mRotationMatrixY = new float[16];
	public static final float[] mRotationMatrixZ = new float[16];
	/**
	 * Set by onSurfaceChanged and zero until it runs; the scissor, loading-screen layout and
	 * setDrawDistance all read these.
	 */
	public static float scr_height;
	public static float scr_width;
	public static float scr_centreX;
	public static float scr_centreY;
	public static float ratio;
	public static long frametime;
	/**
	 * Absolute SystemClock.elapsedRealtime() time in milliseconds; 0 means no delay is pending.
	 */
	public static long delayUntil = 0;
	private static final String TAG = "MyGLRenderer";
	/**
	 * True while onDrawFrame is running, so that a call arriving mid-frame returns at once.
	 */
	private static boolean frameLock = false;
	/**
	 * Records that the scissor was narrowed this frame, so the full-screen scissor is put back
	 * before the UI pass.
	 */
	private static boolean dynViewport = false;
	/**
	 * One-frame opt-out of the edit-mode scissor, cleared after every main-loop frame.
	 */
	public static boolean noScissor = false;
	public static int currentBlend = -1;
	public static int texUnit;
	/**
	 * Last handle bound per unit, indexed by GL_TEXTUREn minus GL_TEXTURE0, so only GL_TEXTURE0 to
	 * GL_TEXTURE31 are valid.
	 */
	public static int[] texh = new int[32];
	/**
	 * Boxed so that null can mean unknown; a null cache never equals a passed value, so the next
	 * set goes through.
	 */
	public static Boolean depthMask;
	public static Boolean depthTest;
	public static int depthFunc = -1;
	public static int currentProgram = -1;
	private static int currentLocation;
	private static int currentUniformi;
	public static int currentLocation4fa;
	public static int currentLocation4fd;
	private static int currentLocation3f;
	public static int currentLocation4fv;
	private static int currentLocation1f;
	private static int currentLocation2f;
	public static int checksum4fv;
	public static int checksum4fa;
	public static int checksum4fd;
	private static float currentUniform3fx;
	private static float currentUniform3fy;
	private static float currentUniform3fz;
	private static float currentUniform1f;
	private static float currentUniform2fx;
	private static float currentUniform2fy;

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// Set the background frame color
		GLES20.glClearColor(0.0f, 0.1f, 0.2f, 1.0f);
		GLES20.glEnable(GLES20.GL_DITHER);
		// Goes through the caching setters so the caches start out matching the real GL state.
		enableDepthTest(true);

		GLES20.glClearDepthf(1.0f);
		setDepthFunc(GLES20.GL_LESS);// only draw pixels if they are nearer on
										// depth scale
		setDepthMask(true);
		// With clockwise front faces and back culling, triangles wound counter-clockwise on screen
		// are discarded.
		GLES20.glFrontFace(GLES20.GL_CW);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);

		Shader.loadStockShaders(false);

		// Game shaders are registered under explicit ids 2 to 6, after the stock set.
		new Shader(2, "game", "default2Doffs");
		new Shader(3, "game", "quicksand");
		new Shader(4, "game", "logosheen");
		new Shader(5, "game", "grey2D");
		new Shader(6, "game", "poison");

		OpenGLES20Activity.mGLView.requestRender();

	}

	@Override
	public void onDrawFrame(GL10 unused) {
		if (frameLock) {
			return;
		}
		if (OpenGLES20Activity.isPaused) {// if app is paused
			// use minimal CPU processing
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}
		
		frameLock = true;
		

		if (Game.gotAssets == 1) { // if ready to main loop
			

			// A two-frame handshake: the first frame only shows the loading screen, and the next
			// one, with gotLoadingScreen set, reloads the textures and hides it.
			if (Scene.gotDirtyTextures == 1) {
				if (Scene.gotLoadingScreen) {
					Scene.reloadDirtyTextures();
					Game.loadTextureArrays();
					Game.resetDeltaClock();
					// After the reload the cached bindings may not match GL, so the caches are
					// invalidated to force the next setter calls through.
					resetUniforms();
					Scene.hideLoadingScreen(0);
				} else {
					float a = MyGLRenderer.scr_width;
					float b = MyGLRenderer.scr_height;
					Scene.showLoadingScreen("hud/loader.png", "hud/logo256.png",
							a * 0.5f, b * 0.5f, a, b * 0.6f, 0.0f, 0.0f, 0.0f);
				}
			} else {
				
			// Sleeps out the rest of the delay and then asks for another frame; e.g. delayUntil
			// 5000 with frametime 4980 sleeps 20 ms, and the next frame finds the time passed and
			// clears it.
			if (delayUntil > 0) {// programmed delay
				frametime = SystemClock.elapsedRealtime();
				if (frametime < delayUntil) {
					// use minimal CPU processing
					try {
						Thread.sleep(delayUntil - frametime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					frameLock = false;
					OpenGLES20Activity.mGLView.requestRender();
					return;
				}
				// delay has passed so resume game
				delayUntil = 0;
				Game.resetDeltaClock();
			}

			Game.update();
			frametime = SystemClock.elapsedRealtime();

			// Clipping applies only in state 1 with editMode 1 and an editType other than 2,
			// limiting drawing to the chunk's on-screen box.
			if (noScissor == false && Game.gameState == 1
					&& Game.editMode == 1 && Game.editType != 2) {
				GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
						| GLES20.GL_DEPTH_BUFFER_BIT);
				// Each edge is clamped to the screen; e.g. chunkMinx −50 with no scroll gives x 0,
				// and chunkMaxx 900 on an 800-wide screen gives w 800.
				int x = (int) Math3D.clamp(Game.Chunk.chunkMinx + Scene._scroll2Dx,
						0.0f, MyGLRenderer.scr_width);
				int y = (int) Math3D.clamp(Game.Chunk.chunkMaxy - Game.Chunk.tileScale
						* 0.5f - Scene._scroll2Dy, 0.0f, MyGLRenderer.scr_height);
				int w = (int) Math3D.clamp(Game.Chunk.chunkMaxx + Scene._scroll2Dx,
						0.0f, MyGLRenderer.scr_width) - x;
				int h = (int) Math3D.clamp(
						Math.abs(
						(int) Math3D.clamp(Game.Chunk.chunkMiny + Game.Chunk.tileScale * 0.5f
								- Scene._scroll2Dy, 0.0f, MyGLRenderer.scr_height)
						- y), 0.0f, MyGLRenderer.scr_height);
				// scissor origin is bottom-left
				y = (int) MyGLRenderer.scr_height - y;
				// GL measures scissor y from the bottom, so the top edge was flipped against
				// scr_height just above.
				GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
				GLES20.glScissor(x, y, w, h);
				dynViewport = true;
			}
			noScissor = false;

			Scene.draw();
			// Restores the full-screen scissor so the UI pass is not clipped to the chunk.
			if (dynViewport) {
				GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
				GLES20.glScissor(0, 0, (int) MyGLRenderer.scr_width,
						(int) MyGLRenderer.scr_height);
				dynViewport = false;
			}
			UIElement.drawAll();
			GLES20.glFlush();   
			OpenGLES20Activity.mGLView.requestRender();
			// frametime now holds the milliseconds spent from after Game.update to the end of the
			// draw.
			frametime = SystemClock.elapsedRealtime() - frametime;
			}
		} else {// before main loop
			// Same two-frame pattern as the texture reload: first show the title screen, then load
			// assets on the frame that follows.
			if (Scene.gotLoadingScreen) {
				Game.loadAssets();
			Game.TeltedexLoader.update();
			frametime = SystemClock.elapsedRealtime() - frametime;
			// Cleared so that, if gotAssets is still not 1, the next frame shows the title screen
			// again before another load step.
			Scene.gotLoadingScreen=false;
			} else {
				float a = MyGLRenderer.scr_width;
				float b = MyGLRenderer.scr_height;
				Scene.showLoadingScreen("title/teltedex.png", "", a * 0.5f,
						b * 0.5f, b * 0.55f, 0.0f, 1.0f, 1.0f, 1.0f);
			}
		}
		frameLock = false;
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {

		MyGLRenderer.scr_width = width;
		MyGLRenderer.scr_height = height;
		MyGLRenderer.scr_centreX = MyGLRenderer.scr_width * 0.5f;
		MyGLRenderer.scr_centreY = MyGLRenderer.scr_height * 0.5f;
		// The dpad centre sits a margin plus half its scale above the bottom edge.
		Game.dpadhy = scr_height - (Game.config_dpadMargin + Game.config_dpadScale * 0.5f);
		Game.dpadty = Game.dpadhy;
		GLES20.glViewport(0, 0, width, height);
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		GLES20.glScissor(0, 0, width, height);
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
		GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST);

		// Cast before dividing so the aspect is not truncated; e.g. 1920/1080 gives 1.777.
		ratio = (float) width / height;
		// Passing ratio*70 makes f inside perspectiveM equal ratio, so the x scale becomes
		// y/ratio.
		mProjectionMatrix = perspectiveM(70f, ratio * 70f, 0.1f, 120f);
		// Pixel-unit projection with its origin at the bottom-left and z from 0 to 2.
		Matrix.orthoM(mOrthoMatrix, 0, 0, width, 0, height, 0, 2f);

		Game.controllerAutoScale();
	}

	/**
	 * Builds a column-major perspective matrix; for fovy 70, y = 1/tan(35°) ≈ 1.428; near 0.1 and
	 * far 120 give m[10] ≈ −1.0017 and m[14] ≈ −0.2002.
	 */
	private static float[] perspectiveM(float fovy, float aspect, float zNear,
			float zFar) {
		final float[] m = new float[16];
		final float f = aspect / fovy;
		final float y = (float) (1.0 / Math.tan((float) (fovy / 180.0 * Math.PI) / 2f));
		for (int i = 0; i < 16; ++i) {
			switch (i) {
			case 0:
				// Negated, which mirrors x in clip space.
				m[i] = -(y / f);
				continue;
			case 5:
				m[i] = y;
				continue;
			case 10:
				m[i] = (zFar + zNear) / (zNear - zFar);
				continue;
			case 14:
				m[i] = (zFar * 2 * zNear) / (zNear - zFar);
				continue;
			// Index 11 copies −z into w for the perspective divide.
			case 11:
				m[i] = -1.0f;
				continue;
			default:
				m[i] = 0.0f;
			}
		}
		return m;
	}

	public static void setDrawDistance(float distance) {
		// Changes only the far plane, keeping the field of view; needs the screen size from
		// onSurfaceChanged.
		mProjectionMatrix = perspectiveM(70f, scr_width / scr_height * 70f, 0.1f, distance);
	}

	public static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		// Only glGetError is checked, not the compile status, and the handle is returned either
		// way.
		GLES20.glCompileShader(shader);
		if (type == GLES20.GL_VERTEX_SHADER) {
			checkGlError("loadShader: Vertex");
		} else {
			checkGlError("loadShader: Fragment");
		}
		return shader;
	}

	public static void checkGlError(String glOperation) {
		int error;
		// The throw ends the loop on the first error, so at most one error is logged per call.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, glOperation + ": glError " + error);
			throw new RuntimeException(glOperation + ": glError " + error);
		}
	}

	/**
	 * 1 is alpha blending, 2 additive, 3 multiply by destination, and 4 adds source times
	 * destination; 0 and any other value turn blending off.
	 */
	public static void setBlendMode(int mode) {
		if (currentBlend == mode) {
			return;
		}
		Scene.stateChanges++;
		switch (mode) {
		case 1:
			// currentBlend below 1 means blending is off or unknown (−1 at start, −2 after reset),
			// so blending is enabled only then; e.g. going from 1 to 2 only changes the function.
			if (currentBlend < 1) {
				GLES20.glEnable(GLES20.GL_BLEND);
			}
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
					GLES20.GL_ONE_MINUS_SRC_ALPHA);
			break;
		case 2:
			if (currentBlend < 1) {
				GLES20.glEnable(GLES20.GL_BLEND);
			}
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			break;
		case 3:
			if (currentBlend < 1) {
				GLES20.glEnable(GLES20.GL_BLEND);
			}
			GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
			break;
		case 4:
			if (currentBlend < 1) {
				GLES20.glEnable(GLES20.GL_BLEND);
			}
			GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ONE);
			break;
		case 0:
			if (currentBlend != 0) {
				GLES20.glDisable(GLES20.GL_BLEND);
			}
			break;
		default:
			GLES20.glDisable(GLES20.GL_BLEND);
			break;
		}

		currentBlend = mode;
	}

	public static void setDepthMask(Boolean b) {

		// Boxed == compares references; autoboxed true and false are the shared Boolean constants,
		// so equal values match.
		if (depthMask == b) {
			return;
		}
		Scene.stateChanges++;
		GLES20.glDepthMask(b);
		depthMask = b;

	}

	public static void enableDepthTest(Boolean b) {
		if (depthTest == b) {
			return;
		}

		Scene.stateChanges++;
		depthTest = b;
		if (b) {
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		} else {
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		}
	}

	public static void setDepthFunc(int func) {
		if (depthFunc == func) {
			return;
		}
		Scene.stateChanges++;
		GLES20.glDepthFunc(func);
		depthFunc = func;
	}

	/**
	 * texUnt is a GL_TEXTUREn constant, not a unit index. The handle bound is tracked per unit,
	 * so the bind is skipped when h is already bound on that unit.
	 */
	public static void bindTexture(int texUnt, int h) {
		// e.g. GL_TEXTURE3 gives unit 3.
		int unit = texUnt - GLES20.GL_TEXTURE0;
		if (texUnit == texUnt && texh[unit] == h) {
			return;
		}
		Scene.stateChanges++;

		if (texUnit != texUnt) {
			GLES20.glActiveTexture(texUnt);
		}
		if (texh[unit] != h) {
			// Binds on the active unit, which was switched just above if needed.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, h);
		}
		texUnit = texUnt;
		texh[unit] = h;

	}

	public static void resetUniforms() {
		// The sentinels are values the setters are not expected to receive, so each next call
		// differs and reissues its GL call.
		texUnit = -2;
		java.util.Arrays.fill(texh, -2);

		currentBlend = -2;
		depthMask = null;
		depthTest = null;
		depthFunc = -2;

		currentProgram = -2;
		currentLocation = -9999;
		currentUniformi = -9999;
		currentLocation4fa = -9999;
		currentLocation4fd = -9999;
		currentLocation3f = -9999;
		currentLocation4fv = -9999;
		currentLocation1f = -9999;
		currentLocation2f = -9999;
		checksum4fv = -2;
		checksum4fa = -2;
		checksum4fd = -2;
		currentUniform3fx = -99999;
		currentUniform3fy = -99999;
		currentUniform3fz = -99999;
		currentUniform1f = -99999;
		currentUniform2fx = -99999;
		currentUniform2fy = -99999;
	}

	public static void setUniformi(int location, int param) {
		// Only the last location is remembered, and setShader forgets it when the program changes.
		// Alternating locations always reissue.
		if (location == currentLocation && param == currentUniformi) {
			return;
		}
		GLES20.glUniform1i(location, param);
		currentLocation = location;
		currentUniformi = param;
	}

	/**
	 * These static setters issue their GL call every time and touch no cache.
	 */
	public static void setUniformStatic4fa(int location, float p1, float p2,
			float p3, float p4) {
		GLES20.glUniform4f(location, p1, p2, p3, p4);
	}

	public static void setUniformStatic4fd(int location, float p1, float p2,
			float p3, float p4) {
		GLES20.glUniform4f(location, p1, p2, p3, p4);
	}

	public static void setUniformStatic4fv(int location, float[] param) {
		GLES20.glUniform4fv(location, 1, param, 0);
	}

	public static void setUniformStatic3f(int location, float p1, float p2,
			float p3) {
		GLES20.glUniform3f(location, p1, p2, p3);
	}


	public static void setUniformStatic2f(int location, float p1, float p2) {
		GLES20.glUniform2f(location, p1, p2);
	}

	public static void setUniformStatic1f(int location, float p1) {
		GLES20.glUniform1f(location, p1);
	}

	public static void setShader(int shaderProgram) {
		if (currentProgram == shaderProgram) {
			return;
		}
		Scene.stateChanges++;
		currentProgram = shaderProgram;
		// Uniform locations belong to a program, so the int-uniform cache is dropped on a program
		// switch.
		currentLocation = -9999;
		GLES20.glUseProgram(shaderProgram);
	}

}
