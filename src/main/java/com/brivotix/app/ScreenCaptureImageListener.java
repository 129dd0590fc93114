/*
 * ImageReader listener that forwards each available image, with the expected width and height, two
 * AtomicReference slots and a CountDownLatch, to ScreenCaptureManager.handleImageAvailable. The
 * references and latch are shared with whoever built the listener, so results and completion flow
 * back through them rather than through a return value.
 */
package com.brivotix.app;

import android.media.ImageReader;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class ScreenCaptureImageListener implements ImageReader.OnImageAvailableListener {

    public final AtomicReference bitmapRef;

    public final int width;

    public final int height;

    public final AtomicReference imageRef;

    public final CountDownLatch latch;

    public ScreenCaptureImageListener(AtomicReference bitmapRef, int width, int height, AtomicReference imageRef, CountDownLatch latch) {
        this.bitmapRef = bitmapRef;
        this.width = width;
        this.height = height;
        this.imageRef = imageRef;
        this.latch = latch;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        AtomicReference imageRef = this.imageRef;
        CountDownLatch latch = this.latch;
        ScreenCaptureManager.handleImageAvailable(bitmapRef, width, height, imageRef, latch, imageReader);
    }
}
