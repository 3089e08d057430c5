/*
 * Forwards gamepad, D-pad and joystick input, plus the primary button of a Sony touchpad, to
 * native code behind static flags. start initializes the native side on the UI thread and enables
 * forwarding; stop only disables forwarding. onStart and onStop track the lifecycle, and native
 * start runs from onStart when already initialized or from start when the lifecycle started first.
 * Each handler returns whether the event was consumed, so callers can fall back to default
 * handling.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

public final class Cocos2dxGameController {
    private static final String TAG = "Cocos2dxGameController";
    private static final int VENDOR_SONY = 0x54c;
    /**
     * Axis ids 0 to 47 are copied into sAxisValues, which every joystick move event overwrites.
     */
    private static final int AXIS_COUNT = 48;

    private static final float[] sAxisValues = new float[AXIS_COUNT];
    private static boolean sReady;
    private static boolean sStarted;
    /**
     * Volatile because input handlers read it while the UI-thread runnable and stop write it.
     */
    private static volatile boolean sEnabled;

    private Cocos2dxGameController() {
    }

    public static void start() {
        Cocos2dxHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = Cocos2dxActivity.getContext();
                // Initialization is retried on a later start only while it has not yet succeeded.
                if (!sReady && context != null) {
                    try {
                        sReady = nativeInit(context.getApplicationContext());
                    } catch (final Throwable t) {
                        Log.e(TAG, "Paddleboat init failed", t);
                    }
                    // Covers onStart having run before initialization finished, when onStart
                    // itself skipped the native call.
                    if (sReady && sStarted) {
                        nativeOnStart();
                    }
                }
                // Forwarding turns on only after a successful init; a failed init leaves it off.
                sEnabled = sReady;
            }
        });
    }

    /**
     * Leaves native state and the lifecycle flag as they are, so a later start re-enables
     * forwarding without initializing again.
     */
    public static void stop() {
        sEnabled = false;
    }

    public static void onStart() {
        sStarted = true;
        if (sReady) {
            nativeOnStart();
        }
    }

    public static void onStop() {
        sStarted = false;
        if (sReady) {
            nativeOnStop();
        }
    }

    private static boolean isControllerSource(int source) {
        return hasSource(source, InputDevice.SOURCE_GAMEPAD) ||
            hasSource(source, InputDevice.SOURCE_DPAD) ||
            hasSource(source, InputDevice.SOURCE_JOYSTICK);
    }

    public static boolean onKeyEvent(@NonNull KeyEvent event) {
        if (!sEnabled || !isControllerSource(event.getSource())) {
            return false;
        }
        // Fallback and repeated key events are not forwarded, but are reported consumed when the
        // device is a controller, so they are not handled a second time elsewhere.
        if ((event.getFlags() & KeyEvent.FLAG_FALLBACK) != 0) {
            return nativeIsController(event.getDeviceId());
        } else if (event.getRepeatCount() > 0) {
            return nativeIsController(event.getDeviceId());
        }
        return nativeOnKeyEvent(event.getDeviceId(), event.getSource(),
            event.getAction(), event.getKeyCode());
    }

    public static boolean onGenericMotionEvent(@NonNull MotionEvent event) {
        if (!sEnabled) {
            return false;
        }
        // Touchpad is tested first; other motion is forwarded only for joystick moves.
        if (isPlayStationTouchpad(event)) {
            return onTouchpadEvent(event);
        } else if (hasSource(event.getSource(), InputDevice.SOURCE_JOYSTICK) &&
            event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Axis ids double as array indices, so the array length must match the loop bound.
            for (int i = 0; i < AXIS_COUNT; i++) {
                sAxisValues[i] = event.getAxisValue(i);
            }
            return nativeOnMotionEvent(event.getDeviceId(), event.getSource(),
                event.getAction(), sAxisValues);
        }
        return false;
    }

    public static boolean onTouchEvent(@NonNull MotionEvent event) {
        return sEnabled && isPlayStationTouchpad(event) && onTouchpadEvent(event);
    }

    private static boolean isPlayStationTouchpad(@NonNull MotionEvent event) {
        int source = event.getSource();
        // Controller sources are excluded so the gamepad itself never takes the touchpad path.
        if (isControllerSource(source)) {
            return false;
        }
        if (!hasSource(source, InputDevice.SOURCE_TOUCHPAD) &&
            !hasSource(source, InputDevice.SOURCE_MOUSE)) {
            return false;
        }
        InputDevice device = event.getDevice();
        return device != null && device.getVendorId() == VENDOR_SONY;
    }

    private static boolean onTouchpadEvent(@NonNull MotionEvent event) {
        // A cancel counts as a release, so a cancelled gesture does not leave the button held
        // down.
        boolean pressed = event.getActionMasked() != MotionEvent.ACTION_CANCEL &&
            (event.getButtonState() & MotionEvent.BUTTON_PRIMARY) != 0;
        if (sReady) {
            nativeOnTouchpadButton(pressed);
        }
        // Consumed even when native init has not succeeded, so the touchpad never reaches default
        // handling.
        return true;
    }

    private static boolean hasSource(int deviceSource, int sourceClass) {
        // Requires every bit of sourceClass, because source constants pair a class bit with a
        // device bit and a plain nonzero test would match sources sharing only the class bit.
        return (deviceSource & sourceClass) == sourceClass;
    }

    private static native boolean nativeInit(Context context);
    private static native void nativeOnStart();
    private static native void nativeOnStop();
    private static native boolean nativeOnKeyEvent(int deviceId, int source, int action,
        int keyCode);
    private static native void nativeOnTouchpadButton(boolean pressed);
    private static native boolean nativeOnMotionEvent(int deviceId, int source, int action,
        float[] values);
    private static native boolean nativeIsController(int deviceId);
}
