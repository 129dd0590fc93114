// Stand-in for the obfuscated outline class com.facebook.react.uimanager.a_2 (not the real library's code):
// the app's one-call wrappers of API 31 (Android 12) calls, only the members this project calls. Read from
// their use: b makes a blur RenderEffect, x sets a RenderEffect on a view, w clears it, and a gives the
// system's dark neutral tone of the Android 12 dynamic palette (the colour the capture screen's dark sweep
// takes).
package com.facebook.react.uimanager;

import android.content.res.Resources;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.View;

public final class a_2 {
    private a_2() {}

    public static int a() {
        return Resources.getSystem().getColor(android.R.color.system_neutral1_900, null);
    }

    public static RenderEffect b(float radiusX, float radiusY) {
        return RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.CLAMP);
    }

    public static void x(View view, RenderEffect effect) {
        view.setRenderEffect(effect);
    }

    public static void w(View view) {
        view.setRenderEffect(null);
    }
}
