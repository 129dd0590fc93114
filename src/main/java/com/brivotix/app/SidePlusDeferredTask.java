/*
 * Packs a kind and up to three objects into a Runnable so that a call into SidePlusParakeetModule,
 * SidebarOverlayModule or SidebarOverlayService can be posted and run later. run casts the stored
 * objects by kind, so each construction must put them in the slots its kind reads.
 */
package com.brivotix.app;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import kotlin.jvm.functions.Function1;

public final class SidePlusDeferredTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public SidePlusDeferredTask(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SidePlusParakeetModule.runDownloadModel((String) this.first, (SidePlusParakeetModule) this.second, (Promise) this.third);
                break;
            case 1:
                SidebarOverlayModule.runWithReactContext((ReactApplicationContext) this.first, (SidebarOverlayModule) this.second, (Promise) this.third);
                break;
            case 2:
                // Kind 2 reads the callback from second and the text from first, which is the
                // order the dedicated constructor below assigns.
                SidebarOverlayService.runCallbackWithText((x5.a_2) this.second, (String) this.first, (SidebarOverlayService) this.third);
                break;
            default:
                SidebarOverlayService.applyTextFunction((SidebarOverlayService) this.second, (String) this.first, (Function1) this.third);
                break;
        }
    }

    /**
     * Fixes kind to 2 and fills the slots case 2 reads, so callers pass neither the kind nor a
     * reordered argument list.
     */
    public SidePlusDeferredTask(x5.a_2 callback, String str, SidebarOverlayService sidebarOverlayService) {
        this.kind = 2;
        this.second = callback;
        this.first = str;
        this.third = sidebarOverlayService;
    }
}
