package effects

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.RenderEffect
import android.view.View

/**
 * API 31 view effect: draws [view] in [color], keeping the view's own alpha, through a colour-filter
 * RenderEffect. The capture screen's dark sweep takes the system tone so.
 */
object ColorFillEffect {
    @JvmStatic
    fun applyEffect(view: View, color: Int) {
        view.setRenderEffect(RenderEffect.createColorFilterEffect(BlendModeColorFilter(color, BlendMode.SRC_IN)))
    }
}
