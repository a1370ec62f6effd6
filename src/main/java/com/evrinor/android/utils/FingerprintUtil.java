/*
 * Shows a dialog that cannot be dismissed by tapping outside it, starts the framework's
 * fingerprint authentication, and maps its events to Callback calls. Success calls onAuthenticated
 * and the Cancel button calls onAuthenticationCancelled. Missing hardware, no enrolled finger, a
 * framework error or MAX_FAILED_ATTEMPTS unrecognised fingers call onAuthenticationFailed. The
 * mDone flag in finish keeps this to one outcome per prompt, and an instance serves a single
 * prompt.
 */
package com.evrinor.android.utils;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.appcompat.app.AlertDialog;

import com.evrinor.android.R;

/**
 * The fingerprint prompt: a small dialog over the framework's fingerprint API, reporting the
 * outcome once to its Callback.
 */
public class FingerprintUtil {
    private static final int MAX_FAILED_ATTEMPTS = 3;

    public interface Callback {
        void onAuthenticated();

        void onAuthenticationCancelled();

        void onAuthenticationFailed();
    }

    private CancellationSignal mCancellationSignal;
    private AlertDialog mDialog;
    private int mFailedAttempts;
    private boolean mDone;

    public void setup(Activity activity, String email, Callback callback) {
        FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
        // Unsupported or unenrolled devices fail at once without a dialog; finish(false) marks the
        // prompt done so no later outcome is reported.
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            finish(false);
            callback.onAuthenticationFailed();
            return;
        }
        mCancellationSignal = new CancellationSignal();
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.fingerprint_dialog_title)
                .setMessage(activity.getString(R.string.fingerprint_dialog_message, email))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (finish(true)) {
                        callback.onAuthenticationCancelled();
                    }
                })
                .create();
        mDialog.show();

        // The null crypto object means this only checks for an enrolled finger and unlocks no key;
        // the null handler delivers the callbacks on the main looper.
        manager.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (finish(false)) {
                    callback.onAuthenticated();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that is not recognised may try again, up to MAX_FAILED_ATTEMPTS.
                if (++mFailedAttempts >= MAX_FAILED_ATTEMPTS) {
                    // With MAX_FAILED_ATTEMPTS at 3, the first two misses only change the message
                    // and the third ends the prompt and cancels the sensor.
                    if (finish(true)) {
                        callback.onAuthenticationFailed();
                    }
                } else if (mDialog != null) {
                    mDialog.setMessage(activity.getString(R.string.fingerprint_not_recognized));
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (mDialog != null && helpString != null) {
                    mDialog.setMessage(helpString);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // No sensor cancel is needed here, because an error means the framework has
                // already stopped authenticating.
                if (finish(false)) {
                    callback.onAuthenticationFailed();
                }
            }
        }, null);
    }

    /**
     * Ends the prompt once; returns false when it had already ended, so each outcome is reported
     * only once (cancelling the signal makes the framework report an error too).
     */
    private boolean finish(boolean cancelSensor) {
        if (mDone) {
            return false;
        }
        mDone = true;
        // isShowing avoids dismissing a dialog that is already closed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (cancelSensor && mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
        return true;
    }
}
