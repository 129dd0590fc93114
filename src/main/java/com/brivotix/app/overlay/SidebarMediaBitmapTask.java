/*
 * Two-stage media-art task. An instance built with a Uri hands it to decodeMediaArtAndPost, and
 * one built with a Bitmap hands the image to applyDecodedMediaArtTask. Both pass along the index,
 * width, height, clip layer and image view. Each constructor sets the mode and the payload's type
 * together, so the cast in run matches.
 */
package com.brivotix.app.overlay;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.ImageView;

import com.brivotix.app.SidebarOverlayService;

public final class SidebarMediaBitmapTask implements Runnable {
    public final SidebarOverlayService service;
    /**
     * Declared as Parcelable because both Bitmap and Uri implement it, which lets one field hold
     * either payload.
     */
    public final Parcelable payload;
    public final int index;
    public final int width;
    public final MediaDockClipLayout layer;
    public final ImageView image;
    public final int height;

    /**
     * Parameter order differs between the two constructors. Index, width and height are all ints,
     * so a swapped argument, such as passing width where index belongs, compiles and only shows up
     * as wrong art or sizing.
     */
    public SidebarMediaBitmapTask(int index, SidebarOverlayService service, Bitmap payload, MediaDockClipLayout layer, ImageView image, int width, int height) {
        mode = 0;
        this.index = index;
        this.service = service;
        this.payload = payload;
        this.layer = layer;
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public SidebarMediaBitmapTask(SidebarOverlayService service, Uri payload, int index, int width, int height, MediaDockClipLayout layer, ImageView image) {
        mode = 1;
        this.service = service;
        this.payload = payload;
        this.index = index;
        this.width = width;
        this.height = height;
        this.layer = layer;
        this.image = image;
    }

    // 0: payload is a decoded Bitmap, otherwise a Uri to decode.
    public final int mode;

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // The Bitmap cast holds only because this constructor is the only one that sets
                // mode 0.
                SidebarOverlayServiceMediaKt.applyDecodedMediaArtTask(this.index, this.service, (Bitmap) this.payload, this.layer, this.image, this.width, this.height);
                return;
            default:
                SidebarOverlayServiceMediaKt.decodeMediaArtAndPost(this.service, (Uri) this.payload, this.index, this.width, this.height, this.layer, this.image);
                return;
        }
    }
}
