/*
 * Defers one of two static calls on the capture activity instance until run() is invoked.
 */
package com.brivotix.app;

public final class CaptureActivityRunnable implements Runnable {
    public final int action;
    public final SpeechmaticsCaptureActivity activity;

    public CaptureActivityRunnable(SpeechmaticsCaptureActivity speechmaticsCaptureActivity, int i) {
        this.action = i;
        this.activity = speechmaticsCaptureActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any nonzero action, such as 1 or 5, takes the stop-and-launch-chat path; only 0 reaches
        // the ignore-memo path.
        if (this.action != 0) {
            SpeechmaticsCaptureActivity.stopCaptureAndLaunchChat$lambda$2(this.activity);
        } else {
            SpeechmaticsCaptureActivity.ignoreWhisperMemoCapture$lambda$0(this.activity);
        }
    }
}
