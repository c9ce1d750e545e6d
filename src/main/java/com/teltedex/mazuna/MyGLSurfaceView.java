/*
 * Hosts the game's OpenGL ES 2.0 surface and turns touch, keyboard, d-pad, gamepad button and
 * joystick input into calls on the static Game state. Touches, keys and motion events are each
 * mapped to Game.controllerHit, whose six slots take 1 or 0 for the one direction or button being
 * changed and -1 for the rest, and to Game.resetController, Game.queueHideMenuPointer and
 * Game.queueAction. Controller hotplug callbacks and the key handlers keep the shared static flags
 * gotGamepad, hideTouchControls and inputFromController in step with the device last used. Each
 * event handler does nothing until Game.gotAssets is nonzero. Rendering happens only on request,
 * and a custom chooser picks the EGL configuration.
 */
package com.teltedex.mazuna;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Registers itself as the device listener for hotplug callbacks. mInputDevice holds the controller
 * whose axis ranges are used to read joystick motion.
 */
public class MyGLSurfaceView extends GLSurfaceView implements InputManagerCompat.InputDeviceListener {

    /**
     * Distinct power-of-two bits, so each direction can be set or cleared in mDPadState on its
     * own; left held with up gives 1 | 4 = 5.
     */
    private static final int DPAD_STATE_LEFT = 1;
    private static final int DPAD_STATE_RIGHT = 2;
    private static final int DPAD_STATE_UP = 4;
    private static final int DPAD_STATE_DOWN = 8;

    /**
     * Per-sample drag delta, computed as the current point (dragx1, dragy1) minus the previous
     * point (dragx0, dragy0).
     */
    private static float dragx = 0;
    private static float dragy = 0;
    private static float dragx0 = 0;
    private static float dragy0 = 0;
    private static float dragx1 = 0;
    private static float dragy1 = 0;
    /**
     * Sum of all drag deltas since the drag began, zeroed when a new drag starts.
     */
    private static float draggedx = 0;
    private static float draggedy = 0;

    /**
     * Coordinates and id of the pointer being handled in the current pass of the onTouchEvent
     * loop.
     */
    private static float lastTouchX = 0;
    private static float lastTouchY = 0;
    private static int mActivePointerId;
    private static int pointerCount = 0;

    public static Context context;

    private final MyGLRenderer mRenderer;

    private final float TOUCH_SCALE_FACTOR = 0.5625f;

    /**
     * 1 while a drag is in progress and 0 otherwise. Any pointer leaving the screen clears it.
     */
    public static int dragging = 0;
    /**
     * Becomes 1 when a controller is found or any key event is handled, and 0 only when the last
     * controller is removed.
     */
    public static int gotGamepad = 0;
    /**
     * What the current touch hit: -1 for nothing yet, 0 for the jump or fire button, 1 for the
     * on-screen d-pad, 2 for a UI element.
     */
    public static int touchType;
    public static int onMenuItem = 0;
    public static int onLevelSelect = 0;
    public static boolean hideTouchControls = false;
    public static boolean inputFromController = false;

    /**
     * Point on the on-screen d-pad that matches the left stick's position, computed in
     * processJoystickInput.
     */
    public static float touchx = 0;
    public static float touchy = 0;

    /**
     * Set to 1 once a touch lands on a gameplay control. It is reset to 0 for every pointer
     * sample.
     */
    private static int touchHandled = 0;

    private int mDPadState;
    private final InputManagerCompat mInputManager;
    private InputDevice mInputDevice;

    /**
     * Id of the pointer last seen on the left or right half of the screen, or -1 once that pointer
     * has lifted.
     */
    private static int pointerIdLeft;
    private static int pointerIdRight;

    /**
     * The context is stored before the device listener is registered. The result of findController
     * is not kept here, so mInputDevice stays null until a device callback runs or joystick motion
     * fills it in.
     */
    public MyGLSurfaceView(Context ctx, AttributeSet attributes) {
        super(ctx, attributes);

        context = ctx;
        mInputManager = InputManagerCompat.Factory.getInputManager(getContext());
        mInputManager.registerInputDeviceListener(this, null);
        findController();

        // Receive events from the d-pad / trackball
        setFocusable(true);
        requestFocus();
        setFocusableInTouchMode(true);

        // GLSurfaceView only accepts the client version and the config chooser before setRenderer
        // is called, so these two lines must stay above it.
        setEGLContextClientVersion(2); // select OpenGL ES 2.0
        setEGLConfigChooser(new MyConfigChooser());

        // Set the Renderer for drawing on the GLSurfaceView
        mRenderer = new MyGLRenderer();
        // setRenderMode is only valid after setRenderer, because it reaches the render thread that
        // setRenderer starts.
        setRenderer(mRenderer);

        // Render the view only when there is a change in the drawing data
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Returns the first attached device that reports gamepad or joystick input, or null if none
     * does. The mask is compared in full because SOURCE_KEYBOARD and SOURCE_GAMEPAD share the
     * button-class bit, so a plain nonzero test would also match keyboards.
     */
    public InputDevice findController() {
        for (int i : mInputManager.getInputDeviceIds()) {
            InputDevice thisController = mInputManager.getInputDevice(i);
            int sources = thisController.getSources();
            if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
                return thisController;
            }
        }
        return null;
    }

