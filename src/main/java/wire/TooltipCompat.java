/*
 * Sets or clears a view's tooltip text: API level 26 and up delegate to o1_2.a, while older
 * versions work with the static q1_2 fields w and x, whose m field is matched against the view
 * before anything else changes.
 */
package wire;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

public abstract class TooltipCompat {
    public static void setTooltip(View view, CharSequence charSequence) {
        if (Build.VERSION.SDK_INT >= 26) {
            androidx.appcompat.widget.o1_2.a(view, charSequence);
            return;
        }
        androidx.appcompat.widget.q1_2 pendingHandler = androidx.appcompat.widget.q1_2.w;
        if (pendingHandler != null && pendingHandler.m == view) {
            androidx.appcompat.widget.q1_2.b(null);
        }
        // Null or empty text clears the tooltip instead: the view loses its long-click and hover
        // listeners and is made not long-clickable.
        if (TextUtils.isEmpty(charSequence)) {
            androidx.appcompat.widget.q1_2 activeHandler = androidx.appcompat.widget.q1_2.x;
            if (activeHandler != null && activeHandler.m == view) {
                activeHandler.a();
            }
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setOnHoverListener(null);
            return;
        }
        new androidx.appcompat.widget.q1_2(view, charSequence);
    }
}
