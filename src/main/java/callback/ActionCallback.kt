package callback

/** A callback run once when an overlay transition or pre-draw ends. */
typealias ActionCallback = () -> Unit