    /**
     * Runs whenever any gamepad or joystick is attached, even if the added device is not it, and
     * mInputDevice becomes the game controller found. Trophy 6 is awarded on each such call.
     */
    @Override
    public void onInputDeviceAdded(int i) {
        InputDevice thisPad = findController();
        if (thisPad != null) {
            mInputDevice = thisPad;
            gotGamepad = 1;
            hideTouchControls = true;
            // The show-pointer request is queued only when the pointer is hidden, so no repeat
            // request is queued when it is already visible.
            if (Game.hideMenuPointer) {
                Game.queueHideMenuPointer(false);
            }
            Game.Trophies.awardTrophy(6);
        }
    }

    /**
     * Handles a changed device the same way as an added one: it rescans for a controller and, if
     * it finds one, switches the view to controller mode and awards trophy 6.
     */
    @Override
    public void onInputDeviceChanged(int i) {
        InputDevice thisPad = findController();
        if (thisPad != null) {
            mInputDevice = thisPad;
            gotGamepad = 1;
            hideTouchControls = true;
            if (Game.hideMenuPointer) {
                Game.queueHideMenuPointer(false);
            }
            Game.Trophies.awardTrophy(6);
        }
    }

    /**
     * Gamepad state clears only when no game controller is left attached.
     */
    @Override
    public void onInputDeviceRemoved(int i) {
        // Another controller may still be attached. If so, it becomes mInputDevice and controller
        // mode stays on.
        mInputDevice = findController();
        if (mInputDevice != null) {
            return;
        }
        gotGamepad = 0;
        hideTouchControls = false;
        // With no controller left, the touch controls return and hiding the menu pointer is
        // queued, unless it is already hidden.
        if (!Game.hideMenuPointer) {
            Game.queueHideMenuPointer(true);
        }
    }

