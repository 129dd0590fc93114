/*
 * Stores everything the capture loop needs: output file, owning activity, AudioRecord, buffer size
 * and sample rate. The loop starts only when invoke() is called, and whatever it returns is handed
 * back unchanged.
 */
package com.brivotix.app;

import android.media.AudioRecord;

import java.io.File;

import x5.a_2;

public final class CaptureRecordingTask implements a_2 {
    public final File file;
    public final SpeechmaticsCaptureActivity activity;
    public final AudioRecord audioRecord;
    public final int bufferSize;
    public final int sampleRate;

    /**
     * Arguments are stored as given; bufferSize and sampleRate are not checked here, so any range
     * rules are those of the loop and of AudioRecord.
     */
    public CaptureRecordingTask(File file, SpeechmaticsCaptureActivity speechmaticsCaptureActivity, AudioRecord audioRecord, int bufferSize, int sampleRate) {
        this.file = file;
        this.activity = speechmaticsCaptureActivity;
        this.audioRecord = audioRecord;
        this.bufferSize = bufferSize;
        this.sampleRate = sampleRate;
    }

    @Override // x5.a_2
    public final Object invoke() {
        int bufferSize = this.bufferSize;
        int sampleRate = this.sampleRate;
        return SpeechmaticsCaptureActivity.runCaptureLoop$lambda$17(this.file, this.activity, this.audioRecord, bufferSize, sampleRate);
    }
}
