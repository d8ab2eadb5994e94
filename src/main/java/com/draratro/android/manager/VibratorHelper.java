/*
 * Lazily created singleton wrapping the system Vibrator from the application context; vibrate
 * cancels any running vibration before it starts a one-shot of the given length.
 */
package com.draratro.android.manager;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.draratro.android.app.AppGlobals;

public class VibratorHelper {

    private static VibratorHelper instance;

    private Vibrator vibrator;


    private VibratorHelper() {
        vibrator = (Vibrator) AppGlobals.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
    }


    public static VibratorHelper getInstance() {
        if (instance == null) {
            instance = new VibratorHelper();
        }
        return instance;
    }

    public void vibrate(long milliseconds, int amplitude) {
        // Devices without a vibrator return here, before cancel is reached.
        if (!isAvailable()) {
            return;
        }

        cancel();

        // On API 26 and later the amplitude must be 1 to 255, or IllegalArgumentException is
        // thrown; older versions ignore amplitude and use only the duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (amplitude < 1 || amplitude > 255) {
                throw new IllegalArgumentException("Amplitude取值范围为[1, 255]");
            }
            VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, amplitude);
            vibrator.vibrate(effect);
        } else {
            vibrator.vibrate(milliseconds);
        }
    }


    public void cancel() {
        vibrator.cancel();
    }


    public boolean isAvailable() {
        return vibrator.hasVibrator();
    }


}
