/*
 * Zero-argument callback that either opens the dock from the cutout or reveals an adult post,
 * depending on which constructor built it. Each overload sets the mode and the payload's type
 * together, so the cast in invoke matches for objects built here.
 */
package com.brivotix.app.overlay;

import com.brivotix.app.SidebarOverlayService;
import com.brivotix.app.feedflags.FeedPostSnapshot;

import callbacks.ActionCallback;

public final class SidebarCutoutInvoker implements ActionCallback {
    public final SidebarOverlayService service;
    /**
     * Holds either a CutoutHitCircleHost or a FeedPostSnapshot, depending on the constructor.
     */
    public final Object payload;

    public SidebarCutoutInvoker(FeedPostSnapshot post, SidebarOverlayService service) {
        mode = 1;
        this.payload = post;
        this.service = service;
    }

    public SidebarCutoutInvoker(SidebarOverlayService service, CutoutHitCircleHost host) {
        mode = 0;
        this.service = service;
        this.payload = host;
    }

    // 0: payload is a CutoutHitCircleHost, otherwise a FeedPostSnapshot.
    public final int mode;

    @Override
    public Object invoke() {
        switch (mode) {
            case 0:
                return SidebarOverlayServiceMediaCutoutKt.openSidePlusDockFromCutout(this.service, (CutoutHitCircleHost) this.payload);
            default:
                // The result of the called function is returned directly; invoke adds no behaviour
                // of its own.
                return SidebarOverlayServiceFeedFlagsKt.revealAdultPost((FeedPostSnapshot) this.payload, this.service);
        }
    }
}