    /**
     * Until assets are loaded, every key is reported as consumed, so nothing is passed to the
     * superclass. Once loaded, each case that returns true also sets gotGamepad.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        if (Game.gotAssets == 0) {
            return true;
        } else {
            
            // Check that the event came from an input device
            if (event.getDeviceId() == -1) {
                // A device id of -1 is KeyCharacterMap.VIRTUAL_KEYBOARD, the id used for
                // synthesized key events. These are left to the default handling after a redraw is
                // requested.
                invalidate();
                return super.onKeyDown(keyCode, event);
            }

            boolean handled = false;

            switch (keyCode) {
                // A d-pad press fills the matching direction slot of controllerHit with 1, and
                // onKeyUp later sends 0 in the same slot. Left, for example, is sent as (1, 0, …)
                // on press and (0, -1, …) on release.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mDPadState |= DPAD_STATE_LEFT;
                    inputFromController = true;
                    hideTouchControls = true;
                    Game.controllerHit(1, 0, -1, -1, -1, -1);
                    if (Game.hideMenuPointer) {
                        Game.queueHideMenuPointer(false);
                    }
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mDPadState |= DPAD_STATE_RIGHT;
                    inputFromController = true;
                    hideTouchControls = true;
                    Game.controllerHit(0, 1, -1, -1, -1, -1);
                    if (Game.hideMenuPointer) {
                        Game.queueHideMenuPointer(false);
                    }
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    mDPadState |= DPAD_STATE_UP;
                    inputFromController = true;
                    hideTouchControls = true;
                    Game.controllerHit(-1, -1, 1, 0, -1, -1);
                    if (Game.hideMenuPointer) {
                        Game.queueHideMenuPointer(false);
                    }
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    mDPadState |= DPAD_STATE_DOWN;
                    inputFromController = true;
                    hideTouchControls = true;
                    Game.controllerHit(-1, -1, 0, 1, -1, -1);
                    if (Game.hideMenuPointer) {
                        Game.queueHideMenuPointer(false);
                    }
                    handled = true;
                    break;

                // Keyboard movement keys drive the controller as the d-pad keys do.
                case KeyEvent.KEYCODE_A:
                    mDPadState |= DPAD_STATE_LEFT;
                    inputFromController = true;
                    hideTouchControls = true;
                    Game.controllerHit(1, 0, -1, -1, -1, -1);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_D:
                    mDPadState |= DPAD_STATE_RIGHT;
                    inputFromController = true;
                    hideTouchControls = true;
                    Game.controllerHit(0, 1, -1, -1, -1, -1);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_W:
                // Q and E press up just as W does, but on key up they call resetController instead
                // of clearing the up slot.
                case KeyEvent.KEYCODE_Q:
                case KeyEvent.KEYCODE_E:
                    mDPadState |= DPAD_STATE_UP;
                    inputFromController = true;
                    hideTouchControls = true;
                    Game.controllerHit(-1, -1, 1, 0, -1, -1);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_S:
                    mDPadState |= DPAD_STATE_DOWN;
                    inputFromController = true;
                    hideTouchControls = true;
                    Game.controllerHit(-1, -1, 0, 1, -1, -1);
                    handled = true;
                    break;

                // Space has no effect on key down beyond switching to controller mode. Its action
                // (fire release and menu clicks) happens in onKeyUp.
                case KeyEvent.KEYCODE_SPACE:
                    inputFromController = true;
                    hideTouchControls = true;
                    handled = true;
                    break;

                // Left Ctrl only marks controller input. It leaves the touch controls visible and
                // sends nothing to the game.
                case KeyEvent.KEYCODE_CTRL_LEFT:
                    inputFromController = true;
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_B:
                    // Only the first press runs this block, so holding the button does not keep
                    // retriggering it. A repeat event breaks out with handled still false and so
                    // returns false.
                    if (event.getRepeatCount() == 0) {
                        inputFromController = true;
                        hideTouchControls = true;
                        if ((Game.gameState == -1) && (Game.TitleScreen.state == 0)) {
                            Game.canClickMenuPointer = false;
                        } else {
                            Game.canClickMenuPointer = true;
                        }
                        // On the title screen, with TitleScreen.state 0, a press sets ctrl_touch
                        // to 1, and the matching key up counts it down again. In gameState 1 the
                        // press goes to the fifth controllerHit slot, the one the touch code
                        // labels jump.
                        if ((Game.gameState == -1) && (Game.TitleScreen.state == 0)) {
                            Game.TitleScreen.canTapMenu = false;
                            Game.ctrl_touch = 1;
                        } else if (Game.gameState == 1) {
                            Game.controllerHit(-1, -1, -1, -1, 1, -1);
                        }
                        handled = true;
                    }
                    break;

                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_BUTTON_Y:
                    if (event.getRepeatCount() == 0) {
                        inputFromController = true;
                        hideTouchControls = true;
                        if ((Game.gameState == -1) && (Game.TitleScreen.state == 0)) {
                            Game.canClickMenuPointer = false;
                        } else {
                            Game.canClickMenuPointer = true;
                        }
                        if ((Game.gameState == -1) && (Game.TitleScreen.state == 0)) {
                            Game.TitleScreen.canTapMenu = false;
                            Game.ctrl_touch = 1;
                        } else if (Game.gameState == 1) {
                            // The X and Y buttons use the sixth controllerHit slot, the one the
                            // touch code labels fire. onKeyUp releases it.
                            Game.controllerHit(-1, -1, -1, -1, -1, 1);
                        }
                        handled = true;
                    }
                    break;

                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_BUTTON_R1:
                    if (event.getRepeatCount() == 0) {
                        inputFromController = true;
                        hideTouchControls = true;
                    }
                    // L1 and R1 are consumed even when repeating, but they only switch the view to
                    // controller mode.
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_START:
                    // START acts only on its first press. On the title screen it awards trophy 6
                    // and sets ctrl_touch. In gameState 0 it calls pauseGame(0). In gameState 1 it
                    // acts only when ICO_pause.on is 1, and in edit mode it opens card 3 instead
                    // of pausing. In gameState 2 the result depends on MenuCard.currentCard being
                    // -1 or 0.
                    if (event.getRepeatCount() == 0) {
                        if ((Game.gameState == -1) && (Game.TitleScreen.state == 0)) {
                            Game.Trophies.awardTrophy(6);
                            Game.ctrl_touch = 1;
                        } else if (Game.gameState == 0) {
                            Game.sm.playSound(46, 1);
                            Game.pauseGame(0);
                        } else if (Game.gameState == 1) {
                            if (Game.ICO_pause.on == 1) {
                                Game.sm.playSound(62, 1);
                                if (Game.editMode == 1) {
                                    Game.editorSetEditType(0);
                                    Game.editorSetClearButtonConfirm(false);
                                    Game.MenuCard.showCard(3, -1, 0, 0);
                                } else {
                                    Game.pauseGame(1);
                                }
                            }
                        } else if (Game.gameState == 2) {
                            if (Game.MenuCard.currentCard == -1) {
                                Game.LevelSelect.doSocialButton(4);
                            } else if (Game.MenuCard.currentCard == 0) {
                                Game.sm.playSound(46, 1);
                                Game.MenuCard.showCard(0, -1, 0, 0);
                                Game.LevelSelect.hideNavigation(false);
                                Game.LevelSelect.showPage(1);
                            }
                        }
                    }
                    // Unlike the block above, this runs for repeated START events too.
                    if (Game.hideMenuPointer) {
                        Game.queueHideMenuPointer(false);
                    }
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    handled = true;
                    break;

                default:
                    break;
            }
            // Handled keyboard keys also set gotGamepad. It records that key input was used, not
            // only that a gamepad was.
            if (handled) {
                gotGamepad = 1;
            }
            return handled;
        }
    }

    /**
     * Mirrors onKeyDown. Before assets load, every key is consumed. Synthesized keys with device
     * id -1 go to the superclass, here without a redraw request.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (Game.gotAssets == 0) {
            return true;
        } else {
            // Check that the event came from an input device
            if (event.getDeviceId() == -1) {
                return super.onKeyUp(keyCode, event);
            }

            boolean handled = false;

            switch (keyCode) {
                // A release sends 0 in the same slot that the press filled with 1, and -1
                // elsewhere, so the other held directions keep their state.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mDPadState &= ~DPAD_STATE_LEFT;
                    Game.controllerHit(0, -1, -1, -1, -1, -1);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mDPadState &= ~DPAD_STATE_RIGHT;
                    Game.controllerHit(-1, 0, -1, -1, -1, -1);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    mDPadState &= ~DPAD_STATE_UP;
                    Game.controllerHit(-1, -1, 0, -1, -1, -1);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    mDPadState &= ~DPAD_STATE_DOWN;
                    Game.controllerHit(-1, -1, -1, 0, -1, -1);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_A:
                    mDPadState &= ~DPAD_STATE_LEFT;
                    Game.controllerHit(0, -1, -1, -1, -1, -1);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_D:
                    mDPadState &= ~DPAD_STATE_RIGHT;
                    Game.controllerHit(-1, 0, -1, -1, -1, -1);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_W:
                    mDPadState &= ~DPAD_STATE_UP;
                    Game.controllerHit(-1, -1, 0, -1, -1, -1);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_S:
                    mDPadState &= ~DPAD_STATE_DOWN;
                    Game.controllerHit(-1, -1, -1, 0, -1, -1);
                    handled = true;
                    break;

                // Q and E pressed up in onKeyDown but are released through resetController(1, 0),
                // the same call processJoystickInput makes when the left stick centres.
                case KeyEvent.KEYCODE_Q:
                case KeyEvent.KEYCODE_E:
                    Game.resetController(1, 0);
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_BUTTON_Y:
                    // The fire slot is released first, whatever screen is showing.
                    Game.controllerHit(-1, -1, -1, -1, -1, 0);
                    // On the title screen, or while a press from key down is still counted,
                    // ctrl_touch is counted down and clamped at 0. This keeps an extra release, or
                    // one whose press was not counted, from driving it negative.
                    if ((Game.gameState == -1) && (Game.TitleScreen.state == 0 || Game.ctrl_touch > 0)) {
                        Game.ctrl_touch--;
                        if (Game.ctrl_touch < 0) {
                            Game.ctrl_touch = 0;
                        }
                        Game.TitleScreen.canTapMenu = false;
                        Game.Trophies.awardTrophy(6);
                    } else if (Game.gameState != 1 && Game.MenuCard.currentCard > -1
                            && Game.MenuCard.gotTouchables) {
                        Game.queueClickMenuPointer();
                    } else if (Game.gameState == 2) {
                        if (keyCode == KeyEvent.KEYCODE_BUTTON_X) {
                            Game.LevelSelect.closeWithIntent(0, -1);
                        } else {
                            Game.queueClickMenuPointer();
                        }
                    }
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_BUTTON_R1:
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_START:
                    // START follows the same title-screen countdown as the face buttons, but it
                    // sets canTapMenu to true where they set it to false, and it does not release
                    // any controllerHit slot.
                    if ((Game.gameState == -1) && (Game.TitleScreen.state == 0 || Game.ctrl_touch > 0)) {
                        Game.ctrl_touch--;
                        if (Game.ctrl_touch < 0) {
                            Game.ctrl_touch = 0;
                        }
                        Game.TitleScreen.canTapMenu = true;
                    }
                    handled = true;
                    break;

                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_B:
                    // A and B release the jump slot. They then follow the same title-screen and
                    // menu branches as X and Y, except that in gameState 2 they always click.
                    Game.controllerHit(-1, -1, -1, -1, 0, -1);
                    if ((Game.gameState == -1) && (Game.TitleScreen.state == 0 || Game.ctrl_touch > 0)) {
                        Game.ctrl_touch--;
                        if (Game.ctrl_touch < 0) {
                            Game.ctrl_touch = 0;
                        }
                        Game.Trophies.awardTrophy(6);
                        Game.TitleScreen.canTapMenu = false;
                    } else if (Game.gameState != 1 && Game.MenuCard.currentCard > -1
                            && Game.MenuCard.gotTouchables) {
                        Game.queueClickMenuPointer();
                    } else if (Game.gameState == 2) {
                        Game.queueClickMenuPointer();
                    }
                    handled = true;
                    break;

                default:
                    // Any other gamepad button without a case of its own calls resetController(0,
                    // 1) on release. This is the same call that lifting the right-side touch
                    // makes.
                    if (isFireKey(keyCode)) {
                        Game.resetController(0,1);
                        handled = true;
                    }
                    break;
            }

            // Only handled releases mark gotGamepad and queue a request to show the menu pointer.
            // Unhandled keys return false and leave both as they are.
            if (handled) {
                gotGamepad = 1;
                if (Game.hideMenuPointer) {
                    Game.queueHideMenuPointer(false);
                }
            }
            return handled;
        }
    }

    /**
     * historyPos -1 reads the event's current axis values, and 0 or more reads a batched
     * historical sample. If no controller is known yet, mInputDevice is taken from the event's own
     * device so axis ranges can be looked up.
     */
    private void processJoystickInput(MotionEvent event, int historyPos) {

        if (mInputDevice == null) {
            mInputDevice = event.getDevice();
        }

        // Left stick (or hat) moves, right stick looks
        float x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_X, historyPos);
        float xjoy = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Z, historyPos);
        if (x == 0) {
            x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_X, historyPos);
        }

        float y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Y, historyPos);
        float yjoy = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RZ, historyPos);
        if (y == 0) {
            y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_Y, historyPos);
        }

