/*
 * Drives the game's input handling from outside and checks the controller state it leaves in
 * Game's static ctrl_ fields. Touches go straight to the GL view's onTouchEvent, stick events to
 * onGenericMotionEvent and keys through Host. Plugging and unplugging a device is simulated by
 * telling the Robolectric InputManager shadow about it first and then calling the view's
 * onInputDeviceAdded or onInputDeviceRemoved. Most tests start in play through toLevel, and some
 * run Host.frame between a release and the assertion on it.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

	/**
	 * Taps through the menus by touch ID, ending on 1000; the level-select test below shows that A
	 * on 1000 starts play with gameState 1.
	 */
	private static Host toLevel() {
		Host h = Host.start();
		h.tapID(701);
		h.tapID(703);
		h.tapID(98);
		h.tapID(833);
		h.tapID(1000);
		return h;
	}

	/** A gamepad with a left stick, known to the platform's InputManager. */
	private static InputDevice gamepad() throws Exception {
		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
		// Robolectric's named device carries no sources, so the private mSources field is set by
		// reflection to gamepad plus joystick, which is what lets the view treat it as a gamepad.
		Field sources = InputDevice.class.getDeclaredField("mSources");
		sources.setAccessible(true);
		sources.setInt(pad, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
		// addMotionRange is not public, so it is also called by reflection. Its arguments are
		// axis, source, min, max, flat, fuzz and resolution, giving each stick axis a range of -1
		// to 1 with a flat of 0.05.
		Method range = InputDevice.class.getDeclaredMethod("addMotionRange", int.class, int.class, float.class, float.class, float.class, float.class, float.class);
		range.setAccessible(true);
		range.invoke(pad, MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.05f, 0f, 0f);
		range.invoke(pad, MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.05f, 0f, 0f);
		// Registering the device with the shadowed InputManager lets code that looks it up by id
		// find it.
		InputManager im = (InputManager) OpenGLES20Activity.context.getSystemService(Context.INPUT_SERVICE);
		shadowOf(im).addInputDevice(pad);
		return pad;
	}

	/**
	 * Pushes the stick along x only, with y centred at 0.
	 */
	private static MotionEvent stick(InputDevice pad, float x) {
		return stick(pad, x, 0);
	}

	private static MotionEvent stick(InputDevice pad, float x, float y) {
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords()};
		c[0].setAxisValue(MotionEvent.AXIS_X, x);
		c[0].setAxisValue(MotionEvent.AXIS_Y, y);
		long t = SystemClock.uptimeMillis();
		// One ACTION_MOVE pointer from SOURCE_JOYSTICK, carrying the pad's id as its device id,
		// with the stick position in the X and Y axis values.
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, p, c, 0, 0, 1f, 1f, pad.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
		// The shadow is also given the device, so getDevice on the event returns this pad together
		// with its motion ranges.
		shadowOf(e).setDevice(pad);
		return e;
	}

	/** A keyboard, which is no game controller, known to the platform's InputManager. */
	private static InputDevice keyboard() {
		// Built with the public Builder; only SOURCE_KEYBOARD is set, and the id is fixed at 7.
		InputDevice kb = new InputDevice.Builder().setId(7).setName("keyboard").setSources(InputDevice.SOURCE_KEYBOARD).build();
		InputManager im = (InputManager) OpenGLES20Activity.context.getSystemService(Context.INPUT_SERVICE);
		shadowOf(im).addInputDevice(kb);
		return kb;
	}

	/** A touch event at y 660 with fingers ids[k] at xs[k]; index is the finger that goes down or up. */
	private static void fingers(int action, int index, int[] ids, float[] xs) {
		// The arrays are indexed by pointer index, so ids[k] is the id of the finger at index k;
		// ids and xs must be the same length.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[ids.length];
		for (int k = 0; k < ids.length; k++) {
			p[k] = new MotionEvent.PointerProperties();
			p[k].id = ids[k];
			p[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[k] = new MotionEvent.PointerCoords();
			c[k].x = xs[k];
			c[k].y = 660;
		}
		long t = SystemClock.uptimeMillis();
		// The pointer index is shifted into the ACTION_POINTER_INDEX bits of the action. For
		// example, POINTER_UP with index 1 names the second finger, while for plain DOWN, MOVE and
		// UP the index is 0 and changes nothing.
		OpenGLES20Activity.mGLView.onTouchEvent(MotionEvent.obtain(t, t, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				ids.length, p, c, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	@Test
	public void liftingOneFingerLeavesTheOtherFingersButtonHeld() {
		Host h = toLevel();
		// Finger 0 holds the left pad at x 60 and finger 1 holds jump at x 1220. Lifting only
		// finger 1 must clear btn1 but leave ctrl_lft and ctrl_touch set.
		fingers(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{60});
		fingers(MotionEvent.ACTION_POINTER_DOWN, 1, new int[]{0, 1}, new float[]{60, 1220});
		assertEquals(1, Game.ctrl_btn1);
		fingers(MotionEvent.ACTION_POINTER_UP, 1, new int[]{0, 1}, new float[]{60, 1220});
		h.frame();
		assertEquals(0, Game.ctrl_btn1);
		assertEquals(1, Game.ctrl_lft);
		assertEquals(1, Game.ctrl_touch);
	}

	@Test
	public void eachFingerIsReadAtItsOwnIndexWhateverItsId() {
		Host h = toLevel();
		// Id 0 goes down first at 1220, then id 1 at 60. Once id 0 lifts, id 1 is the only finger
		// and sits at index 0, so the move to x 200 is found only by reading the index, not by
		// using the id as an index.
		fingers(MotionEvent.ACTION_DOWN, 0, new int[]{0}, new float[]{1220});
		fingers(MotionEvent.ACTION_POINTER_DOWN, 1, new int[]{0, 1}, new float[]{1220, 60});
		fingers(MotionEvent.ACTION_POINTER_UP, 0, new int[]{0, 1}, new float[]{1220, 60});
		fingers(MotionEvent.ACTION_MOVE, 0, new int[]{1}, new float[]{200});
		assertEquals(1, Game.ctrl_rgt);
		fingers(MotionEvent.ACTION_UP, 0, new int[]{1}, new float[]{200});
		h.frame();
		assertEquals(0, Game.ctrl_rgt);
		assertEquals(0, Game.ctrl_touch);
	}

	@Test
	public void aFingerSlidFromThePadOntoJumpReleasesBothWhenLifted() {
		Host h = toLevel();
		// One finger starts on the pad, slides onto jump and lifts there; both its pad direction
		// and the jump must end released.
		h.down(60, 660);
		h.move(1220, 660);
		assertEquals(1, Game.ctrl_btn1);
		h.up(1220, 660);
		h.frame();
		assertEquals(0, Game.ctrl_btn1);
		assertEquals(0, Game.ctrl_lft);
	}

	@Test
	public void releasingAShoulderButtonKeepsTheFaceButtonHeld() {
		Host h = toLevel();
		// A and L1 are held together; lifting L1 alone must not clear the btn1 that A holds.
		h.keyDown(KeyEvent.KEYCODE_BUTTON_A);
		h.keyDown(KeyEvent.KEYCODE_BUTTON_L1);
		h.keyUp(KeyEvent.KEYCODE_BUTTON_L1);
		assertEquals(1, Game.ctrl_btn1);
	}

	@Test
	public void anAddedKeyboardLeavesThePadInChargeAndRemovingItKeepsGamepadMode() throws Exception {
		Host h = toLevel();
		// With both a pad and a keyboard attached, the stick still drives ctrl_rgt.
		InputDevice pad = gamepad();
		OpenGLES20Activity.mGLView.onInputDeviceAdded(pad.getId());
		InputDevice kb = keyboard();
		OpenGLES20Activity.mGLView.onInputDeviceAdded(kb.getId());
		OpenGLES20Activity.mGLView.onGenericMotionEvent(stick(pad, 0.9f));
		assertEquals(1, Game.ctrl_rgt);
		InputManager im = (InputManager) OpenGLES20Activity.context.getSystemService(Context.INPUT_SERVICE);
		// Each device leaves the InputManager shadow before the view is told, so a rescan of
		// connected devices no longer finds it. Dropping the keyboard keeps gamepad mode with
		// touch controls hidden, and only dropping the pad clears gotGamepad.
		shadowOf(im).removeInputDevice(kb.getId());
		OpenGLES20Activity.mGLView.onInputDeviceRemoved(kb.getId());
		assertEquals(1, MyGLSurfaceView.gotGamepad);
		assertTrue(MyGLSurfaceView.hideTouchControls);
		shadowOf(im).removeInputDevice(pad.getId());
		OpenGLES20Activity.mGLView.onInputDeviceRemoved(pad.getId());
		assertEquals(0, MyGLSurfaceView.gotGamepad);
	}

	@Test
	public void touchesOnTheJumpFireAndPadZonesReachTheControllerAndThePresetMovesThem() {
		Host h = toLevel();
		// Zone centres come from the scale b and the margin m. The pad's left button is at (m +
		// b/2, H - m - b/2), jump sits at the same height mirrored to the right edge, and btn2 is
		// one button height above jump, at H - m - 1.5b.
		float b = Game.config_dpadButtonScale, m = Game.config_dpadMargin;
		h.down(m + b * 0.5f, Host.H - m - b * 0.5f);
		assertEquals(1, Game.ctrl_lft);
		assertEquals(-1.0f, Game.ctrl_dirx, 0);
		h.up(m + b * 0.5f, Host.H - m - b * 0.5f);
		h.frame();
		assertEquals(0, Game.ctrl_lft);
		h.down(Host.W - m - b * 0.5f, Host.H - m - b * 0.5f);
		assertEquals(1, Game.ctrl_btn1);
		h.up(Host.W - m - b * 0.5f, Host.H - m - b * 0.5f);
		assertEquals(0, Game.ctrl_btn1);
		h.down(Host.W - m - b * 0.5f, Host.H - m - b * 1.5f);
		assertEquals(1, Game.ctrl_btn2);
		h.up(Host.W - m - b * 0.5f, Host.H - m - b * 1.5f);

		// At the starting preset, the point (1080, 560) lies outside jump. Once the taps set
		// config_dpadScalePreset to 3 and 107 is tapped, the same point presses btn1, which shows
		// the preset moved the zone.
		h.down(1080, 560);
		assertEquals(0, Game.ctrl_btn1);
		h.up(1080, 560);
		h.tapID(1);
		h.tapID(101);
		h.tapID(101);
		assertEquals(3, Game.config_dpadScalePreset);
		h.tapID(107);
		h.down(1080, 560);
		assertEquals(1, Game.ctrl_btn1);
	}

	@Test
	public void keysGiveTheControllerStatesAndResets() {
		Host h = toLevel();
		h.keyDown(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, Game.ctrl_lft);
		h.keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, Game.ctrl_lft);
		h.keyDown(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(1.0f, Game.ctrl_dirz, 0);
		h.keyDown(KeyEvent.KEYCODE_BUTTON_A);
		h.keyDown(KeyEvent.KEYCODE_BUTTON_X);
		assertEquals(1, Game.ctrl_btn1);
		assertEquals(1, Game.ctrl_btn2);
		h.keyUp(KeyEvent.KEYCODE_BUTTON_A);
		h.keyUp(KeyEvent.KEYCODE_BUTTON_X);
		assertEquals(0, Game.ctrl_btn1);
		assertEquals(0, Game.ctrl_btn2);
		h.keyDown(KeyEvent.KEYCODE_W);
		h.keyUp(KeyEvent.KEYCODE_W);
		assertEquals(0, Game.ctrl_up);
		assertEquals(0.0f, Game.ctrl_dirz, 0);
		// keyboard movement keys press and release only their own direction
		h.keyDown(KeyEvent.KEYCODE_D);
		assertEquals(1, Game.ctrl_rgt);
		h.keyDown(KeyEvent.KEYCODE_S);
		h.keyUp(KeyEvent.KEYCODE_S);
		assertEquals(1, Game.ctrl_rgt);
		h.keyUp(KeyEvent.KEYCODE_D);
		assertEquals(0, Game.ctrl_rgt);

		// The first START leaves play for gameState 0 on menu card 0; the second returns to play
		// with no card, which is -1.
		h.key(KeyEvent.KEYCODE_BUTTON_START);
		assertEquals(0, Game.gameState);
		assertEquals(0, Game.MenuCard.currentCard);
		h.key(KeyEvent.KEYCODE_BUTTON_START);
		assertEquals(1, Game.gameState);
		assertEquals(-1, Game.MenuCard.currentCard);
	}

	@Test
	public void onLevelSelectThePadMovesThePointerOverTheLevelsAndAStartsTheOneUnderIt() throws Exception {
		// Stops on level select, one tap short of toLevel's final tap on 1000.
		Host h = Host.start();
		h.tapID(701);
		h.tapID(703);
		h.tapID(98);
		h.tapID(833);
		h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1000, Game.pointerTarget().touchID);
		// The pointer field is private, so it is read by reflection to check that the first pad
		// press also switched it on.
		Field pointer = Game.class.getDeclaredField("pointer");
		pointer.setAccessible(true);
		assertEquals(1, ((UIElement) pointer.get(null)).on);
		h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1001, Game.pointerTarget().touchID);
		// A on 1001 does not start a level: gameState stays 2 and the element shakes. Moving back
		// to 1000 and pressing A then starts play.
		h.keyDown(KeyEvent.KEYCODE_BUTTON_A);
		h.keyUp(KeyEvent.KEYCODE_BUTTON_A);
		h.frame();
		assertEquals(2, Game.gameState);
		assertEquals(1, UIElement.getByTouchID(1001, true).shaking);
		h.key(KeyEvent.KEYCODE_DPAD_LEFT);
		h.key(KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(1, Game.gameState);
	}

	@Test
	public void aStickPastTheDeadZoneMovesAndInsideItDoesNot() throws Exception {
		Host h = toLevel();
		InputDevice pad = gamepad();
		// x 0.1 lies inside the dead zone, so no direction is pressed, while 0.9 and -0.9 press
		// right and left. Pushing to the opposite side also releases the first direction.
		OpenGLES20Activity.mGLView.onGenericMotionEvent(stick(pad, 0.1f));
		assertEquals(0, Game.ctrl_rgt);
		OpenGLES20Activity.mGLView.onGenericMotionEvent(stick(pad, 0.9f));
		assertEquals(1, Game.ctrl_rgt);
		OpenGLES20Activity.mGLView.onGenericMotionEvent(stick(pad, -0.9f));
		assertEquals(1, Game.ctrl_lft);
		assertEquals(0, Game.ctrl_rgt);
		// an axis back inside the dead zone releases its directions
		OpenGLES20Activity.mGLView.onGenericMotionEvent(stick(pad, 0, -0.9f));
		assertEquals(0, Game.ctrl_lft);
		assertEquals(1, Game.ctrl_up);
	}

	@Test
	public void aGamepadArrivingAwardsTrophySixAndShowsThePointerWhichThePadMovesAndAFires() throws Exception {
		// Reaches a menu state where hideMenuPointer is true, without starting a level.
		Host h = Host.start();
		h.tapID(701);
		h.tapID(703);
		h.tapID(121);
		assertTrue(Game.hideMenuPointer);
		InputDevice pad = gamepad();
		// Adding the pad awards trophy 6 once, leaving its count at 1.
		OpenGLES20Activity.mGLView.onInputDeviceAdded(pad.getId());
		assertTrue(Game.Trophies.got[6]);
		assertEquals(1, Game.Trophies.cnt[6]);

		// START then shows the menu pointer, which the DPAD moves. Seven downs, an up and a down
		// leave it on the element whose A press opens menu card 0.
		h.key(KeyEvent.KEYCODE_BUTTON_START);
		assertEquals(1, Game.TitleScreen.state);
		assertFalse(Game.hideMenuPointer);
		for (int i = 0; i < 7; i++) h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(KeyEvent.KEYCODE_DPAD_UP);
		h.key(KeyEvent.KEYCODE_DPAD_DOWN);
		h.key(KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(0, Game.MenuCard.currentCard);
	}
}
