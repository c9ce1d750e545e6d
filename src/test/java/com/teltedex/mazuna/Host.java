package com.teltedex.mazuna;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a device under Robolectric: GLSurfaceView's own GL thread never calls the
 * renderer here, so this gives a MyGLRenderer its 1280x720 surface and calls onDrawFrame once a
 * frame, lets the clock run, completes SoundPool loads and gives MediaPlayer its media info.
 * Touches and keys go to the activity's view. Every start begins from the classes' first state.
 */
public class Host {
	public static final int W = 1280, H = 720;
	public ActivityController<OpenGLES20Activity> controller;
	public MyGLRenderer renderer;

	/** SoundPool as a device has it: asset loads get ids and are reported complete. */
	@Implements(SoundPool.class)
	public static class DeviceSoundPool extends ShadowSoundPool {
		static int nextId = 1;
		static final List<Object[]> pending = new ArrayList<Object[]>();
		private SoundPool.OnLoadCompleteListener listener;

		@Implementation
		protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener l) {
			listener = l;
		}

		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			int id = nextId++;
			pending.add(new Object[]{this, id});
			return id;
		}

		/** Each play: sound id, left, right, priority, loop, rate. */
		public static final List<float[]> plays = new ArrayList<float[]>();
		public static final List<float[]> volumes = new ArrayList<float[]>();
		public static final List<Integer> unloaded = new ArrayList<Integer>();

		@Implementation
		protected int _play(int soundID, float left, float right, int priority, int loop, float rate, int playerIId) {
			plays.add(new float[]{soundID, left, right, priority, loop, rate});
			return plays.size();
		}

		@Implementation
		protected void _setVolume(int streamID, float left, float right) {
			volumes.add(new float[]{streamID, left, right});
		}

		@Implementation
		protected boolean unload(int soundID) {
			unloaded.add(soundID);
			return true;
		}

		static void completeLoads() {
			for (Object[] p : new ArrayList<Object[]>(pending)) {
				((DeviceSoundPool) p[0]).listener.onLoadComplete(null, (Integer) p[1], 0);
			}
			pending.clear();
		}
	}

	/** GLES20 that keeps the scissor boxes and shader sources it is given. */
	@Implements(GLES20.class)
	public static class RecordingGLES20 extends ShadowGLES20 {
		public static final List<int[]> scissors = new ArrayList<int[]>();
		public static final List<String> sources = new ArrayList<String>();
		public static final List<Integer> binds = new ArrayList<Integer>();
		/** Uniform ints set and attribute arrays disabled, in order. */
		public static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected static void glUniform1i(int location, int x) {
			calls.add("uniform " + location + " " + x);
		}

		@Implementation
		protected static void glDisableVertexAttribArray(int index) {
			calls.add("disable " + index);
		}

		@Implementation
		protected static void glBindTexture(int target, int texture) {
			binds.add(texture);
		}

		@Implementation
		protected static void glShaderSource(int shader, String source) {
			sources.add(source);
		}

		@Implementation
		protected static void glScissor(int x, int y, int width, int height) {
			scissors.add(new int[]{x, y, width, height});
		}
	}

	/** Starts the activity and runs frames until the game has its assets. */
	public static Host start() {
		restoreStatics();
		Host h = new Host();
		// tracks report ten minutes: the shadow's looping at the end of a track never settles
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		h.controller = Robolectric.buildActivity(OpenGLES20Activity.class).setup();
		h.surface();
		for (int i = 0; i < 200 && !(Game.gotAssets == 1 && MyGLRenderer.delayUntil == 0); i++) h.frame();
		h.frames(30);
		return h;
	}

	void surface() {
		renderer = new MyGLRenderer();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, W, H);
	}

	/** Stops and starts the activity again, as after the app was closed. */
	public Host restart() {
		controller.pause().stop().destroy();
		return start();
	}

	/** One frame: the clock moves on (past a programmed delay, as the GL thread's sleep does). */
	public void frame() {
		long wait = MyGLRenderer.delayUntil - SystemClock.elapsedRealtime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(33, wait)));
		renderer.onDrawFrame(null);
		DeviceSoundPool.completeLoads();
	}

	public void frames(int n) {
		for (int i = 0; i < n; i++) frame();
	}

	private MotionEvent touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	public void down(float x, float y) {
		OpenGLES20Activity.mGLView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
	}

	public void move(float x, float y) {
		OpenGLES20Activity.mGLView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y));
	}

	public void up(float x, float y) {
		OpenGLES20Activity.mGLView.onTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
	}

	/** A finger down for a frame, then up, then frames for the result to show. */
	public void tap(float x, float y) {
		down(x, y);
		frame();
		up(x, y);
		frames(30);
	}

	/** Taps the centre of the element with this touch id that is on and touchable. */
	public void tapID(int id) {
		tapID(id, 30);
	}

	/** The same, with only this many frames after the finger is lifted. */
	public void tapID(int id, int after) {
		UIElement e = UIElement.getByTouchID(id, true);
		if (e == null) throw new AssertionError("no element " + id + " to tap\n" + screen());
		down(Game.centreX(e), Game.centreY(e));
		frame();
		up(Game.centreX(e), Game.centreY(e));
		frames(after);
	}

	public void drag(float x0, float y0, float x1, float y1, int steps) {
		down(x0, y0);
		frame();
		for (int i = 1; i <= steps; i++) {
			move(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
			frame();
		}
		up(x1, y1);
		frames(5);
	}

	public boolean keyDown(int code) {
		return OpenGLES20Activity.mGLView.onKeyDown(code, key(KeyEvent.ACTION_DOWN, code));
	}

	public boolean keyUp(int code) {
		return OpenGLES20Activity.mGLView.onKeyUp(code, key(KeyEvent.ACTION_UP, code));
	}

	private KeyEvent key(int action, int code) {
		long t = SystemClock.uptimeMillis();
		return new KeyEvent(t, t, action, code, 0, 0, 1, 0);
	}

	/** Press, a frame, release, frames for the result. */
	public void key(int code) {
		keyDown(code);
		frame();
		keyUp(code);
		frames(30);
	}

	public File file(String name) {
		return new File(OpenGLES20Activity.context.getExternalFilesDir(null), name);
	}

	@SuppressWarnings("unchecked")
	public static List<UIElement> elements() {
		try {
			Field f = UIElement.class.getDeclaredField("UIElist");
			f.setAccessible(true);
			return (List<UIElement>) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The elements a player sees, with their touch id. */
	public static List<UIElement> shown() {
		List<UIElement> list = new ArrayList<UIElement>();
		for (UIElement e : elements()) {
			if (e.on == 1 && e.visible == 1) list.add(e);
		}
		return list;
	}

	public static boolean shows(int id) {
		for (UIElement e : shown()) {
			if (e.touchID == id) return true;
		}
		return false;
	}

	public static boolean showsText(String text) {
		for (UIElement e : shown()) {
			if (e.currentText.contains(text)) return true;
		}
		return false;
	}

	public static String screen() {
		StringBuilder sb = new StringBuilder();
		sb.append("gameState=").append(Game.gameState).append(" title=").append(Game.TitleScreen.state)
				.append(" card=").append(Game.MenuCard.currentCard).append(" editMode=").append(Game.editMode)
				.append(" editType=").append(Game.editType).append('\n');
		if (Game.gameState == 0 || Game.gameState == 1) {
			sb.append("  controller: left ").append(Game.ctrl_lft).append(" right ").append(Game.ctrl_rgt).append(" up ").append(Game.ctrl_up)
					.append(" down ").append(Game.ctrl_dn).append(" jump ").append(Game.ctrl_btn1).append(" fire ").append(Game.ctrl_btn2).append('\n');
		}
		if (!Game.hideMenuPointer && Game.pointerTarget() != null) sb.append("  pointer at [").append(Game.pointerTarget().touchID).append("]\n");
		if (!Game.Chunk.chunks.isEmpty()) {
			sb.append("  map \"").append(Game.levelName).append("\": theme ").append(Game.Loader.levelTheme).append(", tiles");
			for (Game.Chunk c : Game.Chunk.chunks) {
				for (Game.Tile t : c.tiles) {
					if (!t.removed) sb.append(' ').append(c.gridx * Game.Chunk.gridTileRows + t.gridx).append(',').append(c.gridy * Game.Chunk.gridTileRows + t.gridy);
				}
			}
			sb.append('\n');
		}
		for (UIElement e : shown()) {
			sb.append("  [").append(e.touchID < 0 ? "-" : String.valueOf(e.touchID)).append("] ")
					.append(e.currentText.equals("") ? "(picture)" : e.currentText.trim()).append('\n');
		}
		return sb.toString();
	}

	public void print(PrintStream out, String line) {
		out.println("> " + line);
		out.print(screen());
	}

	// --- first state of the game's classes, restored before every start ---

	private static Map<Field, Object> statics;

	/** The engine alone, after onSurfaceChanged and the stock shaders, with no activity. */
	public static void engine() {
		reset();
		OpenGLES20Activity.context = RuntimeEnvironment.getApplication();
		MyGLSurfaceView.context = OpenGLES20Activity.context;
		new MyGLRenderer().onSurfaceChanged(null, W, H);
		Shader.loadStockShaders(false);
	}

	/** Puts every static field of the game's classes back to its first value. */
	public static void reset() {
		restoreStatics();
	}

	private static void restoreStatics() {
		// as on a release device, unclosed resources are not reported
		dalvik.system.CloseGuard.setEnabled(false);
		try {
			if (statics == null) {
				statics = new HashMap<Field, Object>();
				File pkg = new File(Game.class.getClassLoader().getResource("com/teltedex/mazuna/Game.class").toURI()).getParentFile();
				for (String name : pkg.list()) {
					if (!name.endsWith(".class") || name.startsWith("R.") || name.startsWith("R$")) continue;
					Class<?> c = Class.forName("com.teltedex.mazuna." + name.replace(".class", ""), true, Game.class.getClassLoader());
					for (Field f : c.getDeclaredFields()) {
						if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
						if (Modifier.isFinal(f.getModifiers()) && (f.getType().isPrimitive() || f.getType() == String.class)) continue;
						f.setAccessible(true);
						statics.put(f, copy(f.get(null)));
					}
				}
			}
			for (Map.Entry<Field, Object> e : statics.entrySet()) {
				Field f = e.getKey();
				Object saved = e.getValue(), now = f.get(null);
				if (!Modifier.isFinal(f.getModifiers())) {
					f.set(null, copy(saved));
				} else if (now instanceof Collection) {
					((Collection<Object>) now).clear();
					((Collection<Object>) now).addAll((Collection<Object>) saved);
				} else if (now != null && now.getClass().isArray()) {
					System.arraycopy(saved, 0, now, 0, Array.getLength(saved));
				}
			}
			DeviceSoundPool.pending.clear();
			DeviceSoundPool.plays.clear();
			DeviceSoundPool.volumes.clear();
			DeviceSoundPool.unloaded.clear();
			RecordingGLES20.scissors.clear();
			RecordingGLES20.sources.clear();
			RecordingGLES20.binds.clear();
			RecordingGLES20.calls.clear();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object copy(Object o) {
		if (o == null) return null;
		if (o.getClass().isArray()) {
			int n = Array.getLength(o);
			Object a = Array.newInstance(o.getClass().getComponentType(), n);
			System.arraycopy(o, 0, a, 0, n);
			return a;
		}
		if (o instanceof ArrayList) return new ArrayList<Object>((ArrayList<Object>) o);
		if (o instanceof HashMap) return new HashMap<Object, Object>((HashMap<Object, Object>) o);
		return o;
	}
}
