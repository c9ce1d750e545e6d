/*
 * Wraps the platform InputManager behind a small interface so callers can list devices and hear
 * when one arrives, changes or goes away. Factory always builds a PlatformInputManager, which
 * forwards each query straight to the system input service and relays listener events unchanged.
 */
package com.teltedex.mazuna;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Input device tracking for MyGLSurfaceView. The platform InputManager already tracks devices and
 * reports their arrival and removal, so the implementation here passes those calls through.
 */
public interface InputManagerCompat {

	InputDevice getInputDevice(int id);

	int[] getInputDeviceIds();

	void registerInputDeviceListener(InputDeviceListener listener, Handler handler);

	void onGenericMotionEvent(MotionEvent event);

	interface InputDeviceListener {
		void onInputDeviceAdded(int deviceId);

		void onInputDeviceChanged(int deviceId);

		void onInputDeviceRemoved(int deviceId);
	}

	class Factory {
		/**
		 * Needs a Context that can supply the input service, and each call builds a new wrapper
		 * around it.
		 */
		public static InputManagerCompat getInputManager(Context context) {
			return new PlatformInputManager(context);
		}
	}

	class PlatformInputManager implements InputManagerCompat {
		private final InputManager mInputManager;

		public PlatformInputManager(Context context) {
			mInputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
		}

		@Override
		public InputDevice getInputDevice(int id) {
			return mInputManager.getInputDevice(id);
		}

		@Override
		public int[] getInputDeviceIds() {
			return mInputManager.getInputDeviceIds();
		}

		@Override
		public void registerInputDeviceListener(final InputDeviceListener listener, Handler handler) {
			// An anonymous platform listener captures the caller's listener and passes each device
			// id through unchanged. The handler is handed to the platform along with it.
			mInputManager.registerInputDeviceListener(new InputManager.InputDeviceListener() {
				@Override
				public void onInputDeviceAdded(int deviceId) {
					listener.onInputDeviceAdded(deviceId);
				}

				@Override
				public void onInputDeviceChanged(int deviceId) {
					listener.onInputDeviceChanged(deviceId);
				}

				@Override
				public void onInputDeviceRemoved(int deviceId) {
					listener.onInputDeviceRemoved(deviceId);
				}
			}, handler);
		}

		@Override
		public void onGenericMotionEvent(MotionEvent event) {
			// the platform tracks devices itself
		}
	}
}
