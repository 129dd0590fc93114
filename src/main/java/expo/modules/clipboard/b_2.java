/*
 * Deferred call over a File whose kind picks the target: kind 0 goes to ClipboardImageKt.c, and
 * every other kind value goes to ClipboardImageKt.d.
 */
package expo.modules.clipboard;

import java.io.File;

import callback.Producer;

public final class b_2 implements Producer {
    public final int m;
    public final File n;

    public b_2(File file, int kind) {
        this.m = kind;
        this.n = file;
    }

    @Override
    public final Object invoke() {
        switch (this.m) {
            case 0:
                return ClipboardImageKt.c(this.n);
            default:
                return ClipboardImageKt.d(this.n);
        }
    }
}
