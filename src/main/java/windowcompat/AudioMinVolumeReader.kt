package windowcompat

import android.view.WindowManager

/** Lets the volume slider window lay out into the display cutout (API 28+, checked by the caller). */
object AudioMinVolumeReader {
    fun applyToParams(p: WindowManager.LayoutParams) {
        p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}
