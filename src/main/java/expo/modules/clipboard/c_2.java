/*
 * Clipboard listener that forwards each primary-clip change to the static
 * ClipboardModule.ClipboardEventEmitter.a. It passes along the module and emitter captured at
 * construction, so the callback needs no other state.
 */
package expo.modules.clipboard;

import android.content.ClipboardManager;

public final class c_2
implements ClipboardManager.OnPrimaryClipChangedListener {
    public final ClipboardModule a;
    public final ClipboardModule.ClipboardEventEmitter b;

    public c_2(ClipboardModule clipboardModule, ClipboardModule.ClipboardEventEmitter clipboardEventEmitter) {
        this.a = clipboardModule;
        this.b = clipboardEventEmitter;
    }

    @Override
    public final void onPrimaryClipChanged() {
        ClipboardModule.ClipboardEventEmitter.a(this.a, this.b);
    }
}
