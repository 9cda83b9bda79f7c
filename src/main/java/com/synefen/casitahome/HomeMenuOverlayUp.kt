/*
 * Raises the overlay percentage by 10, never above 90, so 85 becomes 90.
 */
package com.synefen.casitahome

internal class HomeMenuOverlayUp(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.cfg.overlayPercent = (activity.cfg.overlayPercent + 10).coerceAtMost(90)
    }
}
