/*
 * Builds and recolors a rounded suggestion pill: a tinted square chip holding a snippet glyph,
 * followed by a single-line preview text. buildSnippetSuggestionPill creates the views from a
 * SnippetSuggestionColors palette and returns the pill with its TextView.
 * applySnippetSuggestionTheme later recolors that same pill in place when the palette changes. It
 * finds the chip by SNIPPET_ICON_WRAP_TAG and treats the chip's first child as the glyph, so the
 * builder's tag and child order must stay as they are.
 */
package com.brivotix.app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.brivotix.app.R

/**
 * Shared by the builder and the theme function; if only one side changes this tag, the chip and
 * glyph stop being recolored.
 */
const val SNIPPET_ICON_WRAP_TAG = "snippet_icon_wrap"

/**
 * The dark palette has a null stroke, so the builder adds no border and the theme function clears
 * any existing one; the light palette returns a faint stroke colour.
 */
fun snippetSuggestionColors(dark: Boolean): SnippetSuggestionColors {
    return if (dark) {
        SnippetSuggestionColors(
            surface = Color.parseColor("#FF1B1B1F"),
            ink = Color.parseColor("#FFF5F5F7"),
            iconChip = Color.parseColor("#FF2A2A31"),
            strokeArgb = null,
        )
    } else {
        SnippetSuggestionColors(
            surface = Color.WHITE,
            ink = Color.parseColor("#FF111111"),
            iconChip = Color.parseColor("#FFF2F2F4"),
            strokeArgb = Color.parseColor("#1A111111"),
        )
    }
}

/**
 * Multiplies by screen density and truncates toward zero, e.g. 14 dp at density 2.75 gives 38.5,
 * which becomes 38 px.
 */
private fun Context.snippetDp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()

fun applySnippetSuggestionTheme(
    pill: LinearLayout,
    textView: TextView,
    colors: SnippetSuggestionColors,
) {
    val ctx = pill.context
    // Only a GradientDrawable background is recolored; any other background type is left
    // unchanged.
    val bg = pill.background as? GradientDrawable
    if (bg != null) {
        bg.setColor(colors.surface)
        if (colors.strokeArgb != null) {
            bg.setStroke(ctx.snippetDp(1), colors.strokeArgb)
        } else {
            // A zero-width transparent stroke removes a border left by an earlier light palette,
            // because the drawable otherwise keeps its previous stroke.
            bg.setStroke(0, Color.TRANSPARENT)
        }
    }
    textView.setTextColor(colors.ink)

    // When no view carries the tag, the chip and glyph keep their old colours.
    val iconWrap = pill.findViewWithTag<FrameLayout?>(SNIPPET_ICON_WRAP_TAG)
    (iconWrap?.background as? GradientDrawable)?.setColor(colors.iconChip)
    (iconWrap?.getChildAt(0) as? ImageView)?.setColorFilter(colors.ink, PorterDuff.Mode.SRC_IN)
}

fun buildSnippetSuggestionPill(
    context: Context,
    colors: SnippetSuggestionColors,
    preview: String,
    onClick: () -> Unit,
): Pair<LinearLayout, TextView> {
    val pill = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.snippetDp(12), context.snippetDp(10), context.snippetDp(14), context.snippetDp(10))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = context.snippetDp(14).toFloat()
            setColor(colors.surface)
            if (colors.strokeArgb != null) {
                setStroke(context.snippetDp(1), colors.strokeArgb)
            }
        }
        elevation = context.snippetDp(6).toFloat()
    }

    val iconWrap = FrameLayout(context).apply {
        tag = SNIPPET_ICON_WRAP_TAG
        // A 32 dp chip with a centred 16 dp glyph leaves 8 dp of chip colour around the icon.
        layoutParams = LinearLayout.LayoutParams(context.snippetDp(32), context.snippetDp(32)).apply {
            marginEnd = context.snippetDp(10)
        }
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = context.snippetDp(8).toFloat()
            setColor(colors.iconChip)
        }
    }
    val glyph = ImageView(context).apply {
        layoutParams = FrameLayout.LayoutParams(context.snippetDp(16), context.snippetDp(16), Gravity.CENTER)
        setImageResource(R.drawable.ic_overlay_snippets)
        setColorFilter(colors.ink, PorterDuff.Mode.SRC_IN)
        contentDescription = "Essentials suggestion"
    }
    iconWrap.addView(glyph)

    val tv = TextView(context).apply {
        text = preview
        setTextColor(colors.ink)
        textSize = 14f
        // Together with single-line mode and end ellipsizing, previews wider than 240 dp are cut
        // off with an ellipsis.
        maxWidth = context.snippetDp(240)
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.END
    }

    pill.addView(iconWrap)
    pill.addView(tv)
    // The whole pill is the click target, so taps on the chip or the text both invoke onClick.
    pill.setOnClickListener { onClick() }
    return pill to tv
}
