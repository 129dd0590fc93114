/*
 * Wraps three deferred calls behind the no-argument ActionCallback so they can be stored and run
 * later. subject, value and callback are held untyped and cast inside invoke() according to type,
 * so the constructor arguments must match the branch that type selects.
 */
package com.brivotix.app.overlay;

import android.widget.FrameLayout;

import com.brivotix.app.SidebarOverlayService;

import expo.modules.core.logging.PersistentFileLog;

import kotlin.jvm.functions.Function1;

import callback.ActionCallback;
import function.CallbackBase;

public final class PersistentLogInvoker implements ActionCallback {
    public final CallbackBase callback;
    public final Object subject;
    public final int type;
    public final Object value;

    public PersistentLogInvoker(Object subject, Object value, CallbackBase callback, int i) {
        this.type = i;
        this.subject = subject;
        this.value = value;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Type 0 needs a SidebarOverlayService, a FrameLayout and an ActionCallback. Type 1 needs
        // a PersistentFileLog and two Function1 values. Any other type needs a PersistentFileLog,
        // a String and a Function1. The delegate's return value is passed straight back.
        switch (this.type) {
            case 0:
                return SidebarOverlayServiceAppLibraryKt.attachAppLibraryView((SidebarOverlayService) this.subject, (FrameLayout) this.value, (ActionCallback) this.callback);
            case 1:
                return PersistentFileLog.a((PersistentFileLog) this.subject, (Function1) this.value, (Function1) this.callback);
            default:
                return PersistentFileLog.b((PersistentFileLog) this.subject, (String) this.value, (Function1) this.callback);
        }
    }
}
