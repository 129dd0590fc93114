package com.brivotix.app

/** A view that draws a blurred ring along its edges with the given radius. */
interface EdgeBlurRingHost {
    /**
     * Radius in pixels. ExpandedDockEdgeBlurRingView draws nothing at 0.5 or below.
     */
    var ringBlurRadiusPx: Float
}
