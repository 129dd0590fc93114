package com.brivotix.app

/** Posted download progress: a fraction, or indeterminate. */
internal data class PostedDownloadProgress(
    val fraction: Float,
    val indeterminate: Boolean,
)
