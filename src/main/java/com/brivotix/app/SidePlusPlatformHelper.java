/*
 * Gathers one-line static wrappers over Android audio focus, playback callbacks, notification
 * channels, vibration, receiver registration, media sources and foreground service start. To
 * request audio focus, a caller takes a builder from newFocusBuilder, newTransientFocusBuilder,
 * newExclusiveFocusBuilder or toFocusBuilder. It adds attributes and a focus listener through the
 * with methods, then calls buildFocusRequest. The built request goes to requestFocus and later to
 * abandonFocus. No method keeps state between calls.
 */
package com.brivotix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.VibrationEffect;

import java.io.IOException;
import java.util.List;

/**
 * Thin static wrappers around platform calls.
 */
public abstract class SidePlusPlatformHelper {

    /**
     * Must be given the same request object that was passed to requestFocus, since the platform
     * identifies the focus to release by that request.
     */
    public static final void abandonFocus(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }

    public static final AudioFocusRequest buildFocusRequest(AudioFocusRequest.Builder builder) {
        return builder.build();
    }

    /**
     * Unchecked cast: an object that fails isPlaybackCallback makes this throw ClassCastException.
     */
    public static final AudioManager.AudioPlaybackCallback asPlaybackCallback(Object obj) {
        return (AudioManager.AudioPlaybackCallback) obj;
    }

    /**
     * This method takes amplitudes first, but the platform call takes timings first. The two
     * arrays must have the same length, and the repeat index -1 plays the waveform once.
     */
    public static final VibrationEffect createVibrationWaveform(int[] amplitudes, long[] timings) {
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }

    public static final void describeModelDownloadChannel(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Shows progress while the on-device AI model downloads");
    }

    public static final long getClipTimestamp(ClipDescription clipDescription) {
        return clipDescription.getTimestamp();
    }

    public static final void hideChannelBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    /**
     * AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE asks for a short hold during which no other audio should
     * play, not even ducked.
     */
    public static final AudioFocusRequest.Builder newExclusiveFocusBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
    }

    /**
     * focusGain must be one of the AudioManager AUDIOFOCUS_GAIN constants. The builder throws
     * IllegalArgumentException for any other value.
     */
    public static final AudioFocusRequest.Builder newFocusBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * Transient gain means the focus is held only briefly, and the previous holder may resume once
     * it is abandoned.
     */
    public static final AudioFocusRequest.Builder newTransientFocusBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Deliberately empty, for places that need an action reference but no effect.
     */
    public static final void noOpAction() {
    }

    public static final void noOpTask() {
    }

    /**
     * RECEIVER_EXPORTED lets broadcasts sent by other apps reach this receiver, unlike
     * registerPrivateReceiver.
     */
    public static final void registerBluetoothReceiver(SidebarOverlayService sidebarOverlayService, BroadcastReceiver receiver, IntentFilter intentFilter) {
        sidebarOverlayService.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Playback configuration changes are delivered on the thread of the given handler.
     */
    public static final void registerPlaybackCallback(AudioManager audioManager, AudioManager.AudioPlaybackCallback callback, Handler handler) {
        audioManager.registerAudioPlaybackCallback(callback, handler);
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system.
     */
    public static final void registerPrivateReceiver(SidebarOverlayService sidebarOverlayService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        sidebarOverlayService.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Returns AUDIOFOCUS_REQUEST_GRANTED, AUDIOFOCUS_REQUEST_FAILED or AUDIOFOCUS_REQUEST_DELAYED.
     * DELAYED comes back only when the request accepts delayed focus gain.
     */
    public static final int requestFocus(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        return audioManager.requestAudioFocus(audioFocusRequest);
    }

    public static final void setMediaSource(MediaPlayer mediaPlayer, Context context, Uri uri, List cookies) throws IOException {
        // Headers are null and cookies go in as the cookie list. Throws IOException when the
        // source cannot be opened.
        mediaPlayer.setDataSource(context, uri, null, cookies);
    }

    /**
     * Turns off the session's UI, so it shows no window of its own.
     */
    public static final void disableVoiceUi(SidePlusVoiceInteractionSession sidePlusVoiceInteractionSession) {
        sidePlusVoiceInteractionSession.setUiEnabled(false);
    }

    /**
     * A service started this way must call startForeground shortly afterwards, or the system stops
     * it and reports an error.
     */
    public static final void startServiceInForeground(SidebarOverlayService sidebarOverlayService, Intent intent) {
        sidebarOverlayService.startForegroundService(intent);
    }

    public static final NotificationChannel createModelDownloadChannel(String channelId) {
        // Low importance posts without sound. The caller supplies the id, and later notifications
        // must use that same id.
        return new NotificationChannel(channelId, "Side Dock model download", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * The channel id is fixed, so repeated calls describe the same channel, and its importance
     * stays as first registered.
     */
    public static final NotificationChannel createSidebarChannel() {
        return new NotificationChannel("sideplus_sidebar", "Side Dock sidebar", NotificationManager.IMPORTANCE_LOW);
    }

    public static final boolean isPlaybackCallback(Object obj) {
        return obj instanceof AudioManager.AudioPlaybackCallback;
    }

    /**
     * Should receive the same callback object that was registered, so the platform can find and
     * remove it.
     */
    public static final void unregisterPlaybackCallback(AudioManager audioManager, AudioManager.AudioPlaybackCallback callback) {
        audioManager.unregisterAudioPlaybackCallback(callback);
    }

    public static final VibrationEffect tapVibrationEffect() {
        // A 65 ms pulse at the default amplitude.
        return VibrationEffect.createOneShot(65L, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /**
     * The same 65 ms pulse as tapVibrationEffect, but at a fixed amplitude of 160 on the 1 to 255
     * scale.
     */
    public static final VibrationEffect tapVibrationWithAmplitude() {
        return VibrationEffect.createOneShot(65L, 160);
    }

    /**
     * A shorter 40 ms pulse than the tap effects, at the device default amplitude.
     */
    public static final VibrationEffect lightVibrationEffect() {
        return VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /**
     * Returns the same builder, so the calls can be chained before buildFocusRequest.
     */
    public static final AudioFocusRequest.Builder withAudioAttributes(AudioFocusRequest.Builder builder, AudioAttributes audioAttributes) {
        return builder.setAudioAttributes(audioAttributes);
    }

    public static final AudioFocusRequest.Builder withFocusListener(AudioFocusRequest.Builder builder, AudioManager.OnAudioFocusChangeListener listener) {
        return builder.setOnAudioFocusChangeListener(listener);
    }

    /**
     * Makes the same builder call as withFocusListener.
     */
    public static final AudioFocusRequest.Builder withFocusListenerForOverlay(AudioFocusRequest.Builder builder, AudioManager.OnAudioFocusChangeListener listener) {
        return builder.setOnAudioFocusChangeListener(listener);
    }

    /**
     * Copies every setting of an existing request into a new builder, so one setting can be
     * changed and a new request built.
     */
    public static final AudioFocusRequest.Builder toFocusBuilder(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }
}
