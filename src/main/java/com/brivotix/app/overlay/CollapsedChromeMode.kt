package com.brivotix.app.overlay

/** How the collapsed handle is drawn: the old dock's strip, a handle-morph strip, or the unified pill. */
enum class CollapsedChromeMode { CLASSIC_STRIP, MORPH_STRIP, UNIFIED_PILL }
