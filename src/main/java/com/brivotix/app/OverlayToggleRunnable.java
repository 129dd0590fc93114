/*
 * Runnable that delivers one boolean to one of eight handlers: five on SidebarOverlayService or
 * its Companion, two agent handlers in SidebarOverlayServiceAgentKt, and a Bluetooth receiver
 * sync. The kind code set by the caller picks the handler.
 */
package com.brivotix.app;

import com.brivotix.app.overlay.SidebarOverlayServiceAgentKt;
import com.brivotix.app.overlay.SidebarOverlayServiceBluetoothHandleKt$registerBluetoothHandleReceiver$receiver$1;

public final class OverlayToggleRunnable implements Runnable {

    public final int kind;

    public final SidebarOverlayService service;

    public final boolean enabled;

    /**
     * Both constructors take kind from the caller, so unlike the other overlay wrappers the
     * argument order does not choose the handler; the two orders store the same values.
     */
    public OverlayToggleRunnable(SidebarOverlayService service, boolean enabled, int kind) {
        this.kind = kind;
        this.service = service;
        this.enabled = enabled;
    }

    public OverlayToggleRunnable(boolean enabled, SidebarOverlayService service, int kind) {
        this.kind = kind;
        this.enabled = enabled;
        this.service = service;
    }

    @Override
    public final void run() {
        // Kinds 0 to 6 each name one handler; any other value goes to the Bluetooth receiver sync.
        switch (kind) {
            case 0: SidebarOverlayService.applyToggleState(service, enabled); return;
            case 1: SidebarOverlayService.updateToggleState(service, enabled); return;
            case 2: SidebarOverlayService.Companion.setToggleEnabled(service, enabled); return;
            case 3: SidebarOverlayService.Companion.onToggleChanged(service, enabled); return;
            case 4: SidebarOverlayService.Companion.syncToggleState(service, enabled); return;
            case 5: SidebarOverlayServiceAgentKt.showAgentAudioDockNow(service, enabled); return;
            case 6: {
                boolean enabled = this.enabled;
                SidebarOverlayServiceAgentKt.finishAgentSessionHide(service, enabled);
                return;
            }
            default: {
                boolean enabled = this.enabled;
                SidebarOverlayServiceBluetoothHandleKt$registerBluetoothHandleReceiver$receiver$1.onBluetoothReceiverSync(service, enabled);
                return;
            }
        }
    }
}
