/*
 * Deferred call that keeps a Context and a Uri and, when invoked, passes both to
 * ClipboardImageKt.b and returns its result unchanged.
 */
package expo.modules.clipboard;

import android.content.Context;
import android.net.Uri;

import callback.Producer;

public final class a_2 implements Producer {
    public final Context m;
    public final Uri n;

    public a_2(Context context, Uri uri) {
        this.m = context;
        this.n = uri;
    }

    @Override
    public final Object invoke() {
        return ClipboardImageKt.b(this.m, this.n);
    }
}
