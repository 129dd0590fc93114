package compat

import android.os.Build
import android.view.WindowManager

/** Lets an overlay window lay out into the display cutout area. */
object DisplayCutoutCompat {
    fun applyLayoutInDisplayCutoutMode(p: WindowManager.LayoutParams) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}