// Apply 2nd Joy direction to Mazuna    xjoy = left/right    yjoy = up/down
        if ((Math.abs(xjoy) < 0.00001f) && (Math.abs(yjoy) < 0.00001f)) {
            Game.ctrl_lookx = 0f;
            Game.ctrl_looky = 0f;
        } else {
            hideTouchControls = true;
            if (Game.hideMenuPointer) {
                Game.queueHideMenuPointer(false);
            }
            {
                Game.ctrl_lookx = xjoy * Game.config_gamepadLookSensitive;
                Game.ctrl_looky = yjoy * Game.config_gamepadLookSensitive;
            }
        }

// Apply 1st Joy direction to Mazuna
        if ((Math.abs(x) < 0.00001f) && (Math.abs(y) < 0.00001f)) {
            // The centred stick releases movement only while the menu pointer is shown. While it
            // is hidden, nothing here is reset.
            if (!Game.hideMenuPointer) {
                inputFromController = false;
                Game.resetController(1, 0);
            }
        } else {
            hideTouchControls = true;
            // Maps the stick onto the on-screen d-pad square. Its centre cx = margin + scale/2,
            // and touchx = cx + scale·x/2. With margin 20 and scale 200, x = 0.6 gives 120 + 60 =
            // 180.
            touchx = Game.config_dpadMargin + Game.config_dpadScale * 0.5f + (Game.config_dpadScale * (x * 0.5f));
            // touchy mirrors touchx measured up from the screen bottom, and the stick's negative Y
            // moves the point upward. With a height of 1080, cx = 120, scale 200 and y = -0.5,
            // touchy = 1080 − (120 + 50) = 910.
            touchy = MyGLRenderer.scr_height - (Game.config_dpadMargin + Game.config_dpadScale * 0.5f - (Game.config_dpadScale * (y * 0.5f)));
            // Only the right edge of touchx and the top edge of touchy are clamped. The other two
            // edges are not limited here.
            if (touchx > Game.config_dpadMargin + Game.config_dpadScale) {
                touchx = Game.config_dpadMargin + Game.config_dpadScale;
            }
            if (touchy < MyGLRenderer.scr_height - (Game.config_dpadMargin + Game.config_dpadScale)) {
                touchy = MyGLRenderer.scr_height - (Game.config_dpadMargin + Game.config_dpadScale);
            }
            // Horizontal direction is decided by the distance from the pad centre against
            // config_dpadDeadzone. With cx = 120 and deadzone 30, touchx below 90 presses left and
            // above 150 presses right. The example's 180 presses right.
            if (touchx < (Game.config_dpadMargin + Game.config_dpadScale * 0.5f) - Game.config_dpadDeadzone) {
                inputFromController = true;
                if (Game.hideMenuPointer) {
                    Game.queueHideMenuPointer(false);
                }
                Game.controllerHit(1, 0, -1, -1, -1, -1);
            } else if (touchx > (Game.config_dpadMargin + Game.config_dpadScale * 0.5f) + Game.config_dpadDeadzone) {
                inputFromController = true;
                if (Game.hideMenuPointer) {
                    Game.queueHideMenuPointer(false);
                }
                Game.controllerHit(0, 1, -1, -1, -1, -1);
            } else {
                // back inside the dead zone: the horizontal directions are released
                Game.controllerHit(0, 0, -1, -1, -1, -1);
            }
            // The same dead-zone test applies vertically in screen coordinates. With height 1080,
            // cx = 120 and deadzone 30, touchy below 930 presses up and above 990 presses down.
            // The example's 910 presses up.
            if (touchy < MyGLRenderer.scr_height - (Game.config_dpadMargin + Game.config_dpadScale * 0.5f + Game.config_dpadDeadzone)) {
                inputFromController = true;
                if (Game.hideMenuPointer) {
                    Game.queueHideMenuPointer(false);
                }
                Game.controllerHit(-1, -1, 1, 0, -1, -1);
            } else if (touchy > MyGLRenderer.scr_height - (Game.config_dpadMargin + Game.config_dpadScale * 0.5f - Game.config_dpadDeadzone)) {
                inputFromController = true;
                if (Game.hideMenuPointer) {
                    Game.queueHideMenuPointer(false);
                }
                Game.controllerHit(-1, -1, 0, 1, -1, -1);
            } else {
                Game.controllerHit(-1, -1, 0, 0, -1, -1);
            }
        }

    }

    /**
     * The input manager sees every generic motion event, even before assets load, so it can keep
     * tracking devices. Before loading, the event is reported as unhandled.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        
        mInputManager.onGenericMotionEvent(event);

        if (Game.gotAssets == 0) {
            return false;
        } else {
            // Check that the event came from a keyboard, gamepad or joystick since a generic
            // motion event could be almost anything.
            int source = event.getSource();
            int action = event.getAction();

            // Only MOVE or DOWN events from a keyboard, gamepad or joystick source with a real
            // device id are treated as joystick input. Everything else goes to the superclass.
            if ((((source & InputDevice.SOURCE_KEYBOARD) != InputDevice.SOURCE_KEYBOARD)
                    && ((source & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD)
                    && ((source & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK))
                    || ((action != MotionEvent.ACTION_MOVE) && (action != MotionEvent.ACTION_DOWN))
                    || (-1 == event.getDeviceId())) {
                return super.onGenericMotionEvent(event);
            }

            // Batched historical samples are replayed oldest first, then the current sample last,
            // so the game state ends up matching the newest stick position.
            int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                processJoystickInput(event, i);
            }

            processJoystickInput(event, -1);
            return true;
        }
    }

    /**
     * Returns 0 when the device has no range for the axis on this source, or when the reading lies
     * within ±flat. Otherwise the raw reading is returned without rescaling. With flat 0.1, a
     * reading of 0.08 gives 0 and -0.5 gives -0.5.
     */
    private static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos) {
        final InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());

        // A joystick at rest does not always report an absolute position of
        // (0,0). Use the getFlat() method to determine the range of values
        // bounding the joystick axis center.
        if (range != null) {
            final float flat = range.getFlat();
            final float value = (historyPos < 0) ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);

            // Ignore axis values that are within the 'flat' region of the joystick axis center.
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Only onKeyUp's default case reaches this, so it covers just the gamepad buttons that have no
     * case of their own.
     */
    private static boolean isFireKey(int keyCode) {
        // Any gamepad button counts as a fire key
        return KeyEvent.isGamepadButton(keyCode);
    }

    /**
     * Every pointer is processed on every event, so a held finger is rechecked against the
     * controls each time any finger moves. Before assets load, touches are consumed and ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (Game.gotAssets == 0) {
            return true;
        } else {
            

            pointerCount = e.getPointerCount();

            for (int i = 0; i < pointerCount; i++) {

                mActivePointerId = e.getPointerId(i);

                // Only the pointer that went down or up runs DOWN or UP; the others only move.
                int action = e.getActionMasked();
                // For POINTER_DOWN and POINTER_UP, getActionIndex names the pointer that changed.
                // Every other pointer is downgraded to MOVE, so only that one changes ctrl_touch
                // or releases its side.
                if ((action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) && i != e.getActionIndex()) {
                    action = MotionEvent.ACTION_MOVE;
                }

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Each new pointer raises ctrl_touch by one. It then falls through to the
                        // move handling, so the first contact is acted on at once.
                        Game.ctrl_touch++;
                        // fall through

                    case MotionEvent.ACTION_MOVE:

                        if (!Game.hideMenuPointer) {
                            Game.queueHideMenuPointer(true);
                        }

                        touchType = -1;
                        lastTouchX = e.getX(i);
                        lastTouchY = e.getY(i);
                        touchHandled = 0;

                        // The side is reassigned on every sample by comparing x with the screen
                        // centre. A finger that crosses the centre is recorded on the new side
                        // while the old side still keeps its id.
                        if (lastTouchX < MyGLRenderer.scr_centreX) {
                            pointerIdLeft = mActivePointerId;
                        } else {
                            pointerIdRight = mActivePointerId;
                        }

                        // UI elements are tested only when no drag is in progress, so a drag
                        // passing over an element does not press it.
                        if (dragging == 0) {
                            // Check touch on UI element
                            if (UIElement.getTouches(lastTouchX, lastTouchY)) {
                                touchType = 2;
                            }
                        }
                            
                        // Check controller touches (gameplay only)
                        if ((touchType == -1) && ((Game.gameState == 1) && ((Game.editMode != 1) || (Game.editType == 2) ))) {
                            if (dragging == 0) {
                                // The jump zone is the bottom-right block, one button high and
                                // 1.25 buttons wide inside the margin. The fire zone is the block
                                // directly above it. With a 1920×1080 screen, margin 20 and button
                                // 100, jump needs y > 960 and x > 1795, and fire needs 860 < y <
                                // 960 and x > 1800.
                                if ((lastTouchY > MyGLRenderer.scr_height - (Game.config_dpadMargin + Game.config_dpadButtonScale))
                                        && (lastTouchX > MyGLRenderer.scr_width - (Game.config_dpadMargin + Game.config_dpadButtonScale * 1.25f))) {
                                    // jump
                                    hideTouchControls = false;
                                    inputFromController = false;
                                    Game.controllerHit(-1, -1, -1, -1, 1, 0);
                                    touchHandled = 1;
                                    touchType = 0;
                                }
                                if ((lastTouchY > MyGLRenderer.scr_height - (Game.config_dpadMargin + Game.config_dpadButtonScale * 2))
                                        && (lastTouchY < MyGLRenderer.scr_height - (Game.config_dpadMargin + Game.config_dpadButtonScale))
                                        && (lastTouchX > MyGLRenderer.scr_width - (Game.config_dpadMargin + Game.config_dpadButtonScale))) {
                                    // fire
                                    hideTouchControls = false;
                                    inputFromController = false;
                                    Game.controllerHit(-1, -1, -1, -1, 0, 1);
                                    touchHandled = 1;
                                    touchType = 0;
                                }
                            }
                            // The d-pad check also runs during a drag. Its zone is the bottom-left
                            // strip, split at margin + button. With margin 20, button 100 and
                            // padding 10, a touch with x < 230 is inside, and x < 120 presses left
                            // while anything else presses right.
                            if (touchHandled == 0) {
                                if ((lastTouchY > MyGLRenderer.scr_height - (Game.config_dpadMargin + Game.config_dpadButtonScale + Game.config_dpadPadding))
                                        && (lastTouchX < Game.config_dpadMargin + Game.config_dpadButtonScale * 2 + Game.config_dpadPadding)) {
                                    touchHandled = 1;
                                    touchType = 1;
                                    if (lastTouchX < Game.config_dpadMargin + Game.config_dpadButtonScale) {
                                        // left
                                        inputFromController = false;
                                        Game.controllerHit(1, 0, -1, -1, -1, -1);
                                    } else if (lastTouchX >= Game.config_dpadMargin + Game.config_dpadButtonScale) {
                                        // right
                                        inputFromController = false;
                                        Game.controllerHit(0, 1, -1, -1, -1, -1);
                                    }
                                }
                            }
                        }
                        if (touchHandled == 1) {
                            hideTouchControls = false;
                            inputFromController = false;
                        } else {
                            if (touchType == -1) {
                                // Each sample adds only the change since the previous point,
                                // because dragx0 and dragy0 move up to the current point. Going
                                // from (300, 400) to (310, 390) gives dragx 10 and dragy -10.
                                if (dragging == 1) {
                                    dragx1 = lastTouchX;
                                    dragy1 = lastTouchY;
                                    dragx = dragx1 - dragx0;
                                    dragy = dragy1 - dragy0;
                                    draggedx += dragx;
                                    draggedy += dragy;
                                    dragx0 = lastTouchX;
                                    dragy0 = lastTouchY;
                                    // An interactive scroll area may consume the drag
                                    boolean scrolled = UIElement.scrollAreaOn == 1 && UIElement.scrollAreaInteractive == 1
                                            && UIElement.dragScrollArea(lastTouchX, lastTouchY, dragy);
                                    if (!scrolled && (Game.gameState == 1) && (Game.editMode == 1)) {
                                        // Edit type 0 pans the editor camera with the screen-y
                                        // delta negated, unless autoCamera is on, then clamps it
                                        // and moves the cursor under the finger. Types 1 and -1
                                        // queue action 4 or 5 at the touch point.
                                        if (Game.editType == 0) {
                                            if (!Game.autoCamera) {
                                                Scene.scroll2Dx += dragx;
                                                Scene.scroll2Dy += -dragy;
                                                Game.applyEditorCameraBounds();
                                                Game.editorSetCursorOn(1, 1);
                                                Game.editorSetCursorPosition(lastTouchX, lastTouchY);
                                            }
                                            Game.Chunk.lastDelGridX = -9999;
                                            Game.Chunk.lastDelGridY = -9999;
                                        } else if (Game.editType == 1) {
                                            Game.Chunk.lastDelGridX = -9999;
                                            Game.Chunk.lastDelGridY = -9999;
                                            // queueAction takes only an action id, so the queued
                                            // coordinates must be written before it is called.
                                            Game.queuedActionX = lastTouchX;
                                            Game.queuedActionY = lastTouchY;
                                            Game.queueAction(4);
                                        } else if (Game.editType == -1) {
                                            Game.queuedActionX = lastTouchX;
                                            Game.queuedActionY = lastTouchY;
                                            Game.queueAction(5);
                                        }
                                    }
                                } else {
                                    // A new drag records its origin and zeroes the totals. While
                                    // Game.controllerOn is nonzero, dragging stays 0, so every
                                    // move comes back here with a zero delta and never pans.
                                    dragx0 = lastTouchX;
                                    dragy0 = lastTouchY;
                                    draggedx = 0;
                                    draggedy = 0;
                                    if (Game.controllerOn == 0) {
                                        dragging = 1;
                                    } else {
                                        dragging = 0;
                                    }
                                    if ((Game.gameState == 1) && (Game.editMode == 1)) {
                                        if (Game.editType == 0) {
                                            Game.editorSetCursorOn(1, 1);
                                            Game.editorSetCursorPosition(lastTouchX, lastTouchY);
                                            Game.Chunk.lastDelGridX = -9999;
                                            Game.Chunk.lastDelGridY = -9999;
                                        } else if (Game.editType == 1) {
                                            Game.queuedActionX = lastTouchX;
                                            Game.queuedActionY = lastTouchY;
                                            Game.Chunk.lastDelGridX = -9999;
                                            Game.Chunk.lastDelGridY = -9999;
                                            Game.queueAction(4);
                                        } else if (Game.editType == -1) {
                                            Game.queuedActionX = lastTouchX;
                                            Game.queuedActionY = lastTouchY;
                                            Game.queueAction(5);
                                        }
                                    }
                                }
                            }

                            // Any touch that reaches here, including a UI hit or an empty touch,
                            // brings the on-screen controls back and marks touch as the current
                            // input.
                            hideTouchControls = false;
                            inputFromController = false;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        // Lifting any pointer ends the drag, even if another finger is still down.
                        // With config_dpadFixedPosition at 0, the look values are cleared as well.
                        dragging = 0;
                        if (Game.config_dpadFixedPosition == 0) {
                            Game.ctrl_lookx = 0;
                            Game.ctrl_looky = 0;
                        }

                        // A pointer clears each side it holds. One matching neither stored id only
                        // decrements ctrl_touch and releases UI touches.
                        if (mActivePointerId == pointerIdLeft) {
                            Game.ctrl_needResetL = 1;
                            pointerIdLeft = -1;
                        }
                        if (mActivePointerId == pointerIdRight) {
                            Game.ctrl_lookx = 0;
                            Game.ctrl_looky = 0;
                            Game.resetController(0, 1);
                            pointerIdRight = -1;
                        }
                        // The count is clamped at 0 so that an up event without a counted down
                        // cannot leave it negative.
                        Game.ctrl_touch--;
                        if (Game.ctrl_touch < 0) {
                            Game.ctrl_touch = 0;
                        }
                        UIElement.releaseTouches();
                        break;
                }

            }

            return true;
        }
    }

    /**
     * The first attempt asks for an ES 2.0 renderable RGB 5-6-5 buffer with no alpha and a 24-bit
     * depth buffer. The fallback leaves alpha unspecified and asks for 16-bit depth. The first
     * match is returned, or null if both attempts find nothing.
     */
    class MyConfigChooser implements GLSurfaceView.EGLConfigChooser {

        @Override
        public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
            final int[] attributes_noAlpha = {
                EGL10.EGL_LEVEL, 0, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER, EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_NONE
            };
            final int[] attributes_fallback = {
                EGL10.EGL_LEVEL, 0, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER, EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE
            };

            // A one-slot array means eglChooseConfig returns at most one config. numConfig[0]
            // reports how many matched and is used as the success test.
            final EGLConfig[] config = new EGLConfig[1];
            final int[] numConfig = new int[1];
            egl.eglChooseConfig(display, attributes_noAlpha, config, 1, numConfig);
            if (numConfig[0] == 0) {
                Log.e("EGLConfig chooseConfig", "Bad Config!");
                egl.eglChooseConfig(display, attributes_fallback, config, 1, numConfig);
                if (numConfig[0] == 0) {
                    Log.e("EGLConfig chooseConfig", "Bad Fallback Config!");
                    return null;
                }
                Log.d("EGLConfig chooseConfig", "Using Fallback Config.");
                return config[0];
            }
            return config[0];
        }
    }
}
